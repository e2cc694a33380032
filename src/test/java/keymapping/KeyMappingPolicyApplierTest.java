/*
 * Checks that a console configuration mapping hardware keys reaches the device through
 * PolicyManager and is reported per key. setUp grants the console agent KNOX_CUSTOM_SYSTEM and
 * declares the device's keys. The single test then applies a configuration, revokes it and sends
 * invalid package names. It reads the results from the Settings app's application restrictions,
 * the device-protected preferences, the system manager's recorded settings, the services the app
 * started and the stored report. Each apply goes through PolicyUpdates, which keeps the
 * configuration applied before it, so the three steps depend on running in this order.
 */
package keymapping;

import static kpu.owner.PolicyUpdates.assertReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.input.InputManager;
import android.os.Bundle;

import com.samsung.android.knox.appconfig.ApplicationRestrictionsManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.agent.policy.appliers.keymapping.KPUKeyMappingService;

import kpu.owner.PolicyUpdates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Hardware key mapping on a device with PTT and top keys, from a console configuration through PolicyManager: an app
 * launched by a top key press and the generic PTT key intents, with the key mapping service started, then revoked;
 * invalid package names are rejected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class KeyMappingPolicyApplierTest {
    /**
     * Report category under which both key mapping keys are checked.
     */
    private static final String CATEGORY = "KEY_MAPPING_CATEGORY";

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Resets the stored preferences and the previous configuration before each test, so every
        // test starts from a device with no key mapping.
        PolicyUpdates.start("KNOX_CUSTOM_SYSTEM");
        app = RuntimeEnvironment.getApplication();
        // the device's PTT (1015), top (1079) and side keys
        ReflectionHelpers.callInstanceMethod(shadowOf(app.getSystemService(InputManager.class)), "addDeviceKeys",
                ClassParameter.from(int.class, -1), ClassParameter.from(int[].class, new int[] {1015, 1079, 26}));
    }

    @Test
    public void applyAndRevoke() throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Main");
        // The configuration names only the package, yet the expected result is this component, so
        // the package is given an activity with a MAIN/LAUNCHER filter the applier can resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, launcher);
        // The PTT app only needs to exist as an installed package; it has no activity.
        PackageInfo ptt = new PackageInfo();
        ptt.packageName = "com.example.ptt";
        shadowOf(app.getPackageManager()).installPackage(ptt);
        // Opened through the same device-protected storage context the applier writes to, so its
        // PTT settings are visible here.
        SharedPreferences preferences = app.createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE);

        apply("com.example.camera", "com.example.ptt");
        Bundle startActivity = settingsRestrictions().getBundle("startActivity");
        assertEquals(camera.flattenToString(), startActivity.getBundle("1079").getString("1"));
        assertEquals("com.example.ptt", preferences.getString("GENERIC_PTT_PACKAGE_KEY", null));
        assertEquals("com.example.ptt.action.PRESS", preferences.getString("GENERIC_PTT_PRESS_INTENT_KEY", null));
        // The system manager's recorded values are keyed by setting and key code; the PTT key 1015
        // is expected to broadcast to this app's own package.
        assertEquals(app.getPackageName(), CustomDeviceManager.getInstance().getSystemManager().values.get("setHardKeyIntentBroadcast1015"));
        assertEquals("com.samsung.android.knox.kpu.ACTION_START_SERVICE", lastKeyMappingServiceStart().getAction());
        assertReport(CATEGORY, "doDevControlKeyMappingGenericIsControlled", true, "Applied ");
        assertReport(CATEGORY, "doDevControlPTTKeyMappingForApplication", true, "Applied ");

        // With both arguments null the configuration has no key mapping sections, so comparing it
        // with the previous one revokes everything: the restrictions, preferences and broadcast
        // are cleared, and the service is told to stop.
        apply(null, null);
        assertNull(settingsRestrictions().getBundle("startActivity"));
        assertNull(preferences.getString("GENERIC_PTT_PACKAGE_KEY", null));
        assertNull(CustomDeviceManager.getInstance().getSystemManager().values.get("setHardKeyIntentBroadcast1015"));
        assertEquals("com.samsung.android.knox.kpu.ACTION_STOP_SERVICE", lastKeyMappingServiceStart().getAction());
        assertReport(CATEGORY, "doDevControlKeyMappingGenericIsControlled", true, "Removed ");
        assertReport(CATEGORY, "doDevControlPTTKeyMappingForApplication", true, "Removed ");

        // Names with spaces are not valid package names, so both keys fail with code 31001 and
        // nothing is written again.
        apply("camera app", "ptt app");
        assertNull(settingsRestrictions().getBundle("startActivity"));
        assertNull(preferences.getString("GENERIC_PTT_PACKAGE_KEY", null));
        assertReport(CATEGORY, "doDevControlKeyMappingGenericIsControlled", false, "[31001] ");
        assertReport(CATEGORY, "doDevControlPTTKeyMappingForApplication", false, "[31001] ");
    }

    private Bundle settingsRestrictions() {
        return ApplicationRestrictionsManager.getInstance(app).getApplicationRestrictions("com.android.settings", 0);
    }

    /** The last start of the key mapping service the app asked Android for. */
    private Intent lastKeyMappingServiceStart() {
        Intent last = null;
        // getNextStartedService removes each start it returns, so every call of this method sees
        // only the starts made since the previous call.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (KPUKeyMappingService.class.getName().equals(started.getComponent().getClassName())) {
                last = started;
            }
        }
        return last;
    }

    /**
     * Sends a configuration with the app a top key press launches and the app of the generic PTT key (nulls: no key
     * mapping policy) and applies it.
     */
    private static void apply(String topKeyApp, String pttApp) throws Exception {
        // Null arguments become empty strings, which PolicyUpdates.apply leaves out, so
        // apply(null, null) sends a configuration holding only doPoliciesIsControlled.
        PolicyUpdates.apply(pttApp == null ? "" : "\"doDevControlKeyMapping\": {\"doDevControlKeyMappingIsControlled\": true,"
                        + " \"doDevControlKeyMappingGenericIsControlled\": true, \"doDevControlPTTKeyMappingForApplication\": {"
                        + "\"doDevControlPTTKeyMappingForApplicationPackageName\": \"" + pttApp + "\","
                        + " \"doDevControlPTTKeyMappingForApplicationPressIntent\": \"com.example.ptt.action.PRESS\","
                        + " \"doDevControlPTTKeyMappingForApplicationReleaseIntent\": \"com.example.ptt.action.RELEASE\"}}",
                topKeyApp == null ? "" : "\"profileDevControlKeyMappingConfigurations\": [{\"profileDevControlKeyMappingPackageName\": \""
                        + topKeyApp + "\", \"profileDevControlKeyMapping\": \"TOP_PRESS\"}]");
    }
}
