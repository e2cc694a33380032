/*
 * Listens for a policy request broadcast and, when the flow-complete preference allows it,
 * schedules SendKAIReportWorker through WorkHandler with a one-second delay; any other intent,
 * including a null one or one without an action, is ignored.
 */
package com.samsung.android.knox.kpu.kai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.kpu.util.KpuLog;
import app.kpu.util.WorkHandler;

public class KAIReportRequestReceiver extends BroadcastReceiver {
  private static final String TAG = "KAIReportRequestReceiver";

  @Override
  public final void onReceive(Context context, Intent intent) {
    KpuLog.logInfo(TAG, "onReceive()", false);
    if (intent != null) {
      String action = intent.getAction();
      // The null check comes first so an intent without an action is skipped rather than
      // dereferenced.
      if ((action != null && action.equals("com.samsung.android.knox.intent.action.KSP_POLICY_REQUEST"))) {
        KpuLog.logInfo(TAG, "KAI request data broadcast received", false);
        // The default of true means a device that has never stored this key still gets the report
        // scheduled; only an explicit false suppresses it.
        if (PolicyPreferences.getInstance().preferences.getBoolean(
                "KPU_FLOW_COMPLETE_PREF_KEY", true)) {
          KpuLog.logInfo(TAG, "Start KAI report send", false);
          WorkHandler.getInstance().scheduleWork(
                  1000L, KPUConstants.WORK_REQUEST.CHECK_AND_SEND_KAI_REPORT, null, SendKAIReportWorker.class);
        }
      }
    }
  }
}
