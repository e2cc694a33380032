/*
 * Carries the vendor-specific settings of one VPN profile as a value that is built once through
 * the nested Builder. Each vendor method on the builder sets its own group of fields. build()
 * passes the builder to the private constructor, which copies every field; after that only
 * maskFields changes the object. maskFields swaps the non-empty values of most text fields for the
 * marker "STRING_USED" in place, and equals and hashCode compare every field, whether masked or
 * not.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * Vendor parameters of one VPN profile. Each vendor sub-bundle fills its own group of values
 * through the builder; the groups of other vendors stay null.
 */
public class VPNParameters implements Maskable {
    private String mBuiltinAuthType;
    private String mBuiltinAutoRetry;
    private String mBuiltinIdentifier;
    private String mBuiltinRemoteIdentifier;
    private String mBuiltinPsk;
    private String mBuiltinUserCert;
    private String mBuiltinCaCert;
    private String mBuiltinServerCert;
    private String mBuiltinOcspUrl;
    private String mSectraBaseUrl;
    private String mSectraMtuSize;
    private String mSectraDiffService;
    /**
     * Boxed, so an unset Sectra group leaves it null rather than false.
     */
    private Boolean mSectraDtlsTunnel;
    private String mSectraTcpKeepAlive;
    private String mSectraDtlsInactivityTimeout;
    private String mCiscoAuthType;
    private String mCiscoIkeIdentity;
    private String mCiscoCertAlias;
    private String mCiscoUserGroup;
    private String mNetMotionUserName;
    private String mNetMotionPassword;
    private String mNetMotionDomain;
    private Boolean mNetMotionValidateServer;
    private String mNetMotionCertAlias;
    private String mNetMotionDevCertAlias;
    private String mNetMotionServerSuffix;
    private String mNetMotionDeviceName;
    private String mPulseSecRealm;
    private String mPulseSecRole;
    private String mPulseSecCertAlias;
    private String mPulseSecRSASoftToken;
    private String mPulseSecSafenetSoftToken;
    /**
     * A primitive boolean cannot be null, so an unset PulseSec group and an explicit false look
     * the same.
     */
    private boolean mPulseSecRetry;
    /**
     * Boxed, but set only from a primitive argument, so it is null exactly when the PulseSec group
     * was never set.
     */
    private Boolean mPulseSecSilentAuth;

    /**
     * Private, so build() is the only way to create an instance. Each value is copied from the
     * builder at that moment.
     */
    private VPNParameters(VPNParameters.Builder builder) {
        mBuiltinAuthType = builder.mBuiltinAuthType;
        mBuiltinAutoRetry = builder.mBuiltinAutoRetry;
        mBuiltinIdentifier = builder.mBuiltinIdentifier;
        mBuiltinRemoteIdentifier = builder.mBuiltinRemoteIdentifier;
        mBuiltinPsk = builder.mBuiltinPsk;
        mBuiltinUserCert = builder.mBuiltinUserCert;
        mBuiltinCaCert = builder.mBuiltinCaCert;
        mBuiltinServerCert = builder.mBuiltinServerCert;
        mBuiltinOcspUrl = builder.mBuiltinOcspUrl;
        mSectraBaseUrl = builder.mSectraBaseUrl;
        mSectraMtuSize = builder.mSectraMtuSize;
        mSectraDiffService = builder.mSectraDiffService;
        mSectraDtlsTunnel = builder.mSectraDtlsTunnel;
        mSectraTcpKeepAlive = builder.mSectraTcpKeepAlive;
        mSectraDtlsInactivityTimeout = builder.mSectraDtlsInactivityTimeout;
        mCiscoAuthType = builder.mCiscoAuthType;
        mCiscoIkeIdentity = builder.mCiscoIkeIdentity;
        mCiscoCertAlias = builder.mCiscoCertAlias;
        mCiscoUserGroup = builder.mCiscoUserGroup;
        mNetMotionUserName = builder.mNetMotionUserName;
        mNetMotionPassword = builder.mNetMotionPassword;
        mNetMotionDomain = builder.mNetMotionDomain;
        mNetMotionValidateServer = builder.mNetMotionValidateServer;
        mNetMotionCertAlias = builder.mNetMotionCertAlias;
        mNetMotionDevCertAlias = builder.mNetMotionDevCertAlias;
        mNetMotionServerSuffix = builder.mNetMotionServerSuffix;
        mNetMotionDeviceName = builder.mNetMotionDeviceName;
        mPulseSecRealm = builder.mPulseSecRealm;
        mPulseSecRole = builder.mPulseSecRole;
        mPulseSecCertAlias = builder.mPulseSecCertAlias;
        mPulseSecRSASoftToken = builder.mPulseSecRSASoftToken;
        mPulseSecSafenetSoftToken = builder.mPulseSecSafenetSoftToken;
        mPulseSecRetry = builder.mPulseSecRetry;
        mPulseSecSilentAuth = builder.mPulseSecSilentAuth;
    }

