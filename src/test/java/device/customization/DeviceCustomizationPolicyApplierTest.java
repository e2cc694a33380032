/*
 * Applies device customization profiles through PolicyUpdates and reads their effects from
 * Settings.Global and from the values map of CustomDeviceManager's system manager. Each key's
 * report line in DEV_CUSTOM_CATEGORY is checked as well. One test runs three configurations in
 * order: a full profile, an empty configuration that removes it, and a profile whose volume level
 * is "loud", which is rejected with [31001] and sets no volume.
 */
package device.customization;

import static kpu.owner.PolicyUpdates.assertReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.provider.Settings;

import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.kpu.ConsoleDevice;

import kpu.owner.PolicyUpdates;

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
    private static final String CATEGORY = "DEV_CUSTOM_CATEGORY";

    private Application app;
    /**
     * Values the system manager has recorded, read by keys such as setQuickPanelEditMode.
     */
    private Map<String, Object> system;

    @Before
    public void setUp() throws Exception {
        PolicyUpdates.start("KNOX_CUSTOM_SYSTEM");
        app = RuntimeEnvironment.getApplication();
        system = CustomDeviceManager.getInstance().getSystemManager().values;
    }

    @Test
    public void applyAndRevoke() throws Exception {
        apply("\"profileDeviceName\": {\"doSettingsDeviceName\": \"Front desk 1\"},"
                + " \"profileDeviceAudioVolumes\": [{\"profileDeviceAudioVolumeStream\": \"MEDIA\", \"profileDeviceAudioVolumeLevel\": \"7\"}],"
                + " \"profileDeviceQP\": {\"profileDeviceQPEditing\": false}");
        assertEquals("Front desk 1", Settings.Global.getString(app.getContentResolver(), "device_name"));
        // The level arrives as the string "7" and is stored as the integer 7.
        assertEquals(7, system.get("setAudioVolume3"));
        // Editing false is stored as 0; the removal below sets it back to 1.
        assertEquals(0, system.get("setQuickPanelEditMode"));
        for (String key : new String[] {"doSettingsDeviceName", "profileDeviceAudioVolumes", "profileDeviceQPEditing",
                "doDeviceCustomizationIsControlled"}) {
            assertReport(CATEGORY, key, true, "Applied ");
        }

        apply(null);
        assertEquals(1, system.get("setQuickPanelEditMode"));
        for (String key : new String[] {"doSettingsDeviceName", "profileDeviceAudioVolumes", "profileDeviceQPEditing"}) {
            assertReport(CATEGORY, key, true, "Removed ");
        }

        // The map is cleared so that the null below shows the rejected level wrote nothing, rather
        // than finding the 7 left by the first apply.
        system.clear();
        apply("\"profileDeviceAudioVolumes\": [{\"profileDeviceAudioVolumeStream\": \"MEDIA\", \"profileDeviceAudioVolumeLevel\": \"loud\"}]");
        assertNull(system.get("setAudioVolume3"));
        assertReport(CATEGORY, "profileDeviceAudioVolumes", false, "[31001] ");
        // A failure in one entry also fails the controls flag, with the same code.
        assertReport(CATEGORY, "doDeviceCustomizationIsControlled", false, "[31001] ");
    }

    /** Sends a configuration with this customization profile (null: no customization) and applies it. */
    private static void apply(String profile) throws Exception {
        // A null profile leaves out both the controls section and the customization section, so
        // the configuration carries no customization and everything applied earlier is removed.
        PolicyUpdates.apply(profile == null ? "" : "\"doDeviceCustomizationControls\": {\"doDeviceCustomizationIsControlled\": true}",
                profile == null ? "" : "\"profileDeviceCustomization\": {" + profile + "}");
    }
}
