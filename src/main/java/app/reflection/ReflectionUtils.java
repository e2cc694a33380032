package app.reflection;

import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.SoftApConfiguration;
import android.provider.Settings;

import com.samsung.android.wifi.SemWifiManager;

import app.kpu.util.KpuLog;

/**
 * Reaches framework members hidden from the compile-time API through reflection. Each call
 * returns null or false when the member is missing or fails.
 */
public final class ReflectionUtils {
    private static final String TAG = "ReflectionUtils";

    public static ReflectionUtils instance;

    public static synchronized ReflectionUtils getInstance() {
        if (instance == null) {
            instance = new ReflectionUtils();
        }
        return instance;
    }

    /** Returns a LockPatternUtils for the context, or null. */
    public final Object getLockSettings(Context context) {
        try {
            Class<?> lockPatternUtils = Class.forName("com.android.internal.widget.LockPatternUtils");
            return lockPatternUtils.getConstructor(Context.class).newInstance(context);
        } catch (Throwable e) {
            KpuLog.logError(TAG, "@getLockSettings - " + e.getMessage());
            return null;
        }
    }

    /** True when the user has a separate work profile lock (LockPatternUtils). */
    public final boolean isSeparateLockEnabled(int userId, Object lockSettings) {
        try {
            Object enabled = lockSettings.getClass().getMethod("isSeparateProfileChallengeEnabled", int.class)
                    .invoke(lockSettings, userId);
            return Boolean.TRUE.equals(enabled);
        } catch (Throwable e) {
            KpuLog.logError(TAG, "@isSeparateLockEnabled - " + e.getMessage());
            return false;
        }
    }

    /** The hotspot configuration the Wi-Fi manager holds, or null. */
    public final SoftApConfiguration getSoftApConfiguration(SemWifiManager semWifiManager) {
        try {
            return (SoftApConfiguration) semWifiManager.getClass().getMethod("getSoftApConfiguration").invoke(semWifiManager);
        } catch (Throwable e) {
            KpuLog.logError(TAG, "@getSoftApConfiguration - " + e.getMessage());
            return null;
        }
    }

    public static boolean putSettingInt(ContentResolver resolver, String name, int value) {
        try {
            return Settings.System.putInt(resolver, name, value);
        } catch (Throwable e) {
            KpuLog.logError(TAG, "@putSettingInt " + name + " - " + e.getMessage());
            return false;
        }
    }

    /** The stored value, or -1 when it is unset or cannot be read. */
    public static int getSim2ForcedValue(ContentResolver resolver) {
        try {
            return Settings.System.getInt(resolver, "simcard_manager_general_settings_sim2_forced_for_knox", -1);
        } catch (Throwable e) {
            KpuLog.logError(TAG, "@getSim2ForcedValue - " + e.getMessage());
            return -1;
        }
    }
}
