/*
 * Describes one grant of SDK access, made of a package name, a signature and a list of scopes,
 * created only through the nested Builder. Equality compares all three fields, and maskFields
 * replaces a non-empty package name and signature with a placeholder while keeping the scopes.
 */
package com.samsung.android.knox.kpu.agent.policy.model.application;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class AuthorizeSDKAccess implements Maskable {
    public String packageName;
    public String signature;
    public List<String> scopes;

    /**
     * Copies the builder's scope array into a new mutable ArrayList, so later writes to that array
     * do not reach this object; a null array makes Arrays.asList throw NullPointerException.
     */
    private AuthorizeSDKAccess(Builder builder) {
        this.packageName = builder.mPackageName;
        this.signature = builder.mSignature;
        this.scopes = new ArrayList<>(Arrays.asList(builder.mScope));
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj)return true;

        if(obj == null)return false;

        if(!(obj instanceof AuthorizeSDKAccess))return false;

        AuthorizeSDKAccess other = (AuthorizeSDKAccess)obj;

        return (Objects.equals(other.packageName, this.packageName) &&
                Objects.equals(other.signature, this.signature) &&
                Objects.equals(other.scopes, this.scopes));
    }

    /**
     * Combines the three fields with the usual 31 multiplier, treating an empty string like null
     * since both add 0; equal objects still get equal hashes. The value depends on public mutable
     * fields, so it changes after maskFields.
     */
    @Override
    public int hashCode() {
        int result = 1;

        int packageNameHashCode = 0;
        if (!TextUtils.isEmpty(packageName)) {
            packageNameHashCode = packageName.hashCode();
        }
        result = 31 * result + packageNameHashCode;

        int signatureHashCode = 0;
        if (!TextUtils.isEmpty(signature)) {
            signatureHashCode = signature.hashCode();
        }
        result = 31 * result + signatureHashCode;

        int scopeHashCode = 0;
        if (!Objects.isNull(scopes)) {
            scopeHashCode = scopes.hashCode();
        }
        result = 31 * result + scopeHashCode;

        return result;
    }

    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(packageName)) {
            packageName = "STRING_USED";
        }

        if (!TextUtils.isEmpty(signature)) {
            signature = "STRING_USED";
        }
    }

    /**
     * Holds the values until build is called; authorizeSDKAccess sets all three at once and
     * returns the builder for chaining.
     */
    public static class Builder {
        private String mPackageName;
        public String mSignature;
        private String[] mScope;

        public Builder authorizeSDKAccess(String packageName, String signature, String[] scope) {
            this.mPackageName = packageName;
            this.mSignature = signature;
            this.mScope = scope;
            return this;
        }

        public AuthorizeSDKAccess build() {
            return new AuthorizeSDKAccess(this);
        }
    }
}
