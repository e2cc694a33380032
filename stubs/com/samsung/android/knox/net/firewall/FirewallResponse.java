// Stand-in for the Knox SDK's FirewallResponse: a result, an error code and a message.
package com.samsung.android.knox.net.firewall;

public class FirewallResponse {
    static final FirewallResponse SUCCESS = new FirewallResponse(Result.SUCCESS, ErrorCode.NO_ERROR, "");

    private final Result result;
    private final ErrorCode errorCode;
    private final String message;

    public enum Result { SUCCESS, FAILED, NO_CHANGES }

    /**
     * Only NO_ERROR exists in this stub, while Knox defines further codes for failed requests.
     */
    public enum ErrorCode { NO_ERROR }

    private FirewallResponse(Result result, ErrorCode errorCode, String message) {
        this.result = result;
        this.errorCode = errorCode;
        this.message = message;
    }

    public Result getResult() {
        return result;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
