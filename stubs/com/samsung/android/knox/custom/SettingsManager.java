// Stand-in for the Knox SDK's custom SettingsManager: keeps the battery protection state and each other value it is set to
// (in values, by setter name); calls succeed (0).
package com.samsung.android.knox.custom;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SettingsManager {
    public volatile boolean protectBatteryState;
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    private int put(String key, Object value) {
        values.put(key, value);
        return 0;
    }

    // flags: CustomDeviceManager.SETTINGS_*; each hidden menu is kept under its flag
    public int setSettingsHiddenState(boolean hide, int flags) { return put("setSettingsHiddenState" + flags, hide); }
    public int setInputMethod(String inputMethodId, boolean force) { put("setInputMethodForce", force); return put("setInputMethod", inputMethodId); }
    public int setSystemLocale(String language, String country) { return put("setSystemLocale", language + "_" + country); }
    public int setMobileDataState(boolean enable) { return put("setMobileDataState", enable); }
    public int setPowerSavingMode(boolean enable, boolean limitCpu, boolean reduceBrightness) { return put("setPowerSavingMode", enable + "," + limitCpu + "," + reduceBrightness); }
    public int setBrightness(int level) { return put("setBrightness", level); }
    public int setLockscreenShortcutState(boolean enable) { return put("setLockscreenShortcutState", enable); }

    public int setProtectBatteryState(boolean enable) {
        protectBatteryState = enable;
        return 0;
    }
}