    /**
     * Holds values between calls. Each vendor method returns the same builder, so calls can be
     * chained in any order, and a later call to the same method overwrites that group.
     */
    public static class Builder {
        /**
         * Mirrors the outer fields one for one; all of them start null except the primitive retry
         * flag.
         */
        private String mBuiltinAuthType;
        private String mBuiltinAutoRetry;
        private String mBuiltinIdentifier;
        private String mBuiltinRemoteIdentifier;
        private String mBuiltinPsk;
        private String mBuiltinUserCert;
        private String mBuiltinCaCert;
        private String mBuiltinServerCert;
        private String mBuiltinOcspUrl;
        private String mSectraBaseUrl;
        private String mSectraMtuSize;
        private String mSectraDiffService;
        private Boolean mSectraDtlsTunnel;
        private String mSectraTcpKeepAlive;
        private String mSectraDtlsInactivityTimeout;
        private String mCiscoAuthType;
        private String mCiscoIkeIdentity;
        private String mCiscoCertAlias;
        private String mCiscoUserGroup;
        private String mNetMotionUserName;
        private String mNetMotionPassword;
        private String mNetMotionDomain;
        private Boolean mNetMotionValidateServer;
        private String mNetMotionCertAlias;
        private String mNetMotionDevCertAlias;
        private String mNetMotionServerSuffix;
        private String mNetMotionDeviceName;
        private String mPulseSecRealm;
        private String mPulseSecRole;
        private String mPulseSecCertAlias;
        private String mPulseSecRSASoftToken;
        private String mPulseSecSafenetSoftToken;
        /**
         * Starts false, so without a PulseSec call the built object reports no retry.
         */
        private boolean mPulseSecRetry;
        private Boolean mPulseSecSilentAuth;

        /**
         * Sets all nine builtin fields at once, and a null argument leaves that field null in the
         * built object.
         */
        public VPNParameters.Builder BuiltinVPNParameters(String authType, String autoRetry, String identifier, String remoteIdentifier, String psk, String userCert, String caCert, String serverCert, String ocspUrl) {
            mBuiltinAuthType = authType;
            mBuiltinAutoRetry = autoRetry;
            mBuiltinIdentifier = identifier;
            mBuiltinRemoteIdentifier = remoteIdentifier;
            mBuiltinPsk = psk;
            mBuiltinUserCert = userCert;
            mBuiltinCaCert = caCert;
            mBuiltinServerCert = serverCert;
            mBuiltinOcspUrl = ocspUrl;
            return this;
        }

        /**
         * The MTU size and the timeout values arrive as text and are stored without parsing or
         * range checks.
         */
        public VPNParameters.Builder SectraVPNParameters(String baseUrl, String mtuSize, String diffService, Boolean dtlsTunnel, String tcpKeepAlive, String dtlsInactivityTimeout) {
            mSectraBaseUrl = baseUrl;
            mSectraMtuSize = mtuSize;
            mSectraDiffService = diffService;
            mSectraDtlsTunnel = dtlsTunnel;
            mSectraTcpKeepAlive = tcpKeepAlive;
            mSectraDtlsInactivityTimeout = dtlsInactivityTimeout;
            return this;
        }

