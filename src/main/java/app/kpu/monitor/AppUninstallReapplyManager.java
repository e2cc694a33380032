/*
 * Keeps a set of package names for each reinstall policy type and persists the whole map as one
 * JSON string in shared preferences. Each mutating method reads the current map from
 * PolicyPreferences, changes it and writes all of it back through saveToPreferences. The mutators
 * are synchronized on the single instance, which getInstance creates lazily under the static lock.
 */
package app.kpu.monitor;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.common.KPUConstants.POLICY_APP_REINSTALL_TYPE;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.kpu.util.KpuLog;

import org.json.JSONObject;

public final class AppUninstallReapplyManager {

    public enum FULLY_REMOVED_PACKAGE_STATUS {
        ALL_UNINSTALLED,
        PARTIAL_UNINSTALLED,
        NOT_EXIST,
    }

    public static AppUninstallReapplyManager instance;
    public static final Object lock = new Object();

    public static AppUninstallReapplyManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new AppUninstallReapplyManager();
            }
            return instance;
        }
    }

    /**
     * Serializes the whole map, not just the changed entry, so callers must pass the full current
     * map. The old key is removed and applied before the new string is put and applied again.
     */
    public static void saveToPreferences(ConcurrentHashMap list) {
        SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
        JSONObject jsonRetryAfterPackageUninstalledReapply = new JSONObject(list);
        String jsonString = jsonRetryAfterPackageUninstalledReapply.toString();
        editor.remove("RETRY_AFTER_PACKAGE_UNINSTALL_REINSTALL_KEY").apply();
        editor.putString("RETRY_AFTER_PACKAGE_UNINSTALL_REINSTALL_KEY", jsonString);
        editor.apply();
    }

    /**
     * Merges into any existing set, so duplicates collapse: a stored {a} plus [a, b] becomes {a,
     * b}. A null or empty array only logs an error and saves nothing.
     */
    public final synchronized void addPackages(POLICY_APP_REINSTALL_TYPE policy, String[] packageList) {
        KpuLog.logInfo("KPUAppUninstallReapplyPolicyManager", "@AddItem", false);

        ConcurrentHashMap policyMapCurrent = PolicyPreferences.getInstance()
                .getRetryAfterPackageUninstallReinstall();

        Set<String> packageListLatest;
        //The package list is valid
        if (!TextUtils.isEmpty(policy.name()) && packageList != null && packageList.length > 0) {
            if (policyMapCurrent.containsKey(policy.name())) {
                // The stored set is updated in place and then put back under the same key before
                // saving.
                packageListLatest = (Set<String>) policyMapCurrent.get(policy.name());
                if (packageListLatest != null) {
                    //Add the packages to the existing list
                    packageListLatest.addAll(new HashSet<>(Arrays.asList(packageList)));
                } else {
                    packageListLatest = new HashSet<>(Arrays.asList(packageList));
                }
            } else {
                packageListLatest = new HashSet<>(Arrays.asList(packageList));
            }

            policyMapCurrent.put(policy.name(), packageListLatest);
            saveToPreferences(policyMapCurrent);
        } else {
            KpuLog.logError("KPUAppUninstallReapplyPolicyManager", "No need to add empty package");
        }
    }

    /**
     * Removes an uninstalled package from the stored package lists
     * @param packageName name of the uninstalled package
     * @return for each policy type holding the package, its removal status and the type;
     * a single NOT_EXIST entry if no policy type holds the package
     */
    public final synchronized LinkedList removeUninstalledPackage(String packageName) {
        // Only the first policy type found holding the package, in map iteration order, has it
        // removed and saved. Later types holding it are reported with their sets unchanged.
        int matches = 0;
        boolean items_in_list = false;
        LinkedList<Object[]> result = new LinkedList<>();
        ConcurrentHashMap policyMapCurrent = PolicyPreferences.getInstance()
                .getRetryAfterPackageUninstallReinstall();

        Set<Map.Entry<String, Set<String>>> entrySet = policyMapCurrent.entrySet();
        Iterator<Map.Entry<String, Set<String>>> itr = entrySet.iterator();
        while (itr.hasNext()) {
            Map.Entry<String, Set<String>> set = itr.next();
            Set<String> packages = set.getValue();
            //remove package in the preferences
            if (!TextUtils.isEmpty(packageName) && packages.contains(packageName)) {
                if (matches == 0) {
                    packages.remove(packageName);
                    policyMapCurrent.put(set.getKey(), packages);
                    saveToPreferences(policyMapCurrent);
                    matches++;
                }

                //The packages of the policy are all uninstalled
                if (packages.size() == 0) {
                    result.add(new Object[]{FULLY_REMOVED_PACKAGE_STATUS.ALL_UNINSTALLED, set.getKey()});
                } else {
                    result.add(new Object[]{FULLY_REMOVED_PACKAGE_STATUS.PARTIAL_UNINSTALLED, set.getKey()});
                }

                items_in_list = true;
            }
        }
        if (!items_in_list) {
            // The second element is null because no policy type matched.
            result.add(new Object[]{FULLY_REMOVED_PACKAGE_STATUS.NOT_EXIST, null});
        }

        return result;
    }

    /**
     * Remove policy from preferences
     *
     * @param policyName policy type to remove
     */
    public final synchronized void removePolicyCategory(POLICY_APP_REINSTALL_TYPE policyName) {
        KpuLog.logInfo("KPUAppUninstallReapplyPolicyManager", "@" + "removePolicyCategory", false);

        ConcurrentHashMap<String, Set<String>> policyMapCurrent = PolicyPreferences.getInstance()
                .getRetryAfterPackageUninstallReinstall();

        // If the type is absent the map is unchanged, but it is still written back.
        policyMapCurrent.remove(policyName.name());

        //Save the change to preferences
        saveToPreferences(policyMapCurrent);
    }
}
