/*
 * Applies app separation configurations through PolicyUpdates and checks the SeparationPolicy
 * fields and the APPSEP_CATEGORY key reports. A single test runs four rounds in order: apply, a
 * failure the device broadcasts, removal, and an invalid app name. The later rounds depend on the
 * state left by the earlier ones.
 */
package appseparation;

import static kpu.owner.PolicyUpdates.keyReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.SeparationPolicy;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.agent.report.KeyReport;

import kpu.owner.PolicyUpdates;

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

    @Before
    public void setUp() throws Exception {
        PolicyUpdates.start();
        // Work scheduled by another test is cleared, since the broadcast below is handled through
        // queued work.
        ConsoleDevice.resetWorkManager();
        app = RuntimeEnvironment.getApplication();
        separation = EnterpriseKnoxManager.getInstance(app).getSeparationPolicy();
    }

    @Test
    public void applyAndRevoke() throws Exception {
        // INSIDE activates separation with apps kept inside (appsOutside false), and the list
        // keeps the configured order.
        apply("INSIDE", "com.example.mail, com.example.chat");
        assertTrue(separation.separationActive);
        assertFalse(separation.appsOutside);
        assertEquals(Arrays.asList("com.example.mail", "com.example.chat"), separation.allowedApps);
        assertReport("appSepAllowListingAppsLocation", true, "Applied ");
        assertReport("appSepAllowListingAppsList", true, "Applied ");

        // the device announces that the separation could not be activated
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.SEPARATION_ACTION_RETURN").setPackage(app.getPackageName())
                .putExtra("status", false).putExtra("type", "ACTIVATE"));
        // Lets the receiver and any work it queues run before the report is read.
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(20));
        // Only the location key is expected to flip to a failure; the list key is not checked
        // here.
        assertReport("appSepAllowListingAppsLocation", false, "Failed to apply ");

        // Null sends no separation policy, so separation ends and the allowed list becomes empty.
        apply(null, null);
        assertFalse(separation.separationActive);
        assertTrue(separation.allowedApps.isEmpty());
        assertReport("appSepAllowListingAppsLocation", true, "Removed ");
        assertReport("appSepAllowListingAppsList", true, "Removed ");

        // "chat app" contains a space, so the whole list is refused and nothing is allowed, not
        // even the valid name.
        apply("OUTSIDE", "com.example.mail, chat app");
        assertTrue(separation.allowedApps.isEmpty());
        PolicyUpdates.assertRejected("APPSEP_CATEGORY", "appSepAllowListingAppsList", 31001, " Invalid package names: chat app");
    }

    /** Sends a configuration with these separated apps at this location (null: no separated apps policy) and applies it. */
    private static void apply(String location, String apps) throws Exception {
        // Separation lives in the profile section, so the device-owner section is always empty.
        PolicyUpdates.apply("", location == null ? "" : "\"appSepPolicies\": {\"appSepPoliciesIsControlled\": true, \"appSepAllowListingPolicies\": {"
                + "\"appSepAllowListingAppsLocation\": \"" + location + "\", \"appSepAllowListingAppsList\": \"" + apps + "\"}}");
    }

    private static void assertReport(String key, boolean status, String start) {
        KeyReport report = keyReport("APPSEP_CATEGORY", key);
        // Accepts the expected start either directly or right after an opening bracket.
        assertTrue(key + ": " + report.getMessage(), report.getPolicyStatus() == status
                && (report.getMessage().startsWith(start) || report.getMessage().startsWith("[" + start)));
    }
}
