/*
 * Holds a key-mapping device policy: a list of key mapping configurations, generic configurations
 * for the PTT, side and top keys, and three nullable enabled switches. Values are filled in
 * through the setters. They are then read either through typed getters or by string key through
 * getAPIValue, where a DO key and its PO counterpart resolve to the same field. maskFields passes
 * masking down to every configuration present and leaves the switches untouched.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.keymapping;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.ArrayList;
import java.util.List;

public class KeyMappingPolicy implements IPolicyModel, Maskable {

    /* Generic PTT Mode. */
    public static final int FLAG_GENERIC_PTT = 1 << 2;
    /* Generic Top Mode. */
    public static final int FLAG_GENERIC_TOP = 1 << 3;
    /* Generic Side Mode. */
    public static final int FLAG_GENERIC_SIDE = 1 << 4;
    /* Generic Mode. */
    public static final int FLAG_GENERIC = 1;
    /* MS Teams Mode. */
    public static final int FLAG_MSTEAMS = 1 << 1;

    /**
     * String keys for the policy's settings. getAPIValue returns the same field for a DO key and
     * its PO pair. Keys absent from its switch, such as the two plain IS_CONTROLLED keys and the
     * configurations array key, yield null.
     */
    public static final String PO_KEY_MAPPING_IS_CONTROLLED_KEY = "poDevControlKeyMappingIsControlled";
    public static final String DO_KEY_MAPPING_IS_CONTROLLED_KEY = "doDevControlKeyMappingIsControlled";
    public static final String DO_KEY_MAPPING_GENERIC_IS_CONTROL_KEY = "doDevControlKeyMappingGenericIsControlled";
    public static final String DO_KEY_MAPPING_FOR_MS_TEAM_IS_CONTROL_KEY =
            "doDevControlKeyMappingIsControlledforMSTeams";
    public static final String PO_KEY_MAPPING_FOR_MS_TEAM_IS_CONTROL_KEY =
            "poDevControlKeyMappingIsControlledforMSTeams";

    public static final String DO_KEY_MAPPING_GENERIC_PTT_BUNDLE_KEY =
            "doDevControlPTTKeyMappingForApplication";
    public static final String PO_KEY_MAPPING_GENERIC_PTT_BUNDLE_KEY =
            "poDevControlPTTKeyMappingForApplication";
    public static final String DO_KEY_MAPPING_GENERIC_SIDE_BUNDLE_KEY =
            "doDevControlSideKeyMappingForApplication";
    public static final String PO_KEY_MAPPING_GENERIC_SIDE_BUNDLE_KEY =
            "poDevControlSideKeyMappingForApplication";
    public static final String DO_KEY_MAPPING_GENERIC_TOP_BUNDLE_KEY =
            "doDevControlTopKeyMappingForApplication";
    public static final String PO_KEY_MAPPING_GENERIC_TOP_BUNDLE_KEY =
            "poDevControlTopKeyMappingForApplication";
    public static final String DO_KEY_MAPPING_CONFIGS_BUNDLE_ARR_KEY =
            "profileDevControlKeyMappingConfigurations";
    /**
     * Starts as an empty list from the constructor, but setKeyMappingConfigs can replace it with
     * null, which maskFields guards against.
     */
    private List<KeyMappingConfiguration> mKeyMappingConfigs;
    private KeyMappingGenericPTTConfiguration mKeyMappingGenericPTTConfiguration;
    private KeyMappingGenericSideConfiguration mKeyMappingGenericSideConfiguration;
    private KeyMappingGenericTopConfiguration mKeyMappingGenericTopConfiguration;
    /**
     * Boxed so an unset switch stays null. The matching is...Enabled accessors turn null into
     * false, while getAPIValue returns the MS Teams switch raw, null included.
     */
    private Boolean mIsPolicyEnabled;
    private Boolean mIsGenericPolicyEnabled;
    private Boolean mIsMSTeamsPolicyEnabled;

    public KeyMappingPolicy() {
        mKeyMappingConfigs = new ArrayList<>();
    }

    /**
     * A plain string switch, so a null key throws NullPointerException. The result is the stored
     * reference itself, not a copy, so changes made to a returned configuration or list reach this
     * policy.
     */
    @Override
    public Object getAPIValue(String key) {

        switch (key) {
            case DO_KEY_MAPPING_GENERIC_IS_CONTROL_KEY:
                return mKeyMappingConfigs;
            case DO_KEY_MAPPING_FOR_MS_TEAM_IS_CONTROL_KEY:
            case PO_KEY_MAPPING_FOR_MS_TEAM_IS_CONTROL_KEY:
                return mIsMSTeamsPolicyEnabled;
            case DO_KEY_MAPPING_GENERIC_PTT_BUNDLE_KEY:
            case PO_KEY_MAPPING_GENERIC_PTT_BUNDLE_KEY:
                return mKeyMappingGenericPTTConfiguration;
            case DO_KEY_MAPPING_GENERIC_TOP_BUNDLE_KEY:
            case PO_KEY_MAPPING_GENERIC_TOP_BUNDLE_KEY:
                return mKeyMappingGenericTopConfiguration;
            case DO_KEY_MAPPING_GENERIC_SIDE_BUNDLE_KEY:
            case PO_KEY_MAPPING_GENERIC_SIDE_BUNDLE_KEY:
                return mKeyMappingGenericSideConfiguration;
            default:
                return null;
        }
    }

    public List<KeyMappingConfiguration> getKeyMappingConfigs() {
        return mKeyMappingConfigs;
    }

    public KeyMappingGenericPTTConfiguration getKeyMappingGenericPTTConfiguration() {
        return mKeyMappingGenericPTTConfiguration;
    }

    public KeyMappingGenericSideConfiguration getKeyMappingGenericSideConfiguration() {
        return mKeyMappingGenericSideConfiguration;
    }

    public KeyMappingGenericTopConfiguration getKeyMappingGenericTopConfiguration() {
        return mKeyMappingGenericTopConfiguration;
    }

    /**
     * Null, meaning never set, reads as false here and in the two accessors below.
     */
    public boolean isGenericPolicyEnabled() {
        return mIsGenericPolicyEnabled == null ? false : mIsGenericPolicyEnabled;
    }

    public boolean isMSTeamsPolicyEnabled() {
        return mIsMSTeamsPolicyEnabled == null ? false : mIsMSTeamsPolicyEnabled;
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    /**
     * Masks in place: each list entry and each generic configuration that is present runs its own
     * maskFields, and a null or empty list is skipped.
     */
    @Override
    public void maskFields() {
        if (mKeyMappingConfigs != null && mKeyMappingConfigs.size() > 0) {
            for (KeyMappingConfiguration configuration : mKeyMappingConfigs) {
                configuration.maskFields();
            }
        }
        if (mKeyMappingGenericPTTConfiguration != null) {
            mKeyMappingGenericPTTConfiguration.maskFields();
        }
        if (mKeyMappingGenericTopConfiguration != null) {
            mKeyMappingGenericTopConfiguration.maskFields();
        }
        if (mKeyMappingGenericSideConfiguration != null) {
            mKeyMappingGenericSideConfiguration.maskFields();
        }
    }

    public void setGenericPolicyEnabled(Boolean isGenericPolicyEnabled) {
        mIsGenericPolicyEnabled = isGenericPolicyEnabled;
    }

    /**
     * Stores the caller's list as is, so later changes to that list show up here; null is
     * accepted.
     */
    public void setKeyMappingConfigs(List<KeyMappingConfiguration> keyMappingConfigs) {
        mKeyMappingConfigs = keyMappingConfigs;
    }

    public void setKeyMappingGenericPTTConfiguration(
            KeyMappingGenericPTTConfiguration keyMappingGenericPTTConfiguration) {
        mKeyMappingGenericPTTConfiguration = keyMappingGenericPTTConfiguration;
    }

    public void setKeyMappingGenericSideConfiguration(
            KeyMappingGenericSideConfiguration keyMappingGenericSideConfiguration) {
        mKeyMappingGenericSideConfiguration = keyMappingGenericSideConfiguration;
    }

    public void setKeyMappingGenericTopConfiguration(
            KeyMappingGenericTopConfiguration keyMappingGenericTopConfiguration) {
        mKeyMappingGenericTopConfiguration = keyMappingGenericTopConfiguration;
    }

    public void setMSTeamsPolicyEnabled(Boolean isMSTeamsPolicyEnabled) {
        mIsMSTeamsPolicyEnabled = isMSTeamsPolicyEnabled;
    }

    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        mIsPolicyEnabled = isPolicyEnabled;
    }
}
