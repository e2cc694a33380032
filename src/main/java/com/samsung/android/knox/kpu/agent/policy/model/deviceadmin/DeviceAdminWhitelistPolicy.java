/*
 * Holds a device admin whitelist string and an enabled flag as a policy model. getAPIValue returns
 * the whitelist under either of two keys, and maskFields overwrites a non-empty whitelist with a
 * fixed marker.
 */
package com.samsung.android.knox.kpu.agent.policy.model.deviceadmin;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class DeviceAdminWhitelistPolicy implements IPolicyModel, Maskable {
    /**
     * Kept as one string exactly as set; nothing here splits or checks it.
     */
    private String mDeviceAdminWhitelist;

    /**
     * Boxed, so null means never set; isPolicyEnabled reads null as false.
     */
    private Boolean mIsPolicyEnabled;

    public static final String DO_DA_WHITE_LISTING = "doDeviceAdminWhitelist";
    public static final String PO_DA_WHITE_LISTING = "poDeviceAdminWhitelist";
    public static final String DO_DA_ISCONTROLLED_KEY = "doDeviceAdminIsControlled";
    public static final String PO_DA_ISCONTROLLED_KEY = "poDeviceAdminIsControlled";

    @Override
    public Object getAPIValue(String key) {
        Object value;
        // A switch on a String throws NullPointerException for a null key. The DO and PO whitelist
        // keys both return the same field, while the IsControlled keys and any other key return
        // null.
        switch (key) {
            case DO_DA_WHITE_LISTING:
            case PO_DA_WHITE_LISTING:
                value = mDeviceAdminWhitelist;
                break;
            default:
                value = null;
                break;
        }
        return value;
    }

    public String getDeviceAdminWhitelist() {
        return mDeviceAdminWhitelist;
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    @Override
    public void maskFields() {
        // A null or empty whitelist is left unchanged, so only a non-empty value becomes
        // "STRING_USED".
        if (!TextUtils.isEmpty(mDeviceAdminWhitelist)) {
            mDeviceAdminWhitelist = "STRING_USED";
        }
    }

    public void setDeviceAdminWhitelist(String deviceAdminWhitelist) {
        this.mDeviceAdminWhitelist = deviceAdminWhitelist;
    }

    public void setPolicyEnabled(Boolean isEnabled) {
        this.mIsPolicyEnabled = isEnabled;
    }
}
