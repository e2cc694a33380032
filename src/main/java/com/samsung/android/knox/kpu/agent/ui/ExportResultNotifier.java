/*
 * Shows a short toast telling the user whether exporting a report file failed or succeeded,
 * picking the text from the export name it is given.
 */
package com.samsung.android.knox.kpu.agent.ui;

import android.widget.Toast;

import com.samsung.android.knox.kpu.R;

public final class ExportResultNotifier {
    public final KPUReportActivity activity;

    public ExportResultNotifier(KPUReportActivity kpuReportActivity) {
        this.activity = kpuReportActivity;
    }

    /**
     * Matching is by substring with ConfigurationResults tested first, so a name holding both
     * markers gets the results text, and a name with neither gets the historical events text;
     * exportName must not be null.
     */
    public final void showExportError(String exportName) {
        if (exportName.contains("ConfigurationResults")) {
            Toast.makeText(this.activity.mContext, this.activity.getResources().getString(R.string.export_result_error), Toast.LENGTH_SHORT).show();
        } else if (exportName.contains("ReceivedPolicies")) {
            Toast.makeText(this.activity.mContext, this.activity.getResources().getString(R.string.export_policy_error), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.activity.mContext, this.activity.getResources().getString(R.string.export_historical_events_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the same order of substring tests as showExportError, so the success and error texts
     * for one name always refer to the same report.
     */
    public final void showExportSuccess(String exportName) {
        if (exportName.contains("ConfigurationResults")) {
            Toast.makeText(this.activity.mContext, this.activity.getResources().getString(R.string.export_configuration_success), Toast.LENGTH_SHORT).show();
        } else if (exportName.contains("ReceivedPolicies")) {
            Toast.makeText(this.activity.mContext, this.activity.getResources().getString(R.string.export_received_policy_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.activity.mContext, this.activity.getResources().getString(R.string.export_historical_events_success), Toast.LENGTH_SHORT).show();
        }
    }
}
