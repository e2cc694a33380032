/*
 * Wraps one report export in a Runnable, choosing the report type and whether to gate it on
 * storage permission from the mode fixed at construction; the export reports back through the
 * activity's callback instance.
 */
package com.samsung.android.knox.kpu.agent.ui;

import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

// mode 0 = {export config result}, 1 = {export policies received}, both after a storage permission check
// mode 2 = {export config result}, other = {export policies received}, without the check
public final class ExportRunnable implements Runnable {
    public final int mode;
    public final KPUReportActivity activity;

    public ExportRunnable(KPUReportActivity kpuReportActivity, int mode) {
        this.mode = mode;
        this.activity = kpuReportActivity;
    }

    public final void run() {
        int exportMode = this.mode;
        KPUReportActivity kPUReportActivity = this.activity;
        KPUConstants.VERBOSE_EXPORT_TYPE verbose_export_type;
        switch (exportMode) {
            case 0:
                verbose_export_type = KPUConstants.VERBOSE_EXPORT_TYPE.CONFIGURATION_RESULT;
                // When isStoragePermissionGranted returns false, this run exports nothing and
                // simply returns.
                if (kPUReportActivity.isStoragePermissionGranted(verbose_export_type)) {
                    ReportManager.getInstance().exportFile(verbose_export_type, kPUReportActivity.getCallbackInstance());
                    return;
                }
                return;
            case 1:
                verbose_export_type = KPUConstants.VERBOSE_EXPORT_TYPE.RECEIVED_POLICIES;
                if (kPUReportActivity.isStoragePermissionGranted(verbose_export_type)) {
                    ReportManager.getInstance().exportFile(verbose_export_type, kPUReportActivity.getCallbackInstance());
                    return;
                }
                return;
            case 2:

                // No permission check here: the export starts at once with the activity's
                // callback.
                ReportManager.getInstance().exportFile(KPUConstants.VERBOSE_EXPORT_TYPE.CONFIGURATION_RESULT, kPUReportActivity.getCallbackInstance());
                return;
            default:

                // Every mode other than 0, 1 or 2, including negative values, exports the received
                // policies.
                ReportManager.getInstance().exportFile(KPUConstants.VERBOSE_EXPORT_TYPE.RECEIVED_POLICIES, kPUReportActivity.getCallbackInstance());
                return;
        }
    }
}
