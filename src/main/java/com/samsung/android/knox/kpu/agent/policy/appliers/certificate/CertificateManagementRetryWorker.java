/*
 * A WorkManager job that, each time it runs, sends an in-process broadcast with the
 * certificate-management retry action, aimed at PolicyBroadcastReceiver, and then reports success.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.certificate;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import certificate.PolicyBroadcastReceiver;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

public class CertificateManagementRetryWorker extends Worker {

    public CertificateManagementRetryWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        String TAG = "CertificateManagementRetryWorker";
        KpuLog.logInfo(TAG, "@CertificateManagementRetryWorker >> doWork() ", false);
        Intent intent = new Intent(DeviceState.getContext(), PolicyBroadcastReceiver.class);
        intent.setAction("com.samsung.android.knox.kpu.intent.action.RETRY_CERTIFICATE_MANAGEMENT");
        // LocalBroadcastManager delivers only within this process, to receivers registered with it
        // whose filter matches the action.
        LocalBroadcastManager.getInstance(DeviceState.getContext()).sendBroadcast(intent);
        // Success is returned whether or not anything handled the broadcast, so WorkManager does
        // not retry this run.
        return Result.success();
    }
}
