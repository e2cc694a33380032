/*
 * Wraps Samsung Knox device-admin calls that lock this app in place as a device admin. The
 * constructor stores the Context and fetches an EnterpriseDeviceManager, an EnterpriseKnoxManager
 * and an ApplicationPolicy into public fields, so it must run before any method. Each method then
 * reads those fields, logs through KpuLog and catches failures instead of throwing them, so a
 * failed call shows up as false or as a log line.
 */
package app.knox.policy;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.PolicyPreferences;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Knox device-manager helper for this app's admin defaults: admin activation allowlist, Knox
 * delegation, admin removal and uninstallation. Built with the (Context) constructor.
 */
public final class KnoxPolicyHelper {

    /**
     * Context from the constructor; its package name identifies this app in the admin-removal and
     * uninstall calls.
     */
    public final Object target;
    /**
     * ApplicationPolicy taken from cache in the constructor; only setUninstallationDisabled reads
     * it.
     */
    public Object config;
    /**
     * EnterpriseDeviceManager instance used to read and set whether this app's admin is removable.
     */
    public Object cache;
    /**
     * EnterpriseKnoxManager instance used to read and set Knox delegation.
     */
    public Object manager;

    public final void applyAdminActivationPolicy(ApplicationPolicy policy) {
        try {
            String message;
            // When new admin activation is already disallowed, this branch only logs, so the
            // allowlist is neither rebuilt nor saved again.
            if (!policy.isNewAdminActivationEnabled(false)) {
                message = "Admin activation already disallowed ";
            } else {
                KpuLog.logInfo("DefaultPolicyMDMUtils", "@applyAdminActivationPolicy", false);
                String poPackageName = KnoxUtils.getPoPackageName(DeviceState.getContext());
                // Fixed Knox package names plus this app and the package returned by
                // getPoPackageName make up the base allowlist.
                String[] packages = {"com.sec.knox.kccagent", "com.samsung.android.kgclient",
                    "com.samsung.android.knox.efota", "com.samsung.android.knox.efota.plugin", "com.samsung.android.knox.core.efota",
                    ((Context) target).getPackageName(), poPackageName};
                // The set drops duplicates, so a package that is both listed here and an active
                // admin appears once.
                Set allowlist = new HashSet<>(Arrays.asList(packages));
                ArrayList activeAdmins = KnoxUtils.getActiveAdminPackages(DeviceState.getContext());
                if (!activeAdmins.isEmpty()) {
                    allowlist.addAll(activeAdmins);
                }
                ArrayList allowlistedPackages = new ArrayList<>(allowlist);
                KpuLog.logInfo("DefaultPolicyMDMUtils", "allowlisted admin pkgs " + allowlistedPackages, false);
                // The result is only logged; a false result does not stop the save or the block
                // that follow.
                boolean added = policy.addNewAdminActivationAppWhiteList(allowlistedPackages);
                PolicyPreferences preferences = PolicyPreferences.getInstance();
                // The saved set equals the list just sent to Knox, and it is written even when
                // added is false.
                HashSet storedPackages = new HashSet<>(allowlistedPackages);
                SharedPreferences.Editor editor = preferences.editor;
                editor.putStringSet("WHITELIST_PACKAGES_KEY", storedPackages);
                // apply() queues the write, so the stored allowlist may reach disk after this
                // method returns.
                editor.apply();
                KpuLog.logInfo("DefaultPolicyMDMUtils", "Add new allowlist " + added, false);
                // The allowlist is registered before new activations are blocked, and the block's
                // result becomes the final log message.
                message = "Prevent new admin activation result " + policy.preventNewAdminActivation(true);
            }
            KpuLog.logInfo("DefaultPolicyMDMUtils", message, false);
        } catch (Throwable e) {
            KpuLog.logError("DefaultPolicyMDMUtils", e.getMessage());
        }
    }

    public final boolean isKnoxDelegationEnabled() {
        try {
            // Returns false on failure, so false means either delegation is off or the query
            // failed.
            boolean enabled = ((EnterpriseKnoxManager) manager).getAdvancedRestrictionPolicy().isKnoxDelegationEnabled();
            KpuLog.logInfo("DefaultPolicyMDMUtils", "@isKnoxDelegationEnabled - result : " + enabled, false);
            return enabled;
        } catch (Throwable e) {
            KpuLog.errorWithTrace("DefaultPolicyMDMUtils", e.getMessage(), e);
            return false;
        }
    }

    public final boolean isAdminRemovable() {
        try {
            // Catches Exception rather than Throwable, and on failure reports the admin as not
            // removable.
            return ((EnterpriseDeviceManager) cache).getAdminRemovable(((Context) target).getPackageName());
        } catch (Exception e) {
            KpuLog.logError("DefaultPolicyMDMUtils", "Failed to get admin removable " + e.getMessage());
            return false;
        }
    }

    public final boolean setKnoxDelegationEnabled(boolean enabled) {
        try {
            KpuLog.logInfo("DefaultPolicyMDMUtils", "@setKnoxDelegationEnabled - " + enabled, false);
            // The result from Knox is returned unchanged, and false is also returned when the call
            // throws.
            boolean result = ((EnterpriseKnoxManager) manager).getAdvancedRestrictionPolicy().setKnoxDelegationEnabled(enabled);
            KpuLog.logInfo("DefaultPolicyMDMUtils", "@setKnoxDelegationEnabled - result : " + result, false);
            return result;
        } catch (Throwable e) {
            KpuLog.errorWithTrace("DefaultPolicyMDMUtils", e.getMessage(), e);
            return false;
        }
    }

    public final void setAdminRemovable(boolean removable) {
        try {
            // The flag goes into the log, and the call applies it to this app's own package.
            KpuLog.logInfo("DefaultPolicyMDMUtils", "@setKpuAdminRemovable" + removable, false);
            ((EnterpriseDeviceManager) cache).setAdminRemovable(removable, ((Context) target).getPackageName());
        } catch (Throwable e) {
            KpuLog.errorWithTrace("DefaultPolicyMDMUtils", e.getMessage(), e);
        }

    }

    public final void setUninstallationDisabled(boolean disabled) {
        // The log is written before the try, so it appears even when the policy call fails.
        KpuLog.logInfo("DefaultPolicyMDMUtils", "@setKpuUninstallationDisabled", false);
        Object context = target;
        Object policy = config;

        try {
            // True disables uninstalling this app, and false turns uninstalling back on.
            if (disabled) {
                ((ApplicationPolicy) policy).setApplicationUninstallationDisabled(((Context) context).getPackageName());
            } else {
                ((ApplicationPolicy) policy).setApplicationUninstallationEnabled(((Context) context).getPackageName());
            }
        } catch (Throwable e) {
            KpuLog.errorWithTrace("DefaultPolicyMDMUtils", e.getMessage(), e);
        }
    }

    public KnoxPolicyHelper(Context context) {
        this.target = context;
        // cache must be set before config, which is read from it, and failures here are not caught
        // and reach the caller.
        this.cache = EnterpriseDeviceManager.getInstance(context);
        this.manager = EnterpriseKnoxManager.getInstance(context);
        this.config = ((EnterpriseDeviceManager) this.cache).getApplicationPolicy();
    }
}
