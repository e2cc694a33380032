/*
 * Runs console configurations through PolicyUpdates under Robolectric, then checks the profile
 * Bundle held by PeripheralManager and the key report filed under the peripheral category. setUp
 * must run first: it starts PolicyUpdates, takes the application's PeripheralManager and installs
 * the plugin package. apply builds the configuration text, report fetches the latest key report,
 * and assertReport checks that report's status and message prefix. applyAndRevoke runs its steps
 * in order on the same PeripheralManager and report state, so each step sees what the one before
 * it left. The API level test changes the knox.api_level system property only around its single
 * apply call.
 */
package peripheral.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemProperties;

import com.samsung.android.knox.ex.peripheral.PeripheralManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;

import kpu.owner.PolicyUpdates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * Peripheral (barcode scanner) profiles from a console configuration through PolicyManager: the profile enabled and
 * started on the peripheral manager, a failed service start the device announces reported, then revoked; a scanner
 * without its connectivity identifier is rejected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class PeripheralPolicyApplierTest {
    private Application app;
    private PeripheralManager peripherals;

    @Before
    public void setUp() throws Exception {
        PolicyUpdates.start();
        // The application is fetched after PolicyUpdates.start(), so PeripheralManager is obtained
        // for the same application the policy code then runs in.
        app = RuntimeEnvironment.getApplication();
        peripherals = PeripheralManager.getInstance(app);
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.samsung.android.knox.peripheralplugin";
        // Registers a package with this name in the shadow package manager, so any lookup of the
        // peripheral plugin finds it installed.
        shadowOf(app.getPackageManager()).installPackage(plugin);
    }

    @Test
    public void applyAndRevoke() throws Exception {
        apply("00:11:22:33:44:55");
        // The profile is a tree of Bundles: plugin list, then peripheral list, then connectivity
        // list, and each level is read from index 0.
        Bundle profile = peripherals.profile;
        ArrayList<Bundle> plugins = profile.getParcelableArrayList("KEY_PLUGIN_BUNDLE_LIST");
        assertEquals("ExamplePlugin", plugins.get(0).getString("KEY_PLUGIN_NAME_STR"));
        Bundle peripheral = plugins.get(0).<Bundle>getParcelableArrayList("KEY_PERIPHERAL_BUNDLE_LIST").get(0);
        assertEquals("Scanner", peripheral.getString("KEY_PERIPHERAL_NAME_STR"));
        Bundle scanner = peripheral.<Bundle>getParcelableArrayList("KEY_PERIPHERAL_CONNECTIVITY_BUNDLE_LIST").get(0);
        assertEquals("00:11:22:33:44:55", scanner.getString("KEY_PERIPHERAL_CONNECTIVITY_IDENTIFIER_STR"));
        assertTrue(scanner.getBoolean("KEY_PERIPHERAL_ENABLE_BEEP_SOUND_BOOL"));
        assertReport(true, "Applied ");

        // the peripheral service reports that it could not start
        app.sendBroadcast(new Intent("com.samsung.android.peripheral.framework.ACTION_SERVICE_START").putExtra("serviceStartResult", 1));
        // Broadcasts are delivered on the main looper, so it must be idled before the report can
        // show the failed start.
        shadowOf(Looper.getMainLooper()).idle();
        assertReport(false, "Failed to apply ");
        assertTrue(report().getMessage().contains("RESULT_CODE_FAIL_SERVICE_UNAVAILABLE"));

        // With null, both configuration fragments are empty, so no peripheral policy is sent; this
        // revokes the profile that was applied earlier.
        apply(null);
        assertFalse(peripherals.isEnabled());
        assertReport(true, "Applied ");

        // An empty connectivity identifier is still sent as one scanner entry; it is rejected with
        // a wrong-argument result and no profile is kept.
        apply("");
        assertNull(peripherals.profile);
        assertReport(false, "Failed to apply ");
        assertTrue(report().getMessage().contains("RESULT_CODE_FAIL_WRONG_ARGUMENT"));
    }

    /** On a Knox version before API level 34 the profiles are not applied and reported as not supported. */
    @Test
    public void notSupportedBeforeKnoxApi34() throws Exception {
        SystemProperties.set("knox.api_level", "33");
        try {
            apply("00:11:22:33:44:55");
        } finally {
            // The property is reset in finally, so a failing apply cannot leave later tests
            // running at API level 33.
            SystemProperties.set("knox.api_level", "");
        }
        assertNull(peripherals.profile);
        assertReport(true, "Peripheral configurations in device policies is not supported");
        assertTrue(report().getMessage().endsWith("[14001]"));
    }

    /** Sends a configuration with one scanner of this connectivity identifier (null: no peripheral policy) and applies it. */
    private static void apply(String scannerId) throws Exception {
        // Gives two fragments: the controlled policy flag and the profile list with one BLUETOOTH
        // scanner. For example, apply("AA") sets "profilePeripheralScannerConnectivityID": "AA",
        // while apply(null) passes "" for both fragments.
        PolicyUpdates.apply(scannerId == null ? "" : "\"doPeripheralConfigurationPolicy\": {\"doPeripheralConfigurationPolicyIsControlled\": true}",
                scannerId == null ? "" : "\"profilePeripheralConfigs\": [{\"profilePeripheralPluginName\": \"ExamplePlugin\","
                        + " \"profilePeripheralName\": \"Scanner\", \"profilePeripheralScannerConfig\": {\"profilePeripheralScannerConnectivityType\":"
                        + " \"BLUETOOTH\", \"profilePeripheralScannerConnectivityID\": \"" + scannerId + "\", \"profilePeripheralScannerBeepsound\": true}}]");
    }

    private static KeyReport report() {
        // This can be null when no report has been filed for the key yet; assertReport checks for
        // that before reading it.
        return ReportManager.getInstance().getReportWithCategory("PERIPHERAL_CATEGORY").getKeyReport("profilePeripheralConfigs");
    }

    private static void assertReport(boolean status, String start) {
        KeyReport report = report();
        assertNotNull(report);
        // A message with the prefix after a leading bracket also passes, so "[Failed to apply x"
        // matches the start "Failed to apply ". The message is given as the failure text, so a
        // mismatch shows the actual report.
        assertTrue(report.getMessage(), report.getPolicyStatus() == status && (report.getMessage().startsWith(start) || report.getMessage().startsWith("[" + start)));
    }
}
