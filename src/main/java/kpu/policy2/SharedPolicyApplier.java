/*
 * Applies the DualDAR keys of one owner policy through DualDarPolicyUtils and records an outcome
 * per key in the category report. The calls have to come in order. setTargetMode picks the group
 * key and the decision keys. applyValues takes the DualDAR sub-policy from the current and
 * previous owner policies and fills decisionMap for those keys. applyPolicy then reads
 * decisionMap, creates the utils on first use and applies the configuration key for every target.
 * It applies the two password keys only when isPoPolicy() is false, then saves the report once.
 */
package kpu.policy2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.dualdar.DualDARConfig;
import com.samsung.android.knox.kpu.agent.policy.model.dualdar.DualDARPolicy;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy2.BasePolicyApplier;

/**
 * Applies the DualDAR policy of the device or the work profile: the data lock configuration (lock
 * timeout, inner layer restriction and the apps allowed while locked) and, on the device, the
 * inner layer password length and a new inner layer password.
 */
public final class SharedPolicyApplier extends BasePolicyApplier {
    private static final String TAG = "DualDARPolicyApplier";

    /**
     * Set by applyValues from the owner policies; either one is null when its owner policy was
     * null.
     */
    public DualDARPolicy currentPolicy;
    public DualDARPolicy previousPolicy;
    /**
     * Group key set by setTargetMode: the configuration key of the chosen target, which is also
     * the key a permission denial is reported under.
     */
    public String policyKey;
    /**
     * Created on the first applyPolicy with the target mode current at that moment and kept
     * afterwards, so a later setTargetMode does not rebuild it.
     */
    public DualDarPolicyUtils mdmUtils;

    /**
     * The category name and the owner permission are fixed here; the keys depend on the target and
     * come later from setTargetMode.
     */
    public SharedPolicyApplier() {
        categoryName = "DUALDAR_CATEGORY";
        initializeReport();
        ownerPermissions.add("com.samsung.android.knox.permission.KNOX_DUAL_DAR");
    }

