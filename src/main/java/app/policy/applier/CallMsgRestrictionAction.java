/*
 * Applies or clears one of eight call and SMS control strings from a CallMsgPolicy on a Knox
 * PhoneRestrictionPolicy, with settingIndex picking the slot. getSettingValue reads the slot from
 * policyToApply. addEntry sends a string to the device policy held by the
 * PhoneRestrictionPolicyHolder passed as mdmUtils, and removeEntry clears that slot there.
 * clearIfPresent calls removeEntry only when policyToReset has a non-empty value in the same slot.
 * All four methods switch on the same index mapping, so a change to the mapping must be made in
 * each of them. addEntry and removeEntry catch every Throwable and report integer result codes
 * instead.
 */
package app.policy.applier;

import android.text.TextUtils;

import app.kpu.util.KpuLog;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.CallMsgPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import task.CallMsgPolicyTask;

public final class CallMsgRestrictionAction extends CallMsgPolicyTask {

    /**
     * Tag for every log line written by addEntry and removeEntry.
     */
    private static final String LOG_TAG = "PhoneRestrictionPolicyMDMUtils";

    /**
     * Slot selector shared by all four methods: 0 incoming call exception, 1 incoming call
     * restriction, 2 incoming SMS exception, 3 incoming SMS restriction, 4 outgoing call
     * exception, 5 outgoing call restriction, 6 outgoing SMS exception. Any other value, such as 7
     * or -1, falls through to the outgoing SMS restriction.
     */
    public final int settingIndex;

    /**
     * mdmUtils and the two policies are handed to CallMsgPolicyTask, and the methods below read
     * them back through casts to PhoneRestrictionPolicyHolder and CallMsgPolicy. policyToReset may
     * be null, which clearIfPresent treats as nothing to clear.
     */
    public CallMsgRestrictionAction(PhoneRestrictionPolicyHolder mdmUtils, CallMsgPolicy policyToApply, CallMsgPolicy policyToReset, int settingIndex) {
        super(mdmUtils, policyToApply, policyToReset);
        this.settingIndex = settingIndex;
    }

    /**
     * Reads the slot's string from policyToApply without null checks, so policyToApply and the
     * selected control configuration must be non-null. The string itself may be null or empty and
     * is returned unchanged.
     */
    public final String getSettingValue() {
        switch (settingIndex) {
            case 0:
                return ((CallMsgPolicy) this.policyToApply).getIncomingCallControlConfiguration().getException();
            case 1:
                return ((CallMsgPolicy) this.policyToApply).getIncomingCallControlConfiguration().getRestriction();
            case 2:
                return ((CallMsgPolicy) this.policyToApply).getIncomingSMSControlConfiguration().getException();
            case 3:
                return ((CallMsgPolicy) this.policyToApply).getIncomingSMSControlConfiguration().getRestriction();
            case 4:
                return ((CallMsgPolicy) this.policyToApply).getOutgoingCallControlConfiguration().getException();
            case 5:
                return ((CallMsgPolicy) this.policyToApply).getOutgoingCallControlConfiguration().getRestriction();
            case 6:
                return ((CallMsgPolicy) this.policyToApply).getOutgoingSMSControlConfiguration().getException();
        }
        // Default branch for any index outside 0 to 6: the outgoing SMS restriction.
        return ((CallMsgPolicy) this.policyToApply).getOutgoingSMSControlConfiguration().getRestriction();
    }

