/*
 * Holds an immutable set of three strings (account type, accounts and config type), built through
 * a Builder whose setters chain and return the same Builder. build() copies the Builder's current
 * values once, so later setter calls don't change objects already built. equals and hashCode
 * compare instances field by field.
 */
package com.samsung.android.knox.kpu.agent.policy.model.deviceaccount;

import android.text.TextUtils;

import java.util.Objects;

/**
 * Accounts of one account type and the list they are added to. The accounts stay one
 * comma-separated string.
 */
public class DeviceAccountAdditionConfig {

    public final String mAccountType;
    public final String mAccounts;
    public final String mConfigType;

    /**
     * Only the Builder can create instances, and any field never set on it stays null.
     */
    private DeviceAccountAdditionConfig(DeviceAccountAdditionConfig.Builder builder) {
        mAccountType = builder.mAccountType;
        mAccounts = builder.mAccounts;
        mConfigType = builder.mConfigType;
    }

    public static class Builder {
        private String mAccountType;
        private String mAccounts;
        private String mConfigType;

        public DeviceAccountAdditionConfig.Builder setAccountType(String accountType) {
            mAccountType = accountType;
            return this;
        }

        public DeviceAccountAdditionConfig.Builder setAccounts(String accounts) {
            mAccounts = accounts;
            return this;
        }

        public DeviceAccountAdditionConfig.Builder setConfigType(String configType) {
            mConfigType = configType;
            return this;
        }

        public DeviceAccountAdditionConfig build() {
            return new DeviceAccountAdditionConfig(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeviceAccountAdditionConfig)) {
            return false;
        }
        DeviceAccountAdditionConfig other = (DeviceAccountAdditionConfig) obj;
        // Each comparison is null-safe: two nulls match, but null and an empty string do not.
        return Objects.equals(other.mAccountType, mAccountType) && Objects.equals(other.mAccounts, mAccounts)
                && Objects.equals(other.mConfigType, mConfigType);
    }

    @Override
    public int hashCode() {
        // Null and empty strings both add 0, so they hash alike while equals still tells them
        // apart. With every field null the result goes 31, then 961, then 29791.
        int result = 31 + (TextUtils.isEmpty(mAccountType) ? 0 : mAccountType.hashCode());
        result = 31 * result + (TextUtils.isEmpty(mAccounts) ? 0 : mAccounts.hashCode());
        result = 31 * result + (TextUtils.isEmpty(mConfigType) ? 0 : mConfigType.hashCode());
        return result;
    }
}
