/*
 * Ends a pending license activation for a policy once the worker runs. The policy type name is
 * read from the input data. For WIFI_CONFIG, a failure key report carrying the
 * license-activation-timeout message is written into the Wi-Fi category report, and the tracked
 * async callback is dropped. For WIFI_CONFIG_DELAY, only the callback is dropped. Success is
 * returned whatever the type.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers;

import android.content.Context;
import android.content.res.Resources;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;

import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.report.AsyncPolicyCallBackTracker;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import androidx.work.ListenableWorker.Result;

public class LicenseActivationForPolicyWorker extends Worker {

    /**
     * These fields are set when the worker is constructed, using the context from DeviceState
     * rather than the one passed to the constructor.
     */
    public final Resources resources = DeviceState.getContext().getResources();
    public final String devicePoliciesTitle = resources.getString(R.string.device_policies_title);
    /**
     * Starts as SUCCESS and is changed only in the WIFI_CONFIG branch, before the report is saved
     * with it.
     */
    public KPUConstants.KPU_STATUS status = KPUConstants.KPU_STATUS.SUCCESS;

    public LicenseActivationForPolicyWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public final Result doWork() {
        KpuLog.logInfo("LicenseActivationForPolicyWorker", "@LicenseActivationForPolicyWorker >> doWork() ", false);
        // With no stored value, valueOf is skipped. An unknown name is logged. Either way nothing
        // is done and success is still returned.
        String policy = getInputData().getString(KPUConstants.WORKER_DATA_TYPE.LICENSE_ACTIVATE_POLICY_TYPE.name());
        KPUConstants.ACTIVATE_LICENSE_POLICY_TYPE policyType = null;
        if (policy != null) {
            try {
                policyType = KPUConstants.ACTIVATE_LICENSE_POLICY_TYPE.valueOf(policy);
            } catch (NullPointerException | IllegalArgumentException exception) {
                exception.printStackTrace();
                KpuLog.logError("LicenseActivationForPolicyWorker", exception.getMessage());
            }
        }

        if (policyType != null) {
            switch (policyType) {
                case WIFI_CONFIG:
                    KpuLog.logInfo("LicenseActivationForPolicyWorker", "createWifiConfigLicenseActivationFailReport", false);
                    // Reusing the stored category report keeps its other key reports; a new one is
                    // made only when none is stored.
                    CategoryReport categoryReport = ReportManager.getInstance().getReportWithCategory("WIFI_POLICY_CATEGORY");
                    if (categoryReport == null) {
                        categoryReport = new CategoryReport();
                    }
                    // The API key's title is used inside the message text, while the raw key
                    // identifies the entry in the report.
                    String wifiConfigurationKey = ReportManager.getInstance().getTitleForApiKey("doDevControlWifiConfiguration");
                    String message = DeviceState.getContext().getResources().getString(R.string.error_license_activation_timeout);
                    KeyReport keyReport = new KeyReport();
                    keyReport.setReportStatus(2);
                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    keyReport.setMessage(KnoxUtils.formatTagged(resources.getString(R.string.policy_failure, new Object[] {wifiConfigurationKey, devicePoliciesTitle}), 0, message));
                    // Stored under the raw API key, so any earlier report for this key in the
                    // category is replaced.
                    categoryReport.setKeyReport("doDevControlWifiConfiguration", keyReport);

                    ReportManager.getInstance().saveReportWithCategory("WIFI_POLICY_CATEGORY", categoryReport, status);
                    // Removed only after the failure report is saved, so the pending callback
                    // stops being tracked once the outcome is recorded.
                    AsyncPolicyCallBackTracker.removeCallBackEvent("WIFI_CONFIG_ACTIVATE_LICENSE_ASYNC_CALLBACK_TAG");
                    break;
                case WIFI_CONFIG_DELAY:
                    // The delay case writes no report; it only stops tracking the same callback
                    // tag.
                    AsyncPolicyCallBackTracker.removeCallBackEvent("WIFI_CONFIG_ACTIVATE_LICENSE_ASYNC_CALLBACK_TAG");
                    break;
            }
        }
        return Result.success();
    }
}
