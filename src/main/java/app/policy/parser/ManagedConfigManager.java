/*
 * Holds managed-configuration state behind one lazily created shared instance. This state covers
 * the receiver for restriction changes, the parsed configurations, the owner name, the label and
 * the bundles being handled. Fields are public and several are volatile, so other threads see the
 * latest reference written to them. Accessors supply empty-string defaults for the owner name and
 * label.
 */
package app.policy.parser;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.common.KPUConstants.OWNER_MODE;

/**
 * This class is used as common manager for {@link RestrictionsReceiver}
 */
public final class ManagedConfigManager {
    private static final String TAG = "ManagedConfigManager";
    /**
     * Guards creation of the shared instance in getInstance.
     */
    public static final Object LOCK = new Object();
    public final RestrictionsReceiver restrictionsReceiver;
    public static ManagedConfigManager instance;
    /**
     * The configuration that getActivePolicy hands out.
     */
    public volatile TaggedBundle crossProfileData;
    public volatile String currentRestrictionKey;

    public KPUConfigurations configurations;
    public KPUConfigurations secondaryConfigurations;
    public String ownerName;
    public String label;
    public volatile TaggedBundle newCrossProfileData;
    public Bundle policyBundle;

    public ManagedConfigManager() {
        // The receiver is created with each instance but only listens after
        // registerRestrictionsReceiver is called.
        restrictionsReceiver = new RestrictionsReceiver();
    }

    /**
     * Get the ManagedConfigManager instance
     *
     * @return ManagedConfigManager instance
     */
    public static ManagedConfigManager getInstance() {
        // Creation happens under LOCK, so two threads calling at once cannot each build their own
        // instance.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ManagedConfigManager();
            }
            return instance;
        }
    }

    /**
     * Getter for the {@link TaggedBundle} active configuration
     *
     * @return active configuration
     */
    public TaggedBundle getActivePolicy() {
        return crossProfileData;
    }

    public String getLabelOrEmpty() {
        return this.label == null ? "" : this.label;
    }

    public KPUConfigurations getKpuConfig() {
        KpuLog.logInfo(TAG, "@getKpuConfig", false);
        return configurations;
    }

    public String getOwnerNameOrEmpty() {
        return this.ownerName == null ? "" : this.ownerName;
    }

    public String getCurrentRestrictionKey() {
        return currentRestrictionKey;
    }

    /**
     * Check if a policy is enabled based on the current mode
     *
     * @param type CURRENT mode
     */
    public boolean isPolicyEnabled(OWNER_MODE type) {
        // Returns the enabled flag of the policy for the given mode. A null configuration, a
        // missing policy for that mode, or any mode other than DO or PO falls through to false.
        switch (type) {
            case DO:
                if (configurations != null && configurations.getDoPolicy() != null) {
                    return configurations.getDoPolicy().getEnabled();
                }
                break;
            case PO:
                if (configurations != null && configurations.getPoPolicy() != null) {
                    return configurations.getPoPolicy().getEnabled();
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Register receiver to listen to Application Restrictions change
     *
     */
    public void registerRestrictionsReceiver() {
        // The receiver is registered on the context from DeviceState for the platform broadcast
        // sent when application restrictions change.
        IntentFilter filter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        DeviceState.getContext().registerReceiver(restrictionsReceiver, filter);
        KpuLog.logInfo(TAG, "@registerListener - Dynamic receiver registered", false);
    }
}
