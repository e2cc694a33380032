package device.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;

import kpu.owner.PolicyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * Device customization from a console configuration through PolicyManager: the device name
 * (DeviceCustomizationPolicyApplier), audio volumes and quick panel editing (CustomDeviceManagerPolicyApplier), then
 * revoked; an audio volume level that is not a level is rejected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class DeviceCustomizationPolicyApplierTest {
    private Application app;
    private Map<String, Object> system;
    private KPUConfigurations previous;
    private int transaction;

    @Before
    public void setUp() {
        PolicyPreferences.instance = null;
        app = RuntimeEnvironment.getApplication();
        system = CustomDeviceManager.getInstance().getSystemManager().values;
        previous = new KPUConfigurations();
        // the console's agent holds the Knox custom system permission it was granted
        PackageInfo agent = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(ConsoleDevice.AGENT_PACKAGE);
        agent.requestedPermissions = new String[] {"com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM"};
        agent.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
    }

    @Test
    public void applyAndRevoke() throws Exception {
        apply("\"profileDeviceName\": {\"doSettingsDeviceName\": \"Front desk 1\"},"
                + " \"profileDeviceAudioVolumes\": [{\"profileDeviceAudioVolumeStream\": \"MEDIA\", \"profileDeviceAudioVolumeLevel\": \"7\"}],"
                + " \"profileDeviceQP\": {\"profileDeviceQPEditing\": false}");
        assertEquals("Front desk 1", Settings.Global.getString(app.getContentResolver(), "device_name"));
        assertEquals(7, system.get("setAudioVolume3"));
        assertEquals(0, system.get("setQuickPanelEditMode"));
        for (String key : new String[] {"doSettingsDeviceName", "profileDeviceAudioVolumes", "profileDeviceQPEditing",
                "doDeviceCustomizationIsControlled"}) {
            assertReport(key, true, "Applied ");
        }

        apply(null);
        assertEquals(1, system.get("setQuickPanelEditMode"));
        for (String key : new String[] {"doSettingsDeviceName", "profileDeviceAudioVolumes", "profileDeviceQPEditing"}) {
            assertReport(key, true, "Removed ");
        }

        system.clear();
        apply("\"profileDeviceAudioVolumes\": [{\"profileDeviceAudioVolumeStream\": \"MEDIA\", \"profileDeviceAudioVolumeLevel\": \"loud\"}]");
        assertNull(system.get("setAudioVolume3"));
        assertReport("profileDeviceAudioVolumes", false, "[31001] ");
        assertReport("doDeviceCustomizationIsControlled", false, "[31001] ");
    }

    /**
     * Parses a console configuration as the flow does after the licence step and hands it to PolicyManager; a null
     * profile sends no customization.
     */
    private void apply(String profile) throws Exception {
        String json = "{\"profileName\": \"Kiosk\", \"profileId\": \"p1\", \"transactionTs\": \"" + (++transaction) + "\","
                + (profile == null ? "" : " \"profileDeviceCustomization\": {" + profile + "},")
                + " \"doPolicies\": {\"doPoliciesIsControlled\": true" + (profile == null ? ""
                : ", \"doDeviceCustomizationControls\": {\"doDeviceCustomizationIsControlled\": true}") + "}}";
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(json));
        assertNotNull(config);
        PolicyManager.updatePolicies(config, previous);
        // the flow keeps the configuration as JSON for the next comparison
        previous = GsonProvider.gson.fromJson(GsonProvider.gson.toJson(config), KPUConfigurations.class);
    }

    private static void assertReport(String key, boolean status, String start) {
        KeyReport report = ReportManager.getInstance().getReportWithCategory("DEV_CUSTOM_CATEGORY").getKeyReport(key);
        assertNotNull(key, report);
        assertTrue(key + ": " + report.getMessage(), report.getPolicyStatus() == status && report.getMessage().startsWith(start));
    }
}
