/*
 * Checks the Wi-Fi and advanced Wi-Fi appliers on a device-owner device. The Wi-Fi test applies
 * eight members plus a network list. It then drains the main looper and runs the scheduled
 * background work through ConsoleDevice.run to follow the network list's asynchronous licence step
 * to its failed report, and revokes afterwards. Advanced Wi-Fi values are read from a settings
 * receiver package's application restrictions through settings(). Those tests also cover the
 * defaults restored on removal and a roam trigger that is rejected.
 */
package kpu.task;

import static kpu.owner.PolicyUpdates.apply;
import static kpu.owner.PolicyUpdates.assertReport;
import static kpu.owner.PolicyUpdates.keyReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.appconfig.ApplicationRestrictionsManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.net.wifi.WifiPolicy;

import kpu.owner.PolicyUpdates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

/** Wi-Fi (PolicyApplier kind 14) and advanced Wi-Fi (kind 13) applied and revoked through PolicyManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class WifiPolicyTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts the harness with the single Wi-Fi value.
        PolicyUpdates.start("KNOX_WIFI");
    }

    @Test
    public void wifi() throws Exception {
        WifiPolicy wifi = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getWifiPolicy();
        // The block string Cafe,Guest is split on the comma into a two-entry SSID blacklist, which
        // also activates SSID restriction. The hotspot members set the access point SSID and a
        // security type, and the network list holds one WPA network named Corp.
        apply("\"doDevControls\": {\"doDevControlsWifi\": {\"doDevControlsWifiIsControlled\": true,"
                        + " \"doDevControlsWifiMinimumSecurity\": \"WPA\", \"doDevControlsWifiAutomaticConnection\": false,"
                        + " \"doDevControlsWifiStateChange\": false, \"doDevControlsWifiHotspotBlock\": true,"
                        + " \"doDevControlsWifiHotspotSsid\": \"Team\", \"doDevControlsWifiHotspotPassword\": \"hotspot-secret\","
                        + " \"doDevControlsWifiBlockNetworkConnection\": \"Cafe,Guest\", \"doDevControlWifiConfiguration\": true}}",
                "\"profileDevControlsWifiConfigs\": [{\"profileDevControlsWifiConfigNetworkName\": \"Corp\","
                        + " \"profileDevControlsWifiConfigSecurityType\": \"WPA\", \"profileDevControlsWifiConfigPassword\": \"corp-secret\"}]");
        // The minimum security given as WPA is stored as an int code; removal later sets it to 0.
        assertEquals(2, wifi.values.get("setMinimumRequiredSecurity"));
        assertEquals(false, wifi.values.get("setAutomaticConnectionToWifi"));
        assertEquals(false, wifi.values.get("setWifiStateChangeAllowed"));
        assertEquals(false, wifi.values.get("allowOpenWifiAp"));
        assertEquals("Team", wifi.values.get("wifiApSsid"));
        assertEquals("WPA2_PSK", wifi.values.get("wifiApSecurity"));
        assertEquals(Arrays.asList("Cafe", "Guest"), wifi.ssidBlackList);
        assertEquals(true, wifi.values.get("activateWifiSsidRestriction"));
        for (String key : new String[] {"doDevControlsWifiMinimumSecurity", "doDevControlsWifiStateChange", "doDevControlsWifiHotspotSsid",
                "doDevControlsWifiBlockNetworkConnection"}) {
            assertReport("WIFI_POLICY_CATEGORY", key, true, "Applied ");
        }
        // the networks wait for the agent's own licence, which the device refuses: nothing is added and the report says so
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifi.addedNetworks.isEmpty());
        // The status is failed. The message is checked only at its front, for code 13008, and at
        // its end, for the licence failure text.
        KeyReport configuration = keyReport("WIFI_POLICY_CATEGORY", "doDevControlWifiConfiguration");
        assertFalse(configuration.getPolicyStatus());
        assertTrue(configuration.getMessage(), configuration.getMessage().startsWith("[13008] ")
                && configuration.getMessage().endsWith(" License activation failed."));
        // the flow waits for the licence outcome only until the delayed licence work has run
        assertTrue(PolicyPreferences.getInstance().getAsyncCallbackTracker().contains("WIFI_CONFIG_ACTIVATE_LICENSE_ASYNC_CALLBACK_TAG"));
        // Runs the delayed work with the two given durations. Afterwards no async callback tag
        // remains, so the flow no longer waits on the licence.
        ConsoleDevice.run(RuntimeEnvironment.getApplication(), Duration.ofSeconds(10), Duration.ofSeconds(30));
        assertTrue(PolicyPreferences.getInstance().getAsyncCallbackTracker().isEmpty());

        // Revocation restores each setting to its permissive value and empties the SSID blacklist
        // in place; the hotspot SSID is not rechecked.
        apply("", "");
        assertEquals(0, wifi.values.get("setMinimumRequiredSecurity"));
        assertEquals(true, wifi.values.get("setAutomaticConnectionToWifi"));
        assertEquals(true, wifi.values.get("setWifiStateChangeAllowed"));
        assertEquals(true, wifi.values.get("allowOpenWifiAp"));
        assertTrue(wifi.ssidBlackList.isEmpty());
        assertEquals(false, wifi.values.get("activateWifiSsidRestriction"));
        for (String key : new String[] {"doDevControlsWifiMinimumSecurity", "doDevControlsWifiStateChange",
                "doDevControlsWifiBlockNetworkConnection", "doDevControlWifiConfiguration"}) {
            assertReport("WIFI_POLICY_CATEGORY", key, true, "Removed ");
        }
    }

    @Test
    public void advancedWifi() throws Exception {
        // The area sets only IsControlled. The roam values come from the profile-level
        // configuration list, and success or failure is reported under the IsControlled key.
        apply("\"doDevControls\": {\"doDevControlsAdvancedWifi\": {\"doDevControlsAdvancedWifiIsControlled\": true}}",
                "\"profileDevControlsAdvancedWifiConfigurations\": [{\"profileDevControlsAdvancedWifiName\": \"Corp\","
                        + " \"profileDevControlsAdvancedWifiRoamTrigger\": -70, \"profileDevControlsAdvancedWifiRoamDelta\": 20,"
                        + " \"profileDevControlsAdvancedWifiRoamScanPeriod\": 30, \"profileDevControlsAdvancedWifiDisableNetworkBlacklisting\": true}]");
        // Each configured network becomes a Bundle in the wificonfiguration array; index 0 is
        // Corp, the only network listed.
        Bundle corp = (Bundle) settings().getParcelableArray("wificonfiguration")[0];
        assertEquals("Corp", corp.getString("networkname"));
        assertEquals(-70, corp.getInt("roamtrigger"));
        assertEquals(20, corp.getInt("roamdelta"));
        assertFalse(corp.getBoolean("noNetworkDisable"));
        assertReport("ADVANCED_WIFI_CATEGORY", "doDevControlsAdvancedWifiIsControlled", true, "Applied ");

        // Removal keeps the network's entry but puts roamtrigger and roamdelta back to -75 and 10.
        apply("", "");
        corp = (Bundle) settings().getParcelableArray("wificonfiguration")[0];
        assertEquals(-75, corp.getInt("roamtrigger"));
        assertEquals(10, corp.getInt("roamdelta"));
        assertReport("ADVANCED_WIFI_CATEGORY", "doDevControlsAdvancedWifiIsControlled", true, "Removed ");
    }

    @Test
    public void advancedWifiRoamTriggerOutOfRange() throws Exception {
        // The same network with a roam trigger of -40 is rejected. No configuration array is
        // written, and the report names the error and the network after the [23000] code.
        apply("\"doDevControls\": {\"doDevControlsAdvancedWifi\": {\"doDevControlsAdvancedWifiIsControlled\": true}}",
                "\"profileDevControlsAdvancedWifiConfigurations\": [{\"profileDevControlsAdvancedWifiName\": \"Corp\","
                        + " \"profileDevControlsAdvancedWifiRoamTrigger\": -40, \"profileDevControlsAdvancedWifiRoamDelta\": 20,"
                        + " \"profileDevControlsAdvancedWifiRoamScanPeriod\": 30}]");
        assertNull(settings().getParcelableArray("wificonfiguration"));
        KeyReport report = keyReport("ADVANCED_WIFI_CATEGORY", "doDevControlsAdvancedWifiIsControlled");
        assertFalse(report.getPolicyStatus());
        assertTrue(report.getMessage(), report.getMessage().startsWith("[23000] ") && report.getMessage().endsWith(" ERROR_INVALID_ROAM_TRIGGER : Corp"));
    }

    /**
     * Reads the application restrictions of the settings receiver package for user 0, where the
     * advanced Wi-Fi configuration is stored.
     */
    private static Bundle settings() {
        return ApplicationRestrictionsManager.getInstance(RuntimeEnvironment.getApplication())
                .getApplicationRestrictions("com.samsung.android.SettingsReceiver", 0);
    }
}
