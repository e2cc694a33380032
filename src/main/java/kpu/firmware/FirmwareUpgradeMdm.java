package kpu.firmware;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.HashMap;

import app.kpu.util.KpuLog;
import app.policy2.KnoxMdmBase;

/**
 * Holds the three device policies for one target mode. Each check method turns a policy call into
 * a code that matches the keys of errorNames.
 */
public final class FirmwareUpgradeMdm extends KnoxMdmBase {
    private static final String TAG = "FirmwareUpgradeMDMUtils";

    /**
     * Names of the firmware update error codes
     */
    public static final HashMap errorNames = new HashMap();

    static {
        // Keys are the codes returned by the check methods. -1 has no entry, so looking it up
        // gives null.
        errorNames.put(0, "ERROR_UPDATE_FOTA_NONE");
        errorNames.put(4, "ERROR_UPDATE_FOTA_UNKNOWN");
    }

    public FirmwareUpgradeMdm(KPUConstants.POLICY_TARGET_MODE targetMode) {
        super();

        // WPCOD_POLICY takes every policy from the parent managers, and every other mode takes it
        // from the device's own managers. The three switches repeat this rule, so a new mode must
        // be handled in each of them.
        switch (targetMode) {
            case WPCOD_POLICY:
                advancedRestrictionPolicy = parentKnoxManager.getAdvancedRestrictionPolicy();
                break;
            default:
                advancedRestrictionPolicy = knoxManager.getAdvancedRestrictionPolicy();
        }

        switch (targetMode) {
            case WPCOD_POLICY:
                restrictionPolicy = parentDeviceManager.getRestrictionPolicy();
                break;
            default:
                restrictionPolicy = deviceManager.getRestrictionPolicy();
        }

        switch (targetMode) {
            case WPCOD_POLICY:
                applicationPolicy = parentDeviceManager.getApplicationPolicy();
                break;
            default:
                applicationPolicy = deviceManager.getApplicationPolicy();
        }
    }

    /**
     * Sets Firmware Auto Update policy. Calls MDM API.
     *
     * @param value Value to be set:
     *              - 'true' - enables Firmware Auto Update
     *              - 'false' - disables Firmware Auto Update
     * @return 0 on success, 4 if the policy was not applied, -1 if the API is missing
     */
    public final int checkFirmwareAutoUpdate(boolean value) {
        int error = 0;
        try {
            // A false return means the setting was refused. That is reported as 4, not thrown.
            boolean result = advancedRestrictionPolicy.allowFirmwareAutoUpdate(value);
            if (!result) {
                error = 4;
            }
        } catch (NoSuchMethodError e) {
            // The running SDK lacks this method. This is reported as -1 rather than as a refusal.
            error = -1;
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
        } catch (Throwable t) {
            error = 4;
            KpuLog.errorWithTrace(TAG, t.getMessage(), t);
        }
        return error;
    }

    /**
     * Sets Firmware Recovery policy. Calls MDM API.
     *
     * @param value Value to be set:
     *              - 'true' - enables Firmware Recovery
     *              - 'false' - disables Firmware Recovery
     * @return 0 on success, 4 if the policy was not applied, -1 if the API is missing
     */
    public final int checkFirmwareRecovery(boolean value) {
        int error = 0;
        try {
            // Same code mapping as checkFirmwareAutoUpdate, but through restrictionPolicy.
            boolean result = restrictionPolicy.allowFirmwareRecovery(value);
            if (!result) {
                error = 4;
            }
        } catch (NoSuchMethodError e) {
            error = -1;
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
        } catch (Throwable t) {
            error = 4;
            KpuLog.errorWithTrace(TAG, t.getMessage(), t);
        }
        return error;
    }

    /**
     * Sets allow OTA upgrade policy. Calls MDM API.
     *
     * @param value Value to be set:
     *              - 'true' - enables OTA upgrade
     *              - 'false' - disables OTA upgrade
     * @return 0 on success, 4 if the policy was not applied, -1 if the API is missing
     */
    public final int checkOtaUpgrade(boolean value) {
        int error = 0;
        try {
            // Same code mapping as checkFirmwareRecovery.
            boolean result = restrictionPolicy.allowOTAUpgrade(value);
            if (!result) {
                error = 4;
            }
        } catch (NoSuchMethodError e) {
            error = -1;
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
        } catch (Throwable t) {
            error = 4;
            KpuLog.errorWithTrace(TAG, t.getMessage(), t);
        }
        return error;
    }

    /* MDM policies */
    public final AdvancedRestrictionPolicy advancedRestrictionPolicy;
    public final ApplicationPolicy applicationPolicy;
    public final RestrictionPolicy restrictionPolicy;
}
