/*
 * Applies the key mapping part of an owner policy to the device and reports the result for each
 * policy key. setTargetMode picks the device or profile key names. applyValues stores the current
 * and previous policies and builds the per-key decisions. applyPolicy then runs one apply method
 * per key; each reads its decision and applies, revokes or only refreshes its report. The apply
 * methods share one lazily created KeyMappingPolicy helper, and each ends by reporting a result
 * code that is translated into a report code and message. Finally the key mapping service is
 * started or stopped, depending on whether any mapping is left.
 */
package keymapping;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyCharacterMap;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.appliers.keymapping.KPUKeyMappingService;
import com.samsung.android.knox.kpu.agent.policy.appliers.keymapping.KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingGenericPTTConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingGenericSideConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingGenericTopConfiguration;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import static com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy.FLAG_GENERIC;
import static com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy.FLAG_GENERIC_PTT;
import static com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy.FLAG_GENERIC_SIDE;
import static com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy.FLAG_GENERIC_TOP;
import static com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy.FLAG_MSTEAMS;

import java.util.Collections;
import java.util.List;

import app.event.KPUUtils;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy2.BasePolicyApplier;

/**
 * Applies the hardware key mappings: the apps launched by PTT, top and side key presses, the
 * Microsoft Teams PTT key, and the generic PTT, top and side key intents. The device side is set
 * through keymapping.KeyMappingPolicy; its preferences tell KPUKeyMappingService what to launch
 * or send when a key report arrives.
 */
public class KeyMappingPolicyApplier extends BasePolicyApplier {
    private static final String TAG = "KeyMappingPolicyApplier";
    /**
     * Broadcast action used on Android API levels above 33, when hard key reports are sent to this
     * app's own package.
     */
    private static final String HARD_KEY_REPORT = "com.samsung.android.knox.intent.action.HARD_KEY_REPORT";

    /**
     * Set by applyValues and read by every APPLY branch, which dereferences it without a null
     * check, so applyValues must run before applyPolicy.
     */
    public com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy currentPolicy;
    public com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy previousPolicy;
    /**
     * Created once in applyPolicy for the target mode and reused by all apply methods; its
     * unlaunchablePackages gathers packages that a later install listener retries.
     */
    public KeyMappingPolicy mdmUtils;
    /**
     * Not registered in apiList; it only carries permission-denied reports, and applyValues clears
     * it from the report.
     */
    public String policyKey;
    /**
     * The key fields stay null until setTargetMode runs, and operation() and the reports use them
     * as lookup keys.
     */
    public String configsKey;
    public String msTeamsKey;
    public String pttKey;
    public String topKey;
    public String sideKey;

    public KeyMappingPolicyApplier() {
        categoryName = "KEY_MAPPING_CATEGORY";
        initializeReport();
        ownerPermissions.add("com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM");
    }

