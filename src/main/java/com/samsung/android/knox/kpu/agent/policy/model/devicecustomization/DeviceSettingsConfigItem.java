/*
 * Holds one immutable device-setting entry built through a Builder, with value equality so entries
 * can be compared or used as hash keys. The builder collects optional fields, and build() passes
 * it to the private constructor, which fills defaults for unset flags. Equality and hashing
 * include the value only when the config type is SPECIFIC_VALUE, so ON, OFF or NA entries that
 * differ only in value count as the same.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicecustomization;

import android.text.TextUtils;

import java.util.Objects;

public class DeviceSettingsConfigItem {

    public enum TARGET_PACKAGE_TYPE {
        SETTINGS,
        TELEPHONYUI,
        SETTINGSPROVIDER,
        INTELIGENCE
    }

    public enum CONFIG_TYPE {
        ON,
        OFF,
        SPECIFIC_VALUE,
        NA
    }

    public final String mName;
    public final String mValue;
    public final Boolean mModify;
    public final Boolean mHide;
    public final CONFIG_TYPE mConfigType;

    private DeviceSettingsConfigItem(Builder builder) {
        mName = builder.mName;
        mValue = builder.mValue;
        mConfigType = builder.mConfigType;
        // An unset modify flag becomes true and an unset hide flag becomes false, so after
        // construction neither Boolean is null.
        mModify = builder.mModify == null ? true : builder.mModify;
        mHide = builder.mHide == null ? false : builder.mHide;
    }

    public static class Builder {
        private String mName;
        private String mValue;
        private Boolean mModify;
        private Boolean mHide;
        private CONFIG_TYPE mConfigType;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setValue(String value) {
            mValue = value;
            return this;
        }

        public Builder setModify(Boolean modify) {
            mModify = modify;
            return this;
        }

        public Builder setHide(Boolean hide) {
            mHide = hide;
            return this;
        }

        public Builder setConfigType(CONFIG_TYPE configType) {
            mConfigType = configType;
            return this;
        }

        /**
         * Each call creates a new item from the builder's current fields, so one builder can
         * produce several items and later setter calls do not change items already built.
         */
        public DeviceSettingsConfigItem build() {
            return new DeviceSettingsConfigItem(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof DeviceSettingsConfigItem)) {
            return false;
        }

        DeviceSettingsConfigItem configItem = (DeviceSettingsConfigItem) obj;

        if (!Objects.equals(mName, configItem.mName)) {
            return false;
        }

        if (!Objects.equals(mModify, configItem.mModify)) {
            return false;
        }

        if (!Objects.equals(mHide, configItem.mHide)) {
            return false;
        }

        if (!Objects.equals(mConfigType, configItem.mConfigType)) {
            return false;
        }

        // Config types already match at this point, so testing the other item's type is the same
        // as testing this one's; for example two ON items with values "a" and "b" are still equal.
        if (configItem.mConfigType == CONFIG_TYPE.SPECIFIC_VALUE) {
            if (!Objects.equals(mValue, configItem.mValue)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // A null and an empty name both add 0; the value joins the hash only under the same
        // SPECIFIC_VALUE rule as equals, so equal items get equal hashes.
        int hash = 31 + (TextUtils.isEmpty(mName) ? 0 : mName.hashCode());
        hash = hash * 31 + (mConfigType == null ? 0 : mConfigType.ordinal());

        if (mModify != null) {
            hash = hash * 31 + (mModify ? 1 : 0);
        }

        if (mHide != null) {
            hash = hash * 31 + (mHide ? 1 : 0);
        }

        if (mConfigType == CONFIG_TYPE.SPECIFIC_VALUE) {
            hash = hash * 31 + (TextUtils.isEmpty(mValue) ? 0 : mValue.hashCode());
        }

        return hash;
    }
}
