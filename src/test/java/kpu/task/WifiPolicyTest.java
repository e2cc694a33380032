package kpu.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.appconfig.ApplicationRestrictionsManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.net.wifi.WifiPolicy;

import kpu.owner.PolicyManager;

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
    private KPUConfigurations previous;
    private int transaction;

    @Before
    public void setUp() {
        PolicyPreferences.instance = null;
        previous = new KPUConfigurations();
        // the console's agent holds the Knox Wi-Fi permission; KPU itself holds no premium licence
        PackageInfo agent = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(ConsoleDevice.AGENT_PACKAGE);
        agent.requestedPermissions = new String[] {"com.samsung.android.knox.permission.KNOX_WIFI"};
        agent.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
    }

    @Test
    public void wifi() throws Exception {
        WifiPolicy wifi = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getWifiPolicy();
        apply("\"doDevControls\": {\"doDevControlsWifi\": {\"doDevControlsWifiIsControlled\": true,"
                        + " \"doDevControlsWifiMinimumSecurity\": \"WPA\", \"doDevControlsWifiAutomaticConnection\": false,"
                        + " \"doDevControlsWifiStateChange\": false, \"doDevControlsWifiHotspotBlock\": true,"
                        + " \"doDevControlsWifiHotspotSsid\": \"Team\", \"doDevControlsWifiHotspotPassword\": \"hotspot-secret\","
                        + " \"doDevControlsWifiBlockNetworkConnection\": \"Cafe,Guest\", \"doDevControlWifiConfiguration\": true}}",
                "\"profileDevControlsWifiConfigs\": [{\"profileDevControlsWifiConfigNetworkName\": \"Corp\","
                        + " \"profileDevControlsWifiConfigSecurityType\": \"WPA\", \"profileDevControlsWifiConfigPassword\": \"corp-secret\"}]");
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
            assertApplied("WIFI_POLICY_CATEGORY", key);
        }
        // the networks wait for the agent's own licence, which the device refuses: nothing is added and the report says so
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifi.addedNetworks.isEmpty());
        KeyReport configuration = key("WIFI_POLICY_CATEGORY", "doDevControlWifiConfiguration");
        assertFalse(configuration.getPolicyStatus());
        assertTrue(configuration.getMessage(), configuration.getMessage().startsWith("[13008] ")
                && configuration.getMessage().endsWith(" License activation failed."));
        // the flow waits for the licence outcome only until the delayed licence work has run
        assertTrue(PolicyPreferences.getInstance().getAsyncCallbackTracker().contains("WIFI_CONFIG_ACTIVATE_LICENSE_ASYNC_CALLBACK_TAG"));
        ConsoleDevice.run(RuntimeEnvironment.getApplication(), Duration.ofSeconds(10), Duration.ofSeconds(30));
        assertTrue(PolicyPreferences.getInstance().getAsyncCallbackTracker().isEmpty());

        apply("", "");
        assertEquals(0, wifi.values.get("setMinimumRequiredSecurity"));
        assertEquals(true, wifi.values.get("setAutomaticConnectionToWifi"));
        assertEquals(true, wifi.values.get("setWifiStateChangeAllowed"));
        assertEquals(true, wifi.values.get("allowOpenWifiAp"));
        assertTrue(wifi.ssidBlackList.isEmpty());
        assertEquals(false, wifi.values.get("activateWifiSsidRestriction"));
        for (String key : new String[] {"doDevControlsWifiMinimumSecurity", "doDevControlsWifiStateChange",
                "doDevControlsWifiBlockNetworkConnection", "doDevControlWifiConfiguration"}) {
            assertRevoked("WIFI_POLICY_CATEGORY", key);
        }
    }

    @Test
    public void advancedWifi() throws Exception {
        apply("\"doDevControls\": {\"doDevControlsAdvancedWifi\": {\"doDevControlsAdvancedWifiIsControlled\": true}}",
                "\"profileDevControlsAdvancedWifiConfigurations\": [{\"profileDevControlsAdvancedWifiName\": \"Corp\","
                        + " \"profileDevControlsAdvancedWifiRoamTrigger\": -70, \"profileDevControlsAdvancedWifiRoamDelta\": 20,"
                        + " \"profileDevControlsAdvancedWifiRoamScanPeriod\": 30, \"profileDevControlsAdvancedWifiDisableNetworkBlacklisting\": true}]");
        Bundle corp = (Bundle) settings().getParcelableArray("wificonfiguration")[0];
        assertEquals("Corp", corp.getString("networkname"));
        assertEquals(-70, corp.getInt("roamtrigger"));
        assertEquals(20, corp.getInt("roamdelta"));
        assertFalse(corp.getBoolean("noNetworkDisable"));
        assertApplied("ADVANCED_WIFI_CATEGORY", "doDevControlsAdvancedWifiIsControlled");

        apply("", "");
        corp = (Bundle) settings().getParcelableArray("wificonfiguration")[0];
        assertEquals(-75, corp.getInt("roamtrigger"));
        assertEquals(10, corp.getInt("roamdelta"));
        assertRevoked("ADVANCED_WIFI_CATEGORY", "doDevControlsAdvancedWifiIsControlled");
    }

    @Test
    public void advancedWifiRoamTriggerOutOfRange() throws Exception {
        apply("\"doDevControls\": {\"doDevControlsAdvancedWifi\": {\"doDevControlsAdvancedWifiIsControlled\": true}}",
                "\"profileDevControlsAdvancedWifiConfigurations\": [{\"profileDevControlsAdvancedWifiName\": \"Corp\","
                        + " \"profileDevControlsAdvancedWifiRoamTrigger\": -40, \"profileDevControlsAdvancedWifiRoamDelta\": 20,"
                        + " \"profileDevControlsAdvancedWifiRoamScanPeriod\": 30}]");
        assertNull(settings().getParcelableArray("wificonfiguration"));
        KeyReport report = key("ADVANCED_WIFI_CATEGORY", "doDevControlsAdvancedWifiIsControlled");
        assertFalse(report.getPolicyStatus());
        assertTrue(report.getMessage(), report.getMessage().startsWith("[23000] ") && report.getMessage().endsWith(" ERROR_INVALID_ROAM_TRIGGER : Corp"));
    }

    private static Bundle settings() {
        return ApplicationRestrictionsManager.getInstance(RuntimeEnvironment.getApplication())
                .getApplicationRestrictions("com.samsung.android.SettingsReceiver", 0);
    }

    /** Parses a console configuration as the flow does after the licence step and hands it to PolicyManager. */
    private void apply(String doPolicies, String profiles) throws Exception {
        String json = "{\"profileName\": \"Wi-Fi\", \"profileId\": \"p1\", \"transactionTs\": \"" + (++transaction) + "\","
                + (profiles.isEmpty() ? "" : profiles + ",")
                + " \"doPolicies\": {\"doPoliciesIsControlled\": true" + (doPolicies.isEmpty() ? "" : ", " + doPolicies) + "}}";
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(json));
        assertNotNull(config);
        PolicyManager.updatePolicies(config, previous);
        // the flow keeps the configuration as JSON for the next comparison
        previous = GsonProvider.gson.fromJson(GsonProvider.gson.toJson(config), KPUConfigurations.class);
    }

    private static KeyReport key(String category, String key) {
        return ReportManager.getInstance().getReportWithCategory(category).getKeyReport(key);
    }

    private static void assertApplied(String category, String key) {
        KeyReport report = key(category, key);
        assertTrue(key + ": " + report.getMessage(), report.getPolicyStatus() && report.getMessage().startsWith("Applied "));
    }

    private static void assertRevoked(String category, String key) {
        KeyReport report = key(category, key);
        assertTrue(key + ": " + report.getMessage(), report.getPolicyStatus() && report.getMessage().startsWith("Removed "));
    }
}
