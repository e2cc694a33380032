/*
 * Posts a SEND_CROSS_PROFILE_POLICY event to KpuController when the scheduled work runs, reading
 * no input data and always returning success.
 */
package com.samsung.android.knox.kpu.agent.retry.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.flow.KPUEvent;
import kpu.agent.internal.core.base.common.AppLogger;
import kpu.agent.internal.core.base.common.KpuController;

public class ContainerEventWorker extends Worker {

    private static final String TAG = "ContainerUnlockWorker";

    public ContainerEventWorker(@NonNull Context context,
                                @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLogger.debug(TAG, "@ContainerUnlockWorker >> doWork() ");
        KpuController.sendEvent(KPUEvent.SEND_CROSS_PROFILE_POLICY);
        return Result.success();
    }
}
