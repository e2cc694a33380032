/*
 * Reads the package name from the PACKAGE_NAME input entry and sends it as the extraAppPackages
 * extra of an actionPackageAdded local broadcast aimed at the app listener's install receiver,
 * returning success once it is sent.
 */
package com.samsung.android.knox.kpu.agent.retry.workers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.KPUApplication;
import com.samsung.android.knox.kpu.agent.KPUConstants;
import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;
import kpu.agent.internal.core.base.common.AppLogger;

// Broadcasts the package taken from the input data locally so that the app installation is handled.
public class AppInstallationWorker extends Worker {

    private static final String TAG = "AppInstallationWorker";

    public AppInstallationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLogger.debug(TAG, "@AppInstallationWorker >> doWork() ");

        // A missing PACKAGE_NAME entry gives null, which is still put into the intent and
        // broadcast.
        String pkgName = getInputData().getString(KPUConstants.WORKER_DATA_TYPE.PACKAGE_NAME.name());

        Intent appInstallationIntent = new Intent(KPUApplication.getAppContext(), KPUAppListenerService.PackageInstallReceiver.class);
        appInstallationIntent.setAction(KPUConstants.actionPackageAdded);
        appInstallationIntent.putExtra(KPUConstants.extraAppPackages, pkgName);
        // LocalBroadcastManager delivers only within this process and sendBroadcast does not wait
        // for receivers, so success here means only that the intent was queued.
        LocalBroadcastManager.getInstance(KPUApplication.getAppContext()).sendBroadcast(appInstallationIntent);
        return Result.success();
    }

}
