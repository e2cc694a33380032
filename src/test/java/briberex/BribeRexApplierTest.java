package briberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.SystemProperties;

import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.dex.DexManager;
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

import java.util.Arrays;
import java.util.Collections;

/**
 * DeX on a device that supports it, from a console configuration through PolicyManager: the connection, network and
 * disabled-apps controls (BribeRexApplier) and the customization profile (ApplicationPolicyExtApplier), then revoked;
 * an invalid package to disable is rejected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class BribeRexApplierTest {
    private DexManager dex;
    private KPUConfigurations previous;
    private int transaction;

    @Before
    public void setUp() {
        PolicyPreferences.instance = null;
        SystemProperties.set("SEC_FLOATING_FEATURE_COMMON_SUPPORT_KNOX_DESKTOP", "true");
        Application app = RuntimeEnvironment.getApplication();
        dex = EnterpriseDeviceManager.getInstance(app).getDexManager();
        previous = new KPUConfigurations();
        // the console's agent holds the Knox DeX permissions it was granted
        PackageInfo agent = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(ConsoleDevice.AGENT_PACKAGE);
        agent.requestedPermissions = new String[] {"com.samsung.android.knox.permission.KNOX_DEX", "com.samsung.android.knox.permission.KNOX_CUSTOM_DEX"};
        agent.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED};
    }

    @After
    public void tearDown() {
        SystemProperties.set("SEC_FLOATING_FEATURE_COMMON_SUPPORT_KNOX_DESKTOP", "");
    }

    @Test
    public void applyAndRevoke() throws Exception {
        apply("\"doDexAllowConnection\": false, \"doDexEnforceEthernet\": true, \"doDexEnforcevMAC\": true,"
                        + " \"doDexDisablePackages\": \"com.example.game, com.example.video\"",
                "\"profileDexCustomization\": {\"profileDexSetTimeout\": 600, \"profileDexHomeAlignment\": \"1\","
                        + " \"profileDexHideAppsInDrawer\": \"com.example.game\"}");
        assertEquals(true, dex.values.get("setDexDisabled"));
        assertEquals(true, dex.values.get("enforceEthernetOnly"));
        assertEquals(true, dex.values.get("enforceVirtualMacAddress"));
        assertEquals(Arrays.asList("com.example.game", "com.example.video"), dex.getPackagesFromDisableList());
        assertEquals(600, dex.values.get("setScreenTimeout"));
        assertEquals(1, dex.values.get("setHomeAlignment"));
        assertEquals(Collections.singletonList("com.example.game"), dex.values.get("setAppsHiddenInDrawer"));
        for (String key : KEYS) {
            assertReport(key, true, "Applied ");
        }

        apply(null, "");
        assertEquals(false, dex.values.get("setDexDisabled"));
        assertEquals(false, dex.values.get("enforceEthernetOnly"));
        assertEquals(false, dex.values.get("enforceVirtualMacAddress"));
        assertTrue(dex.getPackagesFromDisableList().isEmpty());
        assertEquals(Collections.emptyList(), dex.values.get("setAppsHiddenInDrawer"));
        for (String key : KEYS) {
            assertReport(key, true, "Removed ");
        }

        apply("\"doDexAllowConnection\": true, \"doDexDisablePackages\": \"com.example.game, game app\"", "");
        assertTrue(dex.getPackagesFromDisableList().isEmpty());
        assertReport("doDexDisablePackages", false, "[31001] ");
    }

    private static final String[] KEYS = {"doDexAllowConnection", "doDexEnforceEthernet", "doDexEnforcevMAC", "doDexDisablePackages",
            "profileDexSetTimeout", "profileDexHomeAlignment", "profileDexHideAppsInDrawer", "doDexIsCustomized"};

    /**
     * Parses a console configuration as the flow does after the licence step and hands it to PolicyManager; null
     * controls send no DeX policy.
     */
    private void apply(String controls, String profiles) throws Exception {
        String json = "{\"profileName\": \"DeX\", \"profileId\": \"p1\", \"transactionTs\": \"" + (++transaction) + "\","
                + (profiles.isEmpty() ? "" : profiles + ",")
                + " \"doPolicies\": {\"doPoliciesIsControlled\": true" + (controls == null ? "" : ", \"doDexPolicies\": {\"doDexIsControlled\": true,"
                + " \"doDexIsCustomized\": " + !profiles.isEmpty() + ", \"doDexControls\": {" + controls + "}}") + "}}";
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(json));
        assertNotNull(config);
        PolicyManager.updatePolicies(config, previous);
        // the flow keeps the configuration as JSON for the next comparison
        previous = GsonProvider.gson.fromJson(GsonProvider.gson.toJson(config), KPUConfigurations.class);
    }

    private static void assertReport(String key, boolean status, String start) {
        KeyReport report = ReportManager.getInstance().getReportWithCategory("DEX_CATEGORY").getKeyReport(key);
        assertNotNull(key, report);
        assertTrue(key + ": " + report.getMessage(), report.getPolicyStatus() == status && report.getMessage().startsWith(start));
    }
}
