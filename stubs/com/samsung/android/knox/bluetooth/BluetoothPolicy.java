// Stand-in for the Knox SDK's BluetoothPolicy: keeps each value it is set to (in values, by setter name, plus profile) and the UUID lists; calls succeed.
package com.samsung.android.knox.bluetooth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothPolicy {
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());
    public final List<String> uuidBlackList = Collections.synchronizedList(new ArrayList<>());
    public final List<String> uuidWhiteList = Collections.synchronizedList(new ArrayList<>());

    private boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    /**
     * No permission is checked and each call returns true; the SDK's BluetoothPolicy throws
     * SecurityException when the caller lacks the Knox Bluetooth permission.
     */
    public boolean activateBluetoothUUIDRestriction(boolean activate) { return set("activateBluetoothUUIDRestriction", activate); }
    public boolean addBluetoothUUIDsToBlackList(List<String> uuids) { uuidBlackList.addAll(uuids); return true; }
    public boolean addBluetoothUUIDsToWhiteList(List<String> uuids) { uuidWhiteList.addAll(uuids); return true; }
    public boolean clearBluetoothUUIDsFromBlackList() { uuidBlackList.clear(); return set("clearBluetoothUUIDsFromBlackList", true); }
    public boolean clearBluetoothUUIDsFromWhiteList() { uuidWhiteList.clear(); return set("clearBluetoothUUIDsFromWhiteList", true); }
    public boolean setDiscoverableState(boolean enable) { return set("setDiscoverableState", enable); }
    public boolean setProfileState(boolean enable, int profile) { return set("setProfileState" + profile, enable); }
}
