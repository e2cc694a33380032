/*
 * Immutable snapshot of one Wi-Fi network setup, built through its Builder. Each setter records
 * one value and returns the builder for chaining, and build copies the current values into final
 * fields. The built object compares and hashes over all eleven fields, so two networks with the
 * same SSID but a different password or certificate are not equal.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.wifi;

import java.util.Objects;

/**
 * A flat view of one Wi-Fi network configuration, with enum values given by name.
 */
public class WifiInfo {
    public final String mSsid;
    public final String mSecurityType;
    public final String mEapMethod;
    public final String mIdentity;
    public final String mCaCertificate;
    public final String mUserCertificate;
    public final String mUserCertificatePassword;
    public final String mPhase2Auth;
    public final String mDomain;
    public final String mPassword;
    /**
     * False unless the builder's setSkipMacRandomization was called with true.
     */
    public final boolean mSkipMacRandomization;

    /**
     * Values are copied once here, so calling builder setters after build does not change objects
     * already built, and one builder can build several objects in turn.
     */
    private WifiInfo(WifiInfo.Builder builder) {
        mSsid = builder.mSsid;
        mSecurityType = builder.mSecurityType;
        mEapMethod = builder.mEapMethod;
        mIdentity = builder.mIdentity;
        mCaCertificate = builder.mCaCertificate;
        mUserCertificate = builder.mUserCertificate;
        mUserCertificatePassword = builder.mUserCertificatePassword;
        mPhase2Auth = builder.mPhase2Auth;
        mDomain = builder.mDomain;
        mPassword = builder.mPassword;
        mSkipMacRandomization = builder.mSkipMacRandomization;
    }

    public static class Builder {
        /**
         * Any field left unset builds as a null string; nothing here requires an SSID or a
         * security type.
         */
        private String mSsid;
        private String mSecurityType;
        private String mEapMethod;
        private String mIdentity;
        private String mCaCertificate;
        private String mUserCertificate;
        private String mUserCertificatePassword;
        private String mPhase2Auth;
        private String mDomain;
        private String mPassword;
        private boolean mSkipMacRandomization;

        public WifiInfo.Builder setSsid(String ssid) {
            mSsid = ssid;
            return this;
        }

        public WifiInfo.Builder setSecurityType(String securityType) {
            mSecurityType = securityType;
            return this;
        }

        public WifiInfo.Builder setEapMethod(String eapMethod) {
            mEapMethod = eapMethod;
            return this;
        }

        public WifiInfo.Builder setIdentity(String identity) {
            mIdentity = identity;
            return this;
        }

        public WifiInfo.Builder setCaCertificate(String caCertificate) {
            mCaCertificate = caCertificate;
            return this;
        }

        /**
         * The user certificate and its password are set together, so a later call replaces both,
         * and passing a null password clears the earlier one.
         */
        public WifiInfo.Builder setUserCertificate(String userCertificate, String password) {
            mUserCertificate = userCertificate;
            mUserCertificatePassword = password;
            return this;
        }

        public WifiInfo.Builder setPhase2Auth(String phase2Auth) {
            mPhase2Auth = phase2Auth;
            return this;
        }

        public WifiInfo.Builder setDomain(String domain) {
            mDomain = domain;
            return this;
        }

        /**
         * Sets the network password, which is separate from the user certificate password set
         * above.
         */
        public WifiInfo.Builder setPassword(String password) {
            mPassword = password;
            return this;
        }

        public WifiInfo.Builder setSkipMacRandomization(boolean skipMacRandomization) {
            mSkipMacRandomization = skipMacRandomization;
            return this;
        }

        /**
         * No validation happens here; any mix of set and unset values is accepted.
         */
        public WifiInfo build() {
            return new WifiInfo(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WifiInfo)) {
            return false;
        }
        WifiInfo other = (WifiInfo) obj;
        // Strings are compared with Objects.equals, so two nulls match but a null and an empty
        // string do not; the boolean is compared with ==.
        return Objects.equals(other.mSsid, mSsid) && Objects.equals(other.mSecurityType, mSecurityType)
                && Objects.equals(other.mEapMethod, mEapMethod) && Objects.equals(other.mIdentity, mIdentity)
                && Objects.equals(other.mCaCertificate, mCaCertificate)
                && Objects.equals(other.mUserCertificate, mUserCertificate)
                && Objects.equals(other.mUserCertificatePassword, mUserCertificatePassword)
                && Objects.equals(other.mPhase2Auth, mPhase2Auth) && Objects.equals(other.mDomain, mDomain)
                && Objects.equals(other.mPassword, mPassword)
                && other.mSkipMacRandomization == mSkipMacRandomization;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the boolean and counts null strings as 0, so objects built from a
        // builder with nothing set always share one hash.
        return Objects.hash(mSsid, mSecurityType, mEapMethod, mIdentity, mCaCertificate, mUserCertificate,
                mUserCertificatePassword, mPhase2Auth, mDomain, mPassword, mSkipMacRandomization);
    }
}
