package com.samsung.android.knox.kpu.agent.report;

import android.content.SharedPreferences;

import com.samsung.android.knox.kpu.PolicyPreferences;

import java.util.Set;

import app.kpu.util.KpuLog;

/**
 * Same persisted-set pattern as AsyncPolicyCallBackTracker, under its own key, but removing the
 * last entry fires no event.
 */
public class DelayedPoliciesTracker {

    private static final String TAG = "DelayedPoliciesTracker";

    /**
     * Add event name to the set of delayed policies
     * @param name - policy event name
     */
    public static void addCallBackEventName(final String name) {
        KpuLog.logInfo(TAG, "@addDelayedPolicy : event name -> " + name, false);
        final Set<String> delayedPolicies = PolicyPreferences.getInstance().getDelayedPolicies();
        delayedPolicies.add(name);
        final SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
        editor.putStringSet("DELAYED_POLICIES_KEY", delayedPolicies);
        editor.apply();
    }

    /**
     * Clear all pending policies from the set
     */
    public static void clearCallBackEvents() {
        final SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
        // A null set removes the key, so later reads see no delayed policies.
        editor.putStringSet("DELAYED_POLICIES_KEY", null);
        editor.apply();
    }

    /**
     * Remove event name from the set of delayed policies
     *
     * @param name - policy event name
     */
    public static void removeCallBackEvent(final String name) {
        KpuLog.logInfo(TAG, "@removeDelayedPolicy : event name -> " + name, false);
        final Set<String> delayedPolicies = PolicyPreferences.getInstance().getDelayedPolicies();
        // Nothing is written when the set is already empty. Removing an absent name rewrites the
        // set unchanged.
        if (!delayedPolicies.isEmpty()) {
            delayedPolicies.remove(name);
            final SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
            editor.putStringSet("DELAYED_POLICIES_KEY", delayedPolicies);
            editor.apply();
        }
    }
}
