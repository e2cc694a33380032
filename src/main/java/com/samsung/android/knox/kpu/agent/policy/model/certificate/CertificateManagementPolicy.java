/*
 * Models a certificate policy: OCSP checking, blocking certificate removal, letting apps read
 * private keys, a revocation mode with its app list, and lists of trusted CA and to-be-installed
 * certificates. Each setting has a PO_ key and a DO_ key, and getAPIValue maps both to the same
 * field, so one instance answers for either key family. The is... getters apply defaults to unset
 * values, while getAPIValue returns the raw fields, which may be null. maskFields replaces
 * sensitive strings and calls maskFields on every nested configuration, masking the whole tree in
 * place.
 */
package com.samsung.android.knox.kpu.agent.policy.model.certificate;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.LinkedList;
import java.util.List;

public class CertificateManagementPolicy implements IPolicyModel, Maskable {

    public static final String PO_CERTIFICATE_POLICY_ENABLE_OCSP_KEY = "poCertificatePolicyEnableOCSP";
    public static final String PO_CERTIFICATE_POLICY_ENABLE_REVOKE_KEY = "poCertificatePolicyEnableRevoke";
    public static final String PO_CERTIFICATE_POLICY_ADD_TRUSTED_CA_CERTIFICATE_KEY = "poCertificatePolicyTrustedCA";
    public static final String PO_CERTIFICATE_POLICY_REVOKE_APP_LIST_KEY = "poCertificatePolicyRevokeAppList";
    public static final String PO_CERTIFICATE_POLICY_BLOCK_REMOVE_CERTIFICATE_KEY = "poCertificatePolicyBlockCertRemoval";
    public static final String PO_CERTIFICATE_POLICY_TO_READ_PRIVATE_KEYS_BY_APPS = "poCertificatePolicyToReadPrivateKeysbyApps";
    public static final String PO_CERTIFICATE_POLICY_INSTALL_CERTIFICATE_KEY = "poCertificatePolicyInstallCertificate";

    public static final String DO_CERTIFICATE_POLICY_ENABLE_OCSP_KEY = "doCertificatePolicyEnableOCSP";
    public static final String DO_CERTIFICATE_POLICY_ENABLE_REVOKE_KEY = "doCertificatePolicyEnableRevoke";
    public static final String DO_CERTIFICATE_POLICY_TO_READ_PRIVATE_KEYS_BY_APPS = "doCertificatePolicyToReadPrivateKeysbyApps";
    public static final String DO_CERTIFICATE_POLICY_ADD_TRUSTED_CA_CERTIFICATE_KEY = "doCertificatePolicyTrustedCA";
    public static final String DO_CERTIFICATE_POLICY_REVOKE_APP_LIST_KEY = "doCertificatePolicyRevokeAppList";
    public static final String DO_CERTIFICATE_POLICY_BLOCK_REMOVE_CERTIFICATE_KEY = "doCertificatePolicyBlockCertRemoval";
    public static final String DO_CERTIFICATE_POLICY_INSTALL_CERTIFICATE_KEY = "doCertificatePolicyInstallCertificate";

    public static final String PO_CERTIFICATE_REVOKE_BUNDLE_KEY = "poCertificatePolicyRevoke";
    public static final String PO_CERTIFICATE_POLICY_IS_CONTROLLED = "poCertificatePolicyIsControlled";
    public static final String DO_CERTIFICATE_REVOKE_BUNDLE_KEY = "doCertificatePolicyRevoke";
    public static final String DO_CERTIFICATE_POLICY_IS_CONTROLLED = "doCertificatePolicyIsControlled";

    /**
     * Marked transient, so default Java serialization skips both alias strings. They are reached
     * only through their own accessors, and getAPIValue never returns them.
     */
    private transient String mTrustedCaCertificateAliasList;
    private transient String mInstallCertificateAliasList;

    /**
     * Boxed Booleans let null mean "not set". The is... getters decide what null means: true for
     * OCSP, false for the other flags.
     */
    private Boolean mIsOcspCheckEnabled;
    private Boolean mIsBlockRemoveCertificate;
    private Boolean mIsAppToReadPrivateKeyEnabled;
    private REVOKE_TYPE mCertificateEnableRevoke;
    private String mCertificateRevokeAppList;
    /**
     * Declared as LinkedList, so setInstallCertificateList and getInstallCertificateList require
     * that concrete type and not just any List.
     */
    private LinkedList<CertificateConfiguration> mInstallCertificateList;

