/*
 * Background job that serializes the current configurations to JSON and hands that string,
 * together with the report fetched from ReportManager, to ReportManager's check-and-send step,
 * then finishes.
 */
package com.samsung.android.knox.kpu.kai;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.report.ReportManager;

import app.event.KPUUtils;
import app.kpu.util2.GsonProvider;
import app.kpu.util.KpuLog;
import androidx.work.ListenableWorker.Result;

public class SendKAIReportWorker extends Worker {
  private static final String TAG = "SendKAIReportWorker";

  public SendKAIReportWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  @Override
  public final Result doWork() {
    KpuLog.logInfo(TAG, "@SendKAIReportWorker >> doWork() ", false);

    KPUConfigurations kpuConfigurations = KPUUtils.getConfigurations();
    // When no configurations are available, the empty string is passed on instead of JSON.
    String customerKey = "";
    if (kpuConfigurations != null ) {
      customerKey = GsonProvider.gson.toJson(kpuConfigurations);
    }

    ReportManager.getInstance().checkAndSendKAIReport(customerKey, ReportManager.getInstance().getReport());

    // Success is returned whenever the send call returns, so WorkManager does not retry this work.
    return Result.success();
  }
}
