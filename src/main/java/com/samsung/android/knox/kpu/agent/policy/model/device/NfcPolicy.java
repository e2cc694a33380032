/*
 * Holds the NFC policy, made up of an enabled flag, whether NFC is turned on and whether the user
 * may change it. The boolean getters turn unset values into defaults, while getAPIValue returns
 * the stored Booleans, which may be null. maskFields does nothing.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class NfcPolicy implements IPolicyModel, Maskable {

    public static final String DEV_CTRL_NFC_IS_CONTROLLED = "doDevControlsNfcIsControlled",
        DEV_CTRL_NFC_TURN_ON = "doDevControlsNfcTurnOn",
        DEV_CTRL_NFC_USER_CHANGE = "doDevControlsNfcUserChange";

    private Boolean mIsPolicyEnabled;
    private Boolean mTurnOn;
    private Boolean mUserChange;

    public boolean isPolicyEnabled() {
        // A null flag reads as disabled.
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    public Object getAPIValue(String key) {
        switch (key) {
            case DEV_CTRL_NFC_TURN_ON:
                return mTurnOn;
            case DEV_CTRL_NFC_USER_CHANGE:
                return mUserChange;
            default:
                return null;
        }
    }

    public boolean getTurnOn() {
        // Unset means NFC is on.
        return mTurnOn == null ? true : mTurnOn;
    }

    public boolean getUserChange() {
        // Unset means the user may change the setting.
        return mUserChange == null ? true : mUserChange;
    }

    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        mIsPolicyEnabled = isPolicyEnabled;
    }

    public void setTurnOn(Boolean turnOn) {
        mTurnOn = turnOn;
    }

    public void setUserChange(Boolean userChange) {
        mUserChange = userChange;
    }

    @Override
    public void maskFields() {

    }
}
