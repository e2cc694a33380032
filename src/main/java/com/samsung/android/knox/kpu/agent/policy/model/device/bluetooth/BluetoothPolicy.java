/*
 * Keeps Bluetooth policy values: an on/off switch, a discoverable flag, and three string arrays
 * named for profiles and for UUID black- and whitelists. The named getters fill in defaults for
 * unset values. getAPIValue instead returns the raw stored fields by module name, so an unset
 * value shows up as a default through one path and as null through the other.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.bluetooth;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class BluetoothPolicy implements IPolicyModel, Maskable {
    public static final String DEV_CTRL_BT_IS_CONTROLLED = "doDevControlsBtIsControlled";
    public static final String DEV_CTRL_BT_ALLOW_PROFILES = "doDevControlsBtProfiles";
    public static final String DEV_CTRL_BT_UUID_RESTRICTION_BLACKLIST = "doDevControlsBtUUIDRestrictionBlacklist";
    public static final String DEV_CTRL_BT_UUID_RESTRICTION_WHITELIST = "doDevControlsBtUUIDRestrictionWhitelist";
    public static final String DEV_CTRL_BT_DEVICE_DISCOVERABLE = "doDevControlBtDeviceDiscoverable";

    private Boolean mIsPolicyEnabled;
    private Boolean mBtDeviceDiscoverableMode;
    private String[] mBtProfiles;
    private String[] mBtUUIDRestrictionBlacklist;
    private String[] mBtUUIDRestrictionWhitelist;

    public String[] getBluetoothProfiles() {
        // Null and empty both become a one-element array holding an empty string. A non-empty
        // array is returned itself, not copied, so changes a caller makes to it reach this policy.
        return this.mBtProfiles == null || this.mBtProfiles.length == 0 ? new String[]{""} : this.mBtProfiles;
    }

    public void setBluetoothProfiles(String[] profiles) {
        this.mBtProfiles = profiles;
    }

    public void setPolicyEnabled(Boolean enabled) {
        this.mIsPolicyEnabled = enabled;
    }

    public boolean getBtDeviceDiscoverableMode() {
        // An unset flag reads as true, matching the flag getters of the Wi-Fi config.
        return this.mBtDeviceDiscoverableMode == null || this.mBtDeviceDiscoverableMode.booleanValue();
    }

    public void setBtDeviceDiscoverableMode(Boolean discoverableMode) {
        this.mBtDeviceDiscoverableMode = discoverableMode;
    }

    public String[] getBtUuidRestrictionBlacklist() {
        // Only null is replaced, by a one-element array of NONE; an empty array is returned as it
        // is, unlike in the profiles getter.
        return this.mBtUUIDRestrictionBlacklist == null ? new String[]{"NONE"} : this.mBtUUIDRestrictionBlacklist;
    }

    public void setBtUUIDRestrictionBlacklist(String[] btUuidRestrictionBlacklist) {
        this.mBtUUIDRestrictionBlacklist = btUuidRestrictionBlacklist;
    }

    public String[] getBtUuidRestrictionWhitelist() {
        return this.mBtUUIDRestrictionWhitelist == null ? new String[]{"NONE"} : this.mBtUUIDRestrictionWhitelist;
    }

    public void setBtUUIDRestrictionWhitelist(String[] btUuidRestrictionWhitelist) {
        this.mBtUUIDRestrictionWhitelist = btUuidRestrictionWhitelist;
    }

    public boolean isPolicyEnabled() {
        return this.mIsPolicyEnabled != null && this.mIsPolicyEnabled;
    }

    public Object getAPIValue(String moduleName) {
        // A null moduleName throws NullPointerException. Raw fields are returned, so unset values
        // come back as null rather than the getter defaults, and the is-controlled name has no
        // case and yields null.
        switch (moduleName) {
            case DEV_CTRL_BT_DEVICE_DISCOVERABLE:
                return this.mBtDeviceDiscoverableMode;

            case DEV_CTRL_BT_ALLOW_PROFILES:
                return this.mBtProfiles;

            case DEV_CTRL_BT_UUID_RESTRICTION_BLACKLIST:
                return this.mBtUUIDRestrictionBlacklist;

            case DEV_CTRL_BT_UUID_RESTRICTION_WHITELIST:
                return this.mBtUUIDRestrictionWhitelist;

            default:
                return null;
        }
    }

    @Override
    public void maskFields() {
    }
}
