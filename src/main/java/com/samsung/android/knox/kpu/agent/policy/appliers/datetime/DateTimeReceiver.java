/*
 * Records a failed NTP-server result in the saved date-and-time report when the framework
 * broadcasts that the NTP server cannot be reached, and ignores other actions. It loads the
 * DATE_TIME_CATEGORY report, or starts an empty one, takes its doDateTimeNTPServer entry, and
 * appends the localized message to that entry. It then marks the entry as failed and saves it with
 * POLICY_FAILURE. Finally it resets ReportManager status and posts an UpdateReportEvent on RxBus
 * so subscribers refresh.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.datetime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.report.RxBus;
import com.samsung.android.knox.kpu.agent.report.UpdateReportEvent;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.kpu.util.KpuLog;

import app.kpu.util2.KnoxUtils;

public class DateTimeReceiver extends BroadcastReceiver {
    private static final String TAG = "DateTimeReceiver";
    /**
     * Replaced on each NTP broadcast with the report loaded for that broadcast, so it holds the
     * most recent one.
     */
    public CategoryReport categoryReport;

    @Override
    public void onReceive(Context context, Intent intent) {
        KpuLog.logInfo(TAG, "onReceive()", false);
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (action != null && action.equals("com.samsung.android.knox.intent.action.EVENT_NTP_SERVER_UNREACHABLE")) {
            KpuLog.logInfo(TAG, "NTP server unreachable notification broadcast received from framework", false);
            String message = context.getString(R.string.ntp_server_is_unreachable);
            categoryReport = ReportManager.getInstance()
                    .getReportWithCategory("DATE_TIME_CATEGORY");

            // No saved report or entry yet means starting an empty one, so the key can still be
            // set and saved.
            if (categoryReport == null) {
                categoryReport = new CategoryReport();
            }
            KeyReport keyReport = categoryReport.getKeyReport("doDateTimeNTPServer");
            if (keyReport == null) {
                keyReport = new KeyReport();
            }

            // A null message is read as empty text so the containment check and the separator
            // logic work.
            String description = keyReport.getMessage() == null ? "" : keyReport.getMessage();
            StringBuilder builder = new StringBuilder(description);

            // The check uses the unformatted localized text, so repeated broadcasts do not keep
            // adding the same message.
            if (!description.contains(message)) {
                // A space is added only when earlier text exists, so a first message has no
                // leading blank.
                if (!TextUtils.isEmpty(description)) {
                    //add space as separator
                    builder.append(" ");
                }
                builder.append(KnoxUtils.formatMessage(message,
                        13005,
                        null));
            }
            keyReport.setMessage(builder.toString());
            // Status and policy flag are written on every broadcast, even when the message text
            // was left unchanged.
            keyReport.setReportStatus(2);
            keyReport.setPolicyStatus(false);
            categoryReport.setKeyReport("doDateTimeNTPServer", keyReport);
            ReportManager.getInstance().saveReportWithCategory("DATE_TIME_CATEGORY",
                    categoryReport, KPUConstants.KPU_STATUS.POLICY_FAILURE);

            // The event is posted only after the report is saved, so subscribers that read it see
            // the new failure.
            ReportManager.getInstance().resetStatus();
            // Notify for FAILED `Date and Time` related policies
            RxBus.getInstance().post(new UpdateReportEvent());
        }
    }
}
