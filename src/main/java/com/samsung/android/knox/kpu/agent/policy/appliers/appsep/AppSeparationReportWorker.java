/*
 * Records an app separation failure in the stored report and sends the report when no async
 * callback is pending. It reads the REPORT_KEY and the optional ACTION_TYPE that
 * AppSeparationReceiver put into the work input. It then builds a failed KeyReport whose message
 * names the policy and, if given, the failed action, and stores it under that key in the
 * APPSEP_CATEGORY category report.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.appsep;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.kpu.util2.KnoxUtils;

import java.util.Collections;
import java.util.Map;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

import androidx.work.ListenableWorker.Result;

public class AppSeparationReportWorker extends Worker {
    /**
     * Taken from the app-wide context in DeviceState rather than the worker's own context, and
     * used only to format the message strings.
     */
    public final Resources resources;

    public AppSeparationReportWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        this.resources = DeviceState.getContext().getResources();
    }

    @Override
    public final Result doWork() {
        KpuLog.logInfo("AppSeparationReportWorker", "@AppSeparationReportWorker >> doWork() ", false);
        Map<?, ?> map = Collections.unmodifiableMap(getInputData().getKeyValueMap());
        KpuLog.logInfo("AppSeparationReportWorker", "@updateAppSeparationReport:  data ==" + map, false);
        String reportKey = (String) map.get(KPUConstants.WORKER_DATA_TYPE.REPORT_KEY.name());
        String actionType = (String) map.get(KPUConstants.WORKER_DATA_TYPE.ACTION_TYPE.name());
        KeyReport keyReport = new KeyReport();
        String titleForApiKey = ReportManager.getInstance().getTitleForApiKey(reportKey);
        // The entry is always marked as failed, whatever the input.
        keyReport.setReportStatus(2);
        keyReport.setPolicyStatus(false);
        String failureMessage = this.resources.getString(R.string.policy_failure, new Object[]{titleForApiKey, "separated apps policies"});
        // Stays null for the allowed-list failure, whose input has no ACTION_TYPE; with "activate"
        // it becomes the app_separation_failure text filled with "activate".
        String actionMessage = null;
        if (!TextUtils.isEmpty(actionType)) {
            actionMessage = this.resources.getString(R.string.app_separation_failure, new Object[]{actionType});
        }
        keyReport.setMessage(KnoxUtils.formatTagged(failureMessage, 0, actionMessage));
        // The existing category report is reused so that other keys already stored in it are kept;
        // a new one is made only when none exists.
        CategoryReport reportWithCategory = ReportManager.getInstance().getReportWithCategory("APPSEP_CATEGORY");
        if (reportWithCategory == null) {
            reportWithCategory = new CategoryReport();
        }
        reportWithCategory.setKeyReport(reportKey, keyReport);
        ReportManager.getInstance().saveReportWithCategory("APPSEP_CATEGORY", reportWithCategory, KPUConstants.KPU_STATUS.POLICY_FAILURE);
        KpuLog.logInfo("AppSeparationReportWorker", "@sendReportForAppSepPostponedResult", false);
        // While any async callback is still tracked, the report is only saved here and not sent.
        if (PolicyPreferences.getInstance().getAsyncCallbackTracker().size() == 0) {
            KpuLog.logInfo("AppSeparationReportWorker", "no pendingCallback, send updated app separation report now", false);
            ReportManager.getInstance().sendReport(DeviceState.getContext());
        }
        // Success is returned in every case, so WorkManager never retries this report.
        return Result.success();
    }
}
