/*
 * Runs console configurations for the credential storage plugin through PolicyUpdates and checks
 * the result in two places: the calls recorded on the UniversalCredentialManager, and the category
 * report. The recorded calls sit in ucm.values under keys of the form "method:package" or
 * "method:package:alias". setUp empties that map and the storage list before each test.
 * installPlugin must run before apply for the policy to reach the manager. Without it,
 * pluginNotInstalled expects a failure report and a start of the app install listener service.
 */
package app.ucm.cert;

import static kpu.owner.PolicyUpdates.assertReport;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.ucm.configurator.CredentialStorage;
import com.samsung.android.knox.ucm.configurator.UniversalCredentialManager;

import kpu.owner.PolicyUpdates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The UCM credential storage plugin from a console configuration through PolicyManager: storage managed, apps
 * allowed and a certificate installed, then revoked; an invalid allowed app is rejected, and a plugin that is not
 * installed yet is reported and handed to the app install listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class ReportPolicyTest {
    /**
     * Report category that every assertReport in this class reads its key reports from.
     */
    private static final String CATEGORY = "UCM_CATEGORY";
    private static final String PLUGIN = "com.example.ucm";
    /**
     * Base64 text sent as configCertificateData; applyAndRevoke compares the installed bytes with
     * its Base64.DEFAULT decoding.
     */
    private static final String CERTIFICATE = "MIIBQjCB6aADAgECAggyr/W7O7739DAKBggqhkjOPQQDAjAVMRMwEQYDVQQDEwpFeGFtcGxlIENBMCAXDTI2MTIxNjEx"
            + "NDQ0MVoYDzIxMjYxMTIyMTE0NDQxWjAVMRMwEQYDVQQDEwpFeGFtcGxlIENBMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEyXrU/tiNa7CnVnIJ"
            + "7Bp0dV8rSREGHUJTVanLIdauzMwn2oUDsktWg0uNV6g0rFtbX/uXFgXff3eo2eGrGOQ5lqMhMB8wHQYDVR0OBBYEFIkpnGFrxbE4L/3I6Ggx2Q5V"
            + "mQYTMAoGCCqGSM49BAMCA0gAMEUCIQC5101/Z8RFEWokx5XccvTMlLZG38jGsnVHxDml0txpBgIgbjDBe9JRRTR/rCsMcZkzdObBtJsX1nRyOrA9"
            + "Xc5Z9ZU=";

    private Application app;
    private UniversalCredentialManager ucm;

    @Before
    public void setUp() throws Exception {
        PolicyUpdates.start("KNOX_UCM_MGMT");
        app = RuntimeEnvironment.getApplication();
        ucm = UniversalCredentialManager.getUCMManager(app);
        // Both collections are emptied so that calls or storages left by an earlier test cannot
        // satisfy this test's assertions; pluginNotInstalled depends on the storage list being
        // empty.
        ucm.values.clear();
        ucm.storages.clear();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void applyAndRevoke() throws Exception {
        installPlugin();
        // The allowed apps arrive as one comma-and-space separated string, which becomes a list of
        // AppIdentity.
        apply("com.example.mail, com.example.vpn");
        assertEquals(true, ucm.values.get("manageCredentialStorage:" + PLUGIN));
        // The map holds Object values, so this cast is unchecked; that is why the method
        // suppresses the warning.
        List<AppIdentity> allowed = (List<AppIdentity>) ucm.values.get("addPackagesToWhiteList:" + PLUGIN);
        assertEquals(2, allowed.size());
        // Order is kept: the first name in "com.example.mail, com.example.vpn" is the first
        // identity.
        assertEquals("com.example.mail", allowed.get(0).getPackageName());
        // The key ends in the alias "corp-ca", the value named by configUcmPluginCertList in the
        // plugin configuration.
        assertArrayEquals(Base64.decode(CERTIFICATE, Base64.DEFAULT), (byte[]) ucm.values.get("installCertificate:" + PLUGIN + ":corp-ca"));
        assertReport(CATEGORY, "doUcmPolicyPlugin", true, "Applied ");

        // Null sends an empty device-owner section while the plugin configuration stays, so
        // management is switched off (false), not left unset.
        apply(null);
        assertEquals(false, ucm.values.get("manageCredentialStorage:" + PLUGIN));
        assertReport(CATEGORY, "doUcmPolicyPlugin", true, "Removed ");

        // Cleared so that the nulls asserted next prove the rejected round wrote nothing, rather
        // than reading values from the rounds above.
        ucm.values.clear();
        // "mail app" contains a space, which is not a valid package name; the whole plugin policy
        // is then rejected, storage management included.
        apply("com.example.mail, mail app");
        assertNull(ucm.values.get("addPackagesToWhiteList:" + PLUGIN));
        assertNull(ucm.values.get("manageCredentialStorage:" + PLUGIN));
        assertReport(CATEGORY, "doUcmPolicyPlugin", false, "[31001] ");
    }

    @Test
    public void pluginNotInstalled() throws Exception {
        // installPlugin is not called, so neither the package nor a credential storage for it
        // exists.
        apply("com.example.mail");
        assertFalse(ucm.values.containsKey("manageCredentialStorage:" + PLUGIN));
        assertReport(CATEGORY, "doUcmPolicyPlugin", false, "[51000] ");
        Intent listener = null;
        // Drains every started service and keeps the last one aimed at KPUAppListenerService,
        // because other services may also be started.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (KPUAppListenerService.class.getName().equals(started.getComponent().getClassName())) {
                listener = started;
            }
        }
        assertNotNull(listener);
        // The listener is told the policy type and the missing package, presumably so it can act
        // once that package is installed.
        assertEquals(KPUConstants.POLICY_TYPE.UCM_CATEGORY, listener.getSerializableExtra("com.samsung.android.knox.kpu.EXTRA_KPU_POLICY_TYPE"));
        assertArrayEquals(new String[] {PLUGIN}, listener.getStringArrayExtra("com.samsung.android.knox.kpu.EXTRA_KPU_PACKAGE_NAME"));
    }

    @Test
    public void devLockDisabled() throws Exception {
        // The device lock plugin turned off lifts the lock type enforcement along with the storage
        installPlugin();
        // Enabling the device lock plugin makes the manager enforce this plugin's storage for the
        // lock type.
        applyDevLock(true);
        assertEquals(PLUGIN, ucm.getEnforcedCredentialStorageForLockType().packageName);
        // Sending the same plugin with enable false must lift the enforcement and also turn off
        // storage management.
        applyDevLock(false);
        assertNull(ucm.getEnforcedCredentialStorageForLockType());
        assertEquals(false, ucm.values.get("manageCredentialStorage:" + PLUGIN));
        assertReport(CATEGORY, "doUcmPolicyDevLock", true, "Applied ");
    }

    /** The plugin app is installed and its credential storage registered, as the device does. */
    private void installPlugin() {
        PackageInfo info = new PackageInfo();
        info.packageName = PLUGIN;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Registers a storage with the same package as the installed app, which is what the policy
        // looks up.
        CredentialStorage storage = new CredentialStorage();
        storage.name = "Example storage";
        storage.packageName = PLUGIN;
        ucm.storages.add(storage);
    }

    /** Sends a configuration with the plugin and these apps allowed (null: no UCM policy) and applies it. */
    private static void apply(String allowedApps) throws Exception {
        // The first argument holds the device-owner policies and the second the profile sections.
        // The policy finds its plugin by matching doUcmPolicyPluginConfigName "corp-storage" to
        // configUcmPluginName.
        PolicyUpdates.apply(allowedApps == null ? "" : "\"doUcmPolicy\": {\"doUcmPolicyIsControlled\": true,"
                        + " \"doUcmPolicyPlugin\": {\"doUcmPolicyPluginEnabled\": true, \"doUcmPolicyPluginConfigName\": \"corp-storage\"}}",
                "\"configCertificates\": [{\"configCertificateAlias\": \"corp-ca\", \"configCertificateData\": \"" + CERTIFICATE + "\"}],"
                        + " \"configUcmPlugins\": [{\"configUcmPluginName\": \"corp-storage\", \"configUcmPluginPackage\": \"" + PLUGIN + "\","
                        + " \"configUcmPluginCertList\": \"corp-ca\", \"configUcmPluginAccessControls\": {\"configUcmPluginAccessType\": \"SELECTED_APPS\","
                        + " \"configUcmPluginWhitelistedApps\": \"" + allowedApps + "\"}}]");
    }

    /** Sends a configuration with the plugin as the device lock, enabled or not, and applies it. */
    private static void applyDevLock(boolean enabled) throws Exception {
        // UNRESTRICTED access needs no app list, and this configuration installs no certificate.
        PolicyUpdates.apply("\"doUcmPolicy\": {\"doUcmPolicyIsControlled\": true, \"doUcmPolicyDevLock\": {\"doUcmPolicyDevLockEnable\": "
                        + enabled + ", \"doUcmPolicyDevLockConfigName\": \"corp-storage\"}}",
                "\"configUcmPlugins\": [{\"configUcmPluginName\": \"corp-storage\", \"configUcmPluginPackage\": \"" + PLUGIN + "\","
                        + " \"configUcmPluginAccessControls\": {\"configUcmPluginAccessType\": \"UNRESTRICTED\"}}]");
    }
}
