/*
 * Tests KPUStartActivity, launched through ConsoleDevice.launch under the owner shadow that
 * @Config selects. It covers the name suffix for each owner mode, the version line, and the
 * last-configuration panel, which stays GONE until a report exists. The tests change stored state
 * directly through PolicyPreferences, KPUUtils and UIManager, and poll the screen with waitFor,
 * which the other UI tests import. The apply button must start KPUService with KPU_START, and once
 * the flow state has left IDLE it must show a toast and start no further flow.
 */
package com.samsung.android.knox.kpu.agent.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.event.KPUUtils;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.flow.KPUService;
import com.samsung.android.knox.kpu.agent.report.Report;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import java.text.DateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen: version, owner mode, the last configuration, and its two taps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class KPUStartActivityTest {
    private Application app;

    @Before
    public void idleWithoutReport() {
        app = RuntimeEnvironment.getApplication();
        PolicyPreferences.getInstance().editor.clear().commit();
        ReportManager.getInstance().resetStatus();
        UIManager.getInstance().setState(KPUConstants.KPU_STATE.IDLE);
    }

    @Test
    public void showsVersionModeAndTheLastConfigurationOnceStored() throws Exception {
        KPUStartActivity start = (KPUStartActivity) ConsoleDevice.launch(app);
        // With no stored report, the configuration panel is hidden.
        waitFor(() -> start.configDetailLayout.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.app_version, "1.0"), text(start.appVersionText));
        // The DeviceOwner shadow gives "- DO"; the two tests below switch shadows to get "- PO"
        // and "- WP-C".
        assertEquals("KPU - DO", text(start.customizedAppNameText));

        // a configuration ends: the parser kept the profile name, the flow its result, the service stops the progress
        PolicyPreferences.getInstance().setProfileName("Sample device-owner profile");
        KPUUtils.saveKeyReportToCategory("profileName", "Applied Profile name: Sample device-owner profile");
        // The screen is expected to show the configuration only after refreshFlow() has been
        // called.
        UIManager.getInstance().refreshFlow();
        waitFor(() -> start.configDetailLayout.getVisibility() == View.VISIBLE);

        // The expected date is formatted from the report's own time stamp in the default date-time
        // format, so the check does not depend on when the test runs.
        Report report = ReportManager.getInstance().getReport();
        assertEquals("Sample device-owner profile", text(start.profileNameText));
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(report.getTimeStamp())), text(start.configDateText));
        assertEquals(ConsoleDevice.AGENT_PACKAGE, text(start.packageText));
        assertEquals("SUCCESS", text(start.resultText));
    }

    @Test
    @Config(shadows = ConsoleDevice.ProfileOwner.class)
    public void profileOwnerSuffix() throws Exception {
        assertEquals("KPU - PO", text(((KPUStartActivity) ConsoleDevice.launch(app)).customizedAppNameText));
    }

    @Test
    @Config(shadows = ConsoleDevice.OrgOwnedProfile.class)
    public void workProfileOnCompanyOwnedDeviceSuffix() throws Exception {
        assertEquals("KPU - WP-C", text(((KPUStartActivity) ConsoleDevice.launch(app)).customizedAppNameText));
    }

    @Test
    public void summaryTapOpensTheReportWithTheConfigurationDate() throws Exception {
        // A report is saved before launch so the panel becomes visible and the summary can be
        // tapped.
        KPUUtils.saveKeyReportToCategory("profileName", "Applied Profile name: Sample device-owner profile");
        KPUStartActivity start = (KPUStartActivity) ConsoleDevice.launch(app);
        waitFor(() -> start.configDetailLayout.getVisibility() == View.VISIBLE);

        // performClick() returns true only when a click listener is set, so this also checks that
        // the summary is clickable.
        assertTrue(start.findViewById(R.id.summary_layout).performClick());

        Intent report = shadowOf(start).getNextStartedActivity();
        assertEquals(KPUReportActivity.class.getName(), report.getComponent().getClassName());
        // The report screen receives the same date text in the "VERBOSE TITLE" extra.
        assertEquals(text(start.configDateText), report.getStringExtra("VERBOSE TITLE"));
    }

    @Test
    public void applyStartsTheFlowAndIsRefusedWhileItRuns() throws Exception {
        KPUStartActivity start = (KPUStartActivity) ConsoleDevice.launch(app);

        start.applyButton.performClick();

        // Robolectric records started services without running them; the next one is taken from
        // that queue.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KPUService.class.getName(), started.getComponent().getClassName());
        assertEquals(KPUEvent.KPU_START, started.getSerializableExtra("com.samsung.android.knox.kpu.EXTRA_KPU_EVENT"));

        // Android runs the service; the flow moves past IDLE (it now waits for the licence)
        Robolectric.buildService(KPUService.class, started).create().get().onStartCommand(started, 0, 1);
        waitFor(() -> UIManager.getInstance().getState() != KPUConstants.KPU_STATE.IDLE);
        // Toasts are reset so that the next assertion reads only the refusal.
        ShadowToast.reset();

        start.applyButton.performClick();

        assertEquals("Process is already running in the background", ShadowToast.getTextOfLatestToast());
        // Drains every service started after the first and checks that none asks for KPU_START;
        // the loop stops when the queue returns null.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(KPUEvent.KPU_START.equals(next.getSerializableExtra("com.samsung.android.knox.kpu.EXTRA_KPU_EVENT")));
        }
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /** Lets the app's background threads finish and the main looper run what they posted. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 10_000_000_000 ns is a 10-second deadline; nanoTime is used so that changes to the wall
        // clock do not matter.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Each pass runs everything posted to the main looper, then tests the condition; a
            // condition that is already true returns before the deadline is checked, and between
            // passes the background threads get 10 ms.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(10);
        }
    }
}
