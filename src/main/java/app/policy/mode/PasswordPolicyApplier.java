/*
 * Applies a managed password and biometric policy to the device or to a work profile, and records
 * the outcome of each setting in a report for this category. setTargetMode picks the report keys,
 * "do" for device targets and "po" for profile targets. applyValues stores the new policy and
 * builds a decision map from the new and previous policies. isApplyRequired may turn some idle
 * decisions into re-applies after reading live device state. applyPolicy then handles each setting
 * in a fixed order through a SecurityPolicyMdm helper, saving the report through ReportManager at
 * several points and at the end.
 */
package app.policy.mode;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Build;
import android.os.UserHandle;

import app.policy2.BasePolicyApplier;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.GsonProvider;
import app.kpu.util2.KnoxUtils;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.KPUAdminReceiver;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.password.PasswordPolicy;
import com.samsung.android.knox.kpu.agent.report.DelayedPoliciesTracker;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants.DELAY_APPLIED_POLICY;
import com.samsung.android.knox.kpu.common.KPUConstants.OPERATION;
import com.samsung.android.knox.kpu.common.KPUConstants.POLICY_SOURCE;
import com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE;

import app.reflection.ReflectionUtils;

import java.util.Arrays;
import java.util.Collections;

public final class PasswordPolicyApplier extends BasePolicyApplier {
    /**
     * Each ...Key field holds a decision and report key chosen by setTargetMode. They stay null
     * until setTargetMode runs, so isApplyRequired and applyPolicy need that call first.
     */
    public String characterSequenceLengthKey;
    public String faceKey;
    public String fingerprintKey;
    public String irisKey;
    public String keyguardDisableFeatureKey;
    public String maxFailedAttemptDisableKey;
    public String maxFailedAttemptWipeKey;
    public String maxTimeToLockKey;
    public String minLengthKey;
    public String multifactorAuthKey;
    public String numericSequenceLengthKey;
    public String passwordChangeKey;
    /**
     * Holds the password section of the policy passed to applyValues, or null when that policy was
     * null. isApplyRequired's min-length check and every APPLY branch dereference it.
     */
    public PasswordPolicy passwordPolicy;
    public String passwordQualityKey;
    /**
     * Helper bound to targetMode. isApplyRequired replaces it on each call, while applyPolicy
     * creates one only when none exists yet, so it keeps the mode it was built with until
     * isApplyRequired runs again.
     */
    public SecurityPolicyMdm securityUtils;
    public String visibilityKey;

    /**
     * Sets the report category and prepares the category report. It also registers the Knox
     * security permission, which applyPolicy checks through checkOwnerPermissions before doing any
     * work.
     */
    public PasswordPolicyApplier() {
        categoryName = "PASSWORD_CATEGORY";
        initializeReport();
        ownerPermissions.add("com.samsung.android.knox.permission.KNOX_SECURITY");
    }

