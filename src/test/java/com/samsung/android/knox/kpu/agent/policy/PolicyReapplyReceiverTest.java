/*
 * Robolectric tests of the REAPPLY_POLICY broadcast. The receiver must store the requested
 * packages, with duplicates removed, under POLICY_REAPPLY_LIST_KEY, and set the policy source to
 * FRAMEWORK. Running the flow afterwards must consume that set and send a report state. setUp
 * resets WorkManager and empties the preferences, so only this test's request is seen.
 */
package com.samsung.android.knox.kpu.agent.policy;

import static com.samsung.android.knox.kpu.ConsoleDevice.handled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import androidx.enterprise.feedback.KeyedAppStatesReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The framework asks KPU to re-apply its policy for some packages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class PolicyReapplyReceiverTest {
    /**
     * The action and the extra for the request; the package list goes as a String ArrayList extra.
     */
    private static final String ACTION = "com.samsung.android.knox.intent.action.REAPPLY_POLICY";
    private static final String EXTRA_LIST = "com.samsung.android.knox.intent.extra.REAPPLY_POLICY_LIST";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConsoleDevice.resetWorkManager();
        PolicyPreferences.getInstance().editor.clear().commit();
    }

    @Test
    public void reapplyRequestStartsTheFlowFromTheFramework() throws Exception {
        // com.example.mail appears twice, so three entries must be stored as a set of two.
        Intent request = new Intent(ACTION).putStringArrayListExtra(EXTRA_LIST,
                new ArrayList<>(Arrays.asList("com.example.mail", "com.example.chat", "com.example.mail")));
        app.sendBroadcast(request);
        // Idling the main looper delivers the broadcast to the receiver, so the preferences can be
        // read before the flow runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(new HashSet<>(Arrays.asList("com.example.mail", "com.example.chat")),
                PolicyPreferences.getInstance().preferences.getStringSet("POLICY_REAPPLY_LIST_KEY", null));
        assertEquals(KPUConstants.POLICY_SOURCE.FRAMEWORK, PolicyPreferences.getInstance().getPolicySource());

        // Running afterwards lets the started work reach its report step.
        ConsoleDevice.run(app, Duration.ofMinutes(1), Duration.ofSeconds(30));
        assertTrue(handled("KPU_START"));
        // the report step has consumed the request, and told the console since the report's status changed
        assertNull(PolicyPreferences.getInstance().preferences.getStringSet("POLICY_REAPPLY_LIST_KEY", null));
        // The data string sent under profileName must be 13001.
        assertEquals("13001", KeyedAppStatesReporter.SENT_STATES.get("profileName").getData());
    }

    @Test
    public void requestWithoutListStillStartsTheFlow() {
        app.sendBroadcast(new Intent(ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Without the extra an empty set is stored, not nothing, so getStringSet returns an empty
        // set rather than the null default.
        assertEquals(new HashSet<>(), PolicyPreferences.getInstance().preferences.getStringSet("POLICY_REAPPLY_LIST_KEY", null));
        assertEquals(KPUConstants.POLICY_SOURCE.FRAMEWORK, PolicyPreferences.getInstance().getPolicySource());
    }
}
