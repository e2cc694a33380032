/*
 * Handles two broadcasts. For SEND_APP_CONTENT with a URI extra, and only when the Knox API level
 * is above 33, it saves the URI and schedules PCTPolicyReceiveWorker to copy the policy after 20
 * seconds. It also sets the UI state to checking policies and fires the IGNORE event. For
 * UNINSTALL_KSP it schedules AdminMigrationWorker after 1 second, but only when
 * DeviceState.isFlagISet() is true and the receiver runs as user 0. Any other action, or a null
 * action, does nothing.
 */
package com.samsung.android.knox.kpu.agent.pct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.UserHandle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.AdminMigrationWorker;
import com.samsung.android.knox.kpu.agent.ui.UIManager;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import app.event.KPUUtils;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.WorkHandler;

public class PCTPolicyTransferReceiver extends BroadcastReceiver {
    private static final String TAG = "PCTPolicyTransferReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            KpuLog.debug(TAG, "@onReceive action - " + intent.getAction());
            if (intent.getAction().equals("com.sec.enterprise.knox.cloudmdm.smdms.intent.action.SEND_APP_CONTENT")) {
                Uri uri = intent.getParcelableExtra("com.sec.enterprise.knox.cloudmdm.smdms.extra.APP_CONTENT_URI");
                // With no URI, or at API level 33 or lower, the intent is dropped and nothing is
                // scheduled.
                if (uri != null && EnterpriseDeviceManager.getAPILevel() > 33) {
                    KpuLog.debugSensitive(TAG, "uri == " + uri);
                    // The URI has to be saved before scheduling, because the worker is scheduled
                    // without data and reads the URI back from PolicyPreferences.
                    PolicyPreferences.getInstance().setPolicyContentUri(uri.toString());

                    /**
                     * Schedule PCT policy reception flow with 20 sec delay.
                     */
                    WorkHandler.getInstance().scheduleWorkWithoutData(
                        20000L,
                        KPUConstants.WORK_REQUEST.READ_AND_SAVE_NEW_PCT_POLICY,
                        PCTPolicyReceiveWorker.class);

                    UIManager.getInstance().setState(KPUConstants.KPU_STATE.CHECKING_POLICIES);

                    KPUUtils.handleEvent(KPUEvent.IGNORE);
                }

            } else if(intent.getAction().equals("com.samsung.android.knox.kpu.action.UNINSTALL_KSP")) {
                // User id 0 is the system user, so a copy of this receiver running in any other
                // user never schedules the uninstall work.
                if (DeviceState.isFlagISet() && UserHandle.myUserId() == 0) {
                    WorkHandler.getInstance().scheduleWorkWithoutData(
                        1000L,
                        KPUConstants.WORK_REQUEST.APP_UNINSTALL_DO,
                        AdminMigrationWorker.class);
                }
            }
        }
    }
}
