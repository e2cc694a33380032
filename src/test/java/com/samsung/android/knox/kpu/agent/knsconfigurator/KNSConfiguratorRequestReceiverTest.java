/*
 * Broadcasts the answers the KNS configurator gives to certificate requests and checks what they
 * change in the report and the VPN setup. Each test first writes into PolicyPreferences the keys
 * an applier leaves while it waits: requested aliases, succeeded aliases and request flags. It
 * then calls answer, which broadcasts one result and runs the work it starts. SCEP answers are
 * merged into the doUcmPolicyDevLock line of the UCM category. A successful UCM install answer
 * makes the stored VPN policy apply again to a shadowed generic VPN client. setUp drops the
 * PolicyPreferences singleton, so each test reads through a new instance.
 */
package com.samsung.android.knox.kpu.agent.knsconfigurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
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

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The KNS configurator's answers to the certificate requests: SCEP results are added to the device lock plugin's
 * report line; once the UCM certificates the VPN waits for are installed, the VPN policy is applied again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class KNSConfiguratorRequestReceiverTest {
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // With the singleton set to null, getInstance builds a new one, so state held in memory by
        // the previous test's instance is not reused.
        PolicyPreferences.instance = null;
        app = RuntimeEnvironment.getApplication();
        preferences = PolicyPreferences.getInstance().preferences;
    }

    @Test
    public void scepResultsReported() throws Exception {
        // as the UCM applier leaves it when it asks the configurator to provision two certificates
        PolicyPreferences.getInstance().editor.putString("KPU_TARGET_MODE_KEY", "DO")
                .putBoolean("KPU_BSI_REQUEST_SCEP_PROVISIONING_KEY", true)
                .putStringSet("KPU_BSI_ALIAS_FOR_INSTALL_SCEP_CERTIFICATE_KEY", new HashSet<>(Arrays.asList("corp-wifi", "corp-vpn")))
                .putStringSet("KPU_BSI_ALIASES_FOR_SUCCEEDED_SCEP_CERTIFICATE_KEY", new HashSet<>()).apply();

        // Only corp-vpn has answered. corp-wifi, still awaited, is listed as FAILURE, and the
        // line's policy status stays false until every requested alias has succeeded.
        answer("com.samsung.android.knox.kns.intent.action.SCEP_PROVISIONING_REQUEST_RECEIVED", "corp-vpn", true);
        KeyReport line = devLockReport();
        assertEquals("[Provisioning Results: corp-vpn : SUCCESS, corp-wifi : FAILURE]", line.getMessage());
        // The status is false while any requested alias lacks a success.
        assertFalse(line.getPolicyStatus());

        answer("com.samsung.android.knox.kns.intent.action.SCEP_PROVISIONING_REQUEST_RECEIVED", "corp-wifi", true);
        line = devLockReport();
        // The second success completes the requested set: both aliases read SUCCESS and the line's
        // status becomes true.
        assertEquals("[Provisioning Results: corp-vpn : SUCCESS, corp-wifi : SUCCESS]", line.getMessage());
        assertTrue(line.getPolicyStatus());
        // With every certificate in, the succeeded-alias bookkeeping is removed from preferences.
        assertFalse(preferences.contains("KPU_BSI_ALIASES_FOR_SUCCEEDED_SCEP_CERTIFICATE_KEY"));

        // no request is outstanding any more
        answer("com.samsung.android.knox.kns.intent.action.SCEP_PROVISIONING_REQUEST_RECEIVED", "corp-wifi", false);
        // A failure answer that arrives after completion leaves the line as it was.
        assertEquals("[Provisioning Results: corp-vpn : SUCCESS, corp-wifi : SUCCESS]", devLockReport().getMessage());
    }

    @Test
    public void vpnReappliedOnceUcmCertificateInstalled() throws Exception {
        // The VPN permission is granted so the generic VPN policy calls made by the reapplied
        // policy are allowed.
        ConsoleDevice.grantAgentPermissions(app, "com.samsung.android.knox.permission.KNOX_VPN_GENERIC");
        PackageInfo vpnClient = new PackageInfo();
        vpnClient.packageName = "com.samsung.sVpn";
        // Registers the VPN client package with the package manager shadow, so it shows as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(vpnClient);
        // This client is fetched once; its profiles map is what the assertions below check.
        GenericVpnPolicy client = EnterpriseKnoxManager.getInstance(app).getGenericVpnPolicy("com.samsung.sVpn", UserHandle.myUserId());
        // the console's VPN policy, kept as the flow keeps it
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(
                "{\"profileName\": \"VPN\", \"profileId\": \"p1\", \"transactionTs\": \"1\", \"profileVpnConfigurations\": [{"
                        + "\"profileVpnName\": \"corp\", \"profileVpnVendor\": \"0\", \"profileVpnVpntype\": \"ipsec\", \"profileVpnHost\": \"vpn.example.com\","
                        + " \"profileVpnBuiltin\": {\"profileVpnBuiltinAuthType\": \"ipsec_ike2_psk\", \"profileVpnBuiltinPsk\": \"shared-secret\"}}],"
                        + " \"doPolicies\": {\"doPoliciesIsControlled\": true, \"doVpnPolicy\": {\"doVpnIsControlled\": true,"
                        + " \"doVpnPolicyConfig\": {\"doVpnProfileName\": \"corp\"}, \"doVpnPolicyAppControl\": {\"doVpnType\": \"2\","
                        + " \"doVpnPerAppList\": {\"doVpnPerAppDoApps\": \"com.example.mail\"}}}}}"));
        assertNotNull(config);
        // Stored as JSON, the form in which the current policy is kept and later read for the
        // reapply.
        PolicyPreferences.getInstance().setCurrentPolicy(GsonProvider.gson.toJson(config));
        // as the VPN applier leaves it when the certificate it needs waits in the UCM keychain
        PolicyPreferences.getInstance().editor.putBoolean("KPU_BSI_REQUEST_VPN_INSTALL_CERTIFICATE_KEY", true)
                .putStringSet("KPU_BSI_ALIASES_FOR_SUCCEEDED_ALL_CERTIFICATE_KEY", Collections.singleton("corp-user")).apply();

        // The alias ends in corp-user, the name stored as awaited. A failed install answer creates
        // no VPN profile.
        answer("com.samsung.android.knox.kns.intent.action.UCM_CERT_INSTALL_REQUEST_RECEIVED", "ucmkeychain/corp-storage/corp-user", false);
        assertTrue(client.profiles.isEmpty());
        answer("com.samsung.android.knox.kns.intent.action.UCM_CERT_INSTALL_REQUEST_RECEIVED", "ucmkeychain/corp-storage/corp-user", true);
        // After a successful install the profile named in the policy, "corp", exists with the
        // configured host. Its report line is marked applied, and the request flag is cleared.
        assertTrue(client.profiles.get("corp").contains("vpn.example.com"));
        assertTrue(ReportManager.getInstance().getReportWithCategory("KNOX_VPN_CATEGORY").getKeyReport("doVpnPolicy").getPolicyStatus());
        assertFalse(preferences.getBoolean("KPU_BSI_REQUEST_VPN_INSTALL_CERTIFICATE_KEY", false));
    }

    /** The configurator answers for one certificate; the work it starts runs. */
    private void answer(String action, String alias, boolean installed) throws Exception {
        // The broadcast is limited to the app's package and carries the alias and the install
        // result as extras.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                .putExtra("installed_cert_alias", alias).putExtra("installed_cert_result", installed));
        // The receiver starts work for each answer; it must run before the test reads the report.
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(20));
    }

    private static KeyReport devLockReport() {
        // The line is looked up again on each call because every answer rewrites it.
        return ReportManager.getInstance().getReportWithCategory("UCM_CATEGORY").getKeyReport("doUcmPolicyDevLock");
    }
}