    /**
     * Returns 0 without calling the device when policyToReset is null, when its configuration for
     * the slot is null, or when the slot's string is null or empty, since TextUtils.isEmpty covers
     * both. Otherwise it returns removeEntry's code. Example: settingIndex 3 with an incoming SMS
     * restriction of "" gives 0 and leaves the device untouched, while a restriction of "x" leads
     * to removeIncomingSmsRestriction.
     */
    public final int clearIfPresent() {
        switch (settingIndex) {
            case 0:
                // The || chain is checked left to right, so a null policyToReset or configuration
                // short-circuits before getException is called on it.
                return (this.policyToReset == null || ((CallMsgPolicy) this.policyToReset).getIncomingCallControlConfiguration() == null || TextUtils.isEmpty(((CallMsgPolicy) this.policyToReset).getIncomingCallControlConfiguration().getException())) ? 0 : removeEntry();
            case 1:
                return (this.policyToReset == null || ((CallMsgPolicy) this.policyToReset).getIncomingCallControlConfiguration() == null || TextUtils.isEmpty(((CallMsgPolicy) this.policyToReset).getIncomingCallControlConfiguration().getRestriction())) ? 0 : removeEntry();
            case 2:
                return (this.policyToReset == null || ((CallMsgPolicy) this.policyToReset).getIncomingSMSControlConfiguration() == null || TextUtils.isEmpty(((CallMsgPolicy) this.policyToReset).getIncomingSMSControlConfiguration().getException())) ? 0 : removeEntry();
            case 3:
                return (this.policyToReset == null || ((CallMsgPolicy) this.policyToReset).getIncomingSMSControlConfiguration() == null || TextUtils.isEmpty(((CallMsgPolicy) this.policyToReset).getIncomingSMSControlConfiguration().getRestriction())) ? 0 : removeEntry();
            case 4:
                return (this.policyToReset == null || ((CallMsgPolicy) this.policyToReset).getOutgoingCallControlConfiguration() == null || TextUtils.isEmpty(((CallMsgPolicy) this.policyToReset).getOutgoingCallControlConfiguration().getException())) ? 0 : removeEntry();
            case 5:
                return (this.policyToReset == null || ((CallMsgPolicy) this.policyToReset).getOutgoingCallControlConfiguration() == null || TextUtils.isEmpty(((CallMsgPolicy) this.policyToReset).getOutgoingCallControlConfiguration().getRestriction())) ? 0 : removeEntry();
            case 6:
                return (this.policyToReset == null || ((CallMsgPolicy) this.policyToReset).getOutgoingSMSControlConfiguration() == null || TextUtils.isEmpty(((CallMsgPolicy) this.policyToReset).getOutgoingSMSControlConfiguration().getException())) ? 0 : removeEntry();
        }
        // Index 7 and any other unmatched value check the outgoing SMS restriction, mirroring
        // getSettingValue.
        return (this.policyToReset == null || ((CallMsgPolicy) this.policyToReset).getOutgoingSMSControlConfiguration() == null || TextUtils.isEmpty(((CallMsgPolicy) this.policyToReset).getOutgoingSMSControlConfiguration().getRestriction())) ? 0 : removeEntry();
    }

