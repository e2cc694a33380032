/*
 * Asks KpuController to send an update report and then posts an UpdateReportEvent on RxBus, in
 * that order. The event has no fields, so subscribers learn only that it arrived.
 */
package com.samsung.android.knox.kpu.agent.retry.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.report.RxBus;
import com.samsung.android.knox.kpu.agent.report.UpdateReportEvent;
import kpu.agent.internal.core.base.common.AppLogger;
import kpu.agent.internal.core.base.common.KpuController;

public class CrossProfileUpdateReportWorker extends Worker {

    private static final String TAG = "CrossProfileUpdateReportWorker";

    public CrossProfileUpdateReportWorker(@NonNull Context context,
                                          @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLogger.debug(TAG, "@CrossProfileUpdateReportWorker >> doWork() ");
        KpuController.sendUpdateReport();
        RxBus.getInstance().post(new UpdateReportEvent());
        return Result.success();
    }
}
