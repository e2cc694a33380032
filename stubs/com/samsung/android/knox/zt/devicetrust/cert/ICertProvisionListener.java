// Stand-in for the Knox SDK's ICertProvisionListener: the app's callback for a certificate provisioning.
package com.samsung.android.knox.zt.devicetrust.cert;

import android.os.Bundle;

public interface ICertProvisionListener {
    void onSuccess(Bundle result);

    void onError(int errorCode, String message);

    void onStatusChange(String status, String detail);
}
