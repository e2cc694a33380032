package app.policy.mode;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;

import com.samsung.android.bio.iris.SemIrisManager;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.kpu.agent.KPUAdminReceiver;
import com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.policy2.KnoxMdmBase;
import app.vpn.VpnPolicyReceiver;

/**
 * Security policy utility class
 */
public final class SecurityPolicyMdm extends KnoxMdmBase {

    private static final String TAG = "SecurityPolicyMDMUtils";
    /**
     * Only broadcasts with this action reach the receiver registered in
     * registerPasswordChangeReceiver.
     */
    private static final String ACTION_PASSWORD_CHANGED = "com.samsung.android.knox.kpu.action.PASSWORD_CHANGED";
    private static final int AUTHENTICATION_TYPE_BIOMETRIC = 1;
    private static final int AUTHENTICATION_TYPE_IRIS = 2;

    public final PasswordPolicy passwordPolicy;
    public final BasePasswordPolicy basePasswordPolicy;
    public ConditionVariable passwordChangedSignal = null;
    public VpnPolicyReceiver passwordChangeReceiver;

    /**
     * Security policy utility constructor
     */
    public SecurityPolicyMdm(POLICY_TARGET_MODE mode) {
        // WPCOD_POLICY takes the password policy from parentDeviceManager; every other mode takes
        // it from deviceManager.
        switch (mode) {
            case WPCOD_POLICY:
                passwordPolicy = parentDeviceManager.getPasswordPolicy();
                break;
            default:
                passwordPolicy = deviceManager.getPasswordPolicy();
                break;
        }
        // basePasswordPolicy always comes from deviceManager, whatever the mode.
        basePasswordPolicy = deviceManager.getBasePasswordPolicy();
    }

