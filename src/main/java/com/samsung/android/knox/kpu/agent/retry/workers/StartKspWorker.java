/*
 * Chooses one of two start paths from the worker's input data. The string stored under the
 * START_KSP key names a WORK_REQUEST, which either makes KpuController apply the FRAMEWORK policy
 * or passes it the KPU_START event.
 */
package com.samsung.android.knox.kpu.agent.retry.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.KPUConstants;
import com.samsung.android.knox.kpu.agent.flow.KPUEvent;

import kpu.agent.internal.app.core.common.AppLogger;
import kpu.agent.internal.app.core.common.KpuController;

/**
 * Starts KSP depending on the requested work: applies the framework policy,
 * or handles the KPU start event.
 */
public class StartKspWorker extends Worker {

    private static final String TAG = "StartKSPWorker";

    public StartKspWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLogger.debug(TAG, "@StartKspWorker >> doWork() ");
        // valueOf needs the exact enum name. A missing key gives null and a NullPointerException,
        // and an unknown name gives an IllegalArgumentException; either is thrown out of doWork
        // before success is returned.
        final KPUConstants.WORK_REQUEST request = KPUConstants.WORK_REQUEST.valueOf(getInputData().getString(KPUConstants.WORKER_DATA_TYPE.START_KSP.name()));
        // Any other WORK_REQUEST value matches no case, and the work still reports success without
        // doing anything.
        switch (request) {
            case START_KSP:
                KpuController.applyPolicy(KPUConstants.POLICY_SOURCE.FRAMEWORK, null);
                break;
            case START_KSP_REBOOT:
                KpuController.handleEvent(KPUEvent.KPU_START);
                break;
        }
        return Result.success();
    }
}
