/*
 * Holds the ZTNA policy's enabled flag and its single ZTNAProfile. It exposes the profile through
 * the generic getAPIValue lookup and passes masking requests down to it.
 */
package com.samsung.android.knox.kpu.agent.policy.model.ztna;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class ZTNAPolicy implements IPolicyModel, Maskable {

    /**
     * Each key pair differs only by its do or po prefix, one for each policy target; getAPIValue
     * answers only the IsControlled pair.
     */
    public static final String DO_ZTNA_POLICY_IS_CONTROLLED_KEY = "doZTNAIsControlled";
    public static final String PO_ZTNA_POLICY_IS_CONTROLLED_KEY = "poZTNAIsControlled";

    public static final String DO_ZTNA_REGISTER_PACKAGE_NAME_KEY = "doZTNARegisterApplicationPackageName";
    public static final String PO_ZTNA_REGISTER_PACKAGE_NAME_KEY = "poZTNARegisterApplicationPackageName";

    public static final String DO_ZTNA_REGISTER_PACKAGE_SIGNATURE_KEY = "doZTNARegisterApplicationPackageSignature";
    public static final String PO_ZTNA_REGISTER_PACKAGE_SIGNATURE_KEY = "poZTNARegisterApplicationPackageSignature";

    private Boolean mIsEnabled;   // Boolean wrapper, so an absent value stays null
    private ZTNAProfile mZTNAProfile;

    /**
     * Both IsControlled keys return the same profile object; every other key, including the
     * package name and signature keys, returns null.
     */
    @Override
    public Object getAPIValue(final String key) {
        switch(key) {
            case DO_ZTNA_POLICY_IS_CONTROLLED_KEY:                      // fall through
            case PO_ZTNA_POLICY_IS_CONTROLLED_KEY:
                return getZTNAProfile();
        }
        return null;
    }

    public ZTNAProfile getZTNAProfile() {
        return mZTNAProfile;
    }

    @Override
    public boolean isPolicyEnabled() {
        // An unset flag (null) counts as disabled, which keeps a null Boolean from being unboxed.
        return mIsEnabled == null ? false : mIsEnabled;
    }

    @Override
    public void maskFields() {
        // A policy without a profile has nothing to mask, so this does nothing.
        if (null != mZTNAProfile) {
            mZTNAProfile.maskFields();
        }
    }

    public void setPolicyEnabled(Boolean enabled) {
        mIsEnabled = enabled;
    }

    public void setZTNAProfile(ZTNAProfile ztnaProfile) {
        mZTNAProfile = ztnaProfile;
    }
}
