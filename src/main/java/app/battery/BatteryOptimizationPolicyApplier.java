/*
 * Applies the battery optimization shutdown-timer policy for the owner. applyValues pulls the
 * battery sub-policy out of the current and previous owner policies into the public fields, builds
 * the decisions from them and drops the bare key from the report. applyPolicy then reads the
 * operation for the single controlled key and starts or stops the shutdown timer through
 * BatteryOptimizationPolicyMDMUtils, recording the outcome in the category report. applyValues
 * must run before applyPolicy, because APPLY reads currentPolicy, which only applyValues sets.
 */
package app.battery;

import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.BatteryOptimizationPolicy;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants.OPERATION;
import com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE;

import java.util.Collections;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy2.BasePolicyApplier;

public final class BatteryOptimizationPolicyApplier extends BasePolicyApplier {
    private static final String TAG = "BatteryOptimizationPolicyApplier";

    public BatteryOptimizationPolicy currentPolicy = null;
    public BatteryOptimizationPolicy previousPolicy = null;

    public BatteryOptimizationPolicyApplier() {
        categoryName = "BATTERY_OPTIMIZATION_POLICY_CATEGORY";
        initializeReport();
        ownerPermissions.add("com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM");
    }

    @Override
    public final void setTargetMode(POLICY_TARGET_MODE targetMode) {
        super.setTargetMode(targetMode);
        // The device key list holds one key, the controlled flag, and the same key is added to
        // apiList.
        deviceKeys = new String[]{"doDevControlBatteryOptimizationIsControlled"};
        Collections.addAll(apiList, deviceKeys);
    }

    @Override
    public final void applyValues(Object current, Object previous) {
        KpuLog.logInfo(TAG, "@setPolicyData", false);
        // Both fields are cleared first, so a null argument leaves null rather than the sub-policy
        // from an earlier call.
        currentPolicy = null;
        previousPolicy = null;
        if (current != null) {
            currentPolicy = ((BaseOwnerPolicy) current).getBatteryOptimizationPolicy();
        }
        if (previous != null) {
            previousPolicy = ((BaseOwnerPolicy) previous).getBatteryOptimizationPolicy();
        }

        // applyPolicy later reads its operation for doDevControlBatteryOptimizationIsControlled
        // from decisionMap, after this mapping step has run.
        generateDecisionMapping(currentPolicy, previousPolicy, categoryReport);
        // The bare doDevControlBatteryOptimization key is taken out of the report, and the report
        // is saved here only when that key was present.
        if (categoryReport.getKeyReport("doDevControlBatteryOptimization") != null) {
            categoryReport.removeKeyFromReport("doDevControlBatteryOptimization");
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
        KpuLog.logInfo(TAG, "@setPolicyData - set", false);
    }

    @Override
    public final void applyPolicy() {
        KpuLog.logInfo(TAG, "@apply", false);
        // Without the custom-system permission, the denial is reported under the bare key and the
        // method returns early, so the decision map is never read and the report is not saved at
        // the end.
        if (!checkOwnerPermissions()) {
            reportPermissionDenied("doDevControlBatteryOptimization",
                    "com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM");
            return;
        }
        OPERATION op = (OPERATION) decisionMap.get("doDevControlBatteryOptimizationIsControlled");
        KnoxUtils.logOperation(TAG, "applyBatteryOptimizationPolicy", op);

        switch (op) {
            case APPLY:
                // The timer is in seconds, and 600 is the minimum. For example, 599 is reported as
                // failure 34002 carrying 599, while 600 goes on to start the timer.
                int timerValue = currentPolicy.getShutDownTimerLength();
                if (timerValue < 600) {
                    KpuLog.infoAndWrite(TAG, "applyBatteryOptimizationPolicy",
                            "failed: shutdown timer length less than 600 seconds");
                    reportFailureWithValue("doDevControlBatteryOptimizationIsControlled", 34002,
                            DeviceState.getContext().getResources()
                                    .getString(R.string.battery_opt_shutdown_time_less_than_ten_minutes),
                            timerValue);
                    break;
                }


                // handleShutdownEvent returns true once the service start request is sent without
                // throwing. Success here means the request went out, not that the timer is
                // confirmed running.
                boolean status = BatteryOptimizationPolicyMDMUtils.handleShutdownEvent(
                        BatteryOptimizationPolicy.ShutdownEvent.OPEN_SHUT_DOWN,
                        timerValue);
                KpuLog.infoAndWrite(TAG, "applyBatteryOptimizationPolicy",
                        String.valueOf(status));
                if (status) {
                    reportSuccess("doDevControlBatteryOptimizationIsControlled",
                            null, timerValue);
                } else {
                    reportFailureWithValue("doDevControlBatteryOptimizationIsControlled",
                            22000, null, timerValue);
                }
                break;
            case IDLE:
                // IDLE makes no device change and only refreshes the existing report entry for the
                // key.
                refreshKeyReport("doDevControlBatteryOptimizationIsControlled");
                break;
            case REVOKE:
                // Revoking sends the close event with a timer of 0, since no length is needed to
                // stop it.
                if (BatteryOptimizationPolicyMDMUtils.handleShutdownEvent(
                        BatteryOptimizationPolicy.ShutdownEvent.CLOSE_SHUT_DOWN,
                        0)) {
                    reportRevokeSuccess("doDevControlBatteryOptimizationIsControlled",
                            null);
                } else {
                    reportRevokeFailure("doDevControlBatteryOptimizationIsControlled",
                            22000, null);
                }
                break;
        }
        // Every switch path reaches this save, including the too-short timer case. The status
        // passed here is the inherited field, not the local boolean from the APPLY case, which is
        // out of scope at this point.
        ReportManager.getInstance().saveReportWithCategory(categoryName,
                categoryReport, status);
    }
}
