/*
 * Applies the device customization section of an owner policy to the device and records a per-key
 * result in the category report. applyValues pulls the current and previous
 * DeviceCustomizationPolicy out of the owner policies and builds decisionMap, which holds an
 * APPLY, REVOKE or IDLE operation for each key. isApplyRequired may turn IDLE keys into APPLY.
 * applyPolicy then handles app suggestions, settings config items, device name and device name
 * editability in that order, and hands the remaining keys to CustomDeviceManagerPolicyApplier
 * along with the shared decisionMap, report and mdmUtils. The report overrides append to statusLog
 * and lastErrorCode, which finally feed the doDeviceCustomizationIsControlled entry.
 */
package device.customization;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceCustomizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceSettingsConfigItem;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy2.BasePolicyApplier;

/**
 * Device Customization Policy Applier.
 * <p>
 * Applies DeviceCustomizationPolicy settings. Delegates to CustomDeviceManagerPolicyApplier
 * for the remaining device-level keys (QuickPanel, keyboard, battery, lockscreen, etc.).
 */
public class DeviceCustomizationPolicyApplier extends BasePolicyApplier {

    private static final String TAG = "DeviceCustomizationPolicyApplier";
    /**
     * Raw map from internal Integer codes to reported Integer codes, filled once in the static
     * block below; in this class it is only read through toErrorCode.
     */
    public static final HashMap errorCodes = new HashMap();
    /**
     * Created lazily in applyPolicy when null, so isApplyRequired may hand a null instance to
     * CustomDeviceManagerPolicyApplier if it runs before any apply.
     */
    public DeviceCustomizationPolicyMDMUtils mdmUtils;
    /**
     * Set by applyValues; APPLY branches in applyPolicy read it directly, so applyValues must run
     * first.
     */
    public DeviceCustomizationPolicy policy = null;
    public DeviceCustomizationPolicy previousPolicy = null;
    /**
     * Collects one message per processed key during applyPolicy, plus the delegate's log, and
     * becomes the message of the doDeviceCustomizationIsControlled report.
     */
    public String statusLog = "";
    /**
     * Zero means no error has been recorded; set by reportFailureWarning and reportRevokeWarning,
     * and overwritten by the delegate's code only when that code is nonzero.
     */
    public int lastErrorCode = 0;

    // Maps internal error codes to the error codes written to the report
    static {
        // Both -50 and -33 map to 31001, and -2000 maps to 21000, the same code applyPolicy
        // reports when writing the device name fails.
        errorCodes.put(0, 0);
        errorCodes.put(-1, 23000);
        errorCodes.put(-43, 33000);
        errorCodes.put(-50, 31001);
        errorCodes.put(-6, 90010);
        errorCodes.put(-33, 31001);
        errorCodes.put(-2000, 21000);
    }

    /**
     * Converts an internal error code to the reported error code.
     *
     * @param errorCode The KPU error code
     * @return The reported error code, 23000 if the code is unknown
     */
    public static Integer toErrorCode(int errorCode) {
        // The int argument autoboxes to an Integer key, so toErrorCode(-43) returns 33000, while
        // an unmapped code such as -7 finds null and falls back to 23000.
        Integer newErrorCode = (Integer) errorCodes.get(errorCode);
        return newErrorCode != null ? newErrorCode : 23000;
    }

    /**
     * Initialize policy applier and set Report Category.
     */
    public DeviceCustomizationPolicyApplier() {
        // categoryName is assigned before initializeReport is called, and the permission added
        // here is the same one named in the permission-denied report in applyPolicy.
        super();
        categoryName = "DEV_CUSTOM_CATEGORY";
        initializeReport();
        ownerPermissions.add("com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM");
    }

    /**
     * Check if current knox sdk version is min. supported version such that functionalities based on this api will work
     *
     * @return true if the API level is above 28 or the device is a supported model
     */
    public static boolean isApiSupported() {
        // The comparison is strict: on API level 28 only the two listed models pass, while level
        // 29 passes on any model.
        return EnterpriseDeviceManager.getAPILevel() > 28 || DeviceState.getDeviceModel().equals("SM-T835") ||
                DeviceState.getDeviceModel().equals("SM-T830");
    }

