// Stand-in for the Knox SDK's WifiPolicy: keeps each value it is set to (in values, by setter name), the networks it adds and the SSID black list; calls succeed.
package com.samsung.android.knox.net.wifi;

import android.net.wifi.WifiConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each public collection and values map here is a record for tests to read, with no counterpart in
 * the Knox class; keys in values are the setter names, except that setWifiApSetting stores three
 * keys: wifiApSsid, wifiApSecurity and wifiApPassword.
 */
public class WifiPolicy {
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());
    public final List<WifiConfiguration> addedNetworks = Collections.synchronizedList(new ArrayList<>());
    private final List<String> blockedNetworks = Collections.synchronizedList(new ArrayList<>());
    public final List<String> ssidBlackList = Collections.synchronizedList(new ArrayList<>());

    private boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public boolean activateWifiSsidRestriction(boolean activate) { return set("activateWifiSsidRestriction", activate); }
    public boolean allowWifiApSettingUserModification(boolean allow) { return set("allowWifiApSettingUserModification", allow); }
    public boolean addWifiSsidsToBlackList(List<String> ssids) { ssidBlackList.addAll(ssids); return true; }
    public boolean allowOpenWifiAp(boolean allow) { return set("allowOpenWifiAp", allow); }
    public boolean clearWifiSsidsFromBlackList() { ssidBlackList.clear(); return set("clearWifiSsidsFromBlackList", true); }
    public boolean setAutomaticConnectionToWifi(boolean enable) { return set("setAutomaticConnectionToWifi", enable); }
    public boolean setMinimumRequiredSecurity(int security) { return set("setMinimumRequiredSecurity", security); }
    public boolean setPasswordHidden(boolean hidden) { return set("setPasswordHidden", hidden); }
    public boolean setWifiStateChangeAllowed(boolean allow) { return set("setWifiStateChangeAllowed", allow); }
    public boolean setWifiApSetting(String ssid, String security, String password) {
        set("wifiApSsid", ssid);
        set("wifiApSecurity", security);
        return set("wifiApPassword", password);
    }

    public boolean isWifiSsidRestrictionActive() {
        return Boolean.TRUE.equals(values.get("activateWifiSsidRestriction"));
    }

    /**
     * Nothing in this stub ever adds to blockedNetworks, so this list is always empty, whatever
     * networks the policy blocks.
     */
    public List<String> getBlockedNetworks() {
        return new ArrayList<>(blockedNetworks);
    }

    public boolean removeBlockedNetwork(String ssid) {
        blockedNetworks.remove(ssid);
        return true;
    }

    public boolean removeNetworkConfiguration(String ssid) {
        synchronized (addedNetworks) {
            addedNetworks.removeIf(config -> ssid.equals(config.SSID) || ("\"" + ssid + "\"").equals(config.SSID));
        }
        return true;
    }

    /**
     * The randomized flag is ignored, and the returned id is just the config's index in
     * addedNetworks (0 for the first add).
     */
    public Integer addNetworkWithRandomizationState(WifiConfiguration config, boolean randomized) {
        synchronized (addedNetworks) {
            addedNetworks.add(config);
            return addedNetworks.size() - 1;
        }
    }
}