    @Override
    public final void setTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
        super.setTargetMode(mode);
        boolean device = isDeviceOrWpcodTarget();
        policyKey = device ? "doDevControlKeyMapping" : "poDevControlKeyMapping";
        configsKey = "doDevControlKeyMappingGenericIsControlled";
        msTeamsKey = device ? "doDevControlKeyMappingIsControlledforMSTeams" : "poDevControlKeyMappingIsControlledforMSTeams";
        pttKey = device ? "doDevControlPTTKeyMappingForApplication" : "poDevControlPTTKeyMappingForApplication";
        topKey = device ? "doDevControlTopKeyMappingForApplication" : "poDevControlTopKeyMappingForApplication";
        sideKey = device ? "doDevControlSideKeyMappingForApplication" : "poDevControlSideKeyMappingForApplication";
        String[] keys = device ? new String[]{configsKey, msTeamsKey, pttKey, topKey, sideKey} : new String[]{msTeamsKey, pttKey, topKey, sideKey};
        if (device) {
            deviceKeys = keys;
        } else {
            profileKeys = keys;
        }
        Collections.addAll(apiList, keys);
    }

    @Override
    public final void applyValues(Object currentPolicyObject, Object prevPolicyObject) {
        KpuLog.logInfo(TAG, "@setPolicyData", false);
        currentPolicy = currentPolicyObject != null ? ((BaseOwnerPolicy) currentPolicyObject).getKeyMappingPolicy() : null;
        previousPolicy = prevPolicyObject != null ? ((BaseOwnerPolicy) prevPolicyObject).getKeyMappingPolicy() : null;
        // Runs before any apply method, so each operation() lookup has a decision based on the
        // current and previous policies.
        generateDecisionMapping(currentPolicy, previousPolicy, categoryReport);
        // A stale policyKey entry, such as an earlier permission-denied report, is removed and the
        // report saved at once.
        if (categoryReport.getKeyReport(policyKey) != null) {
            categoryReport.removeKeyFromReport(policyKey);
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
        KpuLog.logInfo(TAG, "@setPolicyData - set", false);
    }

    @Override
    public final void applyPolicy() {
        KpuLog.logInfo(TAG, "@apply", false);
        if (!checkOwnerPermissions()) {
            reportPermissionDenied(policyKey, "com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM");
            return;
        }
        if (mdmUtils == null) {
            mdmUtils = new KeyMappingPolicy(targetMode);
        }
        // Key-press app mappings exist only for device or WPCOD targets; profiles skip them.
        if (isDeviceOrWpcodTarget()) {
            applyKeyMappingConfigs();
        }
        // The MS Teams and generic PTT mappings both use the key code 1015. The generic top
        // mapping and the top key-press mappings share 1079, so a later step can override an
        // earlier one's key settings.
        applyMSTeamsKeyMapping();
        applyGenericPttKeyMapping();
        applyGenericTopKeyMapping();
        applyGenericSideKeyMapping();
        // Apps that could not be launched yet are mapped again once installed
        if (mdmUtils.unlaunchablePackages != null && !mdmUtils.unlaunchablePackages.isEmpty()) {
            // The collected package names are copied into an array sized by toArray.
            KPUUtils.handleAppInstallListener(KPUConstants.POLICY_TYPE.KEY_MAPPING_GENERIC,
                    (String[]) mdmUtils.unlaunchablePackages.toArray(new String[0]));
        }
        // Runs after every mapping step, so it sees the flags and preferences they have just set
        // or revoked.
        updateKeyMappingService();
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * The key mapping service runs while any mapping is set and is stopped when none is left.
     */
    public final void updateKeyMappingService() {
        if (KeyMappingPolicy.hasAnyKeyMapping()) {
            KPUUtils.startPolicyApplicationServices();
        } else {
            Intent intent = new Intent(DeviceState.getContext(), KPUKeyMappingService.class);
            intent.setAction("com.samsung.android.knox.kpu.ACTION_STOP_SERVICE");
            try {
                DeviceState.getContext().startService(intent);
            } catch (Exception e) {
                KpuLog.logError(TAG, "@updateKeyMappingService - " + e.getMessage());
            }
        }
    }

    /**
     * Reports a KeyMappingPolicy result code with its reported code and message: 90000 and 90010
     * mean not supported, a code of 0 with a message a warning.
     */
    public final void reportResult(String key, int result, Object value) {
        if (result == 0) {
            reportSuccess(key, null, value);
            return;
        }
        Integer code = (Integer) KeyMappingPolicy.knoxErrorCodes.get(result);
        String message = (String) KeyMappingPolicy.errorMessages.get(result);
        if (code == null) {
            reportFailureWithValue(key, 23000, message, value);
        } else if (code == 0) {
            reportSuccessWarning(key, 0, message, value);
        } else if (code == 90000 || code == 90010) {
            reportUnsupportedValue(key, code, message, value);
        } else {
            reportFailureWithValue(key, code, message, value);
        }
    }

    /**
     * A result of -6 means the device lacks the key, so there was nothing to revoke and it counts
     * as success. Unknown codes fall back to 23000.
     */
    public final void reportRevokeResult(String key, int result) {
        if (result == 0 || result == -6) {
            reportRevokeSuccess(key, null);
        } else {
            Integer code = (Integer) KeyMappingPolicy.knoxErrorCodes.get(result);
            reportRevokeFailure(key, code != null ? code : 23000, (String) KeyMappingPolicy.errorMessages.get(result));
        }
    }

    /**
     * Logs and returns the decision stored for the key by generateDecisionMapping.
     */
    private KPUConstants.OPERATION operation(String key, String method) {
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation(TAG, method, operation);
        return operation;
    }

    /**
     * The apps launched by key presses. The earlier mappings are revoked first, so the list
     * replaces them; without the generic control every mapping is revoked.
     */
    public final void applyKeyMappingConfigs() {
        String key = configsKey;
        switch (operation(key, "applyKeyMapping")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                mdmUtils.revokeKeyMapping();
                List<KeyMappingConfiguration> configs = currentPolicy.getKeyMappingConfigs();
                // Reached after the revocation above, so a disabled or empty policy leaves no
                // key-press mappings and reports success with the enabled flag.
                if (!currentPolicy.isGenericPolicyEnabled() || configs == null || configs.isEmpty()) {
                    reportSuccess(key, null, Boolean.valueOf(currentPolicy.isGenericPolicyEnabled()));
                    break;
                }
                int result = 0;
                boolean mapped = false;
                for (KeyMappingConfiguration config : configs) {
                    int configResult = applyKeyMapping(config);
                    if (configResult != 0) {
                        result = configResult;
                    } else {
                        mapped = true;
                    }
                }
                if (mapped) {
                    KeyMappingPolicy.setKeyMappingEnabledFlags(FLAG_GENERIC, true);
                }
                reportResult(key, result, "****");
                break;
            }
            case REVOKE:
                reportRevokeResult(key, mdmUtils.revokeKeyMapping());
                break;
            default:
                break;
        }
    }

    /**
     * Maps one key event to its app: -33 for an invalid package, -50 for an unknown key event, -6
     * when the device lacks the key, -46 when the app has no launch activity yet.
     */
    public final int applyKeyMapping(KeyMappingConfiguration config) {
        String packageName = config.getPackageName();
        KeyMappingConfiguration.KEY_EVENT keyEvent = config.getKeyEvent();
        KpuLog.logInfo(TAG, "@applyKeyMapping - " + keyEvent, false);
        if (TextUtils.isEmpty(packageName) || !(packageName.contains("/") || KnoxUtils.isValidPackageName(packageName))) {
            return -33;
        }
        if (keyEvent == null) {
            return -50;
        }
        int keyCode;
        KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE pressType;
        // PTT events use 1015 and TOP events use 1079, each split into short and long press. Every
        // other event falls to the side key (26) double press.
        switch (keyEvent) {
            case PTT_PRESS:
                keyCode = 1015;
                pressType = KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE.SHORT_PRESS;
                break;
            case PTT_LONG_PRESS:
                keyCode = 1015;
                pressType = KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE.LONG_PRESS;
                break;
            case TOP_PRESS:
                keyCode = 1079;
                pressType = KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE.SHORT_PRESS;
                break;
            case TOP_LONG_PRESS:
                keyCode = 1079;
                pressType = KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE.LONG_PRESS;
                break;
            default:
                keyCode = 26;
                pressType = KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE.DOUBLE_PRESS;
                break;
        }
        // Checked before any platform call, so a missing key returns -6 with no side effects.
        if (!KeyCharacterMap.deviceHasKey(keyCode)) {
            return -6;
        }
        try {
            // On Android API levels above 33, the platform's press mapping result is returned as
            // is. The following enforce calls lock the key's settings, and their results are
            // ignored.
            if (DeviceState.getApiLevel() > 33) {
                int result = mdmUtils.applySpecificKeyPress(true, packageName, keyCode, pressType);
                if (keyCode == 1015) {
                    mdmUtils.enforcePttKeyPolicies(true);
                } else if (keyCode == 1079) {
                    mdmUtils.enforceTopKeyPolicies(true);
                } else {
                    mdmUtils.enforceSideKeyDoublePressPolicies(null, true, false);
                }
                return result;
            }
            // Knox API levels below 33 get 14001 for the side key, which then goes through
            // reportResult's lookup.
            if (keyCode == 26) {
                // the side key double press is set in the settings from Knox API level 33
                return EnterpriseDeviceManager.getAPILevel() >= 33 ? mdmUtils.enforceSideKeyDoublePressPolicies(packageName, true, false) : 14001;
            }
            // On older Android levels, the key is routed to this app and the target package is
            // stored in preferences for the service to launch. A non-zero platform result becomes
            // -1 after the preference is written.
            int result = mdmUtils.systemManager.setHardKeyIntentState(1, keyCode, 3, 1);
            if (keyCode == 1015) {
                if (pressType == KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE.LONG_PRESS) {
                    KeyMappingPolicy.setPttLongPressKey(packageName);
                } else {
                    KeyMappingPolicy.setPttPressKey(packageName);
                }
                mdmUtils.enforcePttKeyPolicies(true);
            } else {
                if (pressType == KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE.LONG_PRESS) {
                    KeyMappingPolicy.setTopLongPressKey(packageName);
                } else {
                    KeyMappingPolicy.setTopPressKey(packageName);
                }
                mdmUtils.enforceTopKeyPolicies(true);
            }
            return result == 0 ? 0 : -1;
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException:", e, "KeyMappingPolicyMDMUtils");
            return -1;
        } catch (NoSuchMethodError e) {
            KpuLog.errorWithTrace("KeyMappingPolicyMDMUtils", e.getMessage(), e);
            return -6;
        }
    }

    /**
     * The PTT key reports go to this app, which passes them to Microsoft Teams.
     */
    public final void applyMSTeamsKeyMapping() {
        String key = msTeamsKey;
        switch (operation(key, "applyKeyMappingForMicrosoftTeams")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY:
                if (!currentPolicy.isMSTeamsPolicyEnabled()) {
                    mdmUtils.revokeMicrosoftTeamsKeyMapping();
                    reportSuccess(key, null, Boolean.FALSE);
                    break;
                }
                reportResult(key, enableHardKeyReport(1015, FLAG_MSTEAMS), Boolean.TRUE);
                break;
            case REVOKE:
                reportRevokeResult(key, mdmUtils.revokeMicrosoftTeamsKeyMapping());
                break;
            default:
                break;
        }
    }

    /**
     * Sends the reports of a hard key to this app and locks the key's settings; flag is the key
     * mapping bit the key mapping service checks. -6 when the device lacks the key.
     */
    public final int enableHardKeyReport(int keyCode, int flag) {
        KpuLog.logInfo(TAG, "@enableHardKeyReport - " + keyCode, false);
        if (!KeyCharacterMap.deviceHasKey(keyCode)) {
            return -6;
        }
        int result;
        try {
            if (DeviceState.getApiLevel() > 33) {
                result = mdmUtils.systemManager.setHardKeyIntentBroadcast(true, keyCode, HARD_KEY_REPORT,
                        DeviceState.getContext().getPackageName(), true, keyCode != 26);
            } else {
                result = mdmUtils.systemManager.setHardKeyIntentState(1, keyCode, 3, 1);
            }
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException:", e, "KeyMappingPolicyMDMUtils");
            return -1;
        } catch (NoSuchMethodError e) {
            KpuLog.errorWithTrace("KeyMappingPolicyMDMUtils", e.getMessage(), e);
            return -6;
        }
        // A non-zero result returns -1 without locking settings or setting the flag, so the
        // service does not act on this key.
        if (result != 0) {
            return -1;
        }
        if (keyCode == 1015) {
            mdmUtils.enforcePttKeyPolicies(true);
        } else if (keyCode == 1079) {
            mdmUtils.enforceTopKeyPolicies(true);
        } else {
            mdmUtils.enforceSideKeyCustomIntentPolicies(true);
        }
        KeyMappingPolicy.setKeyMappingEnabledFlags(flag, true);
        return 0;
    }

    /**
     * Checks the app of a generic mapping: -7 below Knox API level 34, -33 for an invalid package,
     * -46 (and a later retry) when it is not installed.
     */
    public final int checkGenericPackage(String packageName) {
        if (EnterpriseDeviceManager.getAPILevel() < 34) {
            return -7;
        }
        if (!KnoxUtils.isValidPackageName(packageName)) {
            return -33;
        }
        if (!KnoxUtils.isPackageInstalled(packageName)) {
            if (mdmUtils.unlaunchablePackages != null) {
                mdmUtils.unlaunchablePackages.add(packageName);
            }
            return -46;
        }
        return 0;
    }

    /**
     * The package and its press and release intents are stored before the key report is enabled,
     * so the service has them when the first report arrives. The reported value is the package
     * name.
     */
    public final void applyGenericPttKeyMapping() {
        String key = pttKey;
        switch (operation(key, "applyKeyMappingForGenericPTT")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                KeyMappingGenericPTTConfiguration config = currentPolicy.getKeyMappingGenericPTTConfiguration();
                String packageName = config.getPackageName();
                int result = checkGenericPackage(packageName);
                if (result == 0) {
                    KeyMappingPolicy.setGenericPttPackage(packageName);
                    KeyMappingPolicy.setGenericPttPressIntent(config.getPressIntent());
                    KeyMappingPolicy.setGenericPttReleaseIntent(config.getReleaseIntent());
                    result = enableHardKeyReport(1015, FLAG_GENERIC_PTT);
                }
                reportResult(key, result, packageName);
                break;
            }
            case REVOKE:
                reportRevokeResult(key, mdmUtils.revokeGenericPttKeyMapping());
                break;
            default:
                break;
        }
    }

    /**
     * Same steps as the generic PTT mapping, on key code 1079 with FLAG_GENERIC_TOP and the top
     * preference slots.
     */
    public final void applyGenericTopKeyMapping() {
        String key = topKey;
        switch (operation(key, "applyKeyMappingForGenericTop")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                KeyMappingGenericTopConfiguration config = currentPolicy.getKeyMappingGenericTopConfiguration();
                String packageName = config.getPackageName();
                int result = checkGenericPackage(packageName);
                if (result == 0) {
                    KeyMappingPolicy.setGenericTopPackage(packageName);
                    KeyMappingPolicy.setGenericTopPressIntent(config.getPressIntent());
                    KeyMappingPolicy.setGenericTopReleaseIntent(config.getReleaseIntent());
                    result = enableHardKeyReport(1079, FLAG_GENERIC_TOP);
                }
                reportResult(key, result, packageName);
                break;
            }
            case REVOKE:
                reportRevokeResult(key, mdmUtils.revokeGenericTopKeyMapping());
                break;
            default:
                break;
        }
    }

    /**
     * Only a press intent is stored for the side key; there is no release intent. The report uses
     * key code 26, whose broadcast differs in its last argument.
     */
    public final void applyGenericSideKeyMapping() {
        String key = sideKey;
        switch (operation(key, "applyKeyMappingForGenericSide")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                KeyMappingGenericSideConfiguration config = currentPolicy.getKeyMappingGenericSideConfiguration();
                String packageName = config.getPackageName();
                int result = checkGenericPackage(packageName);
                if (result == 0) {
                    KeyMappingPolicy.setGenericSidePackage(packageName);
                    KeyMappingPolicy.setGenericSidePressIntent(config.getPressIntent());
                    result = enableHardKeyReport(26, FLAG_GENERIC_SIDE);
                }
                reportResult(key, result, packageName);
                break;
            }
            case REVOKE:
                reportRevokeResult(key, mdmUtils.revokeGenericSideKeyMapping());
                break;
            default:
                break;
        }
    }
}
