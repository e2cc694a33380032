/*
 * Applies a VPN policy and a matching profile through PolicyUpdates, waits for the VPN client's
 * asynchronous answers with ConsoleDevice.run, and then checks the profile, activation, per-app
 * and tethering values the client recorded, along with the key reports. setUp installs the
 * built-in client package before each test and keeps the GenericVpnPolicy for that package and
 * user. Every apply waits until the async callback tracker no longer holds VpnPolicyApplier, so
 * the assertions after it see the finished result.
 */
package app.vpn;

import static kpu.owner.PolicyUpdates.assertReport;
import static kpu.owner.PolicyUpdates.keyReport;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

import kpu.owner.PolicyUpdates;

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
    private static final String CATEGORY = "KNOX_VPN_CATEGORY";
    /**
     * The policy names profile "corp", which must match profileVpnName in the profile section. Its
     * per-app list is the package expected later under "packages:corp".
     */
    private static final String VPN_POLICY = "\"doVpnPolicy\": {\"doVpnIsControlled\": true, \"doVpnPolicyConfig\": {\"doVpnProfileName\": \"corp\"},"
            + " \"doVpnPolicyAppControl\": {\"doVpnType\": \"2\", \"doVpnPerAppList\": {\"doVpnPerAppDoApps\": \"com.example.mail\"}}}";

    private GenericVpnPolicy client;

    @Before
    public void setUp() throws Exception {
        PolicyUpdates.start("KNOX_VPN_GENERIC");
        // the device's built-in VPN client is installed
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo vpnClient = new PackageInfo();
        vpnClient.packageName = "com.samsung.sVpn";
        // Without this package installed, the policy finds no client; VpnPolicyReceiverTest covers
        // that case.
        shadowOf(packageManager).installPackage(vpnClient);
        client = EnterpriseKnoxManager.getInstance(RuntimeEnvironment.getApplication())
                .getGenericVpnPolicy("com.samsung.sVpn", UserHandle.myUserId());
    }

    @Test
    public void builtInProfile() throws Exception {
        // Vendor "0" is the profile that lands in this client; profileOfUnknownVpnClient sends "9"
        // instead.
        apply(VPN_POLICY, profile("0"));
        assertTrue(client.profiles.get("corp").contains("vpn.example.com"));
        assertEquals(true, client.values.get("activateVpnProfile:corp"));
        assertArrayEquals(new String[] {"com.example.mail"}, (String[]) client.values.get("packages:corp"));
        assertEquals(true, client.values.get("usbTethering:corp"));
        // Each of these keys must report an applied title, not just the top-level policy key.
        for (String key : new String[] {"doVpnPolicy", "doVpnPolicyConfig", "doVpnPolicyAppControl", "doVpnPolicyUsbTethering"}) {
            assertApplied(key);
        }

        // Empty policy and profile sections remove the profile and deactivate it, and the removal
        // itself reports success.
        apply("", "");
        assertTrue(client.profiles.isEmpty());
        assertEquals(false, client.values.get("activateVpnProfile:corp"));
        assertTrue(keyReport(CATEGORY, "doVpnPolicy").getPolicyStatus());
    }

    @Test
    public void profileOfUnknownVpnClient() throws Exception {
        // With an unrecognised vendor, no profile is created and the policy key fails with a
        // message starting "[25002] ".
        apply(VPN_POLICY, profile("9"));
        assertTrue(client.profiles.isEmpty());
        assertReport(CATEGORY, "doVpnPolicy", false, "[25002] ");
    }

    /**
     * Builds the profile section for one profile "corp", using an IKEv2 pre-shared key and USB
     * tethering enabled; only the vendor varies.
     */
    private static String profile(String vendor) {
        return "\"profileVpnConfigurations\": [{\"profileVpnName\": \"corp\", \"profileVpnVendor\": \"" + vendor + "\","
                + " \"profileVpnVpntype\": \"ipsec\", \"profileVpnHost\": \"vpn.example.com\","
                + " \"profileVpnBuiltin\": {\"profileVpnBuiltinAuthType\": \"ipsec_ike2_psk\", \"profileVpnBuiltinPsk\": \"shared-secret\"},"
                + " \"profileVpnUSBTethering\": {\"profileVpnUSBTetheringIsEnabled\": true}}]";
    }

    /** Sends a configuration with these device-owner policies and profile sections, applies it and lets the device answer. */
    private static void apply(String doPolicies, String profiles) throws Exception {
        PolicyUpdates.apply(doPolicies, profiles);
        // Runs the pending device work so that the client's answers are processed before the check
        // below.
        ConsoleDevice.run(RuntimeEnvironment.getApplication(), Duration.ofSeconds(5), Duration.ofSeconds(20));
        // An entry still present here would mean a client answer is outstanding, and the
        // assertions after apply could see a partial state.
        assertFalse(PolicyPreferences.getInstance().getAsyncCallbackTracker().contains("VpnPolicyApplier"));
    }

    private static void assertApplied(String key) {
        KeyReport report = keyReport(CATEGORY, key);
        // the line names the setting by its title
        assertTrue(key + ": " + report.getMessage(), report.getPolicyStatus() && report.getMessage().startsWith("Applied ")
                && !report.getMessage().startsWith("Applied null"));
    }
}
