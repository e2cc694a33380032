/*
 * Holds the roaming policy, made up of an enabled flag and three tri-state settings: changing
 * voice calls, changing data roaming and turning data roaming on. getAPIValue reports the stored
 * Booleans by key and gives null when they are unset, while the getters apply defaults. maskFields
 * does nothing.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class RoamingPolicy implements IPolicyModel, Maskable {
    public static final String DEV_CTRL_ROAMING_IS_CONTROLLED = "doDevControlsDataRoamingIsControlled",
        DEV_CTRL_ROAMING_CALL_USER_CHANGE = "doDevControlsVoiceCallUserChange",
        DEV_CTRL_ROAMING_DATA_USER_CHANGE = "doDevControlsDataRoamingUserChange",
        DEV_CTRL_ROAMING_TURN_ON_DATA_ROAMING = "doDevControlsDataRoamingTurnOn";

    private Boolean mIsPolicyEnabled;
    private Boolean mCallUserChange;
    private Boolean mDataUserChange;
    private Boolean mDataTurnOn;

    public boolean isPolicyEnabled() {
        // A null flag reads as disabled.
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    /**
     * The IS_CONTROLLED key is not matched here, so it returns null like any unknown key.
     */
    public Object getAPIValue(String key) {
        switch (key) {
            case DEV_CTRL_ROAMING_CALL_USER_CHANGE:
                return mCallUserChange;
            case DEV_CTRL_ROAMING_DATA_USER_CHANGE:
                return mDataUserChange;
            case DEV_CTRL_ROAMING_TURN_ON_DATA_ROAMING:
                return mDataTurnOn;
            default:
                return null;
        }
    }

    /**
     * Reads the call field, where unset means voice changes are allowed.
     */
    public boolean getVoiceChange() {
        return mCallUserChange == null ? true : mCallUserChange;
    }

    /**
     * Unset means the user may change data roaming.
     */
    public boolean getDataChange() {
        return mDataUserChange == null ? true : mDataUserChange;
    }

    public boolean getDataTurnOn() {
        // Unlike the two change flags, unset here means data roaming stays off.
        return mDataTurnOn == null ? false : mDataTurnOn;
    }

    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        mIsPolicyEnabled = isPolicyEnabled;
    }

    /**
     * Takes a primitive and autoboxes it, so this setter can never set the field back to null.
     */
    public void setDataTurnOn(boolean dataTurnOn) {
        mDataTurnOn = dataTurnOn;
    }

    public void setDataChange(Boolean dataChange) {
        mDataUserChange = dataChange;
    }

    public void setVoiceChange(Boolean voiceChange) {
        mCallUserChange = voiceChange;
    }

    @Override
    public void maskFields() {

    }
}