    // Result codes: 0 success, -37 missing permission, -3 not supported (restrictions only), -2 any other failure.
    public final int addEntry(String entry) {
        // The cast requires mdmUtils to be a PhoneRestrictionPolicyHolder, and its
        // phoneRestriction is used by whichever branch runs. Only the restriction slots (1, 3, 5
        // and the default) catch UnsupportedOperationException and map it to -3. In the
        // exception-pattern slots, that exception falls to the Throwable handler and yields -2.
        PhoneRestrictionPolicy restriction = ((PhoneRestrictionPolicyHolder) this.mdmUtils).phoneRestriction;
        switch (settingIndex) {
            case 0:
                try {
                    // A false return skips every handler and reaches the -2 below, the same code
                    // an unexpected exception produces.
                    if (restriction.addIncomingCallExceptionPattern(entry)) {
                        return 0;
                    }
                } catch (SecurityException e) {
                    // SecurityException is caught ahead of Throwable, so a permission failure gets
                    // its own code -37 instead of -2.
                    androidx.activity.b_2.logErrorMessage(e, new StringBuilder("SecurityException: "), LOG_TAG);
                    return -37;
                } catch (Throwable e) {
                    androidx.activity.b_2.logException(e, LOG_TAG);
                }
                // Shared failure exit for this slot, reached after a false return or after a
                // non-security Throwable was logged.
                return -2;
            case 1:
                try {
                    if (restriction.addIncomingCallRestriction(entry)) {
                        return 0;
                    }
                } catch (SecurityException e) {
                    androidx.activity.b_2.logErrorMessage(e, new StringBuilder("SecurityException: "), LOG_TAG);
                    return -37;
                } catch (UnsupportedOperationException e) {
                    // The unsupported case logs only the exception message and returns -3, so
                    // callers can tell it apart from a generic failure.
                    KpuLog.log(LOG_TAG, e.getMessage());
                    return -3;
                } catch (Throwable e) {
                    androidx.activity.b_2.logException(e, LOG_TAG);
                }
                return -2;
            case 2:
                try {
                    if (restriction.addIncomingSmsExceptionPattern(entry)) {
                        return 0;
                    }
                } catch (SecurityException e) {
                    androidx.activity.b_2.logErrorMessage(e, new StringBuilder("SecurityException: "), LOG_TAG);
                    return -37;
                } catch (Throwable e) {
                    androidx.activity.b_2.logException(e, LOG_TAG);
                }
                return -2;
            case 3:
                try {
                    if (restriction.addIncomingSmsRestriction(entry)) {
                        return 0;
                    }
                } catch (SecurityException e) {
                    androidx.activity.b_2.logErrorMessage(e, new StringBuilder("SecurityException: "), LOG_TAG);
                    return -37;
                } catch (UnsupportedOperationException e) {
                    KpuLog.log(LOG_TAG, e.getMessage());
                    return -3;
                } catch (Throwable e) {
                    androidx.activity.b_2.logException(e, LOG_TAG);
                }
                return -2;
            case 4:
                try {
                    if (restriction.addOutgoingCallExceptionPattern(entry)) {
                        return 0;
                    }
                } catch (SecurityException e) {
                    androidx.activity.b_2.logErrorMessage(e, new StringBuilder("SecurityException: "), LOG_TAG);
                    return -37;
                } catch (Throwable e) {
                    androidx.activity.b_2.logException(e, LOG_TAG);
                }
                return -2;
            case 5:
                try {
                    if (restriction.addOutgoingCallRestriction(entry)) {
                        return 0;
                    }
                } catch (SecurityException e) {
                    androidx.activity.b_2.logErrorMessage(e, new StringBuilder("SecurityException: "), LOG_TAG);
                    return -37;
                } catch (UnsupportedOperationException e) {
                    KpuLog.log(LOG_TAG, e.getMessage());
                    return -3;
                } catch (Throwable e) {
                    androidx.activity.b_2.logException(e, LOG_TAG);
                }
                return -2;
            case 6:
                try {
                    if (restriction.addOutgoingSmsExceptionPattern(entry)) {
                        return 0;
                    }
                } catch (SecurityException e) {
                    androidx.activity.b_2.logErrorMessage(e, new StringBuilder("SecurityException: "), LOG_TAG);
                    return -37;
                } catch (Throwable e) {
                    androidx.activity.b_2.logException(e, LOG_TAG);
                }
                return -2;
        }
        // Default branch, reached for index 7 or any value outside 0 to 6: adds an outgoing SMS
        // restriction.
        try {
            if (restriction.addOutgoingSmsRestriction(entry)) {
                return 0;
            }
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorMessage(e, new StringBuilder("SecurityException: "), LOG_TAG);
            return -37;
        } catch (UnsupportedOperationException e) {
            KpuLog.log(LOG_TAG, e.getMessage());
            return -3;
        } catch (Throwable e) {
            androidx.activity.b_2.logException(e, LOG_TAG);
        }
        return -2;
    }

