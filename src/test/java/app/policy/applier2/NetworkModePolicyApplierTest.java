/*
 * Checks the device-owner network mode key, which sets the preferred network type bitmask through
 * TelephonyManager. The Telephony shadow stores whatever bitmask it receives in a static field, so
 * each test can read it back directly. setUp resets that field before every test. device() sets
 * the model and sales code properties and reinitialises DeviceState to read them, and it must run
 * before apply. The three tests cover a valid bitmask and its removal, a zero bitmask, and a model
 * the key does not apply to.
 */
package app.policy.applier2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import app.kpu.util.DeviceState;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;

import kpu.owner.PolicyUpdates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The preferred network type set from a console configuration through PolicyManager, on the models that allow it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ConsoleDevice.DeviceOwner.class, NetworkModePolicyApplierTest.Telephony.class})
public class NetworkModePolicyApplierTest {

    /** The device's telephony: keeps the preferred network type bitmask it is set to. */
    @Implements(TelephonyManager.class)
    public static class Telephony extends ShadowTelephonyManager {
        /**
         * Static, so it lives across tests in the same process. setUp sets it back to 0 before
         * each one.
         */
        static long bitmask;

        @Implementation
        protected boolean setPreferredNetworkTypeBitmask(long networkTypeBitmask) {
            // Stores the bitmask as given and always reports success. Refusals therefore come from
            // the applier, not from telephony.
            bitmask = networkTypeBitmask;
            return true;
        }

        /**
         * Returns the stored bitmask, 0 until a set call.
         */
        @Implementation
        protected long getPreferredNetworkTypeBitmask() {
            return bitmask;
        }
    }

    @Before
    public void setUp() throws Exception {
        PolicyUpdates.start();
        // Zero is the starting value the otherModel and networkTypeZero tests compare against.
        Telephony.bitmask = 0;
    }

    @Test
    public void networkType() throws Exception {
        // This model, with the sales code set in device(), is the case where the key is applied.
        device("SM-G991U");
        apply("\"doDevControls\": {\"doDevControlsNetworkMode\": {\"doDevControlsNetworkModeIsControlled\": true,"
                + " \"doDevControlsNetworkModeType\": \"266240\"}}");
        // The string "266240" from the configuration reaches TelephonyManager as the same number.
        assertEquals(266240, Telephony.bitmask);
        KeyReport report = key();
        // A success report starts with "Applied " and, for 266240, ends with the label "LTE only".
        assertTrue(report.getMessage(), report.getPolicyStatus() && report.getMessage().startsWith("Applied ")
                && report.getMessage().endsWith("LTE only"));

        // An empty device-owner part drops the key. Its report is then a successful "Removed "
        // entry rather than an error.
        apply("");
        report = key();
        assertTrue(report.getMessage(), report.getPolicyStatus() && report.getMessage().startsWith("Removed "));
    }

    @Test
    public void networkTypeZero() throws Exception {
        device("SM-G991U");
        apply("\"doDevControls\": {\"doDevControlsNetworkMode\": {\"doDevControlsNetworkModeIsControlled\": true,"
                + " \"doDevControlsNetworkModeType\": \"0\"}}");
        // The bitmask reads 0 whether or not a set call was made, so only the report shows the
        // value was refused.
        assertEquals(0, Telephony.bitmask);
        KeyReport report = key();
        assertFalse(report.getPolicyStatus());
        // The refusal is reported as "[21000] " with the text ERROR_INVALID_INPUT at the end.
        assertTrue(report.getMessage(), report.getMessage().startsWith("[21000] ") && report.getMessage().endsWith(" ERROR_INVALID_INPUT"));
    }

    @Test
    public void otherModel() throws Exception {
        // Same sales code but a different model string, which is not one of the models the key
        // applies to.
        device("SM-G991B");
        apply("\"doDevControls\": {\"doDevControlsNetworkMode\": {\"doDevControlsNetworkModeIsControlled\": true,"
                + " \"doDevControlsNetworkModeType\": \"266240\"}}");
        // The set call never happened, so the bitmask keeps its reset value.
        assertEquals(0, Telephony.bitmask);
        KeyReport report = key();
        // Skipping the key on this model counts as a successful status, yet the message carries
        // the "[90010] " prefix.
        assertTrue(report.getMessage(), report.getPolicyStatus() && report.getMessage().startsWith("[90010] "));
    }

    /** A T-Mobile device of the given model, as its system properties tell. */
    private static void device(String model) {
        SystemProperties.set("ro.product.model", model);
        SystemProperties.set("ro.csc.sales_code", "TMB");
        // Runs after the properties are set, so DeviceState picks up the model and sales code just
        // written.
        DeviceState.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    /** Sends a configuration with these device-owner policies and applies it. */
    private static void apply(String doPolicies) throws Exception {
        // The device-owner text goes in as the first argument. The second argument is passed empty
        // in every test here.
        PolicyUpdates.apply(doPolicies, "");
    }

    private static KeyReport key() {
        // The report of the type key under NETWORK_MODE_CATEGORY. All three tests inspect this one
        // entry.
        return ReportManager.getInstance().getReportWithCategory("NETWORK_MODE_CATEGORY").getKeyReport("doDevControlsNetworkModeType");
    }
}