    @Override
    public final void setTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
        super.setTargetMode(mode);
        // The mode ordinal is mapped through KpuTargetModeMap. The mode mapped to 2 takes only the
        // profile key; every other mode takes the three device keys. For example a profile target
        // adds [poDualDar] to apiList, while a device target adds doDualDar and the two password
        // keys.
        switch (KpuTargetModeMap.TARGET_MODE_CASES[mode.ordinal()]) {
            case 2:
                policyKey = "poDualDar";
                profileKeys = new String[]{"poDualDar"};
                Collections.addAll(apiList, profileKeys);
                break;
            default:
                policyKey = "doDualDar";
                deviceKeys = new String[]{"doDualDar", "doDualDarPasswordMinLength", "doDualDarSetNewPasswordInnerLayer"};
                Collections.addAll(apiList, deviceKeys);
                break;
        }
    }

    @Override
    public final void applyValues(Object currentPolicyObject, Object prevPolicyObject) {
        KpuLog.logInfo(TAG, "@setPolicyData", false);
        // A null owner policy gives a null sub-policy instead of a cast or call on null; the
        // decision mapping then compares against null.
        currentPolicy = currentPolicyObject != null ? ((BaseOwnerPolicy) currentPolicyObject).getDualDARPolicy() : null;
        previousPolicy = prevPolicyObject != null ? ((BaseOwnerPolicy) prevPolicyObject).getDualDARPolicy() : null;
        // Fills decisionMap for the target's keys; applyConfig and the two password helpers read
        // their operations from it.
        generateDecisionMapping(currentPolicy, previousPolicy, categoryReport);
    }

    @Override
    public final void applyPolicy() {
        KpuLog.logInfo(TAG, "@apply", false);
        // Without the permission, no key is applied and this method does not save the report; only
        // the denial under the group key is reported.
        if (!checkOwnerPermissions()) {
            reportPermissionDenied(policyKey, "com.samsung.android.knox.permission.KNOX_DUAL_DAR");
            return;
        }
        if (mdmUtils == null) {
            mdmUtils = new DualDarPolicyUtils(targetMode);
        }
        applyConfig();
        // The password keys are only in the device key list, so they are skipped for a profile
        // target.
        if (!isPoPolicy()) {
            applyPasswordMinimumLength();
            applyInnerLayerPassword();
        }
        // Saved once after all keys, so the report holds the outcome of each key handled in this
        // run.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    private void applyConfig() {
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(policyKey);
        KnoxUtils.logOperation(TAG, policyKey, operation);
        // KpuOperationMap maps the operation ordinal to a case: 1 only refreshes the existing
        // entry, 2 sends the configuration, 3 restores the default configuration, and anything
        // else leaves the key alone.
        switch (KpuOperationMap.OPERATION_CASES[operation.ordinal()]) {
            case 1:
                refreshKeyReport(policyKey);
                break;
            case 2: {
                DualDARConfig config = currentPolicy.getDualDARConfig();
                // The timeout type's enum name is the reported value for every apply outcome of
                // this key.
                String value = config.mTimeoutType.name();
                // The allowed apps arrive as one string and are split into names. Every name is
                // checked before anything is sent, so a single invalid entry fails the whole key
                // with 31001 and leaves the device configuration unchanged.
                ArrayList<String> packages = KnoxUtils.splitToArrayList(config.mRestrictDeApps);
                StringBuilder invalidPackages = new StringBuilder();
                if (!KnoxUtils.validatePackageNames(packages, invalidPackages)) {
                    reportFailureWithValue(policyKey, 31001, resources.getString(R.string.error_invalid_pkg_name_list, invalidPackages.toString()), value);
                    break;
                }
                ArrayList<AppIdentity> whiteListPackages = new ArrayList<>();
                for (String packageName : packages) {
                    whiteListPackages.add(new AppIdentity(packageName, null));
                }
                Bundle bundle = new Bundle();
                bundle.putParcelableArray("dualdar-config-datalock-whitelistpackages", whiteListPackages.toArray(new AppIdentity[0]));
                bundle.putBoolean("dualdar-config-de-restriction", config.mRestrictDe);
                // A timeout value of null is sent as -1; for example an mTimeoutValue of 300 is
                // sent as 300L.
                bundle.putLong("dualdar-config-datalock-timeout", config.mTimeoutValue == null ? -1L : config.mTimeoutValue);
                int result = mdmUtils.setConfig(bundle);
                KpuLog.logInfo(TAG, "@setConfig - result : " + result, false);
                // ERROR_NONE reports success, ERROR_NOT_SUPPORTED reports an unsupported value
                // with 90010, and any other code fails with 23000 and its name from errorNames.
                if (result == DualDarPolicyUtils.ERROR_NONE) {
                    reportSuccess(policyKey, null, value);
                } else if (result == DualDarPolicyUtils.ERROR_NOT_SUPPORTED) {
                    reportUnsupportedValue(policyKey, 90010, null, value);
                } else {
                    reportFailureWithValue(policyKey, 23000, DualDarPolicyUtils.errorNames.get(result), value);
                }
                break;
            }
            case 3: {
                int result = mdmUtils.applyDefaultConfig();
                // An unsupported result also counts as a successful revoke; other codes fail with
                // their name.
                if (result == DualDarPolicyUtils.ERROR_NONE || result == DualDarPolicyUtils.ERROR_NOT_SUPPORTED) {
                    reportRevokeSuccess(policyKey, null);
                } else {
                    reportRevokeFailure(policyKey, 23000, DualDarPolicyUtils.errorNames.get(result));
                }
                break;
            }
            default:
                break;
        }
    }

    private void applyPasswordMinimumLength() {
        String key = "doDualDarPasswordMinLength";
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation(TAG, key, operation);
        switch (KpuOperationMap.OPERATION_CASES[operation.ordinal()]) {
            case 1:
                refreshKeyReport(key);
                break;
            case 2: {
                // The same Integer is sent to the device and shown as the reported value.
                Integer length = currentPolicy.getPasswordMinLengthForInner();
                int result = mdmUtils.setPasswordMinimumLength(length);
                if (result == DualDarPolicyUtils.ERROR_NONE) {
                    reportSuccess(key, null, length);
                } else if (result == -6) {
                    reportUnsupportedValue(key, 90000, null, length);
                } else {
                    reportFailureWithValue(key, 23000, null, length);
                }
                break;
            }
            case 3: {
                // Revoke sends a minimum length of 0, and a -6 result still counts as a successful
                // revoke.
                int result = mdmUtils.setPasswordMinimumLength(0);
                if (result == DualDarPolicyUtils.ERROR_NONE || result == -6) {
                    reportRevokeSuccess(key, null);
                } else {
                    reportRevokeFailure(key, 23000, null);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The inner layer password is reset with this app's reset password token. A new token becomes
     * active only once the user has unlocked the device; until then the key fails.
     */
    private void applyInnerLayerPassword() {
        String key = "doDualDarSetNewPasswordInnerLayer";
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation(TAG, key, operation);
        switch (KpuOperationMap.OPERATION_CASES[operation.ordinal()]) {
            case 1:
                refreshKeyReport(key);
                break;
            case 2: {
                // The token is kept in device-protected storage, written as Base64 without line
                // wrapping and decoded the same way below.
                SharedPreferences preferences = DeviceState.getContext().createDeviceProtectedStorageContext()
                        .getSharedPreferences("DualDarPreferences", Context.MODE_PRIVATE);
                String storedToken = preferences.getString("DUALDAR_RESET_PASSWORD_TOKEN", null);
                byte[] token;
                // A token is created only when none is stored: 32 bytes from SecureRandom are
                // registered for the inner layer. They are stored only when registration returned
                // true, so after a failed registration the next run creates and registers a new
                // token.
                if (storedToken == null) {
                    token = new byte[32];
                    new SecureRandom().nextBytes(token);
                    boolean tokenSet = false;
                    try {
                        // A Throwable from the SDK call is logged and leaves tokenSet false.
                        tokenSet = mdmUtils.dualDARPolicy.setResetPasswordTokenForInner(token);
                    } catch (Throwable e) {
                        KpuLog.errorWithTrace("DualDARPolicyMDMUtils", e.getMessage(), e);
                    }
                    KpuLog.logInfo(TAG, "@setResetPasswordTokenForInner - result : " + tokenSet, false);
                    if (tokenSet) {
                        preferences.edit().putString("DUALDAR_RESET_PASSWORD_TOKEN", Base64.encodeToString(token, Base64.NO_WRAP)).apply();
                    }
                } else {
                    token = Base64.decode(storedToken, Base64.NO_WRAP);
                }
                // The reset is attempted only while the token is active; the password is masked as
                // **** in every report of this key.
                if (!mdmUtils.isResetPasswordTokenActive()) {
                    reportFailureWithValue(key, 23000, "ERROR_RESET_PASSWORD_TOKEN_NOT_ACTIVE", "****");
                    break;
                }
                boolean reset = false;
                try {
                    // A Throwable from the reset is logged and counts as a failed reset.
                    reset = mdmUtils.dualDARPolicy.resetPasswordWithTokenForInner(currentPolicy.getInnerPassword(), token, 0);
                } catch (Throwable e) {
                    KpuLog.errorWithTrace("DualDARPolicyMDMUtils", e.getMessage(), e);
                }
                if (reset) {
                    reportSuccess(key, null, "****");
                } else {
                    reportFailureWithValue(key, 23000, null, "****");
                }
                break;
            }
            case 3:
                // The inner layer keeps its password
                reportRevokeSuccess(key, null);
                break;
            default:
                break;
        }
    }
}
