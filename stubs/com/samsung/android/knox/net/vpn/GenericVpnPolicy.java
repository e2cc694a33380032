// Stand-in for the Knox SDK's GenericVpnPolicy: keeps the VPN profiles (JSON, by profile name) and settings it is given; calls succeed.
package com.samsung.android.knox.net.vpn;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GenericVpnPolicy {
    public final Map<String, String> profiles = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    private int put(String key, Object value) {
        values.put(key, value);
        return 0;
    }

    private static String profileName(String profileJson) {
        try {
            return new JSONObject(profileJson).getJSONObject("KNOX_VPN_PARAMETERS")
                    .getJSONObject("profile_attribute").getString("profileName");
        } catch (Exception e) {
            return profileJson;
        }
    }

    public int createVpnProfile(String profileJson) {
        profiles.put(profileName(profileJson), profileJson);
        return 0;
    }

    public int removeVpnProfile(String profileName) {
        profiles.remove(profileName);
        return 0;
    }

    public List<String> getAllVpnProfiles() {
        synchronized (profiles) {
            return new ArrayList<>(profiles.values());
        }
    }

    public int activateVpnProfile(String profileName, boolean enable) { return put("activateVpnProfile:" + profileName, enable); }
    public int addAllPackagesToVpn(String profileName) { return put("allPackages:" + profileName, true); }
    public int removeAllPackagesFromVpn(String profileName) { return put("allPackages:" + profileName, false); }
    public int addAllContainerPackagesToVpn(int containerId, String profileName) { return put("allContainerPackages:" + containerId + ":" + profileName, true); }
    public int removeAllContainerPackagesFromVpn(int containerId, String profileName) { return put("allContainerPackages:" + containerId + ":" + profileName, false); }
    public int addPackagesToVpn(String[] packages, String profileName) { return put("packages:" + profileName, packages); }
    /**
     * The packages argument is ignored and the whole list kept for the profile is cleared, whereas
     * Knox removes only the listed packages; the container variant below does the same.
     */
    public int removePackagesFromVpn(String[] packages, String profileName) { return put("packages:" + profileName, null); }
    public int addContainerPackagesToVpn(int containerId, String[] packages, String profileName) { return put("containerPackages:" + containerId + ":" + profileName, packages); }
    public int removeContainerPackagesFromVpn(int containerId, String[] packages, String profileName) { return put("containerPackages:" + containerId + ":" + profileName, null); }
    public int allowUsbTetheringOverVpn(String profileName, boolean enable, Bundle config) { return put("usbTethering:" + profileName, enable); }

    public int isUsbTetheringOverVpnEnabled(String profileName) {
        return Boolean.TRUE.equals(values.get("usbTethering:" + profileName)) ? 1 : 0;
    }

    public boolean setAutoRetryOnConnectionError(String profileName, boolean enable) {
        values.put("setAutoRetryOnConnectionError:" + profileName, enable);
        return true;
    }

    public int setNotificationDismissibleFlag(String profileName, int userId, int state) {
        values.put("setNotificationDismissibleFlag:" + profileName, state);
        return 1;
    }
}
