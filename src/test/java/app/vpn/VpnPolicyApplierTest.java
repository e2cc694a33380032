package app.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

import kpu.owner.PolicyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * A Knox VPN profile created in the device's VPN client from a console configuration through PolicyManager (the
 * client binds and answers asynchronously), then removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class VpnPolicyApplierTest {
    private static final String VPN_POLICY = "\"doVpnPolicy\": {\"doVpnIsControlled\": true, \"doVpnPolicyConfig\": {\"doVpnProfileName\": \"corp\"},"
            + " \"doVpnPolicyAppControl\": {\"doVpnType\": \"2\", \"doVpnPerAppList\": {\"doVpnPerAppDoApps\": \"com.example.mail\"}}}";

    private GenericVpnPolicy client;
    private KPUConfigurations previous;
    private int transaction;

    @Before
    public void setUp() {
        PolicyPreferences.instance = null;
        previous = new KPUConfigurations();
        // the console's agent holds the Knox VPN permission; the device's built-in VPN client is installed
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo agent = shadowOf(packageManager).getInternalMutablePackageInfo(ConsoleDevice.AGENT_PACKAGE);
        agent.requestedPermissions = new String[] {"com.samsung.android.knox.permission.KNOX_VPN_GENERIC"};
        agent.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        PackageInfo vpnClient = new PackageInfo();
        vpnClient.packageName = "com.samsung.sVpn";
        shadowOf(packageManager).installPackage(vpnClient);
        client = EnterpriseKnoxManager.getInstance(RuntimeEnvironment.getApplication())
                .getGenericVpnPolicy("com.samsung.sVpn", UserHandle.myUserId());
    }

    @Test
    public void builtInProfile() throws Exception {
        apply(VPN_POLICY, profile("0"));
        assertTrue(client.profiles.get("corp").contains("vpn.example.com"));
        assertEquals(true, client.values.get("activateVpnProfile:corp"));
        assertArrayEquals(new String[] {"com.example.mail"}, (String[]) client.values.get("packages:corp"));
        assertEquals(true, client.values.get("usbTethering:corp"));
        for (String key : new String[] {"doVpnPolicy", "doVpnPolicyConfig", "doVpnPolicyAppControl", "doVpnPolicyUsbTethering"}) {
            assertApplied(key);
        }

        apply("", "");
        assertTrue(client.profiles.isEmpty());
        assertEquals(false, client.values.get("activateVpnProfile:corp"));
        assertTrue(key("doVpnPolicy").getPolicyStatus());
    }

    @Test
    public void profileOfUnknownVpnClient() throws Exception {
        apply(VPN_POLICY, profile("9"));
        assertTrue(client.profiles.isEmpty());
        KeyReport report = key("doVpnPolicy");
        assertFalse(report.getPolicyStatus());
        assertTrue(report.getMessage(), report.getMessage().startsWith("[25002] "));
    }

    private static String profile(String vendor) {
        return "\"profileVpnConfigurations\": [{\"profileVpnName\": \"corp\", \"profileVpnVendor\": \"" + vendor + "\","
                + " \"profileVpnVpntype\": \"ipsec\", \"profileVpnHost\": \"vpn.example.com\","
                + " \"profileVpnBuiltin\": {\"profileVpnBuiltinAuthType\": \"ipsec_ike2_psk\", \"profileVpnBuiltinPsk\": \"shared-secret\"},"
                + " \"profileVpnUSBTethering\": {\"profileVpnUSBTetheringIsEnabled\": true}}]";
    }

    /**
     * Parses a console configuration as the flow does after the licence step, hands it to PolicyManager and lets the
     * device answer.
     */
    private void apply(String doPolicies, String profiles) throws Exception {
        String json = "{\"profileName\": \"VPN\", \"profileId\": \"p1\", \"transactionTs\": \"" + (++transaction) + "\","
                + (profiles.isEmpty() ? "" : profiles + ",")
                + " \"doPolicies\": {\"doPoliciesIsControlled\": true" + (doPolicies.isEmpty() ? "" : ", " + doPolicies) + "}}";
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(json));
        assertNotNull(config);
        PolicyManager.updatePolicies(config, previous);
        ConsoleDevice.run(RuntimeEnvironment.getApplication(), Duration.ofSeconds(5), Duration.ofSeconds(20));
        assertFalse(PolicyPreferences.getInstance().getAsyncCallbackTracker().contains("VpnPolicyApplier"));
        // the flow keeps the configuration as JSON for the next comparison
        previous = GsonProvider.gson.fromJson(GsonProvider.gson.toJson(config), KPUConfigurations.class);
    }

    private static KeyReport key(String key) {
        return ReportManager.getInstance().getReportWithCategory("KNOX_VPN_CATEGORY").getKeyReport(key);
    }

    private static void assertApplied(String key) {
        KeyReport report = key(key);
        // the line names the setting by its title
        assertTrue(key + ": " + report.getMessage(), report.getPolicyStatus() && report.getMessage().startsWith("Applied ")
                && !report.getMessage().startsWith("Applied null"));
    }
}
