// Stand-in for the Knox SDK's BluetoothPolicy: keeps each value it is set to (in values, by setter name, plus profile); calls succeed.
package com.samsung.android.knox.bluetooth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BluetoothPolicy {
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    private boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public boolean activateBluetoothUUIDRestriction(boolean activate) { return set("activateBluetoothUUIDRestriction", activate); }
    public boolean clearBluetoothUUIDsFromBlackList() { return set("clearBluetoothUUIDsFromBlackList", true); }
    public boolean clearBluetoothUUIDsFromWhiteList() { return set("clearBluetoothUUIDsFromWhiteList", true); }
    public boolean setDiscoverableState(boolean enable) { return set("setDiscoverableState", enable); }
    public boolean setProfileState(boolean enable, int profile) { return set("setProfileState" + profile, enable); }
}
