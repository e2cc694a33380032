/*
 * Keeps a persisted set of policy event names that are still waiting for asynchronous callbacks,
 * stored in preferences under ASYNC_CALL_BACK_TRACKER_KEY. Names are added when callbacks are
 * expected and removed as they arrive; the removal that empties the set fires the next flow event.
 */
package com.samsung.android.knox.kpu.agent.report;

import android.content.SharedPreferences;
import android.os.Build;

import com.samsung.android.knox.kpu.agent.ui.UIManager;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.common.KPUEvent;

import java.util.Set;

import app.kpu.util.KpuLog;

import app.kpu.util2.KnoxUtils;

import app.event.KPUUtils;

public class AsyncPolicyCallBackTracker {

    private static final String TAG = "AsyncPolicyCallBackTracker";

    /**
     * Add event name to the set of pending policy callbacks
     * @param name - policy event name
     */
    public static void addCallBackEventName(final String name) {
        KpuLog.logInfo(TAG, "@addCallBackEventName : event name -> " + name, false);
        // Reads the set, adds the name and writes the whole set back with apply, which writes
        // asynchronously; adding a name already present leaves the set unchanged.
        final Set<String> asyncCallbackTracker = PolicyPreferences.getInstance().getAsyncCallbackTracker();
        asyncCallbackTracker.add(name);
        final SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
        editor.putStringSet("ASYNC_CALL_BACK_TRACKER_KEY", asyncCallbackTracker);
        editor.apply();
    }

    /**
     * Clear all event names from policy callback
     */
    public static void clearCallBackEvents() {
        final SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
        // Putting a null set through SharedPreferences.Editor removes the key, so the next read
        // gets whatever default getAsyncCallbackTracker supplies.
        editor.putStringSet("ASYNC_CALL_BACK_TRACKER_KEY", null);
        editor.apply();
    }

    /**
     * Remove event name upon receiving callback from listener
     * and trigger the next event if all policy callbacks have been received
     *
     * @param name - policy event name
     */
    public static void removeCallBackEvent(final String name) {
        KpuLog.logInfo(TAG, "@removeCallBackEvent : event name -> " + name, false);
        final Set<String> asyncCallbackTracker = PolicyPreferences.getInstance().getAsyncCallbackTracker();
        // When nothing is pending, a stray or repeated callback returns here and fires no event.
        if (asyncCallbackTracker.isEmpty()) return;

        asyncCallbackTracker.remove(name);
        final SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
        editor.putStringSet("ASYNC_CALL_BACK_TRACKER_KEY", asyncCallbackTracker);
        editor.apply();

        // Other callbacks are still outstanding, so this one stops here; only the removal that
        // leaves the set empty goes on.
        if (!asyncCallbackTracker.isEmpty()) return;

        final KPUEvent event;
        // In cross-profile mode the event is SEND_CROSS_PROFILE_POLICY on SDK R or later, or
        // before R once the KSP cross-profile response has been received; otherwise it is
        // UPDATE_KES. Outside that mode, the report status is shown if a report exists, and then
        // SEND_REPORT is sent.
        if (PolicyPreferences.getInstance().preferences.getBoolean("APPLY_CROSS_PROFILE_POLICIES", false)) {
            event = (KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R) ||
                    PolicyPreferences.getInstance().preferences.getBoolean("KSP_CROSS_PROFILE_RESPONSE_RECEIVED", false))
                    ? KPUEvent.SEND_CROSS_PROFILE_POLICY
                    : KPUEvent.UPDATE_KES;
        } else {
            final Report report = ReportManager.getInstance().getReport();

            if (report != null) {
                UIManager.getInstance().showStatus(report.getStatus());
            }
            event = KPUEvent.SEND_REPORT;
        }

        KPUUtils.handleEvent(event);
    }
}
