package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.ShutdownReceiver;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;

import kpu.owner.PolicyManager;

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
    private Application app;
    private KPUConfigurations previous;
    private int transaction;

    @Before
    public void setUp() {
        PolicyPreferences.instance = null;
        previous = new KPUConfigurations();
        app = RuntimeEnvironment.getApplication();
        // the console's agent holds the Knox custom system permission
        PackageInfo agent = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(ConsoleDevice.AGENT_PACKAGE);
        agent.requestedPermissions = new String[] {"com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM"};
        agent.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
    }

    @Test
    public void shutdownTimer() throws Exception {
        apply(900);
        SharedPreferences shutdown = shutdownPreferences();
        assertTrue(shutdown.getBoolean("SHUT_DOWN_ENABLE_KEY", false));
        assertEquals(900, shutdown.getInt("SHUT_DOWN_TIME_LENGTH_KEY", 0));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
        KeyReport report = key();
        assertTrue(report.getMessage(), report.getPolicyStatus() && report.getMessage().startsWith("Applied "));

        apply(0);
        assertFalse(shutdown.getBoolean("SHUT_DOWN_ENABLE_KEY", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        report = key();
        assertTrue(report.getMessage(), report.getPolicyStatus() && report.getMessage().startsWith("Removed "));
    }

    @Test
    public void timerUnderTenMinutes() throws Exception {
        apply(599);
        assertFalse(shutdownPreferences().contains("SHUT_DOWN_ENABLE_KEY"));
        KeyReport report = key();
        assertFalse(report.getPolicyStatus());
        assertTrue(report.getMessage(), report.getMessage().startsWith("[34002] "));
    }

    private SharedPreferences shutdownPreferences() {
        return app.createDeviceProtectedStorageContext().getSharedPreferences("BatteryOptimizationPreferences", Context.MODE_PRIVATE);
    }

    private int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, ShutdownReceiver.class));
    }

    /**
     * Parses a console configuration (no battery optimisation for 0 seconds) as the flow does after the licence
     * step, hands it to PolicyManager and lets Android start the services asked for.
     */
    private void apply(int timeoutSeconds) throws Exception {
        String json = "{\"profileName\": \"Battery\", \"profileId\": \"p1\", \"transactionTs\": \"" + (++transaction) + "\","
                + " \"doPolicies\": {\"doPoliciesIsControlled\": true" + (timeoutSeconds == 0 ? "" : ", \"doDevControls\": {"
                + "\"doDevControlBatteryOptimization\": {\"doDevControlBatteryOptimizationIsControlled\": true,"
                + " \"doDevControlBatteryOptimizationTimeout\": " + timeoutSeconds + "}}") + "}}";
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(json));
        assertNotNull(config);
        PolicyManager.updatePolicies(config, previous);
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(20));
        // the flow keeps the configuration as JSON for the next comparison
        previous = GsonProvider.gson.fromJson(GsonProvider.gson.toJson(config), KPUConfigurations.class);
    }

    private static KeyReport key() {
        return ReportManager.getInstance().getReportWithCategory("BATTERY_OPTIMIZATION_POLICY_CATEGORY")
                .getKeyReport("doDevControlBatteryOptimizationIsControlled");
    }
}
