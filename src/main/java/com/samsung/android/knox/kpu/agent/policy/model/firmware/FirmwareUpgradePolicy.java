/*
 * Holds the firmware upgrade settings as nullable Booleans and exposes them in two ways: typed
 * getters that turn an unset value into a default, and getAPIValue, which returns the raw stored
 * object by string key. Setters store whatever is passed, including null, so an unset state lasts
 * until a getter reads it.
 */
package com.samsung.android.knox.kpu.agent.policy.model.firmware;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class FirmwareUpgradePolicy implements IPolicyModel, Maskable {

    public static final String FOTA_UPDATE_POLICY_BUNDLE_KEY = "doFotaUpdate";

    /**
     * These are the lookup keys for getAPIValue. DO_FOTA_UPDATE_ISCONTROL_KEY has no case there,
     * so passing it yields null, the same as any unknown key.
     */
    public static final String DO_FOTA_UPDATE_OTA_KEY             = "doFotaUpdateOTA";
    public static final String DO_FOTA_UPDATE_AUTO_UPDATE_KEY     = "doFotaUpdateAutoUpdate";
    public static final String DO_FOTA_UPDATE_RECOVERY_MODE_KEY   = "doFotaUpdateRecoveryMode";
    public static final String DO_FOTA_UPDATE_ISCONTROL_KEY       = "doFotaUpdateIsControlled";
    public static final String DO_FOTA_UPDATE_INSTALL_LAUNCH_CLIENT_KEY   = "doFotaUpdateInstallLaunchClient";

    /**
     * Null means the value was never set, and each is* getter decides what that null reads as.
     */
    private Boolean mIsPolicyEnabled;
    private Boolean mAllowFotaOtaUpdate;
    private Boolean mAllowFotaAutoUpdate;
    private Boolean mAllowFotaRecoveryModeUpdate;
    private Boolean mEnableFotaUpdateInstallLaunchClient;

    /**
     * Returns the stored Boolean itself rather than the defaulted getter value, so an unset field
     * comes back as null, not false. A null key throws NullPointerException from the string
     * switch.
     */
    @Override
    public Object getAPIValue(String key) {
        switch (key) {
            case DO_FOTA_UPDATE_OTA_KEY:
                return mAllowFotaOtaUpdate;
            case DO_FOTA_UPDATE_AUTO_UPDATE_KEY:
                return mAllowFotaAutoUpdate;
            case DO_FOTA_UPDATE_RECOVERY_MODE_KEY:
                return mAllowFotaRecoveryModeUpdate;
            case DO_FOTA_UPDATE_INSTALL_LAUNCH_CLIENT_KEY:
                return mEnableFotaUpdateInstallLaunchClient;
        }
        return null;
    }

    @Override
    public boolean isPolicyEnabled() {
        // An unset flag counts as disabled.
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    @Override
    public void maskFields() {
        // Nothing to mask
    }

    public void setPolicyEnabled(Boolean policyEnabled) {
        this.mIsPolicyEnabled = policyEnabled;
    }

    public boolean isAllowFotaAutoUpdate() {
        return mAllowFotaAutoUpdate == null ? false : mAllowFotaAutoUpdate;
    }

    public void setAllowFotaAutoUpdate(Boolean allowFotaAutoUpdate) {
        this.mAllowFotaAutoUpdate = allowFotaAutoUpdate;
    }

    public boolean isAllowFotaOtaUpdate() {
        return mAllowFotaOtaUpdate == null ? false : mAllowFotaOtaUpdate;
    }

    public void setAllowFotaOtaUpdate(Boolean allowFotaOtaUpdate) {
        this.mAllowFotaOtaUpdate = allowFotaOtaUpdate;
    }

    public boolean isAllowFotaRecoveryModeUpdate() {
        // Unlike the other flags, an unset recovery-mode value reads as true: null gives true and
        // FALSE gives false.
        return mAllowFotaRecoveryModeUpdate == null ? true : mAllowFotaRecoveryModeUpdate;
    }

    public void setAllowFotaRecoveryModeUpdate(Boolean allowFotaRecoveryModeUpdate) {
        this.mAllowFotaRecoveryModeUpdate = allowFotaRecoveryModeUpdate;
    }

    public boolean isEnableFotaUpdateInstallLaunchClient() {
        return mEnableFotaUpdateInstallLaunchClient == null ? false : mEnableFotaUpdateInstallLaunchClient;
    }

    public void setEnableFotaUpdateInstallLaunchClient(Boolean enableFotaUpdateInstallLaunchClient) {
        mEnableFotaUpdateInstallLaunchClient = enableFotaUpdateInstallLaunchClient;
    }
}
