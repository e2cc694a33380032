/*
 * Wraps a Knox DualDARPolicy handle that the constructor picks from either the device-wide manager
 * or the current user's Knox container. It exposes config and inner-password calls that turn
 * failures into int codes or default values. The handle is null when the lookup method is missing.
 * setConfig, setPasswordMinimumLength and isResetPasswordTokenActive then return a not-supported
 * code or false without calling it. applyDefaultConfig builds its bundle and sends it through
 * setConfig.
 */
package kpu.policy2;

import android.os.Bundle;
import android.os.UserHandle;

import androidx.activity.b_2;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.ddar.DualDARPolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.widget.SemLockPatternUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.policy2.KnoxMdmBase;

public final class DualDarPolicyUtils extends KnoxMdmBase {
    public final DualDARPolicy dualDARPolicy;

    public DualDarPolicyUtils(KPUConstants.POLICY_TARGET_MODE target) {
        DualDARPolicy policy;
        try {
            // Ordinal 0, and any ordinal not listed, uses the inherited deviceManager. Ordinal 1
            // uses the Knox container of the calling user, found through UserHandle.myUserId().
            switch (target.ordinal()) {
                case 0:
                    policy = deviceManager.getDualDARPolicy();
                    break;
                case 1:
                    policy = knoxManager.getKnoxContainerManager(UserHandle.myUserId()).getDualDARPolicy();
                    break;
                default:
                    policy = deviceManager.getDualDARPolicy();
                    break;
            }
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            policy = null;
        }
        dualDARPolicy = policy;
    }

    public static final HashMap<Integer, String> errorNames = new HashMap<>();
    public static final int ERROR_NONE = 0;
    public static final int ERROR_FAILURE_IN_SETTING_WHITELIST_PACKAGES = -2;
    public static final int ERROR_FAILURE_IN_SETTING_DATA_LOCK_TIMEOUT = -1;
    public static final int ERROR_NOT_SUPPORTED = -3;
static {
        errorNames.put(ERROR_NONE, "ERROR_NONE");
        errorNames.put(ERROR_FAILURE_IN_SETTING_DATA_LOCK_TIMEOUT, "ERROR_FAILURE_IN_SETTING_DATA_LOCK_TIMEOUT");
        errorNames.put(ERROR_FAILURE_IN_SETTING_WHITELIST_PACKAGES, "ERROR_FAILURE_IN_SETTING_WHITELIST_PACKAGES");
        errorNames.put(ERROR_FAILURE_IN_SETTING_WHITELIST_PACKAGES, "ERROR_UNKNOWN");
        errorNames.put(ERROR_NOT_SUPPORTED, "ERROR_NOT_SUPPORTED");
    }

    /**
     * Asks SemLockPatternUtils whether user 0 has a secure lock screen. The user is fixed at 0,
     * not taken from the caller.
     */
    public static boolean isDeviceSecure() {
        SemLockPatternUtils mLockPatternUtils = new SemLockPatternUtils(DeviceState.getContext());
        return mLockPatternUtils.isSecure(0);
    }

    /**
     * Applies a DualDAR config with no data lock allowlist, the restriction off and no data lock timeout.
     */
    public final int applyDefaultConfig() {
        // Builds a new bundle on each call and passes it to setConfig, so this returns setConfig's
        // codes, including -3 when there is no policy handle.
        Bundle bundle = new Bundle();
        List<AppIdentity> whiteListPackages = new ArrayList<>();
        bundle.putParcelableArray("dualdar-config-datalock-whitelistpackages", whiteListPackages.toArray(new AppIdentity[0]));
        bundle.putBoolean("dualdar-config-de-restriction", false);
        bundle.putLong("dualdar-config-datalock-timeout", -1);
        return setConfig(bundle);
    }

    /**
     * Returns 0 after logging a SecurityException or a NoSuchMethodError, so a result of 0 cannot
     * be told apart from a real minimum of 0.
     */
    public final int getPasswordMinimumLength() {
        try {
            return dualDARPolicy.getPasswordMinimumLengthForInner();
        } catch (SecurityException exception) {
            b_2.logErrorWithThrowable("SecurityException:", exception, "DualDARPolicyMDMUtils");
        } catch (NoSuchMethodError exception) {
            KpuLog.errorWithTrace("DualDARPolicyMDMUtils", exception.getMessage(), exception);
        }
        return 0;
    }

    /**
     * Returns false in three cases: there is no handle, a SecurityException occurs, or a method is
     * missing. The last two are logged.
     */
    public final boolean isResetPasswordTokenActive() {
        try {
            if (dualDARPolicy == null) {
                return false;
            }
            return dualDARPolicy.isResetPasswordTokenActiveForInner();
        } catch (SecurityException exception) {
            b_2.logErrorWithThrowable("SecurityException:", exception, "DualDARPolicyMDMUtils");
        } catch (NoSuchMethodError exception) {
            KpuLog.errorWithTrace("DualDARPolicyMDMUtils", exception.getMessage(), exception);
        }
        return false;
    }

    /**
     * A SecurityException is logged and yields -2. Other exceptions
     * propagate.
     */
    public final int setConfig(Bundle bundle) {
        // Returns -3 when there is no handle. Otherwise it passes on whatever code
        // DualDARPolicy.setConfig returns.
        int result = 0;
        if (dualDARPolicy == null) {
            return ERROR_NOT_SUPPORTED;
        }
        try {
            result = dualDARPolicy.setConfig(bundle);
        } catch (SecurityException exception) {
            b_2.logErrorWithThrowable("SecurityException:", exception, "DualDARPolicyMDMUtils");
            result = ERROR_FAILURE_IN_SETTING_WHITELIST_PACKAGES;
        }
        return result;
    }

    /**
     * Return codes: 0 when the policy accepts the length, -2 when it refuses or throws
     * SecurityException, -6 when there is no handle or a method is missing, and -7 on
     * IllegalStateException.
     */
    public final int setPasswordMinimumLength(int minLength) {
        try {
            if (dualDARPolicy == null) {
                return -6;
            }
            return dualDARPolicy.setPasswordMinimumLengthForInner(minLength) ? 0 : -2;
        } catch (SecurityException exception) {
            b_2.logErrorWithThrowable("SecurityException:", exception, "DualDARPolicyMDMUtils");
            return -2;
        } catch (NoSuchMethodError exception) {
            KpuLog.errorWithTrace("DualDARPolicyMDMUtils", exception.getMessage(), exception);
            return -6;
        } catch (IllegalStateException exception) {
            KpuLog.errorWithTrace("DualDARPolicyMDMUtils", exception.getMessage(), exception);
            return -7;
        }
    }

}
