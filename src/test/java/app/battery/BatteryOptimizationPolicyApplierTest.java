/*
 * Checks the battery optimization policy end to end. Each step sends a console configuration
 * through PolicyUpdates, lets the device run, and then reads three results: the shutdown
 * preferences, the enabled state of ShutdownReceiver and the policy's report entry. A timeout
 * turns the shutdown on, and an empty configuration turns it off again. A timeout under ten
 * minutes is rejected, and nothing is written.
 */
package app.battery;

import static kpu.owner.PolicyUpdates.assertReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.agent.policy.ShutdownReceiver;

import kpu.owner.PolicyUpdates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Shutdown after idle time on battery, switched on from a console configuration through PolicyManager, then off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class BatteryOptimizationPolicyApplierTest {
    /**
     * The report category and key that assertReport checks after every apply.
     */
    private static final String CATEGORY = "BATTERY_OPTIMIZATION_POLICY_CATEGORY";
    private static final String KEY = "doDevControlBatteryOptimizationIsControlled";

    private Application app;

    @Before
    public void setUp() throws Exception {
        PolicyUpdates.start("KNOX_CUSTOM_SYSTEM");
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void shutdownTimer() throws Exception {
        // 900 seconds is fifteen minutes, so it is over the ten-minute floor.
        apply(900);
        SharedPreferences shutdown = shutdownPreferences();
        assertTrue(shutdown.getBoolean("SHUT_DOWN_ENABLE_KEY", false));
        // The timeout is stored in seconds as sent: 900, not a converted 15.
        assertEquals(900, shutdown.getInt("SHUT_DOWN_TIME_LENGTH_KEY", 0));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
        assertReport(CATEGORY, KEY, true, "Applied ");

        // 0 sends an empty configuration, which removes the policy instead of setting a zero
        // timer.
        apply(0);
        // true as the default proves the key now exists and holds false, rather than being gone.
        assertFalse(shutdown.getBoolean("SHUT_DOWN_ENABLE_KEY", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        assertReport(CATEGORY, KEY, true, "Removed ");
    }

    @Test
    public void timerUnderTenMinutes() throws Exception {
        // 599 is one second short of ten minutes.
        apply(599);
        // Checks that the key is missing, not false, to show that the rejected value never reached
        // the preferences.
        assertFalse(shutdownPreferences().contains("SHUT_DOWN_ENABLE_KEY"));
        assertReport(CATEGORY, KEY, false, "[34002] ");
    }

    private SharedPreferences shutdownPreferences() {
        // The same device-protected storage area the shutdown settings are expected in, opened
        // from the test's own application.
        return app.createDeviceProtectedStorageContext().getSharedPreferences("BatteryOptimizationPreferences", Context.MODE_PRIVATE);
    }

    private int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, ShutdownReceiver.class));
    }

    /**
     * Sends a configuration with this shutdown timer (none for 0 seconds), applies it and lets Android start the
     * services asked for.
     */
    private void apply(int timeoutSeconds) throws Exception {
        // The second, empty argument sends no profile section, only the device-owner controls.
        PolicyUpdates.apply(timeoutSeconds == 0 ? "" : "\"doDevControls\": {\"doDevControlBatteryOptimization\": {"
                + "\"doDevControlBatteryOptimizationIsControlled\": true, \"doDevControlBatteryOptimizationTimeout\": " + timeoutSeconds + "}}", "");
        // The asserts read results after this run, so the policy and the receiver state must be
        // settled within it.
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(20));
    }
}
