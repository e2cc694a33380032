/*
 * Applies device-owner and profile-owner configurations through PolicyUpdates, then reads what the
 * Knox manager shadows recorded and the report entry for the key. Each test first starts the flow
 * for its own category and applies one configuration. Most tests then apply a second configuration
 * without the policy, to check that the stored values are undone and the report is removed. Small
 * helpers build the ZTNA JSON and reach the stored allow list, the network filter registrations
 * and the RCP values through the context from DeviceState.
 */
package app.switchmap;

import static kpu.owner.PolicyUpdates.apply;
import static kpu.owner.PolicyUpdates.assertApplied;
import static kpu.owner.PolicyUpdates.assertRejected;
import static kpu.owner.PolicyUpdates.assertRemoved;
import static kpu.owner.PolicyUpdates.keyReport;
import static kpu.owner.PolicyUpdates.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;
import android.os.UserHandle;

import app.kpu.util.DeviceState;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.zt.networktrust.filter.NetworkFilterManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kpu.owner.PolicyUpdates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The owner policies of OwnerPolicyApplier: device-admin allow list (0), RCP (1), ZTNA (2), through PolicyManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class OwnerPolicyApplierTest {
    private static final String ZTNA = "ZTNA_POLICY_CATEGORY_KEY";
    private static final String RCP = "RCP_CATEGORY";
    /**
     * The device-owner section with no sub-policy, applied to undo an earlier device-admin or ZTNA
     * policy.
     */
    private static final String NO_POLICY = "\"doPolicies\": {\"doPoliciesIsControlled\": true}";

    @Test
    public void deviceAdminAllowListAppliedThenRemoved() throws Exception {
        // Each test starts the flow for the category whose report it later checks.
        PolicyUpdates.start("KNOX_APP_MGMT");
        apply("""
                "doPolicies": {"doPoliciesIsControlled": true, "doDeviceAdminPolicies": {"doDeviceAdminIsControlled": true,
                  "doDeviceAdminWhitelist": "com.example.admin"}}""");
        assertTrue(allowedAdmins().contains("com.example.admin"));
        assertApplied("DEVICE_ADMIN_WHITELIST_CATEGORY", "doDeviceAdminWhitelist", "com.example.admin");

        apply(NO_POLICY);
        assertFalse(allowedAdmins().contains("com.example.admin"));
        assertRemoved("DEVICE_ADMIN_WHITELIST_CATEGORY", "doDeviceAdminWhitelist");
    }

    @Test
    public void ztnaClientRegisteredThenUnregistered() throws Exception {
        PolicyUpdates.start("KNOX_NETWORK_FILTER_MGMT");
        apply(ztna("com.example.ztna"));
        assertEquals(Collections.singletonList("com.example.ztna"), networkFilter().getRegisteredPackageList());
        // The ZTNA report sits under doZTNAIsControlled and carries the registered package as its
        // value.
        assertApplied(ZTNA, "doZTNAIsControlled", "com.example.ztna");

        apply(NO_POLICY);
        assertTrue(networkFilter().getRegisteredPackageList().isEmpty());
        assertRemoved(ZTNA, "doZTNAIsControlled");
    }

    @Test
    public void ztnaInvalidPackageNameRejected() throws Exception {
        PolicyUpdates.start("KNOX_NETWORK_FILTER_MGMT");
        // A name with spaces is not a valid package name, so nothing is registered.
        apply(ztna("not a package"));
        assertTrue(networkFilter().getRegisteredPackageList().isEmpty());
        KeyReport report = keyReport(ZTNA, "doZTNAIsControlled");
        assertFalse(report.getPolicyStatus());
        // Only the end of the message is compared, against the invalid-package text with the name
        // filled in; the full message is printed if the check fails.
        assertTrue(report.getMessage(), report.getMessage().endsWith(text(R.string.error_invalid_pkg_name_list, "not a package")));
    }

    /**
     * The method-level Config replaces the class's DeviceOwner shadow with ProfileOwner for the
     * poPolicies section.
     */
    @Test
    @Config(shadows = ConsoleDevice.ProfileOwner.class)
    public void rcpAppliedThenRemoved() throws Exception {
        PolicyUpdates.start("KNOX_CONTAINER_RCP");
        apply("""
                "poPolicies": {"poPoliciesIsControlled": true, "poRCPPolicy": {"poRCPIsControlled": true,
                  "poRCPMoveFilesFromPersonalToWorkProfile": true, "poRCPMoveFilesFromWorkProfileToPersonal": true,
                  "poRCPShareClipboardToData": true}}""");
        // Each of the three switches shows up as its own value in the RCP store.
        assertEquals(true, rcp().get("allowMoveFilesToContainer"));
        assertEquals(true, rcp().get("allowMoveFilesToOwner"));
        assertEquals(true, rcp().get("allowShareClipboardDataToOwner"));
        // Only one of the three keys' reports is checked.
        assertApplied(RCP, "poRCPMoveFilesFromWorkProfileToPersonal", true);

        // Dropping poRCPPolicy writes false to the three values rather than deleting them.
        apply("\"poPolicies\": {\"poPoliciesIsControlled\": true}");
        assertEquals(false, rcp().get("allowMoveFilesToContainer"));
        assertEquals(false, rcp().get("allowMoveFilesToOwner"));
        assertEquals(false, rcp().get("allowShareClipboardDataToOwner"));
        assertRemoved(RCP, "poRCPMoveFilesFromWorkProfileToPersonal");
    }

    /** Data sync switched on without a data sync profile, on a Knox version that still has it. */
    @Test
    @Config(shadows = ConsoleDevice.ProfileOwner.class)
    public void rcpDataSyncWithoutProfileRejected() throws Exception {
        // Set before the flow starts; with API level 34 the data sync key is processed, as in
        // OwnerPolicyApplierRcpTest.
        SystemProperties.set("knox.api_level", "34");
        PolicyUpdates.start("KNOX_CONTAINER_RCP");
        apply("""
                "poPolicies": {"poPoliciesIsControlled": true, "poRCPPolicy": {"poRCPIsControlled": true,
                  "poRCPDataSyncPolicy": true}}""");
        // No data sync value is written when the profile section is missing.
        assertTrue(rcp().keySet().stream().noneMatch(key -> key.startsWith("setAllowChangeDataSyncPolicy")));
        assertRejected(RCP, "poRCPDataSyncPolicy", 41000, text(R.string.error_profile_configuration_missing));
    }

    private static String ztna(String packageName) {
        // Only the package name varies; the signature is fixed.
        return "\"doPolicies\": {\"doPoliciesIsControlled\": true, \"doZTNAPolicy\": {\"doZTNAIsControlled\": true,"
                + " \"doZTNARegisterApplicationPackageName\": \"" + packageName + "\", \"doZTNARegisterApplicationPackageSignature\": \"AB:CD\"}}";
    }

    private static Collection<?> allowedAdmins() {
        // An unset key reads as an empty set, so contains is never called on null.
        return (Collection<?>) EnterpriseDeviceManager.getInstance(DeviceState.getContext()).getApplicationPolicy().values
                .getOrDefault("newAdminActivationAppWhiteList", Collections.emptySet());
    }

    private static NetworkFilterManager networkFilter() {
        return EnterpriseKnoxManager.getInstance(DeviceState.getContext()).getNetworkFilterManagerPolicy();
    }

    /**
     * Looks the map up again on each call, through the container manager of the current user.
     */
    private static Map<String, Object> rcp() {
        return EnterpriseKnoxManager.getInstance(DeviceState.getContext()).getKnoxContainerManager(UserHandle.myUserId()).getRCPPolicy().values;
    }
}