    /**
     * Sets the bitmap of disabled keyguard features
     *
     * @param features keyguard features integer value
     * @return Returns True if this operation is successful, false otherwise
     */
    public final boolean setKeyguardFeatures(int features) {
        // Only SecurityException is caught here; any other exception reaches the caller.
        try {
            ComponentName adminName = new ComponentName(DeviceState.getContext(),
                    KPUAdminReceiver.class);
            basePasswordPolicy.setKeyguardDisabledFeatures(adminName, features);
            return true;
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, TAG);
            return false;
        }
    }

    /**
     * This method sets the password change timeout, enforces a password change and waits
     * for the password change signal.
     *
     * @param timeout : password change timeout
     * @return Returns true if change request is successful, false otherwise.
     */
    public final boolean enforcePasswordChange(int timeout) {
        // Once the change is enforced, blocks the calling thread until the password-changed signal opens. If setting the
        // timeout returns false, it returns at once and registers no receiver.
        boolean result = false;
        try {
            if (!passwordPolicy.setPasswordChangeTimeout(timeout)) {
                return false;
            }

            // The signal and receiver are set up before enforcePwdChange, so a broadcast sent
            // during that call can still reach the receiver.
            passwordChangedSignal = new ConditionVariable(false);
            registerPasswordChangeReceiver();

            result = passwordPolicy.enforcePwdChange();

            // Wait for the password change signal
            if (result) {
                passwordChangedSignal.block();
            }
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, TAG);
        } catch (Throwable e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
        }
        // The receiver is unregistered after both normal completion and caught exceptions.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(DeviceState.getContext()).unregisterReceiver(passwordChangeReceiver);
        KpuLog.logInfo(TAG, "returning result pwd" + result, false);
        return result;
    }

    /**
     * This method sets the maximum failed password attempts for disabling the device
     *
     * @param maxFailedTimes : maximum failed password attempts for disabling the device
     * @return true if successful, false otherwise.
     */
    public final boolean setMaxFailedPasswordsForDeviceDisable(int maxFailedTimes) {
        boolean result;
        try {
            result = passwordPolicy.setMaximumFailedPasswordsForDeviceDisable(maxFailedTimes);
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, TAG);
            return false;
        } catch (Throwable e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
            return false;
        }
        return result;
    }

    /**
     * This method sets the maximum failed password attempts for wipe
     *
     * @param maxFailedTimes : maximum failed password attempts for wipe
     * @return true if successful, false otherwise.
     */
    public final boolean setMaxFailedPasswordsForWipe(int maxFailedTimes) {
        try {
            ComponentName adminName = new ComponentName(DeviceState.getContext(),
                    KPUAdminReceiver.class);
            basePasswordPolicy.setMaximumFailedPasswordsForWipe(adminName, maxFailedTimes);
            return true;
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, TAG);
            return false;
        }
    }

    /**
     * This method sets the maximum alphabetic sequence length
     *
     * @param maxLength : maximum alphabetical sequence length
     * @return true if successful, false otherwise.
     */
    public final boolean setMaxCharacterSequenceLength(int maxLength) {
        boolean result;
        try {
            result = passwordPolicy.setMaximumCharacterSequenceLength(maxLength);
        } catch (SecurityException e) {
            KpuLog.logInfo(TAG, "SecurityException: " + e, false);
            return false;
        } catch (Throwable e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
            return false;
        }
        return result;
    }


    /**
     * This method sets the maximum numeric sequence length
     *
     * @param maxLength : maximum numeric sequence length
     * @return true if successful, false otherwise.
     */
    public final boolean setMaxNumericSequenceLength(int maxLength) {
        boolean result;
        try {
            result = passwordPolicy.setMaximumNumericSequenceLength(maxLength);
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, TAG);
            return false;
        } catch (Throwable e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
            return false;
        }
        return result;
    }

    /**
     * This method sets the maximum time to lock
     *
     * @param maxTimeSeconds : maximum time to lock in seconds
     * @return true if successful, false otherwise.
     */
    public final boolean setMaxTimeToLock(int maxTimeSeconds) {
        try {
            ComponentName adminName = new ComponentName(DeviceState.getContext(),
                    KPUAdminReceiver.class);
            // Seconds become milliseconds as a long: 30 gives 30000. Multiplying by 1000L keeps
            // 3,000,000 seconds, or 3,000,000,000 ms, from overflowing int.
            basePasswordPolicy.setMaximumTimeToLock(adminName, maxTimeSeconds * 1000L);
            return true;
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, TAG);
            return false;
        }
    }

    /**
     * This method sets the minimum password length by taking the admin component name and length
     * as parameters
     * @param length : length value of password
     * @return true if successful, false otherwise.
     */
    public final boolean setMinimumPasswordLength(int length) {
        try {
            ComponentName adminName = new ComponentName(DeviceState.getContext(),
                    KPUAdminReceiver.class);
            basePasswordPolicy.setPasswordMinimumLength(adminName, length);
            return true;
        } catch (SecurityException e) {
            KpuLog.logInfo(TAG, "SecurityException: " + e, false);
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * This method sets the password quality
     *
     * @param quality : password quality value
     * @return true if successful, false otherwise.
     */
    public final boolean setPasswordQuality(int quality) {
        try {
            ComponentName adminName = new ComponentName(DeviceState.getContext(),
                    KPUAdminReceiver.class);
            basePasswordPolicy.setPasswordQuality(adminName, quality);
            return true;
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, TAG);
            return false;
        }
    }


    /**
     * This method enables or disables password visibility.
     *
     * @param visibilityEnabled True, if password visibility has to enable
     * @return true if successful, false otherwise
     */
    public final boolean setPasswordVisibilityEnabled(boolean visibilityEnabled) {
        boolean result;
        try {
            result = passwordPolicy.setPasswordVisibilityEnabled(visibilityEnabled);
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, TAG);
            return false;
        } catch (Throwable e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
            return false;
        }
        return result;
    }

    /**
     * This method checks the current password quality
     *
     * @return the current password quality, or 0 on a security exception
     */
    public final int getPasswordQuality() {
        try {
            ComponentName adminName = new ComponentName(DeviceState.getContext(),
                    KPUAdminReceiver.class);
            return basePasswordPolicy.getPasswordQuality(adminName);
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, TAG);
            return 0;
        }
    }

    /**
     * This method checks if the biometric authentication access enabled
     *
     * @return True, if the biometric authentication access enabled or false
     */
    public final boolean isBiometricEnabled() {
        boolean result;
        try {
            result = passwordPolicy.isBiometricAuthenticationEnabled(AUTHENTICATION_TYPE_BIOMETRIC);
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, TAG);
            return false;

        } catch (Throwable e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
            return false;
        }

        return result;
    }

    /**
     * This method checks if the iris authentication is available in the device
     *
     * @return true only if hardware is available on device and policy enforced true
     * otherwise false.
     */

    public final boolean isBiometricAvailable() {
        boolean result = false;
        try {
            boolean hardwareDetected = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SemIrisManager sIrisManager = SemIrisManager.getInstance(DeviceState.getContext());
                hardwareDetected = (sIrisManager != null) && sIrisManager.isHardwareDetected();
            }
            if (hardwareDetected && passwordPolicy.isBiometricAuthenticationEnabled(AUTHENTICATION_TYPE_IRIS))
                result = true;
        } catch (SecurityException e) {
            KpuLog.error(TAG, "SecurityException: " + e);
            return false;

        } catch (Throwable e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
            return false;
        }

        return result;
    }

    /**
     * This method checks if Multi Factor Authentication Policy is enabled or not.
     *
     * @return Returns true if multi factor authentication policy is enabled, otherwise false
     */
    public final boolean isMultifactorAuthEnabled() {
        try {
            return passwordPolicy.isMultifactorAuthenticationEnabled();
        } catch (Throwable ex) {
            KpuLog.errorWithTrace(TAG, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Each call creates a new receiver and replaces the field, so unregistering later only reaches
     * the latest one.
     */
    public final void registerPasswordChangeReceiver() {
        KpuLog.logInfo(TAG, "@" + "registerPasswordChangeBroadcastReceiver", false);
        passwordChangeReceiver = new VpnPolicyReceiver(this);
        IntentFilter passwordChangedFilter = new IntentFilter(ACTION_PASSWORD_CHANGED);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(DeviceState.getContext()).registerReceiver(passwordChangeReceiver, passwordChangedFilter);
    }

    /**
     * This method is to enable biometric authentication.
     *
     * @param authType biometric authentication type
     * @param enable  true value will enable the policy
     * @return returns true if successful, false otherwise
     */
    public final boolean setBiometricAuthenticationEnabled(int authType, boolean enable) {
        boolean result = false;
        try {
            result = passwordPolicy.setBiometricAuthenticationEnabled(authType, enable);
        } catch (Throwable e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * This method enables or disables Multi factor authentication.
     *
     * @param isEnabled It allows to enable or disable the policy true or false
     * @return true if successful, false otherwise
     */

    public final boolean setMultifactorAuthEnabled(boolean isEnabled) {
        try {
            passwordPolicy.setMultifactorAuthenticationEnabled(isEnabled);
            return true;
        } catch (Throwable ex) {
            KpuLog.errorWithTrace(TAG, ex.getMessage(), ex);
            return false;
        }
    }
}
