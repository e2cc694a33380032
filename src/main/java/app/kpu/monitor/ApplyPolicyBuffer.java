package app.kpu.monitor;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.PolicyPreferences;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.kpu.util.KpuLog;

/**
 * Maps a policy key to the packages still awaited before it may apply. Changes are written back
 * through setRetryAfterPackageInstall.
 */
public final class ApplyPolicyBuffer implements Serializable {
    public ConcurrentHashMap<String, Set<String>> packagesByType;

    public ApplyPolicyBuffer() {
        KpuLog.logInfo("KPUApplyPolicyBuffer", "@KPUApplyPolicyBuffer()", false);
        packagesByType = new ConcurrentHashMap<>();
    }

    /**
     * Adds the packages to the set awaited by the policy and saves the map
     */
    public final synchronized void add(String policy, String[] packages) {
        KpuLog.logInfo("KPUApplyPolicyBuffer", "@add: " + policy, false);
        Set<String> awaited = packagesByType.get(policy);
        if (awaited == null) {
            awaited = new HashSet<>();
        }
        awaited.addAll(Arrays.asList(packages));
        packagesByType.put(policy, awaited);
        PolicyPreferences.getInstance().setRetryAfterPackageInstall(packagesByType);
    }

    /**
     * Drops the policy with its packages and saves the map
     */
    public final synchronized void remove(String policy) {
        KpuLog.logInfo("KPUApplyPolicyBuffer", "@remove: " + policy, false);
        packagesByType.remove(policy);
        PolicyPreferences.getInstance().setRetryAfterPackageInstall(packagesByType);
    }

    public final boolean hasPolicy(String policy) {
        return packagesByType.containsKey(policy);
    }

    public final boolean isEmpty() {
        return packagesByType.isEmpty();
    }

    public final synchronized void clear() {
        packagesByType.clear();
        PolicyPreferences.getInstance().setRetryAfterPackageInstall(packagesByType);
    }

    /**
     * Reloads the map saved before the service was killed
     */
    public final synchronized void recover() {
        ConcurrentHashMap<String, Set<String>> saved = PolicyPreferences.getInstance().getRetryAfterPackageInstall();
        if (saved != null) {
            packagesByType = saved;
        }
    }

    /**
     * To check if a policy can apply
     * @param policy policy that want to check
     * @return true: can apply, otherwise: cannot apply the policy
     */
    public final boolean canApply(String policy) {
        //If the policy not exist in the hashmap => can apply it
        if (!packagesByType.containsKey(policy))
            return true;

        /**
          * The policy has been added in the hashmap
          * However the package list is null => can apply
          */
        if (packagesByType.get(policy) == null)
            return true;

        /**
         * The policy is in the hashmap and the package list
         * is not empty => cannot apply the policy.
         */
        Set<String> packages = packagesByType.get(policy);
        // An empty set means nothing is pending, so the policy can apply. A non-empty set blocks
        // it.
        return packages.size() == 0;
    }

    /**
     * Remove the installed package
     * @param packageName package name to be removed from the list
     * @return for each policy holding the package, its install status and the policy;
     * a single NOT_EXIST entry if no policy holds the package
     */
    public final synchronized LinkedList<Object[]> removePackage(String packageName) {
        // matches limits removal and saving to the first policy with the package. Later matches are
        // reported with their sets unchanged.
        int matches = 0;
        boolean items_in_list = false;
        LinkedList<Object[]> result = new LinkedList<>();

        Set<Map.Entry<String, Set<String>>> entrySet = packagesByType.entrySet();
        for (Map.Entry<String, Set<String>> set : entrySet) {
            Set<String> packages = set.getValue();
            if (!TextUtils.isEmpty(packageName) && packages.contains(packageName)) {
                if (matches == 0) {
                    packages.remove(packageName);
                    packagesByType.put(set.getKey(), packages);
                    PolicyPreferences.getInstance().setRetryAfterPackageInstall(packagesByType);
                    matches++;
                }

                //The packages of the policy are all installed
                if (packages.size() == 0) {
                    result.add(new Object[]{InstallState.ALL_INSTALLED, set.getKey()});
                } else {
                    result.add(new Object[]{InstallState.PARTIAL_INSTALLED, set.getKey()});
                }

                items_in_list = true;
            }
        }

        //No item in the list
        if (!items_in_list) {
            result.add(new Object[]{InstallState.NOT_EXIST, null});
        }

        return result;
    }
}
