package app.switchmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.SystemProperties;
import android.os.UserHandle;

import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;

import kpu.owner.PolicyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * RCP data sync profiles (OwnerPolicyApplier kind 1) applied from a console configuration through PolicyManager on a
 * Knox version that still has data sync, then revoked. The other RCP keys: OwnerPolicyApplierTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.ProfileOwner.class)
public class OwnerPolicyApplierRcpTest {
    private Map<String, Object> rcp;
    private KPUConfigurations previous;
    private int transaction;

    @Before
    public void setUp() {
        PolicyPreferences.instance = null;
        SystemProperties.set("knox.api_level", "34");
        Application app = RuntimeEnvironment.getApplication();
        rcp = EnterpriseKnoxManager.getInstance(app).getKnoxContainerManager(UserHandle.myUserId()).getRCPPolicy().values;
        previous = new KPUConfigurations();
        // the console's agent holds the Knox RCP permission it was granted
        PackageInfo agent = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(ConsoleDevice.AGENT_PACKAGE);
        agent.requestedPermissions = new String[] {"com.samsung.android.knox.permission.KNOX_CONTAINER_RCP"};
        agent.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
    }

    @After
    public void tearDown() {
        SystemProperties.set("knox.api_level", "");
    }

    @Test
    public void dataSyncProfiles() throws Exception {
        apply("\"poRCPDataSyncPolicy\": true",
                "\"profileRCPDataSyncConfigurations\": [{\"profileRCPApplications\": {\"profileRCPApplicationNames\": [\"Calendar\", \"CustomApp\"],"
                        + " \"profileRCPCustomAppName\": \"com.example.notes\"}, \"profileRCPDataSyncProperty\": {\"profileRCPDataSyncPropertyName\":"
                        + " \"Sanitize_data\"}, \"profileRCPAllowChangeSyncPolicy\": true}]");
        // the custom application stands in for the CustomApp placeholder
        assertEquals(true, rcp.get("setAllowChangeDataSyncPolicy:Calendar:Sanitize_data"));
        assertEquals(true, rcp.get("setAllowChangeDataSyncPolicy:com.example.notes:Sanitize_data"));
        assertReport("poRCPDataSyncPolicy", true, "Applied ");

        apply(null, "");
        assertReport("poRCPDataSyncPolicy", true, "Removed ");
    }

    /**
     * Parses a console configuration as the flow does after the licence step and hands it to PolicyManager; null
     * RCP keys send no RCP policy.
     */
    private void apply(String rcpKeys, String profiles) throws Exception {
        String json = "{\"profileName\": \"Work profile\", \"profileId\": \"p1\", \"transactionTs\": \"" + (++transaction) + "\","
                + (profiles.isEmpty() ? "" : profiles + ",")
                + " \"poPolicies\": {\"poPoliciesIsControlled\": true"
                + (rcpKeys == null ? "" : ", \"poRCPPolicy\": {\"poRCPIsControlled\": true, " + rcpKeys + "}") + "}}";
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(json));
        assertNotNull(config);
        PolicyManager.updatePolicies(config, previous);
        // the flow keeps the configuration as JSON for the next comparison
        previous = GsonProvider.gson.fromJson(GsonProvider.gson.toJson(config), KPUConfigurations.class);
    }

    private static void assertReport(String key, boolean status, String start) {
        KeyReport report = ReportManager.getInstance().getReportWithCategory("RCP_CATEGORY").getKeyReport(key);
        assertNotNull(key, report);
        assertTrue(key + ": " + report.getMessage(), report.getPolicyStatus() == status && report.getMessage().startsWith(start));
    }
}
