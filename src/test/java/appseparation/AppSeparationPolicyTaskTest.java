package appseparation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.SeparationPolicy;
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

import java.time.Duration;
import java.util.Arrays;

/**
 * Separated apps from a console configuration through PolicyManager's app separation list: separation activated
 * with the allowed apps, a failed activation the device announces reported, then revoked; an invalid app is
 * rejected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class AppSeparationPolicyTaskTest {
    private Application app;
    private SeparationPolicy separation;
    private KPUConfigurations previous;
    private int transaction;

    @Before
    public void setUp() {
        PolicyPreferences.instance = null;
        ConsoleDevice.resetWorkManager();
        app = RuntimeEnvironment.getApplication();
        separation = EnterpriseKnoxManager.getInstance(app).getSeparationPolicy();
        previous = new KPUConfigurations();
    }

    @Test
    public void applyAndRevoke() throws Exception {
        apply("INSIDE", "com.example.mail, com.example.chat");
        assertTrue(separation.separationActive);
        assertFalse(separation.appsOutside);
        assertEquals(Arrays.asList("com.example.mail", "com.example.chat"), separation.allowedApps);
        assertReport("appSepAllowListingAppsLocation", true, "Applied ");
        assertReport("appSepAllowListingAppsList", true, "Applied ");

        // the device announces that the separation could not be activated
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.SEPARATION_ACTION_RETURN").setPackage(app.getPackageName())
                .putExtra("status", false).putExtra("type", "ACTIVATE"));
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(20));
        assertReport("appSepAllowListingAppsLocation", false, "Failed to apply ");

        apply(null, null);
        assertFalse(separation.separationActive);
        assertTrue(separation.allowedApps.isEmpty());
        assertReport("appSepAllowListingAppsLocation", true, "Removed ");
        assertReport("appSepAllowListingAppsList", true, "Removed ");

        apply("OUTSIDE", "com.example.mail, chat app");
        assertTrue(separation.allowedApps.isEmpty());
        assertReport("appSepAllowListingAppsList", false, "[31001] ");
    }

    /**
     * Parses a console configuration as the flow does after the licence step and hands it to PolicyManager; a null
     * location sends no separated apps policy.
     */
    private void apply(String location, String apps) throws Exception {
        String json = "{\"profileName\": \"Separated apps\", \"profileId\": \"p1\", \"transactionTs\": \"" + (++transaction) + "\","
                + (location == null ? "" : " \"appSepPolicies\": {\"appSepPoliciesIsControlled\": true, \"appSepAllowListingPolicies\": {"
                + "\"appSepAllowListingAppsLocation\": \"" + location + "\", \"appSepAllowListingAppsList\": \"" + apps + "\"}},")
                + " \"doPolicies\": {\"doPoliciesIsControlled\": true}}";
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(json));
        assertNotNull(config);
        PolicyManager.updatePolicies(config, previous);
        // the flow keeps the configuration as JSON for the next comparison
        previous = GsonProvider.gson.fromJson(GsonProvider.gson.toJson(config), KPUConfigurations.class);
    }

    private static void assertReport(String key, boolean status, String start) {
        KeyReport report = ReportManager.getInstance().getReportWithCategory("APPSEP_CATEGORY").getKeyReport(key);
        assertNotNull(key, report);
        assertTrue(key + ": " + report.getMessage(), report.getPolicyStatus() == status
                && (report.getMessage().startsWith(start) || report.getMessage().startsWith("[" + start)));
    }
}
