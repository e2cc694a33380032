/*
 * Holds a CMFA method string and an enabled flag for one policy. getAPIValue returns the method,
 * and maskFields replaces it with a fixed marker.
 */
package com.samsung.android.knox.kpu.agent.policy.model.cmfa;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class CMFAPolicy implements IPolicyModel, Maskable {

    public static final String PO_CMFA_IS_CONTROLLED_KEY = "poCMFAIsControlled";
    public static final String PO_CMFA_METHOD = "poCMFAMethod";
    private String mCMFAMethod;
    private Boolean mIsEnabled;

    @Override
    public Object getAPIValue(String key) {
        // Only the method key has a value; the is-controlled key yields null, and a null key
        // throws NullPointerException.
        switch (key) {
            case PO_CMFA_METHOD:
                return mCMFAMethod;
            default:
                return null;
        }
    }

    public String getCMFAMethod() {
        return mCMFAMethod;
    }

    public void setCMFAMethod(String cmfaMethod) {
        this.mCMFAMethod = cmfaMethod;
    }

    @Override
    public boolean isPolicyEnabled() {
        // Null, meaning never set, counts as disabled.
        return mIsEnabled != null && mIsEnabled;
    }

    public void setIsEnabled(Boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(mCMFAMethod)) {
            mCMFAMethod = "STRING_USED";
        }
    }
}