        public VPNParameters.Builder CiscoVPNParameters(String authType, String ikeIdentity, String certAlias, String userGroup) {
            mCiscoAuthType = authType;
            mCiscoIkeIdentity = ikeIdentity;
            mCiscoCertAlias = certAlias;
            mCiscoUserGroup = userGroup;
            return this;
        }

        /**
         * validateServer may be null, and the built object keeps that null.
         */
        public VPNParameters.Builder NetMotionVPNParameters(String userName, String password, String domain, Boolean validateServer, String certAlias, String devCertAlias, String serverSuffix, String deviceName) {
            mNetMotionUserName = userName;
            mNetMotionPassword = password;
            mNetMotionDomain = domain;
            mNetMotionValidateServer = validateServer;
            mNetMotionCertAlias = certAlias;
            mNetMotionDevCertAlias = devCertAlias;
            mNetMotionServerSuffix = serverSuffix;
            mNetMotionDeviceName = deviceName;
            return this;
        }

        /**
         * Takes retry and silentAuth as primitives, so both are definite after this call;
         * silentAuth is boxed on assignment.
         */
        public VPNParameters.Builder PulseSecVPNParameters(String realm, String role, String certAlias, String rsaSoftToken, String safenetSoftToken, boolean retry, boolean silentAuth) {
            mPulseSecRealm = realm;
            mPulseSecRole = role;
            mPulseSecCertAlias = certAlias;
            mPulseSecRSASoftToken = rsaSoftToken;
            mPulseSecSafenetSoftToken = safenetSoftToken;
            mPulseSecRetry = retry;
            mPulseSecSilentAuth = silentAuth;
            return this;
        }

        /**
         * Each call returns a new object built from the current values. The builder can be changed
         * and built again without affecting earlier results, because fields are copied and Strings
         * do not change.
         */
        public VPNParameters build() {
            return new VPNParameters(this);
        }
    }

    /**
     * Returns null when the builtin group was never set. Masking does not touch this field.
     */
    public String getBuiltinAuthType() {
        return mBuiltinAuthType;
    }

    public String getBuiltinAutoRetry() {
        return mBuiltinAutoRetry;
    }

    public String getBuiltinIdentifier() {
        return mBuiltinIdentifier;
    }

    public String getBuiltinRemoteIdentifier() {
        return mBuiltinRemoteIdentifier;
    }

    /**
     * After maskFields a non-empty value reads "STRING_USED"; an empty or null value is returned
     * unchanged.
     */
    public String getBuiltinPsk() {
        return mBuiltinPsk;
    }

    public String getBuiltinUserCert() {
        return mBuiltinUserCert;
    }

    public String getBuiltinCaCert() {
        return mBuiltinCaCert;
    }

    public String getBuiltinServerCert() {
        return mBuiltinServerCert;
    }

    public String getBuiltinOcspUrl() {
        return mBuiltinOcspUrl;
    }

    /**
     * Null unless the Sectra group was set, and "STRING_USED" after masking when it was non-empty.
     */
    public String getSectraBaseUrl() {
        return mSectraBaseUrl;
    }

    public String getSectraMtuSize() {
        return mSectraMtuSize;
    }

    public String getSectraDiffService() {
        return mSectraDiffService;
    }

    /**
     * Null when the Sectra group was not set, or was set with null.
     */
    public Boolean getSectraDtlsTunnel() {
        return mSectraDtlsTunnel;
    }

    public String getSectraTcpKeepAlive() {
        return mSectraTcpKeepAlive;
    }

    public String getSectraDtlsInactivityTimeout() {
        return mSectraDtlsInactivityTimeout;
    }

    /**
     * Not masked, so it still reads the value passed to CiscoVPNParameters after maskFields.
     */
    public String getCiscoAuthType() {
        return mCiscoAuthType;
    }

    public String getCiscoIkeIdentity() {
        return mCiscoIkeIdentity;
    }

    public String getCiscoCertAlias() {
        return mCiscoCertAlias;
    }

    public String getCiscoUserGroup() {
        return mCiscoUserGroup;
    }

    public String getNetMotionUserName() {
        return mNetMotionUserName;
    }

