// Stand-in for the Knox SDK's DualDARPolicy: keeps its configuration and inner password length; calls succeed.
package com.samsung.android.knox.ddar;

import android.os.Bundle;

public class DualDARPolicy {
    public volatile Bundle config;
    private volatile int passwordMinimumLengthForInner;

    public int setConfig(Bundle config) {
        this.config = config;
        return 0;
    }

    public boolean setPasswordMinimumLengthForInner(int length) {
        passwordMinimumLengthForInner = length;
        return true;
    }

    public int getPasswordMinimumLengthForInner() {
        return passwordMinimumLengthForInner;
    }

    public boolean isResetPasswordTokenActiveForInner() {
        return false;
    }
}
