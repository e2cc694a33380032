/*
 * Handles a framework request to reapply policies. It stores the list of packages to reapply as a
 * set in PolicyPreferences and clears the report-status-changed flag. It then starts the KPU flow
 * with the framework as its source and no intent.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.event.KPUUtils;
import app.kpu.util.KpuLog;

public class PolicyReapplyReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction() != null && intent.getAction().equals("com.samsung.android.knox.intent.action.REAPPLY_POLICY")) {
      KpuLog.logInfo(PolicyReapplyReceiver.class.getSimpleName(), "@onReceive action - " + intent.getAction(), false);
      // If the list is missing it becomes an empty set, and duplicates collapse, so [a, b, a] is
      // stored as {a, b}.
      ArrayList<String> reapplyPolicyPackageList = intent.getStringArrayListExtra("com.samsung.android.knox.intent.extra.REAPPLY_POLICY_LIST");
      Set<String> reapplyStringSet = reapplyPolicyPackageList != null ? new HashSet<>(reapplyPolicyPackageList) : new HashSet<>();
      SharedPreferences.Editor reapplyEditor = PolicyPreferences.getInstance().editor;
      reapplyEditor.putStringSet("POLICY_REAPPLY_LIST_KEY", reapplyStringSet);
      reapplyEditor.apply();
      SharedPreferences.Editor statusEditor = PolicyPreferences.getInstance().editor;
      statusEditor.putBoolean("REPORT_STATUS_CHANGED_KEY", false);
      statusEditor.apply();
      // Both preference changes are applied before the flow starts; apply() updates memory at
      // once, so the flow sees the new list and the cleared flag.
      KPUUtils.initiateKPUFlow(KPUConstants.POLICY_SOURCE.FRAMEWORK, null);
    }
  }
}
