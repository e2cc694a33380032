/*
 * Robolectric tests that send separation results as broadcasts and read the APPSEP_CATEGORY and
 * KNOX_VPN_CATEGORY reports and KeyedAppStatesReporter.SENT_STATES. setUp drops the
 * PolicyPreferences instance, resets WorkManager and clears sent states, so each test starts with
 * no stored policy, queued work or console state. The VPN test first applies a parsed
 * configuration through PolicyManager.updatePolicies and stores it as the current policy before it
 * sends the ACTIVATE result.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.appsep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.UserHandle;

import androidx.enterprise.feedback.KeyedAppStatesReporter;

import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

import java.time.Duration;

import kpu.owner.PolicyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The device's app separation results: a failure is written to the report and sent to the console, an activation
 * has the per-app VPN applied again; results without their type or status are handled as successes or dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class AppSeparationReceiverTest {
    /**
     * ACTION_RETURN carries status and type extras; ALLOWEDLIST_RETURN carries a single
     * SeparationWhiteListReturn flag.
     */
    private static final String ACTION_RETURN = "com.samsung.android.knox.intent.action.SEPARATION_ACTION_RETURN";
    private static final String ALLOWEDLIST_RETURN = "com.samsung.android.knox.intent.action.SEPARATION_ALLOWEDLIST_RETURN";

    private Application app;

    @Before
    public void setUp() {
        // Nulls the shared instance, so no PolicyPreferences object from an earlier test is used
        // again.
        PolicyPreferences.instance = null;
        ConsoleDevice.resetWorkManager();
        KeyedAppStatesReporter.SENT_STATES.clear();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void failuresReportedToConsole() throws Exception {
        // A failed DEACTIVATE is reported on appSepAllowListingAppsLocation, and a failed allow
        // list on appSepAllowListingAppsList.
        result(new Intent(ACTION_RETURN).putExtra("status", false).putExtra("type", "DEACTIVATE"));
        result(new Intent(ALLOWEDLIST_RETURN).putExtra("SeparationWhiteListReturn", false));
        KeyReport location = entry("appSepAllowListingAppsLocation");
        assertFalse(location.getPolicyStatus());
        assertEquals(2, location.getReportStatus());
        // The location message has the failure prefix and ends with the deactivate action's text;
        // the list message has the prefix but no action text.
        assertTrue(location.getMessage(), location.getMessage().startsWith("[Failed to apply ")
                && location.getMessage().endsWith("[Separated apps action deactivate failed.]"));
        KeyReport list = entry("appSepAllowListingAppsList");
        assertFalse(list.getPolicyStatus());
        assertTrue(list.getMessage(), list.getMessage().startsWith("[Failed to apply ") && !list.getMessage().contains("action"));
        // Each console state must carry the same message as its report line.
        assertEquals(location.getMessage(), KeyedAppStatesReporter.SENT_STATES.get("appSepAllowListingAppsLocation").getMessage());
        assertEquals(list.getMessage(), KeyedAppStatesReporter.SENT_STATES.get("appSepAllowListingAppsList").getMessage());
    }

    @Test
    public void activationReappliesPerAppVpn() throws Exception {
        // the device's VPN client holds the per-app VPN profile of the console's configuration
        ConsoleDevice.grantAgentPermissions(app, "com.samsung.android.knox.permission.KNOX_VPN_GENERIC");
        PackageInfo vpnClient = new PackageInfo();
        vpnClient.packageName = "com.samsung.sVpn";
        shadowOf(app.getPackageManager()).installPackage(vpnClient);
        // client.values records what the VPN policy receives; packages:corp holds the package
        // array for profile corp.
        GenericVpnPolicy client = EnterpriseKnoxManager.getInstance(app).getGenericVpnPolicy("com.samsung.sVpn", UserHandle.myUserId());
        // profileVpnConfigurations defines corp; doVpnPerAppDoApps names com.example.mail and
        // doVpnPerAppPoApps names com.example.chat.
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(
                "{\"profileName\": \"VPN\", \"profileId\": \"p1\", \"transactionTs\": \"1\", \"profileVpnConfigurations\": [{"
                        + "\"profileVpnName\": \"corp\", \"profileVpnVendor\": \"0\", \"profileVpnVpntype\": \"ipsec\", \"profileVpnHost\": \"vpn.example.com\","
                        + " \"profileVpnBuiltin\": {\"profileVpnBuiltinAuthType\": \"ipsec_ike2_psk\", \"profileVpnBuiltinPsk\": \"shared-secret\"}}],"
                        + " \"doPolicies\": {\"doPoliciesIsControlled\": true, \"doVpnPolicy\": {\"doVpnIsControlled\": true,"
                        + " \"doVpnPolicyConfig\": {\"doVpnProfileName\": \"corp\"}, \"doVpnPolicyAppControl\": {\"doVpnType\": \"2\","
                        + " \"doVpnPerAppList\": {\"doVpnPerAppDoApps\": \"com.example.mail\", \"doVpnPerAppPoApps\": \"com.example.chat\"}}}}}"));
        assertNotNull(config);
        // Applied with an empty KPUConfigurations as the previous configuration.
        PolicyManager.updatePolicies(config, new KPUConfigurations());
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(20));
        // as the flow keeps it
        PolicyPreferences.getInstance().setCurrentPolicy(GsonProvider.gson.toJson(config));
        // Only com.example.mail reached the client; remove both checks the entry and clears it, so
        // the later get shows that the ACTIVATE result applied it again.
        assertArrayEquals(new String[] {"com.example.mail"}, (String[]) client.values.remove("packages:corp"));

        result(new Intent(ACTION_RETURN).putExtra("status", true).putExtra("type", "ACTIVATE"));
        assertArrayEquals(new String[] {"com.example.mail"}, (String[]) client.values.get("packages:corp"));
        // The VPN report line must show success after it is applied again.
        assertTrue(ReportManager.getInstance().getReportWithCategory("KNOX_VPN_CATEGORY").getKeyReport("doVpnPolicy").getPolicyStatus());
    }

    /** Without a status the result counts as a success; without a known type, or another action, it is dropped. */
    @Test
    public void resultsWithoutStatusOrType() throws Exception {
        result(new Intent(ACTION_RETURN).putExtra("status", false));
        result(new Intent(ACTION_RETURN).putExtra("status", false).putExtra("type", "PAUSE"));
        result(new Intent(ACTION_RETURN).putExtra("type", "DEACTIVATE"));
        result(new Intent(ALLOWEDLIST_RETURN));
        // A false status with no type, an unknown PAUSE type, a DEACTIVATE with no status (a
        // success) and an allow-list result with no flag must create no APPSEP report and send
        // nothing.
        assertNull(ReportManager.getInstance().getReportWithCategory("APPSEP_CATEGORY"));
        assertTrue(KeyedAppStatesReporter.SENT_STATES.isEmpty());
    }

    /** The device sends a separation result to the app; the work it starts runs. */
    private void result(Intent intent) throws Exception {
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(20));
    }

    private static KeyReport entry(String key) {
        // getReportWithCategory returns null when no report exists, and the chained call would
        // then throw, so entry is used only after failures have been written.
        return ReportManager.getInstance().getReportWithCategory("APPSEP_CATEGORY").getKeyReport(key);
    }
}