    private List<CertificateConfiguration> mTrustedCACertificates;
    private List<AppToReadPrivateKeyConfiguration> mAppToReadPrivateKeyConfigurationList;

    private Boolean mIsPolicyEnabled;

    /**
     * Returns the stored field for a key, and the PO_ and DO_ variants share one field. The is...
     * defaults are not applied here, so an unset flag comes back as null. Lists come back as the
     * same instances this object holds. Any key without a case gives null, including the revoke
     * bundle and is-controlled keys. A null key throws NullPointerException, since a switch on a
     * String calls its hashCode.
     */
    @Override
    public Object getAPIValue(final String policyKey) {
        Object value;
        switch (policyKey) {
            case PO_CERTIFICATE_POLICY_ENABLE_OCSP_KEY:
            case DO_CERTIFICATE_POLICY_ENABLE_OCSP_KEY:
                value = mIsOcspCheckEnabled;
                break;
            case PO_CERTIFICATE_POLICY_BLOCK_REMOVE_CERTIFICATE_KEY:
            case DO_CERTIFICATE_POLICY_BLOCK_REMOVE_CERTIFICATE_KEY:
                value = mIsBlockRemoveCertificate;
                break;
            case PO_CERTIFICATE_POLICY_ENABLE_REVOKE_KEY:
            case DO_CERTIFICATE_POLICY_ENABLE_REVOKE_KEY:
                value = mCertificateEnableRevoke;
                break;
            case PO_CERTIFICATE_POLICY_ADD_TRUSTED_CA_CERTIFICATE_KEY:
            case DO_CERTIFICATE_POLICY_ADD_TRUSTED_CA_CERTIFICATE_KEY:
                value = mTrustedCACertificates;
                break;
            case PO_CERTIFICATE_POLICY_REVOKE_APP_LIST_KEY:
            case DO_CERTIFICATE_POLICY_REVOKE_APP_LIST_KEY:
                value = mCertificateRevokeAppList;
                break;
            case PO_CERTIFICATE_POLICY_TO_READ_PRIVATE_KEYS_BY_APPS:
            case DO_CERTIFICATE_POLICY_TO_READ_PRIVATE_KEYS_BY_APPS:
                value = mAppToReadPrivateKeyConfigurationList;
                break;
            case PO_CERTIFICATE_POLICY_INSTALL_CERTIFICATE_KEY:
            case DO_CERTIFICATE_POLICY_INSTALL_CERTIFICATE_KEY:
                value = mInstallCertificateList;
                break;
            default:
                value = null;
        }
        return value;
    }

    public List<AppToReadPrivateKeyConfiguration> getAppToReadPrivateConfigList() {
        return mAppToReadPrivateKeyConfigurationList;
    }

    public REVOKE_TYPE getCertificateEnableRevoke() {
        return mCertificateEnableRevoke;
    }

    public String getCertificateRevokeAppList() {
        return mCertificateRevokeAppList;
    }

    public String getInstallCertificateAliasList() {
        return mInstallCertificateAliasList;
    }

    /**
     * Returns the held list itself, so changes the caller makes to it change this policy too.
     */
    public LinkedList<CertificateConfiguration> getInstallCertificateList() {
        return mInstallCertificateList;
    }

    public List<CertificateConfiguration> getTrustedCACertificates() {
        return mTrustedCACertificates;
    }

    public String getTrustedCaCertificateAliasList() {
        return mTrustedCaCertificateAliasList;
    }

    public boolean isAppToReadPrivateKeyEnabled() {
        return mIsAppToReadPrivateKeyEnabled == null ? false : mIsAppToReadPrivateKeyEnabled;
    }

    public boolean isOcspCheckEnabled() {
        // An unset OCSP flag counts as enabled, unlike the other flags. For example, a policy on
        // which setIsOcspCheckEnabled was never called reports true.
        return mIsOcspCheckEnabled == null ? true : mIsOcspCheckEnabled;
    }

