/*
 * Drives WorkHandler's scheduling through WorkManager on the test device and checks both timing
 * and outcomes. The outcomes come from the KPUService log, the stored report and the reinstall
 * lists. Every test starts with a fresh WorkManager and fresh PolicyPreferences. ConsoleDevice.run
 * then advances device time by its first duration, as the 119-second and three-minute checks show.
 * Unique work is looked up by the WORK_REQUEST name.
 */
package app.kpu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.kpu.monitor.AppUninstallReapplyManager;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.flow.StartKspWorker;
import com.samsung.android.knox.kpu.agent.license.LicenseActivationWorker;
import com.samsung.android.knox.kpu.agent.policy.CrossProfileRetryWorker;
import com.samsung.android.knox.kpu.agent.policy.apphandler.PackageRemoveReapplyPolicyWorker;
import com.samsung.android.knox.kpu.agent.ui.CrossProfilePolicyTransferActivity;
import com.samsung.android.knox.kpu.common.KPUConstants.POLICY_APP_REINSTALL_TYPE;
import com.samsung.android.knox.kpu.common.KPUConstants.WORK_REQUEST;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Work scheduled through WorkHandler: its delay, input data, backoff, replacement and cancelling by name. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class WorkHandlerTest {
    /**
     * The second argument to every run; the first sets how much device time passes.
     */
    private static final Duration REAL_LIMIT = Duration.ofSeconds(60);
    private static final String REMOVED = "com.example.removed";
    /**
     * Part of the report text written when the policy transfer to the other profile finally gives
     * up.
     */
    private static final String TRANSFER_EXPIRED = "got no response from the";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // WorkManager and the preferences are static and would keep the previous test's application and data
        Field workManager = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        workManager.setAccessible(true);
        // Clearing the cached instance makes the next WorkManager call build a new one for this
        // test's application.
        workManager.set(null, null);
        PolicyPreferences.instance = null;
    }

    /** The restart after a reboot: two minutes later StartKspWorker sends the start event. */
    @Test
    public void bootRestartSendsTheStartEventTwoMinutesLater() throws Exception {
        // 120000 ms is two minutes, so 119 seconds falls just short and three minutes passes it.
        WorkHandler.getInstance().scheduleWorkWithoutData(120000L, WORK_REQUEST.START_KSP_REBOOT, StartKspWorker.class);

        ConsoleDevice.run(app, Duration.ofSeconds(119), REAL_LIMIT);
        assertEquals(0, startEvents());
        // Work that is enqueued and still waiting counts as running.
        assertTrue(WorkHandler.isWorkRunning(WORK_REQUEST.START_KSP_REBOOT));

        ConsoleDevice.run(app, Duration.ofMinutes(3), REAL_LIMIT);
        assertEquals(1, startEvents());
        assertEquals(WorkInfo.State.SUCCEEDED, state(WORK_REQUEST.START_KSP_REBOOT));
        // Once the work has finished, the name is no longer running, even though WorkManager still
        // keeps its record.
        assertFalse(WorkHandler.isWorkRunning(WORK_REQUEST.START_KSP_REBOOT));
    }

    @Test
    public void cancelledByNameTheWorkNeverRuns() throws Exception {
        WorkHandler.getInstance().scheduleWorkWithoutData(120000L, WORK_REQUEST.START_KSP_REBOOT, StartKspWorker.class);
        // Halfway through the two-minute delay, before the work can run.
        ConsoleDevice.run(app, Duration.ofSeconds(60), REAL_LIMIT);

        WorkHandler.cancelWork(WORK_REQUEST.START_KSP_REBOOT);
        ConsoleDevice.run(app, Duration.ofMinutes(5), REAL_LIMIT);

        assertEquals(0, startEvents());
        // The record stays as CANCELLED rather than disappearing, so state() still finds exactly
        // one entry.
        assertEquals(WorkInfo.State.CANCELLED, state(WORK_REQUEST.START_KSP_REBOOT));
        assertFalse(WorkHandler.isWorkRunning(WORK_REQUEST.START_KSP_REBOOT));
    }

    /** Scheduled again while pending, the request replaces the pending one: it runs once, its delay counted anew. */
    @Test
    public void rescheduledWorkReplacesThePendingOne() throws Exception {
        WorkHandler.getInstance().scheduleWorkWithoutData(120000L, WORK_REQUEST.START_KSP_REBOOT, StartKspWorker.class);
        // once the enqueue is done, a minute passes
        ConsoleDevice.run(app, Duration.ofSeconds(60), REAL_LIMIT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // By now 120 seconds have passed since the first request, so it would be due if the new
        // one had not replaced it.
        WorkHandler.getInstance().scheduleWorkWithoutData(120000L, WORK_REQUEST.START_KSP_REBOOT, StartKspWorker.class);

        ConsoleDevice.run(app, Duration.ofSeconds(119), REAL_LIMIT);
        // No event this far shows the delay restarted at the second request.
        assertEquals(0, startEvents());

        ConsoleDevice.run(app, Duration.ofMinutes(5), REAL_LIMIT);
        // Exactly one event: the replaced request never runs on its own.
        assertEquals(1, startEvents());
    }

    /** The licence watchdog: without an answer in two minutes, the report tells so in seconds. */
    @Test
    public void licenceWatchdogReportsTheMissingAnswer() throws Exception {
        // Boolean.FALSE is the input data handed to the worker.
        WorkHandler.scheduleWork(120000L, WORK_REQUEST.LICENSE_ACTIVATION, Boolean.FALSE, LicenseActivationWorker.class);
        ConsoleDevice.run(app, Duration.ofMinutes(3), REAL_LIMIT);

        // The 120 in the message matches the 120000 ms delay; report() is passed as the failure
        // message.
        assertTrue(report(), report().contains("No license activation response within 120 seconds."));
    }

    /**
     * Retried work comes back after its own backoff: the reapply after a package removal (the package sits in two
     * reinstall lists, one handled per run) after 11 s, the policy transfer to the other profile after 5 minutes.
     */
    @Test
    @Config(shadows = ConsoleDevice.ProfileOwner.class)
    public void retriedWorkComesBackAfterItsBackoff() throws Exception {
        AppUninstallReapplyManager.getInstance().addPackages(POLICY_APP_REINSTALL_TYPE.APP_SPECIAL_PERMISSION, new String[] {REMOVED});
        // The package is now in two lists, and each run of the reapply worker clears one of them.
        AppUninstallReapplyManager.getInstance().addPackages(POLICY_APP_REINSTALL_TYPE.BATTERY_OPTIMIZATION_ALLOWLIST, new String[] {REMOVED});
        // the other profile takes no transfer: no activity answers it, the app's own one disabled as the flow does
        shadowOf(app).checkActivities(true);
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, CrossProfilePolicyTransferActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        // Runs almost at once, with the removed package as input data.
        WorkHandler.scheduleWork(100L, WORK_REQUEST.HANDLE_PACKAGE_REMOVE_REAPPLY_POLICY, REMOVED, PackageRemoveReapplyPolicyWorker.class);
        // A one-minute first delay, with no input data.
        WorkHandler.scheduleWork(60000L, WORK_REQUEST.PO_POLICY_TRANSFER_RETRY, null, CrossProfileRetryWorker.class);

        ConsoleDevice.run(app, Duration.ofSeconds(10), REAL_LIMIT);
        // After 10 seconds the first run has cleared one list, and the retry is still waiting out
        // its 11-second backoff.
        assertEquals(1, listsHolding(REMOVED));
        ConsoleDevice.run(app, Duration.ofSeconds(15), REAL_LIMIT);
        // 25 seconds in, the retry has cleared the second list and the work ends as SUCCEEDED.
        assertEquals(0, listsHolding(REMOVED));
        assertEquals(WorkInfo.State.SUCCEEDED, state(WORK_REQUEST.HANDLE_PACKAGE_REMOVE_REAPPLY_POLICY));

        ConsoleDevice.run(app, Duration.ofMinutes(5), REAL_LIMIT);
        // Still ENQUEUED with no expiry text, so the transfer is waiting to retry and has not
        // given up.
        assertEquals(WorkInfo.State.ENQUEUED, state(WORK_REQUEST.PO_POLICY_TRANSFER_RETRY));
        assertFalse(report().contains(TRANSFER_EXPIRED));
        ConsoleDevice.run(app, Duration.ofMinutes(6), REAL_LIMIT);
        assertEquals(WorkInfo.State.SUCCEEDED, state(WORK_REQUEST.PO_POLICY_TRANSFER_RETRY));
        // After 11 more minutes the retry has run and written the expiry text, and the work counts
        // as SUCCEEDED.
        assertTrue(report(), report().contains(TRANSFER_EXPIRED));
    }

    /** KPU_START events that reached KPUService. */
    private static long startEvents() {
        // Counts the log lines where the service was started with the KPU_START action.
        return ShadowLog.getLogs().stream()
                .filter(log -> log.msg.startsWith("@onStartCommand, starting") && log.msg.endsWith("KPU_START")).count();
    }

    private static String report() {
        // String.valueOf turns a missing report into "null", so contains() never throws.
        return String.valueOf(PolicyPreferences.getInstance().getReport());
    }

    private static long listsHolding(String packageName) {
        Map<String, Set<String>> lists = PolicyPreferences.getInstance().getRetryAfterPackageUninstallReinstall();
        // Counts how many reinstall lists still name the package, not how often it appears in
        // total.
        return lists.values().stream().filter(packages -> packages.contains(packageName)).count();
    }

    private WorkInfo.State state(WORK_REQUEST name) throws Exception {
        // Unique work is stored under the enum's toString, so lookups must use the same name
        // WorkHandler used.
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name.toString()).get();
        // Exactly one entry shows that rescheduling replaced the pending work rather than adding a
        // second one.
        assertEquals(1, infos.size());
        return infos.get(0).getState();
    }
}
