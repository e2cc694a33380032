/*
 * Holds a Knox PhoneRestrictionPolicy chosen once at construction from one of two managers
 * inherited from KnoxMdmBase. CallMsgRestrictionAction casts its mdmUtils to this type and calls
 * add and remove methods on phoneRestriction.
 */
package app.policy.applier;

import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;

import app.policy2.KnoxMdmBase;

import java.util.HashMap;

public final class PhoneRestrictionPolicyHolder extends KnoxMdmBase {

    public final PhoneRestrictionPolicy phoneRestriction;

    static {
        // Names of the policy result codes; the table is built but never read.
        HashMap<Integer, String> errorCodeTable = new HashMap<>();
        errorCodeTable.put(0, "ERROR_NONE");
        errorCodeTable.put(-1, "ERROR_INVALID_INPUT");
        errorCodeTable.put(-2, "ERROR_UNKNOWN");
        errorCodeTable.put(-3, "ERROR_NOT_SUPPORTED");
        errorCodeTable.put(-37, "ERROR_INVALID_PERMISSION");
        errorCodeTable.put(-57, "ERROR_FAIL");
    }

    public PhoneRestrictionPolicyHolder(KPUConstants.POLICY_TARGET_MODE targetMode) {
        // The choice rests on enum declaration order: ordinal 2 uses parentDeviceManager and every
        // other mode uses deviceManager, so reordering POLICY_TARGET_MODE constants changes which
        // policy object is used.
        switch (targetMode.ordinal()) {
            case 2:
                phoneRestriction = parentDeviceManager.getPhoneRestrictionPolicy();
                return;
            default:
                phoneRestriction = deviceManager.getPhoneRestrictionPolicy();
                return;
        }
    }
}
