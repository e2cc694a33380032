/*
 * Holds call and messaging restriction settings: an enabled flag, a disclaimer text, an RCS allow
 * flag, and four PhoneRestrictionConfiguration objects for incoming and outgoing calls and SMS.
 * The accessors read unset Boolean flags as fixed defaults, while getAPIValue maps string keys to
 * the raw fields. maskFields overwrites the disclaimer and asks each configuration that is present
 * to mask itself, changing this object in place.
 */
package com.samsung.android.knox.kpu.agent.policy.model.restriction;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

/**
 * Model class for CallMsgPolicy CP
 */

public class CallMsgPolicy implements IPolicyModel, Maskable {
    /**
     * In getAPIValue, CALL_CONTROL_KEY, SMS_CONTROL_KEY and CALL_MSG_ISCONTROLLED_KEY return null,
     * and the four configurations are reached through literal keys instead.
     */
    public static final String CALL_CONTROL_KEY = "doCallControls";
    public static final String SMS_CONTROL_KEY = "doMsgControls";
    public static final String CALL_MSG_ALLOW_MSG_RCS_KEY = "doMsgAllowRCS";
    public static final String CALL_MSG_DISCLAIMER_TEXT_KEY = "doMsgDisclaimer";
    public static final String CALL_MSG_ISCONTROLLED_KEY = "doMsgIsControlled";

    private Boolean mIsPolicyEnabled;
    private String mDisclaimerText;
    private Boolean mAllowRCSMessaging;
    private PhoneRestrictionConfiguration mIncomingCallControlConfiguration;
    private PhoneRestrictionConfiguration mOutgoingCallControlConfiguration;
    private PhoneRestrictionConfiguration mIncomingSMSControlConfiguration;
    private PhoneRestrictionConfiguration mOutgoingSMSControlConfiguration;

    /**
     * Takes a primitive, so after any call mIsPolicyEnabled is non-null; it is null only before
     * the first call.
     */
    public void setPolicyEnabled(boolean policyEnabled) {
        this.mIsPolicyEnabled = policyEnabled;
    }

    @Override
    public boolean isPolicyEnabled() {
        if (mIsPolicyEnabled == null)
            return false;
        else
            return mIsPolicyEnabled;
    }

    public void setDisclaimerText(String disclaimerText) {
        this.mDisclaimerText = disclaimerText;
    }

    public String getDisclaimerText() {
        return mDisclaimerText;
    }

    public void setAllowRCSMessaging(Boolean allowRCSMessaging) {
        this.mAllowRCSMessaging = allowRCSMessaging;
    }

    /**
     * An unset RCS flag counts as allowed.
     */
    public boolean isAllowRCSMessaging() {
        if (mAllowRCSMessaging == null)
            return true;
        else
            return mAllowRCSMessaging;
    }

    public void setIncomingCallControlConfiguration(PhoneRestrictionConfiguration incomingCallControlConfiguration) {
        this.mIncomingCallControlConfiguration = incomingCallControlConfiguration;
    }

    public PhoneRestrictionConfiguration getIncomingCallControlConfiguration() {
        return mIncomingCallControlConfiguration;
    }

    public void setOutgoingCallControlConfiguration(PhoneRestrictionConfiguration outgoingCallControlConfiguration) {
        this.mOutgoingCallControlConfiguration = outgoingCallControlConfiguration;
    }

    public PhoneRestrictionConfiguration getOutgoingCallControlConfiguration() {
        return mOutgoingCallControlConfiguration;
    }

    public void setIncomingSMSControlConfiguration(PhoneRestrictionConfiguration incomingSMSControlConfiguration) {
        this.mIncomingSMSControlConfiguration = incomingSMSControlConfiguration;
    }

    public PhoneRestrictionConfiguration getIncomingSMSControlConfiguration() {
        return mIncomingSMSControlConfiguration;
    }

    public void setOutgoingSMSControlConfiguration(PhoneRestrictionConfiguration outgoingSMSControlConfiguration) {
        this.mOutgoingSMSControlConfiguration = outgoingSMSControlConfiguration;
    }

    public PhoneRestrictionConfiguration getOutgoingSMSControlConfiguration() {
        return mOutgoingSMSControlConfiguration;
    }

    /**
     * After this call, getDisclaimerText and getAPIValue return the placeholder rather than the
     * original text.
     */
    @Override
    public void maskFields() {
        // TextUtils.isEmpty is true for null and for a zero-length string, so those values stay as
        // they are. Any other text, even a single space, is replaced.
        if (!TextUtils.isEmpty(mDisclaimerText))
            mDisclaimerText = "STRING_USED";
        // Each configuration is checked for null first, since any of the four may be unset.
        if (mIncomingCallControlConfiguration != null)
            mIncomingCallControlConfiguration.maskFields();
        if (mOutgoingCallControlConfiguration != null)
            mOutgoingCallControlConfiguration.maskFields();
        if (mIncomingSMSControlConfiguration != null)
            mIncomingSMSControlConfiguration.maskFields();
        if (mOutgoingSMSControlConfiguration != null)
            mOutgoingSMSControlConfiguration.maskFields();
    }

    /**
     * A null key throws NullPointerException from the string switch, and an unknown key gives
     * null.
     */
    @Override
    public Object getAPIValue(String key) {
        switch (key) {
            case CALL_MSG_ALLOW_MSG_RCS_KEY:
                return mAllowRCSMessaging;
            case CALL_MSG_DISCLAIMER_TEXT_KEY:
                return mDisclaimerText;
            case CALL_MSG_ISCONTROLLED_KEY:
                return null;
            case CALL_CONTROL_KEY:
                return null;
            case SMS_CONTROL_KEY:
                return null;
            // These four keys are written as literals and have no constant in this class.
            case "doBlockIncomingCallRestriction":
                return mIncomingCallControlConfiguration;
            case "doBlockOutgoingCallRestriction":
                return mOutgoingCallControlConfiguration;
            case "doBlockIncomingSMSRestriction":
                return mIncomingSMSControlConfiguration;
            case "doBlockOutgoingSMSRestriction":
                return mOutgoingSMSControlConfiguration;
            default:
                return null;
        }
    }
}
