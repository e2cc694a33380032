/*
 * Holds a Wi-Fi device policy in nullable fields that are filled through setters. It exposes them
 * in two ways: typed getters that turn an unset Boolean into a fixed default, and getAPIValue,
 * which returns the raw field for a string key. getAPIValue therefore yields null where a getter
 * would give a default. maskFields rewrites content in place by delegating to the hotspot setting
 * and to each network configuration, and by replacing the block-network string. After masking, the
 * instance no longer holds the values it was given.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.wifi;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.HashSet;
import java.util.Set;

public class WifiPolicy implements IPolicyModel, Maskable {
    public static final String DEV_CTRL_WIFI_CONFIGS_BUNDLE_ARRAY = "profileDevControlsWifiConfigs";
    public static final String DEV_CTRL_WIFI_OPEN_CONNECTION = "doDevControlsWifiOpenConnection";
    public static final String DEV_CTRL_WIFI_PASSWORD_TO_BE_VISIBLE = "doDevControlsWifiPasswordToBeVisible";
    public static final String DEV_CTRL_OPEN_WIFI_HOTSPOT_BLOCK = "doDevControlsWifiHotspotBlock";
    public static final String DEV_CTRL_WIFI_MINIMUM_SECURITY = "doDevControlsWifiMinimumSecurity";
    public static final String DEV_CTRL_WIFI_BLOCK_NETWORK_CONNECTION = "doDevControlsWifiBlockNetworkConnection";
    public static final String DEV_CTRL_WIFI_HOTSPOT_SSID  = "doDevControlsWifiHotspotSsid";
    public static final String DEV_CTRL_WIFI_HOTSPOT_PWD  = "doDevControlsWifiHotspotPassword";
    public static final String DEV_CTRL_WIFI_HOTSPOT_USER_CHANGE = "doDevControlsWifiHotspotUserChange";
    public static final String DEV_CTRL_WIFI_STATE_CHANGE = "doDevControlsWifiStateChange";
    public static final String DEV_CTRL_WIFI_AUTO_CONNECTION = "doDevControlsWifiAutomaticConnection";
    public static final String DEV_CTRL_WIFI_CONFIG = "doDevControlWifiConfiguration";
    public static final String DEV_CTRL_WIFI_IS_CONTROLLED = "doDevControlsWifiIsControlled";
    /**
     * Kept as a String rather than a Boolean; maskFields overwrites any non-empty value, so its
     * content is lost after masking.
     */
    private String mBlockNetworkConnection;
    private Boolean mShowPassword;

    private Boolean mBlockOpenWifiHotspot;

    private String mMinimumSecurity;
    private WifiApSetting mWifiApSetting;
    /**
     * Starts as an empty set, so getWifiConfigs returns non-null until setWifiConfigs stores
     * something else, which may be null; maskFields checks for that.
     */
    private Set<WifiConfig> mWifiConfigs = new HashSet<>();

    private Boolean mWifiHotspotUserChange;
    private Boolean mStateChange;
    private Boolean mAutoConnection;
    private Boolean mIsPolicyEnabled;

    private Boolean mConfigureWifiNetwork;
    private Boolean mAllowOpenConnection;

    @SuppressWarnings("java:S2677")
    @Override
    public Object getAPIValue(String apiKey) {
        Object value;
        // A null apiKey makes this switch throw NullPointerException. Keys without a case here,
        // such as the hotspot password, is-controlled and bundle-array keys, fall to default and
        // give null.
        switch (apiKey) {
            case DEV_CTRL_WIFI_OPEN_CONNECTION:
                // Raw Booleans are returned, so an unset field gives null here while
                // getWifiOpenConnection would give true.
                value = mAllowOpenConnection;
                break;
            case DEV_CTRL_WIFI_CONFIG:
                value = mWifiConfigs;
                break;
            case DEV_CTRL_WIFI_AUTO_CONNECTION:
                value = mAutoConnection;
                break;
            case DEV_CTRL_WIFI_STATE_CHANGE:
                value = mStateChange;
                break;
            case DEV_CTRL_WIFI_HOTSPOT_USER_CHANGE:
                value = mWifiHotspotUserChange;
                break;
            case DEV_CTRL_OPEN_WIFI_HOTSPOT_BLOCK:
                value = mBlockOpenWifiHotspot;
                break;
            // The SSID key returns the whole WifiApSetting object, not a string.
            case DEV_CTRL_WIFI_HOTSPOT_SSID:
                value = mWifiApSetting;
                break;
            case DEV_CTRL_WIFI_BLOCK_NETWORK_CONNECTION:
                value = mBlockNetworkConnection;
                break;
            case DEV_CTRL_WIFI_PASSWORD_TO_BE_VISIBLE:
                value = mShowPassword;
                break;
            case DEV_CTRL_WIFI_MINIMUM_SECURITY:
                value = mMinimumSecurity;
                break;
            default:
                value = null;
                break;
        }
        return value;
    }

    public boolean getAutoConnection() {
        // Unset means allowed: null maps to true. The open-connection, show-password, state-change
        // and hotspot-user-change getters use the same default, while block-open-hotspot,
        // configure-network and policy-enabled default to false.
        return mAutoConnection == null ? true : mAutoConnection;
    }

    public void setAutoConnection(Boolean mAutoConnection) {
        this.mAutoConnection = mAutoConnection;
    }

    public String getBlockNetworkConnection() {
        return mBlockNetworkConnection;
    }

    public void setBlockNetworkConnection(String mBlockNetworkConnection) {
        this.mBlockNetworkConnection = mBlockNetworkConnection;
    }

    public boolean getBlockOpenWifiHotspot() {
        return mBlockOpenWifiHotspot == null ? false : mBlockOpenWifiHotspot;
    }

    public void setBlockOpenWifiHotspot(Boolean mBlockOpenWifiHotspot) {
        this.mBlockOpenWifiHotspot = mBlockOpenWifiHotspot;
    }


    public String getMinimumSecurity() {
        return mMinimumSecurity;
    }

    public void setMinimumSecurity(String mMinimumSecurity) {
        this.mMinimumSecurity = mMinimumSecurity;
    }

    public boolean getShowPassword() {
        return mShowPassword == null ? true : mShowPassword;
    }

    public void setShowPassword(Boolean mShowPassword) {
        this.mShowPassword = mShowPassword;
    }

    public boolean getStateChange() {
        return mStateChange == null ? true : mStateChange;
    }

    public void setStateChange(Boolean mStateChange) {
        this.mStateChange = mStateChange;
    }

    public WifiApSetting getWifiApSetting() {
        return mWifiApSetting;
    }

    public void setWifiApSetting(WifiApSetting mWifiApSetting) {
        this.mWifiApSetting = mWifiApSetting;
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller alter this policy and what
     * maskFields walks.
     */
    public Set<WifiConfig> getWifiConfigs() {
        return mWifiConfigs;
    }

    /**
     * Stores the caller's set by reference; null is allowed and is skipped by maskFields.
     */
    public void setWifiConfigs(Set<WifiConfig> mWifiConfigs) {
        this.mWifiConfigs = mWifiConfigs;
    }


    public boolean getWifiHotspotUserChange() {
        return mWifiHotspotUserChange == null ? true : mWifiHotspotUserChange;
    }

    public void setWifiHotspotUserChange(Boolean mWifiHotspotUserChange) {
        this.mWifiHotspotUserChange = mWifiHotspotUserChange;
    }

    public boolean isConfigureWifiNetwork() {
        return mConfigureWifiNetwork == null ? false : mConfigureWifiNetwork;
    }

    /**
     * Takes a primitive, so once this is called the field can no longer be null and
     * isConfigureWifiNetwork stops using its false default.
     */
    public void setConfigureWifiNetwork(boolean mConfigureWifiNetwork) {
        this.mConfigureWifiNetwork = mConfigureWifiNetwork;
    }

    public boolean getWifiOpenConnection() {
        return mAllowOpenConnection == null ? true : mAllowOpenConnection;
    }

    public void setWifiOpenConnection(Boolean mAllowOpenConnection) {
        this.mAllowOpenConnection = mAllowOpenConnection;
    }


    @Override
    public boolean isPolicyEnabled() {
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    public void setPolicyEnabled(Boolean policyEnabled) {
        mIsPolicyEnabled = policyEnabled;
    }

    @Override
    public void maskFields() {
        // Nested objects mask themselves; this call and the loop below change those objects in
        // place, and any caller holding them will also see the change.
        if (mWifiApSetting != null) {
            mWifiApSetting.maskFields();
        }
        if (mWifiConfigs != null && mWifiConfigs.size() > 0) {
            for (WifiConfig wifiConfig: mWifiConfigs) {
                wifiConfig.maskFields();
            }
        }
        // Null or empty strings stay as they are; any other value becomes the fixed marker, so any
        // set value becomes STRING_USED whatever it was.
        if (!TextUtils.isEmpty(mBlockNetworkConnection)) {
            mBlockNetworkConnection = "STRING_USED";
        }
    }
}
