/*
 * Tests what KPU does after its own package is replaced on a device-owner device. interruptedFlow
 * writes the preferences a flow leaves behind: the policy source, a previous policy and the
 * flow-complete flag. The test then sends ACTION_MY_PACKAGE_REPLACED and runs for up to a minute
 * of device time. An incomplete FRAMEWORK flow must restart and set the revoke flag. A completed
 * flow, or an incomplete CROSS_PROFILE flow, must not restart, although the update worker still
 * runs for each of them.
 */
package com.samsung.android.knox.kpu;

import static com.samsung.android.knox.kpu.ConsoleDevice.handled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** After KPU itself is updated, it finishes the flow the update interrupted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class AppUpdateReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this reset, the WorkManager of an earlier test in the same sandbox would run
        // workers with that test's application.
        ConsoleDevice.resetWorkManager();
        PolicyPreferences.getInstance().editor.clear().commit();
    }

    @Test
    public void updateDuringAFlowRestartsIt() throws Exception {
        interruptedFlow("FRAMEWORK", false);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // One minute of device time lets delayed messages and work that come due after the update
        // run before the test checks the result.
        ConsoleDevice.run(app, Duration.ofMinutes(1), Duration.ofSeconds(30));

        assertTrue(handled("KPU_START"));
        // Knox delegation is off after the update, so the applied policy is to be revoked and applied again
        assertTrue(PolicyPreferences.getInstance().preferences.getBoolean("REVOKE_POLICY_FLAG_KEY", false));
    }

    @Test
    public void noRestartAfterACompleteFlowOrForACrossProfilePolicy() throws Exception {
        interruptedFlow("FRAMEWORK", true);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        ConsoleDevice.run(app, Duration.ofMinutes(1), Duration.ofSeconds(30));
        interruptedFlow("CROSS_PROFILE", false);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        ConsoleDevice.run(app, Duration.ofMinutes(1), Duration.ofSeconds(30));

        // Exactly two worker runs, one per update, show that the update was handled both times, so
        // the missing KPU_START is a real decision not to restart.
        assertEquals(2, ShadowLog.getLogs().stream().filter(log -> log.msg.contains("@AppUpdateWorker >> doWork()")).count());
        assertFalse(handled("KPU_START"));
    }

    /** What a flow of the given source leaves when the update stops the process, or after it completed. */
    private static void interruptedFlow(String source, boolean complete) {
        // The source is stored as the enum's name string under POLICY_RECEIVED_SOURCE.
        PolicyPreferences.getInstance().editor.putString("POLICY_RECEIVED_SOURCE", source).commit();
        // A minimal previous policy that has only a profile name.
        PolicyPreferences.getInstance().setPreviousPolicy("{\"profileName\":\"Update\"}");
        PolicyPreferences.getInstance().setFlowComplete(complete);
    }
}
