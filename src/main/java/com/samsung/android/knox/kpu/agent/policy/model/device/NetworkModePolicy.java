/*
 * Holds the network mode policy, made up of an enabled flag and a numeric mode type. getAPIValue
 * returns the type for the type key, boxed as a Long, and maskFields is empty, so masking changes
 * nothing.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class NetworkModePolicy implements IPolicyModel, Maskable {
    public static final String DEV_CTRL_NETWORK_MODE_IS_CONTROLLED = "doDevControlsNetworkModeIsControlled",
        DEV_CTRL_NETWORK_MODE_TYPE = "doDevControlsNetworkModeType";

    private Boolean mIsPolicyEnabled;
    /**
     * Zero is the value when no type has been set, and this class gives the number no further
     * meaning.
     */
    private long mNetworkModeType = 0;

    public boolean isPolicyEnabled() {
        // A null flag reads as disabled.
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    public Object getAPIValue(String key) {
        switch (key) {
            case DEV_CTRL_NETWORK_MODE_TYPE:
                return getNetworkModeType();
            default:
                return null;
        }
    }

    public long getNetworkModeType() {
        return mNetworkModeType;
    }

    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        mIsPolicyEnabled = isPolicyEnabled;
    }

    public void setNetworkModeType(long type) {
        mNetworkModeType = type;
    }

    @Override
    public void maskFields() {

    }
}