    /**
     * Returns "STRING_USED" after masking if a password was set.
     */
    public String getNetMotionPassword() {
        return mNetMotionPassword;
    }

    public String getNetMotionDomain() {
        return mNetMotionDomain;
    }

    public Boolean getNetMotionValidateServer() {
        return mNetMotionValidateServer;
    }

    public String getNetMotionCertAlias() {
        return mNetMotionCertAlias;
    }

    public String getNetMotionDevCertAlias() {
        return mNetMotionDevCertAlias;
    }

    public String getNetMotionServerSuffix() {
        return mNetMotionServerSuffix;
    }

    public String getNetMotionDeviceName() {
        return mNetMotionDeviceName;
    }

    public String getPulseSecRealm() {
        return mPulseSecRealm;
    }

    public String getPulseSecRole() {
        return mPulseSecRole;
    }

    public String getPulseSecCertAlias() {
        return mPulseSecCertAlias;
    }

    public String getPulseSecRSASoftToken() {
        return mPulseSecRSASoftToken;
    }

    public String getPulseSecSafenetSoftToken() {
        return mPulseSecSafenetSoftToken;
    }

    /**
     * False both when it was set to false and when the PulseSec group was never set.
     */
    public boolean getPulseSecRetry() {
        return mPulseSecRetry;
    }

    /**
     * Null only when the PulseSec group was never set.
     */
    public Boolean getPulseSecSilentAuth() {
        return mPulseSecSilentAuth;
    }

