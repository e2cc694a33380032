// Stand-in for Samsung's SemLockPatternUtils: a lock is set when the KeyguardManager says the device is secure.
package com.samsung.android.widget;

import android.app.KeyguardManager;
import android.content.Context;

public class SemLockPatternUtils {
    private final Context context;

    public SemLockPatternUtils(Context context) {
        this.context = context;
    }

    public boolean isSecure(int userId) {
        KeyguardManager keyguardManager = context == null ? null : context.getSystemService(KeyguardManager.class);
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }
}
