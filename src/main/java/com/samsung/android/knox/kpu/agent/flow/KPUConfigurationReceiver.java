/*
 * Turns policy-change broadcasts into starts of the policy flow, each gated by the push throttle.
 * For the internal notify action and the restrictions-changed action, any pending START_KSP work
 * is cancelled first. If APP_UPDATE work is running, the start is pushed back by scheduling
 * START_KSP with StartKspWorker 5 seconds out; otherwise the flow starts at once with FRAMEWORK as
 * its policy source. The change-initiated action only schedules START_KSP 20 seconds out, and any
 * other action is ignored.
 */
package com.samsung.android.knox.kpu.agent.flow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.kpu.common.KPUConstants;

import app.event.KPUUtils;
import app.kpu.util.KpuLog;
import app.kpu.util.PolicyPushThrottle;
import app.kpu.util.WorkHandler;

public class KPUConfigurationReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {

        KpuLog.logInfo("KPUConfigurationReceiver", "@onReceive()", false);

        // This return is needed because a switch on a null String throws NullPointerException.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        KpuLog.logInfo("KPUConfigurationReceiver", "@onReceive() - " + intent.getAction(), false);
        switch (intent.getAction()) {
            case "com.samsung.android.knox.intent.action.NOTIFY_KPU_INTERNAL":
                // The throttle is checked before anything is cancelled, so a throttled broadcast
                // leaves an already scheduled start in place.
                if (!PolicyPushThrottle.getInstance().shouldAllowPush()) {
                    return;
                }
                // The pending START_KSP request is dropped before either branch runs, so this
                // broadcast takes its place rather than adding a second start.
                WorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.START_KSP);
                if (WorkHandler.getInstance().isWorkRunning(KPUConstants.WORK_REQUEST.APP_UPDATE)) {
                    // While an APP_UPDATE job runs, the flow is not started now but retried
                    // through StartKspWorker after 5000 ms.
                    WorkHandler.getInstance().scheduleWork(5000L, KPUConstants.WORK_REQUEST.START_KSP, null, StartKspWorker.class);
                    return;
                }
                KPUUtils.initiateKPUFlow(KPUConstants.POLICY_SOURCE.FRAMEWORK, null);
                break;

            case "com.android.vending.APPLICATION_RESTRICTIONS_CHANGED":
                if (!PolicyPushThrottle.getInstance().shouldAllowPush()) {
                    return;
                }
                WorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.START_KSP);

                if (WorkHandler.getInstance().isWorkRunning(KPUConstants.WORK_REQUEST.APP_UPDATE)) {
                    WorkHandler.getInstance().scheduleWork(5000L, KPUConstants.WORK_REQUEST.START_KSP, null, StartKspWorker.class);
                    return;
                }
                KPUUtils.initiateKPUFlow(KPUConstants.POLICY_SOURCE.FRAMEWORK, null);
                break;

            case "com.android.vending.APPLICATION_RESTRICTIONS_CHANGE_INITIATED":
                if (!PolicyPushThrottle.getInstance().shouldAllowPush()) {
                    return;
                }
                // Nothing is cancelled here, so a later restrictions-changed broadcast cancels
                // this 20 second request and replaces it.
                WorkHandler.getInstance().scheduleWork(20000L, KPUConstants.WORK_REQUEST.START_KSP, null, StartKspWorker.class);
                break;
            default:
                break;

        }

    }
}
