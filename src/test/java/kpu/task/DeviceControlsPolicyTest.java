package kpu.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.appconfig.ApplicationRestrictionsManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.net.apn.ApnSettings;

import kpu.owner.PolicyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Map;

/**
 * The device-control kinds of PolicyApplier (APN, banner, Bluetooth, NFC, roaming, date-time) applied from a console
 * configuration through PolicyManager, then revoked by a configuration without the area.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class DeviceControlsPolicyTest {
    private EnterpriseDeviceManager device;
    private KPUConfigurations previous;
    private int transaction;

    @Before
    public void setUp() {
        PolicyPreferences.instance = null;
        device = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication());
        previous = new KPUConfigurations();
        // the console's agent holds the Knox permissions it was granted
        PackageInfo agent = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(ConsoleDevice.AGENT_PACKAGE);
        agent.requestedPermissions = new String[] {"com.samsung.android.knox.permission.KNOX_BLUETOOTH"};
        agent.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
    }

    @Test
    public void apn() throws Exception {
        apply("\"doDevControls\": {\"doDevControlsApnPolicy\": {\"doDevControlsApnIsControlled\": true,"
                        + " \"doDevControlsApnConfigNames\": \"work\", \"doDevControlsApnAllowChange\": false}}",
                "\"configApns\": [{\"configApnName\": \"work\", \"configApnApn\": \"work.example\", \"configApnMcc\": \"310\","
                        + " \"configApnMnc\": \"260\", \"configApnPreferred\": true},"
                        + " {\"configApnName\": \"other\", \"configApnApn\": \"other.example\"}]");
        Map<Long, ApnSettings> apns = device.getApnSettingsPolicy().apns;
        assertEquals(1, apns.size());
        ApnSettings work = apns.values().iterator().next();
        assertEquals("work.example", work.apn);
        assertEquals(work.id, device.getApnSettingsPolicy().preferredApnId);
        Bundle telephonyUi = ApplicationRestrictionsManager.getInstance(RuntimeEnvironment.getApplication())
                .getApplicationRestrictions("com.samsung.android.app.telephonyui", 0);
        assertTrue(telephonyUi.getBundle("telephonyui_access_point_names_menu").getBoolean("grayout"));
        assertApplied("APN_SETTINGS_CATEGORY", "configApns");
        assertApplied("APN_SETTINGS_CATEGORY", "doDevControlsApnAllowChange");

        apply("", "");
        assertTrue(apns.isEmpty());
        assertNull(ApplicationRestrictionsManager.getInstance(RuntimeEnvironment.getApplication())
                .getApplicationRestrictions("com.samsung.android.app.telephonyui", 0).getBundle("telephonyui_access_point_names_menu"));
        assertRevoked("APN_SETTINGS_CATEGORY", "configApns");
        assertRevoked("APN_SETTINGS_CATEGORY", "doDevControlsApnAllowChange");
    }

    @Test
    public void banner() throws Exception {
        apply("\"doDevControls\": {\"doDevControlsBanner\": {\"doDevControlsBannerIsControlled\": true,"
                + " \"doDevControlsBannerMessage\": \"Company device\"}}", "");
        assertEquals(true, device.getBootBanner().values.get("enableRebootBanner"));
        assertEquals("Company device", device.getBootBanner().values.get("bannerText"));
        assertApplied("BANNER_CATEGORY", "doDevControlsBannerMessage");

        apply("", "");
        assertEquals(false, device.getBootBanner().values.get("enableRebootBanner"));
        assertRevoked("BANNER_CATEGORY", "doDevControlsBannerMessage");
    }

    @Test
    public void bluetooth() throws Exception {
        String uuid = "0000110a-0000-1000-8000-00805f9b34fb";
        apply("\"doDevControls\": {\"doDevControlsBt\": {\"doDevControlsBtIsControlled\": true,"
                + " \"doDevControlsBtProfiles\": [\"A2DP\", \"SPP\"], \"doDevControlsBtUUIDRestrictionBlacklist\": [\"" + uuid + "\"],"
                + " \"doDevControlBtDeviceDiscoverable\": false}}", "");
        com.samsung.android.knox.bluetooth.BluetoothPolicy bluetooth = device.getBluetoothPolicy();
        assertEquals(true, bluetooth.values.get("setProfileState8"));
        assertEquals(true, bluetooth.values.get("setProfileState128"));
        assertEquals(false, bluetooth.values.get("setProfileState2"));
        assertEquals(Arrays.asList(uuid), bluetooth.uuidBlackList);
        assertEquals(true, bluetooth.values.get("activateBluetoothUUIDRestriction"));
        assertEquals(false, bluetooth.values.get("setDiscoverableState"));
        for (String key : new String[] {"doDevControlsBtProfiles", "doDevControlsBtUUIDRestrictionBlacklist", "doDevControlBtDeviceDiscoverable"}) {
            assertApplied("BLUETOOTH_CATEGORY", key);
        }

        apply("", "");
        assertEquals(true, bluetooth.values.get("setProfileState2"));
        assertTrue(bluetooth.uuidBlackList.isEmpty());
        assertEquals(false, bluetooth.values.get("activateBluetoothUUIDRestriction"));
        assertEquals(true, bluetooth.values.get("setDiscoverableState"));
        for (String key : new String[] {"doDevControlsBtProfiles", "doDevControlsBtUUIDRestrictionBlacklist", "doDevControlBtDeviceDiscoverable"}) {
            assertRevoked("BLUETOOTH_CATEGORY", key);
        }
    }

    @Test
    public void nfc() throws Exception {
        Map<String, Object> restrictions = device.getRestrictionPolicy().values;
        apply("\"doDevControls\": {\"doDevControlsNfc\": {\"doDevControlsNfcIsControlled\": true,"
                + " \"doDevControlsNfcTurnOn\": true, \"doDevControlsNfcUserChange\": false}}", "");
        assertEquals(true, restrictions.get("setEnableNFC"));
        assertEquals(false, restrictions.get("setNFCStateChangeAllowed"));
        assertApplied("NFC_CATEGORY", "doDevControlsNfcTurnOn");
        assertApplied("NFC_CATEGORY", "doDevControlsNfcUserChange");

        apply("", "");
        assertEquals(true, restrictions.get("setNFCStateChangeAllowed"));
        assertRevoked("NFC_CATEGORY", "doDevControlsNfcTurnOn");
        assertRevoked("NFC_CATEGORY", "doDevControlsNfcUserChange");
    }

    @Test
    public void roaming() throws Exception {
        Map<String, Object> roaming = device.getRoamingPolicy().values;
        apply("\"doDevControls\": {\"doDevControlsDataRoaming\": {\"doDevControlsDataRoamingIsControlled\": true,"
                + " \"doDevControlsDataRoamingTurnOn\": false, \"doDevControlsDataRoamingUserChange\": false,"
                + " \"doDevControlsVoiceCallUserChange\": false}}", "");
        assertEquals(false, roaming.get("setRoamingData"));
        assertEquals(false, roaming.get("setRoamingDataChangeAllowed"));
        assertEquals(false, roaming.get("setRoamingVoiceCallsChangeAllowed"));
        assertApplied("ROAMING_CATEGORY", "doDevControlsVoiceCallUserChange");

        apply("", "");
        assertEquals(true, roaming.get("setRoamingDataChangeAllowed"));
        assertEquals(true, roaming.get("setRoamingVoiceCallsChangeAllowed"));
        assertRevoked("ROAMING_CATEGORY", "doDevControlsDataRoamingUserChange");
        assertRevoked("ROAMING_CATEGORY", "doDevControlsVoiceCallUserChange");
    }

    @Test
    public void dateTime() throws Exception {
        apply("\"doDateTimeChange\": {\"doDateTimeChangePolicyIsControlled\": true, \"doDateTimeChangeIsAllowed\": false,"
                + " \"doDateTimeNTPServer\": {\"doDateTimeNTPServerURL\": \"ntp.example.com\", \"doDateTimeNTPServerTimeout\": 30,"
                + " \"doDateTimeNTPServerMaxAttempts\": 3, \"doDateTimeNTPServerPollingInterval\": 3600,"
                + " \"doDateTimeNTPServerPollingIntervalShorter\": 60}}", "");
        com.samsung.android.knox.datetime.DateTimePolicy dateTime = device.getDateTimePolicy();
        assertEquals("ntp.example.com", dateTime.getNtpInfo().getServer());
        assertEquals(3, dateTime.getNtpInfo().getMaxAttempts());
        assertFalse(dateTime.isDateTimeChangeAllowed());
        assertApplied("DATE_TIME_CATEGORY", "doDateTimeNTPServer");
        assertApplied("DATE_TIME_CATEGORY", "doDateTimeChangeIsAllowed");

        apply("", "");
        assertNull(dateTime.getNtpInfo());
        assertTrue(dateTime.isDateTimeChangeAllowed());
        assertRevoked("DATE_TIME_CATEGORY", "doDateTimeNTPServer");
        assertRevoked("DATE_TIME_CATEGORY", "doDateTimeChangeIsAllowed");
    }

    /** Parses a console configuration as the flow does after the licence step and hands it to PolicyManager. */
    private void apply(String doPolicies, String profiles) throws Exception {
        String json = "{\"profileName\": \"Devices\", \"profileId\": \"p1\", \"transactionTs\": \"" + (++transaction) + "\","
                + (profiles.isEmpty() ? "" : profiles + ",")
                + " \"doPolicies\": {\"doPoliciesIsControlled\": true" + (doPolicies.isEmpty() ? "" : ", " + doPolicies) + "}}";
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(json));
        assertNotNull(config);
        PolicyManager.updatePolicies(config, previous);
        // the flow keeps the configuration as JSON for the next comparison
        previous = GsonProvider.gson.fromJson(GsonProvider.gson.toJson(config), KPUConfigurations.class);
    }

    private static void assertApplied(String category, String key) {
        KeyReport report = ReportManager.getInstance().getReportWithCategory(category).getKeyReport(key);
        assertTrue(key + ": " + report.getMessage(), report.getPolicyStatus() && report.getMessage().startsWith("Applied "));
    }

    private static void assertRevoked(String category, String key) {
        KeyReport report = ReportManager.getInstance().getReportWithCategory(category).getKeyReport(key);
        assertTrue(key + ": " + report.getMessage(), report.getPolicyStatus() && report.getMessage().startsWith("Removed "));
    }
}
