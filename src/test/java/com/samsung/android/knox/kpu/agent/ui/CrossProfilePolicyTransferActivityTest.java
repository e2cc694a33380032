/*
 * Drives CrossProfilePolicyTransferActivity as the other profile would: it starts the activity
 * with an intent that carries an optional policy bundle and a flow id. It then lets the scheduled
 * work run and inspects the activity the app starts in reply. The first test checks three things:
 * a policy is applied with the CROSS_PROFILE source, the answer echoes the flow id with a false
 * stop flag and a report, and no keyed app states are sent. The second test checks two refusals: a
 * missing bundle, and a stored FRAMEWORK source, which sets the stop flag. setUp empties the
 * shared singletons so that no test sees another's results.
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
import android.os.Bundle;

import androidx.enterprise.feedback.KeyedAppStatesReporter;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The work profile's KPU hands its policy to the device side's KPU, which runs it and answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class CrossProfilePolicyTransferActivityTest {
    /**
     * Action of the request that transfer() builds.
     */
    private static final String TRANSFER = "com.samsung.android.knox.kpu.action.POLICY_TRANSFER";
    /**
     * Action every reply must carry, whether it accepts or refuses the transfer.
     */
    private static final String RESPONSE = "com.samsung.android.knox.kpu.action.POLICY_RESPONSE";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // WorkManager, the preferences and the sent-states list live for the whole process, so
        // they are reset here; otherwise a stored source or a handled KPU_START from one test
        // would show up in the next.
        ConsoleDevice.resetWorkManager();
        PolicyPreferences.getInstance().editor.clear().commit();
        KeyedAppStatesReporter.SENT_STATES.clear();
    }

    @Test
    public void transferRunsTheFlowAndAnswersWithTheReport() throws Exception {
        transfer(ConsoleDevice.bundleOf("{\"profileName\": \"Work\", \"doPolicies\": {\"doPoliciesIsControlled\": true}}"), "flow-1");
        // The reply is read only after ConsoleDevice.run has had time to run the work the transfer
        // scheduled.
        ConsoleDevice.run(app, Duration.ofMinutes(1), Duration.ofSeconds(30));

        assertTrue(handled("KPU_START"));
        assertEquals(KPUConstants.POLICY_SOURCE.CROSS_PROFILE, PolicyPreferences.getInstance().getPolicySource());
        // the report goes back to the work profile, not to the console
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(RESPONSE, answer.getAction());
        assertEquals("flow-1", answer.getStringExtra("KEY_UNIQUE_FLOW_ID"));
        // The default is true, so a reply that lacks the extra fails here instead of passing.
        assertFalse(answer.getBooleanExtra("CROSS_PROFILE_STOP_TRANSFER", true));
        assertTrue(answer.getStringExtra("POLICY_RESPONSE_BUNDLE").contains("[13001]"));
        // An empty list shows that the result went only to the other profile and was not also
        // reported through KeyedAppStatesReporter.
        assertTrue(KeyedAppStatesReporter.SENT_STATES.isEmpty());
    }

    @Test
    public void transferWithoutPolicyOrAfterAFrameworkPolicyIsRefused() throws Exception {
        // A null policy leaves the POLICY_BUNDLE extra out entirely; it is not sent as an empty
        // bundle.
        transfer(null, "flow-2");
        ConsoleDevice.run(app, Duration.ofMinutes(1), Duration.ofSeconds(30));
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(RESPONSE, answer.getAction());
        assertEquals("flow-2", answer.getStringExtra("KEY_UNIQUE_FLOW_ID"));
        // A refusal for a missing policy carries no report, and, unlike the case below, it does
        // not ask the sender to stop.
        assertNull(answer.getStringExtra("POLICY_RESPONSE_BUNDLE"));
        assertFalse(answer.getBooleanExtra("CROSS_PROFILE_STOP_TRANSFER", true));

        // With FRAMEWORK stored as the last received source, the next transfer is refused with the
        // stop flag set.
        PolicyPreferences.getInstance().editor.putString("POLICY_RECEIVED_SOURCE", "FRAMEWORK").commit();
        transfer(ConsoleDevice.bundleOf("{\"profileName\": \"Work\"}"), "flow-3");
        ConsoleDevice.run(app, Duration.ofMinutes(1), Duration.ofSeconds(30));
        answer = shadowOf(app).getNextStartedActivity();
        assertEquals(RESPONSE, answer.getAction());
        // The default here is false, so only an explicit true passes.
        assertTrue(answer.getBooleanExtra("CROSS_PROFILE_STOP_TRANSFER", false));
        // Neither refused transfer in this test may start the flow, because setUp cleared any
        // earlier KPU_START.
        assertFalse(handled("KPU_START"));
    }

    /** As the other profile sends it: an activity start with the policy bundle and the flow id. */
    private void transfer(Bundle policy, String flowId) {
        // setClass fixes the target component, so no intent resolution is needed; the action is
        // still set so that the activity receives the request exactly as sent.
        Intent intent = new Intent(TRANSFER).setClass(app, CrossProfilePolicyTransferActivity.class);
        if (policy != null) {
            intent.putExtra("POLICY_BUNDLE", policy);
        }
        if (flowId != null) {
            intent.putExtra("KEY_UNIQUE_FLOW_ID", flowId);
        }
        // setup() takes the activity through create, start and resume before transfer() returns.
        Robolectric.buildActivity(CrossProfilePolicyTransferActivity.class, intent).setup();
    }
}
