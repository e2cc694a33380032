/*
 * Carries the package name and package signature used for ZTNA registration, set through the
 * nested Builder or changed later by setters. Equality compares both strings. maskFields
 * overwrites any non-empty value with a fixed placeholder, so the profile can be reported without
 * exposing the real values.
 */
package com.samsung.android.knox.kpu.agent.policy.model.ztna;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class ZTNAProfile implements Maskable {

    private String mZTNARegisterApplicationPackageName;
    private String mZTNARegisterApplicationPackageSignature;

    private ZTNAProfile(final Builder builder) {
        this.mZTNARegisterApplicationPackageName = builder.ztnaRegisterApplicationPackageName;
        this.mZTNARegisterApplicationPackageSignature = builder.ztnaRegisterApplicationPackageSignature;
    }

    /**
     * Two profiles are equal when both strings match, with null equal only to null; because the
     * check uses instanceof, an instance of a subclass can also compare equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof ZTNAProfile)) {
            return false;
        }
        final ZTNAProfile that = (ZTNAProfile) o;
        return Objects.equals(this.mZTNARegisterApplicationPackageName, that.mZTNARegisterApplicationPackageName)
                && Objects.equals(this.mZTNARegisterApplicationPackageSignature, that.mZTNARegisterApplicationPackageSignature);
    }

    public String getZTNARegisterApplicationPackageName() {
        return mZTNARegisterApplicationPackageName;
    }

    public String getZTNARegisterApplicationPackageSignature() {
        return mZTNARegisterApplicationPackageSignature;
    }

    /**
     * Seeds with 31 and folds in each field as 31 * result + hash, where a null or empty string
     * adds 0; an empty string's own hashCode is also 0, so equal profiles get equal hashes.
     * Example: with both fields null the result is 31 * 31 + 0 = 961.
     */
    @Override
    public int hashCode() {
        final int result = 31 + (TextUtils.isEmpty(this.mZTNARegisterApplicationPackageName) ? 0 : this.mZTNARegisterApplicationPackageName.hashCode());
        return 31 * result + (TextUtils.isEmpty(this.mZTNARegisterApplicationPackageSignature) ? 0 : this.mZTNARegisterApplicationPackageSignature.hashCode());
    }

    /**
     * Masking is in place and one-way, so the original values cannot be recovered afterwards. Null
     * and empty fields are left as they were, so a masked profile still shows which fields had
     * been set.
     */
    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(this.mZTNARegisterApplicationPackageName)) {
            this.mZTNARegisterApplicationPackageName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mZTNARegisterApplicationPackageSignature)) {
            this.mZTNARegisterApplicationPackageSignature = "STRING_USED";
        }
    }

    public void setZTNARegisterApplicationPackageName(String ztnaRegisterApplicationPackageName) {
        mZTNARegisterApplicationPackageName = ztnaRegisterApplicationPackageName;
    }

    public void setZTNARegisterApplicationPackageSignature(String ztnaRegisterApplicationPackageSignature) {
        mZTNARegisterApplicationPackageSignature = ztnaRegisterApplicationPackageSignature;
    }

    /**
     * Fields that are never set stay null in the built profile; each build call makes a new
     * profile from the builder's current values.
     */
    public static class Builder {

        String ztnaRegisterApplicationPackageName;
        String ztnaRegisterApplicationPackageSignature;

        public ZTNAProfile build() {
            return new ZTNAProfile(this);
        }

        public Builder packageName(final String packageName) {
            this.ztnaRegisterApplicationPackageName = packageName;
            return this;
        }

        public Builder packageSignature(final String packageSignature) {
            this.ztnaRegisterApplicationPackageSignature = packageSignature;
            return this;
        }
    }
}
