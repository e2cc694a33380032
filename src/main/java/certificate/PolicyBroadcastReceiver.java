/*
 * Routes each broadcast, by the type field, to a target cast to the class that branch expects. For
 * certificate retries it advances the applier's retry counter, schedules a further retry and
 * reapplies the policy. For battery optimization it restarts or stops the service's idle shutdown
 * timer on screen events. For peripherals it records a failed service start in the peripheral
 * report and then unregisters the applier's receiver. The receiver reads and writes public fields
 * of these targets directly, so it shares their state with them.
 */
package certificate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.KPUBatteryOptimizationService;
import com.samsung.android.knox.kpu.agent.policy.ShutdownReceiver;
import com.samsung.android.knox.kpu.agent.policy.appliers.certificate.CertificateManagementRetryWorker;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.ui.UIManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.WorkHandler;

import app.kpu.util2.KnoxUtils;

import peripheral.policy.PeripheralPolicyApplier;

/**
 * One receiver class serves three roles. Type 0 handles certificate-management retries, 2 handles
 * battery-optimization screen events, and any other type reports peripheral service start
 * results.
 */
public final class PolicyBroadcastReceiver extends BroadcastReceiver {
    // Selects the behaviour of onReceive; the target's type depends on it.
    public int type;
    /**
     * Its runtime class must match what the branch for type casts to, or onReceive fails when the
     * cast runs.
     */
    public final Object target;

