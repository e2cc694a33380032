/*
 * Holds the battery optimization policy, made up of an enabled flag and a shutdown timer length,
 * with a ShutdownEvent enum that names three shutdown and restart events. The body of maskFields
 * is empty, so masking leaves every field as it is.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class BatteryOptimizationPolicy implements IPolicyModel, Maskable {
    public static final String DO_DEVICE_CONTROL_SHUTDOWN_IS_CONTROLLED = "doDevControlBatteryOptimizationIsControlled",
        DO_DEVICE_CONTROL_SHUTDOWN_TIMER_LENGTH = "doDevControlBatteryOptimizationTimeout";
    public static enum ShutdownEvent {
        OPEN_SHUT_DOWN,
        CLOSE_SHUT_DOWN,
        BOOT_UP_RESTART
    }

    private Boolean mIsPolicyEnabled;
    /**
     * The default 10 * 60 gives 600. Its note calls this ten minutes, so the value is counted in
     * seconds.
     */
    private int mShutDownTimerLength = 10 * 60;  // 10 mins

    public boolean isPolicyEnabled() {
        // A null flag reads as disabled.
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    public Object getAPIValue(String key) {
        switch (key) {
            case DO_DEVICE_CONTROL_SHUTDOWN_IS_CONTROLLED:
                return getShutDownTimerLength();
            default:
                return null;
        }
    }

    public int getShutDownTimerLength() {
        return mShutDownTimerLength;
    }

    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        mIsPolicyEnabled = isPolicyEnabled;
    }

    /**
     * Stores any int as given, because nothing here rejects a length of zero or a negative length.
     */
    public void setShutDownTimerLength(int length) {
        mShutDownTimerLength = length;
    }

    @Override
    public void maskFields() {

    }
}
