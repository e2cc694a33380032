/*
 * Holds one certificate-provisioning setup: the protocol, key ownership and provider, server
 * location, subject and system key settings. Instances are built only through the nested Builder,
 * whose values the private constructor copies field by field. After construction, no method shown
 * changes the fields except maskFields, which overwrites non-empty strings with a placeholder in
 * place. Because equals and hashCode read the current fields, masking changes both the equality
 * and the hash of the same object, so a masked instance should not stay in a hash-based collection
 * it was added to before masking.
 */
package com.samsung.android.knox.kpu.agent.policy.model.ucm;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class CertProvisionConfig implements Maskable {

    /**
     * String key constants; no method in this class reads them, so their only effect here is the
     * names they publish.
     */
    public static final String UCM_CERTIFICATE_PROVISIONING_CONFIG_BUNDLE_ARRAY_KEY = "configCertificateProvisionings";
    public static final String UCM_CERTIFICATE_PROVISIONING_CONFIG_BUNDLE_KEY = "configCertificateProvisioning";
    public static final String CERT_PROVISIONING_CONFIG_PROTOCOL_KEY = "configCertificateProvisioningProtocol";
    public static final String CERT_PROVISIONING_CONFIG_PROTOCOL_TYPE_KEY = "configCertificateProvisioningProtocolType";
    public static final String CERT_PROVISIONING_CONFIG_KEY_OWNER_KEY = "configCertificateProvisioningKeyOwner";
    public static final String CERT_PROVISIONING_CONFIG_KEY_PROVIDER_KEY = "configCertificateProvisioningKeyProvider";
    public static final String CERT_PROVISIONING_CONFIG_KEY_ALIAS_KEY = "configCertificateProvisioningKeyAlias";
    public static final String CERT_PROVISIONING_CONFIG_SUBJECT_KEY = "configCertificateProvisioningSubject";
    public static final String CERT_PROVISIONING_CONFIG_SERVER_HOST_KEY = "configCertificateProvisioningServerHost";
    public static final String CERT_PROVISIONING_CONFIG_SERVER_PORT_KEY = "configCertificateProvisioningServerPort";
    public static final String CERT_PROVISIONING_CONFIG_SERVER_PATH_KEY = "configCertificateProvisioningServerPath";
    public static final String CERT_PROVISIONING_CONFIG_SUBJECT_NAME_KEY = "configCertificateProvisioningSubjectName";
    public static final String CERT_PROVISIONING_CONFIG_EXTENDED_PURPOSES_KEY = "configCertificateProvisioningExtendedPurposes";
    public static final String CERT_PROVISIONING_CONFIG_CHALLENGE_PASSWORD_KEY = "configCertificateProvisioningChallengePassword";
    public static final String CERT_PROVISIONING_CONFIG_SYSTEM_KEY_TYPE_KEY = "configCertificateProvisioningSystemKeyType";
    public static final String CERT_PROVISIONING_CONFIG_SYSTEM_KEY_PURPOSES_KEY = "configCertificateProvisioningSystemKeyPurposes";
    public static final String CERT_PROVISIONING_CONFIG_SYSTEM_KEY_SIZE_KEY = "configCertificateProvisioningSystemKeySize";

    /**
     * Each field mirrors a Builder field of the same name; the three ints default to -1 when their
     * setters are not called, and the strings default to null.
     */
    private String mProtocol;
    private String mProtocolType;
    private String mKeyProvider;
    private int mKeyOwner;
    private String mKeyAlias;
    private String mSubject;
    private String mServerHost;
    private String mServerPort;
    private String mServerPath;
    private String mSubjectName;
    private String mExtendedPurposes;
    private String mChallengePassword;
    private String mSystemKeyType;
    private int mSystemKeyPurposes;
    private int mSystemKeySize;

    /**
     * Private, so Builder.build is the only way to create an instance; the copy takes a snapshot,
     * so later Builder setter calls do not affect a config already built.
     */
    private CertProvisionConfig(Builder builder) {
        mProtocol = builder.mProtocol;
        mProtocolType = builder.mProtocolType;
        mKeyProvider = builder.mKeyProvider;
        mKeyOwner = builder.mKeyOwner;
        mKeyAlias = builder.mKeyAlias;
        mSubject = builder.mSubject;
        mServerHost = builder.mServerHost;
        mServerPort = builder.mServerPort;
        mServerPath = builder.mServerPath;
        mSubjectName = builder.mSubjectName;
        mExtendedPurposes = builder.mExtendedPurposes;
        mChallengePassword = builder.mChallengePassword;
        mSystemKeyType = builder.mSystemKeyType;
        mSystemKeyPurposes = builder.mSystemKeyPurposes;
        mSystemKeySize = builder.mSystemKeySize;
    }

    /**
     * Compares every one of the fifteen fields, splitting them into two groups only for
     * readability; both groups must match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // A null argument was already rejected above; instanceof also accepts subclass instances,
        // so a subclass compares equal when all fields match.
        if (!(obj instanceof CertProvisionConfig)) {
            return false;
        }

        CertProvisionConfig other = (CertProvisionConfig) obj;

        // Objects.equals treats two nulls as equal, but a null and an empty string are different
        // here, so a config with an empty host and one with a null host are not equal.
        boolean allNetworkDefinitionsFieldsAreEqual = Objects.equals(mProtocol, other.mProtocol) &&
                Objects.equals(mProtocolType, other.mProtocolType) && Objects.equals(mKeyProvider, other.mKeyProvider) &&
                mKeyOwner == other.mKeyOwner && Objects.equals(mKeyAlias, other.mKeyAlias) &&
                Objects.equals(mSubject, other.mSubject) && Objects.equals(mServerHost, other.mServerHost) &&
                Objects.equals(mServerPort, other.mServerPort) && Objects.equals(mServerPath, other.mServerPath);

        // The int fields are compared directly, so an unset -1 only matches another unset -1 or an
        // explicit -1.
        boolean allPolicyDefinitionsFieldsAreEqual = Objects.equals(mSubjectName, other.mSubjectName) &&
                Objects.equals(mExtendedPurposes, other.mExtendedPurposes) &&
                Objects.equals(mChallengePassword, other.mChallengePassword) &&
                Objects.equals(mSystemKeyType, other.mSystemKeyType) &&
                mSystemKeyPurposes == other.mSystemKeyPurposes &&
                mSystemKeySize == other.mSystemKeySize;

        return allNetworkDefinitionsFieldsAreEqual && allPolicyDefinitionsFieldsAreEqual;
    }

    public String getChallengePassword() {
        return mChallengePassword;
    }

    public String getExtendedPurposes() {
        return mExtendedPurposes;
    }

    public String getKeyAlias() {
        return mKeyAlias;
    }

    public int getKeyOwner() {
        return mKeyOwner;
    }

    public String getKeyProvider() {
        return mKeyProvider;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public String getProtocolType() {
        return mProtocolType;
    }

    public String getServerHost() {
        return mServerHost;
    }

    public String getServerPath() {
        return mServerPath;
    }

    public String getServerPort() {
        return mServerPort;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getSubjectName() {
        return mSubjectName;
    }

    public int getSystemKeyPurposes() {
        return mSystemKeyPurposes;
    }

    public int getSystemKeySize() {
        return mSystemKeySize;
    }

    public String getSystemKeyType() {
        return mSystemKeyType;
    }

    /**
     * Standard 31-multiplier fold over all fifteen fields in a fixed order; the result depends on
     * that order, so reordering the lines changes every hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Empty and null strings both contribute 0, so they hash alike even though equals tells
        // them apart, which the hashCode contract allows. With the first two strings unset: 1
        // becomes 31*1+0=31, then 31*31+0=961.
        result = prime * result + ((TextUtils.isEmpty(mProtocol)) ? 0 : mProtocol.hashCode());
        result = prime * result + ((TextUtils.isEmpty(mProtocolType)) ? 0 : mProtocolType.hashCode());
        result = prime * result + ((TextUtils.isEmpty(mKeyProvider)) ? 0 : mKeyProvider.hashCode());
        // Int fields are added as they are, so the default -1 lowers the sum; int arithmetic wraps
        // silently on overflow, which only scrambles the hash and throws nothing.
        result = prime * result + mKeyOwner;
        result = prime * result + ((TextUtils.isEmpty(mKeyAlias)) ? 0 : mKeyAlias.hashCode());
        result = prime * result + ((TextUtils.isEmpty(mSubject)) ? 0 : mSubject.hashCode());
        result = prime * result + ((TextUtils.isEmpty(mServerHost)) ? 0 : mServerHost.hashCode());
        result = prime * result + ((TextUtils.isEmpty(mServerPort)) ? 0 : mServerPort.hashCode());
        result = prime * result + ((TextUtils.isEmpty(mServerPath)) ? 0 : mServerPath.hashCode());
        result = prime * result + ((TextUtils.isEmpty(mSubjectName)) ? 0 : mSubjectName.hashCode());
        result = prime * result + ((TextUtils.isEmpty(mExtendedPurposes)) ? 0 : mExtendedPurposes.hashCode());
        result = prime * result + ((TextUtils.isEmpty(mChallengePassword)) ? 0 : mChallengePassword.hashCode());
        result = prime * result + (!TextUtils.isEmpty(mSystemKeyType) ? mSystemKeyType.hashCode() : 0);
        result = prime * result + mSystemKeyPurposes;
        result = prime * result + mSystemKeySize;

        return result;
    }

    /**
     * Implements Maskable by replacing every non-empty string field with the literal
     * "STRING_USED", so a reader can see that a value was set without seeing it.
     */
    @Override
    public void maskFields() {
        // Null and empty strings are left untouched, so after masking a reader can still tell
        // "unset" from "set", and calling this twice leaves the same result as calling it once.
        if (!TextUtils.isEmpty(mProtocol)) {
            mProtocol = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mProtocolType)) {
            mProtocolType = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mKeyProvider)) {
            mKeyProvider = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mKeyAlias)) {
            mKeyAlias = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mSubject)) {
            mSubject = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mServerHost)) {
            mServerHost = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mServerPort)) {
            mServerPort = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mServerPath)) {
            mServerPath = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mSubjectName)) {
            mSubjectName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mExtendedPurposes)) {
            mExtendedPurposes = "STRING_USED";
        }
        // The challenge password is masked like the other strings; the int fields mKeyOwner,
        // mSystemKeyPurposes and mSystemKeySize are never masked and keep their real values.
        if (!TextUtils.isEmpty(mChallengePassword)) {
            mChallengePassword = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mSystemKeyType)) {
            mSystemKeyType = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mSubjectName)) {
            mSubjectName = "STRING_USED";
        }
    }

    /**
     * Mutable, unsynchronized collector of values; any setter may be skipped or called repeatedly,
     * with the last call winning.
     */
    public static class Builder {
        private String mProtocol;
        private String mProtocolType;
        private String mKeyProvider;
        /**
         * -1 is the value a built config reports when setKeyOwner is never called; 0 is a separate
         * value that a caller must set explicitly.
         */
        private int mKeyOwner = -1;
        private String mKeyAlias;
        private String mSubject;
        private String mServerHost;
        private String mServerPort;
        private String mServerPath;
        private String mSubjectName;
        private String mExtendedPurposes;
        private String mChallengePassword;
        private String mSystemKeyType;
        /**
         * Same -1 default as mKeyOwner, applied here to the system key purposes and size.
         */
        private int mSystemKeyPurposes = -1;
        private int mSystemKeySize = -1;

        /**
         * Each call makes a new, independent config from the current values, so one Builder can
         * produce several configs, each differing only in what was changed between calls.
         */
        public CertProvisionConfig build() {
            return new CertProvisionConfig(this);
        }

        /**
         * Every setter stores its argument without checks, accepting null, empty and any int, and
         * returns this so calls can be chained.
         */
        public Builder setChallengePassword(String challengePassword) {
            mChallengePassword = challengePassword;
            return this;
        }

        public Builder setExtendedPurposes(String extendedPurposes) {
            mExtendedPurposes = extendedPurposes;
            return this;
        }

        public Builder setKeyAlias(String keyAlias) {
            mKeyAlias = keyAlias;
            return this;
        }

        public Builder setKeyOwner(int keyOwner) {
            mKeyOwner = keyOwner;
            return this;
        }

        public Builder setKeyProvider(String keyProvider) {
            mKeyProvider = keyProvider;
            return this;
        }

        public Builder setProtocol(String protocol) {
            mProtocol = protocol;
            return this;
        }

        public Builder setProtocolType(String protocolType) {
            mProtocolType = protocolType;
            return this;
        }

        public Builder setServerHost(String serverHost) {
            mServerHost = serverHost;
            return this;
        }

        public Builder setServerPath(String serverPath) {
            mServerPath = serverPath;
            return this;
        }

        public Builder setServerPort(String serverPort) {
            mServerPort = serverPort;
            return this;
        }

        public Builder setSubject(String subject) {
            mSubject = subject;
            return this;
        }

        public Builder setSubjectName(String subjectName) {
            mSubjectName = subjectName;
            return this;
        }

        /**
         * Purposes are kept as a plain int; no range or combination check is made here, so any
         * value, including negatives, reaches the config.
         */
        public Builder setSystemKeyPurposes(int systemKeyPurposes) {
            mSystemKeyPurposes = systemKeyPurposes;
            return this;
        }

        public Builder setSystemKeySize(int systemKeySize) {
            mSystemKeySize = systemKeySize;
            return this;
        }

        /**
         * The parameter is plural but is stored as the single mSystemKeyType string, with no
         * parsing or splitting.
         */
        public Builder setSystemKeyType(String systemKeyTypes) {
            mSystemKeyType = systemKeyTypes;
            return this;
        }

    }
}
