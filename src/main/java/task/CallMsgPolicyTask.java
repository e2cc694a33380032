package task;

import android.text.TextUtils;

import app.policy2.KnoxMdmBase;

/**
 * One call or message restriction slot. Subclasses pick the slot and make the device calls; apply
 * first clears what policyToReset set in the slot, then adds the value policyToApply holds for it.
 * Results use the subclass codes, 0 meaning success.
 */
public abstract class CallMsgPolicyTask {
    public final KnoxMdmBase mdmUtils;
    public final Object policyToApply;
    public final Object policyToReset;

    public CallMsgPolicyTask(KnoxMdmBase mdmUtils, Object policyToApply, Object policyToReset) {
        this.mdmUtils = mdmUtils;
        this.policyToApply = policyToApply;
        this.policyToReset = policyToReset;
    }

    public abstract String getSettingValue();

    public abstract int clearIfPresent();

    public abstract int addEntry(String entry);

    public abstract int removeEntry();

    /**
     * An empty value only clears the slot. A failed clear returns its code and adds nothing.
     */
    public final int apply() {
        int result = clearIfPresent();
        if (result != 0) {
            return result;
        }
        String value = getSettingValue();
        return TextUtils.isEmpty(value) ? 0 : addEntry(value);
    }
}
