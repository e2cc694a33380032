/*
 * Drives the NPA policy through timed runs of the console device with no client package installed,
 * checking after each run whether a doNPA report exists and whether the applier still waits in the
 * async callback tracker. The runs must come in this order because their spans add up along the
 * retry schedule; the last checks expect a failed report, no registered analytics profile and an
 * emptied tracker.
 */
package app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.net.nap.NetworkAnalytics;

import java.time.Duration;

import kpu.owner.PolicyUpdates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The NPA policy retried while its client app is missing: a second attempt after a minute, the final one five minutes
 * later; when the client is still missing then, the failure is reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class ActionReceiverTest {

    @Test
    public void npaRetriedThenReported() throws Exception {
        PolicyUpdates.start("KNOX_NPA");
        // Reset after the flow starts so the retries run on a WorkManager with nothing left over
        // from the setup.
        ConsoleDevice.resetWorkManager();
        Application app = RuntimeEnvironment.getApplication();
        // No client package is installed here, unlike in NPAPolicyApplierTest, so the applier
        // cannot register the profile and keeps retrying.
        PolicyUpdates.apply("\"doNPA\": {\"doNPAIsControlled\": true, \"doNPAClient\": \"0\", \"doNPADataPointsProfile\": \"traffic\"}",
                "\"profileNPADataPointsConfiguration\": {\"profileNPADataPointsName\": \"traffic\","
                        + " \"profileNPADataPoints\": {\"profileNPADataPointsSelectAll\": true}}");
        // A 30-second run ends before the one-minute retry, so nothing is reported yet.
        ConsoleDevice.run(app, Duration.ofSeconds(30), Duration.ofSeconds(20));
        assertNull(npaReport());

        ConsoleDevice.run(app, Duration.ofSeconds(60), Duration.ofSeconds(20));
        assertNull(npaReport());
        // After 90 seconds in all, the applier is still tracked as waiting because the final
        // attempt has not run yet.
        assertTrue(PolicyPreferences.getInstance().getAsyncCallbackTracker().contains("NPAPolicyApplier"));

        ConsoleDevice.run(app, Duration.ofMinutes(6), Duration.ofSeconds(30));
        KeyReport report = npaReport();
        assertFalse(report.getPolicyStatus());
        assertEquals("51000", report.getData());
        NetworkAnalytics analytics = EnterpriseKnoxManager.getInstance(app).getNetworkAnalytics();
        assertTrue(analytics.profiles.isEmpty());
        // Reporting the failure also ends the wait.
        assertFalse(PolicyPreferences.getInstance().getAsyncCallbackTracker().contains("NPAPolicyApplier"));
    }

    /**
     * Returns null while the category has no report, which the assertNull checks rely on.
     */
    private static KeyReport npaReport() {
        CategoryReport category = ReportManager.getInstance().getReportWithCategory("KNOX_NPA_CATEGORY");
        return category == null ? null : category.getKeyReport("doNPA");
    }
}
