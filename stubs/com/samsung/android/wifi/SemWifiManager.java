// Stand-in for Samsung's SemWifiManager ("sem_wifi" service): keeps the hotspot state and configuration it is set to.
package com.samsung.android.wifi;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;

public class SemWifiManager {
    private int wifiApState = WifiManager.WIFI_AP_STATE_DISABLED;
    private SoftApConfiguration softApConfiguration;

    public int getWifiApState() {
        return wifiApState;
    }

    public boolean isWifiSharingEnabled() {
        return false;
    }

    public SoftApConfiguration getSoftApConfiguration() {
        return softApConfiguration;
    }

    /**
     * The state switches straight to enabled or disabled, without the enabling or disabling states
     * the platform passes through, and a null config keeps the previous configuration.
     */
    public boolean setWifiApEnabled(SoftApConfiguration config, boolean enabled) {
        if (config != null) {
            softApConfiguration = config;
        }
        wifiApState = enabled ? WifiManager.WIFI_AP_STATE_ENABLED : WifiManager.WIFI_AP_STATE_DISABLED;
        return true;
    }
}
