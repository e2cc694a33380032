/*
 * Holds one configuration profile: identifying strings, two license keys, a verbose flag and
 * optional device-owner, profile-owner and app-separation sections. maskFields replaces non-empty
 * profile name and license key values with a fixed placeholder. It then passes the call down to
 * each section that is present, so one call masks this object and its present sections in place.
 */
package com.samsung.android.knox.kpu.agent.policy.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Optional;

/**
 * Because it is Serializable and its section fields are not transient, serializing an instance
 * also serializes any non-null sections, which only succeeds if their types are serializable as
 * well.
 */
public class KPUConfigurations implements Maskable, Serializable {
    public static final String PROFILE_NAME_KEY = "profileName";
    public static final String PROFILE_ID_KEY = "profileId";
    public static final String TRANSACTION_TS_KEY = "transactionTs";
    public static final String DEVICE_POLICY_KEY = "doPolicies";
    public static final String PROFILE_POLICY_KEY = "poPolicies";
    public static final String APPSEP_POLICY_KEY = "appSepPolicies";
    public static final String PREMIUM_LICENSE_KEY = "kpePremiumLicenseKey";
    public static final String PARTNER_LICENSE_KEY = "kpePartnerLicenseKey";
    public static final String SCHEMA_VERSION_KEY = "schemaVersion";
    public static final String VERBOSE_MODE_KEY = "verboseMode";
    public static final String ON_PREM_ENV_KEY = "isOnPremiseOnly";
    private DeviceOwnerPolicy doPolicy;
    private ProfileOwnerPolicy poPolicy;
    private AppSeparationPolicy appSeparationPolicy;
    private String mProfileName;
    private String mProfileId;
    private String mTransactionTs;
    private String mSchemaVersion;
    private String mKpePremiumLicenseKey;
    private String mKpePartnerLicenseKey;
    /**
     * Primitive, so it defaults to false and has no unset state.
     */
    private boolean mVerboseMode;

    public AppSeparationPolicy getAppSeparationPolicy() {
        return appSeparationPolicy;
    }

    public DeviceOwnerPolicy getDoPolicy() {
        return doPolicy;
    }

    public String getKpePartnerLicenseKey() {
        return mKpePartnerLicenseKey;
    }

    public String getKpePremiumLicenseKey() {
        return mKpePremiumLicenseKey;
    }

    public ProfileOwnerPolicy getPoPolicy() {
        return poPolicy;
    }

    /**
     * Maps null to "" so callers can compare or concatenate without a null check. getProfilename
     * and getSchemaVersion have no such default and can return null.
     */
    public String getProfileId() {
        return Optional.ofNullable(mProfileId)
                .orElse("");
    }

    public String getProfilename() {
        return mProfileName;
    }

    public String getSchemaVersion() {
        return mSchemaVersion;
    }

    /**
     * Uses the same null-to-empty default as getProfileId.
     */
    public String getTransactionTs() {
        return Optional.ofNullable(mTransactionTs)
                .orElse("");
    }

    public boolean isVerboseMode() {
        return mVerboseMode;
    }

    @Override
    public void maskFields() {
        // TextUtils.isEmpty is true for both null and "", so those values are left as they are.
        // Any other value, for example "abc", becomes "STRING_USED". Profile id, transaction
        // timestamp, schema version and the verbose flag are never masked.
        if (!TextUtils.isEmpty(mProfileName)) {
            mProfileName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mKpePartnerLicenseKey)) {
            mKpePartnerLicenseKey = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mKpePremiumLicenseKey)) {
            mKpePremiumLicenseKey = "STRING_USED";
        }
        // Each section is masked in place only when set; a null section is skipped, not
        // dereferenced.
        Optional.ofNullable(doPolicy)
                .ifPresent(DeviceOwnerPolicy::maskFields);
        Optional.ofNullable(poPolicy)
                .ifPresent(ProfileOwnerPolicy::maskFields);
        Optional.ofNullable(appSeparationPolicy)
                .ifPresent(AppSeparationPolicy::maskFields);
    }

    public void setAppSeparationPolicy(AppSeparationPolicy appSeparationPolicy) {
        this.appSeparationPolicy = appSeparationPolicy;
    }

    public void setDoPolicy(DeviceOwnerPolicy doPolicy) {
        this.doPolicy = doPolicy;
    }

    public void setKpePartnerLicenseKey(String kpePartnerLicenseKey) {
        this.mKpePartnerLicenseKey = kpePartnerLicenseKey;
    }

    public void setKpePremiumLicenseKey(String kpePremiumLicenseKey) {
        this.mKpePremiumLicenseKey = kpePremiumLicenseKey;
    }

    public void setPoPolicy(ProfileOwnerPolicy poPolicy) {
        this.poPolicy = poPolicy;
    }

    public void setProfileId(String mProfileId) {
        this.mProfileId = mProfileId;
    }

    public void setProfileName(String mProfileName) {
        this.mProfileName = mProfileName;
    }

    public void setSchemaVersion(String mSchemaVersion) {
        this.mSchemaVersion = mSchemaVersion;
    }

    public void setTransactionTs(String mTransactionTs) {
        this.mTransactionTs = mTransactionTs;
    }

    public void setVerboseMode(boolean verboseMode) {
        mVerboseMode = verboseMode;
    }
}
