/*
 * Checks how advanced restriction policies reach the device and the report. Wi-Fi protection
 * settings land in the Settings app's restriction bundle, the SIM state receiver is switched on
 * and off, and the multi-SIM policy is refused where the device cannot take it. Tests apply a
 * device-owner or profile-owner configuration through PolicyUpdates. They then read the Settings
 * restrictions, the receiver's component state, the restriction policy's values and the key
 * reports under one category. The last test shows that a report about missing permissions on a
 * section goes away once the agent holds those permissions.
 */
package app.policy.applier;

import static kpu.owner.PolicyUpdates.apply;
import static kpu.owner.PolicyUpdates.assertApplied;
import static kpu.owner.PolicyUpdates.assertRemoved;
import static kpu.owner.PolicyUpdates.keyReport;
import static kpu.owner.PolicyUpdates.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemProperties;

import app.kpu.util.DeviceState;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.appconfig.ApplicationRestrictionsManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.appliers.restriction.SimStateChangedReceiver;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;

import kpu.owner.PolicyUpdates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Advanced restrictions (AdvancedRestrictionPolicyApplier: Wi-Fi protection, SIM control) through PolicyManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class AdvancedRestrictionPolicyApplierTest {
    /**
     * Category shared by the advanced restriction keys, including the profile-owner ones checked
     * in the last test.
     */
    private static final String CATEGORY = "RESTRICTION_CATEGORY";

    @Before
    public void setUp() throws Exception {
        // Grants the advanced, phone restriction and custom setting permissions for every test
        // except the work-profile one, which restarts without them.
        PolicyUpdates.start("KNOX_ADVANCED_RESTRICTION", "KNOX_PHONE_RESTRICTION", "KNOX_CUSTOM_SETTING");
    }

    /**
     * Wi-Fi protection goes into the Settings app's restrictions. On a Knox version before the multi-SIM policy, a
     * dual physical SIM device turned to one SIM keeps the SIM-state receiver on until the restriction is lifted.
     */
    @Test
    public void wipsAndDualSimAppliedThenLifted() throws Exception {
        // These two system properties set the Knox API level and the multi-SIM mode the applier
        // reads. The receiver state asserted below depends on both.
        SystemProperties.set("knox.api_level", "37");
        SystemProperties.set("persist.radio.multisim.config", "dsds");
        Context context = DeviceState.getContext();
        // The receiver's enabled state in the package manager is the only visible effect of the
        // dual SIM setting.
        ComponentName simReceiver = new ComponentName(context, SimStateChangedReceiver.class);
        apply("""
                "doPolicies": {"doPoliciesIsControlled": true, "doAdvancedRestrictions": {"doAdvancedRestrictionsIsControlled": true,
                  "doAdvancedRestrictionWIPS": {"doAdvancedRestrictionWIPSIsControlled": true,
                    "doAdvancedRestrictionWIPSEnforcement": "ON", "doAdvancedRestrictionWIPSAdvanceProtection": "OFF"},
                  "doAdvancedRestrictionsDualSim": false}}""");
        // WIPS values arrive as strings in the "MobileWIPS" bundle: "ON" becomes "1" and "OFF"
        // becomes "0". The report shows them as "On" and "Off".
        Bundle wips = settings().getBundle("MobileWIPS");
        assertEquals("1", wips.getString("wips_enforcement"));
        assertEquals("0", wips.getString("wips_advanced_protection"));
        // Setting doAdvancedRestrictionsDualSim to false on this dual SIM setup turns the receiver
        // on.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(simReceiver));
        assertApplied(CATEGORY, "doAdvancedRestrictionWIPSEnforcement", "On");
        assertApplied(CATEGORY, "doAdvancedRestrictionWIPSAdvanceProtection", "Off");
        assertApplied(CATEGORY, "doAdvancedRestrictionsDualSim", false);

        // Once the restriction section is gone, the whole MobileWIPS bundle is removed, not just
        // emptied, and the receiver is disabled again.
        apply("\"doPolicies\": {\"doPoliciesIsControlled\": true}");
        assertNull(settings().getBundle("MobileWIPS"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(simReceiver));
        assertRemoved(CATEGORY, "doAdvancedRestrictionWIPSEnforcement");
        assertRemoved(CATEGORY, "doAdvancedRestrictionsDualSim");
    }

    /** No physical SIM is refused on a device without eSIM: the SIM policy is not sent. */
    @Test
    public void noPhysicalSimRefusedWithoutEsim() throws Exception {
        // A physical SIM control of "0" with no eSIM on the device is the combination refused
        // here.
        apply("""
                "doPolicies": {"doPoliciesIsControlled": true, "doAdvancedRestrictions": {"doAdvancedRestrictionsIsControlled": true,
                  "doAdvancedRestrictionsSimManagementOperation": {"doAdvancedRestrictionsPhysicalSimControl": "0"}}}""");
        // No setMultiSimPolicy call was recorded, so nothing reached the restriction policy.
        assertFalse(EnterpriseDeviceManager.getInstance(DeviceState.getContext()).getRestrictionPolicy().values.containsKey("setMultiSimPolicy"));
        KeyReport report = keyReport(CATEGORY, "doAdvancedRestrictionsPhysicalSimControl");
        // The refusal is reported as "[90010] " followed by the
        // device_not_support_esim_and_physical_sim_set_to_zero text. The first argument makes a
        // failure print the actual message.
        assertTrue(report.getMessage(), report.getMessage().startsWith("[90010] ")
                && report.getMessage().endsWith(text(R.string.device_not_support_esim_and_physical_sim_set_to_zero)));
    }

    /** In a work profile, the missing-permission line of a run without the owner permissions goes once they are granted. */
    @Test
    @Config(shadows = ConsoleDevice.ProfileOwner.class)
    public void workProfileMissingPermissionCleared() throws Exception {
        // start with no names, so the first apply runs without the three Knox permissions.
        PolicyUpdates.start();
        String policies = """
                "poPolicies": {"poPoliciesIsControlled": true, "poAdvancedRestrictions": {"poAdvancedRestrictionsIsControlled": true,
                  "poAdvancedRestrictionsRemoteControl": false}}""";
        apply(policies);
        // The missing permissions are reported against the section key poAdvancedRestrictions,
        // with a false status.
        assertFalse(keyReport(CATEGORY, "poAdvancedRestrictions").getPolicyStatus());

        // Grants the permissions under their full names, which is the same set setUp names in
        // short form.
        ConsoleDevice.grantAgentPermissions(DeviceState.getContext(), "com.samsung.android.knox.permission.KNOX_ADVANCED_RESTRICTION",
                "com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION", "com.samsung.android.knox.permission.KNOX_CUSTOM_SETTING");
        // The same configuration text is applied again, so the only thing that changed is the
        // granted permissions.
        apply(policies);
        // The section's key report is removed outright rather than flipped to success, while the
        // individual key now reports as applied.
        assertNull(ReportManager.getInstance().getReportWithCategory(CATEGORY).getKeyReport("poAdvancedRestrictions"));
        assertApplied(CATEGORY, "poAdvancedRestrictionsRemoteControl", false);
    }

    /**
     * Application restrictions of the Settings package for user 0. This is where the WIPS bundle
     * is written.
     */
    private static Bundle settings() {
        return ApplicationRestrictionsManager.getInstance(DeviceState.getContext()).getApplicationRestrictions("com.android.settings", 0);
    }
}
