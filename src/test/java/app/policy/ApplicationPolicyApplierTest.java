/*
 * Checks that app management policies sent through PolicyUpdates.apply reach the device's
 * application policy and the report under one category. Each test applies a device-owner
 * configuration, then reads two things: the values map that the application policy records, and
 * the key reports that assertApplied, assertRejected and assertRemoved look up. Before each test,
 * setUp installs com.example.old in the shadow package manager. That is the package the disable
 * key names. The first test applies the policies and then lifts them with a configuration that has
 * no app management section. The second shows that one bad entry rejects the whole disable list.
 */
package app.policy;

import static kpu.owner.PolicyUpdates.apply;
import static kpu.owner.PolicyUpdates.assertApplied;
import static kpu.owner.PolicyUpdates.assertRejected;
import static kpu.owner.PolicyUpdates.assertRemoved;
import static kpu.owner.PolicyUpdates.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import app.kpu.util.DeviceState;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.R;

import java.util.Collection;
import java.util.Map;

import kpu.owner.PolicyUpdates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Application management (ApplicationPolicyApplier with ApplicationPackagesPolicyApplier) through PolicyManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class ApplicationPolicyApplierTest {
    /**
     * Report category under which the key reports of these policies are filed. Every assert helper
     * call below passes it.
     */
    private static final String CATEGORY = "APPLICATION_CATEGORY";

    @Before
    public void setUp() throws Exception {
        // The names passed to start are the permissions the run works with. This test needs the
        // app management and authorization ones.
        PolicyUpdates.start("KNOX_APP_MGMT", "KNOX_AUTHORIZATION");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.old";
        // Robolectric's shadow package manager now lists this package as installed, so
        // com.example.old exists when the disable key names it.
        shadowOf(DeviceState.getContext().getPackageManager()).installPackage(installed);
    }

    /**
     * Values the device's application policy has recorded. Lists sit under names such as
     * appPackageNameWhiteList, and each disable call sits under "disabled:" plus the package name.
     */
    private static Map<String, Object> device() {
        return EnterpriseDeviceManager.getInstance(DeviceState.getContext()).getApplicationPolicy().values;
    }

    /**
     * The unchecked cast suits the list entries read below, which hold collections of package
     * names.
     */
    private static Collection<?> list(String name) {
        return (Collection<?>) device().get(name);
    }

    @Test
    public void appliedThenRemoved() throws Exception {
        apply("""
                "doPolicies": {"doPoliciesIsControlled": true, "doAppMgmt": {"doAppMgmtIsControlled": true,
                  "doAppMgmtWhitelistAppByName": "com.example.mail", "doAppMgmtBlacklistAppByName": "com.example.game",
                  "doAppMgmtDisableApp": "com.example.old"}}""");
        assertTrue(list("appPackageNameWhiteList").contains("com.example.mail"));
        assertTrue(list("appPackageNameBlackList").contains("com.example.game"));
        // A disabled package shows as true under its own "disabled:" key.
        assertEquals(true, device().get("disabled:com.example.old"));
        assertApplied(CATEGORY, "doAppMgmtWhitelistAppByName", "com.example.mail");
        assertApplied(CATEGORY, "doAppMgmtBlacklistAppByName", "com.example.game");
        assertApplied(CATEGORY, "doAppMgmtDisableApp", "com.example.old");

        // Still controlled, but with no doAppMgmt section: every value the first apply set is
        // undone, not just left out of the report.
        apply("\"doPolicies\": {\"doPoliciesIsControlled\": true}");
        assertFalse(list("appPackageNameWhiteList").contains("com.example.mail"));
        assertFalse(list("appPackageNameBlackList").contains("com.example.game"));
        // Re-enabling writes false under the same key rather than deleting the entry.
        assertEquals(false, device().get("disabled:com.example.old"));
        assertRemoved(CATEGORY, "doAppMgmtWhitelistAppByName");
        assertRemoved(CATEGORY, "doAppMgmtBlacklistAppByName");
        assertRemoved(CATEGORY, "doAppMgmtDisableApp");
    }

    /** One invalid package name in the list to disable disables none of them. */
    @Test
    public void invalidPackageNameRejected() throws Exception {
        apply("""
                "doPolicies": {"doPoliciesIsControlled": true, "doAppMgmt": {"doAppMgmtIsControlled": true,
                  "doAppMgmtDisableApp": "com.example.old,not a package"}}""");
        // The key is absent, not false: com.example.old is valid, yet no disable call was made for
        // it because the list also held a bad entry.
        assertFalse(device().containsKey("disabled:com.example.old"));
        // The rejection carries code 31001 and a message that names only the offending entry, "not
        // a package".
        assertRejected(CATEGORY, "doAppMgmtDisableApp", 31001, text(R.string.error_invalid_pkg_name_list, "not a package"));
    }
}
