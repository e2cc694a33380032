/*
 * WorkManager job that reads a WORK_REQUEST name from its input data under the START_KSP key and
 * acts on it. START_KSP starts the flow with the FRAMEWORK source, START_KSP_REBOOT sends
 * KPU_START through KPUUtils.handleEvent, and any other value does nothing.
 */
package com.samsung.android.knox.kpu.agent.flow;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import app.event.KPUUtils;
import app.kpu.util.KpuLog;

public class StartKspWorker extends Worker {
    public StartKspWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public final Result doWork() {
        KpuLog.logInfo("StartKSPWorker", "@StartKspWorker >> doWork() ", false);
        String eventName = getInputData().getString(KPUConstants.WORKER_DATA_TYPE.START_KSP.name());

        KPUConstants.WORK_REQUEST taskEnum = KPUConstants.WORK_REQUEST.UNKNOWN;
        try {
            // valueOf throws IllegalArgumentException for a name that matches no constant, which
            // is logged and leaves the UNKNOWN default, so the switch takes the default branch.
            taskEnum = KPUConstants.WORK_REQUEST.valueOf(eventName);
        } catch (IllegalArgumentException e) {
            KpuLog.logError("StartKSPWorker", "Unknown value = " + eventName);
        }

        switch (taskEnum) {
            case START_KSP:
                KPUUtils.initiateKPUFlow(KPUConstants.POLICY_SOURCE.FRAMEWORK, null);
                break;
            case START_KSP_REBOOT:
                KPUUtils.handleEvent(KPUEvent.KPU_START);
                break;
            default:
                break;
        }
        // Success is reported even for unknown values, so WorkManager does not retry the job.
        return Result.success();
    }
}
