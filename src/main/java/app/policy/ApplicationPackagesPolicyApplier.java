/*
 * Applies the application-package sections of a policy through the wrapper's management calls and
 * records one outcome per policy key in the category report. applyPolicy runs the key methods in a
 * fixed order and picks device-only or profile-only steps from the target mode. Each key method
 * reads the OPERATION chosen for its key from decisionMap. IDLE refreshes the stored report. APPLY
 * compares the new list with the previous policy's list, removes entries that were dropped, then
 * adds the new list. REVOKE removes what the previous policy had set. A lone "*" entry is turned
 * into the regex ".*" before several of the management calls.
 */
package app.policy;

import android.os.Build;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.application.AppUpdate;
import com.samsung.android.knox.kpu.agent.policy.model.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Concrete applier for the application category. The state it reads (decisionMap, both policies,
 * mdmUtils, resources, isDeviceTarget and the key names) is not declared here, so it comes from
 * the ApplicationPolicyApplier parent. This class adds the per-key apply methods and two list
 * helpers.
 */
public final class ApplicationPackagesPolicyApplier extends ApplicationPolicyApplier {

    /**
     * Keeps both the new and the previous policy. APPLY paths compare against oldAppPolicy and
     * pass null to splitToArrayList when it is absent. REVOKE paths read oldAppPolicy with no null
     * check, so a REVOKE decision needs a previous policy.
     */
    public ApplicationPackagesPolicyApplier(HashMap decisionMap, KPUConstants.KPU_STATUS status,
                                            CategoryReport categoryReport,
                                            KPUConstants.POLICY_TARGET_MODE target, ApplicationPolicyWrapper mdmUtils,
                                            ApplicationPolicy newAppPolicy, ApplicationPolicy oldAppPolicy) {
        this.decisionMap = decisionMap;
        this.status = status;
        this.categoryReport = categoryReport;
        this.mdmUtils = mdmUtils;
        this.applicationPolicy = newAppPolicy;
        this.oldPolicy = oldAppPolicy;
        // The target mode is set through setTargetMode. applyPolicy later branches on
        // isDeviceTarget to choose between the device-only steps and the install step.
        setTargetMode(target);
        categoryName = "APPLICATION_CATEGORY";
        // Adds the app-management permission string to the inherited ownerPermissions collection.
        // categoryName above labels this applier's reports.
        ownerPermissions.add("com.samsung.android.knox.permission.KNOX_APP_MGMT");
    }

