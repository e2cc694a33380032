/*
 * Applies the NPA policy through PolicyUpdates with the client package installed in setUp, then
 * reads the network analytics store and the doNPA report to check what was registered. One test
 * registers a matching profile and then revokes it. The other names a profile that the policy does
 * not refer to, and checks that applying the same configuration again gives the same failure.
 */
package app.receiver;

import static kpu.owner.PolicyUpdates.apply;
import static kpu.owner.PolicyUpdates.assertReport;
import static kpu.owner.PolicyUpdates.assertRemoved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.net.nap.NetworkAnalytics;

import kpu.owner.PolicyUpdates;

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
    private static final String CATEGORY = "KNOX_NPA_CATEGORY";
    /**
     * The doNPADataPointsProfile value must equal the profileNPADataPointsName of the profile
     * section for a profile to be registered; profileOfAnotherName breaks that match.
     */
    private static final String NPA_POLICY = "\"doNPA\": {\"doNPAIsControlled\": true, \"doNPAClient\": \"0\", \"doNPADataPointsProfile\": \"traffic\"}";

    /**
     * Fetched in setUp before each test; the tests read its profiles map after each apply.
     */
    private NetworkAnalytics analytics;

    @Before
    public void setUp() throws Exception {
        PolicyUpdates.start("KNOX_NPA");
        analytics = EnterpriseKnoxManager.getInstance(RuntimeEnvironment.getApplication()).getNetworkAnalytics();
        // the NPA client app is installed
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo client = new PackageInfo();
        client.packageName = "com.cisco.anyconnect.vpn.android.avf";
        // With the client present the applier registers at once, so no retry is left in the
        // callback tracker.
        shadowOf(packageManager).installPackage(client);
    }

    @Test
    public void monitorProfile() throws Exception {
        apply(NPA_POLICY, "\"profileNPADataPointsConfiguration\": {\"profileNPADataPointsName\": \"traffic\","
                + " \"profileNPADataPoints\": {\"profileNPADataPointsSelectAll\": true}}");
        assertEquals(1, analytics.profiles.size());
        // The stored profile JSON carries the installed client's package name.
        assertTrue(analytics.profiles.get("traffic").contains("\"package_name\":\"com.cisco.anyconnect.vpn.android.avf\""));
        assertReport(CATEGORY, "doNPA", true, "Applied ");
        assertFalse(PolicyPreferences.getInstance().getAsyncCallbackTracker().contains("NPAPolicyApplier"));

        // An empty configuration drops both sections, which revokes the profile and removes the
        // report.
        apply("", "");
        assertTrue(analytics.profiles.isEmpty());
        assertRemoved(CATEGORY, "doNPA");
        // the flow does not wait for the revoke
        assertFalse(PolicyPreferences.getInstance().getAsyncCallbackTracker().contains("NPAPolicyApplier"));
    }

    @Test
    public void profileOfAnotherName() throws Exception {
        String profile = "\"profileNPADataPointsConfiguration\": {\"profileNPADataPointsName\": \"other\","
                + " \"profileNPADataPoints\": {\"profileNPADataPointsSelectAll\": true}}";
        apply(NPA_POLICY, profile);
        assertTrue(analytics.profiles.isEmpty());
        // Without a matching profile nothing is registered, and the report fails with a coded
        // message.
        assertReport(CATEGORY, "doNPA", false, "[25000] ");
        assertFalse(PolicyPreferences.getInstance().getAsyncCallbackTracker().contains("NPAPolicyApplier"));

        // the same configuration again is compared with the one before it
        apply(NPA_POLICY, profile);
        assertTrue(analytics.profiles.isEmpty());
        assertReport(CATEGORY, "doNPA", false, "[25000] ");
    }
}