    /**
     * Changes this object in place. The builtin and Cisco auth types, the builtin auto-retry
     * value, the Sectra MTU, service, keep-alive and timeout values and every flag are left as
     * they are. All other text fields are masked.
     */
    @Override
    public void maskFields() {
        // Each check leaves null and empty values alone, so masking keeps the set/unset
        // distinction: a value "x" becomes "STRING_USED" while "" stays "".
        if (!TextUtils.isEmpty(mBuiltinIdentifier)) {
            mBuiltinIdentifier = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mBuiltinRemoteIdentifier)) {
            mBuiltinRemoteIdentifier = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mBuiltinPsk)) {
            mBuiltinPsk = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mBuiltinUserCert)) {
            mBuiltinUserCert = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mBuiltinCaCert)) {
            mBuiltinCaCert = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mBuiltinServerCert)) {
            mBuiltinServerCert = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mBuiltinOcspUrl)) {
            mBuiltinOcspUrl = "STRING_USED";
        }
        // Of the Sectra values, only the base URL is masked.
        if (!TextUtils.isEmpty(mSectraBaseUrl)) {
            mSectraBaseUrl = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mCiscoIkeIdentity)) {
            mCiscoIkeIdentity = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mCiscoCertAlias)) {
            mCiscoCertAlias = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mCiscoUserGroup)) {
            mCiscoUserGroup = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mNetMotionUserName)) {
            mNetMotionUserName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mNetMotionPassword)) {
            mNetMotionPassword = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mNetMotionDomain)) {
            mNetMotionDomain = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mNetMotionCertAlias)) {
            mNetMotionCertAlias = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mNetMotionDevCertAlias)) {
            mNetMotionDevCertAlias = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mNetMotionServerSuffix)) {
            mNetMotionServerSuffix = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mNetMotionDeviceName)) {
            mNetMotionDeviceName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mPulseSecRealm)) {
            mPulseSecRealm = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mPulseSecRole)) {
            mPulseSecRole = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mPulseSecCertAlias)) {
            mPulseSecCertAlias = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mPulseSecRSASoftToken)) {
            mPulseSecRSASoftToken = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mPulseSecSafenetSoftToken)) {
            mPulseSecSafenetSoftToken = "STRING_USED";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VPNParameters)) {
            return false;
        }
        VPNParameters other = (VPNParameters) obj;
        // Compares every field with Objects.equals except the primitive retry flag, which uses ==.
        // After masking, two profiles whose masked fields held different non-empty values compare
        // equal.
        return Objects.equals(other.mBuiltinAuthType, mBuiltinAuthType)
                && Objects.equals(other.mBuiltinAutoRetry, mBuiltinAutoRetry)
                && Objects.equals(other.mBuiltinIdentifier, mBuiltinIdentifier)
                && Objects.equals(other.mBuiltinRemoteIdentifier, mBuiltinRemoteIdentifier)
                && Objects.equals(other.mBuiltinPsk, mBuiltinPsk)
                && Objects.equals(other.mBuiltinUserCert, mBuiltinUserCert)
                && Objects.equals(other.mBuiltinCaCert, mBuiltinCaCert)
                && Objects.equals(other.mBuiltinServerCert, mBuiltinServerCert)
                && Objects.equals(other.mBuiltinOcspUrl, mBuiltinOcspUrl)
                && Objects.equals(other.mSectraBaseUrl, mSectraBaseUrl)
                && Objects.equals(other.mSectraMtuSize, mSectraMtuSize)
                && Objects.equals(other.mSectraDiffService, mSectraDiffService)
                && Objects.equals(other.mSectraDtlsTunnel, mSectraDtlsTunnel)
                && Objects.equals(other.mSectraTcpKeepAlive, mSectraTcpKeepAlive)
                && Objects.equals(other.mSectraDtlsInactivityTimeout, mSectraDtlsInactivityTimeout)
                && Objects.equals(other.mCiscoAuthType, mCiscoAuthType)
                && Objects.equals(other.mCiscoIkeIdentity, mCiscoIkeIdentity)
                && Objects.equals(other.mCiscoCertAlias, mCiscoCertAlias)
                && Objects.equals(other.mCiscoUserGroup, mCiscoUserGroup)
                && Objects.equals(other.mNetMotionUserName, mNetMotionUserName)
                && Objects.equals(other.mNetMotionPassword, mNetMotionPassword)
                && Objects.equals(other.mNetMotionDomain, mNetMotionDomain)
                && Objects.equals(other.mNetMotionValidateServer, mNetMotionValidateServer)
                && Objects.equals(other.mNetMotionCertAlias, mNetMotionCertAlias)
                && Objects.equals(other.mNetMotionDevCertAlias, mNetMotionDevCertAlias)
                && Objects.equals(other.mNetMotionServerSuffix, mNetMotionServerSuffix)
                && Objects.equals(other.mNetMotionDeviceName, mNetMotionDeviceName)
                && Objects.equals(other.mPulseSecRealm, mPulseSecRealm)
                && Objects.equals(other.mPulseSecRole, mPulseSecRole)
                && Objects.equals(other.mPulseSecCertAlias, mPulseSecCertAlias)
                && Objects.equals(other.mPulseSecRSASoftToken, mPulseSecRSASoftToken)
                && Objects.equals(other.mPulseSecSafenetSoftToken, mPulseSecSafenetSoftToken)
                && other.mPulseSecRetry == mPulseSecRetry
                && Objects.equals(other.mPulseSecSilentAuth, mPulseSecSilentAuth);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the primitive retry flag. The field list matches equals, so equal
        // objects give equal hashes. Masking changes the hash whenever any masked field held a
        // non-empty value.
        return Objects.hash(mBuiltinAuthType, mBuiltinAutoRetry, mBuiltinIdentifier, mBuiltinRemoteIdentifier, mBuiltinPsk,
                mBuiltinUserCert, mBuiltinCaCert, mBuiltinServerCert, mBuiltinOcspUrl, mSectraBaseUrl,
                mSectraMtuSize, mSectraDiffService, mSectraDtlsTunnel, mSectraTcpKeepAlive, mSectraDtlsInactivityTimeout,
                mCiscoAuthType, mCiscoIkeIdentity, mCiscoCertAlias, mCiscoUserGroup, mNetMotionUserName,
                mNetMotionPassword, mNetMotionDomain, mNetMotionValidateServer, mNetMotionCertAlias, mNetMotionDevCertAlias,
                mNetMotionServerSuffix, mNetMotionDeviceName, mPulseSecRealm, mPulseSecRole, mPulseSecCertAlias,
                mPulseSecRSASoftToken, mPulseSecSafenetSoftToken, mPulseSecRetry, mPulseSecSilentAuth);
    }
}
