/*
 * Describes one VPN profile: name, vendor, host and connection-type strings, an add-uid-pid flag,
 * proxy settings, a VPNParameters object and USB tethering data. Equality and hashing cover the
 * first eight fields only, so two profiles that differ just in the tethering whitelist, the
 * tethering flag or the tethering object are equal. maskFields replaces each non-null string with
 * a fixed marker and asks the proxy, parameters and tethering objects to mask themselves; the
 * Boolean flags are kept as they were.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class VpnProfile implements Maskable {
    private String mProfileName;
    private String mVendor;
    private String mHost;
    private String mConnectionType;
    private Boolean mAddUidPid;

    private Boolean mProxyEnabled;
    private VpnProxy mVpnProxy;
    private VPNParameters mVPNParameters;

    private String mUsbTetheringWhitelist;
    private Boolean mUsbTetheringEnabled;
    private VpnTethering mVpnUsbTethering;

    /**
     * The Boolean flags are compared raw, so null and false differ here. hashCode reads them
     * through getAddUidPid and isProxyEnabled, which map null to false, so equal objects still get
     * equal hashes.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof VpnProfile)) {
            return false;
        }

        VpnProfile other = (VpnProfile) obj;

        return Objects.equals(mProfileName, other.getProfileName()) &&
                Objects.equals(mVendor, other.getVendor()) &&
                Objects.equals(mHost, other.getHost()) &&
                Objects.equals(mConnectionType, other.getConnectionType()) &&
                Objects.equals(mAddUidPid, other.mAddUidPid) &&
                Objects.equals(mProxyEnabled, other.mProxyEnabled) &&
                Objects.equals(mVpnProxy, other.getVpnProxy()) &&
                Objects.equals(mVPNParameters, other.getVPNParameters());
    }

    public boolean getAddUidPid() {
        return mAddUidPid == null ? false : mAddUidPid;
    }

    public String getConnectionType() {
        return mConnectionType;
    }

    public String getHost() {
        return mHost;
    }

    public String getProfileName() {
        return mProfileName;
    }

    public VPNParameters getVPNParameters() {
        return mVPNParameters;
    }

    public String getVendor() {
        return mVendor;
    }

    public VpnProxy getVpnProxy() {
        return mVpnProxy;
    }

    public VpnTethering getVpnUsbTethering() {
        return mVpnUsbTethering;
    }

    /**
     * With every field null the running value reaches 31*31^7 = 31^8, which exceeds the int range
     * and wraps silently under Java int arithmetic. Empty and null strings both add 0, and a null
     * flag adds the same 0 as false.
     */
    @Override
    public int hashCode() {
        int result = 31;
        result += (TextUtils.isEmpty(mProfileName) ? 0 : mProfileName.hashCode());
        result = (31 * result) + (TextUtils.isEmpty(mVendor) ? 0 : mVendor.hashCode());
        result = (31 * result) + (TextUtils.isEmpty(mHost) ? 0 : mHost.hashCode());
        result = (31 * result) + (TextUtils.isEmpty(mConnectionType) ? 0 : mConnectionType.hashCode());
        result = (31 * result) + (getAddUidPid() ? 1 : 0);
        result = (31 * result) + (isProxyEnabled() ? 1 : 0);
        result = (31 * result) + (mVpnProxy == null ? 0 : mVpnProxy.hashCode());
        result = (31 * result) + (mVPNParameters != null ? mVPNParameters.hashCode() : 0);

        return result;
    }

    public boolean isProxyEnabled() {
        return mProxyEnabled == null ? false : mProxyEnabled;
    }

    /**
     * Only non-null strings are replaced, so a null field stays null after masking and still reads
     * as unset. After masking, two profiles compare equal when the same string fields were
     * present, whatever their original content, as long as the other fields also match.
     */
    @Override
    public void maskFields() {
        if(this.mProfileName != null) {
            this.mProfileName = "STRING_USED";
        }

        if(this.mVendor != null) {
            this.mVendor = "STRING_USED";
        }

        if(this.mHost != null) {
            this.mHost = "STRING_USED";
        }

        if(this.mConnectionType != null) {
            this.mConnectionType = "STRING_USED";
        }

        if(this.mVpnProxy != null) {
            this.mVpnProxy.maskFields();
        }

        if(this.mVPNParameters != null) {
            this.mVPNParameters.maskFields();
        }

        if(this.mUsbTetheringWhitelist != null) {
            this.mUsbTetheringWhitelist = "STRING_USED";
        }

        if(this.mVpnUsbTethering != null) {
            this.mVpnUsbTethering.maskFields();
        }
    }

    public void setAddUidPid(Boolean addUidPid) {
        this.mAddUidPid = addUidPid;
    }

    public void setConnectionType(String connectionType) {
        this.mConnectionType = connectionType;
    }

    public void setHost(String host) {
        this.mHost = host;
    }

    /**
     * Strips all whitespace, as VpnConfig does for its names, so "Work VPN" becomes "WorkVPN";
     * null and empty values pass through. Vendor, host and connection type are stored exactly as
     * given.
     */
    public void setProfileName(String profileName) {
        if (!TextUtils.isEmpty(profileName)) {
            profileName = profileName.replaceAll("\\s+","");
        }

        this.mProfileName = profileName;
    }

    /**
     * Takes a primitive, so this setter can never store null; the field is null only when this
     * setter has not been called.
     */
    public void setProxyEnabled(boolean isProxyEnabled) {
        this.mProxyEnabled = isProxyEnabled;
    }

    public void setVPNParameters(VPNParameters params) {
        this.mVPNParameters = params;
    }

    public void setVendor(String vendor) {
        this.mVendor = vendor;
    }

    public void setVpnProxy(VpnProxy vpnProxy) {
        this.mVpnProxy = vpnProxy;
    }

    public void setVpnUsbTethering(VpnTethering vpnTethering) {
        this.mVpnUsbTethering = vpnTethering;
    }
}
