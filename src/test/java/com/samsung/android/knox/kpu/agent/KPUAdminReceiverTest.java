/*
 * Sends admin events to the app's device admin receiver the way the system does, then checks what
 * each one leads to. setUp gives every test an empty device: WorkManager reset, stored preferences
 * cleared and the static uninstall flag lowered. After each broadcast the tests run the pending
 * work and then check the handled flow events, the stored policy and that flag. Each test picks
 * the device-owner or profile-owner shadow, because a disabled admin is expected to take a
 * different path in each mode.
 */
package com.samsung.android.knox.kpu.agent;

import static com.samsung.android.knox.kpu.ConsoleDevice.handled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Looper;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Android tells KPU's device admin receiver that it was enabled, disabled, or that the password changed. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.work")
public class KPUAdminReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this reset, work enqueued by an earlier test could run during this one and count
        // as a handled event here.
        ConsoleDevice.resetWorkManager();
        PolicyPreferences.getInstance().editor.clear().commit();
        // The flag is static and outlives a test; the device-owner disabled test asserts it is
        // false before any work has run.
        KnoxContainerManager.selfUninstalled = false;
    }

    @Test
    @Config(shadows = ConsoleDevice.DeviceOwner.class)
    public void enabledAdminReadsTheConsoleConfiguration() throws Exception {
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(
                ConsoleDevice.bundleOf("{\"profileName\": \"Admin\", \"doPolicies\": {\"doPoliciesIsControlled\": true}}"));
        sendToAdmin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        // The enabled broadcast only starts the flow; the restriction read happens in work that
        // runs here.
        ConsoleDevice.run(app, Duration.ofMinutes(1), Duration.ofSeconds(30));

        assertTrue(handled("OBTAIN_APP_RESTRICTION"));
        assertTrue(PolicyPreferences.getInstance().getCurrentPolicy().contains("\"Admin\""));
    }

    @Test
    @Config(shadows = ConsoleDevice.DeviceOwner.class)
    public void passwordChangeIsPassedOnInsideTheApp() {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.samsung.android.knox.kpu.action.PASSWORD_CHANGED"));
        sendToAdmin(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED);
        // No work has to run first: sendToAdmin idles the main looper, which is enough for the
        // local broadcast to arrive, so exactly one intent is expected.
        assertEquals(1, received.size());
    }

    @Test
    @Config(shadows = ConsoleDevice.DeviceOwner.class)
    public void disabledAdminOnTheDeviceRemovesTheApp() throws Exception {
        sendToAdmin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        // The uninstall is not done inside the broadcast; it is expected only after the scheduled
        // work has run.
        assertFalse(KnoxContainerManager.selfUninstalled);
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(30));
        assertTrue(KnoxContainerManager.selfUninstalled);
        // On a device owner the disabled admin ends in removal and does not restart the flow.
        assertFalse(handled("KPU_START"));
    }

    @Test
    @Config(shadows = ConsoleDevice.ProfileOwner.class)
    public void disabledAdminInTheWorkProfileRestartsTheFlow() throws Exception {
        sendToAdmin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        ConsoleDevice.run(app, Duration.ofMinutes(1), Duration.ofSeconds(30));
        // In the work profile the same event starts the flow again, with the framework as policy
        // source, and nothing is uninstalled.
        assertTrue(handled("KPU_START"));
        assertEquals(KPUConstants.POLICY_SOURCE.FRAMEWORK, PolicyPreferences.getInstance().getPolicySource());
        assertFalse(KnoxContainerManager.selfUninstalled);
    }

    /** As the system sends admin events: to the admin component, with the user. */
    private void sendToAdmin(String action) {
        // The intent is explicit to the receiver component and carries the user, as a system admin
        // broadcast does.
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, KPUAdminReceiver.class))
                .putExtra(Intent.EXTRA_USER, Process.myUserHandle()));
        // Idling the main looper delivers the broadcast, so onReceive has run before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
