/*
 * A WorkManager job that reads a WORK_REQUEST name from its input data, stored under the KES_DELAY
 * key, and raises the matching KPUEvent. KES_KSP_INSTALL_DELAY raises SEND_CROSS_PROFILE_POLICY
 * and KES_INSTALL_DELAY raises INSTALL_KSP_CROSS_PROFILE, while any other request does nothing.
 */
package com.samsung.android.knox.kpu.agent.policy.manager;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import app.kpu.util.KpuLog;

import app.event.KPUUtils;

public class KESDelayWorker extends Worker {

    public KESDelayWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        String TAG = "KESDelayWorker";
        KpuLog.logInfo(TAG, "@KESDelayWorker >> doWork() ", false);

        KPUEvent kpuEvent;
        String request = getInputData().getString(KPUConstants.WORKER_DATA_TYPE.KES_DELAY.name());
        KPUConstants.WORK_REQUEST workRequest = KPUConstants.WORK_REQUEST.UNKNOWN;
        try {
            // valueOf must match a constant name exactly; a name that does not match leaves
            // UNKNOWN, which the switch passes over.
            workRequest = KPUConstants.WORK_REQUEST.valueOf(request);
        } catch (IllegalArgumentException e) {
            KpuLog.logError(TAG, "Unknown value = " + request);
        }
        switch (workRequest) {
            case KES_KSP_INSTALL_DELAY:
                kpuEvent = KPUEvent.SEND_CROSS_PROFILE_POLICY;
                KPUUtils.handleEvent(kpuEvent);
                break;
            case KES_INSTALL_DELAY:
                kpuEvent = KPUEvent.INSTALL_KSP_CROSS_PROFILE;
                KPUUtils.handleEvent(kpuEvent);
                break;
        }
        // Success is returned for every handled value, including an unknown request, so
        // WorkManager never retries this work.
        return Result.success();
    }
}