    /**
     * Clears the slot selected by settingIndex on the device. The Knox remove calls take no
     * argument, so no single entry is targeted. Result codes and catch structure match addEntry,
     * including -3 only for restriction slots. clearIfPresent is the guarded caller that skips
     * this call when policyToReset has nothing for the slot.
     */
    public final int removeEntry() {
        PhoneRestrictionPolicy restriction = ((PhoneRestrictionPolicyHolder) this.mdmUtils).phoneRestriction;
        switch (settingIndex) {
            case 0:
                try {
                    // True means the device accepted the removal; false falls through to -2.
                    if (restriction.removeIncomingCallExceptionPattern()) {
                        return 0;
                    }
                } catch (SecurityException e) {
                    androidx.activity.b_2.logErrorMessage(e, new StringBuilder("SecurityException: "), LOG_TAG);
                    return -37;
                } catch (Throwable e) {
                    androidx.activity.b_2.logException(e, LOG_TAG);
                }
                return -2;
            case 1:
                try {
                    if (restriction.removeIncomingCallRestriction()) {
                        return 0;
                    }
                } catch (SecurityException e) {
                    androidx.activity.b_2.logErrorMessage(e, new StringBuilder("SecurityException: "), LOG_TAG);
                    return -37;
                } catch (UnsupportedOperationException e) {
                    // Restriction removal can also be unsupported; the message is logged and -3
                    // returned, as in addEntry.
                    KpuLog.log(LOG_TAG, e.getMessage());
                    return -3;
                } catch (Throwable e) {
                    androidx.activity.b_2.logException(e, LOG_TAG);
                }
                return -2;
            case 2:
                try {
                    if (restriction.removeIncomingSmsExceptionPattern()) {
                        return 0;
                    }
                } catch (SecurityException e) {
                    androidx.activity.b_2.logErrorMessage(e, new StringBuilder("SecurityException: "), LOG_TAG);
                    return -37;
                } catch (Throwable e) {
                    androidx.activity.b_2.logException(e, LOG_TAG);
                }
                return -2;
            case 3:
                try {
                    if (restriction.removeIncomingSmsRestriction()) {
                        return 0;
                    }
                } catch (SecurityException e) {
                    androidx.activity.b_2.logErrorMessage(e, new StringBuilder("SecurityException: "), LOG_TAG);
                    return -37;
                } catch (UnsupportedOperationException e) {
                    KpuLog.log(LOG_TAG, e.getMessage());
                    return -3;
                } catch (Throwable e) {
                    androidx.activity.b_2.logException(e, LOG_TAG);
                }
                return -2;
            case 4:
                try {
                    if (restriction.removeOutgoingCallExceptionPattern()) {
                        return 0;
                    }
                } catch (SecurityException e) {
                    androidx.activity.b_2.logErrorMessage(e, new StringBuilder("SecurityException: "), LOG_TAG);
                    return -37;
                } catch (Throwable e) {
                    androidx.activity.b_2.logException(e, LOG_TAG);
                }
                return -2;
            case 5:
                try {
                    if (restriction.removeOutgoingCallRestriction()) {
                        return 0;
                    }
                } catch (SecurityException e) {
                    androidx.activity.b_2.logErrorMessage(e, new StringBuilder("SecurityException: "), LOG_TAG);
                    return -37;
                } catch (UnsupportedOperationException e) {
                    KpuLog.log(LOG_TAG, e.getMessage());
                    return -3;
                } catch (Throwable e) {
                    androidx.activity.b_2.logException(e, LOG_TAG);
                }
                return -2;
            case 6:
                try {
                    if (restriction.removeOutgoingSmsExceptionPattern()) {
                        return 0;
                    }
                } catch (SecurityException e) {
                    androidx.activity.b_2.logErrorMessage(e, new StringBuilder("SecurityException: "), LOG_TAG);
                    return -37;
                } catch (Throwable e) {
                    androidx.activity.b_2.logException(e, LOG_TAG);
                }
                return -2;
        }
        // Default branch for index 7 or any unmatched value: removes the outgoing SMS restriction.
        try {
            if (restriction.removeOutgoingSmsRestriction()) {
                return 0;
            }
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorMessage(e, new StringBuilder("SecurityException: "), LOG_TAG);
            return -37;
        } catch (UnsupportedOperationException e) {
            KpuLog.log(LOG_TAG, e.getMessage());
            return -3;
        } catch (Throwable e) {
            androidx.activity.b_2.logException(e, LOG_TAG);
        }
        return -2;
    }
}
