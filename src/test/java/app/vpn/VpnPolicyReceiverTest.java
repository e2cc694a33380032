package app.vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.UserHandle;

import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

import java.time.Duration;

import kpu.owner.PolicyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The VPN policy retried while no VPN client is installed: a second attempt after a minute, the final one five minutes
 * later, which applies the profile in the client installed meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class VpnPolicyReceiverTest {

    @Test
    public void retriedUntilClientInstalled() throws Exception {
        PolicyPreferences.instance = null;
        ConsoleDevice.resetWorkManager();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo agent = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(ConsoleDevice.AGENT_PACKAGE);
        agent.requestedPermissions = new String[] {"com.samsung.android.knox.permission.KNOX_VPN_GENERIC"};
        agent.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(
                "{\"profileName\": \"VPN\", \"profileId\": \"p1\", \"transactionTs\": \"1\", \"profileVpnConfigurations\": [{"
                        + "\"profileVpnName\": \"corp\", \"profileVpnVendor\": \"0\", \"profileVpnVpntype\": \"ipsec\", \"profileVpnHost\": \"vpn.example.com\","
                        + " \"profileVpnBuiltin\": {\"profileVpnBuiltinAuthType\": \"ipsec_ike2_psk\", \"profileVpnBuiltinPsk\": \"shared-secret\"}}],"
                        + " \"doPolicies\": {\"doPoliciesIsControlled\": true, \"doVpnPolicy\": {\"doVpnIsControlled\": true,"
                        + " \"doVpnPolicyConfig\": {\"doVpnProfileName\": \"corp\"}, \"doVpnPolicyAppControl\": {\"doVpnType\": \"2\","
                        + " \"doVpnPerAppList\": {\"doVpnPerAppDoApps\": \"com.example.mail\"}}}}}"));
        assertNotNull(config);
        PolicyManager.updatePolicies(config, new KPUConfigurations());
        ConsoleDevice.run(app, Duration.ofSeconds(30), Duration.ofSeconds(20));
        assertNull(vpnReport());

        // the second attempt, a minute later, still finds no client
        ConsoleDevice.run(app, Duration.ofSeconds(60), Duration.ofSeconds(20));
        assertNull(vpnReport());
        assertTrue(PolicyPreferences.getInstance().getAsyncCallbackTracker().contains("VpnPolicyApplier"));

        PackageInfo vpnClient = new PackageInfo();
        vpnClient.packageName = "com.samsung.sVpn";
        shadowOf(app.getPackageManager()).installPackage(vpnClient);
        ConsoleDevice.run(app, Duration.ofMinutes(6), Duration.ofSeconds(30));
        GenericVpnPolicy client = EnterpriseKnoxManager.getInstance(app).getGenericVpnPolicy("com.samsung.sVpn", UserHandle.myUserId());
        assertTrue(client.profiles.get("corp").contains("vpn.example.com"));
        KeyReport report = vpnReport();
        assertTrue(report.getMessage(), report.getPolicyStatus() && report.getMessage().startsWith("Applied "));
        assertFalse(PolicyPreferences.getInstance().getAsyncCallbackTracker().contains("VpnPolicyApplier"));
    }

    private static KeyReport vpnReport() {
        CategoryReport category = ReportManager.getInstance().getReportWithCategory("KNOX_VPN_CATEGORY");
        return category == null ? null : category.getKeyReport("doVpnPolicy");
    }
}
