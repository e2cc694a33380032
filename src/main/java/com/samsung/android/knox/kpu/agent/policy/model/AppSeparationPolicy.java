/*
 * Holds the app separation settings as one policy model: an enabled flag, an app list string and
 * the side it applies to. getAPIValue reads them back by report key, and maskFields hides the list
 * in place.
 */
package com.samsung.android.knox.kpu.agent.policy.model;

import android.text.TextUtils;

/**
 * App separation: the listed apps are kept on one side of the separation (outside or inside the
 * separated space).
 */
public class AppSeparationPolicy implements IPolicyModel, Maskable {
    public static final String APP_SEP_IS_CONTROLLED_KEY = "appSepPoliciesIsControlled";
    public static final String APP_SEP_APPS_LIST_KEY = "appSepAllowListingAppsList";
    public static final String APP_SEP_APPS_LOCATION_KEY = "appSepAllowListingAppsLocation";

    public enum APP_SEP_TYPE {
        OUTSIDE,
        INSIDE
    }

    /**
     * Boxed so that an unset flag stays null; getEnabled then reads it as false.
     */
    private Boolean mIsEnabled;
    private String mAppsList;
    private APP_SEP_TYPE mAppSeparationType;

    public boolean getEnabled() {
        return mIsEnabled == null ? false : mIsEnabled;
    }

    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }

    public String getAppsList() {
        return mAppsList;
    }

    public void setAppsList(String appsList) {
        mAppsList = appsList;
    }

    public APP_SEP_TYPE getAppSeparationType() {
        return mAppSeparationType;
    }

    public void setAppSeparationType(APP_SEP_TYPE appSeparationType) {
        mAppSeparationType = appSeparationType;
    }

    @Override
    public boolean isPolicyEnabled() {
        return getEnabled();
    }

    @Override
    public Object getAPIValue(String key) {
        // Only the list and location keys map to a field, so any other key, the controlled key
        // above included, yields null. A null key throws NullPointerException from the string
        // switch.
        switch (key) {
            case APP_SEP_APPS_LIST_KEY:
                return mAppsList;
            case APP_SEP_APPS_LOCATION_KEY:
                return mAppSeparationType;
            default:
                return null;
        }
    }

    @Override
    public void maskFields() {
        // A null or empty list is left as it is, so after masking a reader can still tell an
        // absent list from a given one.
        if (!TextUtils.isEmpty(mAppsList)) {
            mAppsList = "STRING_USED";
        }
    }
}
