/*
 * Tests play both ends of the pre-Android-11 cross-profile exchange in a simulated work profile.
 * setUp stores FRAMEWORK as the policy source, clears the sent states and gives
 * ManagedConfigManager a console configuration to send. send() starts the transfer through
 * FlowHandler and returns the flow id taken from the started activity. answer() starts
 * CrossProfilePolicyResponseActivity with a report and a flow id, as the device side would. A
 * matching answer is stored and reported and ends the wait; a stale id is ignored until the wait
 * expires and reports a failure; a transfer no activity takes is retried by a worker and then
 * recorded as failed.
 */
package com.samsung.android.knox.kpu.agent.ui;

import static com.samsung.android.knox.kpu.ConsoleDevice.handled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.enterprise.feedback.KeyedAppState;
import androidx.enterprise.feedback.KeyedAppStatesReporter;

import app.kpu.util.WorkHandler;
import app.policy.parser.ManagedConfigManager;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.time.Duration;

import kpu.flow.FlowHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The work profile's KPU sent its policy to the device side (below Android 11) and waits for the answer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.ProfileOwner.class, instrumentedPackages = "androidx.work")
public class CrossProfilePolicyResponseActivityTest {
    /**
     * The device side's answer: a serialized report with one successful KPU_CATEGORY key, compared
     * character for character once stored.
     */
    private static final String REPORT = "{\"mStatus\":\"SUCCESS\",\"mCategoryMap\":{\"KPU_CATEGORY\":{\"mKeyMap\":{"
            + "\"doPoliciesIsControlled\":{\"mReportStatus\":1,\"mMessage\":\"Applied\",\"mPolicyStatus\":true}}}}}";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConsoleDevice.resetWorkManager();
        PolicyPreferences.getInstance().editor.clear().commit();
        PolicyPreferences.getInstance().editor.putString("POLICY_RECEIVED_SOURCE", "FRAMEWORK").commit();
        KeyedAppStatesReporter.SENT_STATES.clear();
        // the flow read the console's configuration and hands its device part over, as it does below Android 11
        ManagedConfigManager.getInstance().policyBundle = ConsoleDevice.bundleOf(
                "{\"profileName\": \"Work\", \"doPolicies\": {\"doPoliciesIsControlled\": true}}");
    }

    @Test
    public void answerIsKeptAndTheFlowReports() throws Exception {
        // The answer carries the flow id the transfer produced, so it is accepted as this flow's
        // answer.
        answer(send());
        ConsoleDevice.run(app, Duration.ofMinutes(20), Duration.ofSeconds(30));

        // The report and the policy JSON from the answer's extras are both kept in preferences
        // exactly as sent.
        assertEquals(REPORT, PolicyPreferences.getInstance().getCrossProfileReport());
        assertEquals("{\"profileName\":\"Work\"}", PolicyPreferences.getInstance().getCrossProfilePolicy());
        assertTrue(handled("SEND_REPORT"));
        // the wait for the answer has ended: no expiry report
        assertFalse(WorkHandler.isWorkRunning(KPUConstants.WORK_REQUEST.COMP_WAIT_RESPONSE));
        // No keyed state for the key means no expiry failure was sent.
        assertNull(KeyedAppStatesReporter.SENT_STATES.get("doPoliciesIsControlled"));
    }

    @Test
    public void staleAnswerIsDroppedAndTheWaitExpires() throws Exception {
        send();
        // An id that no send produced; the activity must ignore this answer.
        answer("an-earlier-flow");
        ConsoleDevice.run(app, Duration.ofMinutes(12), Duration.ofSeconds(30));
        // After 12 minutes the wait has not yet expired, and the stale answer has produced no
        // report.
        assertFalse(handled("SEND_REPORT"));

        // 12 + 14 = 26 minutes in total, past the end of the wait: no report was stored and the
        // key is sent as a failure.
        ConsoleDevice.run(app, Duration.ofMinutes(14), Duration.ofSeconds(30));
        assertNull(PolicyPreferences.getInstance().getCrossProfileReport());
        KeyedAppState expired = KeyedAppStatesReporter.SENT_STATES.get("doPoliciesIsControlled");
        assertEquals(2, expired.getSeverity());
        // Failure messages start with a bracketed code, as "[23000] " does in the report tests.
        assertTrue(expired.getMessage(), expired.getMessage().startsWith("["));
    }

    @Test
    public void transferNobodyTakesIsTriedTwiceMoreThenReported() throws Exception {
        // With checkActivities on, the POLICY_TRANSFER activity start throws
        // ActivityNotFoundException, so every transfer attempt fails.
        shadowOf(app).checkActivities(true);
        FlowHandler.sendCrossProfilePolicy();
        ConsoleDevice.run(app, Duration.ofMinutes(30), Duration.ofSeconds(30));

        // Two retry-worker runs are logged within the 30 minutes that follow the first failed
        // attempt.
        assertEquals(2, ShadowLog.getLogs().stream().filter(log -> log.msg.contains("@POCrossProfileRetryWorker >> doWork()")).count());
        KeyReport failure = ReportManager.getInstance().getReportWithCategory("KPU_CATEGORY").getKeyReport("doPoliciesIsControlled");
        assertFalse(failure.getPolicyStatus());
    }

    /** Sends the policy as the flow does below Android 11; returns the flow id the other profile gets. */
    private String send() {
        FlowHandler.sendCrossProfilePolicy();
        // The transfer is an activity start, so Robolectric records it as the next started
        // activity.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.samsung.android.knox.kpu.action.POLICY_TRANSFER", sent.getAction());
        // The bundle carries the configuration set in setUp.
        assertEquals("Work", sent.getBundleExtra("POLICY_BUNDLE").getString("profileName"));
        // The flow id is what lets an answer be matched to this transfer.
        return sent.getStringExtra("KEY_UNIQUE_FLOW_ID");
    }

    /** The device side's answer, as it starts this activity below Android 11. */
    private void answer(String flowId) {
        Intent intent = new Intent("com.samsung.android.knox.kpu.action.POLICY_RESPONSE").setClass(app, CrossProfilePolicyResponseActivity.class)
                .putExtra("POLICY_RESPONSE_BUNDLE", REPORT)
                .putExtra("CROSS_PROFILE_STOP_TRANSFER", false)
                .putExtra("KEY_CROSS_PROFILE_POLICY", "{\"profileName\":\"Work\"}")
                .putExtra("KEY_UNIQUE_FLOW_ID", flowId);
        // setup() drives the activity through create, start and resume, so the answer is handled
        // before this call returns.
        Robolectric.buildActivity(CrossProfilePolicyResponseActivity.class, intent).setup();
    }
}