    @Override
    public boolean isPolicyEnabled() {
        // An unset enable flag counts as disabled, so a policy must be switched on explicitly.
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    public boolean isRemoveCertificateBlocked() {
        return mIsBlockRemoveCertificate == null ? false : mIsBlockRemoveCertificate;
    }

    @Override
    public void maskFields() {
        // Follows the same rule as CertificateConfiguration.maskFields: only non-empty strings
        // become the placeholder, so null or empty still reads as unset.
        if (!TextUtils.isEmpty(mCertificateRevokeAppList)) {
            mCertificateRevokeAppList = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mTrustedCaCertificateAliasList)) {
            mTrustedCaCertificateAliasList = "STRING_USED";
        }

        // The null check avoids a NullPointerException on an absent list, and the size check skips
        // an empty one. Each element is masked in place, so a null element would throw, and anyone
        // else holding these configurations sees the masked values too.
        if (mTrustedCACertificates != null && mTrustedCACertificates.size() > 0) {
            for (CertificateConfiguration certificateConfiguration : mTrustedCACertificates) {
                certificateConfiguration.maskFields();
            }
        }

        if (mInstallCertificateList != null && mInstallCertificateList.size() > 0) {
            for (CertificateConfiguration certificateConfiguration : mInstallCertificateList) {
                certificateConfiguration.maskFields();
            }
        }

        // Private-key access entries are masked in place the same way, each through its own
        // maskFields.
        if (mAppToReadPrivateKeyConfigurationList != null && mAppToReadPrivateKeyConfigurationList.size() > 0) {
            for (AppToReadPrivateKeyConfiguration appToReadPrivateKeyConfiguration : mAppToReadPrivateKeyConfigurationList) {
                appToReadPrivateKeyConfiguration.maskFields();
            }
        }
    }

    public void setAppToReadPrivateConfigList(
            final List<AppToReadPrivateKeyConfiguration> appToReadPrivateKeyConfigurationList) {
        mAppToReadPrivateKeyConfigurationList = appToReadPrivateKeyConfigurationList;
    }

    public void setAppToReadPrivateKeyEnabled(
            final Boolean isAppToReadPrivateKeyEnabled) {
        mIsAppToReadPrivateKeyEnabled = isAppToReadPrivateKeyEnabled;
    }

    public void setCertificateEnableRevoke(
            final REVOKE_TYPE certificateEnableRevoke) {
        mCertificateEnableRevoke = certificateEnableRevoke;
    }

    public void setCertificateRevokeAppList(
            final String certificateRevokeAppList) {
        mCertificateRevokeAppList = certificateRevokeAppList;
    }

    public void setInstallCertificateAliasList(
            String certificateAliasList) {
        mInstallCertificateAliasList = certificateAliasList;
    }

    /**
     * Stores the caller's list without copying it. Later changes to that list, and the masking
     * done by maskFields, are seen through both references.
     */
    public void setInstallCertificateList(LinkedList<CertificateConfiguration> certificateConfigurations) {
        mInstallCertificateList = certificateConfigurations;
    }

    public void setIsOcspCheckEnabled(final Boolean isOcspCheckEnabled) {
        mIsOcspCheckEnabled = isOcspCheckEnabled;
    }

    public void setPolicyEnabled(final Boolean isPolicyEnabled) {
        mIsPolicyEnabled = isPolicyEnabled;
    }

    public void setRemoveCertificateBlocked(final Boolean isBlockRemoveCertificate) {
        mIsBlockRemoveCertificate = isBlockRemoveCertificate;
    }

    public void setTrustedCACertificates(List<CertificateConfiguration> certificateConfigs) {
        mTrustedCACertificates = certificateConfigs;
    }

    public void setTrustedCaCertificateAliasList(
            final String trustedCaCertificateAliasList) {
        mTrustedCaCertificateAliasList = trustedCaCertificateAliasList;
    }

    /**
     * Revocation mode. It has no default: getCertificateEnableRevoke returns null until a value is
     * set.
     */
    public enum REVOKE_TYPE {
        DISABLE,
        ALL_APPLICATIONS,
        SELECTED_APPLICATIONS,
    }
}
