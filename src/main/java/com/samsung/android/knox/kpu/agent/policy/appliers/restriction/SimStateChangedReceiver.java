package com.samsung.android.knox.kpu.agent.policy.appliers.restriction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.Objects;

import app.event.KPUUtils;
import app.kpu.util.KpuLog;

/**
 * Retries the whole policy when the dual-SIM key last failed and slot 1 reports a state other
 * than READY. It is only active below S; from S onward, apply readies the slot itself before
 * setting the policy.
 */
public class SimStateChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "AdvRestrictionPolicyApplier";

    @Override
    public void onReceive(Context context, Intent intent) {
        KpuLog.logInfo(TAG, "SimStateChangedReceiver - > onReceive()", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return;
        }

        String simStatus;
        // A missing slot extra reads as -1 and is ignored. The condition acts only on slot 1.
        int slot = intent.getIntExtra("slot", -1);
        simStatus = intent.getStringExtra("ss");
        if (slot == 1 && !Objects.equals(simStatus, "READY")) {

            try {
                KpuLog.logDebug(TAG, "SimStateChangedReceiver - > onReceive - 2nd simcard inserted", false);
                // A missing category report, key report or null status ends in the catch below
                // and is only logged; no retry happens then.
                if (!ReportManager.getInstance().getReportWithCategory("RESTRICTION_CATEGORY").getKeyReport("doAdvancedRestrictionsDualSim").getPolicyStatus()) {
                    KpuLog.logInfo(TAG, "SimStateChangedReceiver - > Retry after SIM2 inserted", false);
                    KPUUtils.initiateKPUFlow(KPUConstants.POLICY_SOURCE.FRAMEWORK, null);
                }
            } catch (Exception e) {
                KpuLog.logError(TAG, e.getMessage());
            }
        }
    }
}
