/*
 * A WorkManager job that, each time it runs, sends an in-process broadcast with the NPA retry
 * action, aimed at ActionReceiver, and reports success without waiting for any result.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.npa;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

import app.receiver.ActionReceiver;

public class NPARetryWorker extends Worker {

    public NPARetryWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        String TAG = "NPARetryWorker";
        KpuLog.logInfo(TAG, "@NPARetryWorker >> doWork() ", false);
        Intent intent = new Intent(DeviceState.getContext(), ActionReceiver.class);
        intent.setAction("com.samsung.android.knox.kpu.intent.action.RETRY_NPA");
        // Only receivers in this process that are registered through LocalBroadcastManager for
        // this action get the broadcast.
        LocalBroadcastManager.getInstance(DeviceState.getContext()).sendBroadcast(intent);
        // Success means WorkManager does not retry, whatever the receiver does.
        return Result.success();
    }
}
