// Stand-in for the Knox SDK's PeripheralResultListener: the app's callback for a peripheral profile start.
package com.samsung.android.knox.ex.peripheral;

import android.os.Bundle;

public interface PeripheralResultListener {
    void onFail(int errorCode, String message);

    void onSuccess(Bundle result);
}
