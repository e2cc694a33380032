/*
 * Applies a VPN policy while no VPN client is installed, steps time forward with
 * ConsoleDevice.run, and checks the report key at each step. The report stays absent and
 * VpnPolicyApplier stays in the async callback tracker while retries are pending. Once the client
 * package is installed, the next scheduled attempt creates the profile and reports success.
 * androidx.work is instrumented and reset because the retries are scheduled as work.
 */
package app.vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.UserHandle;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

import java.time.Duration;

import kpu.owner.PolicyUpdates;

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
        PolicyUpdates.start("KNOX_VPN_GENERIC");
        // Clears any work scheduled by an earlier test, so that only this test's retries run.
        ConsoleDevice.resetWorkManager();
        Application app = RuntimeEnvironment.getApplication();
        PolicyUpdates.apply("\"doVpnPolicy\": {\"doVpnIsControlled\": true, \"doVpnPolicyConfig\": {\"doVpnProfileName\": \"corp\"},"
                        + " \"doVpnPolicyAppControl\": {\"doVpnType\": \"2\", \"doVpnPerAppList\": {\"doVpnPerAppDoApps\": \"com.example.mail\"}}}",
                "\"profileVpnConfigurations\": [{\"profileVpnName\": \"corp\", \"profileVpnVendor\": \"0\", \"profileVpnVpntype\": \"ipsec\","
                        + " \"profileVpnHost\": \"vpn.example.com\", \"profileVpnBuiltin\": {\"profileVpnBuiltinAuthType\": \"ipsec_ike2_psk\","
                        + " \"profileVpnBuiltinPsk\": \"shared-secret\"}}]");
        // No client exists yet, so the first attempt leaves no report for the key rather than a
        // failure.
        ConsoleDevice.run(app, Duration.ofSeconds(30), Duration.ofSeconds(20));
        assertNull(vpnReport());

        // the second attempt, a minute later, still finds no client
        ConsoleDevice.run(app, Duration.ofSeconds(60), Duration.ofSeconds(20));
        assertNull(vpnReport());
        // The applier is still tracked, which shows a further attempt is pending rather than
        // abandoned.
        assertTrue(PolicyPreferences.getInstance().getAsyncCallbackTracker().contains("VpnPolicyApplier"));

        PackageInfo vpnClient = new PackageInfo();
        vpnClient.packageName = "com.samsung.sVpn";
        shadowOf(app.getPackageManager()).installPackage(vpnClient);
        // Six minutes covers the final attempt, which falls five minutes after the second.
        ConsoleDevice.run(app, Duration.ofMinutes(6), Duration.ofSeconds(30));
        // Fetched only after installation, for the same package and user the policy targets.
        GenericVpnPolicy client = EnterpriseKnoxManager.getInstance(app).getGenericVpnPolicy("com.samsung.sVpn", UserHandle.myUserId());
        assertTrue(client.profiles.get("corp").contains("vpn.example.com"));
        KeyReport report = vpnReport();
        assertTrue(report.getMessage(), report.getPolicyStatus() && report.getMessage().startsWith("Applied "));
        // After the final attempt succeeds, nothing is left pending.
        assertFalse(PolicyPreferences.getInstance().getAsyncCallbackTracker().contains("VpnPolicyApplier"));
    }

    private static KeyReport vpnReport() {
        // Null while the category has no report yet, which lets the test assert that no report
        // exists before the client appears.
        CategoryReport category = ReportManager.getInstance().getReportWithCategory("KNOX_VPN_CATEGORY");
        return category == null ? null : category.getKeyReport("doVpnPolicy");
    }
}
