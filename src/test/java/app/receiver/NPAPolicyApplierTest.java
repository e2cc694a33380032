package app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.net.nap.NetworkAnalytics;

import kpu.owner.PolicyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Network platform analytics: the monitor profile registered for the NPA client through PolicyManager, then revoked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class NPAPolicyApplierTest {
    private static final String NPA_POLICY = "\"doNPA\": {\"doNPAIsControlled\": true, \"doNPAClient\": \"0\", \"doNPADataPointsProfile\": \"traffic\"}";

    private NetworkAnalytics analytics;
    private KPUConfigurations previous;
    private int transaction;

    @Before
    public void setUp() {
        PolicyPreferences.instance = null;
        previous = new KPUConfigurations();
        analytics = EnterpriseKnoxManager.getInstance(RuntimeEnvironment.getApplication()).getNetworkAnalytics();
        // the console's agent holds the Knox NPA permission; the NPA client app is installed
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo agent = shadowOf(packageManager).getInternalMutablePackageInfo(ConsoleDevice.AGENT_PACKAGE);
        agent.requestedPermissions = new String[] {"com.samsung.android.knox.permission.KNOX_NPA"};
        agent.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        PackageInfo client = new PackageInfo();
        client.packageName = "com.cisco.anyconnect.vpn.android.avf";
        shadowOf(packageManager).installPackage(client);
    }

    @Test
    public void monitorProfile() throws Exception {
        apply(NPA_POLICY, "\"profileNPADataPointsConfiguration\": {\"profileNPADataPointsName\": \"traffic\","
                + " \"profileNPADataPoints\": {\"profileNPADataPointsSelectAll\": true}}");
        assertEquals(1, analytics.profiles.size());
        assertTrue(analytics.profiles.get("traffic").contains("\"package_name\":\"com.cisco.anyconnect.vpn.android.avf\""));
        KeyReport report = key();
        assertTrue(report.getMessage(), report.getPolicyStatus() && report.getMessage().startsWith("Applied "));
        assertFalse(PolicyPreferences.getInstance().getAsyncCallbackTracker().contains("NPAPolicyApplier"));

        apply("", "");
        assertTrue(analytics.profiles.isEmpty());
        assertTrue(key().getPolicyStatus());
        // the flow does not wait for the revoke
        assertFalse(PolicyPreferences.getInstance().getAsyncCallbackTracker().contains("NPAPolicyApplier"));
    }

    @Test
    public void profileOfAnotherName() throws Exception {
        apply(NPA_POLICY, "\"profileNPADataPointsConfiguration\": {\"profileNPADataPointsName\": \"other\","
                + " \"profileNPADataPoints\": {\"profileNPADataPointsSelectAll\": true}}");
        assertTrue(analytics.profiles.isEmpty());
        KeyReport report = key();
        assertFalse(report.getPolicyStatus());
        assertTrue(report.getMessage(), report.getMessage().startsWith("[25000] "));
        assertFalse(PolicyPreferences.getInstance().getAsyncCallbackTracker().contains("NPAPolicyApplier"));
    }

    /** Parses a console configuration as the flow does after the licence step and hands it to PolicyManager. */
    private void apply(String doPolicies, String profiles) throws Exception {
        String json = "{\"profileName\": \"NPA\", \"profileId\": \"p1\", \"transactionTs\": \"" + (++transaction) + "\","
                + (profiles.isEmpty() ? "" : profiles + ",")
                + " \"doPolicies\": {\"doPoliciesIsControlled\": true" + (doPolicies.isEmpty() ? "" : ", " + doPolicies) + "}}";
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(json));
        assertNotNull(config);
        PolicyManager.updatePolicies(config, previous);
        // the flow keeps the configuration as JSON for the next comparison
        previous = GsonProvider.gson.fromJson(GsonProvider.gson.toJson(config), KPUConfigurations.class);
    }

    private static KeyReport key() {
        return ReportManager.getInstance().getReportWithCategory("KNOX_NPA_CATEGORY").getKeyReport("doNPA");
    }
}
