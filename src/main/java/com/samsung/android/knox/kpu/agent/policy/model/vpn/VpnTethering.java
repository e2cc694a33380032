/*
 * Holds the USB tethering settings of one VPN profile: a profile name, an on/off flag, and CA
 * certificate, user certificate and password strings, all filled through setters. equals compares
 * all five fields exactly, while hashCode folds null and empty strings to 0 and a null flag to
 * false. Because equals is the stricter of the two, equal objects still hash alike. maskFields
 * overwrites every non-null string in place with a fixed marker and leaves the flag untouched, so
 * calling it changes what equals and hashCode report afterwards.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class VpnTethering implements Maskable {

    private String mProfileName;
    private Boolean mUsbTetheringEnabled;
    private String mUsbTetheringCaCert;
    private String mUsbTetheringUserCert;
    private String mUsbTetheringUserCertPwd;


    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof VpnTethering)) {
            return false;
        }

        VpnTethering vpnTethering = (VpnTethering) o;
        // The other object's flag is read from the field rather than through isEnabled, which maps
        // null to false and would make a null flag compare equal to FALSE.
        return Objects.equals(mProfileName, vpnTethering.getProfileName()) &&
                Objects.equals(mUsbTetheringEnabled, vpnTethering.mUsbTetheringEnabled) &&
                Objects.equals(mUsbTetheringCaCert, vpnTethering.getCaCert()) &&
                Objects.equals(mUsbTetheringUserCert, vpnTethering.getUserCert()) &&
                Objects.equals(mUsbTetheringUserCertPwd, vpnTethering.getUserCertPwd());
    }

    public String getCaCert() {
        return mUsbTetheringCaCert;
    }

    public String getProfileName() {
        return mProfileName;
    }

    public String getUserCert() {
        return mUsbTetheringUserCert;
    }

    public String getUserCertPwd() {
        return mUsbTetheringUserCertPwd;
    }

    @Override
    public int hashCode() {
        // Worked example: with every string null or empty and the flag false, result goes 31, 961,
        // 29791, 923521, 28629151; with the flag on, the second step gives 962 and the result is
        // 28658942.
        final int prime = 31;
        int result = 1;
        result = prime * result + (TextUtils.isEmpty(mProfileName) ? 0 : mProfileName.hashCode());
        result = prime * result + (isEnabled() ? 1 : 0);
        result = prime * result + (TextUtils.isEmpty(mUsbTetheringCaCert) ? 0 : mUsbTetheringCaCert.hashCode());
        result = prime * result + (TextUtils.isEmpty(mUsbTetheringUserCert) ? 0 : mUsbTetheringUserCert.hashCode());
        result = prime * result + (TextUtils.isEmpty(mUsbTetheringUserCertPwd) ? 0 : mUsbTetheringUserCertPwd.hashCode());
        return result;
    }

    public boolean isEnabled() {
        // A flag that was never set counts as disabled.
        return mUsbTetheringEnabled == null ? false : mUsbTetheringEnabled.booleanValue();
    }

    @Override
    public void maskFields() {
        // Null fields stay null, so a masked object still shows which values had been set.
        if (mProfileName != null) {
            mProfileName = "STRING_USED";
        }

        if (mUsbTetheringCaCert != null) {
            mUsbTetheringCaCert = "STRING_USED";
        }

        if (mUsbTetheringUserCert != null) {
            mUsbTetheringUserCert = "STRING_USED";
        }

        if (mUsbTetheringUserCertPwd != null) {
            mUsbTetheringUserCertPwd = "STRING_USED";
        }
    }

    public void setCaCert(String caCert) {
        mUsbTetheringCaCert = caCert;
    }

    public void setEnabled(Boolean isEnabled) {
        mUsbTetheringEnabled = isEnabled;
    }

    public void setProfileName(String profileName) {
        mProfileName = profileName;
    }

    public void setUserCert(String userCert) {
        mUsbTetheringUserCert = userCert;
    }

    public void setUserCertPwd(String userCertPwd) {
        mUsbTetheringUserCertPwd = userCertPwd;
    }

}
