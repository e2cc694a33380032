// Stand-in for the Knox SDK's WifiPolicy: keeps each value it is set to (in values, by setter name) and the networks it adds; calls succeed.
package com.samsung.android.knox.net.wifi;

import android.net.wifi.WifiConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiPolicy {
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());
    public final List<WifiConfiguration> addedNetworks = Collections.synchronizedList(new ArrayList<>());
    private final List<String> blockedNetworks = Collections.synchronizedList(new ArrayList<>());

    private boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public boolean activateWifiSsidRestriction(boolean activate) { return set("activateWifiSsidRestriction", activate); }
    public boolean allowWifiApSettingUserModification(boolean allow) { return set("allowWifiApSettingUserModification", allow); }
    public boolean clearWifiSsidsFromBlackList() { return set("clearWifiSsidsFromBlackList", true); }
    public boolean setAutomaticConnectionToWifi(boolean enable) { return set("setAutomaticConnectionToWifi", enable); }
    public boolean setMinimumRequiredSecurity(int security) { return set("setMinimumRequiredSecurity", security); }
    public boolean setPasswordHidden(boolean hidden) { return set("setPasswordHidden", hidden); }
    public boolean setWifiStateChangeAllowed(boolean allow) { return set("setWifiStateChangeAllowed", allow); }

    public boolean isWifiSsidRestrictionActive() {
        return Boolean.TRUE.equals(values.get("activateWifiSsidRestriction"));
    }

    public List<String> getBlockedNetworks() {
        return new ArrayList<>(blockedNetworks);
    }

    public boolean removeBlockedNetwork(String ssid) {
        blockedNetworks.remove(ssid);
        return true;
    }

    public Integer addNetworkWithRandomizationState(WifiConfiguration config, boolean randomized) {
        synchronized (addedNetworks) {
            addedNetworks.add(config);
            return addedNetworks.size() - 1;
        }
    }
}
