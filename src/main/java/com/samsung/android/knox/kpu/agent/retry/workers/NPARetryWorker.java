/*
 * Turns a WorkManager run into an in-process broadcast. doWork sends the RETRY_NPA action aimed at
 * NpaRetryReceiver and then reports success, so any retry logic lives in whichever receiver is
 * registered with LocalBroadcastManager for that action.
 */
package com.samsung.android.knox.kpu.agent.retry.workers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.KPUApplication;

import kpu.agent.internal.app.core.common.AppLogger;
import kpu.agent.internal.app.core.common.policy.handler.npa.retry.NpaRetryReceiver;

/**
 * Retry worker for retry NPA integration
 */
public class NPARetryWorker extends Worker {

    private static final String TAG = "NPARetryWorker";

    public NPARetryWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLogger.debug(TAG, "@NPARetryWorker >> doWork() ");
        Intent intent = new Intent(KPUApplication.getAppContext(), NpaRetryReceiver.class);
        intent.setAction("com.samsung.android.knox.kpu.intent.action.RETRY_NPA");
        LocalBroadcastManager.getInstance(KPUApplication.getAppContext())
                .sendBroadcast(intent);
        // The boolean from sendBroadcast, which is false when no receiver matched, is ignored. The
        // work always reports success, so WorkManager does not run it again even if nothing
        // received the intent.
        return Result.success();
    }
}
