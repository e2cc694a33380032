// Stand-in for the Knox SDK's custom SettingsManager: keeps the battery protection state; calls succeed (0).
package com.samsung.android.knox.custom;

public class SettingsManager {
    public volatile boolean protectBatteryState;

    public int setProtectBatteryState(boolean enable) {
        protectBatteryState = enable;
        return 0;
    }
}
