package app.switchmap;

import static kpu.owner.PolicyUpdates.assertReport;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemProperties;
import android.os.UserHandle;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.ConsoleDevice;

import kpu.owner.PolicyUpdates;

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
    private static final String CATEGORY = "RCP_CATEGORY";

    private Map<String, Object> rcp;

    @Before
    public void setUp() throws Exception {
        PolicyUpdates.start("KNOX_CONTAINER_RCP");
        SystemProperties.set("knox.api_level", "34");
        Application app = RuntimeEnvironment.getApplication();
        rcp = EnterpriseKnoxManager.getInstance(app).getKnoxContainerManager(UserHandle.myUserId()).getRCPPolicy().values;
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
        assertReport(CATEGORY, "poRCPDataSyncPolicy", true, "Applied ");

        apply(null, "");
        assertReport(CATEGORY, "poRCPDataSyncPolicy", true, "Removed ");
    }

    /** Sends a configuration with these RCP keys (null: no RCP policy) and profile sections and applies it. */
    private static void apply(String rcpKeys, String profiles) throws Exception {
        PolicyUpdates.apply((profiles.isEmpty() ? "" : profiles + ", ") + "\"poPolicies\": {\"poPoliciesIsControlled\": true"
                + (rcpKeys == null ? "" : ", \"poRCPPolicy\": {\"poRCPIsControlled\": true, " + rcpKeys + "}") + "}");
    }
}
