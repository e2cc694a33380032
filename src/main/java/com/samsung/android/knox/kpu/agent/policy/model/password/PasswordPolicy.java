/*
 * Holds one password policy as boxed fields, where null means a value was never set, for either a
 * device-owner or a profile-owner key set. The typed getters turn null into a fixed default: false
 * for the policy switch and multifactor, true for visibility and the three biometrics, and 0 for
 * every integer. getAPIValue instead returns the raw field, so a caller can tell an unset value
 * from an explicit default. Each do key and its po counterpart read the same field. The
 * password-change settings live in a separate PasswordChangeConfig held by reference.
 */
package com.samsung.android.knox.kpu.agent.policy.model.password;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class PasswordPolicy implements IPolicyModel, Maskable {
    /**
     * Keys come in do/po pairs, and getAPIValue answers both keys of a pair from one field, so the
     * model keeps a single set of values and does not record which scope supplied them.
     */
    public static final String DO_ENABLE_FACE_KEY = "doPasswordBioFace";
    public static final String DO_ENABLE_FINGERPRINT_KEY = "doPasswordBioFp";
    public static final String DO_ENABLE_IRIS_KEY = "doPasswordBioIris";
    public static final String DO_KEYGUARD_DISABLE_FEATURE_KEY = "doPasswordDisableKeyguardFeature";
    /**
     * This key, the change-enforce and change-timeout keys, the is-controlled key and the
     * restriction key below have no case in getAPIValue, so querying any of them returns null.
     */
    public static final String DO_PASSWORD_BIOMETRIC_BUNDLE_KEY = "doPasswordBiometric";
    public static final String DO_PASSWORD_CHANGE_BUNDLE_KEY = "doPasswordChange";
    public static final String DO_PASSWORD_CHANGE_ENFORCE_KEY = "doPasswordChangeEnforce";
    public static final String DO_PASSWORD_CHANGE_ENFORCE_TIMEOUT_KEY = "doPasswordChangeEnforcetimeout";
    public static final String DO_PASSWORD_MAX_CHARACTER_SEQUENCE_LENGTH_KEY = "doPasswordMaxCharacterSequenceLength";
    public static final String DO_PASSWORD_MAX_FAILED_ATTEMPT_DISABLE_KEY = "doPasswordMaxFailedAttemptToDisableDevice";
    public static final String DO_PASSWORD_MAX_FAILED_ATTEMPT_WIPE_DATA_KEY = "doPasswordMaxFailedAttemptToWipeData";
    public static final String DO_PASSWORD_MAX_NUMERIC_SEQUENCE_LENGTH_KEY = "doPasswordMaxNumericSequenceLength";
    public static final String DO_PASSWORD_MAX_TIME_TO_LOCK_KEY = "doPasswordMaxTimeToDeviceLock";
    public static final String DO_PASSWORD_MIN_LENGTH_KEY = "doPasswordMinLength";
    public static final String DO_PASSWORD_MULTIFACTOR_AUTH_KEY = "doPasswordMultifactorAuth";
    public static final String DO_PASSWORD_POL_ISCONTROLLED_KEY = "doPasswordIsControlled";
    public static final String DO_PASSWORD_QUALITY_KEY = "doPasswordQualityDefinition";
    public static final String DO_PASSWORD_RESTRICTION_BUNDLE_KEY = "doPasswordRestriction";
    public static final String DO_PASSWORD_VISIBILITY_KEY = "doPasswordVisibility";
    public static final String PO_ENABLE_FACE_KEY = "poPasswordBioFace";
    public static final String PO_ENABLE_FINGERPRINT_KEY = "poPasswordBioFp";
    public static final String PO_ENABLE_IRIS_KEY = "poPasswordBioIris";
    public static final String PO_KEYGUARD_DISABLE_FEATURE_KEY = "poPasswordDisableKeyguardFeature";
    public static final String PO_PASSWORD_BIOMETRIC_BUNDLE_KEY = "poPasswordBiometric";
    public static final String PO_PASSWORD_CHANGE_BUNDLE_KEY = "poPasswordChange";
    public static final String PO_PASSWORD_CHANGE_ENFORCE_KEY = "poPasswordChangeEnforce";
    public static final String PO_PASSWORD_CHANGE_ENFORCE_TIMEOUT_KEY = "poPasswordChangeEnforceTimeout";
    public static final String PO_PASSWORD_MAX_CHARACTER_SEQUENCE_LENGTH_KEY = "poPasswordMaxCharacterSequenceLength";
    public static final String PO_PASSWORD_MAX_FAILED_ATTEMPT_DISABLE_KEY = "poPasswordMaxFailedAttemptToDisableWorkProfile";
    public static final String PO_PASSWORD_MAX_FAILED_ATTEMPT_WIPE_DATA_KEY = "poPasswordMaxFailedAttemptToWipeData";
    public static final String PO_PASSWORD_MAX_NUMERIC_SEQUENCE_LENGTH_KEY = "poPasswordMaxNumericSequenceLength";
    public static final String PO_PASSWORD_MAX_TIME_TO_LOCK_KEY = "poPasswordMaxTimeToWorkProfileLock";
    public static final String PO_PASSWORD_MIN_LENGTH_KEY = "poPasswordMinLength";
    public static final String PO_PASSWORD_MULTIFACTOR_AUTH_KEY = "poPasswordMultifactorAuth";
    public static final String PO_PASSWORD_POL_ISCONTROLLED_KEY = "poPasswordIsControlled";
    public static final String PO_PASSWORD_QUALITY_KEY = "poPasswordQualityDefinition";
    public static final String PO_PASSWORD_RESTRICTION_BUNDLE_KEY = "poPasswordRestriction";
    public static final String PO_PASSWORD_VISIBILITY_KEY = "poPasswordVisibility";
    /**
     * Every setting is boxed so null means never set; the setters below take primitives, so once a
     * value is set it cannot be cleared back to null, except the change config, whose setter
     * accepts null.
     */
    private Boolean mEnableFace;
    private Boolean mEnableFp;
    private Boolean mEnableIris;
    private Boolean mEnableMultifactorAuth;
    private Boolean mIsPolicyEnabled;
    private Integer mKeyguardDisableFeature;
    private Integer mMaxCharacterSequenceLength;
    private Integer mMaxFailedAttemptDisable;
    private Integer mMaxFailedAttemptWipeData;
    private Integer mMaxNumericSequenceLength;
    private Integer mMaxTimeToLock;
    private Integer mMinPasswordLength;
    /**
     * Held by reference: the getter, the setter and getAPIValue all hand out the same object, so
     * changes made through that object show up here.
     */
    private PasswordChangeConfig mPasswordChangeConfig;
    private Integer mPasswordQuality;
    private Boolean mPasswordVisibility;

    @Override // com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel
    public boolean isPolicyEnabled() {
        // An unset switch counts as disabled, so a freshly built model reports the policy off
        // until setPolicyEnabled is called.
        Boolean isPolicyEnabled = this.mIsPolicyEnabled;
        if (isPolicyEnabled == null) {
            return false;
        }
        return isPolicyEnabled.booleanValue();
    }

    /**
     * Takes a primitive, so the switch can be turned on or off but never returned to unset.
     */
    public void setPolicyEnabled(boolean isEnabled) {
        this.mIsPolicyEnabled = Boolean.valueOf(isEnabled);
    }

    // Returns the raw stored value (null when unset) for the given device- or profile-owner key.
    @Override // com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel
    public Object getAPIValue(String name) {
        Object obj;
        // A switch on a String calls name.hashCode(), so a null name throws NullPointerException
        // instead of reaching the default branch.
        switch (name) {
            // Both prefixes map to one field: for example poPasswordBioFp and doPasswordBioFp both
            // return mEnableFp, which stays null until setEnableFp runs.
            case "poPasswordBioFp":
            case "doPasswordBioFp":
                obj = this.mEnableFp;
                break;
            case "doPasswordChange":
            case "poPasswordChange":
                // Returns the config object itself rather than its values, so callers must read
                // the enforce flag and timeout from it.
                obj = this.mPasswordChangeConfig;
                break;
            case "poPasswordDisableKeyguardFeature":
            case "doPasswordDisableKeyguardFeature":
                obj = this.mKeyguardDisableFeature;
                break;
            case "poPasswordMaxFailedAttemptToWipeData":
            case "doPasswordMaxFailedAttemptToWipeData":
                obj = this.mMaxFailedAttemptWipeData;
                break;
            case "doPasswordBioFace":
            case "poPasswordBioFace":
                obj = this.mEnableFace;
                break;
            case "doPasswordBioIris":
            case "poPasswordBioIris":
                obj = this.mEnableIris;
                break;
            case "doPasswordMaxTimeToDeviceLock":
            case "poPasswordMaxTimeToWorkProfileLock":
                obj = this.mMaxTimeToLock;
                break;
            case "poPasswordMultifactorAuth":
            case "doPasswordMultifactorAuth":
                obj = this.mEnableMultifactorAuth;
                break;
            case "doPasswordMaxFailedAttemptToDisableDevice":
            case "poPasswordMaxFailedAttemptToDisableWorkProfile":
                obj = this.mMaxFailedAttemptDisable;
                break;
            case "doPasswordMaxCharacterSequenceLength":
            case "poPasswordMaxCharacterSequenceLength":
                obj = this.mMaxCharacterSequenceLength;
                break;
            case "poPasswordQualityDefinition":
            case "doPasswordQualityDefinition":
                obj = this.mPasswordQuality;
                break;
            case "poPasswordMinLength":
            case "doPasswordMinLength":
                obj = this.mMinPasswordLength;
                break;
            case "poPasswordVisibility":
            case "doPasswordVisibility":
                obj = this.mPasswordVisibility;
                break;
            case "poPasswordMaxNumericSequenceLength":
            case "doPasswordMaxNumericSequenceLength":
                obj = this.mMaxNumericSequenceLength;
                break;
            // Unknown keys, and declared constants without a case, land here and yield null, the
            // same result as a matched field that was never set.
            default:
                obj = null;
                break;
        }
        return obj;
    }

    public boolean isEnableVisibility() {
        Boolean passwordVisibility = this.mPasswordVisibility;
        // Unlike the numeric getters, an unset visibility reads as true, so it counts as allowed
        // until setPasswordVisibility(false) is called.
        return passwordVisibility == null ? true : passwordVisibility.booleanValue();
    }

    public void setPasswordVisibility(boolean enable) {
        this.mPasswordVisibility = Boolean.valueOf(enable);
    }

    public int getMinPasswordLength() {
        Integer minPasswordLength = this.mMinPasswordLength;
        // Unset reads as 0, which this getter cannot tell apart from an explicit
        // setMinPasswordLength(0); getAPIValue returns null for the first case and 0 for the
        // second.
        return minPasswordLength == null ? 0 : minPasswordLength.intValue();
    }

    public void setMinPasswordLength(int minPasswordLength) {
        this.mMinPasswordLength = Integer.valueOf(minPasswordLength);
    }

    public int getPasswordQuality() {
        Integer passwordQuality = this.mPasswordQuality;
        // Same null-to-0 rule as the other integer getters; the stored int is returned unchanged,
        // with no range check on either set or get.
        return passwordQuality == null ? 0 : passwordQuality.intValue();
    }

    public void setPasswordQuality(int passwordQuality) {
        this.mPasswordQuality = Integer.valueOf(passwordQuality);
    }

    public int getMaxNumericSequenceLength() {
        Integer maxNumericSequenceLength = this.mMaxNumericSequenceLength;
        return maxNumericSequenceLength == null ? 0 : maxNumericSequenceLength.intValue();
    }

    public void setMaxNumericSequenceLength(int maxNumericSequenceLength) {
        this.mMaxNumericSequenceLength = Integer.valueOf(maxNumericSequenceLength);
    }

    public int getKeyguardDisableFeature() {
        Integer keyguardDisableFeature = this.mKeyguardDisableFeature;
        // Unset reads as 0; otherwise the stored int is passed through as is.
        return keyguardDisableFeature == null ? 0 : keyguardDisableFeature.intValue();
    }

    public void setKeyguardDisableFeature(int keyguardDisableFeature) {
        this.mKeyguardDisableFeature = Integer.valueOf(keyguardDisableFeature);
    }

    public int getMaxCharacterSequenceLength() {
        Integer maxCharacterSequenceLength = this.mMaxCharacterSequenceLength;
        return maxCharacterSequenceLength == null ? 0 : maxCharacterSequenceLength.intValue();
    }

    public void setMaxCharacterSequenceLength(int maxCharacterSequenceLength) {
        this.mMaxCharacterSequenceLength = Integer.valueOf(maxCharacterSequenceLength);
    }

    public int getMaxTimeToLock() {
        Integer maxTimeToLock = this.mMaxTimeToLock;
        // Unset reads as 0; the value is stored and returned with no unit conversion or range
        // check.
        return maxTimeToLock == null ? 0 : maxTimeToLock.intValue();
    }

    public void setMaxTimeToLock(int maxTimeToLock) {
        this.mMaxTimeToLock = Integer.valueOf(maxTimeToLock);
    }

    public int getMaxFailedAttemptDisable() {
        // Unset reads as 0, as for the wipe-data limit below; the two limits are stored
        // independently and nothing here orders one against the other.
        Integer maxFailedAttemptDisable = this.mMaxFailedAttemptDisable;
        return maxFailedAttemptDisable == null ? 0 : maxFailedAttemptDisable.intValue();
    }

    public void setMaxFailedAttemptDisable(int maxFailedAttemptDisable) {
        this.mMaxFailedAttemptDisable = Integer.valueOf(maxFailedAttemptDisable);
    }

    public int getMaxFailedAttemptWipeData() {
        Integer maxFailedAttemptWipeData = this.mMaxFailedAttemptWipeData;
        // Unset reads as 0; getAPIValue answers both the device and the work-profile wipe keys
        // from this one field.
        return maxFailedAttemptWipeData == null ? 0 : maxFailedAttemptWipeData.intValue();
    }

    public void setMaxFailedAttemptWipeData(int maxFailedAttemptWipeData) {
        this.mMaxFailedAttemptWipeData = Integer.valueOf(maxFailedAttemptWipeData);
    }

    public boolean isEnableFace() {
        Boolean enableFace = this.mEnableFace;
        // The three biometric getters default to true when unset, so each biometric counts as
        // enabled until its setter is called with false.
        return enableFace == null ? true : enableFace.booleanValue();
    }

    public void setEnableFace(boolean enableFace) {
        this.mEnableFace = Boolean.valueOf(enableFace);
    }

    public boolean isEnableFp() {
        Boolean enableFp = this.mEnableFp;
        return enableFp == null ? true : enableFp.booleanValue();
    }

    public void setEnableFp(boolean enableFp) {
        this.mEnableFp = Boolean.valueOf(enableFp);
    }

    public boolean isEnableIris() {
        Boolean enableIris = this.mEnableIris;
        return enableIris == null ? true : enableIris.booleanValue();
    }

    public void setEnableIris(boolean enableIris) {
        this.mEnableIris = Boolean.valueOf(enableIris);
    }

    public PasswordChangeConfig getPasswordChangeConfig() {
        // May return null when no change config was set, because this getter, unlike the others,
        // applies no default.
        return this.mPasswordChangeConfig;
    }

    /**
     * Accepts null, which makes this getter and both change-bundle keys in getAPIValue return null
     * again.
     */
    public void setPasswordChangeConfig(PasswordChangeConfig passwordChangeConfig) {
        this.mPasswordChangeConfig = passwordChangeConfig;
    }

    public boolean isEnableMultifactorAuth() {
        Boolean enableMultifactorAuth = this.mEnableMultifactorAuth;
        // Unlike the biometric flags, an unset multifactor flag reads as false.
        return enableMultifactorAuth == null ? false : enableMultifactorAuth.booleanValue();
    }

    public void setEnableMultifactorAuth(boolean enableMultifactorAuth) {
        this.mEnableMultifactorAuth = Boolean.valueOf(enableMultifactorAuth);
    }

    /**
     * Does nothing, so masking leaves every field as it is, including the nested change config.
     */
    @Override // com.samsung.android.knox.kpu.agent.policy.model.Maskable
    public void maskFields() {
    }
}
