/*
 * Accepts only the SEND_APP_CONTENT broadcast carrying a content URI, and only when the Knox API
 * level is above 33. In that case it stores the URI string in AppState, schedules
 * READ_AND_SAVE_NEW_PCT_POLICY with a 20000L delay, sets the state to CHECKING_POLICIES and posts
 * IGNORE. Any other broadcast, a missing URI or a lower API level does nothing.
 */
package com.samsung.android.knox.kpu.agent.flow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.KPUConstants;

import lib.agent.base.common.engine.core.AppLogger;
import lib.agent.base.common.engine.core.AppState;
import lib.agent.base.common.engine.core.KpuController;
import lib.agent.base.common.engine.core.state.KpuStateMachine;
import lib.agent.base.common.engine.core.work.WorkScheduler;

public class PCTPolicyTransferReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // A null action is checked first, so the equals call on the next line cannot throw.
        if (intent .getAction() != null) {
            if(intent.getAction().equals("com.sec.enterprise.knox.cloudmdm.smdms.intent.action.SEND_APP_CONTENT")) {
                AppLogger.debug("PCTPolicyTransferReceiver", "@onReceive action - " + intent.getAction());
                Uri uri = intent.getParcelableExtra("com.sec.enterprise.knox.cloudmdm.smdms.extra.APP_CONTENT_URI");
                // Both conditions must hold. A missing extra gives null and is ignored.
                if (uri != null && EnterpriseDeviceManager.getAPILevel() > 33) {
                    AppLogger.error("PCTPolicyTransferReceiver", "uri == " + uri);
                    // The URI is saved before the work is scheduled, so it is already in AppState
                    // when the request is queued.
                    AppState.getInstance().setAppContentUri(uri.toString());
                    WorkScheduler.getInstance().schedule(20000L, KPUConstants.WORK_REQUEST.READ_AND_SAVE_NEW_PCT_POLICY);
                    // The state is set before the event is posted.
                    KpuStateMachine.getInstance().setState(KPUConstants.KPU_STATE.CHECKING_POLICIES);
                    KpuController.postEvent(KPUEvent.IGNORE);
                }
            }
        }
    }
}
