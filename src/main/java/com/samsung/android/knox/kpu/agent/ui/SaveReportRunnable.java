/*
 * Writes one report to a Uri chosen by the user, with content picked by mode: the stored report,
 * the masked current policy, or a copy of the historical events log file. Each path reports its
 * outcome through the activity's callback instance.
 */
package com.samsung.android.knox.kpu.agent.ui;

import android.net.Uri;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.kpu.util.KpuLog;

public final class SaveReportRunnable implements Runnable {
    public final KPUReportActivity activity;
    public final int mode; // mode 0 = {save config result}, 1 = {save policies received}, other = {save event}
    public final Uri uri;

    public SaveReportRunnable(KPUReportActivity kpuReportActivity, Uri uri, int mode) {
        this.mode = mode;
        this.activity = kpuReportActivity;
        this.uri = uri;
    }

    public final void run() {
        Uri receivedUri = this.uri;
        KPUReportActivity kPUReportActivity = this.activity;

        switch (this.mode) {
            case 0:
                KpuLog.logInfo(KPUReportActivity.TAG, "Saving report", false);

                // The report text is read from PolicyPreferences when the job runs, not when it is
                // created, so a report changed in between is the one saved.
                ReportManager.getInstance().exportFile(KPUConstants.VERBOSE_EXPORT_TYPE.CONFIGURATION_RESULT,
                        receivedUri, PolicyPreferences.getInstance().getReport(), kPUReportActivity.getCallbackInstance());
                return;
            case 1:
                KpuLog.logInfo(KPUReportActivity.TAG, "Saving policies received", false);

                // The masked form of the current policy is exported here, not the raw policy.
                ReportManager.getInstance().exportFile(KPUConstants.VERBOSE_EXPORT_TYPE.RECEIVED_POLICIES,
                        receivedUri, PolicyPreferences.getInstance().getMaskedCurrentPolicy(), kPUReportActivity.getCallbackInstance());
                return;
            default:
                KpuLog.logInfo(KPUReportActivity.TAG, "Saving historical events", false);
                // Historical events are copied from a file in the app's private files directory
                // instead of being built from preferences; every mode other than 0 and 1 ends up
                // here.
                String sourcePath = kPUReportActivity.mContext.getFilesDir() + "/KspHistoricalEvents.log";
                ReportManager.getInstance().copyFile(KPUConstants.VERBOSE_EXPORT_TYPE.HISTORICAL_EVENTS,
                        receivedUri, sourcePath, kPUReportActivity.getCallbackInstance());
                return;
        }
    }
}
