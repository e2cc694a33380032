/*
 * Keeps one int in the shared PolicyPreferences under LEGACY_POLICY_STATE_KEY, reading and writing
 * it only while holding the static sLock, and tells from API level and owner mode whether legacy
 * mode applies.
 */
package legacy;

import android.os.Build;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

/**
 * One-time legacy policy state kept across boots: 0 until handled, then 1.
 */
public final class LegacyPolicyManager {
    public static final Object sLock = new Object();

    public final int getLegacyState() {
        synchronized (sLock) {
            // A key that was never written reads as the default 0.
            return PolicyPreferences.getInstance().preferences.getInt("LEGACY_POLICY_STATE_KEY", 0);
        }
    }

    public final void setLegacyState(int state) {
        synchronized (sLock) {
            KpuLog.logInfo("LegacyPolicyManager", "@setLegacyState: " + state, false);
            PolicyPreferences.getInstance().editor.putInt("LEGACY_POLICY_STATE_KEY", state).apply();
        }
    }

    public static boolean isLegacyModeSupported() {
        // True only at API level 30 (R) or below with owner mode OWNER_MODE.DO.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.DO;
    }
}
