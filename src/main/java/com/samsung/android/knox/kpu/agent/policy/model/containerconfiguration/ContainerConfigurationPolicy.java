/*
 * Holds work-profile settings: two display names, an enabled flag, and two nullable Booleans for
 * app moving and the storage-path option. getAPIValue returns the raw stored values by key, while
 * the boolean accessors fill in defaults. maskFields replaces the names but leaves the flags.
 */
package com.samsung.android.knox.kpu.agent.policy.model.containerconfiguration;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class ContainerConfigurationPolicy implements IPolicyModel, Maskable {
    public static final String WORK_PROFILE_CONFIGURATION_WORK_PROFILE_NAME_KEY = "poPoliciesWpConfigWpName";
    public static final String WORK_PROFILE_CONFIGURATION_PERSONAL_NAME_KEY = "poPoliciesWpConfigPersonalName";
    public static final String WORK_PROFILE_CONFIGURATION_IS_CONTROLLED_KEY = "poPoliciesWpConfigIsControlled";
    public static final String WORK_PROFILE_CONFIGURATION_MOVE_APPS_KEY = "poPoliciesWpConfigMoveApps";
    public static final String WORK_PROFILE_CONFIGURATION_STORAGE_PATH_KEY = "poPoliciesWpConfigStoragePath";
    private String mWorkProfileName;
    private String mPersonalName;
    private Boolean mIsEnabled;
    private Boolean mAllowMoveApps;
    /**
     * Stored and read under the storage-path key and through getStoragePath and setStoragePath.
     */
    private Boolean mScreenCaptureSaveToOwner;


    @Override
    public Object getAPIValue(String key) {
        // Returns the stored objects unchanged, so the move-apps and storage-path keys can give
        // null where allowMoveApps and getStoragePath would give true. The is-controlled key is
        // not mapped and yields null.
        switch (key) {
            case WORK_PROFILE_CONFIGURATION_WORK_PROFILE_NAME_KEY:
                return mWorkProfileName;
            case WORK_PROFILE_CONFIGURATION_PERSONAL_NAME_KEY:
                return mPersonalName;
            case WORK_PROFILE_CONFIGURATION_MOVE_APPS_KEY:
                return mAllowMoveApps;
            case WORK_PROFILE_CONFIGURATION_STORAGE_PATH_KEY:
                return mScreenCaptureSaveToOwner;
            default:
                return null;
        }
    }

    public String getWorkProfileName() {
        return mWorkProfileName;
    }

    public void setWorkProfileName(String workProfileName) {
        this.mWorkProfileName = workProfileName;
    }

    public String getPersonalName() {
        return mPersonalName;
    }

    public void setPersonalName(String personalName) {
        this.mPersonalName = personalName;
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsEnabled != null && mIsEnabled;
    }

    public void setIsEnabled(Boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    /**
     * Unset means allowed: null returns true, and only an explicit false returns false.
     */
    public boolean allowMoveApps() {
        return mAllowMoveApps == null || mAllowMoveApps;
    }

    public void setAllowMoveApps(Boolean allowMoveApps) {
        mAllowMoveApps = allowMoveApps;
    }

    /**
     * Same default as allowMoveApps: null gives true.
     */
    public boolean getStoragePath() {
        return mScreenCaptureSaveToOwner == null || mScreenCaptureSaveToOwner;
    }

    public void setStoragePath(Boolean screenCaptureSaveToOwner) {
        mScreenCaptureSaveToOwner = screenCaptureSaveToOwner;
    }

    /**
     * Only the two names are masked, each only when non-empty; the Boolean settings are kept as
     * set.
     */
    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(mWorkProfileName)) {
            mWorkProfileName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mPersonalName)) {
            mPersonalName = "STRING_USED";
        }
    }
}
