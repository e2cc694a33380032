// Stand-in for the Knox SDK's RoamingPolicy: keeps each value it is set to (in values, by setter name); calls succeed.
package com.samsung.android.knox.restriction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RoamingPolicy {
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    private boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public boolean setRoamingData(boolean enable) { return set("setRoamingData", enable); }
    public boolean setRoamingDataChangeAllowed(boolean allow) { return set("setRoamingDataChangeAllowed", allow); }
    public boolean setRoamingVoiceCallsChangeAllowed(boolean allow) { return set("setRoamingVoiceCallsChangeAllowed", allow); }
}
