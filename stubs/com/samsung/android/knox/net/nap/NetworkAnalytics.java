// Stand-in for the Knox SDK's NetworkAnalytics: keeps the monitor profiles (JSON, by profile name) it is given; calls succeed (0).
package com.samsung.android.knox.net.nap;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NetworkAnalytics {
    public final Map<String, String> profiles = Collections.synchronizedMap(new LinkedHashMap<>());

    private static String profileName(String profileJson) {
        try {
            return new JSONObject(profileJson).getJSONObject("NETWORK_ANALYTICS_PARAMETERS")
                    .getJSONObject("profile_attribute").getString("profile_name");
        } catch (Exception e) {
            return profileJson;
        }
    }

    public int registerNetworkMonitorProfile(String profileJson) {
        profiles.put(profileName(profileJson), profileJson);
        return 0;
    }

    public int unregisterNetworkMonitorProfile(String profileName) {
        profiles.remove(profileName);
        return 0;
    }

    public List<String> getNetworkMonitorProfiles() {
        synchronized (profiles) {
            return new ArrayList<>(profiles.values());
        }
    }
}
