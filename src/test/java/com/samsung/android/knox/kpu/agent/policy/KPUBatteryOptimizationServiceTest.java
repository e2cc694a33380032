package com.samsung.android.knox.kpu.agent.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;

import java.time.Duration;

import kpu.owner.PolicyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Idle auto-shutdown: once the screen goes off, the device is powered off after the idle time unless it is woken. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class KPUBatteryOptimizationServiceTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private SystemManager system;

    @Before
    public void setUp() throws Exception {
        PolicyPreferences.instance = null;
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        system = CustomDeviceManager.getInstance().getSystemManager();
        system.values.clear();
        // the console's agent holds the Knox custom system permission
        PackageInfo agent = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(ConsoleDevice.AGENT_PACKAGE);
        agent.requestedPermissions = new String[] {"com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM"};
        agent.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        // shutdown after 15 idle minutes, from a console configuration parsed as the flow does after the licence step
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(
                "{\"profileName\": \"Battery\", \"profileId\": \"p1\", \"transactionTs\": \"1\", \"doPolicies\": {\"doPoliciesIsControlled\": true,"
                        + " \"doDevControls\": {\"doDevControlBatteryOptimization\": {\"doDevControlBatteryOptimizationIsControlled\": true,"
                        + " \"doDevControlBatteryOptimizationTimeout\": 900}}}}"));
        PolicyManager.updatePolicies(config, new KPUConfigurations());
        run();
    }

    @Test
    public void powerOffAfterIdleTime() throws Exception {
        long screenOff = System.currentTimeMillis();
        screen(Intent.ACTION_SCREEN_OFF);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(screenOff + 900_000, alarm.triggerAtTime, 2_000);
        assertNull(system.values.get("powerOff"));

        alarms.fireAlarm(alarm);
        run();
        assertEquals(true, system.values.get("powerOff"));
    }

    /** Waking the screen or unlocking cancels the pending shutdown; each screen off starts one new timer. */
    @Test
    public void wakingCancelsShutdown() throws Exception {
        for (String wake : new String[] {Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT}) {
            screen(Intent.ACTION_SCREEN_OFF);
            screen(Intent.ACTION_SCREEN_OFF);
            assertEquals(1, alarms.getScheduledAlarms().size());
            screen(wake);
            assertTrue(wake, alarms.getScheduledAlarms().isEmpty());
        }
        assertFalse(system.values.containsKey("powerOff"));
    }

    private void screen(String action) throws Exception {
        app.sendBroadcast(new Intent(action));
        run();
    }

    private void run() throws Exception {
        ConsoleDevice.run(app, Duration.ZERO, Duration.ofSeconds(10));
    }
}
