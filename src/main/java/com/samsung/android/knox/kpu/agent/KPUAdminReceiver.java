/*
 * Receives device-admin callbacks for the agent and turns them into agent actions. A password
 * change becomes an in-process broadcast, and enabling the admin triggers the
 * OBTAIN_APP_RESTRICTION event. Disabling it either schedules AdminMigrationWorker or restarts the
 * policy flow, depending on the owner mode.
 */
package com.samsung.android.knox.kpu.agent;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.samsung.android.knox.kpu.AdminMigrationWorker;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import app.event.KPUUtils;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.WorkHandler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class KPUAdminReceiver extends DeviceAdminReceiver {

    @Override
    public final void onPasswordChanged(Context context, Intent intent, UserHandle user) {
        KpuLog.logInfo("KPUAdminReceiver", "~~~ KPU Agent password has changed ~~~", false);
        Intent intentBroadcast = new Intent("com.samsung.android.knox.kpu.action.PASSWORD_CHANGED");
        // LocalBroadcastManager delivers the intent only to receivers registered in this process,
        // and it is built from DeviceState's context rather than the callback's context.
        LocalBroadcastManager.getInstance(DeviceState.getContext()).sendBroadcast(intentBroadcast);

    }

    @Override
    public final void onEnabled(Context context, Intent intent) {
        KpuLog.logInfo("KPUAdminReceiver", "~~~ KPU Agent admin is ENABLED ~~~", false);
        KPUUtils.handleEvent(KPUEvent.OBTAIN_APP_RESTRICTION);
    }

    @Override
    public final void onDisabled(Context context, Intent intent) {
        KpuLog.logInfo("KPUAdminReceiver", "~~~ KPU Agent admin is DISABLED ~~~", false);
        // Any mode other than PO schedules AdminMigrationWorker with the APP_UNINSTALL_DO request
        // and a delay of 1000L. In PO mode the flow restarts with FRAMEWORK as its policy source.
        if (DeviceState.getOwnerMode() != KPUConstants.OWNER_MODE.PO) {
            WorkHandler.getInstance().scheduleWork(1000L, KPUConstants.WORK_REQUEST.APP_UNINSTALL_DO, null, AdminMigrationWorker.class);
        } else {
            KPUUtils.initiateKPUFlow(KPUConstants.POLICY_SOURCE.FRAMEWORK, null);
        }
    }


}
