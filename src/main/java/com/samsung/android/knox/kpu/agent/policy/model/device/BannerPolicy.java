/*
 * Holds the banner policy, made up of an enabled flag and the banner text. getAPIValue reads both
 * by key, and maskFields replaces the text.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class BannerPolicy implements IPolicyModel, Maskable {

    public static final String DEV_CTRL_BANNER_IS_CONTROLLED = "doDevControlsBannerIsControlled",
        DEV_CTRL_BANNER_MESSAGE = "doDevControlsBannerMessage";

    private Boolean mIsPolicyEnabled;
    /**
     * Starts empty, so a banner that was never configured has no text and maskFields leaves it
     * alone.
     */
    private String mBannerMsg = "";

    public boolean isPolicyEnabled() {
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    public Object getAPIValue(String key) {
        switch (key) {
            case DEV_CTRL_BANNER_IS_CONTROLLED:
                // Unlike isPolicyEnabled, this returns the Boolean as stored, which may be null.
                return mIsPolicyEnabled;
            case DEV_CTRL_BANNER_MESSAGE:
                return mBannerMsg;
            default:
                return null;
        }
    }

    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        mIsPolicyEnabled = isPolicyEnabled;
    }

    public String getBannerMessage() {
        return mBannerMsg;
    }

    public void setBannerMessage(String message) {
        mBannerMsg = message;
    }

    @Override
    public void maskFields() {
        // TextUtils.isEmpty is true for both null and empty text, so only a real message is
        // swapped for the placeholder, and null stays null.
        if (!TextUtils.isEmpty(mBannerMsg)) {
            mBannerMsg = "STRING_USED";
        }
    }
}