    /*
     * (non-Javadoc)
     *
     * @see app.policy2.BasePolicyApplier#isApplyRequired()
     */
    @Override
    public boolean isApplyRequired() {
        boolean applyRequired = super.isApplyRequired();

        // These keys were marked not supported on an earlier run; once the API check passes, they
        // are applied again instead of being left idle.
        String[] skipApplyIfAlreadyApplied = new String[]{"profileDeviceSettingsConfigItems", "profileDeviceAppSuggestion"};
        for (String key : skipApplyIfAlreadyApplied) {
            // A key is promoted only when it is IDLE, the API is supported, and its existing
            // report message contains "not support".
            if (decisionMap.get(key) == KPUConstants.OPERATION.IDLE && isApiSupported() && isNotSupported(key)) {
                KpuLog.logInfo(TAG, "Applying policy for the"
                        + key + "from previous not supported", true);
                decisionMap.put(key, KPUConstants.OPERATION.APPLY);
                applyRequired = true;
            }
        }

        // Disable Device Name feature
        if (decisionMap.get("doSettingsAllowDeviceNameChangeByUser") == KPUConstants.OPERATION.IDLE) {
            // skip if not API level 36
            boolean shouldEnable = isDoPolicy() && KnoxUtils.isApiLevelAtLeast(36);
            // Promotion needs both a DO policy and API level 36 or higher, matching the checks
            // applyPolicy makes before calling applyDeviceNameEditable.
            if (shouldEnable && isNotSupported("doSettingsAllowDeviceNameChangeByUser")) {
                KpuLog.logInfo(TAG,
                        "Applying policy for grayout edit menu of device name from previous not supported",
                        true);
                decisionMap.put("doSettingsAllowDeviceNameChangeByUser", KPUConstants.OPERATION.APPLY);
                applyRequired = true;
            }
        }

        String keyDsc = "profileDeviceSettingsConfigItems";
        // Config items are reapplied after a system update even if the policy itself did not
        // change.
        if (decisionMap.get(keyDsc) == KPUConstants.OPERATION.IDLE) {
            //This is to check if the build changed and apply the dsc policy if there is a build change
            String prefBuildVersion = PolicyPreferences.getInstance().preferences.getString("BUILD_VERSION", null);
            String currentBuildVersion = android.os.Build.VERSION.INCREMENTAL;
            boolean buildVersionChanged = false;
            // If no BUILD_VERSION has been stored yet, no change is detected; the comparison
            // ignores case, so "abc1" and "ABC1" count as the same build.
            if (prefBuildVersion != null && currentBuildVersion != null) {
                buildVersionChanged = !prefBuildVersion.equalsIgnoreCase(currentBuildVersion);
            }
            if (buildVersionChanged) {
                KpuLog.logInfo(TAG, "Applying policy for dsc with build version changed", true);
                decisionMap.put(keyDsc, KPUConstants.OPERATION.APPLY);
                applyRequired = true;
            }
        }


        // Check if any APIs of the custom device manager policies require apply
        return applyRequired | new CustomDeviceManagerPolicyApplier(decisionMap, categoryReport, mdmUtils, policy, previousPolicy, targetMode).isApplyRequired();
    }

    /**
     * Removes the controlled key from the report and saves it.
     */
    @Override
    public final void processSkippedDecisions() {
        super.processSkippedDecisions();
        // Drops the aggregate controlled key before saving, so a run with only skipped decisions
        // leaves no stale overall result.
        removeReports(new String[]{"doDeviceCustomizationIsControlled"});
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Registers the policy keys handled by this applier.
     *
     * @param targetMode The policy target mode
     */
    @Override
    public final void setTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        // deviceKeys and apiList receive the same thirteen keys, covering both the keys handled
        // here and those the delegate handles.
        super.setTargetMode(targetMode);
        // The same list goes into deviceKeys and apiList.
        String[] keys = deviceKeys = new String[]{"profileDeviceSettingsConfigItems", "profileDeviceAppSuggestion",
                "doSettingsDeviceName", "doSettingsAllowDeviceNameChangeByUser", "profileDeviceKeyboardPredictiveText",
                "profileDeviceKeyboardSettings", "profileDeviceKeyboardToolbar", "profileDeviceQPItems",
                "profileDeviceQPEditing", "profileDeviceBatteryProtection", "profileDeviceAudioVolumes",
                "profileDeviceLockscreenShortcuts", "profileDeviceKeyboard"};
        Collections.addAll(apiList, keys);
    }

    /**
     * Setting policy data, generating operations by analyzing current and previous policies.
     *
     * @param newPolicy     The new policy
     * @param previousPolicy The previous policy
     */
    @Override
    public final void applyValues(Object newPolicy, Object previousPolicy) {
        // A null owner policy leaves policy null; generateDecisionMapping then compares it with
        // the previous policy to fill decisionMap.
        policy = newPolicy != null ? ((BaseOwnerPolicy) newPolicy).getDeviceCustomizationPolicy() : null;
        this.previousPolicy = previousPolicy != null ? ((BaseOwnerPolicy) previousPolicy).getDeviceCustomizationPolicy() : null;
        generateDecisionMapping(policy, this.previousPolicy, categoryReport);
        // remove the control key from the report
        if (categoryReport.getKeyReport("doDeviceCustomizationControls") != null) {
            categoryReport.removeKeyFromReport("doDeviceCustomizationControls");
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }

        KpuLog.logInfo(TAG, "@setPolicyData - set", false);
    }

