/*
 * Scheduled by CrossProfilePolicyResponseReceiver after it stores a cross-profile report. The job
 * sends the report through KPUUtils and then posts an UpdateReportEvent on RxBus for that bus's
 * subscribers. It always returns success.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.report.RxBus;
import com.samsung.android.knox.kpu.agent.report.UpdateReportEvent;

import app.event.KPUUtils;
import app.kpu.util.KpuLog;

public class CrossProfileUpdateReportWorker extends Worker {
  public CrossProfileUpdateReportWorker(@NonNull final Context context, @NonNull final WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    KpuLog.logInfo(CrossProfileUpdateReportWorker.class.getSimpleName(), "@CrossProfileUpdateReportWorker >> doWork() ", false);

    // The send runs before the event is posted, so subscribers are told only after the report call
    // has returned.
    KPUUtils.sendReportAfterPolicyReapply();

    RxBus.getInstance().post(new UpdateReportEvent());

    return Result.success();
  }
}
