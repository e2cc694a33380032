/*
 * Holds the host, authentication type and auto-retry setting, all as strings, which Vendor writes
 * as its basic block.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class BuiltInParam {

    private String host;
    @SerializedName("authentication_type")
    private String authType;
    @SerializedName("autoretry")
    private String autoRetry;


    public BuiltInParam(String host, String authType, String autoRetry) {
        // Null or empty arguments leave the field null, so default Gson drops that key.
        if (!TextUtils.isEmpty(host)) {
            this.host = host;
        }
        if (!TextUtils.isEmpty(authType)) {
            this.authType = authType;
        }
        if (!TextUtils.isEmpty(autoRetry)) {
            this.autoRetry = autoRetry;
        }
    }
}
