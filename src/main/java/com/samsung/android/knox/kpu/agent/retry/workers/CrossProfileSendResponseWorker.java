/*
 * Sends the cross-profile response chosen by the input data: an error response when INVALID_DATA
 * is true and a policy response otherwise. Each call receives the STOP_TRANSFER flag and null as
 * its first argument.
 */
package com.samsung.android.knox.kpu.agent.retry.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.KPUConstants;
import kpu.agent.internal.core.base.common.AppLogger;
import kpu.agent.internal.core.base.common.KpuController;

public class CrossProfileSendResponseWorker extends Worker {

    private static final String TAG = "CrossProfileSendResponseWorker";

    public CrossProfileSendResponseWorker(@NonNull Context context,
                                          @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLogger.debug(TAG, "@CrossProfileSendResponseWorker >> doWork() >> Send response ");
        // Both flags default to false when absent, so empty input sends a policy response without
        // stopping the transfer.
        boolean stopTransfer = getInputData().getBoolean(KPUConstants.WORKER_DATA_TYPE.STOP_TRANSFER.name(), false);
        boolean isInValidPolicy = getInputData().getBoolean(KPUConstants.WORKER_DATA_TYPE.INVALID_DATA.name(), false);
        if (!isInValidPolicy) {
            KpuController.sendPolicyResponse(null, stopTransfer);
        } else {
            KpuController.sendErrorResponse(null, stopTransfer);
        }
        return Result.success();
    }
}