    // Returns the packages of oldList that are no longer present in newList.
    private static ArrayList subtractPackages(ArrayList oldList, ArrayList newList) {
        // A map from package to flag computes the set difference. Each old entry starts as false,
        // any entry also found in newList is overwritten with true, and the entries still false
        // are the ones to revoke. Example: old [a, b, c] and new [b, d] give a=false, b=true,
        // c=false, d=true, so a and c are returned.
        HashMap itemOperation = new HashMap();
        Iterator pkgIterator = oldList.iterator();

        String pkg;
        while(pkgIterator.hasNext()) {
            pkg = (String)pkgIterator.next();
            itemOperation.put(pkg, false);
        }

        pkgIterator = newList.iterator();

        while(pkgIterator.hasNext()) {
            pkg = (String)pkgIterator.next();
            itemOperation.put(pkg, true);
        }

        ArrayList revokeItemList = new ArrayList();
        // The result follows HashMap iteration order, not oldList order. A package repeated in
        // oldList comes back once, because map keys are unique.
        Iterator entryIterator = itemOperation.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)entryIterator.next();
            if (!(Boolean)entry.getValue()) {
                revokeItemList.add((String)entry.getKey());
            }
        }

        return revokeItemList;
    }

    /**
     * Returns a new list in which an entry exactly equal to "*" becomes ".*". Every other entry,
     * including partial wildcards such as "com.*", is copied unchanged, and the input list is not
     * modified. Example: ["*", "a.b"] becomes [".*", "a.b"]. Objects.equals lets null entries pass
     * through without throwing.
     */
    public static ArrayList toRegexPackages(ArrayList packageNames) {
        ArrayList regexPackageNames = new ArrayList();
        Iterator pkgIterator = packageNames.iterator();

        while(pkgIterator.hasNext()) {
            String packageName = (String)pkgIterator.next();
            if (Objects.equals(packageName, "*")) {
                packageName = ".*";
            }

            regexPackageNames.add(packageName);
        }

        return regexPackageNames;
    }

    /**
     * The steps shared by both targets run first, then either the device-only keys or the install
     * list. The steps do not pass results to each other; each reads its own key from decisionMap
     * and writes its own report.
     */
    @Override
    public final void applyPolicy() {
        KpuLog.logInfo("ApplicationPackagesPolicyApplier", "@apply", false);
        this.applyNotificationAllowlist();
        this.applyAllowlistPackages();
        this.applyBlocklistPackages();
        this.applyForceStopBlocklist();
        this.applyClearCacheBlocklist();
        this.applyClearDataBlocklist();
        // The else branch covers every target that is not the device, and it runs only the install
        // step.
        if (this.isDeviceTarget) {
            this.applyDisableUpdatePackages();
            this.applyWidgetAllowlist();
            this.applyWidgetBlocklist();
            this.applyNotificationBlocklist();
        } else {
            this.applyInstallApplications();
            // Runs only on SDK levels below R with owner mode PO. One fixed package is added to
            // the app allowlist after applyAllowlistPackages has run, so it is added whatever that
            // step decided. The boolean result is ignored, and any Throwable is only logged.
            if (!KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R) && DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                try {
                    this.mdmUtils.applicationPolicy.addAppPackageNameToWhiteList("com.sec.enterprise.knox.cloudmdm.smdms");
                } catch (Throwable e) {
                    KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                }
            }
        }

    }

    /**
     * Brings the app-package allowlist in line with the new policy and reports how many packages
     * were added.
     */
    public final void applyAllowlistPackages() {
        String policyId = this.whitelistByNameKey;
        // decisionMap must hold an OPERATION for this key. A switch on a null enum throws
        // NullPointerException. Any value other than IDLE, APPLY or REVOKE reaches default and
        // returns without a report. The same rule holds for every apply method below.
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION)this.decisionMap.get(policyId);
        KnoxUtils.logOperation("ApplicationPackagesPolicyApplier", "addAppPackagesToAllowlist", operation);
        switch (operation) {
            case IDLE:
                // IDLE does not touch the device; it only refreshes this key's stored report.
                this.refreshKeyReport(policyId);
                break;
            case APPLY: {
                ArrayList whitelistPackages = KnoxUtils.splitToArrayList(this.applicationPolicy.getAppPackagesFromWhitelist());
                // When there is no previous policy, null is passed to splitToArrayList in place of
                // the old list.
                ArrayList oldPolicyWhitelist = KnoxUtils.splitToArrayList(this.oldPolicy != null ? this.oldPolicy.getAppPackagesFromWhitelist() : null);
                // Entries present before but dropped now are removed first. A package taken out of
                // the list therefore loses its allowlisting even if adding the new list fails
                // later.
                Iterator pkgIterator = subtractPackages(oldPolicyWhitelist, whitelistPackages).iterator();

                // The labeled block runs in two phases. The while(true) loop removes one dropped
                // entry per pass. Once the removal iterator is empty, the add phase runs and
                // leaves by plain break or by break addPackages. Both exits reach the case's
                // break.
                addPackages: {
                    String pkg;
                    while(true) {
                        if (!pkgIterator.hasNext()) {
                            // An empty new list reports success with count 0 and an empty value,
                            // and no add call is made.
                            if (whitelistPackages.size() == 0) {
                                this.reportSuccess(policyId, this.resources.getString(R.string.number_of_application_packages_added_whitelist, 0), "");
                            } else {
                                KpuLog.infoAndWrite("ApplicationPackagesPolicyApplier", "addAppPackagesToAllowlist", "adding pkgs");
                                StringBuilder errorMsg = new StringBuilder();
                                pkgIterator = whitelistPackages.iterator();

                                while(pkgIterator.hasNext()) {
                                    pkg = (String)pkgIterator.next();
                                    // A lone "*" is sent as ".*". The report value below joins the
                                    // original list, so it still shows "*".
                                    if (Objects.equals(pkg, "*")) {
                                        pkg = ".*";
                                    }

                                    boolean added;
                                    // A thrown Throwable counts as a failed add for this package
                                    // only. The loop moves on, so every package in the list is
                                    // tried.
                                    try {
                                        added = this.mdmUtils.applicationPolicy.addAppPackageNameToWhiteList(pkg);
                                    } catch (Throwable e) {
                                        KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                                        added = false;
                                    }
                                    if (!added) {
                                        // Each failed package appends its own formatted message.
                                        // Nothing is added between messages here.
                                        errorMsg.append(this.resources.getString(R.string.package_error_report_message, pkg, "Fail"));
                                    }
                                }

                                String errorReported = errorMsg.toString();
                                // Success needs every add call to have returned true, and the
                                // reported count is the size of the new list. Example: three
                                // packages all added report 3 and the value "a, b, c", shortened
                                // by truncateForReport.
                                if (errorReported.isEmpty()) {
                                    this.reportSuccess(policyId, this.resources.getString(R.string.number_of_application_packages_added_whitelist, whitelistPackages.size()), this.truncateForReport(String.join(", ", whitelistPackages)));
                                    break;
                                }

                                // One failure fails the whole key with code 23000, the combined
                                // messages and the full list as value, even though the other
                                // packages stay added.
                                this.reportFailureWithValue(policyId, 23000, errorReported, this.truncateForReport(String.join(", ", whitelistPackages)));
                            }
                            break addPackages;
                        }

                        // Removal results are not checked. A failure or exception here is only
                        // logged and never changes the report.
                        pkg = (String)pkgIterator.next();
                        if (Objects.equals(pkg, "*")) {
                            pkg = ".*";
                        }

                        try {
                            this.mdmUtils.applicationPolicy.removeAppPackageNameFromWhiteList(pkg);
                        } catch (Throwable e) {
                            KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                        }
                    }
                }
                break;
            }
            case REVOKE: {
                // REVOKE removes every entry of the previous policy's list, not just a difference.
                // It reads oldPolicy with no null check.
                Iterator revokeIterator = KnoxUtils.splitToArrayList(this.oldPolicy.getAppPackagesFromWhitelist()).iterator();

                while(revokeIterator.hasNext()) {
                    String pkgName = (String)revokeIterator.next();
                    if (Objects.equals(pkgName, "*")) {
                        pkgName = ".*";
                    }

                    try {
                        this.mdmUtils.applicationPolicy.removeAppPackageNameFromWhiteList(pkgName);
                    } catch (Throwable e) {
                        KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                    }
                }

                // The revoke is reported as a success whatever the individual removals returned.
                this.reportRevokeSuccess(policyId, null);
                break;
            }
            default:
                return;
        }

    }

    /**
     * Follows the same two phases as the allowlist, written as straight-line code: remove the
     * dropped entries, then add the whole new list one package at a time and collect the failures.
     */
    public final void applyBlocklistPackages() {
        String policyId = this.blacklistByNameKey;
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION)this.decisionMap.get(policyId);
        KnoxUtils.logOperation("ApplicationPackagesPolicyApplier", "addAppPackagesToBlocklist", operation);
        switch (operation) {
            case IDLE:
                this.refreshKeyReport(policyId);
                break;
            case APPLY: {
                ArrayList packageNames = KnoxUtils.splitToArrayList(this.applicationPolicy.getAppPackagesFromBlacklist());
                ArrayList oldPolicyBlacklistPackages = KnoxUtils.splitToArrayList(this.oldPolicy != null ? this.oldPolicy.getAppPackagesFromBlacklist() : null);
                Iterator pkgIterator = subtractPackages(oldPolicyBlacklistPackages, packageNames).iterator();

                String pkg;
                while(pkgIterator.hasNext()) {
                    pkg = (String)pkgIterator.next();
                    if (Objects.equals(pkg, "*")) {
                        pkg = ".*";
                    }

                    try {
                        this.mdmUtils.applicationPolicy.removeAppPackageNameFromBlackList(pkg);
                    } catch (Throwable e) {
                        KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                    }
                }

                // An empty new list skips the add phase and reports count 0 with an empty value.
                if (packageNames.size() == 0) {
                    this.reportSuccess(policyId, this.resources.getString(R.string.number_of_application_packages_added_blacklist, 0), "");
                } else {
                    KpuLog.infoAndWrite("ApplicationPackagesPolicyApplier", "addAppPackagesToBlocklist", "adding pkgs");
                    StringBuilder errorMsg = new StringBuilder();
                    // Every package in the new list is added again, including those already
                    // present before. Reapplying an unchanged list therefore repeats each add
                    // call.
                    pkgIterator = packageNames.iterator();

                    while(pkgIterator.hasNext()) {
                        pkg = (String)pkgIterator.next();
                        if (Objects.equals(pkg, "*")) {
                            pkg = ".*";
                        }

                        boolean added;
                        try {
                            // A throw counts as a failure for this package only, so the remaining
                            // packages are still attempted.
                            added = this.mdmUtils.applicationPolicy.addAppPackageNameToBlackList(pkg);
                        } catch (Throwable e) {
                            KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                            added = false;
                        }
                        if (!added) {
                            errorMsg.append(this.resources.getString(R.string.package_error_report_message, pkg, "Fail"));
                        }
                    }

                    String errorReported = errorMsg.toString();
                    if (errorReported.isEmpty()) {
                        this.reportSuccess(policyId, this.resources.getString(R.string.number_of_application_packages_added_blacklist, packageNames.size()), this.truncateForReport(String.join(", ", packageNames)));
                    } else {
                        // If any package fails, the key reports failure with the combined
                        // messages. Packages already added stay added.
                        this.reportFailureWithValue(policyId, 23000, errorReported, this.truncateForReport(String.join(", ", packageNames)));
                    }
                }
                break;
            }
            case REVOKE: {
                // Like the allowlist revoke, this needs oldPolicy to be non-null and reports
                // success without checking the removals.
                Iterator revokeIterator = KnoxUtils.splitToArrayList(this.oldPolicy.getAppPackagesFromBlacklist()).iterator();

                while(revokeIterator.hasNext()) {
                    String pkgName = (String)revokeIterator.next();
                    if (Objects.equals(pkgName, "*")) {
                        pkgName = ".*";
                    }

                    try {
                        this.mdmUtils.applicationPolicy.removeAppPackageNameFromBlackList(pkgName);
                    } catch (Throwable e) {
                        KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                    }
                }

                this.reportRevokeSuccess(policyId, null);
                break;
            }
            default:
                return;
        }

    }

    /**
     * Update control is replaced rather than compared: both disable-update lists are cleared
     * first, then one bulk call sets the new list. It runs only for device targets.
     */
    public final void applyDisableUpdatePackages() {
        String policyId = this.appUpdatesKey;
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION)this.decisionMap.get(policyId);
        KnoxUtils.logOperation("ApplicationPackagesPolicyApplier", "addPackagesToDisableUpdate", operation);
        switch (operation) {
            case IDLE:
                this.refreshKeyReport(policyId);
                break;
            case APPLY: {
                // Because of this clear, an APPLY that fails, has type NONE or has an empty app
                // list leaves no update restriction in place. The clear's boolean result is not
                // checked on this path.
                this.mdmUtils.clearDisableUpdateLists();
                // getDoAppUpdate must return a non-null object, because its mType and mApps fields
                // are read directly.
                AppUpdate appUpdate = this.applicationPolicy.getDoAppUpdate();
                AppUpdate.APP_UPDATE appUpdateType = appUpdate.mType;
                ArrayList packageNames = KnoxUtils.splitToArrayList(appUpdate.mApps);
                // For ALLOW with a non-empty list, this app's own package name is added so that it
                // is in the allowlist too. Example: apps a and b with ALLOW give [a, b, own
                // package], and the report counts 3.
                if (!packageNames.isEmpty() && appUpdateType == AppUpdate.APP_UPDATE.ALLOW && DeviceState.getContext().getPackageName() != null) {
                    packageNames.add(DeviceState.getContext().getPackageName());
                }

                // Type NONE or an empty list skips the management call and reports success with
                // count 0, after the lists were already cleared above.
                if (packageNames.size() != 0 && appUpdateType != AppUpdate.APP_UPDATE.NONE) {
                    KpuLog.infoAndWrite("ApplicationPackagesPolicyApplier", "addPackagesToDisableUpdate", "adding pkgs");
                    boolean added;
                    try {
                        // ALLOW uses the allowlist call with true as its second argument, and
                        // BLOCK uses the blocklist call. Any other type that reaches this point
                        // counts as not added.
                        if (appUpdateType == AppUpdate.APP_UPDATE.ALLOW) {
                            added = this.mdmUtils.applicationPolicy.addPackagesToDisableUpdateWhiteList(packageNames, true);
                        } else if (appUpdateType == AppUpdate.APP_UPDATE.BLOCK) {
                            added = this.mdmUtils.applicationPolicy.addPackagesToDisableUpdateBlackList(packageNames);
                        } else {
                            added = false;
                        }
                    } catch (SecurityException e) {
                        KpuLog.logDebug("ApplicationPolicyMDMUtils", "SecurityException: " + e, false);
                        added = false;
                    }
                    if (added) {
                        this.reportSuccess(policyId, this.resources.getString(R.string.number_of_applications_added_app_update, packageNames.size()), this.truncateForReport(String.join(", ", packageNames)));
                    } else {
                        // A failure carries no message, only the joined list as value, because one
                        // bulk call decides the result.
                        this.reportFailureWithValue(policyId, 23000, null, this.truncateForReport(String.join(", ", packageNames)));
                    }
                } else {
                    this.reportSuccess(policyId, this.resources.getString(R.string.number_of_applications_added_app_update, 0), "");
                }
                break;
            }
            case REVOKE:
                // REVOKE clears both lists and reports failure when the clear returns false. The
                // list revokes in this class do not check their calls this way.
                if (this.mdmUtils.clearDisableUpdateLists()) {
                    this.reportRevokeSuccess(policyId, null);
                } else {
                    this.reportRevokeFailure(policyId, 23000, null);
                }
                break;
            default:
                return;
        }

    }

    /**
     * Notification allowlist: removes the dropped packages in one bulk call, then adds the whole
     * new list in one bulk call.
     */
    public final void applyNotificationAllowlist() {
        String policyId = this.notificationWhitelistKey;
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION)this.decisionMap.get(policyId);
        KnoxUtils.logOperation("ApplicationPackagesPolicyApplier", "addPackagesToNotificationAllowlist", operation);
        switch (operation) {
            case IDLE:
                this.refreshKeyReport(policyId);
                break;
            case APPLY: {
                // When isWpcodPolicy() holds, APPLY reports the key as unsupported with a masked
                // value and returns without touching the device. The REVOKE branch below reports
                // success under the same condition.
                if (this.isWpcodPolicy()) {
                    KpuLog.logMethodInfo("ApplicationPackagesPolicyApplier", "addPackagesToNotificationAllowlist", "not supported in WP-C mode");
                    this.reportUnsupportedValue(policyId, 90022, null, "****");
                    return;
                }

                ArrayList packageNames = KnoxUtils.splitToArrayList(this.applicationPolicy.getNotificationsWhitelist());
                ArrayList oldPolicyNotificationPackages = KnoxUtils.splitToArrayList(this.oldPolicy != null ? this.oldPolicy.getNotificationsWhitelist() : null);
                ArrayList revokeItemList = subtractPackages(oldPolicyNotificationPackages, packageNames);
                // The removal call is made only when something was dropped. Removal failures are
                // logged and do not change the report.
                if (revokeItemList.size() > 0) {
                    try {
                        this.mdmUtils.applicationPolicy.removePackagesFromNotificationWhiteList(toRegexPackages(revokeItemList));
                    } catch (Throwable e) {
                        KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                    }
                }

                if (packageNames.size() == 0) {
                    this.reportSuccess(policyId, this.resources.getString(R.string.number_of_applications_added_notifications, 0), "");
                } else {
                    KpuLog.infoAndWrite("ApplicationPackagesPolicyApplier", "addPackagesToNotificationAllowlist", "adding pkgs");
                    boolean added;
                    try {
                        // One bulk call decides the result. A false return or a throw fails the
                        // whole key, with no message for each package.
                        added = this.mdmUtils.applicationPolicy.addPackagesToNotificationWhiteList(packageNames, true);
                    } catch (Throwable e) {
                        KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                        added = false;
                    }
                    if (added) {
                        this.reportSuccess(policyId, this.resources.getString(R.string.number_of_applications_added_notifications, packageNames.size()), this.truncateForReport(String.join(", ", packageNames)));
                    } else {
                        this.reportFailureWithValue(policyId, 23000, null, this.truncateForReport(String.join(", ", packageNames)));
                    }
                }
                break;
            }
            case REVOKE: {
                if (this.isWpcodPolicy()) {
                    KpuLog.logMethodInfo("ApplicationPackagesPolicyApplier", "addPackagesToNotificationAllowlist", "not supported in WP-C mode");
                    this.reportRevokeSuccess(policyId, null);
                    return;
                }

                // REVOKE removes the previous policy's whole list after toRegexPackages. oldPolicy
                // must be non-null here.
                ArrayList packageNames = KnoxUtils.splitToArrayList(this.oldPolicy.getNotificationsWhitelist());
                try {
                    this.mdmUtils.applicationPolicy.removePackagesFromNotificationWhiteList(toRegexPackages(packageNames));
                } catch (Throwable e) {
                    KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                }
                // It then asks the wrapper's removeFromNotificationBlackList to remove a one-entry
                // list holding "*". That call is not wrapped in try/catch, and the revoke reports
                // success after it returns.
                ArrayList regexAll = new ArrayList();
                regexAll.add("*");
                this.mdmUtils.removeFromNotificationBlackList(regexAll);
                this.reportRevokeSuccess(policyId, null);
                break;
            }
            default:
                return;
        }

    }

    /**
     * Notification blocklist, device targets only. It follows the allowlist flow, but it converts
     * "*" for both the removal and the add, and it removes through the wrapper method instead of
     * the policy object.
     */
    public final void applyNotificationBlocklist() {
        String policyId = this.notificationBlocklistKey;
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION)this.decisionMap.get(policyId);
        KnoxUtils.logOperation("ApplicationPackagesPolicyApplier", "addPackagesToNotificationBlocklist", operation);
        switch (operation) {
            case IDLE:
                this.refreshKeyReport(policyId);
                break;
            case APPLY: {
                if (this.isWpcodPolicy()) {
                    KpuLog.logMethodInfo("ApplicationPackagesPolicyApplier", "addPackagesToNotificationBlocklist", "not supported in WP-C mode");
                    this.reportUnsupportedValue(policyId, 90022, null, "****");
                    return;
                }

                ArrayList packageNames = KnoxUtils.splitToArrayList(this.applicationPolicy.getNotificationsBlocklist());
                ArrayList oldPolicyNotificationBlocklistPackages = KnoxUtils.splitToArrayList(this.oldPolicy != null ? this.oldPolicy.getNotificationsBlocklist() : null);
                ArrayList revokeItemList = subtractPackages(oldPolicyNotificationBlocklistPackages, packageNames);
                if (revokeItemList.size() > 0) {
                    // Only dropped packages are removed, through the wrapper. Any exception from
                    // this call is not caught in this method.
                    this.mdmUtils.removeFromNotificationBlackList(toRegexPackages(revokeItemList));
                }

                if (packageNames.size() == 0) {
                    this.reportSuccess(policyId, this.resources.getString(R.string.number_of_applications_added_notifications_blocklist, 0), "");
                } else {
                    KpuLog.infoAndWrite("ApplicationPackagesPolicyApplier", "addPackagesToNotificationBlocklist", "adding pkgs");
                    boolean added;
                    try {
                        // The add call gets a converted copy. packageNames keeps "*", so the
                        // report value shows the list as written in the policy.
                        added = this.mdmUtils.applicationPolicy.addPackagesToNotificationBlackList(toRegexPackages(packageNames));
                    } catch (Throwable e) {
                        KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                        added = false;
                    }
                    if (added) {
                        this.reportSuccess(policyId, this.resources.getString(R.string.number_of_applications_added_notifications_blocklist, packageNames.size()), this.truncateForReport(String.join(", ", packageNames)));
                    } else {
                        this.reportFailureWithValue(policyId, 23000, null, this.truncateForReport(String.join(", ", packageNames)));
                    }
                }
                break;
            }
            case REVOKE: {
                if (this.isWpcodPolicy()) {
                    KpuLog.logMethodInfo("ApplicationPackagesPolicyApplier", "addPackagesToNotificationBlocklist", "not supported in WP-C mode");
                    this.reportRevokeSuccess(policyId, null);
                    return;
                }

                // REVOKE removes the previous policy's whole list. oldPolicy must be non-null, and
                // the result does not change the success report.
                ArrayList packageNames = KnoxUtils.splitToArrayList(this.oldPolicy.getNotificationsBlocklist());
                this.mdmUtils.removeFromNotificationBlackList(toRegexPackages(packageNames));
                this.reportRevokeSuccess(policyId, null);
                break;
            }
            default:
                return;
        }

    }

    /**
     * Widget allowlist, device targets only. It uses the same compare-remove-add pattern and swaps
     * "*" for ".*" in place with Collections.replaceAll.
     */
    public final void applyWidgetAllowlist() {
        String policyId = this.allowlistWidgetKey;
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION)this.decisionMap.get(policyId);
        KnoxUtils.logOperation("ApplicationPackagesPolicyApplier", "addWidgetsToAllowlist", operation);
        switch (operation) {
            case IDLE:
                this.refreshKeyReport(policyId);
                break;
            case APPLY: {
                if (this.isWpcodPolicy()) {
                    KpuLog.logMethodInfo("ApplicationPackagesPolicyApplier", "addWidgetsToAllowlist", "not supported in WP-C mode");
                    this.reportUnsupportedValue(policyId, 90022, "", "****");
                    return;
                }

                ArrayList widgetWhitelist = KnoxUtils.splitToArrayList(this.applicationPolicy.getWidgetWhitelist());
                ArrayList oldPolicyWidgetAllowList = KnoxUtils.splitToArrayList(this.oldPolicy != null ? this.oldPolicy.getWidgetWhitelist() : null);
                ArrayList revokeItemList = subtractPackages(oldPolicyWidgetAllowList, widgetWhitelist);
                // replaceAll changes the list in place and swaps only entries exactly equal to
                // "*". Unlike the notification keys, the removal call below is made even when
                // nothing was dropped.
                Collections.replaceAll(revokeItemList, "*", ".*");
                try {
                    this.mdmUtils.applicationPolicy.removePackagesFromWidgetWhiteList(revokeItemList);
                } catch (Throwable e) {
                    KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                }
                if (widgetWhitelist.size() == 0) {
                    this.reportSuccess(policyId, this.resources.getString(R.string.number_of_widget_packages_added_widget_allowlist, 0), "");
                } else {
                    // The swap changes widgetWhitelist itself, so the report below counts and
                    // joins the converted list, and a "*" entry appears as ".*".
                    Collections.replaceAll(widgetWhitelist, "*", ".*");
                    boolean added;
                    try {
                        added = this.mdmUtils.applicationPolicy.addPackagesToWidgetWhiteList(widgetWhitelist);
                    } catch (Throwable e) {
                        KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                        added = false;
                    }
                    if (added) {
                        this.reportSuccess(policyId, this.resources.getString(R.string.number_of_widget_packages_added_widget_allowlist, widgetWhitelist.size()), this.truncateForReport(String.join(", ", widgetWhitelist)));
                    } else {
                        this.reportFailureWithValue(policyId, 23000, null, this.truncateForReport(String.join(", ", widgetWhitelist)));
                    }
                }
                break;
            }
            case REVOKE: {
                if (this.isWpcodPolicy()) {
                    KpuLog.logMethodInfo("ApplicationPackagesPolicyApplier", "addWidgetsToAllowlist", "not supported in WP-C mode");
                    this.reportRevokeSuccess(policyId, null);
                    return;
                }

                // REVOKE converts and removes the previous policy's whole list, and reports
                // success whatever the call does.
                ArrayList packageNames = KnoxUtils.splitToArrayList(this.oldPolicy.getWidgetWhitelist());
                Collections.replaceAll(packageNames, "*", ".*");
                try {
                    this.mdmUtils.applicationPolicy.removePackagesFromWidgetWhiteList(packageNames);
                } catch (Throwable e) {
                    KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                }
                this.reportRevokeSuccess(policyId, null);
                break;
            }
            default:
                return;
        }

    }

    /**
     * Widget blocklist follows the widget allowlist steps on the blocklist calls. Here a failed
     * add also writes a log line before the failure report.
     */
    public final void applyWidgetBlocklist() {
        String policyId = this.blocklistWidgetKey;
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION)this.decisionMap.get(policyId);
        KnoxUtils.logOperation("ApplicationPackagesPolicyApplier", "addWidgetsToBlocklist", operation);
        switch (operation) {
            case IDLE:
                this.refreshKeyReport(policyId);
                break;
            case APPLY: {
                if (this.isWpcodPolicy()) {
                    KpuLog.logMethodInfo("ApplicationPackagesPolicyApplier", "addWidgetsToBlocklist", "not supported in WP-C mode");
                    this.reportUnsupportedValue(policyId, 90022, "", "****");
                    return;
                }

                ArrayList widgetBlocklist = KnoxUtils.splitToArrayList(this.applicationPolicy.getWidgetBlacklist());
                ArrayList oldPolicyWidgetBlockList = KnoxUtils.splitToArrayList(this.oldPolicy != null ? this.oldPolicy.getWidgetBlacklist() : null);
                // Entries dropped since the previous policy are converted in place and removed
                // even when the list is empty. Failures are only logged.
                ArrayList revokeItemList = subtractPackages(oldPolicyWidgetBlockList, widgetBlocklist);
                Collections.replaceAll(revokeItemList, "*", ".*");
                try {
                    this.mdmUtils.applicationPolicy.removePackagesFromWidgetBlackList(revokeItemList);
                } catch (Throwable e) {
                    KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                }
                if (widgetBlocklist.size() == 0) {
                    this.reportSuccess(policyId, this.resources.getString(R.string.number_of_widget_packages_added_widget_blocklist, 0), "");
                } else {
                    // The in-place swap here also means the reported value shows ".*" where the
                    // policy had "*".
                    Collections.replaceAll(widgetBlocklist, "*", ".*");
                    boolean added;
                    try {
                        added = this.mdmUtils.applicationPolicy.addPackagesToWidgetBlackList(widgetBlocklist);
                    } catch (Throwable e) {
                        KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                        added = false;
                    }
                    if (added) {
                        this.reportSuccess(policyId, this.resources.getString(R.string.number_of_widget_packages_added_widget_blocklist, widgetBlocklist.size()), this.truncateForReport(String.join(", ", widgetBlocklist)));
                    } else {
                        KpuLog.infoAndWrite("ApplicationPackagesPolicyApplier", "addWidgetsToBlocklist", "failed");
                        this.reportFailureWithValue(policyId, 23000, null, this.truncateForReport(String.join(", ", widgetBlocklist)));
                    }
                }
                break;
            }
            case REVOKE: {
                if (this.isWpcodPolicy()) {
                    KpuLog.logMethodInfo("ApplicationPackagesPolicyApplier", "addWidgetsToBlocklist", "not supported in WP-C mode");
                    this.reportRevokeSuccess(policyId, null);
                    return;
                }

                // REVOKE needs oldPolicy to be non-null and reports success after the removal
                // attempt.
                ArrayList widgetBlocklist = KnoxUtils.splitToArrayList(this.oldPolicy.getWidgetBlacklist());
                Collections.replaceAll(widgetBlocklist, "*", ".*");
                try {
                    this.mdmUtils.applicationPolicy.removePackagesFromWidgetBlackList(widgetBlocklist);
                } catch (Throwable e) {
                    KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                }
                this.reportRevokeSuccess(policyId, null);
                break;
            }
            default:
                return;
        }

    }

    /**
     * Install list, for targets other than the device. Packages dropped since the previous policy
     * are uninstalled, then the new list is checked and installed one package at a time.
     */
    public final void applyInstallApplications() {
        String policyId = this.installAppKey;
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION)this.decisionMap.get(policyId);
        KnoxUtils.logOperation("ApplicationPackagesPolicyApplier", "installApplication", operation);
        switch (operation) {
            case IDLE:
                this.refreshKeyReport(policyId);
                break;
            case APPLY: {
                ArrayList packageNames = KnoxUtils.splitToArrayList(this.applicationPolicy.getInstallApp());
                ArrayList oldPolicyInstallApp = KnoxUtils.splitToArrayList(this.oldPolicy != null ? this.oldPolicy.getInstallApp() : null);
                ArrayList revokeItemList = subtractPackages(oldPolicyInstallApp, packageNames);
                // Uninstall runs before the new list is checked, so dropped packages are removed
                // even when the new list is then rejected. The returned error text is kept for the
                // success message.
                String uninstallReport = this.uninstallPackages(revokeItemList);
                StringBuilder invalidPackages = new StringBuilder();
                String separator = "";
                Iterator pkgIterator = packageNames.iterator();

                String pkg;
                while(pkgIterator.hasNext()) {
                    pkg = (String)pkgIterator.next();
                    // Every name is checked before anything is installed. Invalid names are joined
                    // with ", ". Example: if b and c fail the check in [a, b, c], the value is "b,
                    // c".
                    if (!KnoxUtils.isValidPackageName(pkg)) {
                        KpuLog.infoAndWrite("ApplicationPackagesPolicyApplier", "validatePackageName", "Invalid packagename" + pkg);
                        invalidPackages.append(separator).append(pkg);
                        separator = ", ";
                    }
                }

                String invalidPkg = invalidPackages.toString();
                if (!TextUtils.isEmpty(invalidPkg)) {
                    // Any invalid name rejects the whole list with code 31001, and no install is
                    // attempted.
                    this.reportFailureWithValue(policyId, 31001, this.resources.getString(R.string.error_invalid_pkg_name), invalidPkg);
                } else {
                    KpuLog.infoAndWrite("ApplicationPackagesPolicyApplier", "installApplication", "adding pkgs");
                    StringBuilder errorMsg = new StringBuilder();
                    pkgIterator = packageNames.iterator();

                    while(pkgIterator.hasNext()) {
                        pkg = (String)pkgIterator.next();
                        // Each installApp result is checked for its own package. The call is not
                        // wrapped in try/catch here.
                        if (!this.mdmUtils.installApp(pkg)) {
                            errorMsg.append(this.resources.getString(R.string.package_error_report_message, pkg, "Fail"));
                        }
                    }

                    String errorReported = errorMsg.toString();
                    if (TextUtils.isEmpty(errorReported)) {
                        // The success text is the installed count followed directly by any
                        // uninstall errors, so a success report can carry uninstall failures.
                        this.reportSuccess(policyId, this.resources.getString(R.string.number_of_applications_installed, packageNames.size()) + uninstallReport, this.truncateForReport(String.join(", ", packageNames)));
                    } else {
                        // On failure the value is the combined error messages, not the package
                        // list.
                        this.reportFailureWithValue(policyId, 21000, null, errorReported);
                    }
                }
                break;
            }
            case REVOKE: {
                // REVOKE uninstalls every package of the previous policy. It fails when the
                // returned text is not empty, which happens when any uninstall failed.
                ArrayList apps = KnoxUtils.splitToArrayList(this.oldPolicy.getInstallApp());
                String uninstallReport = this.uninstallPackages(apps);
                if (!uninstallReport.isEmpty()) {
                    this.reportRevokeFailure(policyId, 23000, null);
                } else {
                    this.reportRevokeSuccess(policyId, null);
                }
                break;
            }
            default:
                return;
        }

    }

    /**
     * Clear-cache blocklist: removes the dropped packages in one bulk call, then adds the new list
     * in one bulk call. The entries are passed as split, without the "*" swap.
     */
    public final void applyClearCacheBlocklist() {
        String policyId = this.clearCacheKey;
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION)this.decisionMap.get(policyId);
        KnoxUtils.logOperation("ApplicationPackagesPolicyApplier", "setClearCacheBlocklist", operation);
        switch (operation) {
            case IDLE:
                this.refreshKeyReport(policyId);
                break;
            case APPLY: {
                if (this.isWpcodPolicy()) {
                    KpuLog.logMethodInfo("ApplicationPackagesPolicyApplier", "setClearCacheBlocklist", "not supported in WP-C mode");
                    this.reportUnsupportedValue(policyId, 90022, null, "****");
                    return;
                }

                ArrayList newBlacklistPkgs = KnoxUtils.splitToArrayList(this.applicationPolicy.getClearCacheBlocklist());
                ArrayList oldPolicyBlocklistPackages = KnoxUtils.splitToArrayList(this.oldPolicy != null ? this.oldPolicy.getClearCacheBlocklist() : null);
                ArrayList revokedBlacklistPackages = subtractPackages(oldPolicyBlocklistPackages, newBlacklistPkgs);
                try {
                    // The dropped set goes through uniquePackageNames first. The call is made even
                    // when nothing was dropped, and failures are only logged.
                    this.mdmUtils.applicationPolicy.removePackagesFromClearCacheBlackList(KnoxUtils.uniquePackageNames(revokedBlacklistPackages));
                } catch (Throwable e) {
                    KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                }
                if (newBlacklistPkgs.size() == 0) {
                    this.reportSuccess(policyId, this.resources.getString(R.string.number_of_application_packages_added_clear_cache_blocklist, 0), "");
                } else {
                    KpuLog.infoAndWrite("ApplicationPackagesPolicyApplier", "setClearCacheBlocklist", "add pkg");
                    boolean added;
                    try {
                        // One bulk add decides success, and the reported count is the size of the
                        // new list.
                        added = this.mdmUtils.applicationPolicy.addPackagesToClearCacheBlackList(newBlacklistPkgs);
                    } catch (Throwable e) {
                        KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                        added = false;
                    }
                    if (added) {
                        this.reportSuccess(policyId, this.resources.getString(R.string.number_of_application_packages_added_clear_cache_blocklist, newBlacklistPkgs.size()), this.truncateForReport(String.join(", ", newBlacklistPkgs)));
                    } else {
                        this.reportFailureWithValue(policyId, 23000, null, this.truncateForReport(String.join(", ", newBlacklistPkgs)));
                    }
                }
                break;
            }
            case REVOKE: {
                if (this.isWpcodPolicy()) {
                    KpuLog.logMethodInfo("ApplicationPackagesPolicyApplier", "setClearCacheBlocklist", "not supported in WP-C mode");
                    this.reportRevokeSuccess(policyId, null);
                    return;
                }

                // REVOKE removes the previous policy's whole list after uniquePackageNames. It
                // needs oldPolicy to be non-null and always reports success.
                ArrayList oldPolicyBlocklistPackages = KnoxUtils.splitToArrayList(this.oldPolicy.getClearCacheBlocklist());
                try {
                    this.mdmUtils.applicationPolicy.removePackagesFromClearCacheBlackList(KnoxUtils.uniquePackageNames(oldPolicyBlocklistPackages));
                } catch (Throwable e) {
                    KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                }
                this.reportRevokeSuccess(policyId, null);
                break;
            }
            default:
                return;
        }

    }

    /**
     * Clear-data blocklist follows the same steps as clear-cache, using the clear-data calls and
     * report strings.
     */
    public final void applyClearDataBlocklist() {
        String policyId = this.clearDataKey;
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION)this.decisionMap.get(policyId);
        KnoxUtils.logOperation("ApplicationPackagesPolicyApplier", "setClearDataBlocklist", operation);
        switch (operation) {
            case IDLE:
                this.refreshKeyReport(policyId);
                break;
            case APPLY: {
                if (this.isWpcodPolicy()) {
                    KpuLog.logMethodInfo("ApplicationPackagesPolicyApplier", "setClearDataBlocklist", "not supported in WP-C mode");
                    this.reportUnsupportedValue(policyId, 90022, null, "****");
                    return;
                }

                ArrayList newBlacklistPkgs = KnoxUtils.splitToArrayList(this.applicationPolicy.getClearDataBlocklist());
                ArrayList oldPolicyBlocklistPackages = KnoxUtils.splitToArrayList(this.oldPolicy != null ? this.oldPolicy.getClearDataBlocklist() : null);
                // Dropped entries come from the difference between the old and new lists, and they
                // are removed before the add, as in the other keys.
                ArrayList revokedBlacklistPackages = subtractPackages(oldPolicyBlocklistPackages, newBlacklistPkgs);
                try {
                    this.mdmUtils.applicationPolicy.removePackagesFromClearDataBlackList(KnoxUtils.uniquePackageNames(revokedBlacklistPackages));
                } catch (Throwable e) {
                    KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                }
                if (newBlacklistPkgs.size() == 0) {
                    this.reportSuccess(policyId, this.resources.getString(R.string.number_of_application_packages_added_clear_data_blocklist, 0), "");
                } else {
                    KpuLog.infoAndWrite("ApplicationPackagesPolicyApplier", "setClearDataBlocklist", "add pkg");
                    boolean added;
                    try {
                        added = this.mdmUtils.applicationPolicy.addPackagesToClearDataBlackList(newBlacklistPkgs);
                    } catch (Throwable e) {
                        KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                        added = false;
                    }
                    if (added) {
                        this.reportSuccess(policyId, this.resources.getString(R.string.number_of_application_packages_added_clear_data_blocklist, newBlacklistPkgs.size()), this.truncateForReport(String.join(", ", newBlacklistPkgs)));
                    } else {
                        this.reportFailureWithValue(policyId, 23000, null, this.truncateForReport(String.join(", ", newBlacklistPkgs)));
                    }
                }
                break;
            }
            case REVOKE: {
                if (this.isWpcodPolicy()) {
                    KpuLog.logMethodInfo("ApplicationPackagesPolicyApplier", "setClearDataBlocklist", "not supported in WP-C mode");
                    this.reportRevokeSuccess(policyId, null);
                    return;
                }

                // REVOKE removes the whole previous list. oldPolicy must be non-null.
                ArrayList oldPolicyBlocklistPackages = KnoxUtils.splitToArrayList(this.oldPolicy.getClearDataBlocklist());
                try {
                    this.mdmUtils.applicationPolicy.removePackagesFromClearDataBlackList(KnoxUtils.uniquePackageNames(oldPolicyBlocklistPackages));
                } catch (Throwable e) {
                    KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                }
                this.reportRevokeSuccess(policyId, null);
                break;
            }
            default:
                return;
        }

    }

    /**
     * Force-stop blocklist follows the clear-cache steps. Its unsupported report passes an empty
     * string instead of null as the message.
     */
    public final void applyForceStopBlocklist() {
        String policyId = this.forceStopKey;
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION)this.decisionMap.get(policyId);
        KnoxUtils.logOperation("ApplicationPackagesPolicyApplier", "setForceStopBlocklist", operation);
        switch (operation) {
            case IDLE:
                this.refreshKeyReport(policyId);
                break;
            case APPLY: {
                if (this.isWpcodPolicy()) {
                    KpuLog.logMethodInfo("ApplicationPackagesPolicyApplier", "setForceStopBlocklist", "not supported in WP-C mode");
                    this.reportUnsupportedValue(policyId, 90022, "", "****");
                    return;
                }

                ArrayList newBlacklistPkgs = KnoxUtils.splitToArrayList(this.applicationPolicy.getForceStopBlacklist());
                ArrayList oldPolicyForcePackages = KnoxUtils.splitToArrayList(this.oldPolicy != null ? this.oldPolicy.getForceStopBlacklist() : null);
                // Only entries missing from the new list are removed. The new list is then
                // re-added as a whole.
                ArrayList revokedBlacklistPackages = subtractPackages(oldPolicyForcePackages, newBlacklistPkgs);
                try {
                    this.mdmUtils.applicationPolicy.removePackagesFromForceStopBlackList(KnoxUtils.uniquePackageNames(revokedBlacklistPackages));
                } catch (Throwable e) {
                    KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                }
                if (newBlacklistPkgs.size() == 0) {
                    this.reportSuccess(policyId, this.resources.getString(R.string.number_of_application_packages_added_force_stop_blacklist, 0), "");
                } else {
                    KpuLog.infoAndWrite("ApplicationPackagesPolicyApplier", "setForceStopBlocklist", "add pkg");
                    boolean added;
                    try {
                        added = this.mdmUtils.applicationPolicy.addPackagesToForceStopBlackList(newBlacklistPkgs);
                    } catch (Throwable e) {
                        KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                        added = false;
                    }
                    if (added) {
                        this.reportSuccess(policyId, this.resources.getString(R.string.number_of_application_packages_added_force_stop_blacklist, newBlacklistPkgs.size()), this.truncateForReport(String.join(", ", newBlacklistPkgs)));
                    } else {
                        this.reportFailureWithValue(policyId, 23000, null, this.truncateForReport(String.join(", ", newBlacklistPkgs)));
                    }
                }
                break;
            }
            case REVOKE: {
                if (this.isWpcodPolicy()) {
                    KpuLog.logMethodInfo("ApplicationPackagesPolicyApplier", "setForceStopBlocklist", "not supported in WP-C mode");
                    this.reportRevokeSuccess(policyId, null);
                    return;
                }

                // REVOKE removes the whole previous list and reports success whatever the call
                // does.
                ArrayList oldPolicyForcePackages = KnoxUtils.splitToArrayList(this.oldPolicy.getForceStopBlacklist());
                try {
                    this.mdmUtils.applicationPolicy.removePackagesFromForceStopBlackList(KnoxUtils.uniquePackageNames(oldPolicyForcePackages));
                } catch (Throwable e) {
                    KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage(), e);
                }
                this.reportRevokeSuccess(policyId, null);
                break;
            }
            default:
                return;
        }

    }

    /**
     * Uninstalls each package in order. It returns an empty string for an empty list or when every
     * uninstall succeeds. Otherwise each failure adds a bracketed message, so two failures give
     * "[msg1][msg2]".
     */
    public final String uninstallPackages(ArrayList packageNames) {
        if (packageNames.size() == 0) {
            return "";
        } else {
            StringBuilder errorMsg = new StringBuilder();
            Iterator pkgIterator = packageNames.iterator();

            while(pkgIterator.hasNext()) {
                String pkg = (String)pkgIterator.next();
                KpuLog.infoAndWrite("ApplicationPackagesPolicyApplier", "uninstallApplications", "uninstall pkg : " + pkg);
                boolean uninstalled = false;
                try {
                    // false is passed on as uninstallApplication's second argument. A false return
                    // and a caught SecurityException both count as failure. Any other exception is
                    // not caught and propagates to the caller.
                    uninstalled = this.mdmUtils.applicationPolicy.uninstallApplication(pkg, false);
                    if (!uninstalled) {
                        KpuLog.logWarning("ApplicationPolicyMDMUtils", "Uninstalling of application package has failed.");
                    } else {
                        KpuLog.logDebug("ApplicationPolicyMDMUtils", "Uninstalling of application package has been successful!", false);
                    }
                } catch (SecurityException e) {
                    androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "ApplicationPolicyMDMUtils");
                }
                // The error text is built only from this flag, so a package counts as failed both
                // when the call returns false and when it throws SecurityException.
                if (!uninstalled) {
                    errorMsg.append("[");
                    errorMsg.append(this.resources.getString(R.string.error_uninstall_application, pkg));
                    errorMsg.append("]");
                }
            }

            return errorMsg.toString();
        }
    }
}
