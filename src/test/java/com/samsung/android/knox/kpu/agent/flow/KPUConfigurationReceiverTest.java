/*
 * Pushes a managed configuration as the console would and checks that the change broadcast runs
 * the flow until the licence is refused, and that the flow then ends. freshDevice clears the
 * preferences, the push throttle, the captured keyed app states, the report status and
 * WorkManager, so each test starts as a first push. push delivers CONFIGURATION and runs the
 * pending work. The tests then check the report from ReportManager, the states captured in
 * KeyedAppStatesReporter.SENT_STATES, stored flags and the UI state. Time in the throttle is moved
 * by shifting PolicyPushThrottle.startTime back rather than by waiting.
 */
package com.samsung.android.knox.kpu.agent.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.enterprise.feedback.KeyedAppState;
import androidx.enterprise.feedback.KeyedAppStatesReporter;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.ui.UIManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.time.Duration;

import app.kpu.util.PolicyPushThrottle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The console changes the configuration: the change broadcast starts the flow, which stops at the refused licence. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class KPUConfigurationReceiverTest {
    private static final String CONFIGURATION = "{\"profileName\": \"Push\", \"profileId\": \"push-1\", \"transactionTs\": \"1767225600000\","
            + " \"doPolicies\": {\"doPoliciesIsControlled\": true,"
            + "  \"doRestrictions\": {\"doRestrictionsIsControlled\": true, \"doRestrictionBt\": false}}}";

    @Test
    public void pushRunsTheFlowToTheRefusedLicenceAndCompletes() throws Exception {
        Application app = freshDevice();
        push(app);

        // The refusal is recorded against the profileName key of the KPU category.
        KeyReport refusal = ReportManager.getInstance().getReport().getCategoryMap().get("KPU_CATEGORY").getKeyReport("profileName");
        assertEquals("13001", refusal.getData());
        assertEquals(2, refusal.getReportStatus());
        // The message is the code in brackets, then the localized invalid-key text, then the
        // constant name of the error.
        assertTrue(refusal.getMessage(), refusal.getMessage().startsWith("[13001] ")
                && refusal.getMessage().contains(app.getString(R.string.error_license_invalid_key))
                && refusal.getMessage().endsWith("ERROR_INVALID_LICENSE"));
        KeyedAppState sent = KeyedAppStatesReporter.SENT_STATES.get("profileName");
        // The refusal is the only keyed state sent. Its severity, data and message match the
        // report line above.
        assertEquals(1, KeyedAppStatesReporter.SENT_STATES.size());
        assertEquals(2, sent.getSeverity());
        assertEquals("13001", sent.getData());
        assertEquals(refusal.getMessage(), sent.getMessage());
        // the flow stopped before reading the configuration, and ended
        assertNull(PolicyPreferences.getInstance().getCurrentPolicy());
        assertEquals(KPUConstants.KPU_STATUS.FAILURE, ReportManager.getInstance().getReport().getStatus());
        // The flow-complete flag and the IDLE state show the flow ended despite the failure;
        // workerThreadAlive confirms its looper thread stopped.
        assertTrue(PolicyPreferences.getInstance().preferences.getBoolean("KPU_FLOW_COMPLETE_PREF_KEY", false));
        assertEquals(KPUConstants.KPU_STATE.IDLE, UIManager.getInstance().getState());
        assertFalse(workerThreadAlive());
    }

    @Test
    public void pushAgainWithinTheThrottleWindowIsDropped() throws Exception {
        Application app = freshDevice();
        push(app);
        // Cleared so the pushes below are judged only by what they send.
        KeyedAppStatesReporter.SENT_STATES.clear();

        push(app);
        // A second push right after the first falls in the throttle window and sends nothing.
        assertTrue(KeyedAppStatesReporter.SENT_STATES.isEmpty());

        // Moving the start back by 60 000 ms makes the next push count as a minute later, and it
        // runs the flow again.
        PolicyPushThrottle.getInstance().startTime -= 60_000L; // a minute has passed
        push(app);
        assertEquals("13001", KeyedAppStatesReporter.SENT_STATES.get("profileName").getData());
    }

    @Test
    public void restrictionsChangedCancelsTheStartDeferredByTheChangeNotice() throws Exception {
        Application app = freshDevice();
        app.sendBroadcast(new Intent("com.android.vending.APPLICATION_RESTRICTIONS_CHANGE_INITIATED").setPackage(app.getPackageName()));
        ConsoleDevice.run(app, Duration.ofSeconds(1), Duration.ofSeconds(30));
        PolicyPushThrottle.getInstance().startTime -= 60_000L; // a minute has passed, the deferred start (20 s) has not run yet
        app.sendBroadcast(new Intent("com.android.vending.APPLICATION_RESTRICTIONS_CHANGED").setPackage(app.getPackageName()));
        ConsoleDevice.run(app, Duration.ofSeconds(15), Duration.ofSeconds(60));
        // The CHANGED broadcast starts the flow at once, and the refusal is reported.
        assertEquals("13001", KeyedAppStatesReporter.SENT_STATES.get("profileName").getData());

        KeyedAppStatesReporter.SENT_STATES.clear();
        ConsoleDevice.run(app, Duration.ofMinutes(10), Duration.ofSeconds(60));
        // Ten more minutes send nothing, so the deferred start was cancelled rather than running a
        // second flow.
        assertTrue(KeyedAppStatesReporter.SENT_STATES.isEmpty());
    }

    private static Application freshDevice() {
        PolicyPreferences.getInstance().editor.clear().commit();
        // A start time of 0 puts the last push far in the past, so the first push of each test
        // passes the throttle.
        PolicyPushThrottle.getInstance().startTime = 0;
        KeyedAppStatesReporter.SENT_STATES.clear();
        ReportManager.getInstance().resetStatus();
        ConsoleDevice.resetWorkManager();
        return RuntimeEnvironment.getApplication();
    }

    private static void push(Application app) throws Exception {
        ConsoleDevice.push(app, ConsoleDevice.bundleOf(CONFIGURATION));
        ConsoleDevice.run(app, Duration.ofMinutes(10), Duration.ofSeconds(60));
    }

    /**
     * Looks among all loopers Robolectric knows for the flow's thread, found by its name, and
     * reports whether it still runs.
     */
    private static boolean workerThreadAlive() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("KPUWorkerThread") && looper.getThread().isAlive()) {
                return true;
            }
        }
        return false;
    }
}
