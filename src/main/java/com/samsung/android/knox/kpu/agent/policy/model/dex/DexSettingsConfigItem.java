/*
 * Immutable value object for one DeX setting entry, created only through the nested Builder, which
 * collects the name, value, config type and modify/hide flags and passes itself to the private
 * constructor. The constructor fills in defaults for both flags, so a built item never holds a
 * null flag. equals and hashCode treat the value as significant only for SPECIFIC_VALUE items, so
 * two ON, OFF or NA items that differ only in value compare equal and hash alike.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dex;

import android.text.TextUtils;

import androidx.activity.b_2;

import java.util.Objects;

public class DexSettingsConfigItem {
    /**
     * Only SPECIFIC_VALUE makes mValue count in equals and hashCode; the other three types ignore
     * it.
     */
    public enum CONFIG_TYPE {
        ON, OFF, SPECIFIC_VALUE, NA
    }

    public final String mName;

    public final String mValue;

    public final Boolean mModify;

    public final Boolean mHide;

    public final CONFIG_TYPE mConfigType;

    private DexSettingsConfigItem(Builder builder) {
        this.mName = builder.mName;
        this.mValue = builder.mValue;
        this.mConfigType = builder.mConfigType;
        // A null modify flag defaults to true and a null hide flag to false. hashCode unboxes
        // mHide directly, so this default keeps it from throwing for items built without setHide.
        this.mModify = (builder.mModify == null) ? true : builder.mModify;
        this.mHide = (builder.mHide == null) ? false : builder.mHide;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof DexSettingsConfigItem)) {
            return false;
        } else {
            DexSettingsConfigItem dexSettingsConfigItem = (DexSettingsConfigItem) obj;
            if (Objects.equals(mName, dexSettingsConfigItem.mName) &&
                    Objects.equals(mModify, dexSettingsConfigItem.mModify) &&
                    Objects.equals(mHide, dexSettingsConfigItem.mHide) &&
                    Objects.equals(mConfigType, dexSettingsConfigItem.mConfigType) &&
                    ((dexSettingsConfigItem.mConfigType != CONFIG_TYPE.SPECIFIC_VALUE) ||
                            Objects.equals(mValue, dexSettingsConfigItem.mValue))) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        // Null and empty names both contribute 0 here. equals still tells them apart, which is
        // allowed because only equal objects must share a hash.
        int result = 31 + (TextUtils.isEmpty(mName) ? 0 : mName.hashCode());
        result = (31 * result) + ((mConfigType == null) ? 0 : mConfigType.ordinal());
        // mModify is passed to b_2.hashBoolean along with the running result multiplied by 31.
        result = b_2.hashBoolean(mModify, 31 * result, 31);
        // The hide flag is added without another multiply by 31, so a hidden item adds exactly 1
        // at this step.
        result = result + ((mHide ? 1 : 0));

        // The value only takes part when the config type is a specific value
        if (mConfigType == CONFIG_TYPE.SPECIFIC_VALUE) {
            result = (31 * result) + (!TextUtils.isEmpty(mValue) ? mValue.hashCode() : 0);
        }
        return result;
    }

    public static class Builder {
        private String mName;
        private String mValue;

        private CONFIG_TYPE mConfigType;

        private Boolean mModify;
        private Boolean mHide;

        public Builder setName(String name) {
            this.mName = name;
            return this;
        }

        public Builder setValue(String value) {
            this.mValue = value;
            return this;
        }

        public Builder setConfigType(CONFIG_TYPE configType) {
            this.mConfigType = configType;
            return this;
        }
        public Builder setModify(Boolean modify) {
            mModify = modify;
            return this;
        }

        public Builder setHide(Boolean isHide) {
            mHide = isHide;
            return this;
        }

        public DexSettingsConfigItem build() {
            return new DexSettingsConfigItem(this);
        }
    }
}
