/*
 * Turns the messaging part of a device-owner policy into phone-restriction calls and per-key
 * report entries. applyValues must run first: it takes the messaging policies out of the current
 * and previous owner policies and passes them to generateDecisionMapping, and the apply steps then
 * read decisionMap key by key to choose IDLE, APPLY or REVOKE. applyPolicy creates the
 * PhoneRestrictionPolicyHolder on first use and makes device calls only when the owner permissions
 * pass and the target is a device or WPCOD target. The permission-denied path returns before the
 * category save that ends every other pass.
 */
package app.policy.applier;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.CallMsgPolicy;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.Collections;

import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy2.BasePolicyApplier;

/**
 * Applies the call and message restrictions of a device-owner policy: the incoming and outgoing
 * call and SMS patterns (restriction and exception per direction, through
 * CallMsgRestrictionAction), RCS messaging and the message disclaimer. Reported values are masked.
 */
public final class DeviceSidePolicyApplier extends BasePolicyApplier {
    /**
     * Messaging policy of the current owner policy from the last applyValues call, or null when
     * that call had none; the APPLY branches read it directly.
     */
    public CallMsgPolicy currentPolicy = null;
    /**
     * Messaging policy of the previous owner policy, handed to each CallMsgRestrictionAction so
     * that a revoke can work from what was set before.
     */
    public CallMsgPolicy previousPolicy = null;
    /**
     * Built once, on the first applyPolicy, with the target mode at that moment; later passes
     * reuse it even if setTargetMode runs again.
     */
    public PhoneRestrictionPolicyHolder mdmUtils;

    /**
     * The category name keys the saved report, and the permission added here is the one
     * checkOwnerPermissions tests before any device call.
     */
    public DeviceSidePolicyApplier() {
        super();
        categoryName = "CALL_MSG_CATEGORY";
        initializeReport();
        ownerPermissions.add("com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION");
    }