    /**
     * check if key value is not support
     *
     * @param key policy item
     */
    public final boolean isNotSupported(String key) {
        // For example, a report message "value not supported" returns true, while a missing report
        // or an empty message returns false.
        KeyReport keyReport = categoryReport.getKeyReport(key);
        return keyReport != null && !TextUtils.isEmpty(keyReport.getMessage())
                && (keyReport.getMessage().contains("not support"));
    }

    /**
     * apply or revoke policy
     */
    @Override
    public void applyPolicy() {
        KpuLog.logInfo(TAG, "@apply", false);
        // Without the permission, no key is processed and nothing is saved here beyond the denial
        // report.
        if (!checkOwnerPermissions()) {
            reportPermissionDenied("doDeviceCustomizationControls", "com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM");
            return;
        }
        if (mdmUtils == null) {
            mdmUtils = new DeviceCustomizationPolicyMDMUtils();
        }

        /**
         * App suggestions
         */
        KPUConstants.OPERATION appSuggestionOp = (KPUConstants.OPERATION) decisionMap.get("profileDeviceAppSuggestion");
        KnoxUtils.logOperation(TAG, "applyDisableAppSuggestions", appSuggestionOp);
        switch (appSuggestionOp) {
            case IDLE:
                // IDLE keys add nothing but a not-supported note, if any, to statusLog.
                statusLog += getNotSupportedMessage("profileDeviceAppSuggestion");
                break;
            case APPLY:
                boolean valApp = policy.getDisableAppSuggestion();
                // On unsupported Knox versions the key is reported with 90000 and the device is
                // not touched.
                if (!isApiSupported()) {
                    KpuLog.infoFormatted(TAG, "applyDisableAppSuggestions",
                            "API not supported by current Knox sdk version");
                    reportUnsupportedWarning("profileDeviceAppSuggestion", 90000, null, valApp);
                } else {
                    // Disabling passes "0" and enabling passes "1"; the final false distinguishes
                    // apply from the revoke call below.
                    if (valApp) {
                        mdmUtils.setAppSuggestionDisabled(true, "0", false);
                    } else {
                        mdmUtils.setAppSuggestionDisabled(false, "1", false);
                    }
                    reportSuccessWarning("profileDeviceAppSuggestion", 0, null, valApp);
                }
                break;
            case REVOKE:
                // Revoke touches the device only when the API is supported, but reports revoke
                // success either way.
                if (isApiSupported()) {
                    mdmUtils.setAppSuggestionDisabled(false, null, true);
                }
                reportRevokeSuccessDefault("profileDeviceAppSuggestion");
                break;
        }

        KPUConstants.OPERATION opDeviceSettingsConfigItems = (KPUConstants.OPERATION) decisionMap.get("profileDeviceSettingsConfigItems");
        KnoxUtils.logOperation(TAG, "applyDeviceSettingsConfigItems", opDeviceSettingsConfigItems);
        switch (opDeviceSettingsConfigItems) {
            case IDLE:
                statusLog += getNotSupportedMessage("profileDeviceSettingsConfigItems");
                break;
            case APPLY:
                if (!isApiSupported()) {
                    KpuLog.infoFormatted(TAG, "applyDeviceSettingsConfigItems",
                            "API not supported by current Knox sdk version");
                    reportUnsupportedWarning("profileDeviceSettingsConfigItems", 90000, null, "****");
                } else {
                    Set<DeviceSettingsConfigItem> configItems = policy.getDeviceSettingsConfigItems();
                    Set<DeviceSettingsConfigItem> previousConfigItems = previousPolicy != null ? previousPolicy.getDeviceSettingsConfigItems() : null;
                    // The result map is keyed by int codes: 1000 holds the overall status as a
                    // string, 0 marks success, -6 holds a partial-success message, and -50 and -1
                    // hold failure messages.
                    HashMap retVal = mdmUtils.applyDeviceSettingsConfigItems(configItems, previousConfigItems, false);
                    int status = Integer.valueOf((String) retVal.get(1000));

                    // Key 0 means success; an accompanying -6 entry downgrades it to a warning
                    // whose code is taken from the text of its message.
                    if (retVal.containsKey(0)) {
                        if (retVal.containsKey(-6)) {
                            String errorMsg = (String) retVal.get(-6);
                            int errorCode = 90010;
                            // For example, "item 90002" gives 90002, and a message containing
                            // "90000" gives 90000 before 90002 is checked; any other message keeps
                            // 90010.
                            if (!TextUtils.isEmpty(errorMsg) && errorMsg.contains(Integer.toString(90000))) {
                                errorCode = 90000;
                            } else if (!TextUtils.isEmpty(errorMsg) && errorMsg.contains(Integer.toString(90002))) {
                                errorCode = 90002;
                            }
                            reportSuccessWarning("profileDeviceSettingsConfigItems", errorCode, ((String) retVal.get(-6)).toString(), "****");
                            statusLog += KnoxUtils.formatMessage(buildSuccessMessage("****", "profileDeviceSettingsConfigItems"), errorCode, ((String) retVal.get(-6)).toString()) + " ";
                        } else {
                            reportSuccessWarning("profileDeviceSettingsConfigItems", 0, null, "****");
                        }
                    } else if (retVal.containsKey(-50) || retVal.containsKey(-1)) {
                        String failureReason = "";
                        if (retVal.get(-50) != null) {
                            failureReason += ((String) retVal.get(-50)).toString();
                        }
                        if (retVal.get(-1) != null) {
                            failureReason += ((String) retVal.get(-1)).toString();
                        }
                        reportFailureWarning("profileDeviceSettingsConfigItems", status, failureReason, "****");
                    }
                }
                break;
            case REVOKE:
                if (isApiSupported()) {
                    // Revoking passes null as the new item set, so only the previous items are
                    // undone.
                    Set<DeviceSettingsConfigItem> previousConfigItems = previousPolicy.getDeviceSettingsConfigItems();
                    mdmUtils.applyDeviceSettingsConfigItems(null, previousConfigItems, true);
                }
                reportRevokeSuccessDefault("profileDeviceSettingsConfigItems");
                break;
        }

        // removing old device name report
        removeReports(new String[]{"profileDeviceName"});

        // Device name value
        KPUConstants.OPERATION deviceNameOp = (KPUConstants.OPERATION) decisionMap.get("doSettingsDeviceName");
        KnoxUtils.logOperation(TAG, "applyDeviceNameChangeValue", deviceNameOp);
        switch (deviceNameOp) {
            case IDLE:
                statusLog += getNotSupportedMessage("doSettingsDeviceName");
                break;
            case APPLY:
                String deviceName = policy.getDeviceName();
                // WPCOD targets get 90022, and the name is not written.
                if (isWpcodPolicy()) {
                    reportUnsupportedWarning("doSettingsDeviceName", 90022, null, deviceName);
                    break;
                }
                int result;
                try {
                    KpuLog.logInfo("DeviceCustomizationPolicyMDMUtils", "@setDeviceName", false);
                    // The name is written straight to Settings.Global and then read back; a
                    // mismatch or any thrown error yields -2000, which is reported as 21000.
                    Settings.Global.putString(DeviceState.getContext().getContentResolver(), "device_name", deviceName);
                    // verify that the name was written
                    if (deviceName.equals(Settings.Global.getString(DeviceState.getContext().getContentResolver(), "device_name"))) {
                        result = 0;
                    } else {
                        result = -2000;
                    }
                } catch (Throwable e) {
                    KpuLog.logError("DeviceCustomizationPolicyMDMUtils", e.getMessage(), e);
                    result = -2000;
                }
                if (result == 0) {
                    reportSuccessWarning("doSettingsDeviceName", 0, null, deviceName);
                } else {
                    KpuLog.errorFormatted(TAG, "applyDeviceNameChangeValue", "failed");
                    reportFailureWarning("doSettingsDeviceName", 21000, null, deviceName);
                }
                break;
            case REVOKE:
                // Revoking only updates the report; the device name already written stays as it
                // is.
                reportRevokeSuccessDefault("doSettingsDeviceName");
                break;
        }

        // Disable Device Name feature
        KPUConstants.OPERATION disableDevicenameChangeOp =
                (KPUConstants.OPERATION) decisionMap.get("doSettingsAllowDeviceNameChangeByUser");
        KnoxUtils.logOperation(TAG, "applyDeviceNameChangeByUser", disableDevicenameChangeOp);
        switch (disableDevicenameChangeOp) {
            case IDLE:
                statusLog += getNotSupportedMessage("doSettingsAllowDeviceNameChangeByUser");
                break;
            case APPLY:
                boolean value = policy.isDeviceNameCanChangeByUser();
                // The checks run in order: WPCOD gives 90022, below API 36 gives 90000, and an MDM
                // call that returns false gives 90010. All three are reported as unsupported
                // warnings, not failures.
                if (isWpcodPolicy()) {
                    reportUnsupportedWarning(
                            "doSettingsAllowDeviceNameChangeByUser",
                            90022,
                            null, value);
                } else if (!KnoxUtils.isApiLevelAtLeast(36)) {
                    reportUnsupportedWarning(
                            "doSettingsAllowDeviceNameChangeByUser",
                            90000,
                            null, value);
                } else {
                    boolean success = mdmUtils.applyDeviceNameEditable(value, false);
                    if (success) {
                        reportSuccessWarning("doSettingsAllowDeviceNameChangeByUser",
                                0, null, value);
                    } else {
                        reportUnsupportedWarning(
                                "doSettingsAllowDeviceNameChangeByUser",
                                90010,
                                null, value);
                    }

                }
                break;
            case REVOKE:
                // Revoke makes the name editable again only where applying was possible.
                if (!isWpcodPolicy() && KnoxUtils.isApiLevelAtLeast(36)) {
                    // revoke DeviceName edit state
                    mdmUtils.applyDeviceNameEditable(true, true);
                }
                reportRevokeSuccessDefault("doSettingsAllowDeviceNameChangeByUser");
                break;
        }

        // Now apply the CustomDeviceManagerPolicies
        CustomDeviceManagerPolicyApplier cdp = new CustomDeviceManagerPolicyApplier(decisionMap, categoryReport, mdmUtils, policy, previousPolicy, targetMode);
        cdp.applyPolicy();
        // The delegate's code replaces this class's code only when it is nonzero, so an earlier
        // failure here survives a clean delegate run.
        if (cdp.lastErrorCode != 0) {
            lastErrorCode = cdp.lastErrorCode;
        }
        statusLog += cdp.statusLog;
        // copy the categoryReport back
        this.categoryReport = cdp.categoryReport;
        // Status is taken from the delegate only when it failed; otherwise this applier's own
        // status stands.
        this.status = cdp.status == KPUConstants.KPU_STATUS.POLICY_FAILURE ? cdp.status : status;
        // set is controlled for DeviceCustomization
        if (status == KPUConstants.KPU_STATUS.POLICY_FAILURE) {
            reportFailureWithValue("doDeviceCustomizationIsControlled", lastErrorCode, statusLog, "****");
        } else if (status == KPUConstants.KPU_STATUS.SUCCESS) {
            reportSuccess("doDeviceCustomizationIsControlled", statusLog, "****");
        }

        // The save happens after merging, so one write holds the results of both appliers.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * update report and status string
     *
     * @param key              policy key
     * @param errorCode        error code
     * @param errorDescription error description
     * @param errorMessage     reported value
     */
    @Override
    public final void reportFailureWarning(String key, int errorCode, String errorDescription, Object errorMessage) {
        super.reportFailureWarning(key, errorCode, errorDescription, errorMessage);
        // Each failure adds a formatted message to statusLog and sets lastErrorCode, which the
        // controlled key reports at the end of applyPolicy.
        this.statusLog += KnoxUtils.formatMessage(buildFailureMessage(errorMessage, key), errorCode, errorDescription) + " ";
        this.lastErrorCode = errorCode;
    }

    /**
     * update report and status string
     *
     * @param key       policy key
     * @param errorCode error code
     * @param message   ignored, null is reported
     */
    @Override
    public final void reportRevokeWarning(String key, int errorCode, String message) {
        // The message argument is dropped, and null is passed up and into the status text.
        super.reportRevokeWarning(key, errorCode, null);
        this.statusLog += KnoxUtils.formatMessage(buildRevokeFailureMessage(key), errorCode, null) + " ";
        this.lastErrorCode = errorCode;
    }

    /**
     * update report and status string
     *
     * @param key         policy key
     * @param errorCode   error code
     * @param description ignored, null is reported
     * @param value       reported value
     */
    @Override
    public final void reportUnsupportedWarning(String key, int errorCode, String description, Object value) {
        // The description is dropped; the status text carries the unsupported reason for
        // errorCode. Unlike the failure and revoke overrides, this does not change lastErrorCode.
        super.reportUnsupportedWarning(key, errorCode, null, value);
        this.statusLog += KnoxUtils.formatMessage(buildSuccessMessage(value, key), errorCode,
                !TextUtils.isEmpty(null) ? getUnsupportedReason(errorCode) + " null" : getUnsupportedReason(errorCode))
                + " ";
    }
}
