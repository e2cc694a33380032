// Stand-in for the Knox SDK's AdvancedRestrictionPolicy: keeps each value it is set to (in values, by setter name); calls succeed.
package com.samsung.android.knox.restriction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AdvancedRestrictionPolicy {
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    private boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public boolean allowBLE(boolean allow) { return set("allowBLE", allow); }
    public boolean allowFirmwareAutoUpdate(boolean allow) { return set("allowFirmwareAutoUpdate", allow); }
    public boolean allowIntelligenceOnlineProcessing(boolean allow) { return set("allowIntelligenceOnlineProcessing", allow); }
    public boolean allowRemoteControl(boolean allow) { return set("allowRemoteControl", allow); }
    public boolean allowWifiScanning(boolean allow) { return set("allowWifiScanning", allow); }
    public boolean setCCMode(boolean enable) { return set("setCCMode", enable); }
    public boolean setKnoxDelegationEnabled(boolean enable) { return set("setKnoxDelegationEnabled", enable); }

    /**
     * This is fixed at 0 and ignores setCCMode, whereas the Knox call reports the device's actual
     * CC mode state.
     */
    public int getCCModeState() {
        return 0;
    }

    public boolean isKnoxDelegationEnabled() {
        return Boolean.TRUE.equals(values.get("setKnoxDelegationEnabled"));
    }
}
