/*
 * Handles the two result broadcasts of app separation: the activate or deactivate return, and the
 * allowed-list return. A successful activation schedules AppSeparationVpnRetryWorker after one
 * second, while a successful deactivation or list update only logs. Each failure fills a small map
 * of report data and falls through to the shared tail, which schedules AppSeparationReportWorker
 * after one second with that map. Intents with any other action are ignored.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.appsep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.activity.b_2;

import com.samsung.android.knox.kpu.common.KPUConstants;

import textutil.StringBuilderHelper;

import java.util.HashMap;

import app.kpu.util.KpuLog;
import app.kpu.util.WorkHandler;

public class AppSeparationReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        KpuLog.logInfo("AppSeparationReceiver", "@AppSeparationReceiver -> onReceive", false);
        HashMap<String, String> reportData;
        WorkHandler workHandler;
        KPUConstants.WORK_REQUEST workName;
        if ("com.samsung.android.knox.intent.action.SEPARATION_ACTION_RETURN".equals(intent.getAction())) {
            KpuLog.logInfo("AppSeparationReceiver", "INTENT_SEPARATION_ACTION_RETURN", false);
            // status defaults to true, so a return broadcast without this extra counts as success.
            boolean status = intent.getBooleanExtra("status", true);
            String separationType = intent.getStringExtra("type");
            // Without a type the result can't be tied to an action, so the broadcast is dropped.
            if (TextUtils.isEmpty(separationType)) {
                return;
            }
            int actionType;
            try {
                actionType = b_2.separationActionCode(separationType);
            } catch (IllegalArgumentException | NullPointerException e) {
                e.printStackTrace();
                KpuLog.logError("AppSeparationReceiver", e.getMessage());
                // Zero is the value that is rejected just below, so a failing lookup ends in the
                // same early return as an unrecognised type.
                actionType = 0;
            }
            if (actionType == 0) {
                return;
            }
            // Ordinal 0 is handled as activation (the else branch) and 1 as deactivation; any
            // other ordinal is ignored.
            int ordinal = StringBuilderHelper.ordinal(actionType);
            if (ordinal != 0) {
                if (ordinal != 1) {
                    return;
                }
                if (status) {
                    KpuLog.logInfo("AppSeparationReceiver", "App separation deactivate successfully.", false);
                    return;
                }
                KpuLog.logInfo("AppSeparationReceiver", "App separation delete failure, update report and sent it out", false);
                reportData = new HashMap<>();
                // A failed deactivation is reported against the location key with ACTION_TYPE
                // "deactivate", which the report worker adds to the message as the failed action.
                reportData.put(KPUConstants.WORKER_DATA_TYPE.REPORT_KEY.name(), "appSepAllowListingAppsLocation");
                reportData.put(KPUConstants.WORKER_DATA_TYPE.ACTION_TYPE.name(), "deactivate");
            } else {
                if (status) {
                    KpuLog.logInfo("AppSeparationReceiver", "App separation activate successfully.", false);
                    KPUConstants.WORK_REQUEST requestName = KPUConstants.WORK_REQUEST.APP_SEPARATION_VPN_RETRY;
                    workHandler = WorkHandler.getInstance();
                    workHandler.getClass();
                    // No input data is passed; the worker reads the stored configurations itself.
                    WorkHandler.scheduleWork(1000L, requestName, null, AppSeparationVpnRetryWorker.class);
                    return;
                }
                KpuLog.logInfo("AppSeparationReceiver", "App separation activate failure, update report and sent it out", false);
                reportData = new HashMap<>();
                reportData.put(KPUConstants.WORKER_DATA_TYPE.REPORT_KEY.name(), "appSepAllowListingAppsLocation");
                reportData.put(KPUConstants.WORKER_DATA_TYPE.ACTION_TYPE.name(), "activate");
            }
        } else {
            if (!"com.samsung.android.knox.intent.action.SEPARATION_ALLOWEDLIST_RETURN".equals(intent.getAction())) {
                return;
            }
            KpuLog.logInfo("AppSeparationReceiver", "INTENT_SEPARATION_ALLOWEDLIST_RETURN", false);
            // A missing extra defaults to true, i.e. success, as with status above.
            if (intent.getBooleanExtra("SeparationWhiteListReturn", true)) {
                KpuLog.logInfo("AppSeparationReceiver", "App separation whitelist update successfully.", false);
                return;
            }
            KpuLog.logInfo("AppSeparationReceiver", "App separation whitelist update failure, update report and sent it out", false);
            reportData = new HashMap<>();
            // No ACTION_TYPE is put here, so the report for a list failure carries only the
            // general policy failure message.
            reportData.put(KPUConstants.WORKER_DATA_TYPE.REPORT_KEY.name(), "appSepAllowListingAppsList");
        }
        // Reached only from the three failure branches, each of which has filled reportData; every
        // success branch has already returned.
        KPUConstants.WORK_REQUEST reportRequest = KPUConstants.WORK_REQUEST.APP_SEPARATION_REPORT;
        workHandler = WorkHandler.getInstance();
        workName = reportRequest;
        workHandler.getClass();
        WorkHandler.scheduleWork(1000L, workName, reportData, AppSeparationReportWorker.class);
    }
}
