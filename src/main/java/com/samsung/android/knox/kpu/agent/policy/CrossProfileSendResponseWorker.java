/*
 * Sends a reply to the other profile, passing on the stop-transfer flag from its input data. If
 * the input marks the data as invalid, only a plain response is sent. Otherwise the response is
 * sent with a policy argument of null. Both flags default to false when absent, so empty input
 * sends the with-policy response without stopping the transfer.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.common.KPUConstants;

import app.event.KPUUtils;
import app.kpu.util.KpuLog;

public class CrossProfileSendResponseWorker extends Worker {

  public CrossProfileSendResponseWorker(@NonNull final Context context, @NonNull final WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    KpuLog.logInfo(CrossProfileSendResponseWorker.class.getSimpleName(), "@CrossProfileSendResponseWorker >> doWork() >> Send response ", false);

    final String key = KPUConstants.WORKER_DATA_TYPE.STOP_TRANSFER.name();
    final boolean stopTransfer = getInputData().getBoolean(key, false);

    final String invalidDataKey = KPUConstants.WORKER_DATA_TYPE.INVALID_DATA.name();

    if (!getInputData().getBoolean(invalidDataKey, false)) {
      KPUUtils.sendCrossProfileResponseWithPolicy(null, stopTransfer);
    } else {
      KPUUtils.sendCrossProfileResponse(stopTransfer);
    }

    return Result.success();
  }
}
