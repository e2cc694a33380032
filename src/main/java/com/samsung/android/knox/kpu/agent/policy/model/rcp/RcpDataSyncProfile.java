/*
 * Describes one data sync rule: a list of application names, a property name, two custom names and
 * a flag for allowing the sync policy to change. equals compares the custom application name only
 * when the name list is null or contains CUSTOM_APP. It compares the custom property name only
 * when the property name is CUSTOM_PROPERTY, so leftover custom text otherwise has no effect.
 * hashCode follows the same conditions. maskFields replaces non-empty custom names with
 * STRING_USED.
 */
package com.samsung.android.knox.kpu.agent.policy.model.rcp;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Arrays;
import java.util.Objects;

public class RcpDataSyncProfile implements Maskable {
    public static final String CUSTOM_APP = "CustomApp";
    public static final String CUSTOM_PROPERTY = "CustomProperty";
    /**
     * Null means unset and getAllowChangeSyncPolicy reads it as true, but equals compares the raw
     * value, so null, true and false are three distinct states there.
     */
    private Boolean mAllowChangeSyncPolicy;
    private String[] mApplicationNames;
    private String mCustomApplicationName;
    private String mCustomDataSyncPropertyName;
    private String mDataSyncPropertyName;

    @Override
    public boolean equals(Object obj) {

        if (this == obj) return true;

        if (obj == null) return false;

        if (!(obj instanceof RcpDataSyncProfile)) return false;

        RcpDataSyncProfile input = (RcpDataSyncProfile) obj;

        // Arrays.equals compares element by element, in order, and treats two null arrays as
        // equal, so from here on both sides hold matching arrays.
        if(!Arrays.equals(input.mApplicationNames, this.mApplicationNames)) return false;

        // Because the arrays already match, checking only the input's array decides the case for
        // both sides. A null array falls through to the custom name comparison.
        if (input.mApplicationNames != null && !Arrays.asList(input.mApplicationNames).contains(CUSTOM_APP)) {
            // do nothing
        } else if (!Objects.equals(input.mCustomApplicationName, this.mCustomApplicationName)) {
            return false;
        }

        if(!(Objects.equals(input.mDataSyncPropertyName, this.mDataSyncPropertyName))) return false;

        // The property names already match, so the input's name alone decides whether the custom
        // property names must match as well.
        if (CUSTOM_PROPERTY.equals(input.mDataSyncPropertyName)
            && !Objects.equals(input.mCustomDataSyncPropertyName, this.mCustomDataSyncPropertyName)) {
            return false;
        }

        if(!(Objects.equals(input.mAllowChangeSyncPolicy, this.mAllowChangeSyncPolicy))) return false;

        return true;
    }

    public boolean getAllowChangeSyncPolicy() {
        // An unset flag means the change is allowed.
        return mAllowChangeSyncPolicy == null ? true : mAllowChangeSyncPolicy;
    }

    public String[] getApplicationNames() {
        return mApplicationNames;
    }

    public String getCustomApplicationName() {
        return mCustomApplicationName;
    }

    public String getCustomDataSyncPropertyName() {
        return mCustomDataSyncPropertyName;
    }

    public String getDataSyncPropertyName() {
        return mDataSyncPropertyName;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;

        int prime_val = 31;

        // A null or empty array skips this block. Each name is mixed in order, and the custom
        // application name is mixed in right after every CUSTOM_APP entry, so the same names in
        // another order give a different hash.
        if (this.mApplicationNames != null && this.mApplicationNames.length > 0) {
            String[] applicationNames = this.mApplicationNames;
            for (String appName : applicationNames) {
                hashCode = prime_val * hashCode + ((TextUtils.isEmpty(appName) ? 0 : appName.hashCode()));

                if (appName.equals(RcpDataSyncProfile.CUSTOM_APP)) {
                    hashCode = prime_val * hashCode + ((TextUtils.isEmpty(this.mCustomApplicationName) ? 0 : this.mCustomApplicationName.hashCode()));
                }
            }
        }

        hashCode = prime_val * hashCode + ((TextUtils.isEmpty(this.mDataSyncPropertyName) ? 0 : this.mDataSyncPropertyName.hashCode()));

        if (CUSTOM_PROPERTY.equals(this.mDataSyncPropertyName)) {
            hashCode = prime_val * hashCode + ((TextUtils.isEmpty(this.mCustomDataSyncPropertyName) ? 0 : this.mCustomDataSyncPropertyName.hashCode()));
        }

        // Null and false both add 0 here. This stays consistent because equals keeps them apart,
        // which is stricter.
        hashCode = prime_val * hashCode + (Boolean.TRUE.equals(this.mAllowChangeSyncPolicy) ? 1 : 0);

        return hashCode;
    }

    @Override
    public void maskFields() {
        // TextUtils.isEmpty leaves null and empty custom names unchanged; only text with content
        // is replaced.
        if (!TextUtils.isEmpty(mCustomApplicationName)) {
            mCustomApplicationName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mCustomDataSyncPropertyName)) {
            mCustomDataSyncPropertyName = "STRING_USED";
        }
    }

    public void setAllowChangeSyncPolicy(Boolean allowChangeSyncPolicy) {
        this.mAllowChangeSyncPolicy = allowChangeSyncPolicy;
    }

    public void setApplicationNames(String[] applicationNames) {
        this.mApplicationNames = applicationNames;
    }

    public void setCustomApplicationName(String customApplicationName) {
        this.mCustomApplicationName = customApplicationName;
    }

    public void setCustomDataSyncPropertyName(String customDataSyncPropertyName) {
        this.mCustomDataSyncPropertyName = customDataSyncPropertyName;
    }

    public void setDataSyncPropertyName(String dataSyncPropertyName) {
        this.mDataSyncPropertyName = dataSyncPropertyName;
    }
}
