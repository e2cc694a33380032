/*
 * Exercises six device-control areas from end to end. Each test sends a console configuration
 * through PolicyUpdates.apply, reads what the appliers stored in the enterprise manager objects,
 * and checks the per-key report. It then sends an empty configuration and checks that each setting
 * is reset and reported as removed. The first apply argument carries the area's policy members,
 * and the second carries the configuration lists they refer to, such as configApns, which
 * doDevControlsApnConfigNames points into by name. Maps and lists fetched from the managers are
 * kept across both apply calls, so the later checks rely on those objects changing in place.
 */
package kpu.task;

import static kpu.owner.PolicyUpdates.apply;
import static kpu.owner.PolicyUpdates.assertReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.appconfig.ApplicationRestrictionsManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.net.apn.ApnSettings;

import kpu.owner.PolicyUpdates;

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
    /**
     * Fetched once per test from the application context, after the harness has started; every
     * assertion on stored policy values reads through this manager.
     */
    private EnterpriseDeviceManager device;

    @Before
    public void setUp() throws Exception {
        // Before each test the harness is started with the single value KNOX_BLUETOOTH, ahead of
        // the manager lookup; the APN, banner, NFC, roaming and date-time tests run with this same
        // setup.
        PolicyUpdates.start("KNOX_BLUETOOTH");
        device = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void apn() throws Exception {
        // Two APNs are listed, but the area names only work. So only one APN is installed (size
        // 1), and because it is marked preferred it becomes the preferred APN. AllowChange false
        // greys out the APN menu through the telephony UI's application restrictions.
        apply("\"doDevControls\": {\"doDevControlsApnPolicy\": {\"doDevControlsApnIsControlled\": true,"
                        + " \"doDevControlsApnConfigNames\": \"work\", \"doDevControlsApnAllowChange\": false}}",
                "\"configApns\": [{\"configApnName\": \"work\", \"configApnApn\": \"work.example\", \"configApnMcc\": \"310\","
                        + " \"configApnMnc\": \"260\", \"configApnPreferred\": true},"
                        + " {\"configApnName\": \"other\", \"configApnApn\": \"other.example\"}]");
        // Kept as a reference so that the removal check below can see the installed entry deleted
        // from this same map.
        Map<Long, ApnSettings> apns = device.getApnSettingsPolicy().apns;
        assertEquals(1, apns.size());
        ApnSettings work = apns.values().iterator().next();
        assertEquals("work.example", work.apn);
        assertEquals(work.id, device.getApnSettingsPolicy().preferredApnId);
        Bundle telephonyUi = ApplicationRestrictionsManager.getInstance(RuntimeEnvironment.getApplication())
                .getApplicationRestrictions("com.samsung.android.app.telephonyui", 0);
        assertTrue(telephonyUi.getBundle("telephonyui_access_point_names_menu").getBoolean("grayout"));
        // Both the list key and the area member are reported under the APN category, each with an
        // Applied message prefix.
        assertReport("APN_SETTINGS_CATEGORY", "configApns", true, "Applied ");
        assertReport("APN_SETTINGS_CATEGORY", "doDevControlsApnAllowChange", true, "Applied ");

        // An empty configuration drops the area: the APN is deleted and the menu bundle disappears
        // from the telephony UI restrictions, so getBundle returns null.
        apply("", "");
        assertTrue(apns.isEmpty());
        assertNull(ApplicationRestrictionsManager.getInstance(RuntimeEnvironment.getApplication())
                .getApplicationRestrictions("com.samsung.android.app.telephonyui", 0).getBundle("telephonyui_access_point_names_menu"));
        assertReport("APN_SETTINGS_CATEGORY", "configApns", true, "Removed ");
        assertReport("APN_SETTINGS_CATEGORY", "doDevControlsApnAllowChange", true, "Removed ");
    }

    @Test
    public void banner() throws Exception {
        // With the area controlled, giving a message both turns the boot banner on and stores the
        // text under bannerText.
        apply("\"doDevControls\": {\"doDevControlsBanner\": {\"doDevControlsBannerIsControlled\": true,"
                + " \"doDevControlsBannerMessage\": \"Company device\"}}", "");
        assertEquals(true, device.getBootBanner().values.get("enableRebootBanner"));
        assertEquals("Company device", device.getBootBanner().values.get("bannerText"));
        assertReport("BANNER_CATEGORY", "doDevControlsBannerMessage", true, "Applied ");

        // After removal only the enable flag is checked; it returns to false, and the banner text
        // is not asserted.
        apply("", "");
        assertEquals(false, device.getBootBanner().values.get("enableRebootBanner"));
        assertReport("BANNER_CATEGORY", "doDevControlsBannerMessage", true, "Removed ");
    }

    @Test
    public void bluetooth() throws Exception {
        // Putting this UUID on the blacklist also turns on UUID restriction, which is asserted
        // separately below.
        String uuid = "0000110a-0000-1000-8000-00805f9b34fb";
        // With two profiles listed, setProfileState8 and setProfileState128 end true and
        // setProfileState2 ends false. Discoverable false is stored through setDiscoverableState.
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
        // The three members share one category, and each gets its own Applied report.
        for (String key : new String[] {"doDevControlsBtProfiles", "doDevControlsBtUUIDRestrictionBlacklist", "doDevControlBtDeviceDiscoverable"}) {
            assertReport("BLUETOOTH_CATEGORY", key, true, "Applied ");
        }

        // Removal sets setProfileState2 back to true, empties the UUID blacklist in place, turns
        // UUID restriction off and makes the device discoverable again.
        apply("", "");
        assertEquals(true, bluetooth.values.get("setProfileState2"));
        assertTrue(bluetooth.uuidBlackList.isEmpty());
        assertEquals(false, bluetooth.values.get("activateBluetoothUUIDRestriction"));
        assertEquals(true, bluetooth.values.get("setDiscoverableState"));
        for (String key : new String[] {"doDevControlsBtProfiles", "doDevControlsBtUUIDRestrictionBlacklist", "doDevControlBtDeviceDiscoverable"}) {
            assertReport("BLUETOOTH_CATEGORY", key, true, "Removed ");
        }
    }

    @Test
    public void nfc() throws Exception {
        // Captured before the first apply. NFC state and the user-change permission are both
        // stored as entries of the restriction policy map.
        Map<String, Object> restrictions = device.getRestrictionPolicy().values;
        apply("\"doDevControls\": {\"doDevControlsNfc\": {\"doDevControlsNfcIsControlled\": true,"
                + " \"doDevControlsNfcTurnOn\": true, \"doDevControlsNfcUserChange\": false}}", "");
        assertEquals(true, restrictions.get("setEnableNFC"));
        assertEquals(false, restrictions.get("setNFCStateChangeAllowed"));
        assertReport("NFC_CATEGORY", "doDevControlsNfcTurnOn", true, "Applied ");
        assertReport("NFC_CATEGORY", "doDevControlsNfcUserChange", true, "Applied ");

        // Only the change permission is checked after removal; setEnableNFC is not asserted.
        apply("", "");
        assertEquals(true, restrictions.get("setNFCStateChangeAllowed"));
        assertReport("NFC_CATEGORY", "doDevControlsNfcTurnOn", true, "Removed ");
        assertReport("NFC_CATEGORY", "doDevControlsNfcUserChange", true, "Removed ");
    }

    @Test
    public void roaming() throws Exception {
        Map<String, Object> roaming = device.getRoamingPolicy().values;
        // Turns data roaming off and denies both user-change permissions. Each member lands in its
        // own roaming policy entry, but only the voice-call key's Applied report is checked.
        apply("\"doDevControls\": {\"doDevControlsDataRoaming\": {\"doDevControlsDataRoamingIsControlled\": true,"
                + " \"doDevControlsDataRoamingTurnOn\": false, \"doDevControlsDataRoamingUserChange\": false,"
                + " \"doDevControlsVoiceCallUserChange\": false}}", "");
        assertEquals(false, roaming.get("setRoamingData"));
        assertEquals(false, roaming.get("setRoamingDataChangeAllowed"));
        assertEquals(false, roaming.get("setRoamingVoiceCallsChangeAllowed"));
        assertReport("ROAMING_CATEGORY", "doDevControlsVoiceCallUserChange", true, "Applied ");

        // Removal gives users back both change permissions; the roaming data entry itself is not
        // rechecked.
        apply("", "");
        assertEquals(true, roaming.get("setRoamingDataChangeAllowed"));
        assertEquals(true, roaming.get("setRoamingVoiceCallsChangeAllowed"));
        assertReport("ROAMING_CATEGORY", "doDevControlsDataRoamingUserChange", true, "Removed ");
        assertReport("ROAMING_CATEGORY", "doDevControlsVoiceCallUserChange", true, "Removed ");
    }

    @Test
    public void dateTime() throws Exception {
        // The NTP server members go into the date-time policy as one NTP info object, and
        // date-time change is denied. Of the NTP fields, only the server and the maximum attempts
        // are asserted.
        apply("\"doDateTimeChange\": {\"doDateTimeChangePolicyIsControlled\": true, \"doDateTimeChangeIsAllowed\": false,"
                + " \"doDateTimeNTPServer\": {\"doDateTimeNTPServerURL\": \"ntp.example.com\", \"doDateTimeNTPServerTimeout\": 30,"
                + " \"doDateTimeNTPServerMaxAttempts\": 3, \"doDateTimeNTPServerPollingInterval\": 3600,"
                + " \"doDateTimeNTPServerPollingIntervalShorter\": 60}}", "");
        com.samsung.android.knox.datetime.DateTimePolicy dateTime = device.getDateTimePolicy();
        assertEquals("ntp.example.com", dateTime.getNtpInfo().getServer());
        assertEquals(3, dateTime.getNtpInfo().getMaxAttempts());
        assertFalse(dateTime.isDateTimeChangeAllowed());
        assertReport("DATE_TIME_CATEGORY", "doDateTimeNTPServer", true, "Applied ");
        assertReport("DATE_TIME_CATEGORY", "doDateTimeChangeIsAllowed", true, "Applied ");

        // Removal clears the NTP info to null and allows date-time change again; both keys report
        // Removed.
        apply("", "");
        assertNull(dateTime.getNtpInfo());
        assertTrue(dateTime.isDateTimeChangeAllowed());
        assertReport("DATE_TIME_CATEGORY", "doDateTimeNTPServer", true, "Removed ");
        assertReport("DATE_TIME_CATEGORY", "doDateTimeChangeIsAllowed", true, "Removed ");
    }
}
