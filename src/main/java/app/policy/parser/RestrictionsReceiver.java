/*
 * Reacts to an application-restrictions-changed broadcast by starting the KPU flow with the
 * framework as policy source. Other actions and pushes refused by the throttle are dropped; while
 * an APP_UPDATE work runs, the start is deferred instead.
 */
package app.policy.parser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.kpu.agent.flow.StartKspWorker;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.event.KPUUtils;
import app.kpu.util.KpuLog;
import app.kpu.util.PolicyPushThrottle;
import app.kpu.util.WorkHandler;

/**
 * Receives Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED where it is registered at run time
 * (below API 28) and starts the flow the way KPUConfigurationReceiver does for the same change.
 */
public final class RestrictionsReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        KpuLog.logInfo("RestrictionsReceiver", "@onReceive()", false);
        if (intent == null || !Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED.equals(intent.getAction())) {
            return;
        }
        if (!PolicyPushThrottle.getInstance().shouldAllowPush()) {
            return;
        }
        // Dropping any queued START_KSP work first means the reschedule below replaces an earlier
        // one rather than adding a second.
        WorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.START_KSP);
        if (WorkHandler.getInstance().isWorkRunning(KPUConstants.WORK_REQUEST.APP_UPDATE)) {
            // While an app update is running the flow is not started now; StartKspWorker is
            // scheduled to run 5000 ms later instead.
            WorkHandler.getInstance().scheduleWork(5000L, KPUConstants.WORK_REQUEST.START_KSP, null, StartKspWorker.class);
            return;
        }
        KPUUtils.initiateKPUFlow(KPUConstants.POLICY_SOURCE.FRAMEWORK, intent);
    }
}