    public PolicyBroadcastReceiver(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * Uses type 3, which falls into the default (peripheral) branch.
     */
    public PolicyBroadcastReceiver(PeripheralPolicyApplier applier) {
        this(3, applier);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        int type = this.type;
        Object target = this.target;
        switch (type) {
            case 0:
                // The action is compared case-insensitively; any other action is ignored.
                if ("com.samsung.android.knox.kpu.intent.action.RETRY_CERTIFICATE_MANAGEMENT"
                        .equalsIgnoreCase(intent.getAction())) {
                    CertificatePolicyApplier applier = (CertificatePolicyApplier) target;
                    // Advances the counter from 0 to 1 and from 1 to 2, and leaves 2 as 2. Only
                    // the 0 to 1 step schedules another retry, and the policy is reapplied in
                    // every case: a first broadcast gives attempt 2 plus a scheduled retry, and
                    // the next gives the final attempt with no further scheduling.
                    int retryAttempt = applier.retryAttempt;
                    if (retryAttempt != 0) {
                        if (retryAttempt == 1) {
                            KpuLog.logInfo("CertificateManagementPolicyApplier",
                                    "final attempt to apply Certificate Management policy", true);
                            applier.retryAttempt = 2;
                        }
                    } else {
                        KpuLog.logInfo("CertificateManagementPolicyApplier",
                                "2nd attempt to apply Certificate Management policy", true);
                        applier.retryAttempt = 1;
                    }
                    if (applier.retryAttempt == 1) {
                        WorkHandler.getInstance();
                        KPUConstants.WORK_REQUEST request = KPUConstants.WORK_REQUEST.CERTIFICATE_MANAGEMENT_RETRY;
                        // 300000 ms delays the scheduled retry by five minutes.
                        WorkHandler.scheduleWork(300000L, request, null, CertificateManagementRetryWorker.class);
                    }
                    // The UI shows the applying state before applyPolicy runs, so it covers the
                    // reapply.
                    UIManager.getInstance().setState(KPUConstants.KPU_STATE.APPLYING_POLICIES);
                    UIManager.getInstance().refreshFlow();
                    applier.applyPolicy();
                }
                return;
            case 2:
                if (intent != null && intent.getAction() != null) {
                    KPUBatteryOptimizationService service = (KPUBatteryOptimizationService) target;
                    // While shutdownEnabled is false, screen events are ignored.
                    if (service.shutdownEnabled) {
                        String action = intent.getAction();
                        if (action.equals("android.intent.action.SCREEN_OFF")) {
                            KpuLog.logInfo("KPUBatteryOptimizationService", "Screen off", false);
                            // Screen off restarts the countdown: any running timer is stopped,
                            // then shutdown is scheduled timeoutSeconds later.
                            service.stopIdleTimer();
                            int timeoutSeconds = service.timeoutSeconds;
                            androidx.activity.b_2.g("@startIdleTimer -> timeInSeconds = ", timeoutSeconds,
                                    "KPUBatteryOptimizationService", false);
                            ShutdownReceiver.scheduleShutdown(service, timeoutSeconds);
                        }
                        // Screen on and user present only stop the timer, so no shutdown stays
                        // scheduled while the device is in use.
                        if (action.equals("android.intent.action.SCREEN_ON")) {
                            KpuLog.logInfo("KPUBatteryOptimizationService", "Screen on", false);
                            service.stopIdleTimer();
                        }
                        if (action.equals("android.intent.action.USER_PRESENT")) {
                            KpuLog.logInfo("KPUBatteryOptimizationService", "Screen on UNLOCKED by user", false);
                            service.stopIdleTimer();
                        }
                    }
                }
                return;
            default: {
                KpuLog.logInfo("PeripheralPolicyApplier",
                        "@PeripheralResultBroadcastReceiver -> onReceive() - intent = " + intent, true);
                if (intent != null && "com.samsung.android.peripheral.framework.ACTION_SERVICE_START"
                        .equals(intent.getAction())) {
                    // A missing extra reads as 0, which counts as success and skips the report.
                    int resultCode = intent.getIntExtra("serviceStartResult", 0);
                    androidx.activity.b_2.g("@PeripheralResultBroadcastReceiver - need to update report: ",
                            resultCode, "PeripheralPolicyApplier", false);
                    if (resultCode != 0) {
                        KeyReport report = new KeyReport();
                        ReportManager instance = ReportManager.getInstance();
                        PeripheralPolicyApplier applier = (PeripheralPolicyApplier) target;
                        String titleForApiKey = instance.getTitleForApiKey(applier.reportKey);
                        String description = intent.getStringExtra("serviceStartDescription");
                        report.setReportStatus(2);
                        report.setPolicyStatus(false);
                        Object[] formatArgs = {titleForApiKey, applier.title};
                        String failureMessage = DeviceState.getContext().getString(R.string.policy_failure, formatArgs);
                        // Looked up by result code; when the description is non-empty it is joined
                        // after a "]", so the error "E" with the description "D" becomes "E]D".
                        String errorMessage = (String) PeripheralPolicyApplier.resultMessages.get(resultCode);
                        report.setMessage(KnoxUtils.formatMessage(failureMessage, 0,
                                description != null && !description.isEmpty()
                                        ? errorMessage + "]" + description
                                        : errorMessage));
                        CategoryReport reportWithCategory = ReportManager.getInstance()
                                .getReportWithCategory("PERIPHERAL_CATEGORY");
                        // A category report is created if none is stored yet, so the key report is
                        // still saved.
                        if (reportWithCategory == null) {
                            reportWithCategory = new CategoryReport();
                        }
                        reportWithCategory.setKeyReport(applier.reportKey, report);
                        ReportManager.getInstance()
                                .saveReportWithCategory("PERIPHERAL_CATEGORY", reportWithCategory,
                                        KPUConstants.KPU_STATUS.POLICY_FAILURE);
                    }
                }
                // Reached for every intent in this branch, including null ones and other actions,
                // so after one delivery applier.serviceStartReceiver stops receiving broadcasts.
                PeripheralPolicyApplier applier = (PeripheralPolicyApplier) target;
                KpuLog.logInfo("PeripheralPolicyApplier", "@unregisterResultBroadcastReceiver", true);
                DeviceState.getContext().unregisterReceiver(applier.serviceStartReceiver);
                return;
            }
        }
    }
}
