/*
 * Holds the APN settings policy: an enabled flag, whether the user may change APNs, a list of
 * configuration names and a list of APN profiles. Setters keep the given objects as they are, and
 * the getters and getAPIValue hand back those same references, so callers share the lists with
 * this object. maskFields overwrites the names in place and passes masking on to each profile.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.List;

public class ApnSettingsPolicy implements IPolicyModel, Maskable {
    public static final String MVNO_TYPE_NONE = "none";
    /**
     * Of the key strings in this class, getAPIValue answers only DEV_CTRL_APN_ALLOW_CHANGE and
     * APN_CONFIGURATIONS_KEY.
     */
    public static final String DEV_CTRL_APN_IS_CONTROLLED = "doDevControlsApnIsControlled",
        DEV_CTRL_APN_CONFIG_NAMES = "doDevControlsApnConfigNames",
        APN_CONFIGURATIONS_KEY = "configApns",
        DEV_CTRL_APN_ALLOW_CHANGE = "doDevControlsApnAllowChange";
    public static final String DEV_CTRL_APN_APN = "configApnApn", DEV_CTRL_APN_TYPE = "configApnType",
        DEV_CTRL_APN_CONFIG2_NAME = "configApnName",
        DEV_CTRL_APN_MCC = "configApnMcc", DEV_CTRL_APN_MMS = "configApnMms",
        DEV_CTRL_APN_MNC = "configApnMnc", DEV_CTRL_APN_MMSC = "configApnMmsc",
        DEV_CTRL_APN_PROTOCOL = "configApnProtocol", DEV_CTRL_ROAM_PROTOCOL = "configApnRoamingProtocol",
        DEV_CTRL_AUTH_TYPE = "configApnAuthType", DEV_CTRL_APN_PREFERRED = "configApnPreferred";
    public static final String DEV_CTRL_MMS_PROXY = "configApnMmsProxy",
               DEV_CTRL_MMS_PORT = "configApnMmsPort";
    public static final String DEV_CTRL_MVNO = "configApnMvno",
               DEV_CTRL_MVNO_TYPE = "configApnMvnoType",
               DEV_CTRL_MVNO_VALUE = "configApnMvnoValue";
    public static final String DEV_CTRL_ADV_CONFIG = "configApnAdvanced",
               DEV_CTRL_ADV_PROXY = "configApnAdvancedProxy",
               DEV_CTRL_ADV_PORT = "configApnAdvancedPort",
               DEV_CTRL_ADV_SERVER = "configApnAdvancedServer",
               DEV_CTRL_ADV_UNAME = "configApnAdvancedUname",
               DEV_CTRL_ADV_PASSWORD = "configApnAdvancedPassword";

    private Boolean mIsPolicyEnabled;
    private Boolean mApnAllowChange;
    private List<String> mConfigNames;
    private List<ApnProfile> mApnProfiles;

    /**
     * A null flag, as when it was never set, reads as disabled.
     */
    public boolean isPolicyEnabled() {
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    /**
     * Returns the raw fields, so an unset allow-change flag comes back as null rather than the
     * true that getApnAllowChange gives. Unknown keys give null, and a null key throws
     * NullPointerException from the string switch.
     */
    public Object getAPIValue(String key) {
        switch (key) {
            case DEV_CTRL_APN_ALLOW_CHANGE:
                return mApnAllowChange;
            case APN_CONFIGURATIONS_KEY:
                return mApnProfiles;
            default:
                return null;
        }
    }

    /**
     * Unset means changes are allowed, which is the opposite default from isPolicyEnabled.
     */
    public boolean getApnAllowChange() {
        return mApnAllowChange == null ? true : mApnAllowChange;
    }

    public List<String> getConfigNames() {
        return mConfigNames;
    }

    public List<ApnProfile> getApnProfiles() {
        return mApnProfiles;
    }

    public void setPolicyEnabled(Boolean enable) {
        mIsPolicyEnabled = enable;
    }

    public void setApnAllowChange(Boolean allow) {
        mApnAllowChange = allow;
    }

    public void setConfigNames(List<String> names) {
        mConfigNames = names;
    }

    public void setApnProfiles(List<ApnProfile> profiles) {
        mApnProfiles = profiles;
    }

    @Override
    public void maskFields() {
        // Each name is replaced in place, so the list must support set (an unmodifiable list would
        // throw), and the list passed to setConfigNames changes too. For example, a list of three
        // names ends as three placeholder strings.
        if (mConfigNames != null && !mConfigNames.isEmpty()) {
            for (int i = 0; i < mConfigNames.size(); i++) {
                mConfigNames.set(i, "STRING_USED");
            }
        }

        if (mApnProfiles != null && !mApnProfiles.isEmpty()) {
            for (ApnProfile profile : mApnProfiles) {
                // Masking of each profile is left to ApnProfile, and a null element in the list
                // would throw NullPointerException here.
                profile.maskFields();
            }
        }
    }
}
