/*
 * Holds one certificate's settings as a mutable bean that setters fill and getters read: its
 * alias, encoded data, install password, type and usage. Type and usage fall back to CA and OTHERS
 * when unset, but equals and hashCode compare the raw stored values. maskFields overwrites the
 * non-empty text fields with a placeholder, so the object can be shown without its contents.
 */
package com.samsung.android.knox.kpu.agent.policy.model.certificate;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class CertificateConfiguration implements Maskable {

    public static final String CONFIG_CERTIFICATE_DATA_KEY = "configCertificateData";
    public static final String CONFIG_CERTIFICATE_ALIAS_KEY = "configCertificateAlias";
    public static final String CONFIG_CERTIFICATE_INSTALL_INFO_BUNDLE_KEY = "configCertificateInstallInfo";
    public static final String CONFIG_CERTIFICATE_INSTALL_PASSWORD_KEY = "configCertificateInstallPassword";
    public static final String CONFIG_CERTIFICATE_INSTALL_CERT_TYPE_KEY = "configCertificateInstallCertType";
    public static final String CONFIG_CERTIFICATE_INSTALL_CERT_USAGE_KEY = "configCertificateInstallCertUsage";

    private String mCertificateAlias;
    private String mCertificateData;
    private String mCertificateInstallPassword;
    /**
     * Stays null until set. getCertificateInstallType reads null as CA but equals does not, so a
     * null type and an explicit CA are unequal.
     */
    private CertificateConfiguration.CERTIFICATE_TYPE mCertificateInstallType;
    private CertificateConfiguration.CERTIFICATE_USAGE mCertificateInstallUsage;

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;

        if (obj == null) return false;

        if (!(obj instanceof CertificateConfiguration)) return false;

        CertificateConfiguration compare = (CertificateConfiguration) obj;
        // Compares the stored fields directly, including the password. The enum fields use ==
        // because each constant is a single instance.
        return Objects.equals(compare.mCertificateAlias, mCertificateAlias)
                && Objects.equals(compare.mCertificateData, mCertificateData)
                && Objects.equals(compare.mCertificateInstallPassword, mCertificateInstallPassword)
                && compare.mCertificateInstallType == mCertificateInstallType
                && compare.mCertificateInstallUsage == mCertificateInstallUsage;

    }

    public String getCertificateAlias() {
        return mCertificateAlias;
    }

    public String getCertificateData() {
        return mCertificateData;
    }

    public String getCertificateInstallPassword() {
        return mCertificateInstallPassword;
    }

    public CertificateConfiguration.CERTIFICATE_TYPE getCertificateInstallType() {
        return mCertificateInstallType == null ? CertificateConfiguration.CERTIFICATE_TYPE.CA : mCertificateInstallType;
    }

    public CertificateConfiguration.CERTIFICATE_USAGE getCertificateInstallUsage() {
        // Same fallback rule as the type getter: an unset usage is reported as OTHERS.
        return mCertificateInstallUsage == null ? CertificateConfiguration.CERTIFICATE_USAGE.OTHERS : mCertificateInstallUsage;
    }

    @Override
    public int hashCode() {
        // Folds the five fields with a multiplier of 31. Empty and null strings both add 0, which
        // matches "".hashCode(), so the result stays consistent with equals. Enums add their
        // ordinal, so reordering the constants of CERTIFICATE_TYPE or CERTIFICATE_USAGE changes
        // the hash. Example: with every field null, the hash is 31^5 = 28629151.
        int hash = 1;
        hash = hash * 31 + (TextUtils.isEmpty(mCertificateAlias) ? 0 : mCertificateAlias.hashCode());
        hash = hash * 31 + (TextUtils.isEmpty(mCertificateData) ? 0 : mCertificateData.hashCode());
        hash = hash * 31 + (mCertificateInstallType == null ? 0 : mCertificateInstallType.ordinal());
        hash = hash * 31 + (mCertificateInstallUsage == null ? 0 : mCertificateInstallUsage.ordinal());
        hash = hash * 31 + (TextUtils.isEmpty(mCertificateInstallPassword) ? 0 : mCertificateInstallPassword.hashCode());
        return hash;
    }

    @Override
    public void maskFields() {
        // Only non-empty values are replaced, so a null or empty field keeps its value and masked
        // output still shows which fields were set. The two enum fields are left untouched. These
        // fields feed equals and hashCode, so a masked instance no longer equals or hashes like an
        // unmasked copy.
        if (!TextUtils.isEmpty(mCertificateAlias)) {
            mCertificateAlias = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mCertificateData)) {
            mCertificateData = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mCertificateInstallPassword)) {
            mCertificateInstallPassword = "STRING_USED";
        }

    }

    public void setCertificateAlias(String certificateAlias) {
        mCertificateAlias = certificateAlias;
    }

    public void setCertificateData(String certificateData) {
        mCertificateData = certificateData;
    }

    public void setCertificateInstallPassword(String certificateInstallPassword) {
        mCertificateInstallPassword = certificateInstallPassword;
    }

    public void setCertificateInstallType(
            CertificateConfiguration.CERTIFICATE_TYPE certificateInstallType) {
        mCertificateInstallType = certificateInstallType;
    }

    public void setCertificateInstallUsage(
            CertificateConfiguration.CERTIFICATE_USAGE certificateInstallUsage) {
        mCertificateInstallUsage = certificateInstallUsage;
    }

    public enum CERTIFICATE_TYPE {
        CA,
        OTHER
    }

    public enum CERTIFICATE_USAGE {
        WIFI,
        VPN_AND_APPS,
        OTHERS
    }
}
