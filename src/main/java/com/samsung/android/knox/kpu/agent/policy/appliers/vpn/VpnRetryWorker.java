/*
 * A WorkManager job that, each time it runs, sends an in-process broadcast with the VPN retry
 * action, aimed at VpnPolicyReceiver, and reports success without waiting for any result.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.vpn;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.vpn.VpnPolicyReceiver;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

public class VpnRetryWorker extends Worker {

    public VpnRetryWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        String TAG = "VpnRetryWorker";
        KpuLog.logInfo(TAG, "@VpnRetryWorker >> doWork() ", false);
        Intent intent = new Intent(DeviceState.getContext(), VpnPolicyReceiver.class);
        intent.setAction("com.samsung.android.knox.kpu.intent.action.RETRY_VPN");
        // Only receivers in this process that are registered through LocalBroadcastManager for
        // this action get the broadcast.
        LocalBroadcastManager.getInstance(DeviceState.getContext()).sendBroadcast(intent);
        // Success means WorkManager does not retry, whatever the receiver does.
        return Result.success();
    }
}
