/*
 * Holds one Wi-Fi network configuration with optional enterprise (EAP) credentials and compares
 * configurations by value. equals and hashCode both check the name, password, MAC randomization
 * flag and security type. They include the EAP fields only when the type is EAP, so non-EAP
 * configurations that differ only in leftover EAP fields are equal. The enum getters substitute
 * defaults for null, and maskFields overwrites set secrets in place.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.wifi;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class WifiConfig implements Maskable {
    public static final String DEV_CONTROLS_WIFI_CONFIG_NETWORK_NAME_KEY =
            "profileDevControlsWifiConfigNetworkName";
    public static final String DEV_CONTROLS_WIFI_CONFIG_PASSWORD_KEY =
            "profileDevControlsWifiConfigPassword";
    public static final String DEV_CONTROLS_WIFI_CONFIG_SKIP_MAC_RANDOMIZATION_KEY =
            "profileDevControlsWifiConfigSkipRandomization";
    public static final String DEV_CONTROLS_WIFI_CONFIG_SECURITY_TYPE_KEY =
            "profileDevControlsWifiConfigSecurityType";
    public static final String DEV_CONTROLS_WIFI_CONFIG_ENTERPRISE_KEY =
            "profileDevControlsWifiConfigEnterprise";
    public static final String DEV_CONTROLS_WIFI_CONFIG_ENTERPRISE_EAP_KEY =
            "profileDevControlsWifiConfigEnterpriseEAP";
    public static final String DEV_CONTROLS_WIFI_CONFIG_ENTERPRISE_IDENTITY_KEY =
            "profileDevControlsWifiConfigEnterpriseIdentity";
    public static final String DEV_CONTROLS_WIFI_CONFIG_CA_CERT_ALIAS_KEY =
            "profileDevControlsWifiConfigCACertAlias";
    public static final String DEV_CONTROLS_WIFI_CONFIG_USER_CERT_ALIAS_KEY =
            "profileDevControlsWifiConfigUserCertAlias";
    public static final String DEV_CONTROLS_WIFI_CONFIG_PHASE_2_AUTH_KEY =
            "profileDevControlsWifiConfigPhase2Auth";
    public static final String DEV_CONTROLS_WIFI_CONFIG_DOMAIN_NAME_KEY =
            "profileDevControlsWifiConfigDomainName";
    /**
     * equals and hashCode read mCaCert, mDomain, mEapType, mIdentity, mPhase2AuthType, mUserCert
     * and mUserCertPwd only when the security type is EAP.
     */
    private String mCaCert;
    /**
     * Transient, so Java serialization skips it, and none of equals, hashCode or maskFields reads
     * it; the same holds for mUserCertAlias.
     */
    private transient String mCaCertAlias;
    private String mDomain;
    private EAP_TYPE mEapType;
    private String mIdentity;
    private PHASE_2_AUTH_TYPE mPhase2AuthType;
    private SECURITY_TYPE mSecurityType;
    private boolean mSkipMacRandomization;
    private String mUserCert;
    private String mUserCertPwd;
    private transient String mUserCertAlias;
    private String mWifiNetworkName;
    private String mWifiPassword;

    /**
     * instanceof also rejects null. Enum fields are compared raw, so a null EAP type is not equal
     * to PEAP even though getEapType reports PEAP for both.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof WifiConfig)) {
            return false;
        }

        WifiConfig newWifiConfig = (WifiConfig) obj;

        if (Objects.equals(newWifiConfig.mWifiNetworkName, mWifiNetworkName)
                && Objects.equals(newWifiConfig.mWifiPassword, mWifiPassword)
                && newWifiConfig.mSkipMacRandomization == mSkipMacRandomization
                && newWifiConfig.mSecurityType == mSecurityType) {
            // Reached only when name, password, MAC flag and security type all match. Any non-EAP
            // type returns true at once, while EAP also needs every EAP field to match.
            return (newWifiConfig.mSecurityType != SECURITY_TYPE.EAP
                    || (newWifiConfig.mEapType == mEapType
                    && Objects.equals(newWifiConfig.mIdentity, mIdentity)
                    && Objects.equals(newWifiConfig.mCaCert, mCaCert)
                    && Objects.equals(newWifiConfig.mUserCert, mUserCert)
                    && Objects.equals(newWifiConfig.mUserCertPwd, mUserCertPwd)
                    && newWifiConfig.mPhase2AuthType == mPhase2AuthType
                    && Objects.equals(newWifiConfig.mDomain, mDomain)));

        }
        return false;
    }

    public String getCaCert() {
        return mCaCert;
    }

    public String getCaCertAlias() {
        return mCaCertAlias;
    }

    public String getDomain() {
        return mDomain;
    }

    /**
     * A null EAP type reads as PEAP, a null phase-2 type as MSCHAPV2 and a null security type as
     * NONE; the fields themselves stay null.
     */
    public EAP_TYPE getEapType() {
        return  mEapType == null ? EAP_TYPE.PEAP : mEapType;
    }

    public String getIdentity() {
        return mIdentity;
    }

    public PHASE_2_AUTH_TYPE getPhase2AuthType() {
        return mPhase2AuthType == null ? PHASE_2_AUTH_TYPE.MSCHAPV2 : mPhase2AuthType;
    }

    public SECURITY_TYPE getSecurityType() {
        return mSecurityType == null ? SECURITY_TYPE.NONE : mSecurityType;
    }

    public boolean getSkipMacRandomization() {
        return mSkipMacRandomization;
    }

    public String getUserCert() {
        return mUserCert;
    }

    public String getUserCertAlias() {
        return mUserCertAlias;
    }

    public String getUserCertPwd() {
        return mUserCertPwd;
    }

    public String getWifiNetworkName() {
        return mWifiNetworkName;
    }

    public String getWifiPassword() {
        return mWifiPassword;
    }

    /**
     * Mirrors equals by hashing the common fields always and the EAP fields only for EAP, so equal
     * objects hash alike. Null and empty strings both add 0, and each enum adds its ordinal, or 0
     * when null.
     */
    @Override
    public int hashCode() {
        // For name "a" (hash 97), empty password, null security and skip false: result is 31 + 97
        // = 128, and hash is ((128 * 31 + 0) * 31 + 0) * 31 + 0 = 3,813,248. That value is
        // returned as is because the type is not EAP.
        int result = 31 + (TextUtils.isEmpty(mWifiNetworkName) ? 0 : mWifiNetworkName.hashCode());
        int hash = (((((result * 31) + (TextUtils.isEmpty(mWifiPassword) ? 0 : mWifiPassword.hashCode())) * 31) + (mSecurityType != null ? mSecurityType.ordinal() : 0)) * 31) + (mSkipMacRandomization ? 1 : 0);
        if (mSecurityType == SECURITY_TYPE.EAP) {
            // Continues the same multiply-by-31 chain over EAP type, identity, CA cert, user cert
            // and its password; int overflow wraps as Java arithmetic does.
            int eapHash = (((((((((((hash * 31) + (mEapType != null ? mEapType.ordinal() : 0)) * 31) + (TextUtils.isEmpty(mIdentity) ? 0 : mIdentity.hashCode())) * 31) + (TextUtils.isEmpty(mCaCert) ? 0 : mCaCert.hashCode())) * 31) + (TextUtils.isEmpty(mUserCert) ? 0 : mUserCert.hashCode())) * 31) + (TextUtils.isEmpty(mUserCertPwd) ? 0 : mUserCertPwd.hashCode())) * 31);
            hash = ((eapHash + (mPhase2AuthType != null ? mPhase2AuthType.ordinal() : 0)) * 31) + (TextUtils.isEmpty(mDomain) ? 0 : mDomain.hashCode());
        }
        return hash;
    }

    /**
     * Replaces each non-empty secret or identifier with the marker "STRING_USED", leaving null and
     * empty ones as they are, so a masked copy still shows which fields were set. Enums, the MAC
     * flag and the aliases are not touched, and masking changes later equals and hashCode results.
     */
    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(mWifiNetworkName)) {
            mWifiNetworkName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mWifiPassword)) {
            mWifiPassword = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mIdentity)) {
            mIdentity = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mCaCert)) {
            mCaCert = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mUserCert)) {
            mUserCert = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mUserCertPwd)) {
            mUserCertPwd = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mDomain)) {
            mDomain = "STRING_USED";
        }
    }

    public void setCaCert(String caCert) {
        mCaCert = caCert;
    }

    public void setCaCertAlias(String caCertAlias) {
        mCaCertAlias = caCertAlias;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }

    public void setEapType(EAP_TYPE eap) {
        this.mEapType = eap;
    }

    public void setIdentity(String identity) {
        mIdentity = identity;
    }

    public void setPhase2Auth(PHASE_2_AUTH_TYPE phase2Auth) {
        mPhase2AuthType = phase2Auth;
    }

    public void setSecurityType(SECURITY_TYPE securityType) {
        mSecurityType = securityType;
    }

    public void setSkipMacRandomization(boolean skipMacRandomization) {
        mSkipMacRandomization = skipMacRandomization;
    }

    public void setUserCert(String userCert) {
        mUserCert = userCert;
    }

    public void setUserCertAlias(String userCertAlias) {
        mUserCertAlias = userCertAlias;
    }

    public void setUserCertPwd(String userCertPwd) {
        mUserCertPwd = userCertPwd;
    }

    public void setWifiNetworkName(String wifiNetworkName) {
        mWifiNetworkName = wifiNetworkName;
    }

    public void setWifiPassword(String wifiPassword) {
        mWifiPassword = wifiPassword;
    }

    /**
     * Enum ordinals feed hashCode, so reordering or inserting constants in these enums changes
     * hash values.
     */
    public enum EAP_TYPE {
        PEAP,
        TLS,
        TTLS
    }

    public enum PHASE_2_AUTH_TYPE {
        MSCHAPV2,
        GTC,
        SIM,
        AKA
    }

    public enum SECURITY_TYPE {
        NONE,
        WPA,
        EAP
    }
}
