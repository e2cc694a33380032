/*
 * Holds a client certificate policy's exempt-package string and an enabled flag. getAPIValue
 * exposes the string under both exempt-package keys, and maskFields replaces it with a fixed
 * marker.
 */
package com.samsung.android.knox.kpu.agent.policy.model.clientcertificate;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class ClientCertificateManagementPolicy implements IPolicyModel, Maskable {
    public static final String DO_CLIENT_CERTIFICATE_POLICY_IS_CONTROLLED = "doClientCertificatePolicyIsControlled";
    public static final String DO_CLIENT_CERTIFICATE_POLICY_EXEMPT_PACKAGES = "doClientCertificatePolicyExemptPackages";
    public static final String PO_CLIENT_CERTIFICATE_POLICY_IS_CONTROLLED = "poClientCertificatePolicyIsControlled";
    public static final String PO_CLIENT_CERTIFICATE_POLICY_EXEMPT_PACKAGES = "poClientCertificatePolicyExemptPackages";

    private String mExemptPackages;
    /**
     * Null until setPolicyEnabled is called; isPolicyEnabled reads null as false.
     */
    private Boolean mIsPolicyEnabled;

    @Override
    public Object getAPIValue(String key) {
        // The DO and PO exempt-package keys both map to the one field. The is-controlled keys fall
        // to the default and yield null, and a null key throws NullPointerException.
        switch (key) {
            case DO_CLIENT_CERTIFICATE_POLICY_EXEMPT_PACKAGES:
            case PO_CLIENT_CERTIFICATE_POLICY_EXEMPT_PACKAGES:
                return mExemptPackages;
            default:
                return null;
        }
    }

    public String getExemptPackages() {
        return mExemptPackages;
    }

    public void setExemptPackages(String mExemptPackages) {
        this.mExemptPackages = mExemptPackages;
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsPolicyEnabled !=null ? mIsPolicyEnabled: false;
    }

    public void setPolicyEnabled(Boolean policyEnabled) {
        mIsPolicyEnabled = policyEnabled;
    }

    @Override
    public void maskFields() {
        // Null and "" are kept as they are, so the masked model still shows whether packages were
        // given.
        if(!TextUtils.isEmpty(mExemptPackages)){
            mExemptPackages = "STRING_USED";
        }
    }
}
