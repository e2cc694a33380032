// Stand-in for the Knox SDK's custom SystemManager: keeps each value it is set to (in values, by setter name); calls succeed (0).
package com.samsung.android.knox.custom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemManager {
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    private int put(String key, Object value) {
        values.put(key, value);
        return 0;
    }

    public int setAudioVolume(int stream, int level) { return put("setAudioVolume" + stream, level); }
    public int setKeyboardMode(int mode) { return put("setKeyboardMode" + mode, true); }
    public int setQuickPanelButtons(int buttons) { return put("setQuickPanelButtons", buttons); }
    public int setQuickPanelEditMode(int mode) { return put("setQuickPanelEditMode", mode); }
    public int setUsbConnectionType(int type) { return put("setUsbConnectionType", type); }
    public int setForceAutoStartUpState(int state) { return put("setForceAutoStartUpState", state); }
    public int setForceAutoShutDownState(int state) { return put("setForceAutoShutDownState", state); }
    public int setNoBatteryModeState(boolean enable) { return put("setNoBatteryModeState", enable); }
    public int setHardKeyIntentState(int state) { return put("setHardKeyIntentState", state); }
    public int setHardKeyIntentState(int state, int keyCode, int reportType, int intentState) { return put("setHardKeyIntentState" + keyCode + "/" + reportType, state); }

    public int setHardKeyIntentBroadcast(boolean enable, int keyCode, String action, String packageName, boolean press, boolean release) {
        return put("setHardKeyIntentBroadcast" + keyCode, enable ? packageName : null);
    }

    public int getHardKeyIntentState(int keyCode, int reportType) {
        Object value = values.get("setHardKeyIntentState" + keyCode + "/" + reportType);
        return value == null ? 0 : (Integer) value;
    }

    public int setLockScreenShortcut(int side, String shortcut) { return put("setLockScreenShortcut" + side, shortcut); }

    public String getLockScreenShortcut(int side) {
        return (String) values.get("setLockScreenShortcut" + side);
    }

    public int setQuickPanelItems(List<Integer> items) { return put("setQuickPanelItems", new ArrayList<>(items)); }

    @SuppressWarnings("unchecked")
    public List<Integer> getQuickPanelItems() {
        Object value = values.get("setQuickPanelItems");
        return value == null ? new ArrayList<>() : new ArrayList<>((List<Integer>) value);
    }

    /**
     * Only sets a flag in values, whereas on Knox this call shuts the device down.
     */
    public void powerOff() {
        values.put("powerOff", true);
    }
}
