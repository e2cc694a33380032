/*
 * Tests work-profile areas with configurations whose poPolicies section is always marked
 * controlled. A local apply wraps member text into poPolicies and, when given, doPolicies.
 * Container configuration and CMFA are applied and revoked through the harness. The E-FOTA test
 * instead calls PolicyManager directly, first updatePolicies and then applyWpcodPolicies, and
 * finally runs the held-back launch through FlowHandler. Maps fetched from the managers are kept
 * and read after each step.
 */
package kpu.task;

import static kpu.owner.PolicyUpdates.assertReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.UserHandle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;

import kpu.flow.FlowHandler;
import kpu.owner.PolicyManager;
import kpu.owner.PolicyUpdates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * In a work profile: container configuration and CMFA (PolicyApplier kinds 5 and 4) applied from a console
 * configuration through PolicyManager and revoked; and the E-FOTA client launch of the device side (kind 8), held
 * back while a password change is enforced and run by FlowHandler.applyDelayedPolicies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.ProfileOwner.class)
public class ProfileOwnerAreasTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Before each test the harness is started with the container, restriction and
        // advanced-restriction values.
        PolicyUpdates.start("KNOX_CONTAINER", "KNOX_RESTRICTION_MGMT", "KNOX_ADVANCED_RESTRICTION");
    }

    @Test
    public void containerConfiguration() throws Exception {
        EnterpriseKnoxManager knox = EnterpriseKnoxManager.getInstance(app);
        // Each custom name is stored under setCustomResource plus its resource type, as a Bundle
        // whose label entry holds the name.
        Map<String, Object> resources = knox.getKnoxContainerManager(UserHandle.myUserId()).getContainerConfigurationPolicy().values;
        Map<String, Object> rcp = knox.getKnoxContainerManager(UserHandle.myUserId()).getRCPPolicy().values;
        // The storage-path member shows up here as the screen-capture save-to-owner restriction.
        Map<String, Boolean> profileRestrictions = EnterpriseDeviceManager.getInstance(app).getProfilePolicy().restrictions;
        apply("\"poPoliciesWpConfig\": {\"poPoliciesWpConfigIsControlled\": true, \"poPoliciesWpConfigWpName\": \"Work\","
                + " \"poPoliciesWpConfigPersonalName\": \"Private\", \"poPoliciesWpConfigMoveApps\": false, \"poPoliciesWpConfigStoragePath\": true}", "");
        assertEquals("Work", ((Bundle) resources.get("setCustomResource" + ContainerConfigurationPolicy.RES_TYPE_PROFILE_NAME))
                .getString(ContainerConfigurationPolicy.CUSTOM_RESOURCE_LABEL));
        assertEquals("Private", ((Bundle) resources.get("setCustomResource" + ContainerConfigurationPolicy.RES_TYPE_PERSONAL_MODE_NAME))
                .getString(ContainerConfigurationPolicy.CUSTOM_RESOURCE_LABEL));
        assertEquals(false, rcp.get("allowMoveAppsToContainer"));
        assertEquals(true, profileRestrictions.get("restriction_property_screencapture_save_to_owner"));
        for (String key : CONTAINER_KEYS) {
            assertReport("CONTAINER_CONFIGURATION_CATEGORY", key, true, "Applied ");
        }

        // Removal drops both custom names entirely and resets move-apps to true and screen-capture
        // saving to false.
        apply("", "");
        assertNull(resources.get("setCustomResource" + ContainerConfigurationPolicy.RES_TYPE_PROFILE_NAME));
        assertNull(resources.get("setCustomResource" + ContainerConfigurationPolicy.RES_TYPE_PERSONAL_MODE_NAME));
        assertEquals(true, rcp.get("allowMoveAppsToContainer"));
        assertEquals(false, profileRestrictions.get("restriction_property_screencapture_save_to_owner"));
        for (String key : CONTAINER_KEYS) {
            assertReport("CONTAINER_CONFIGURATION_CATEGORY", key, true, "Removed ");
        }
    }

    /**
     * Shared by the Applied and Removed loops, so both loops check the same four keys.
     */
    private static final String[] CONTAINER_KEYS = {"poPoliciesWpConfigWpName", "poPoliciesWpConfigPersonalName",
            "poPoliciesWpConfigMoveApps", "poPoliciesWpConfigStoragePath"};

    @Test
    public void cmfa() throws Exception {
        com.samsung.android.knox.devicesecurity.PasswordPolicy password = EnterpriseDeviceManager.getInstance(app).getPasswordPolicy();
        // Choosing a CMFA method turns multifactor authentication on in the password policy;
        // removal turns it off again.
        apply("\"poCMFA\": {\"poCMFAIsControlled\": true, \"poCMFAMethod\": \"FINGERPRINT\"}", "");
        assertTrue(password.isMultifactorAuthenticationEnabled());
        assertReport("CMFA_CATEGORY", "poCMFAMethod", true, "Applied ");

        apply("", "");
        assertFalse(password.isMultifactorAuthenticationEnabled());
        assertReport("CMFA_CATEGORY", "poCMFAMethod", true, "Removed ");
    }

    /**
     * The device side of a work profile on a company-owned device (WPCOD) is configured while the work profile's
     * policies enforce a password change: the E-FOTA client is launched only with the delayed policies.
     */
    @Test
    @Config(shadows = ConsoleDevice.OrgOwnedProfile.class)
    public void fotaClientLaunchDelayed() throws Exception {
        // E-FOTA is installed, so a missing package cannot explain why the client does not start
        // yet.
        PackageInfo efota = new PackageInfo();
        efota.packageName = "com.samsung.android.knox.efota";
        shadowOf(app.getPackageManager()).installPackage(efota);
        Map<String, Object> applications = EnterpriseDeviceManager.getInstance(app).getApplicationPolicy().values;
        // Built with an empty poPolicies area. The device-side section pairs an enforced password
        // change with the launch-client member.
        KPUConfigurations config = PolicyUpdates.configuration(sections("", "\"doPasswordPolicy\": {\"doPasswordIsControlled\": true,"
                + " \"doPasswordChange\": {\"doPasswordChangeEnforce\": true, \"doPasswordChangeEnforcetimeout\": 10}},"
                + " \"doFotaUpdate\": {\"doFotaUpdateIsControlled\": true, \"doFotaUpdateInstallLaunchClient\": true}"));
        // Both calls receive the same new configuration and an empty KPUConfigurations as the
        // previous one.
        PolicyManager.updatePolicies(config, new KPUConfigurations());
        PolicyManager.applyWpcodPolicies(config, new KPUConfigurations());
        // After both calls the client has started neither in the profile nor in the parent
        // instance's application policy; instead, EFOTA_LAUNCH_CLIENT is recorded among the
        // delayed policies.
        assertFalse(applications.containsKey("startApp:com.samsung.android.knox.efota"));
        assertFalse(EnterpriseDeviceManager.getParentInstance(app).getApplicationPolicy().values.containsKey("startApp:com.samsung.android.knox.efota"));
        assertTrue(PolicyPreferences.getInstance().getDelayedPolicies().contains("EFOTA_LAUNCH_CLIENT"));

        // Running the delayed policies starts the client, reports the member as Applied and
        // removes its entry from the delayed list.
        FlowHandler.applyDelayedPolicies();
        assertTrue(applications.containsKey("startApp:com.samsung.android.knox.efota"));
        assertReport("FIRMWARE_UPGRADE_CATEGORY", "doFotaUpdateInstallLaunchClient", true, "Applied ");
        assertFalse(PolicyPreferences.getInstance().getDelayedPolicies().contains("EFOTA_LAUNCH_CLIENT"));
    }

    /** Sends a configuration with these work profile and device-owner policies (members of poPolicies, doPolicies) and applies it. */
    private static void apply(String poPolicies, String doPolicies) throws Exception {
        // Every apply call in this class goes through this method, so each configuration carries a
        // controlled poPolicies section.
        PolicyUpdates.apply(sections(poPolicies, doPolicies));
    }

    /**
     * Example: sections("", "x") gives a poPolicies object with only its IsControlled flag,
     * followed by a doPolicies object holding doPoliciesIsControlled and x. With an empty second
     * argument doPolicies is left out, so sections("", "") yields only the bare controlled
     * poPolicies that the tests use to revoke.
     */
    private static String sections(String poPolicies, String doPolicies) {
        return "\"poPolicies\": {\"poPoliciesIsControlled\": true" + (poPolicies.isEmpty() ? "" : ", " + poPolicies) + "}"
                + (doPolicies.isEmpty() ? "" : ", \"doPolicies\": {\"doPoliciesIsControlled\": true, " + doPolicies + "}");
    }
}
