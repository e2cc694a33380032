/*
 * Holds one DeX policy: a package-disable list, connection and network-enforcement flags, and an
 * optional nested DexCustomizationProfile. The Boolean flags are boxed so that an unset value
 * stays null. The is-getters turn null into a default, while getAPIValue returns the raw field,
 * null included. maskFields overwrites the package list and passes the call on to the nested
 * profile, changing this object in place.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dex;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class BribeRex implements IPolicyModel, Maskable {

    /**
     * Nested profile; maskFields forwards to it only when it is non-null.
     */
    private DexCustomizationProfile mDexCustomProfile;
    private String mDisablePackagesList;
    private Boolean mDexConnectionEnabled;
    private Boolean mIsPolicyEnabled;
    private Boolean mIsDexCustomizationEnabled;
    private Boolean mEnforceEthernet;
    private Boolean mEnforceVMac;

    public static final String DEX_ISCONTROLLED_KEY = "doDexIsControlled";
    public static final String DEX_DISABLE_PACKAGES_KEY = "doDexDisablePackages";
    public static final String DEX_IS_CUSTOMIZED_KEY ="doDexIsCustomized";
    public static final String DEX_CUSTOMIZATION_PROFILE_KEY = "profileDexCustomization";
    public static final String DEX_ALLOW_CONNECTION_KEY = "doDexAllowConnection";
    public static final String DEX_CONTROLS_KEY = "doDexControls";
    public static final String DEX_ENFORCE_ETHERNET_KEY = "doDexEnforceEthernet";
    public static final String DEX_ENFORCE_VIRTUALMAC_KEY = "doDexEnforcevMAC";

    public String getDisablePackagesList() {
        return mDisablePackagesList;
    }

    public void setDisablePackagesList(String mDisablePackagesList) {
        this.mDisablePackagesList = mDisablePackagesList;
    }

    public DexCustomizationProfile getDexCustomProfile() {
        return mDexCustomProfile;
    }

    public void setDexCustomProfile(DexCustomizationProfile customProfile) {
        this.mDexCustomProfile = customProfile;
    }

    @Override
    public boolean isPolicyEnabled() {
        // An unset policy flag reads as disabled.
        return (mIsPolicyEnabled == null) ? false : mIsPolicyEnabled;
    }

    public void setPolicyEnabled(Boolean enabled) {
        this.mIsPolicyEnabled = enabled;
    }

    @Override
    public void maskFields() {
        // TextUtils.isEmpty is true for both null and "", so those are left as they are; any other
        // value, even a single space, becomes "STRING_USED".
        if (!TextUtils.isEmpty(mDisablePackagesList)) {
            mDisablePackagesList = "STRING_USED";
        }
        if (mDexCustomProfile != null) {
            mDexCustomProfile.maskFields();
        }
    }

    @Override
    public Object getAPIValue(String key) {
        Object apiValue = null;
        // Switching on a String throws NullPointerException when key is null. Only four keys are
        // cases. Any other key, including DEX_ISCONTROLLED_KEY, DEX_IS_CUSTOMIZED_KEY,
        // DEX_CUSTOMIZATION_PROFILE_KEY and DEX_CONTROLS_KEY, matches nothing and returns null.
        switch (key) {
            case DEX_DISABLE_PACKAGES_KEY:
                apiValue = mDisablePackagesList;
                break;
            case DEX_ALLOW_CONNECTION_KEY:
                apiValue = mDexConnectionEnabled;
                break;
            case DEX_ENFORCE_ETHERNET_KEY:
                apiValue = mEnforceEthernet;
                break;
            case DEX_ENFORCE_VIRTUALMAC_KEY:
                apiValue = mEnforceVMac;
                break;
        }
        return apiValue;
    }

    public boolean isDexCustomizationEnabled() {
        return (mIsDexCustomizationEnabled == null) ? false : mIsDexCustomizationEnabled;
    }

    public void setDexCustomizationEnabled(Boolean enabled) {
        mIsDexCustomizationEnabled = enabled;
    }

    public boolean isDexConnectionEnabled() {
        // Unlike the other flags, an unset connection flag reads as allowed: null gives true here,
        // while getAPIValue(DEX_ALLOW_CONNECTION_KEY) still returns null.
        return ( mDexConnectionEnabled == null) ? true : mDexConnectionEnabled;
    }

    public void setDexConnectionEnabled(Boolean enabled) {
        mDexConnectionEnabled = enabled;
    }

    public boolean isEnforceEthernet() {
        return (mEnforceEthernet == null) ? false : mEnforceEthernet;
    }

    public void setEnforceEthernet(Boolean enforce) {
        mEnforceEthernet = enforce;
    }

    public boolean isEnforceVMac() {
        return (mEnforceVMac == null) ? false : mEnforceVMac;
    }

    public void setEnforceVMac(Boolean enforce) {
        mEnforceVMac = enforce;
    }
}
