/*
 * Finishes the wifi-configuration flow after a license activation result, running on the handler
 * it was posted to. Both branches cancel pending LICENSE_ACTIVATION_FOR_WIFI_CONFIG work, save the
 * applier's category report, schedule the delay worker and notify the result with the stored
 * policy id. They differ only before the report is saved: success calls onLicenseActivated,
 * failure records error 13008.
 */
package app.wifi.policy;

import android.content.Context;

import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.appliers.LicenseActivationForPolicyWorker;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import kpu.task.PolicyApplier;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.WorkHandler;

public final class WifiLicenseActivationTask implements Runnable {
    // 0 after a successful license activation, any other value after a failed one
    public final int resultType;
    public final LicenseActivationCallback callback;

    public WifiLicenseActivationTask(LicenseActivationCallback licenseActivationCallback, int i) {
        this.resultType = i;
        this.callback = licenseActivationCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only 0 takes the success branch; 1, or any other value, takes the failure branch.
        switch (this.resultType) {
            case 0:
                WorkHandler workHandler = WorkHandler.getInstance();
                KPUConstants.WORK_REQUEST activationRequest = KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION_FOR_WIFI_CONFIG;
                workHandler.getClass();
                // Cancelling the pending activation request keeps it from running again once a
                // result is in.
                WorkHandler.cancelWork(activationRequest);
                PolicyApplier policyApplier = this.callback.applier;
                // The report fields are read after onLicenseActivated, so whatever it changes in
                // status or categoryReport is what gets saved.
                policyApplier.onLicenseActivated();
                ReportManager.getInstance().saveReportWithCategory(policyApplier.categoryName, policyApplier.categoryReport, policyApplier.status);
                WorkHandler workHandler2 = WorkHandler.getInstance();
                KPUConstants.WORK_REQUEST delayRequest = KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION_FOR_WIFI_CONFIG_DELAY;
                workHandler2.getClass();
                // Schedules LicenseActivationForPolicyWorker to run after 5000 ms under the delay
                // request, with no input data.
                WorkHandler.scheduleWork(5000L, delayRequest, null, LicenseActivationForPolicyWorker.class);
                PolicyApplier.notifyResult(DeviceState.getContext(), 0, this.callback.policyId);
                return;
            default:
                WorkHandler workHandler3 = WorkHandler.getInstance();
                KPUConstants.WORK_REQUEST failedActivationRequest = KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION_FOR_WIFI_CONFIG;
                workHandler3.getClass();
                WorkHandler.cancelWork(failedActivationRequest);
                PolicyApplier policyApplier2 = this.callback.applier;
                policyApplier2.getClass();
                KpuLog.logInfo("WifiPolicyApplier", "createWifiConfigLicenseActivationFailReport", true);
                // The failure is recorded under "doDevControlWifiConfiguration" with code 13008
                // and the localized license-failure message. It must come before the save below so
                // that it appears in the stored report.
                policyApplier2.reportFailureWithValue("doDevControlWifiConfiguration", 13008, DeviceState.getContext().getResources().getString(R.string.error_license_activation_fail), "****");
                ReportManager.getInstance().saveReportWithCategory(policyApplier2.categoryName, policyApplier2.categoryReport, policyApplier2.status);
                WorkHandler workHandler4 = WorkHandler.getInstance();
                KPUConstants.WORK_REQUEST failedDelayRequest = KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION_FOR_WIFI_CONFIG_DELAY;
                workHandler4.getClass();
                // Same 5000 ms delayed worker as in the success branch.
                WorkHandler.scheduleWork(5000L, failedDelayRequest, null, LicenseActivationForPolicyWorker.class);
                Context context = DeviceState.getContext();
                this.callback.applier.getClass();
                // As in the success branch, result 0 is sent with the stored policy id.
                PolicyApplier.notifyResult(context, 0, this.callback.policyId);
                return;
        }
    }
}
