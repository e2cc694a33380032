package keymapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.appconfig.ApplicationRestrictionsManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.appliers.keymapping.KPUKeyMappingService;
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
    private Application app;
    private KPUConfigurations previous;
    private int transaction;

    @Before
    public void setUp() {
        PolicyPreferences.instance = null;
        app = RuntimeEnvironment.getApplication();
        previous = new KPUConfigurations();
        // the device's PTT (1015), top (1079) and side keys
        ReflectionHelpers.callInstanceMethod(shadowOf(app.getSystemService(InputManager.class)), "addDeviceKeys",
                ClassParameter.from(int.class, -1), ClassParameter.from(int[].class, new int[] {1015, 1079, 26}));
        // the console's agent holds the Knox custom system permission it was granted
        PackageInfo agent = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(ConsoleDevice.AGENT_PACKAGE);
        agent.requestedPermissions = new String[] {"com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM"};
        agent.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
    }

    @Test
    public void applyAndRevoke() throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, launcher);
        PackageInfo ptt = new PackageInfo();
        ptt.packageName = "com.example.ptt";
        shadowOf(app.getPackageManager()).installPackage(ptt);
        SharedPreferences preferences = app.createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE);

        apply("com.example.camera", "com.example.ptt");
        Bundle startActivity = settingsRestrictions().getBundle("startActivity");
        assertEquals(camera.flattenToString(), startActivity.getBundle("1079").getString("1"));
        assertEquals("com.example.ptt", preferences.getString("GENERIC_PTT_PACKAGE_KEY", null));
        assertEquals("com.example.ptt.action.PRESS", preferences.getString("GENERIC_PTT_PRESS_INTENT_KEY", null));
        assertEquals(app.getPackageName(), CustomDeviceManager.getInstance().getSystemManager().values.get("setHardKeyIntentBroadcast1015"));
        assertEquals("com.samsung.android.knox.kpu.ACTION_START_SERVICE", lastKeyMappingServiceStart().getAction());
        assertReport("doDevControlKeyMappingGenericIsControlled", true, "Applied ");
        assertReport("doDevControlPTTKeyMappingForApplication", true, "Applied ");

        apply(null, null);
        assertNull(settingsRestrictions().getBundle("startActivity"));
        assertNull(preferences.getString("GENERIC_PTT_PACKAGE_KEY", null));
        assertNull(CustomDeviceManager.getInstance().getSystemManager().values.get("setHardKeyIntentBroadcast1015"));
        assertEquals("com.samsung.android.knox.kpu.ACTION_STOP_SERVICE", lastKeyMappingServiceStart().getAction());
        assertReport("doDevControlKeyMappingGenericIsControlled", true, "Removed ");
        assertReport("doDevControlPTTKeyMappingForApplication", true, "Removed ");

        apply("camera app", "ptt app");
        assertNull(settingsRestrictions().getBundle("startActivity"));
        assertNull(preferences.getString("GENERIC_PTT_PACKAGE_KEY", null));
        assertReport("doDevControlKeyMappingGenericIsControlled", false, "[31001] ");
        assertReport("doDevControlPTTKeyMappingForApplication", false, "[31001] ");
    }

    private Bundle settingsRestrictions() {
        return ApplicationRestrictionsManager.getInstance(app).getApplicationRestrictions("com.android.settings", 0);
    }

    /** The last start of the key mapping service the app asked Android for. */
    private Intent lastKeyMappingServiceStart() {
        Intent last = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (KPUKeyMappingService.class.getName().equals(started.getComponent().getClassName())) {
                last = started;
            }
        }
        return last;
    }

    /**
     * Parses a console configuration as the flow does after the licence step and hands it to PolicyManager: the app
     * a top key press launches and the app of the generic PTT key; nulls send no key mapping policy.
     */
    private void apply(String topKeyApp, String pttApp) throws Exception {
        String json = "{\"profileName\": \"Keys\", \"profileId\": \"p1\", \"transactionTs\": \"" + (++transaction) + "\","
                + (topKeyApp == null ? "" : " \"profileDevControlKeyMappingConfigurations\": [{\"profileDevControlKeyMappingPackageName\": \""
                + topKeyApp + "\", \"profileDevControlKeyMapping\": \"TOP_PRESS\"}],")
                + " \"doPolicies\": {\"doPoliciesIsControlled\": true" + (pttApp == null ? "" : ", \"doDevControlKeyMapping\": {"
                + "\"doDevControlKeyMappingIsControlled\": true, \"doDevControlKeyMappingGenericIsControlled\": true,"
                + " \"doDevControlPTTKeyMappingForApplication\": {\"doDevControlPTTKeyMappingForApplicationPackageName\": \"" + pttApp + "\","
                + " \"doDevControlPTTKeyMappingForApplicationPressIntent\": \"com.example.ptt.action.PRESS\","
                + " \"doDevControlPTTKeyMappingForApplicationReleaseIntent\": \"com.example.ptt.action.RELEASE\"}}") + "}}";
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(json));
        assertNotNull(config);
        PolicyManager.updatePolicies(config, previous);
        // the flow keeps the configuration as JSON for the next comparison
        previous = GsonProvider.gson.fromJson(GsonProvider.gson.toJson(config), KPUConfigurations.class);
    }

    private static void assertReport(String key, boolean status, String start) {
        KeyReport report = ReportManager.getInstance().getReportWithCategory("KEY_MAPPING_CATEGORY").getKeyReport(key);
        assertNotNull(key, report);
        assertTrue(key + ": " + report.getMessage(), report.getPolicyStatus() == status && report.getMessage().startsWith(start));
    }
}
