/*
 * Handles the end of a license activation wait for the policy named by the
 * LICENSE_ACTIVATE_POLICY_TYPE input entry. For WIFI_CONFIG it first writes a failed Wi-Fi
 * configuration entry into the WIFI_POLICY_CATEGORY report, then removes the Wi-Fi activation
 * callback from AsyncPolicyCallBackTracker. For WIFI_CONFIG_DELAY it only removes that callback.
 * The kpuStatus field is shared: fillPolicyReport lowers it to POLICY_FAILURE, and
 * createWifiConfigLicenseActivationFailReport passes it on when saving. The worker always returns
 * success.
 */
package com.samsung.android.knox.kpu.agent.retry.workers;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.KPUApplication;
import com.samsung.android.knox.kpu.agent.KPUConstants;
import com.samsung.android.knox.kpu.agent.report.AsyncPolicyCallBackTracker;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import kpu.agent.internal.core.base.common.AppLogger;
import kpu.agent.internal.core.base.common.KpuController;

public class LicenseActivationForPolicyWorker extends Worker {

    private static final String TAG = "LicenseActivationForPolicyWorker";
    private static final String WIFI_CONFIG_ACTIVATE_LICENSE_ASYNC_CALLBACK_TAG = "WIFI_CONFIG_ACTIVATE_LICENSE_ASYNC_CALLBACK_TAG";
    private static final String WIFI_POLICY_CATEGORY = "WIFI_POLICY_CATEGORY";
    private static final String KEY_DEV_CONTROL_WIFI_CONFIG = "doDevControlWifiConfiguration";
    /**
     * Report status codes written by fillPolicyReport: 1 for success and 2 for failure.
     */
    private static final int KEY_STATUS_SUCCESS_CODE = 1;
    private static final int KEY_STATUS_FAILURE_CODE = 2;

    public LicenseActivationForPolicyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }
    /**
     * Starts as SUCCESS for each worker instance, and fillPolicyReport only ever changes it to
     * POLICY_FAILURE, never back.
     */
    public KPUConstants.KPU_STATUS kpuStatus = KPUConstants.KPU_STATUS.SUCCESS;

    @NonNull
    @Override
    public Result doWork() {
        AppLogger.debug(TAG, "@LicenseActivationForPolicyWorker >> doWork() ");
        String policyName = getInputData().getString(KPUConstants.WORKER_DATA_TYPE.LICENSE_ACTIVATE_POLICY_TYPE.name());
        // A missing entry skips all work. An unknown name is caught and logged, which leaves the
        // type null so the switch is skipped too.
        if (policyName != null) {
            KPUConstants.ACTIVATE_LICENSE_POLICY_TYPE activateLicensePolicyType = null;
            try {
                activateLicensePolicyType = KPUConstants.ACTIVATE_LICENSE_POLICY_TYPE.valueOf(policyName);
            } catch (NullPointerException | IllegalArgumentException nullPointerException) {
                nullPointerException.printStackTrace();
                AppLogger.error(TAG, nullPointerException.getMessage());
            }
            if (activateLicensePolicyType != null) {
                // Only the two Wi-Fi cases act, and any other policy type passes through the
                // switch with no effect.
                switch (activateLicensePolicyType) {
                    case WIFI_CONFIG_DELAY:
                        AsyncPolicyCallBackTracker.removeCallBackEvent(WIFI_CONFIG_ACTIVATE_LICENSE_ASYNC_CALLBACK_TAG);
                        break;
                    case WIFI_CONFIG:
                        // The failure report is saved before the callback is removed.
                        createWifiConfigLicenseActivationFailReport();
                        AsyncPolicyCallBackTracker.removeCallBackEvent(WIFI_CONFIG_ACTIVATE_LICENSE_ASYNC_CALLBACK_TAG);

                        break;
                }
            }

        }

        return Result.success();
    }

    /**
     * Fills keyReport with a status code and a message. The message is the success or failure
     * template filled with apiTitle and apiSubHeading, joined with the detail message through
     * buildPolicyMessage. On the success path kpuStatus is left as it was.
     */
    public final void fillPolicyReport(KeyReport keyReport,Resources resources, String apiTitle, String apiSubHeading, String message, boolean isPolicySuccessful)
    {
        String statusMessage;
        if (isPolicySuccessful) {
            keyReport.setReportStatus(KEY_STATUS_SUCCESS_CODE);
            keyReport.setPolicyStatus(true);
            statusMessage = resources.getString(R.string.policy_success,apiTitle,apiSubHeading);
        } else {
            // On failure only the status code is set, and kpuStatus is lowered so the next save
            // records POLICY_FAILURE.
            keyReport.setReportStatus(KEY_STATUS_FAILURE_CODE);

            kpuStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            statusMessage = resources.getString(R.string.policy_failure,apiTitle,apiSubHeading);
        }
        String policyMessage = KpuController.buildPolicyMessage(statusMessage, 0, message);
        keyReport.setMessage(policyMessage);
    }

    public final void createWifiConfigLicenseActivationFailReport() {
        AppLogger.debug(TAG, "createWifiConfigLicenseActivationFailReport");
        CategoryReport oldCategoryReport;
        oldCategoryReport = ReportManager.getInstance().getReportWithCategory(WIFI_POLICY_CATEGORY);
        // Without a stored Wi-Fi category report a new one is started, so the failure entry is
        // always saved.
        if (null == oldCategoryReport) {
            oldCategoryReport = new CategoryReport();
        }

        KeyReport keyReport = new KeyReport();
        Resources res = KPUApplication.getAppContext().getResources();
        String apiTitle = ReportManager.getInstance().getTitleForApiKey(KEY_DEV_CONTROL_WIFI_CONFIG);
        final String deviceControlPolicies = res.getString(R.string.device_policies_title);
        final String licenseActivationPending = KPUApplication.getAppContext().getResources().getString(R.string.error_license_activation_timeout);
        boolean isPolicySuccessful = false;
        // isPolicySuccessful is false, so fillPolicyReport takes the failure path and sets
        // kpuStatus to POLICY_FAILURE before the save below.
        fillPolicyReport(keyReport,res,apiTitle,deviceControlPolicies,licenseActivationPending,isPolicySuccessful);
        oldCategoryReport.setKeyReport(KEY_DEV_CONTROL_WIFI_CONFIG, keyReport);
        ReportManager.getInstance().saveReportWithCategory(WIFI_POLICY_CATEGORY, oldCategoryReport, kpuStatus);
    }
}