    /**
     * Starts from the base class result and may add two re-apply cases. The policy diff alone
     * cannot see these, because they compare the stored policy against live device state.
     */
    @Override
    public final boolean isApplyRequired() {
        boolean hasPolicyChanged = super.isApplyRequired();
        // A new helper is built for the current targetMode on every call, so applyPolicy later
        // uses a helper for this mode.
        securityUtils = new SecurityPolicyMdm(targetMode);
        boolean faceChanged = false;
        // Only an idle min-length decision with a positive requested length is checked. Example:
        // the policy asks for 6, but the admin's current minimum reads back as 0 while quality is
        // numeric or stronger. The decision is then forced to APPLY and the length is written
        // again.
        if (decisionMap.get(minLengthKey) == OPERATION.IDLE && passwordPolicy.getMinPasswordLength() > 0) {
            int passwordMinimumLength;
            try {
                ComponentName admin = new ComponentName(DeviceState.getContext(), KPUAdminReceiver.class);
                passwordMinimumLength = securityUtils.basePasswordPolicy.getPasswordMinimumLength(admin);
            } catch (SecurityException e) {
                androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "SecurityPolicyMDMUtils");
                passwordMinimumLength = 0;
            }
            // DevicePolicyManager.PASSWORD_QUALITY_NUMERIC is 0x20000. Weaker qualities skip the
            // re-apply, which matches applyPolicy: it only writes a minimum length at numeric
            // quality or stronger.
            if (passwordMinimumLength == 0 && securityUtils.getPasswordQuality() >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                KpuLog.infoAndWrite("PasswordPolicyApplier", "hasPolicyChanged()", "mMinPasswordLengthKey decision changed to APPLY");
                decisionMap.put(minLengthKey, OPERATION.APPLY);
                hasPolicyChanged = true;
            }
        }
        // The face re-check runs only for profile-owner policies on API 30 through 32, that is,
        // from Android R up to but not including Tiramisu. It uses the literal
        // "poPasswordBioFace", which equals faceKey for profile targets.
        if (KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R) && isPoPolicy() && !KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
            if (decisionMap.get("poPasswordBioFace") == OPERATION.IDLE) {
                boolean enableFace = passwordPolicy.isEnableFace();
                if (securityUtils == null) {
                    securityUtils = new SecurityPolicyMdm(targetMode);
                }
                boolean biometricAuthenticationEnabled;
                try {
                    // Type 4 is the face value that applyPolicy passes to
                    // setBiometricAuthenticationEnabled. Any Throwable reads as disabled, so a
                    // policy that enables face triggers a re-apply when the query fails.
                    biometricAuthenticationEnabled = securityUtils.passwordPolicy.isBiometricAuthenticationEnabled(4);
                } catch (Throwable e) {
                    KpuLog.logException("SecurityPolicyMDMUtils", e.getMessage(), e);
                    biometricAuthenticationEnabled = false;
                }
                // If the requested and current face settings differ, the idle decision flips to
                // APPLY; if they match, it stays idle.
                if (enableFace != biometricAuthenticationEnabled) {
                    KpuLog.logInfo("PasswordPolicyApplier", "Need to reapply biometric face", true);
                    decisionMap.put("poPasswordBioFace", OPERATION.APPLY);
                    faceChanged = true;
                }
            }
            // Combined with OR, so a true result from the base class or from the min-length check
            // is never cleared.
            hasPolicyChanged |= faceChanged;
        }
        return hasPolicyChanged;
    }

    @Override
    public final void processSkippedDecisions() {
        String timeoutKey;
        String enforceKey;
        super.processSkippedDecisions();
        if (this.isDeviceTarget) {
            enforceKey = "doPasswordChangeEnforce";
            timeoutKey = "doPasswordChangeEnforcetimeout";
        } else {
            enforceKey = "poPasswordChangeEnforce";
            timeoutKey = "poPasswordChangeEnforceTimeout";
        }
        removeReports(new String[]{enforceKey, timeoutKey});
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    @Override
    public final void setTargetMode(POLICY_TARGET_MODE mode) {
        super.setTargetMode(mode);
        if (isDeviceTarget) {
            faceKey = "doPasswordBioFace";
            fingerprintKey = "doPasswordBioFp";
            irisKey = "doPasswordBioIris";
            multifactorAuthKey = "doPasswordMultifactorAuth";
            passwordChangeKey = "doPasswordChange";
            characterSequenceLengthKey = "doPasswordMaxCharacterSequenceLength";
            numericSequenceLengthKey = "doPasswordMaxNumericSequenceLength";
            minLengthKey = "doPasswordMinLength";
            maxTimeToLockKey = "doPasswordMaxTimeToDeviceLock";
            maxFailedAttemptWipeKey = "doPasswordMaxFailedAttemptToWipeData";
            maxFailedAttemptDisableKey = "doPasswordMaxFailedAttemptToDisableDevice";
            passwordQualityKey = "doPasswordQualityDefinition";
            keyguardDisableFeatureKey = "doPasswordDisableKeyguardFeature";
            visibilityKey = "doPasswordVisibility";
            // Lists the same fourteen keys as the fields above, in the same order. Only deviceKeys
            // is assigned on this branch; profileKeys keeps any earlier value.
            deviceKeys = new String[]{"doPasswordBioFace", "doPasswordBioFp", "doPasswordBioIris", "doPasswordMultifactorAuth", "doPasswordChange", "doPasswordMaxCharacterSequenceLength", "doPasswordMaxNumericSequenceLength", "doPasswordMinLength", "doPasswordMaxTimeToDeviceLock", "doPasswordMaxFailedAttemptToWipeData", "doPasswordMaxFailedAttemptToDisableDevice", "doPasswordQualityDefinition", "doPasswordDisableKeyguardFeature", "doPasswordVisibility"};
        } else {
            faceKey = "poPasswordBioFace";
            fingerprintKey = "poPasswordBioFp";
            irisKey = "poPasswordBioIris";
            multifactorAuthKey = "poPasswordMultifactorAuth";
            passwordChangeKey = "poPasswordChange";
            characterSequenceLengthKey = "poPasswordMaxCharacterSequenceLength";
            numericSequenceLengthKey = "poPasswordMaxNumericSequenceLength";
            minLengthKey = "poPasswordMinLength";
            maxTimeToLockKey = "poPasswordMaxTimeToWorkProfileLock";
            maxFailedAttemptWipeKey = "poPasswordMaxFailedAttemptToWipeData";
            maxFailedAttemptDisableKey = "poPasswordMaxFailedAttemptToDisableWorkProfile";
            passwordQualityKey = "poPasswordQualityDefinition";
            keyguardDisableFeatureKey = "poPasswordDisableKeyguardFeature";
            visibilityKey = "poPasswordVisibility";
            profileKeys = new String[]{"poPasswordBioFace", "poPasswordBioFp", "poPasswordBioIris", "poPasswordMultifactorAuth", "poPasswordChange", "poPasswordMaxCharacterSequenceLength", "poPasswordMaxNumericSequenceLength", "poPasswordMinLength", "poPasswordMaxTimeToWorkProfileLock", "poPasswordMaxFailedAttemptToWipeData", "poPasswordMaxFailedAttemptToDisableWorkProfile", "poPasswordQualityDefinition", "poPasswordDisableKeyguardFeature", "poPasswordVisibility"};
        }
        // Appends the chosen keys to apiList without clearing it first.
        Collections.addAll(apiList, isDeviceTarget ? deviceKeys : profileKeys);
    }

    @Override
    public final void applyValues(Object policyData, Object previousPolicyData) {
        KpuLog.logInfo("PasswordPolicyApplier", "@setPolicyData", false);
        this.passwordPolicy = policyData != null ? ((BaseOwnerPolicy) policyData).getPasswordPolicy() : null;
        PasswordPolicy previousPasswordPolicy = previousPolicyData != null ? ((BaseOwnerPolicy) previousPolicyData).getPasswordPolicy() : null;
        generateDecisionMapping(this.passwordPolicy, previousPasswordPolicy, categoryReport);
        // Removes the combined report key if it is still present, and saves the report only in
        // that case. WPCOD targets get the "do" key here, because the choice goes through
        // isDeviceOrWpcodTarget.
        String reportKey = isDeviceOrWpcodTarget() ? "doPasswordPolicy" : "poPasswordPolicy";
        if (categoryReport.getKeyReport(reportKey) != null) {
            categoryReport.removeKeyFromReport(reportKey);
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
        KpuLog.logInfo("PasswordPolicyApplier", "@setPolicyData - set", false);
    }

    @Override
    public final void applyPolicy() {
        boolean mapFromCrossProfile;
        KpuLog.logInfo("PasswordPolicyApplier", "@apply", false);
        // Without the permission, a denied result is reported under the combined key, and the
        // method returns without writing any setting.
        if (!checkOwnerPermissions()) {
            reportPermissionDenied(isDeviceOrWpcodTarget() ? "doPasswordPolicy" : "poPasswordPolicy", "com.samsung.android.knox.permission.KNOX_SECURITY");
            return;
        }
        // isApplyRequired normally builds securityUtils. It is created here too so applyPolicy
        // still works when called without that step.
        if (securityUtils == null) {
            securityUtils = new SecurityPolicyMdm(targetMode);
        }
        OPERATION fingerprintOperation = (OPERATION) decisionMap.get(fingerprintKey);
        KnoxUtils.logOperation("PasswordPolicyApplier", "applyFingerprintScanner", fingerprintOperation);
        switch (fingerprintOperation) {
            case IDLE:
                refreshKeyReport(fingerprintKey);
                break;
            case APPLY:
                boolean isEnableFp = passwordPolicy.isEnableFp();
                // Fingerprint uses biometric type 1. The write is attempted when enabling, for
                // WPCOD, when a biometric is available, or when multifactor is off. Example:
                // disabling fingerprint on a device target with no biometric available and
                // multifactor on fails with 43000 and the biometric-auth message, and the setter
                // is never called.
                if (isEnableFp || this.targetMode == POLICY_TARGET_MODE.WPCOD_POLICY || securityUtils.isBiometricAvailable() || !securityUtils.isMultifactorAuthEnabled()) {
                    if (securityUtils.setBiometricAuthenticationEnabled(1, isEnableFp)) {
                        reportSuccess(fingerprintKey, null, Boolean.valueOf(isEnableFp));
                    } else {
                        KpuLog.infoAndWrite("PasswordPolicyApplier", "applyFingerprintScanner", "failed");
                        reportFailureWithValue(fingerprintKey, 23000, null, Boolean.valueOf(isEnableFp));
                    }
                } else {
                    KpuLog.infoAndWrite("PasswordPolicyApplier", "applyFingerprintScanner", "cannot apply...");
                    reportFailureWithValue(fingerprintKey, 43000, resources.getString(R.string.error_message_biometric_auth), Boolean.valueOf(isEnableFp));
                }
                break;
            case REVOKE:
                // Revoking turns fingerprint back on rather than off.
                if (securityUtils.setBiometricAuthenticationEnabled(1, true)) {
                    reportRevokeSuccess(fingerprintKey, null);
                    break;
                } else {
                    reportRevokeFailure(fingerprintKey, 23000, null);
                    break;
                }
        }
        OPERATION irisOperation = (OPERATION) decisionMap.get(irisKey);
        KnoxUtils.logOperation("PasswordPolicyApplier", "applyIrisScanner", irisOperation);
        switch (irisOperation) {
            case IDLE:
                refreshKeyReport(irisKey);
                break;
            case APPLY:
                boolean isEnableIris = passwordPolicy.isEnableIris();
                // Iris uses type 2 with the same guard as fingerprint, except that it asks
                // isBiometricEnabled instead of isBiometricAvailable.
                if (isEnableIris || this.targetMode == POLICY_TARGET_MODE.WPCOD_POLICY || securityUtils.isBiometricEnabled() || !securityUtils.isMultifactorAuthEnabled()) {
                    if (securityUtils.setBiometricAuthenticationEnabled(2, isEnableIris)) {
                        reportSuccess(irisKey, null, Boolean.valueOf(isEnableIris));
                    } else {
                        KpuLog.infoAndWrite("PasswordPolicyApplier", "applyIrisScanner", "failed");
                        reportFailureWithValue(irisKey, 23000, null, Boolean.valueOf(isEnableIris));
                    }
                } else {
                    KpuLog.infoAndWrite("PasswordPolicyApplier", "applyIrisScanner", "cannot apply...");
                    reportFailureWithValue(irisKey, 43000, resources.getString(R.string.error_message_biometric_auth), Boolean.valueOf(isEnableIris));
                }
                break;
            case REVOKE:
                if (securityUtils.setBiometricAuthenticationEnabled(2, true)) {
                    reportRevokeSuccess(irisKey, null);
                    break;
                } else {
                    reportRevokeFailure(irisKey, 23000, null);
                    break;
                }
        }
        OPERATION faceOperation = (OPERATION) decisionMap.get(faceKey);
        KnoxUtils.logOperation("PasswordPolicyApplier", "allowFaceRecognition", faceOperation);
        switch (faceOperation) {
            case IDLE:
                refreshKeyReport(faceKey);
                break;
            case APPLY:
                boolean isEnableFace = passwordPolicy.isEnableFace();
                // Face uses type 4 and has no multifactor guard, so the write is attempted for
                // either requested value.
                if (securityUtils.setBiometricAuthenticationEnabled(4, isEnableFace)) {
                    reportSuccess(faceKey, null, Boolean.valueOf(isEnableFace));
                } else {
                    KpuLog.infoAndWrite("PasswordPolicyApplier", "allowFaceRecognition", "failed");
                    reportFailureWithValue(faceKey, 23000, null, Boolean.valueOf(isEnableFace));
                }
                break;
            case REVOKE:
                // As with the other biometrics, revoke re-enables face.
                if (securityUtils.setBiometricAuthenticationEnabled(4, true)) {
                    reportRevokeSuccess(faceKey, null);
                    break;
                } else {
                    reportRevokeFailure(faceKey, 23000, null);
                    break;
                }
        }
        OPERATION multifactorOperation = (OPERATION) decisionMap.get(multifactorAuthKey);
        KnoxUtils.logOperation("PasswordPolicyApplier", "applyMultifactorAuthentication", multifactorOperation);
        switch (multifactorOperation) {
            case IDLE:
                refreshKeyReport(multifactorAuthKey);
                break;
            case APPLY:
                boolean isEnableMultifactorAuth = passwordPolicy.isEnableMultifactorAuth();
                // Enabling multifactor needs a biometric that is either enabled or available.
                // Otherwise it fails with 43000 and no setter is called. Disabling multifactor is
                // never blocked here.
                if (isEnableMultifactorAuth && !securityUtils.isBiometricEnabled() && !securityUtils.isBiometricAvailable()) {
                    KpuLog.infoFormatted("PasswordPolicyApplier", "applyMultifactorAuthentication", "failed, cannot apply");
                    reportFailureWithValue(multifactorAuthKey, 43000, resources.getString(R.string.error_multifactor_auth), Boolean.valueOf(isEnableMultifactorAuth));
                    break;
                } else {
                    if (isEnableMultifactorAuth) {
                        POLICY_SOURCE policySource = PolicyPreferences.getInstance().getPolicySource();
                        // Two cases are delayed: any policy that is neither WPCOD nor DO, and DO
                        // policies whose source is neither FRAMEWORK nor KES_PCT. For these the
                        // setting is registered for later and reported as a success now. WPCOD
                        // policies are never delayed here.
                        if (!isWpcodPolicy() && (!isDoPolicy() || policySource != POLICY_SOURCE.FRAMEWORK && policySource != POLICY_SOURCE.KES_PCT)) {
                            // Applied later, once the delayed policy callback arrives
                            DelayedPoliciesTracker.addCallBackEventName(DELAY_APPLIED_POLICY.PASSWORD_MULTIFACTOR.name());
                            // Despite its name, this local holds the overall success flag for the
                            // multifactor write, not only the result of the cross-profile mapping.
                            mapFromCrossProfile = true;
                        } else {
                            mapFromCrossProfile = false;
                            // For WPCOD, the first run for each key tries to carry the value over
                            // from the DO password policy, which is stored as cross-profile JSON.
                            // Migration is marked done whether the mapping succeeded, failed or
                            // threw, so it is tried only once per key.
                            if (isWpcodPolicy() && !isMigrationDone(multifactorAuthKey)) {
                                try {
                                    // Any exception from parsing the JSON or from the chained
                                    // getters lands in the catch and counts as no mapping.
                                    PasswordPolicy crossProfilePolicy = GsonProvider.gson.fromJson(PolicyPreferences.getInstance().getCrossProfilePolicy(), KPUConfigurations.class).getDoPolicy().getPasswordPolicy();
                                    mapFromCrossProfile = mapFromCrossProfile(multifactorAuthKey, this.passwordPolicy, crossProfilePolicy);
                                } catch (Exception e) {
                                    KpuLog.logError("PasswordPolicyApplier", "Failed to parse cross profile policy");
                                    mapFromCrossProfile = false;
                                }
                                BasePolicyApplier.setMigrationDone(multifactorAuthKey);
                            }
                            // When no mapping succeeded, the setting is written directly.
                            if (!mapFromCrossProfile) {
                                mapFromCrossProfile = securityUtils.setMultifactorAuthEnabled(true);
                            }
                        }
                    } else {
                        // Disabling is written directly for every mode, with no delay.
                        mapFromCrossProfile = securityUtils.setMultifactorAuthEnabled(false);
                    }
                    // The flag is true for a delayed value, a mapped value or a successful write;
                    // false reports code 22000.
                    if (mapFromCrossProfile) {
                        reportSuccess(multifactorAuthKey, null, Boolean.valueOf(isEnableMultifactorAuth));
                    } else {
                        KpuLog.infoAndWrite("PasswordPolicyApplier", "applyMultifactorAuthentication", "failed");
                        reportFailureWithValue(multifactorAuthKey, 22000, null, Boolean.valueOf(isEnableMultifactorAuth));
                    }
                }
                break;
            case REVOKE:
                // Revoke disables multifactor, and a failure uses the same 22000 code as the APPLY
                // path.
                if (securityUtils.setMultifactorAuthEnabled(false)) {
                    reportRevokeSuccess(multifactorAuthKey, null);
                    break;
                } else {
                    reportRevokeFailure(multifactorAuthKey, 22000, null);
                    break;
                }
        }
        // Removes the combined biometric report key, which no section of this method writes, then
        // saves the report before the quality section.
        String[] biometricKeys = new String[1];
        biometricKeys[0] = isDeviceTarget ? "doPasswordBiometric" : "poPasswordBiometric";
        removeReports(biometricKeys);
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        OPERATION qualityOperation = (OPERATION) decisionMap.get(passwordQualityKey);
        KnoxUtils.logOperation("PasswordPolicyApplier", "applyPasswordQuality", qualityOperation);
        switch (qualityOperation) {
            case IDLE:
                refreshKeyReport(passwordQualityKey);
                break;
            case APPLY:
                int passwordQuality = passwordPolicy.getPasswordQuality();
                // Password quality is not set for WPCOD; it is reported as unsupported with 90022.
                if (isWpcodPolicy()) {
                    KpuLog.infoFormatted("PasswordPolicyApplier", "applyPasswordQuality", "WPCOD not supported");
                    reportUnsupportedValue(passwordQualityKey, 90022, null, Integer.valueOf(passwordQuality));
                } else {
                    String[] qualityEntries = resources.getStringArray(R.array.password_quality_entries);
                    // The display label is found by shifting the quality right 16 bits and looking
                    // up that number, as a string, in the values array. Example:
                    // PASSWORD_QUALITY_NUMERIC is 0x20000, which shifts to 2, so the label at the
                    // index of "2" is used. The shifted value must be present, because indexOf
                    // otherwise returns -1 and the entries lookup throws before the setter runs.
                    int qualityIndex = Arrays.asList(resources.getStringArray(R.array.password_quality_values)).indexOf(Integer.toString(passwordQuality >> 16));
                    if (securityUtils.setPasswordQuality(passwordQuality)) {
                        reportSuccess(passwordQualityKey, null, qualityEntries[qualityIndex]);
                    } else {
                        KpuLog.logInfo("PasswordPolicyApplier", "@applyPasswordQuality failed", true);
                        reportFailureWithValue(passwordQualityKey, 23000, null, qualityEntries[qualityIndex]);
                    }
                }
                break;
            case REVOKE:
                // For WPCOD nothing is written and revoke still reports success. Otherwise the
                // quality goes back to unspecified (0).
                if (isWpcodPolicy()) {
                    KpuLog.infoFormatted("PasswordPolicyApplier", "applyPasswordQuality", "WPCOD not supported");
                } else if (!securityUtils.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED)) {
                    reportRevokeFailure(passwordQualityKey, 23000, null);
                    break;
                }
                reportRevokeSuccess(passwordQualityKey, null);
                break;
        }
        OPERATION characterSequenceOperation = (OPERATION) decisionMap.get(characterSequenceLengthKey);
        KnoxUtils.logOperation("PasswordPolicyApplier", "applyPwdCharacterSequenceLength", characterSequenceOperation);
        switch (characterSequenceOperation) {
            case IDLE:
                refreshKeyReport(characterSequenceLengthKey);
                break;
            case APPLY:
                int maxCharacterSequenceLength = passwordPolicy.getMaxCharacterSequenceLength();
                // A negative length fails with 31001 without calling the setter. Zero is passed
                // through, and is also the value revoke writes.
                if (maxCharacterSequenceLength < 0) {
                    KpuLog.infoAndWrite("PasswordPolicyApplier", "applyPwdCharacterSequenceLength", "invalid input value");
                    reportFailureWithValue(characterSequenceLengthKey, 31001, null, Integer.valueOf(maxCharacterSequenceLength));
                } else if (securityUtils.setMaxCharacterSequenceLength(maxCharacterSequenceLength)) {
                    reportSuccess(characterSequenceLengthKey, null, Integer.valueOf(maxCharacterSequenceLength));
                } else {
                    reportFailureWithValue(characterSequenceLengthKey, 23000, null, Integer.valueOf(maxCharacterSequenceLength));
                }
                break;
            case REVOKE:
                if (securityUtils.setMaxCharacterSequenceLength(0)) {
                    reportRevokeSuccess(characterSequenceLengthKey, null);
                    break;
                } else {
                    reportRevokeFailure(characterSequenceLengthKey, 23000, null);
                    break;
                }
        }
        OPERATION numericSequenceOperation = (OPERATION) decisionMap.get(numericSequenceLengthKey);
        KnoxUtils.logOperation("PasswordPolicyApplier", "applyPwdNumericSequenceLength", numericSequenceOperation);
        switch (numericSequenceOperation) {
            case IDLE:
                refreshKeyReport(numericSequenceLengthKey);
                break;
            case APPLY:
                int maxNumericSequenceLength = passwordPolicy.getMaxNumericSequenceLength();
                // Follows the same rules as the character-sequence section: negative values are
                // rejected with 31001, and revoke writes 0.
                if (maxNumericSequenceLength < 0) {
                    KpuLog.infoAndWrite("PasswordPolicyApplier", "applyPwdNumericSequenceLength", "invalid input value");
                    reportFailureWithValue(numericSequenceLengthKey, 31001, null, Integer.valueOf(maxNumericSequenceLength));
                } else if (securityUtils.setMaxNumericSequenceLength(maxNumericSequenceLength)) {
                    reportSuccess(numericSequenceLengthKey, null, Integer.valueOf(maxNumericSequenceLength));
                } else {
                    reportFailureWithValue(numericSequenceLengthKey, 23000, null, Integer.valueOf(maxNumericSequenceLength));
                }
                break;
            case REVOKE:
                if (securityUtils.setMaxNumericSequenceLength(0)) {
                    reportRevokeSuccess(numericSequenceLengthKey, null);
                    break;
                } else {
                    reportRevokeFailure(numericSequenceLengthKey, 23000, null);
                    break;
                }
        }
        OPERATION minLengthOperation = (OPERATION) decisionMap.get(minLengthKey);
        KnoxUtils.logOperation("PasswordPolicyApplier", "applyPwdMinLength", minLengthOperation);
        switch (minLengthOperation) {
            case IDLE:
                refreshKeyReport(minLengthKey);
                break;
            case APPLY:
                int minPasswordLength = passwordPolicy.getMinPasswordLength();
                // The checks run in this order: WPCOD is unsupported, a negative length is
                // rejected, and then the current quality decides.
                if (isWpcodPolicy()) {
                    KpuLog.infoFormatted("PasswordPolicyApplier", "applyPwdMinLength", "WPCOD not supported");
                    reportUnsupportedValue(minLengthKey, 90022, null, Integer.valueOf(minPasswordLength));
                } else if (minPasswordLength < 0) {
                    KpuLog.infoAndWrite("PasswordPolicyApplier", "applyPwdMinLength", "invalid input value");
                    reportFailureWithValue(minLengthKey, 31001, null, Integer.valueOf(minPasswordLength));
                } else if (securityUtils.getPasswordQuality() >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                    if (securityUtils.setMinimumPasswordLength(minPasswordLength)) {
                        reportSuccess(minLengthKey, null, Integer.valueOf(minPasswordLength));
                    } else {
                        reportFailureWithValue(minLengthKey, 22000, null, Integer.valueOf(minPasswordLength));
                    }
                } else if (minPasswordLength == 0) {
                    reportSuccess(minLengthKey, null, Integer.valueOf(minPasswordLength));
                } else {
                    String errorMessage = resources.getString(R.string.error_invalid_password_quality);
                    reportFailureWithValue(minLengthKey, 43000, errorMessage, Integer.valueOf(minPasswordLength));
                }
                break;
            case REVOKE:
                if (isWpcodPolicy()) {
                    KpuLog.infoFormatted("PasswordPolicyApplier", "applyPwdMinLength", "WPCOD not supported");
                } else if (securityUtils.getPasswordQuality() >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC && !securityUtils.setMinimumPasswordLength(0)) {
                    reportRevokeFailure(minLengthKey, 22000, null);
                    break;
                }
                reportRevokeSuccess(minLengthKey, null);
                break;
        }
        // Removes the combined restriction report key the same way as the biometric one, and saves
        // the report before the lock and failed-attempt sections.
        String[] restrictionKeys = new String[1];
        restrictionKeys[0] = isDeviceTarget ? "doPasswordRestriction" : "poPasswordRestriction";
        removeReports(restrictionKeys);
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        OPERATION maxTimeToLockOperation = (OPERATION) decisionMap.get(maxTimeToLockKey);
        KnoxUtils.logOperation("PasswordPolicyApplier", "applyMaxTimeToLock", maxTimeToLockOperation);
        switch (maxTimeToLockOperation) {
            case IDLE:
                refreshKeyReport(maxTimeToLockKey);
                break;
            case APPLY:
                int maxTimeToLock = passwordPolicy.getMaxTimeToLock();
                // WPCOD is unsupported, and negative values fail with 31001. Revoke writes 0,
                // except for WPCOD, where it only logs and reports success.
                if (isWpcodPolicy()) {
                    KpuLog.infoFormatted("PasswordPolicyApplier", "applyMaxTimeToLock", "WPCOD not supported");
                    reportUnsupportedValue(maxTimeToLockKey, 90022, null, Integer.valueOf(maxTimeToLock));
                } else if (maxTimeToLock < 0) {
                    KpuLog.infoAndWrite("PasswordPolicyApplier", "applyMaxTimeToLock", "invalid input value");
                    reportFailureWithValue(maxTimeToLockKey, 31001, null, Integer.valueOf(maxTimeToLock));
                } else if (securityUtils.setMaxTimeToLock(maxTimeToLock)) {
                    reportSuccess(maxTimeToLockKey, null, Integer.valueOf(maxTimeToLock));
                } else {
                    KpuLog.infoAndWrite("PasswordPolicyApplier", "applyMaxTimeToLock", "failed");
                    reportFailureWithValue(maxTimeToLockKey, 23000, null, Integer.valueOf(maxTimeToLock));
                }
                break;
            case REVOKE:
                if (isWpcodPolicy()) {
                    KpuLog.infoFormatted("PasswordPolicyApplier", "applyMaxTimeToLock", "WPCOD not supported");
                } else if (!securityUtils.setMaxTimeToLock(0)) {
                    reportRevokeFailure(maxTimeToLockKey, 23000, null);
                    break;
                }
                reportRevokeSuccess(maxTimeToLockKey, null);
                break;
        }
        OPERATION wipeOperation = (OPERATION) decisionMap.get(maxFailedAttemptWipeKey);
        KnoxUtils.logOperation("PasswordPolicyApplier", "applyMaxFailedAttemptWipeData", wipeOperation);
        switch (wipeOperation) {
            case IDLE:
                refreshKeyReport(maxFailedAttemptWipeKey);
                break;
            case APPLY:
                int maxFailedAttemptWipeData = passwordPolicy.getMaxFailedAttemptWipeData();
                if (isWpcodPolicy()) {
                    KpuLog.infoFormatted("PasswordPolicyApplier", "applyMaxFailedAttemptWipeData", "WPCOD not supported");
                    reportUnsupportedValue(maxFailedAttemptWipeKey, 90022, null, Integer.valueOf(maxFailedAttemptWipeData));
                } else if (!isPoPolicy() || !DeviceState.isFlagISet()) {
                    if (maxFailedAttemptWipeData < 0) {
                        KpuLog.infoAndWrite("PasswordPolicyApplier", "applyMaxFailedAttemptWipeData", "invalid input value");
                        reportFailureWithValue(maxFailedAttemptWipeKey, 31001, null, Integer.valueOf(maxFailedAttemptWipeData));
                    } else if (securityUtils.setMaxFailedPasswordsForWipe(maxFailedAttemptWipeData)) {
                        reportSuccess(maxFailedAttemptWipeKey, null, Integer.valueOf(maxFailedAttemptWipeData));
                    } else {
                        KpuLog.infoAndWrite("PasswordPolicyApplier", "applyMaxFailedAttemptWipeData", "failed");
                        reportFailureWithValue(maxFailedAttemptWipeKey, 22000, null, Integer.valueOf(maxFailedAttemptWipeData));
                    }
                } else {
                    KpuLog.infoFormatted("PasswordPolicyApplier", "applyMaxFailedAttemptWipeData", "WPCOD not supported");
                    reportUnsupportedValue(maxFailedAttemptWipeKey, 90023, null, Integer.valueOf(maxFailedAttemptWipeData));
                    break;
                }
                break;
            case REVOKE:
                // Revoke skips the write under the same two conditions as APPLY and still reports
                // success; in all other cases it writes 0.
                if (isWpcodPolicy() || isPoPolicy() && DeviceState.isFlagISet()) {
                    KpuLog.infoFormatted("PasswordPolicyApplier", "applyMaxFailedAttemptWipeData", "WPCOD not supported");
                } else if (!securityUtils.setMaxFailedPasswordsForWipe(0)) {
                    reportRevokeFailure(maxFailedAttemptWipeKey, 22000, null);
                    break;
                }
                reportRevokeSuccess(maxFailedAttemptWipeKey, null);
                break;
        }
        OPERATION disableOperation = (OPERATION) decisionMap.get(maxFailedAttemptDisableKey);
        KnoxUtils.logOperation("PasswordPolicyApplier", "applyMaxFailedAttemptDisable", disableOperation);
        switch (disableOperation) {
            case IDLE:
                refreshKeyReport(maxFailedAttemptDisableKey);
                break;
            case APPLY:
                int maxFailedAttemptDisable = passwordPolicy.getMaxFailedAttemptDisable();
                // Unlike the lock-time and wipe sections, this one has no WPCOD check, so the
                // disable limit is written for every mode.
                if (maxFailedAttemptDisable < 0) {
                    KpuLog.infoAndWrite("PasswordPolicyApplier", "applyMaxFailedAttemptDisable", "invalid input value");
                    reportFailureWithValue(maxFailedAttemptDisableKey, 31001, null, Integer.valueOf(maxFailedAttemptDisable));
                } else if (securityUtils.setMaxFailedPasswordsForDeviceDisable(maxFailedAttemptDisable)) {
                    reportSuccess(maxFailedAttemptDisableKey, null, Integer.valueOf(maxFailedAttemptDisable));
                } else {
                    KpuLog.infoAndWrite("PasswordPolicyApplier", "applyMaxFailedAttemptDisable", "failed");
                    reportFailureWithValue(maxFailedAttemptDisableKey, 23000, null, Integer.valueOf(maxFailedAttemptDisable));
                }
                break;
            case REVOKE:
                if (securityUtils.setMaxFailedPasswordsForDeviceDisable(0)) {
                    reportRevokeSuccess(maxFailedAttemptDisableKey, null);
                    break;
                } else {
                    reportRevokeFailure(maxFailedAttemptDisableKey, 23000, null);
                    break;
                }
        }
        OPERATION keyguardOperation = (OPERATION) decisionMap.get(keyguardDisableFeatureKey);
        KnoxUtils.logOperation("PasswordPolicyApplier", "applyKeyguardDisableFeature", keyguardOperation);
        switch (keyguardOperation) {
            case IDLE:
                refreshKeyReport(keyguardDisableFeatureKey);
                break;
            case APPLY:
                int keyguardDisableFeature = passwordPolicy.getKeyguardDisableFeature();
                String[] keyguardEntries = resources.getStringArray(R.array.keyguard_disable_feature_entries);
                // Keyguard values are looked up without shifting. The lookup runs before the WPCOD
                // check, so even the unsupported report carries the display label. As with the
                // quality label, the value must be present in the values array.
                int keyguardIndex = Arrays.asList(resources.getStringArray(R.array.keyguard_disable_feature_values)).indexOf(Integer.toString(keyguardDisableFeature));
                if (isWpcodPolicy()) {
                    KpuLog.infoFormatted("PasswordPolicyApplier", "applyKeyguardDisableFeature", "WPCOD not supported");
                    reportUnsupportedValue(keyguardDisableFeatureKey, 90022, null, keyguardEntries[keyguardIndex]);
                } else if (securityUtils.setKeyguardFeatures(keyguardDisableFeature)) {
                    reportSuccess(keyguardDisableFeatureKey, null, keyguardEntries[keyguardIndex]);
                } else {
                    KpuLog.infoAndWrite("PasswordPolicyApplier", "applyKeyguardDisableFeature", "failed");
                    reportFailureWithValue(keyguardDisableFeatureKey, 22000, null, keyguardEntries[keyguardIndex]);
                }
                break;
            case REVOKE:
                // Revoke writes 0 to the keyguard features. For WPCOD it writes nothing and still
                // reports success.
                if (isWpcodPolicy()) {
                    KpuLog.infoFormatted("PasswordPolicyApplier", "applyKeyguardDisableFeature", "WPCOD not supported");
                } else if (!securityUtils.setKeyguardFeatures(0)) {
                    reportRevokeFailure(keyguardDisableFeatureKey, 22000, null);
                    break;
                }
                reportRevokeSuccess(keyguardDisableFeatureKey, null);
                break;
        }
        OPERATION visibilityOperation = (OPERATION) decisionMap.get(visibilityKey);
        KnoxUtils.logOperation("PasswordPolicyApplier", "applyPasswordVisibility", visibilityOperation);
        switch (visibilityOperation) {
            case IDLE:
                refreshKeyReport(visibilityKey);
                break;
            case APPLY:
                boolean isEnableVisibility = passwordPolicy.isEnableVisibility();
                if (securityUtils.setPasswordVisibilityEnabled(isEnableVisibility)) {
                    reportSuccess(visibilityKey, null, Boolean.valueOf(isEnableVisibility));
                } else {
                    KpuLog.infoAndWrite("PasswordPolicyApplier", "applyPasswordVisibility", "failed");
                    reportFailureWithValue(visibilityKey, 23000, null, Boolean.valueOf(isEnableVisibility));
                }
                break;
            case REVOKE:
                // Revoke makes the password visible again by writing true.
                if (securityUtils.setPasswordVisibilityEnabled(true)) {
                    reportRevokeSuccess(visibilityKey, null);
                    break;
                } else {
                    reportRevokeFailure(visibilityKey, 23000, null);
                    break;
                }
        }
        // Password change has one decision key but three report keys: the change key itself, plus
        // enforce and timeout sub-keys that carry the policy's two values.
        String changeKey = passwordChangeKey;
        String enforceKey = isDeviceTarget ? "doPasswordChangeEnforce" : "poPasswordChangeEnforce";
        String timeoutKey = isDeviceTarget ? "doPasswordChangeEnforcetimeout" : "poPasswordChangeEnforceTimeout";
        OPERATION changeOperation = (OPERATION) decisionMap.get(changeKey);
        KnoxUtils.logOperation("PasswordPolicyApplier", "applyPwdChangeEnforce", changeOperation);
        switch (changeOperation) {
            case IDLE:
                refreshKeyReport(changeKey);
                break;
            case APPLY:
                boolean changeEnforced = false;
                // Both values are read before the enforce flag is tested, so
                // getPasswordChangeConfig must return non-null whenever this decision is APPLY.
                int changeEnforceTimeout = passwordPolicy.getPasswordChangeConfig().getChangeEnforceTimeout();
                boolean changeEnforce = passwordPolicy.getPasswordChangeConfig().getChangeEnforce();
                // When enforcement is off nothing is written, and all three keys are reported as
                // successes.
                if (changeEnforce) {
                    // A negative timeout fails all three keys with 31001 before any device state
                    // is read.
                    if (changeEnforceTimeout < 0) {
                        KpuLog.infoAndWrite("PasswordPolicyApplier", "applyPwdChangeEnforce", "invalid input value");
                        reportFailureWarning(changeKey, 31001, null, Integer.valueOf(changeEnforceTimeout));
                        reportFailureWithValue(enforceKey, 31001, null, Boolean.valueOf(changeEnforce));
                        reportFailureWithValue(timeoutKey, 31001, null, Integer.valueOf(changeEnforceTimeout));
                        break;
                    }
                    // On API 36 and later, two more checks apply. Password quality must not be
                    // unspecified, or the change fails with 43000. For WPCOD, the profile must not
                    // use a separate lock, or it fails with 54000. A failure reading the lock
                    // settings through reflection gives 22000.
                    if (KnoxUtils.isApiLevelAtLeast(36)) {
                        if (securityUtils.getPasswordQuality() == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                            KpuLog.infoAndWrite("PasswordPolicyApplier", "applyPwdChangeEnforce", "report error, Quality is 0...");
                            String qualityErrorMessage = resources.getString(R.string.error_invalid_password_quality_enforce_password);
                            reportFailureWarning(changeKey, 43000, qualityErrorMessage, null);
                            reportFailureWithValue(enforceKey, 43000, qualityErrorMessage, changeEnforce);
                            reportFailureWithValue(timeoutKey, 43000, qualityErrorMessage, changeEnforceTimeout);
                            break;
                        }
                        if (isWpcodPolicy()) {
                            try {
                                // The separate-lock state is read for the calling user, as given
                                // by UserHandle.myUserId.
                                Object lockSettings = ReflectionUtils.getInstance().getLockSettings(DeviceState.getContext());
                                if (ReflectionUtils.getInstance().isSeparateLockEnabled(UserHandle.myUserId(), lockSettings)) {
                                    KpuLog.infoAndWrite("PasswordPolicyApplier", "applyPwdChangeEnforce", "report error, One-lock disabled...");
                                    String enforceErrorMessage = resources.getString(R.string.error_failure_enforce_password);
                                    reportFailureWarning(changeKey, 54000, enforceErrorMessage, null);
                                    reportFailureWithValue(enforceKey, 54000, enforceErrorMessage, changeEnforce);
                                    reportFailureWithValue(timeoutKey, 54000, enforceErrorMessage, changeEnforceTimeout);
                                    break;
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                                reportFailureWarning(changeKey, 22000, null, null);
                                reportFailureWithValue(enforceKey, 22000, null, changeEnforce);
                                reportFailureWithValue(timeoutKey, 22000, null, changeEnforceTimeout);
                                break;
                            }
                        }
                    }
                    POLICY_SOURCE changeSource = PolicyPreferences.getInstance().getPolicySource();
                    // Unlike multifactor, this delay test ignores the owner mode. Any source other
                    // than FRAMEWORK or KES_PCT defers the change and counts as success, WPCOD
                    // included.
                    if (changeSource != POLICY_SOURCE.FRAMEWORK && changeSource != POLICY_SOURCE.KES_PCT) {
                        // Applied later, once the delayed policy callback arrives
                        DelayedPoliciesTracker.addCallBackEventName(DELAY_APPLIED_POLICY.ENFORCE_PASSWORD_CHANGE.name());
                        changeEnforced = true;
                    } else {
                        // WPCOD runs the same once-per-key cross-profile mapping as multifactor.
                        // If the mapping did not succeed, it falls back to enforcePasswordChange
                        // with the timeout.
                        if (isWpcodPolicy() && !isMigrationDone(changeKey)) {
                            try {
                                PasswordPolicy crossProfilePasswordPolicy = GsonProvider.getGson().fromJson(PolicyPreferences.getInstance().getCrossProfilePolicy(), KPUConfigurations.class).getDoPolicy().getPasswordPolicy();
                                changeEnforced = mapFromCrossProfile(changeKey, this.passwordPolicy, crossProfilePasswordPolicy);
                            } catch (Exception e) {
                                KpuLog.error("PasswordPolicyApplier", "Failed to parse cross profile policy");
                                changeEnforced = false;
                            }
                            BasePolicyApplier.setMigrationDone(changeKey);
                        }
                        if (!changeEnforced) {
                            changeEnforced = securityUtils.enforcePasswordChange(changeEnforceTimeout);
                        }
                    }
                    // On success the change key gets a success warning, and control falls through
                    // to the two sub-key successes below. On failure all three keys get 23000, and
                    // the break skips those successes.
                    if (changeEnforced) {
                        reportSuccessWarning(changeKey, 0, null, null);
                    } else {
                        reportFailureWarning(changeKey, 23000, null, null);
                        reportFailureWithValue(enforceKey, 23000, null, Boolean.valueOf(changeEnforce));
                        reportFailureWithValue(timeoutKey, 23000, null, Integer.valueOf(changeEnforceTimeout));
                        break;
                    }
                } else {
                    reportSuccessWarning(changeKey, 0, null, null);
                }
                reportSuccess(enforceKey, null, Boolean.valueOf(changeEnforce));
                reportSuccess(timeoutKey, null, Integer.valueOf(changeEnforceTimeout));
                break;
            case REVOKE:
                // Revoke writes nothing to the device; it only marks the three reports as
                // successfully revoked.
                reportRevokeSuccessDefault(changeKey);
                reportRevokeSuccess(enforceKey, null);
                reportRevokeSuccess(timeoutKey, null);
                break;
        }
        // This final save stores every report written since the last intermediate save.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }
}
