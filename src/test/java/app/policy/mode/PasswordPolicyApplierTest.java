/*
 * Checks that password policy keys reach two device policies: the base password policy for the
 * standard values and the Knox password policy for the extended ones. It also checks that the
 * report shows each key under the password category. One test applies and then lifts a valid set
 * of values. The other shows two value checks that keep a key off the device: a length without a
 * quality, and a negative count. The admin() and knox() helpers read each policy's recorded
 * values, keyed by call name.
 */
package app.policy.mode;

import static kpu.owner.PolicyUpdates.apply;
import static kpu.owner.PolicyUpdates.assertApplied;
import static kpu.owner.PolicyUpdates.assertRejected;
import static kpu.owner.PolicyUpdates.assertRemoved;
import static kpu.owner.PolicyUpdates.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.kpu.util.DeviceState;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.R;

import java.util.Map;

import kpu.owner.PolicyUpdates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The password policy (PasswordPolicyApplier with SecurityPolicyMdm) through PolicyManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class PasswordPolicyApplierTest {
    private static final String CATEGORY = "PASSWORD_CATEGORY";

    @Before
    public void setUp() throws Exception {
        // Only the security permission, enough for both password policies.
        PolicyUpdates.start("KNOX_SECURITY");
    }

    /**
     * The base password policy's values: quality, minimum length and the failed-attempts wipe
     * count.
     */
    private static Map<String, Object> admin() {
        return EnterpriseDeviceManager.getInstance(DeviceState.getContext()).getBasePasswordPolicy().values;
    }

    /**
     * The Knox password policy's values, such as the numeric sequence length and the
     * device-disable count.
     */
    private static Map<String, Object> knox() {
        return EnterpriseDeviceManager.getInstance(DeviceState.getContext()).getPasswordPolicy().values;
    }

    @Test
    public void appliedThenRemoved() throws Exception {
        apply("""
                "doPolicies": {"doPoliciesIsControlled": true, "doPasswordPolicy": {"doPasswordIsControlled": true,
                  "doPasswordRestriction": {"doPasswordQualityDefinition": "131072", "doPasswordMinLength": 6,
                    "doPasswordMaxFailedAttemptToWipeData": 10, "doPasswordMaxNumericSequenceLength": 3}}}""");
        // The quality arrives as the string "131072" and is set as the integer 131072. The report
        // labels it "Numeric".
        assertEquals(131072, admin().get("setPasswordQuality"));
        assertEquals(6, admin().get("setPasswordMinimumLength"));
        assertEquals(10, admin().get("setMaximumFailedPasswordsForWipe"));
        // The numeric sequence limit goes to the Knox policy, not the base one.
        assertEquals(3, knox().get("setMaximumNumericSequenceLength"));
        assertApplied(CATEGORY, "doPasswordQualityDefinition", "Numeric");
        assertApplied(CATEGORY, "doPasswordMinLength", 6);
        assertApplied(CATEGORY, "doPasswordMaxFailedAttemptToWipeData", 10);

        // Lifting sets quality, the wipe count and the sequence length back to 0 instead of
        // removing them.
        apply("\"doPolicies\": {\"doPoliciesIsControlled\": true}");
        assertEquals(0, admin().get("setPasswordQuality"));
        assertEquals(0, admin().get("setMaximumFailedPasswordsForWipe"));
        assertEquals(0, knox().get("setMaximumNumericSequenceLength"));
        assertRemoved(CATEGORY, "doPasswordQualityDefinition");
        assertRemoved(CATEGORY, "doPasswordMinLength");
        assertRemoved(CATEGORY, "doPasswordMaxNumericSequenceLength");
    }

    /** A negative count, and a minimum length without a password quality that takes one, are not set. */
    @Test
    public void invalidValuesRejected() throws Exception {
        apply("""
                "doPolicies": {"doPoliciesIsControlled": true, "doPasswordPolicy": {"doPasswordIsControlled": true,
                  "doPasswordRestriction": {"doPasswordMinLength": 6, "doPasswordMaxFailedAttemptToDisableDevice": -1}}}""");
        // The minimum length needs a password quality that takes a length. With no quality given,
        // it is not set.
        assertFalse(admin().containsKey("setPasswordMinimumLength"));
        // The negative count is not passed on to the Knox policy.
        assertFalse(knox().containsKey("setMaximumFailedPasswordsForDeviceDisable"));
        // Rejected with code 43000 and the error_invalid_password_quality text.
        assertRejected(CATEGORY, "doPasswordMinLength", 43000, text(R.string.error_invalid_password_quality));
        // Rejected with code 31001. The message ends with the rejected value, as in ": -1".
        assertRejected(CATEGORY, "doPasswordMaxFailedAttemptToDisableDevice", 31001, ": -1");
    }
}
