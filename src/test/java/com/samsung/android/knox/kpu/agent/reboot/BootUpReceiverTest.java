/*
 * Tests deliver boot broadcasts to KPU on a simulated device-owner device and check what it
 * restarts. setUp resets WorkManager and preferences and zeroes the push throttle's start time, so
 * a push made in one test is not held back by an earlier one. The main test pushes a policy and
 * marks the event-listener service and license activation as started. It then sends the
 * locked-boot and boot broadcasts in turn: the first restarts the event-listener service, and the
 * second clears the license flag and restarts the flow about 120 s later. Other tests cover the
 * hotspot, the Android 11 legacy marker, and boots that must restart nothing.
 */
package com.samsung.android.knox.kpu.agent.reboot;

import static com.samsung.android.knox.kpu.ConsoleDevice.handled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import app.kpu.util.PolicyPushThrottle;
import app.kpu.util.WorkHandler;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.EventListenerService;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.wifi.SemWifiManager;

import java.time.Duration;

import device.customization.DeviceCustomizationPolicyMDMUtils;
import legacy.LegacyPolicyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** After a reboot KPU restarts its services and, two minutes later, the flow of the policy it last received. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class BootUpReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConsoleDevice.resetWorkManager();
        PolicyPreferences.getInstance().editor.clear().commit();
        // The throttle is a singleton; zeroing its start time keeps a push from an earlier test
        // from delaying this test's push.
        PolicyPushThrottle.getInstance().startTime = 0;
    }

    @Test
    public void rebootRestartsTheLastFlowTwoMinutesLater() throws Exception {
        ConsoleDevice.push(app, ConsoleDevice.bundleOf("{\"profileName\": \"Boot\", \"doPolicies\": {\"doPoliciesIsControlled\": true}}"));
        ConsoleDevice.run(app, Duration.ofMinutes(1), Duration.ofSeconds(30));
        // These flags stand for an app that was running before the reboot; the boot broadcasts are
        // expected to act on them.
        PolicyPreferences.getInstance().setEventListenerServiceStarted(true);
        PolicyPreferences.getInstance().setLicenseActivationStarted(true);
        ShadowLog.clear();

        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        // Receivers run on the main looper, so the looper is idled before checking what they
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ComponentName(app, EventListenerService.class), shadowOf(app).getNextStartedService().getComponent());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PolicyPreferences.getInstance().isLicenseActivationStarted());
        // 115 s is just under the two-minute delay, so the restart must not have run yet; the next
        // 2 minutes bring the total to 235 s, well past it.
        ConsoleDevice.run(app, Duration.ofSeconds(115), Duration.ofSeconds(30));
        assertFalse(handled("KPU_START"));
        ConsoleDevice.run(app, Duration.ofMinutes(2), Duration.ofSeconds(30));
        assertTrue(handled("KPU_START"));
        // The restarted flow leaves FRAMEWORK as the stored policy source.
        assertEquals(KPUConstants.POLICY_SOURCE.FRAMEWORK, PolicyPreferences.getInstance().getPolicySource());
    }

    @Test
    public void bootTurnsTheConfiguredHotspotBackOn() {
        // what applying the hotspot-on setting leaves; the hotspot is off after the reboot
        DeviceCustomizationPolicyMDMUtils.saveMobileHotspotValue(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WifiManager.WIFI_AP_STATE_ENABLED, ((SemWifiManager) app.getSystemService("sem_wifi")).getWifiApState());
    }

    @Test
    public void firstBootOnAndroid11MarksTheLegacyState() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to 30 only for the boot handling; the finally block restores the real
        // level so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(1, new LegacyPolicyManager().getLegacyState());
    }

    @Test
    public void noRestartWithoutAPolicyOrForACrossProfilePolicy() throws Exception {
        for (String source : new String[] {null, "CROSS_PROFILE"}) {
            // SharedPreferences treats putString with null as a removal, so the first round has no
            // stored source at all.
            PolicyPreferences.getInstance().editor.putString("POLICY_RECEIVED_SOURCE", source).commit();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            ConsoleDevice.run(app, Duration.ofSeconds(10), Duration.ofSeconds(30));
            // Neither a missing source nor a cross-profile source may schedule the reboot start
            // work; the source string labels the round that fails.
            assertFalse(source, WorkHandler.isWorkRunning(KPUConstants.WORK_REQUEST.START_KSP_REBOOT));
        }
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike the first test, the event-listener flag was never set here, and the locked-boot
        // broadcast must start no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
