package certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;

import kpu.owner.PolicyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Certificate management from a console configuration through PolicyManager: certificates installed and trusted,
 * revocation and OCSP checks, certificate removal blocked and apps allowed to read private keys, then revoked; a
 * certificate the keystore refuses is tried again through CertificateManagementRetryWorker and
 * PolicyBroadcastReceiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class CertificatePolicyApplierTest {
    /** A self-signed CA certificate (DER, Base64) as the console sends it. */
    private static final String CA_CERTIFICATE = "MIIBQjCB6aADAgECAggyr/W7O7739DAKBggqhkjOPQQDAjAVMRMwEQYDVQQDEwpFeGFtcGxlIENBMCAXDTI2MTIxNjEx"
            + "NDQ0MVoYDzIxMjYxMTIyMTE0NDQxWjAVMRMwEQYDVQQDEwpFeGFtcGxlIENBMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEyXrU/tiNa7CnVnIJ"
            + "7Bp0dV8rSREGHUJTVanLIdauzMwn2oUDsktWg0uNV6g0rFtbX/uXFgXff3eo2eGrGOQ5lqMhMB8wHQYDVR0OBBYEFIkpnGFrxbE4L/3I6Ggx2Q5V"
            + "mQYTMAoGCCqGSM49BAMCA0gAMEUCIQC5101/Z8RFEWokx5XccvTMlLZG38jGsnVHxDml0txpBgIgbjDBe9JRRTR/rCsMcZkzdObBtJsX1nRyOrA9"
            + "Xc5Z9ZU=";

    private Application app;
    private CertificateProvisioning keystore;
    private CertificatePolicy certificatePolicy;
    private KPUConfigurations previous;
    private int transaction;

    @Before
    public void setUp() {
        PolicyPreferences.instance = null;
        ConsoleDevice.resetWorkManager();
        app = RuntimeEnvironment.getApplication();
        keystore = EnterpriseDeviceManager.getInstance(app).getCertificateProvisioning();
        certificatePolicy = EnterpriseKnoxManager.getInstance(app).getCertificatePolicy();
        previous = new KPUConfigurations();
        // the console's agent holds the Knox certificate permission it was granted
        PackageInfo agent = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(ConsoleDevice.AGENT_PACKAGE);
        agent.requestedPermissions = new String[] {"com.samsung.android.knox.permission.KNOX_CERTIFICATE"};
        agent.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
    }

    @Test
    public void applyAndRevoke() throws Exception {
        apply(certificate("corp-ca", CA_CERTIFICATE, "WIFI")
                        + ", \"profileAllowedApps4ReadingPrivateKeysConfigurations\": [{\"profileAllowedAppsPackageName\": \"com.example.mail\","
                        + " \"profileAllowedAppsHost\": \"mail.example.com\", \"profileAllowedAppsPort\": \"443\", \"profileAllowedAppsAlias\": \"corp-ca\"}]",
                "\"doCertificatePolicyInstallCertificate\": \"corp-ca\", \"doCertificatePolicyTrustedCA\": \"corp-ca\","
                        + " \"doCertificatePolicyRevoke\": {\"doCertificatePolicyEnableRevoke\": \"SELECTED_APPLICATIONS\","
                        + " \"doCertificatePolicyRevokeAppList\": \"com.example.mail\", \"doCertificatePolicyEnableOCSP\": true},"
                        + " \"doCertificatePolicyBlockCertRemoval\": true, \"doCertificatePolicyToReadPrivateKeysbyApps\": true");
        assertEquals(Integer.valueOf(CertificateProvisioning.KEYSTORE_FOR_WIFI), keystore.installedCertificates.get("corp-ca"));
        assertEquals(1, certificatePolicy.trustedCaCertificates.size());
        assertEquals(false, certificatePolicy.values.get("enableRevocationCheck:*"));
        assertEquals(true, certificatePolicy.values.get("enableRevocationCheck:com.example.mail"));
        assertEquals(true, certificatePolicy.values.get("enableOcspCheck:com.example.mail"));
        assertEquals(false, certificatePolicy.values.get("allowUserRemoveCertificates"));
        assertEquals(1, certificatePolicy.privateKeyPermissions.size());
        for (String key : KEYS) {
            assertReport(key, true, "Applied ");
        }

        apply("", null);
        assertTrue(certificatePolicy.trustedCaCertificates.isEmpty());
        assertEquals(false, certificatePolicy.values.get("enableRevocationCheck:com.example.mail"));
        assertEquals(false, certificatePolicy.values.get("enableOcspCheck:*"));
        assertEquals(true, certificatePolicy.values.get("allowUserRemoveCertificates"));
        assertTrue(certificatePolicy.privateKeyPermissions.isEmpty());
        for (String key : KEYS) {
            assertReport(key, true, "Removed ");
        }
    }

    private static final String[] KEYS = {"doCertificatePolicyInstallCertificate", "doCertificatePolicyTrustedCA",
            "doCertificatePolicyEnableRevoke", "doCertificatePolicyRevokeAppList", "doCertificatePolicyEnableOCSP",
            "doCertificatePolicyBlockCertRemoval", "doCertificatePolicyToReadPrivateKeysbyApps"};

    @Test
    public void invalidCertificateDataAndPackageName() throws Exception {
        apply(certificate("broken", "not*base64", "OTHERS"),
                "\"doCertificatePolicyInstallCertificate\": \"broken\", \"doCertificatePolicyTrustedCA\": \"broken\","
                        + " \"doCertificatePolicyRevoke\": {\"doCertificatePolicyEnableRevoke\": \"SELECTED_APPLICATIONS\","
                        + " \"doCertificatePolicyRevokeAppList\": \"mail app\"}");
        assertFalse(keystore.installedCertificates.containsKey("broken"));
        assertTrue(certificatePolicy.trustedCaCertificates.isEmpty());
        assertReport("doCertificatePolicyInstallCertificate", false, "[31001] ");
        assertReport("doCertificatePolicyTrustedCA", false, "[31001] ");
        assertReport("doCertificatePolicyEnableRevoke", false, "[31001] ");
        assertReport("doCertificatePolicyRevokeAppList", false, "[31001] ");
    }

    /** The keystore refuses at first and at the first retry, five minutes later; the second retry installs. */
    @Test
    public void refusedInstallRetried() throws Exception {
        keystore.locked = true;
        apply(certificate("corp-ca", CA_CERTIFICATE, "VPN_AND_APPS"), "\"doCertificatePolicyInstallCertificate\": \"corp-ca\"");
        assertReport("doCertificatePolicyInstallCertificate", false, "[23000] ");

        ConsoleDevice.run(app, Duration.ofMinutes(6), Duration.ofSeconds(30));
        assertFalse(keystore.installedCertificates.containsKey("corp-ca"));
        assertReport("doCertificatePolicyInstallCertificate", false, "[23000] ");

        keystore.locked = false;
        ConsoleDevice.run(app, Duration.ofMinutes(6), Duration.ofSeconds(30));
        assertEquals(Integer.valueOf(CertificateProvisioning.KEYSTORE_FOR_VPN_AND_APPS), keystore.installedCertificates.get("corp-ca"));
        assertReport("doCertificatePolicyInstallCertificate", true, "Applied ");
    }

    private static String certificate(String alias, String data, String usage) {
        return "\"configCertificates\": [{\"configCertificateAlias\": \"" + alias + "\", \"configCertificateData\": \"" + data + "\","
                + " \"configCertificateInstallInfo\": {\"configCertificateInstallCertUsage\": \"" + usage + "\","
                + " \"configCertificateInstallCertType\": \"CA\"}}]";
    }

    /**
     * Parses a console configuration as the flow does after the licence step and hands it to PolicyManager; a null
     * certificate policy sends none.
     */
    private void apply(String profiles, String certificatePolicy) throws Exception {
        String json = "{\"profileName\": \"Certificates\", \"profileId\": \"p1\", \"transactionTs\": \"" + (++transaction) + "\","
                + (profiles.isEmpty() ? "" : profiles + ",")
                + " \"doPolicies\": {\"doPoliciesIsControlled\": true" + (certificatePolicy == null ? ""
                : ", \"doCertificatePolicy\": {\"doCertificatePolicyIsControlled\": true, " + certificatePolicy + "}") + "}}";
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(json));
        assertNotNull(config);
        PolicyManager.updatePolicies(config, previous);
        // the flow keeps the configuration as JSON for the next comparison
        previous = GsonProvider.gson.fromJson(GsonProvider.gson.toJson(config), KPUConfigurations.class);
    }

    private static void assertReport(String key, boolean status, String start) {
        KeyReport report = ReportManager.getInstance().getReportWithCategory("CERTIFICATE_MANAGEMENT_CATEGORY").getKeyReport(key);
        assertNotNull(key, report);
        assertTrue(key + ": " + report.getMessage(), report.getPolicyStatus() == status && report.getMessage().startsWith(start));
    }
}
