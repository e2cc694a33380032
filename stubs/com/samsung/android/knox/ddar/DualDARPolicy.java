// Stand-in for the Knox SDK's DualDARPolicy: keeps its configuration, inner password length, reset password token and inner password; a reset needs the token set; calls succeed.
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

    public volatile byte[] resetPasswordTokenForInner;
    public volatile String passwordForInner;

    public boolean setResetPasswordTokenForInner(byte[] token) {
        resetPasswordTokenForInner = token;
        return true;
    }

    public boolean isResetPasswordTokenActiveForInner() {
        return resetPasswordTokenForInner != null;
    }

    public boolean resetPasswordWithTokenForInner(String password, byte[] token, int flags) {
        if (!java.util.Arrays.equals(token, resetPasswordTokenForInner)) {
            return false;
        }
        passwordForInner = password;
        return true;
    }
}
