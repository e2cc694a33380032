package kpu.policy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Parcelable;

import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.ddar.DualDARPolicy;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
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

/**
 * DualDAR of the device from a console configuration through PolicyManager: the data lock configuration, the inner
 * layer password length and a new inner layer password, then revoked; an invalid app allowed while locked is
 * rejected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class SharedPolicyApplierTest {
    private DualDARPolicy dualDar;
    private KPUConfigurations previous;
    private int transaction;

    @Before
    public void setUp() {
        PolicyPreferences.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        dualDar = EnterpriseDeviceManager.getInstance(app).getDualDARPolicy();
        previous = new KPUConfigurations();
        // the console's agent holds the Knox DualDAR permission it was granted
        PackageInfo agent = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(ConsoleDevice.AGENT_PACKAGE);
        agent.requestedPermissions = new String[] {"com.samsung.android.knox.permission.KNOX_DUAL_DAR"};
        agent.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
    }

    @Test
    public void applyAndRevoke() throws Exception {
        apply("\"doDualDarTimeoutType\": \"SPECIFIED_VALUE\", \"doDualDarTimeoutValue\": \"10\", \"doDualDarRestrictDe\": true,"
                + " \"doDualDarRestrictDeApps\": \"com.example.mail\", \"doDualDarPasswordMinLength\": \"6\","
                + " \"doDualDarSetNewPasswordInnerLayer\": \"Inner-1234\"");
        Bundle config = dualDar.config;
        assertEquals(600000L, config.getLong("dualdar-config-datalock-timeout"));
        assertTrue(config.getBoolean("dualdar-config-de-restriction"));
        Parcelable[] allowed = config.getParcelableArray("dualdar-config-datalock-whitelistpackages");
        assertEquals(1, allowed.length);
        assertEquals("com.example.mail", ((AppIdentity) allowed[0]).getPackageName());
        assertEquals(6, dualDar.getPasswordMinimumLengthForInner());
        assertEquals("Inner-1234", dualDar.passwordForInner);
        for (String key : new String[] {"doDualDar", "doDualDarPasswordMinLength", "doDualDarSetNewPasswordInnerLayer"}) {
            assertReport(key, true, "Applied ");
        }

        apply(null);
        config = dualDar.config;
        assertEquals(-1L, config.getLong("dualdar-config-datalock-timeout"));
        assertEquals(false, config.getBoolean("dualdar-config-de-restriction"));
        assertEquals(0, config.getParcelableArray("dualdar-config-datalock-whitelistpackages").length);
        assertEquals(0, dualDar.getPasswordMinimumLengthForInner());
        for (String key : new String[] {"doDualDar", "doDualDarPasswordMinLength", "doDualDarSetNewPasswordInnerLayer"}) {
            assertReport(key, true, "Removed ");
        }

        dualDar.config = null;
        apply("\"doDualDarRestrictDe\": true, \"doDualDarRestrictDeApps\": \"com.example.mail, mail app\"");
        assertNull(dualDar.config);
        assertReport("doDualDar", false, "[31001] ");
    }

    /**
     * Parses a console configuration as the flow does after the licence step and hands it to PolicyManager; null
     * keys send no DualDAR policy.
     */
    private void apply(String dualDarKeys) throws Exception {
        String json = "{\"profileName\": \"DualDAR\", \"profileId\": \"p1\", \"transactionTs\": \"" + (++transaction) + "\","
                + " \"doPolicies\": {\"doPoliciesIsControlled\": true"
                + (dualDarKeys == null ? "" : ", \"doDualDar\": {\"doDualDarIsEnabled\": true, " + dualDarKeys + "}") + "}}";
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(json));
        assertNotNull(config);
        PolicyManager.updatePolicies(config, previous);
        // the flow keeps the configuration as JSON for the next comparison
        previous = GsonProvider.gson.fromJson(GsonProvider.gson.toJson(config), KPUConfigurations.class);
    }

    private static void assertReport(String key, boolean status, String start) {
        KeyReport report = ReportManager.getInstance().getReportWithCategory("DUALDAR_CATEGORY").getKeyReport(key);
        assertNotNull(key, report);
        assertTrue(key + ": " + report.getMessage(), report.getPolicyStatus() == status && report.getMessage().startsWith(start));
    }
}
