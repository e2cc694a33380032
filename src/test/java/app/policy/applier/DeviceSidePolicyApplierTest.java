/*
 * Checks that call and message restrictions reach the device's phone restriction policy and the
 * report under one category. Both tests send the same CALL_AND_MESSAGE configuration. What differs
 * is the permission handed to PolicyUpdates.start in each test, which decides whether anything is
 * applied. Results are read from the values map that the phone restriction policy records, keyed
 * by call name.
 */
package app.policy.applier;

import static kpu.owner.PolicyUpdates.apply;
import static kpu.owner.PolicyUpdates.assertApplied;
import static kpu.owner.PolicyUpdates.assertRejected;
import static kpu.owner.PolicyUpdates.assertRemoved;
import static kpu.owner.PolicyUpdates.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.kpu.util.DeviceState;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.R;

import java.util.Map;

import kpu.owner.PolicyUpdates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Call and message restrictions (DeviceSidePolicyApplier with CallMsgRestrictionAction) through PolicyManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class DeviceSidePolicyApplierTest {
    private static final String CATEGORY = "CALL_MSG_CATEGORY";
    /**
     * Incoming block pattern, outgoing call exception, outgoing SMS block, disclaimer text and RCS
     * off. Each one maps to a separate recorded call below.
     */
    private static final String CALL_AND_MESSAGE = """
            "doPolicies": {"doPoliciesIsControlled": true, "doCallAndMsgControls": {"doMsgIsControlled": true,
              "doCallControls": {"doBlockIncomingCallRestriction": "^900.*", "doBlockOutgoingCallException": "112"},
              "doMsgControls": {"doBlockOutgoingSMSRestriction": ".*"},
              "doMsgDisclaimer": "Sent from a work phone", "doMsgAllowRCS": false}}""";

    /**
     * Values recorded by the phone restriction policy. Each key is the name of the call that set
     * it.
     */
    private static Map<String, Object> device() {
        return EnterpriseDeviceManager.getInstance(DeviceState.getContext()).getPhoneRestrictionPolicy().values;
    }

    /** Patterns, disclaimer and RCS reach the device; the report masks the patterns and the text. */
    @Test
    public void appliedThenRemoved() throws Exception {
        // Only the phone restriction permission, which is the one this area needs.
        PolicyUpdates.start("KNOX_PHONE_RESTRICTION");
        apply(CALL_AND_MESSAGE);
        assertEquals("^900.*", device().get("addIncomingCallRestriction"));
        assertEquals("112", device().get("addOutgoingCallExceptionPattern"));
        assertEquals(".*", device().get("addOutgoingSmsRestriction"));
        assertEquals("Sent from a work phone", device().get("setDisclaimerText"));
        // RCS is recorded under the key "setRCSEnabled1/0" exactly as spelled.
        assertEquals(false, device().get("setRCSEnabled1/0"));
        // Patterns and the disclaimer appear in the report as "****", whatever their length. The
        // RCS flag is shown as is.
        assertApplied(CATEGORY, "doBlockIncomingCallRestriction", "****");
        assertApplied(CATEGORY, "doBlockOutgoingSMSRestriction", "****");
        assertApplied(CATEGORY, "doMsgDisclaimer", "****");
        assertApplied(CATEGORY, "doMsgAllowRCS", false);

        // Lifting the section deletes the pattern and disclaimer entries, and turns RCS back on
        // with true rather than deleting it.
        apply("\"doPolicies\": {\"doPoliciesIsControlled\": true}");
        assertNull(device().get("addIncomingCallRestriction"));
        assertNull(device().get("addOutgoingCallExceptionPattern"));
        assertNull(device().get("addOutgoingSmsRestriction"));
        assertNull(device().get("setDisclaimerText"));
        assertEquals(true, device().get("setRCSEnabled1/0"));
        assertRemoved(CATEGORY, "doBlockIncomingCallRestriction");
        assertRemoved(CATEGORY, "doMsgDisclaimer");
        assertRemoved(CATEGORY, "doMsgAllowRCS");
    }

    /** Without the phone restriction permission the agent was granted, nothing is set and the area reports it. */
    @Test
    public void refusedWithoutPermission() throws Exception {
        // A permission other than the phone restriction one, so this area has nothing it may use.
        PolicyUpdates.start("KNOX_RESTRICTION_MGMT");
        apply(CALL_AND_MESSAGE);
        // The phone restriction policy recorded no call at all, not even for the RCS flag.
        assertTrue(device().isEmpty());
        // The refusal is filed once against the section key doCallAndMsgControls with code 13009.
        // The message names the full missing permission.
        assertRejected(CATEGORY, "doCallAndMsgControls", 13009,
                text(R.string.error_missing_permission_key, "com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION"));
    }
}
