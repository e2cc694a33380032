/*
 * Applies certificate management configurations through PolicyUpdates and checks the keystore's
 * installed certificates, the CertificatePolicy state and the key reports. Each test combines a
 * certificates profile section with device-owner policy keys that refer to those certificates by
 * alias. refusedInstallRetried locks the keystore, then moves time forward with ConsoleDevice.run
 * so the scheduled retries run. That is why androidx.work is instrumented and reset in setUp.
 */
package certificate;

import static kpu.owner.PolicyUpdates.assertReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.kpu.ConsoleDevice;

import kpu.owner.PolicyUpdates;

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
    private static final String CATEGORY = "CERTIFICATE_MANAGEMENT_CATEGORY";

    /** A self-signed CA certificate (DER, Base64) as the console sends it. */
    private static final String CA_CERTIFICATE = "MIIBQjCB6aADAgECAggyr/W7O7739DAKBggqhkjOPQQDAjAVMRMwEQYDVQQDEwpFeGFtcGxlIENBMCAXDTI2MTIxNjEx"
            + "NDQ0MVoYDzIxMjYxMTIyMTE0NDQxWjAVMRMwEQYDVQQDEwpFeGFtcGxlIENBMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEyXrU/tiNa7CnVnIJ"
            + "7Bp0dV8rSREGHUJTVanLIdauzMwn2oUDsktWg0uNV6g0rFtbX/uXFgXff3eo2eGrGOQ5lqMhMB8wHQYDVR0OBBYEFIkpnGFrxbE4L/3I6Ggx2Q5V"
            + "mQYTMAoGCCqGSM49BAMCA0gAMEUCIQC5101/Z8RFEWokx5XccvTMlLZG38jGsnVHxDml0txpBgIgbjDBe9JRRTR/rCsMcZkzdObBtJsX1nRyOrA9"
            + "Xc5Z9ZU=";

    private Application app;
    private CertificateProvisioning keystore;
    private CertificatePolicy certificatePolicy;

    @Before
    public void setUp() throws Exception {
        PolicyUpdates.start("KNOX_CERTIFICATE");
        // Clears retries scheduled by another test, so refusedInstallRetried counts only its own.
        ConsoleDevice.resetWorkManager();
        app = RuntimeEnvironment.getApplication();
        keystore = EnterpriseDeviceManager.getInstance(app).getCertificateProvisioning();
        certificatePolicy = EnterpriseKnoxManager.getInstance(app).getCertificatePolicy();
    }

    @Test
    public void applyAndRevoke() throws Exception {
        // Usage WIFI selects the Wi-Fi keystore. The private-key grant ties com.example.mail, its
        // host and port to alias "corp-ca".
        apply(certificate("corp-ca", CA_CERTIFICATE, "WIFI")
                        + ", \"profileAllowedApps4ReadingPrivateKeysConfigurations\": [{\"profileAllowedAppsPackageName\": \"com.example.mail\","
                        + " \"profileAllowedAppsHost\": \"mail.example.com\", \"profileAllowedAppsPort\": \"443\", \"profileAllowedAppsAlias\": \"corp-ca\"}]",
                "\"doCertificatePolicyInstallCertificate\": \"corp-ca\", \"doCertificatePolicyTrustedCA\": \"corp-ca\","
                        + " \"doCertificatePolicyRevoke\": {\"doCertificatePolicyEnableRevoke\": \"SELECTED_APPLICATIONS\","
                        + " \"doCertificatePolicyRevokeAppList\": \"com.example.mail\", \"doCertificatePolicyEnableOCSP\": true},"
                        + " \"doCertificatePolicyBlockCertRemoval\": true, \"doCertificatePolicyToReadPrivateKeysbyApps\": true");
        assertEquals(Integer.valueOf(CertificateProvisioning.KEYSTORE_FOR_WIFI), keystore.installedCertificates.get("corp-ca"));
        assertEquals(1, certificatePolicy.trustedCaCertificates.size());
        // SELECTED_APPLICATIONS leaves the "*" entry off and turns the check on for each listed
        // app.
        assertEquals(false, certificatePolicy.values.get("enableRevocationCheck:*"));
        assertEquals(true, certificatePolicy.values.get("enableRevocationCheck:com.example.mail"));
        assertEquals(true, certificatePolicy.values.get("enableOcspCheck:com.example.mail"));
        // Blocking certificate removal is recorded as user removal not allowed, the inverse value.
        assertEquals(false, certificatePolicy.values.get("allowUserRemoveCertificates"));
        assertEquals(1, certificatePolicy.privateKeyPermissions.size());
        for (String key : KEYS) {
            assertReport(CATEGORY, key, true, "Applied ");
        }

        // No profile sections and no policy: trust, checks and grants are reverted, and each key
        // reports removal.
        apply("", null);
        assertTrue(certificatePolicy.trustedCaCertificates.isEmpty());
        assertEquals(false, certificatePolicy.values.get("enableRevocationCheck:com.example.mail"));
        // OCSP is switched off for "*" on removal, while the revocation check is switched off per
        // app.
        assertEquals(false, certificatePolicy.values.get("enableOcspCheck:*"));
        assertEquals(true, certificatePolicy.values.get("allowUserRemoveCertificates"));
        assertTrue(certificatePolicy.privateKeyPermissions.isEmpty());
        for (String key : KEYS) {
            assertReport(CATEGORY, key, true, "Removed ");
        }
    }

    private static final String[] KEYS = {"doCertificatePolicyInstallCertificate", "doCertificatePolicyTrustedCA",
            "doCertificatePolicyEnableRevoke", "doCertificatePolicyRevokeAppList", "doCertificatePolicyEnableOCSP",
            "doCertificatePolicyBlockCertRemoval", "doCertificatePolicyToReadPrivateKeysbyApps"};

    @Test
    public void invalidCertificateDataAndPackageName() throws Exception {
        // '*' is not a Base64 character, so both keys that name "broken" fail; "mail app" has a
        // space, which fails both revocation keys.
        apply(certificate("broken", "not*base64", "OTHERS"),
                "\"doCertificatePolicyInstallCertificate\": \"broken\", \"doCertificatePolicyTrustedCA\": \"broken\","
                        + " \"doCertificatePolicyRevoke\": {\"doCertificatePolicyEnableRevoke\": \"SELECTED_APPLICATIONS\","
                        + " \"doCertificatePolicyRevokeAppList\": \"mail app\"}");
        assertFalse(keystore.installedCertificates.containsKey("broken"));
        assertTrue(certificatePolicy.trustedCaCertificates.isEmpty());
        assertReport(CATEGORY, "doCertificatePolicyInstallCertificate", false, "[31001] ");
        assertReport(CATEGORY, "doCertificatePolicyTrustedCA", false, "[31001] ");
        assertReport(CATEGORY, "doCertificatePolicyEnableRevoke", false, "[31001] ");
        assertReport(CATEGORY, "doCertificatePolicyRevokeAppList", false, "[31001] ");
    }

    /** An app added to the revocation list while OCSP stays on gets both checks. */
    @Test
    public void appAddedWithOcspUnchanged() throws Exception {
        // An open-ended prefix that each call completes with its app list and closing brace.
        String revoke = " \"doCertificatePolicyRevoke\": {\"doCertificatePolicyEnableRevoke\": \"SELECTED_APPLICATIONS\","
                + " \"doCertificatePolicyEnableOCSP\": true, \"doCertificatePolicyRevokeAppList\": ";
        apply("", revoke + "\"com.example.mail\"}");
        // Only the app list changes between the rounds, so OCSP must still be applied to the newly
        // added app.
        apply("", revoke + "\"com.example.mail, com.example.chat\"}");
        assertEquals(true, certificatePolicy.values.get("enableRevocationCheck:com.example.chat"));
        assertEquals(true, certificatePolicy.values.get("enableOcspCheck:com.example.chat"));
    }

    /** The keystore refuses at first and at the first retry, five minutes later; the second retry installs. */
    @Test
    public void refusedInstallRetried() throws Exception {
        // A locked keystore refuses the install, which is reported with a message starting
        // "[23000] ".
        keystore.locked = true;
        apply(certificate("corp-ca", CA_CERTIFICATE, "VPN_AND_APPS"), "\"doCertificatePolicyInstallCertificate\": \"corp-ca\"");
        assertReport(CATEGORY, "doCertificatePolicyInstallCertificate", false, "[23000] ");

        // Six minutes passes the first retry, which fails again because the keystore is still
        // locked.
        ConsoleDevice.run(app, Duration.ofMinutes(6), Duration.ofSeconds(30));
        assertFalse(keystore.installedCertificates.containsKey("corp-ca"));
        assertReport(CATEGORY, "doCertificatePolicyInstallCertificate", false, "[23000] ");

        keystore.locked = false;
        // Another six minutes reaches the second retry, which now finds the keystore unlocked.
        ConsoleDevice.run(app, Duration.ofMinutes(6), Duration.ofSeconds(30));
        // Usage VPN_AND_APPS selects that keystore type.
        assertEquals(Integer.valueOf(CertificateProvisioning.KEYSTORE_FOR_VPN_AND_APPS), keystore.installedCertificates.get("corp-ca"));
        assertReport(CATEGORY, "doCertificatePolicyInstallCertificate", true, "Applied ");
    }

    private static String certificate(String alias, String data, String usage) {
        // Builds one CA certificate entry with the given alias, Base64 data and install usage.
        return "\"configCertificates\": [{\"configCertificateAlias\": \"" + alias + "\", \"configCertificateData\": \"" + data + "\","
                + " \"configCertificateInstallInfo\": {\"configCertificateInstallCertUsage\": \"" + usage + "\","
                + " \"configCertificateInstallCertType\": \"CA\"}}]";
    }

    /** Sends a configuration with these profile sections and certificate policy keys (null: none) and applies it. */
    private static void apply(String profiles, String certificatePolicy) throws Exception {
        // The certificate policy goes in the device-owner section, and the certificates travel in
        // the profile section.
        PolicyUpdates.apply(certificatePolicy == null ? ""
                : "\"doCertificatePolicy\": {\"doCertificatePolicyIsControlled\": true, " + certificatePolicy + "}", profiles);
    }
}