    @Override
    public final void setTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        super.setTargetMode(targetMode);
        // The four doBlock keys are the ones applyPolicy hands to applyPhoneRestriction; the last
        // two are read by applyRcsMessaging and applyDisclaimer.
        deviceKeys = new String[]{
                "doBlockIncomingCallRestriction",
                "doBlockOutgoingCallRestriction",
                "doBlockIncomingSMSRestriction",
                "doBlockOutgoingSMSRestriction",
                CallMsgPolicy.CALL_MSG_ALLOW_MSG_RCS_KEY,
                CallMsgPolicy.CALL_MSG_DISCLAIMER_TEXT_KEY,
        };
        // addAll appends to whatever apiList already holds rather than replacing it.
        Collections.addAll(apiList, deviceKeys);
    }

    @Override
    public final void applyValues(Object currentPolicy, Object previousPolicy) {
        KpuLog.logInfo("DeviceSidePolicyApplier", "@setPolicyData", false);
        // Both fields are reset first, so a null argument leaves null instead of the previous
        // pass's policy.
        this.currentPolicy = null;
        this.previousPolicy = null;
        if (currentPolicy != null) {
            // The argument must be a BaseOwnerPolicy; anything else throws ClassCastException
            // here.
            this.currentPolicy = ((BaseOwnerPolicy) currentPolicy).getMessagingPolicy();
        }
        if (previousPolicy != null) {
            this.previousPolicy = ((BaseOwnerPolicy) previousPolicy).getMessagingPolicy();
        }
        generateDecisionMapping(this.currentPolicy, this.previousPolicy, categoryReport);
        // A permission failure is reported under the group key; a fresh pass drops it.
        if (categoryReport.getKeyReport("doCallAndMsgControls") != null) {
            categoryReport.removeKeyFromReport("doCallAndMsgControls");
            // Saved at once, so the removal is stored without waiting for applyPolicy.
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
        KpuLog.logInfo("DeviceSidePolicyApplier", "@setPolicyData - set", false);
    }

    @Override
    public final void applyPolicy() {
        KpuLog.logInfo("DeviceSidePolicyApplier", "@apply", false);
        // Created before the permission check, so it exists even on a pass that is then denied.
        if (mdmUtils == null) {
            mdmUtils = new PhoneRestrictionPolicyHolder(targetMode);
        }
        // On failure the pass ends here: no device call is made and the closing save below is
        // skipped.
        if (!checkOwnerPermissions()) {
            reportPermissionDenied("doCallAndMsgControls", "com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION");
            return;
        }
        // For any other target mode all six steps are skipped, but the report is still saved
        // below.
        if (isDeviceOrWpcodTarget()) {
            // Each direction key covers two CallMsgRestrictionAction slots: exception, then restriction.
            applyPhoneRestriction("doBlockIncomingCallRestriction", 0);
            // By the same rule incoming SMS uses slots 2 and 3, outgoing calls 4 and 5, and
            // outgoing SMS 6 and 7.
            applyPhoneRestriction("doBlockIncomingSMSRestriction", 2);
            applyPhoneRestriction("doBlockOutgoingCallRestriction", 4);
            applyPhoneRestriction("doBlockOutgoingSMSRestriction", 6);
            applyRcsMessaging();
            applyDisclaimer();
        }
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Both slots are always run; the first failure decides the report. -3 (not supported) is
     * reported unsupported on apply and counts as success on revoke.
     */
    public final void applyPhoneRestriction(String key, int exceptionSlot) {
        // Every key must have an entry in decisionMap: a missing one gives null, and switching on
        // null throws NullPointerException.
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("DeviceSidePolicyApplier", key, operation);
        int result;
        switch (operation) {
            case IDLE:
                // IDLE makes no device call and only refreshes the key's report entry.
                refreshKeyReport(key);
                break;
            case APPLY:
                // Both actions are built and run before either result is looked at, so the
                // restriction slot is set even when the exception slot fails.
                result = new CallMsgRestrictionAction(mdmUtils, currentPolicy, previousPolicy, exceptionSlot).apply();
                int restrictionResult = new CallMsgRestrictionAction(mdmUtils, currentPolicy, previousPolicy, exceptionSlot + 1).apply();
                // The restriction result counts only when the exception slot returned 0. Example:
                // exception -3 with restriction 0 gives -3 and an unsupported report; exception -1
                // with restriction -3 keeps -1 and reports failure.
                if (result == 0) {
                    result = restrictionResult;
                }
                if (result == 0) {
                    // The patterns are masked as "****" in every APPLY report, success or failure.
                    reportSuccess(key, null, "****");
                } else if (result == -3) {
                    reportUnsupportedValue(key, 90010, null, "****");
                } else {
                    KpuLog.infoAndWrite("DeviceSidePolicyApplier", key, "failed : " + result);
                    reportFailureWithValue(key, 23000, null, "****");
                }
                break;
            case REVOKE:
                // A null current policy is passed so that the action clears the slot from the
                // previous policy alone.
                result = new CallMsgRestrictionAction(mdmUtils, null, previousPolicy, exceptionSlot).clearIfPresent();
                int restrictionRevokeResult = new CallMsgRestrictionAction(mdmUtils, null, previousPolicy, exceptionSlot + 1).clearIfPresent();
                // Here -3 counts as success. Example: exception -3 with restriction -1 gives -1
                // and a revoke failure; exception -1 with restriction 0 keeps -1, also a failure.
                if (result == 0 || result == -3) {
                    result = restrictionRevokeResult;
                }
                if (result == 0 || result == -3) {
                    reportRevokeSuccess(key, null);
                } else {
                    reportRevokeFailure(key, 23000, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * RCS is switched for all RCS features (1) on SIM slot 0; revoke allows it again.
     */
    public final void applyRcsMessaging() {
        String key = CallMsgPolicy.CALL_MSG_ALLOW_MSG_RCS_KEY;
        // Like the call and SMS keys, this key must be present in decisionMap or the switch throws
        // NullPointerException.
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("DeviceSidePolicyApplier", "setRCSEnabled", operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                // APPLY dereferences currentPolicy, so this branch depends on applyValues having
                // found a current messaging policy.
                boolean allowRcs = currentPolicy.isAllowRCSMessaging();
                if (setRcsEnabled(allowRcs)) {
                    // Unlike the patterns and disclaimer, the RCS flag is reported unmasked.
                    reportSuccess(key, null, allowRcs);
                } else {
                    reportFailureWithValue(key, 23000, null, allowRcs);
                }
                break;
            }
            case REVOKE:
                // Revoking turns RCS back on rather than leaving the last applied value in place.
                if (setRcsEnabled(true)) {
                    reportRevokeSuccess(key, null);
                } else {
                    reportRevokeFailure(key, 23000, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The call counts as a success only when the read-back state equals the request; any
     * Throwable, including a missing SDK method, gives false. Example: asking for false while the
     * device still reports true gives false and a failure report.
     */
    public final boolean setRcsEnabled(boolean enable) {
        try {
            mdmUtils.phoneRestriction.setRCSEnabled(1, enable, 0);
            return mdmUtils.phoneRestriction.isRCSEnabled(1, 0) == enable;
        } catch (Throwable e) {
            KpuLog.errorWithTrace("PhoneRestrictionPolicyMDMUtils", e.getMessage(), e);
            return false;
        }
    }

    /**
     * The disclaimer text is masked in the report; revoke clears it.
     */
    public final void applyDisclaimer() {
        String key = CallMsgPolicy.CALL_MSG_DISCLAIMER_TEXT_KEY;
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("DeviceSidePolicyApplier", "setDisclaimerText", operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY:
                // The disclaimer text goes to the device as the policy holds it, null or empty
                // included.
                if (setDisclaimerText(currentPolicy.getDisclaimerText())) {
                    reportSuccess(key, null, "****");
                } else {
                    reportFailureWithValue(key, 23000, null, "****");
                }
                break;
            case REVOKE:
                if (setDisclaimerText(null)) {
                    reportRevokeSuccess(key, null);
                } else {
                    reportRevokeFailure(key, 23000, null);
                }
                break;
            default:
                break;
        }
    }

    public final boolean setDisclaimerText(String text) {
        try {
            // Unlike setRcsEnabled there is no read-back: the SDK's boolean is the result.
            return mdmUtils.phoneRestriction.setDisclaimerText(text);
        } catch (Throwable e) {
            KpuLog.errorWithTrace("PhoneRestrictionPolicyMDMUtils", e.getMessage(), e);
            return false;
        }
    }
}
