/*
 * Holds date and time settings: an NTP server config object, a nullable allow-change flag and an
 * enabled flag. getAPIValue hands out the raw stored values, and maskFields passes masking down to
 * the NTP config.
 */
package com.samsung.android.knox.kpu.agent.policy.model.datetime;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class DateTimePolicy implements IPolicyModel, Maskable {
    public static final String DO_DATE_TIME_NTP_SERVER_KEY = "doDateTimeNTPServer";
    public static final String DO_DATE_TIME_IS_CONTROLLED_KEY = "doDateTimeChangePolicyIsControlled";
    public static final String DO_DATE_TIME_CHANGE_IS_ALLOWED_KEY = "doDateTimeChangeIsAllowed";
    private DateTimeNTPServerConfig mNTPServerConfig;
    private Boolean mAllowDateTimeChange;
    private Boolean mIsEnabled;

    @Override
    public Object getAPIValue(String key) {
        // The is-controlled key is not mapped and yields null. The allow-change key returns the
        // raw Boolean, which may be null where getAllowDateTimeChange reports true.
        switch (key) {
            case DO_DATE_TIME_NTP_SERVER_KEY:
                return mNTPServerConfig;
            case DO_DATE_TIME_CHANGE_IS_ALLOWED_KEY:
                return mAllowDateTimeChange;
            default:
                return null;
        }
    }

    public DateTimeNTPServerConfig getNTPServerConfig() {
        return mNTPServerConfig;
    }

    public void setNTPServerConfig(DateTimeNTPServerConfig config) {
        mNTPServerConfig = config;
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsEnabled != null && mIsEnabled;
    }

    public void setPolicyEnabled(Boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    /**
     * Unset means allowed: null returns true.
     */
    public boolean getAllowDateTimeChange() {
        return mAllowDateTimeChange == null || mAllowDateTimeChange;
    }

    public void setAllowDateTimeChange(Boolean allowDateTimeChange) {
        mAllowDateTimeChange = allowDateTimeChange;
    }

    @Override
    public void maskFields() {
        // A null config has nothing to mask and is skipped.
        if (mNTPServerConfig != null) {
            mNTPServerConfig.maskFields();
        }
    }
}
