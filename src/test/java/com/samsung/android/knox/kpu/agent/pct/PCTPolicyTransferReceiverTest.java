/*
 * Hands the app a policy file through the PCT broadcast and its content URI. The tests check that
 * the file is read, saved unchanged and used to start the flow, with KES_PCT as the policy source.
 * setUp resets WorkManager and preferences and makes the resolver serve POLICY, a restrictions XML
 * with one string and one bundle entry, for CONTENT. Each test broadcasts ACTION, then runs
 * pending work in steps. Between steps it checks whether KPU_START has been handled yet, or that
 * nothing was stored or started.
 */
package com.samsung.android.knox.kpu.agent.pct;

import static com.samsung.android.knox.kpu.ConsoleDevice.handled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemProperties;

import app.kpu.util.WorkHandler;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.ui.PctPolicyTransferActivity;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** KES hands KPU a policy file (PCT) through a content URI; KPU saves it and runs the flow on it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class PCTPolicyTransferReceiverTest {
    private static final String ACTION = "com.sec.enterprise.knox.cloudmdm.smdms.intent.action.SEND_APP_CONTENT";
    private static final String EXTRA_URI = "com.sec.enterprise.knox.cloudmdm.smdms.extra.APP_CONTENT_URI";
    private static final Uri CONTENT = Uri.parse("content://com.sec.enterprise.knox.cloudmdm.smdms.provider/pct/policy.xml");
    private static final String POLICY = "<?xml version='1.0' encoding='utf-8'?>\n<restrictions>"
            + "<entry key=\"profileName\" type=\"s\">PCT profile</entry>"
            + "<entry key=\"doPolicies\" type=\"B\"><entry key=\"doPoliciesIsControlled\" type=\"b\">true</entry></entry>"
            + "</restrictions>";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConsoleDevice.resetWorkManager();
        PolicyPreferences.getInstance().editor.clear().commit();
        // The stream is registered before any broadcast, so the first read of CONTENT succeeds.
        shadowOf(app.getContentResolver()).registerInputStream(CONTENT, new ByteArrayInputStream(POLICY.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void pctPolicyIsSavedAndStartsTheFlow() throws Exception {
        app.sendBroadcast(new Intent(ACTION).putExtra(EXTRA_URI, CONTENT));
        ConsoleDevice.run(app, Duration.ofSeconds(15), Duration.ofSeconds(30));
        // After 15 seconds the file has been handled but the flow has not started yet; the start
        // is delayed beyond that.
        assertFalse(handled("KPU_START"));

        ConsoleDevice.run(app, Duration.ofMinutes(1), Duration.ofSeconds(30));
        assertTrue(handled("KPU_START"));
        // After the further minute the flow has started from the PCT policy. The saved file at the
        // stored path matches POLICY byte for byte.
        assertEquals(KPUConstants.POLICY_SOURCE.KES_PCT, PolicyPreferences.getInstance().getPolicySource());
        String path = PolicyPreferences.getInstance().preferences.getString("PCT_POLICY_SAVE_PATH", null);
        assertEquals(POLICY, new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        // Handling the policy also enables the PCT transfer activity component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, PctPolicyTransferActivity.class)));
    }

    @Test
    public void aPolicyKesCannotServeYetIsReadOnARetry() throws Exception {
        // No stream is registered for this URI yet, so the first read cannot get the file.
        Uri later = Uri.parse("content://com.sec.enterprise.knox.cloudmdm.smdms.provider/pct/later.xml");
        app.sendBroadcast(new Intent(ACTION).putExtra(EXTRA_URI, later));
        ConsoleDevice.run(app, Duration.ofSeconds(25), Duration.ofSeconds(30));
        // With the file missing after 25 seconds, the flow has not started.
        assertFalse(handled("KPU_START"));

        // KES serves the file only now
        shadowOf(app.getContentResolver()).registerInputStream(later, new ByteArrayInputStream(POLICY.getBytes(StandardCharsets.UTF_8)));
        ConsoleDevice.run(app, Duration.ofMinutes(5), Duration.ofSeconds(60));
        // A later retry reads the now-served file within the five minutes and starts the flow.
        assertTrue(handled("KPU_START"));
    }

    @Test
    public void noUriOrAnOldKnoxIsIgnored() throws Exception {
        // A broadcast without the URI extra.
        app.sendBroadcast(new Intent(ACTION));
        // An API level the receiver rejects, as the test name says. The next broadcast has a valid
        // URI but falls under that rule.
        SystemProperties.set("knox.api_level", "33");
        app.sendBroadcast(new Intent(ACTION).putExtra(EXTRA_URI, CONTENT));
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(30));
        // The property is restored so later tests do not see level 33.
        SystemProperties.set("knox.api_level", "");

        // Neither broadcast stored a URI or started the read-and-save work.
        assertNull(PolicyPreferences.getInstance().preferences.getString("PCT_POLICY_CONTENT_URI_KEY", null));
        assertFalse(WorkHandler.isWorkRunning(KPUConstants.WORK_REQUEST.READ_AND_SAVE_NEW_PCT_POLICY));
    }
}
