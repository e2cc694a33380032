/*
 * Applies DeX configurations through PolicyUpdates and checks the DexManager values and the
 * DEX_CATEGORY key reports. The device-owner controls and the customization profile are sent
 * together. doDexIsCustomized is derived from whether a profile section was given. The support
 * flag is set in setUp and cleared in tearDown, so support applies only within this class.
 */
package briberex;

import static kpu.owner.PolicyUpdates.assertReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemProperties;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.dex.DexManager;
import com.samsung.android.knox.kpu.ConsoleDevice;

import kpu.owner.PolicyUpdates;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/**
 * DeX on a device that supports it, from a console configuration through PolicyManager: the connection, network and
 * disabled-apps controls (BribeRexApplier) and the customization profile (ApplicationPolicyExtApplier), then revoked;
 * an invalid package to disable is rejected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class BribeRexApplierTest {
    private static final String CATEGORY = "DEX_CATEGORY";

    private DexManager dex;

    @Before
    public void setUp() throws Exception {
        // Both DeX policy groups are started, because one configuration covers the controls and
        // the customization profile.
        PolicyUpdates.start("KNOX_DEX", "KNOX_CUSTOM_DEX");
        // The policy is applied only where this flag reports DeX support.
        SystemProperties.set("SEC_FLOATING_FEATURE_COMMON_SUPPORT_KNOX_DESKTOP", "true");
        Application app = RuntimeEnvironment.getApplication();
        dex = EnterpriseDeviceManager.getInstance(app).getDexManager();
    }

    @After
    public void tearDown() {
        // Reset so that later tests do not see DeX as supported.
        SystemProperties.set("SEC_FLOATING_FEATURE_COMMON_SUPPORT_KNOX_DESKTOP", "");
    }

    @Test
    public void applyAndRevoke() throws Exception {
        // Allow connection false is expected to disable DeX, so setDexDisabled receives the
        // inverse value.
        apply("\"doDexAllowConnection\": false, \"doDexEnforceEthernet\": true, \"doDexEnforcevMAC\": true,"
                        + " \"doDexDisablePackages\": \"com.example.game, com.example.video\"",
                "\"profileDexCustomization\": {\"profileDexSetTimeout\": 600, \"profileDexHomeAlignment\": \"1\","
                        + " \"profileDexHideAppsInDrawer\": \"com.example.game\"}");
        assertEquals(true, dex.values.get("setDexDisabled"));
        assertEquals(true, dex.values.get("enforceEthernetOnly"));
        assertEquals(true, dex.values.get("enforceVirtualMacAddress"));
        assertEquals(Arrays.asList("com.example.game", "com.example.video"), dex.getPackagesFromDisableList());
        assertEquals(600, dex.values.get("setScreenTimeout"));
        // The home alignment arrives as the string "1" and is stored as the integer 1.
        assertEquals(1, dex.values.get("setHomeAlignment"));
        assertEquals(Collections.singletonList("com.example.game"), dex.values.get("setAppsHiddenInDrawer"));
        // doDexIsCustomized is reported because the profile section was non-empty, which made
        // apply send it as true.
        for (String key : KEYS) {
            assertReport(CATEGORY, key, true, "Applied ");
        }

        // After removal, the screen timeout and home alignment values are not checked; only the
        // switches and lists are.
        apply(null, "");
        assertEquals(false, dex.values.get("setDexDisabled"));
        assertEquals(false, dex.values.get("enforceEthernetOnly"));
        assertEquals(false, dex.values.get("enforceVirtualMacAddress"));
        assertTrue(dex.getPackagesFromDisableList().isEmpty());
        assertEquals(Collections.emptyList(), dex.values.get("setAppsHiddenInDrawer"));
        for (String key : KEYS) {
            assertReport(CATEGORY, key, true, "Removed ");
        }

        // "game app" is not a valid package name, so nothing is disabled and only that key fails.
        apply("\"doDexAllowConnection\": true, \"doDexDisablePackages\": \"com.example.game, game app\"", "");
        assertTrue(dex.getPackagesFromDisableList().isEmpty());
        assertReport(CATEGORY, "doDexDisablePackages", false, "[31001] ");
    }

    /**
     * Eight keys: four controls, three customization settings, and the customization switch.
     */
    private static final String[] KEYS = {"doDexAllowConnection", "doDexEnforceEthernet", "doDexEnforcevMAC", "doDexDisablePackages",
            "profileDexSetTimeout", "profileDexHomeAlignment", "profileDexHideAppsInDrawer", "doDexIsCustomized"};

    /** Sends a configuration with these DeX controls (null: no DeX policy) and profile sections and applies it. */
    private static void apply(String controls, String profiles) throws Exception {
        // doDexIsCustomized is true exactly when profiles is non-empty; for example, the third
        // call passes "" and so sends false.
        PolicyUpdates.apply(controls == null ? "" : "\"doDexPolicies\": {\"doDexIsControlled\": true, \"doDexIsCustomized\": "
                + !profiles.isEmpty() + ", \"doDexControls\": {" + controls + "}}", profiles);
    }
}
