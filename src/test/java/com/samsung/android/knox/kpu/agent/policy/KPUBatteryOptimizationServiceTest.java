/*
 * Robolectric tests of idle auto-shutdown driven by screen broadcasts. setUp calls
 * PolicyUpdates.start, clears the SystemManager's recorded values and applies a configuration with
 * a 900-second timeout. A screen off must then schedule one RTC_WAKEUP alarm, firing it must
 * record powerOff as true, and screen on or user present must remove it. The helpers send each
 * broadcast and run ConsoleDevice right after it.
 */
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

import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.kpu.ConsoleDevice;

import java.time.Duration;

import kpu.owner.PolicyUpdates;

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
    /**
     * Shadow of the app's AlarmManager, used to read, count and fire the scheduled shutdown alarm.
     */
    private ShadowAlarmManager alarms;
    /**
     * values records the calls the tests read back, such as powerOff; the instance comes from a
     * shared getInstance, so setUp clears it.
     */
    private SystemManager system;

    @Before
    public void setUp() throws Exception {
        PolicyUpdates.start("KNOX_CUSTOM_SYSTEM");
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        system = CustomDeviceManager.getInstance().getSystemManager();
        system.values.clear();
        // shutdown after 15 idle minutes, from a console configuration applied as the flow does after the licence step
        PolicyUpdates.apply("\"doDevControls\": {\"doDevControlBatteryOptimization\": {\"doDevControlBatteryOptimizationIsControlled\": true,"
                + " \"doDevControlBatteryOptimizationTimeout\": 900}}", "");
        // Runs once after applying, so the configuration is in effect before any screen broadcast
        // is sent.
        run();
    }

    @Test
    public void powerOffAfterIdleTime() throws Exception {
        long screenOff = System.currentTimeMillis();
        screen(Intent.ACTION_SCREEN_OFF);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // screenOff is captured before the broadcast, so the trigger should be about 900 000 ms
        // (900 s) later; the 2 000 ms delta covers the time spent sending and running.
        assertEquals(screenOff + 900_000, alarm.triggerAtTime, 2_000);
        // Nothing may be powered off before the alarm fires.
        assertNull(system.values.get("powerOff"));

        // Firing the alarm and running delivers its intent; only then must powerOff be true.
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
            // Two screen offs in a row must leave exactly one alarm, and the wake action must
            // remove it; assertTrue names the failing action in its message.
            assertEquals(1, alarms.getScheduledAlarms().size());
            screen(wake);
            assertTrue(wake, alarms.getScheduledAlarms().isEmpty());
        }
        // Neither pass of the loop may power off; containsKey also rejects a stored false.
        assertFalse(system.values.containsKey("powerOff"));
    }

    private void screen(String action) throws Exception {
        app.sendBroadcast(new Intent(action));
        run();
    }

    private void run() throws Exception {
        // Every broadcast in this class is followed by the same run, with Duration.ZERO and ten
        // seconds.
        ConsoleDevice.run(app, Duration.ZERO, Duration.ofSeconds(10));
    }
}
