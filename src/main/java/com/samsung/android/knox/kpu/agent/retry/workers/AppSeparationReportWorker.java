/*
 * Records an app separation policy failure in the stored report and then sends the report if
 * nothing else is still outstanding. doWork passes the whole input map to
 * updateAppSeparationReport. That method writes a failed KeyReport under the given report key in
 * the APPSEP_CATEGORY category report and saves it with POLICY_FAILURE status.
 * sendReportIfNoPendingCallbacks then checks AppState for pending callbacks. The update runs
 * first, so a report sent in the same run already includes the failure, and the worker always
 * returns success.
 */
package com.samsung.android.knox.kpu.agent.retry.workers;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.KPUApplication;
import com.samsung.android.knox.kpu.agent.KPUConstants;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import kpu.agent.internal.core.base.common.AppLogger;
import kpu.agent.internal.core.base.common.AppState;
import kpu.agent.internal.core.base.common.KpuController;

import java.util.Map;

public class AppSeparationReportWorker extends Worker {

    private static final String TAG = "AppSeparationReportWorker";
    private static final String APPSEP_CATEGORY = "APPSEP_CATEGORY";
    private static final String APP_SEPARATION_MODE_MASTER_POLICY = "App Separation mode";
    /**
     * Status code written to a KeyReport for a failed key.
     */
    private static final int KEY_STATUS_FAILURE_CODE = 2;

    public AppSeparationReportWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLogger.debug(TAG, "@AppSeparationReportWorker >> doWork() ");
        Map<String, Object> data = getInputData().getKeyValueMap();
        updateAppSeparationReport(data);
        sendReportIfNoPendingCallbacks();
        return Result.success();
    }

    /*
    * This method is called from the worker to handle policy failures of app Separations policies
    * */

    public final void updateAppSeparationReport(Map<String, Object> data) {

        AppLogger.debug(TAG, "@updateAppSeparationReport:  data ==" + data);

        // Both values are cast to String, so the input data must store them as strings, and a
        // missing entry gives null.
        String reportKey = (String) data.get(KPUConstants.WORKER_DATA_TYPE.REPORT_KEY.name());
        String actionType = (String) data.get(KPUConstants.WORKER_DATA_TYPE.ACTION_TYPE.name());

        KeyReport keyReport = new KeyReport();

        Resources resources = KPUApplication.getAppContext().getResources();
        String apiTile = ReportManager.getInstance().getTitleForApiKey(reportKey);
        String errors;

        // The key is always marked as failed here, because this method has no success path.
        keyReport.setReportStatus(KEY_STATUS_FAILURE_CODE);
        keyReport.setPolicyStatus(false);
        // The failure line is filled with the policy title and the fixed App Separation mode
        // label.
        String masterPolicyFailureMessage = resources.getString(R.string.policy_failure, apiTile, APP_SEPARATION_MODE_MASTER_POLICY);

        // TextUtils.isEmpty treats both null and an empty string as absent. Detail text is
        // therefore added only when an action type was given, and otherwise buildPolicyMessage
        // receives null for errors.
        if (!TextUtils.isEmpty(actionType)) {
            errors = resources.getString(R.string.app_separation_failure, actionType);
        } else {
            errors = null;
        }
        String message = KpuController.buildPolicyMessage(masterPolicyFailureMessage, 0, errors);
        keyReport.setMessage(message);
        CategoryReport appSepCategoryReport = ReportManager.getInstance().getReportWithCategory(APPSEP_CATEGORY);

        // update report
        appSepCategoryReport.setKeyReport(reportKey, keyReport);
        // save the category report with policy failure status
        ReportManager.getInstance().saveReportWithCategory(APPSEP_CATEGORY,
                appSepCategoryReport, KPUConstants.KPU_STATUS.POLICY_FAILURE);
    }


    /**
     * Method for check Pending callbacks.If it has no count then sends app separation report
     */
    public final void sendReportIfNoPendingCallbacks() {
        AppLogger.debug(TAG,"@sendReportForAppSepPostponedResult");
        // With any pending callback nothing is sent here, and the failure simply remains saved in
        // the category report.
        if (AppState.getInstance().getPendingCallbacks().size() == 0) {
            AppLogger.debug(TAG, "no pendingCallback, send updated app separation report now");
            ReportManager.getInstance().sendReport(KPUApplication.getAppContext());
        }
    }
}
