/*
 * Mutable holder for the hotspot SSID and password. Equals and hashCode compare both, and
 * maskFields replaces both with the mask in place before the object is logged or reported.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.wifi;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * The Wi-Fi hotspot SSID and password to enforce.
 */
public class WifiApSetting implements Maskable {
    private String mWifiHotspotSsid;
    /**
     * The password is held as plain text until maskFields runs on this object.
     */
    private String mWifiHotspotPassword;

    public String getWifiHotspotSsid() {
        return mWifiHotspotSsid;
    }

    public void setWifiHotspotSsid(String ssid) {
        mWifiHotspotSsid = ssid;
    }

    public String getWifiHotspotPassword() {
        return mWifiHotspotPassword;
    }

    public void setWifiHotspotPassword(String password) {
        mWifiHotspotPassword = password;
    }

    @Override
    public void maskFields() {
        // Only non-empty values are replaced, so an unset SSID or password stays null or empty
        // after masking.
        if (!TextUtils.isEmpty(mWifiHotspotSsid)) {
            mWifiHotspotSsid = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mWifiHotspotPassword)) {
            mWifiHotspotPassword = "STRING_USED";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WifiApSetting)) {
            return false;
        }
        WifiApSetting other = (WifiApSetting) obj;
        return Objects.equals(other.mWifiHotspotSsid, mWifiHotspotSsid)
                && Objects.equals(other.mWifiHotspotPassword, mWifiHotspotPassword);
    }

    @Override
    public int hashCode() {
        // Null and empty strings both contribute 0, so an unset SSID and an empty one hash alike
        // while equals still tells them apart. With both values unset the hash is 31 * 31 = 961.
        int result = 31 + (TextUtils.isEmpty(mWifiHotspotSsid) ? 0 : mWifiHotspotSsid.hashCode());
        return 31 * result + (TextUtils.isEmpty(mWifiHotspotPassword) ? 0 : mWifiHotspotPassword.hashCode());
    }
}
