/*
 * Applies the application-management section of an owner policy to the device. `applyValues` takes
 * the new and previous `ApplicationPolicy`, builds `decisionMap` (an IDLE, APPLY, REVOKE or SKIP
 * operation per key), and creates the platform wrapper `mdmUtils` and a second applier,
 * `extApplier`, which is given the same decision map, status and report. `setTargetMode` must run
 * first, because it sets the do- or po-prefixed key names that every handler uses to look up its
 * decision. `applyPolicy` then runs the per-key handlers in a fixed order and hands off to
 * `extApplier`. Each handler calls the platform and records a success, failure, unsupported or
 * revoke entry in `categoryReport`.
 */
package app.policy;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.UsbDeviceConfig;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.appliers.application.ApplicationFeedbackReceiver;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.application.AuthorizeSDKAccess;
import com.samsung.android.knox.kpu.agent.policy.model.application.SpecialPermission;
import com.samsung.android.knox.kpu.agent.policy.model.application.UsbDeviceConfigLocal;
import com.samsung.android.knox.kpu.agent.report.DelayedPoliciesTracker;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUConstants.OPERATION;
import com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TYPE;

import app.event.KPUUtils;
import app.kpu.support.ReflectionUtils;
import app.kpu.reflection.ReflectionHelper;
import app.hiddenapi.invoker.ServiceInvoker;
import app.kpu.monitor.AppUninstallReapplyManager;
import app.kpu.monitor.PackageEventDelegator;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy2.BasePolicyApplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the new policy, the previous policy and the key names for the current target mode as
 * public state. The same instance carries them from `setTargetMode` through `applyValues` to
 * `applyPolicy`.
 */
public class ApplicationPolicyApplier extends BasePolicyApplier {
    /**
     * New policy section from the latest `applyValues` call, or null when that call had no policy
     * object.
     */
    public ApplicationPolicy applicationPolicy;
    /**
     * Wrapper around the platform policy calls. `applyValues` creates it once, and every handler
     * goes through it or through its `applicationPolicy` member.
     */
    public ApplicationPolicyWrapper mdmUtils;
    /**
     * Handles the package-list keys (notification, allow/block by name, force stop, cache, data,
     * widgets, updates, install). It is created on the first `applyValues` call only, with that
     * call's policies.
     */
    public ApplicationPackagesPolicyApplier extApplier;
    /**
     * Policy section from the previous apply, or null. APPLY branches diff against it to undo
     * entries that were dropped, and REVOKE branches undo everything it listed.
     */
    public ApplicationPolicy oldPolicy;
    /**
     * Every key field below starts null and is set by `setTargetMode`. Until then each handler's
     * `decisionMap` lookup uses a null key.
     */
    public String batteryWhitelistKey = null; // "poAppMgmtBatteryWhitelist", "doAppMgmtBatteryWhitelist"
    public String whitelistSignatureKey = null; // "poAppMgmtWhitelistAppBySignature", "doAppMgmtWhitelistAppBySignature"
    /**
     * Set to "doAppMgmtBlacklistAppBySignature" or "poAppMgmtBlacklistAppBySignature" by
     * `setTargetMode`.
     */
    public String blacklistSignatureKey = null;
    public String disableAppKey = null; // "poAppMgmtDisableApp", "doAppMgmtDisableApp"
    public String usbAccessKey = null; // "poAppMgmtToAllowUSBDeviceAccessForApps", "doAppMgmtToAllowUSBDeviceAccessForApps"
    /**
     * `heatManagementKey`, `notificationBlocklistKey`, `appUpdatesKey` and the two widget keys are
     * assigned only in the device/WPCOD branch of `setTargetMode`, so they stay null in profile
     * mode.
     */
    public String heatManagementKey = null; // "doAppMgmtHeatManagement"
    public String autoLaunchKey = null; // "poAppMgmtAutoLaunchApp", "doAppMgmtAutoLaunchApp"
    public String notificationWhitelistKey = null; // "poAppMgmtNotificationWhitelist", "doAppMgmtNotificationWhitelist"
    public String notificationBlocklistKey = null; // "doAppMgmtNotificationBlocklist"
    public String whitelistByNameKey = null; // "poAppMgmtWhitelistAppByName", "doAppMgmtWhitelistAppByName"
    public String blacklistByNameKey = null; // "poAppMgmtBlacklistAppByName", "doAppMgmtBlacklistAppByName"
    public String forceStopKey = null; // "poAppMgmtForceStopBlacklist", "doAppMgmtForceStopBlacklist"
    public String installAppKey = null; // "poAppMgmtInstallApp"
    public String appUpdatesKey = null;  // "doAppMgmtAppUpdates"
    public String allowlistWidgetKey = null; // "doAppMgmtAllowlistWidget"
    public String blocklistWidgetKey = null; // "doAppMgmtBlocklistWidget"
    public String clearCacheKey = null; // "poAppMgmtClearCacheBlocklist", "doAppMgmtClearCacheBlocklist"
    public String clearDataKey = null; // "poAppMgmtClearDataBlocklist", "doAppMgmtClearDataBlocklist"
    public String sdkAccessKey = null; // "poAppMgmtAddApplicationsToAccessSdkControlled", "doAppMgmtAddApplicationsToAccessSdkControlled"
    /**
     * Cap used by `truncateForReport` on package lists written into report values.
     */
    public static final Integer MAX_SUMMARY_LENGTH = 100;
    /**
     * `categoryName` is the category that every `saveReportWithCategory` call here writes under.
     * Both permissions are required by `checkOwnerPermissions` before `applyPolicy` does any work.
     */
    public ApplicationPolicyApplier() {
        categoryName = "APPLICATION_CATEGORY";
        initializeReport();
        ownerPermissions.add("com.samsung.android.knox.permission.KNOX_APP_MGMT");
        ownerPermissions.add("com.samsung.android.knox.permission.KNOX_AUTHORIZATION");
   }

    // Returns the entries of list that are not contained in excludedList
    public static ArrayList<String> subtractList(ArrayList<String> list, ArrayList<String> excludedList) {
        // A map is used so that each name is kept once and an exclusion can overwrite the flag set
        // by the first loop.
        HashMap<String, Boolean> map = new HashMap<>();
        for (String item : list) {
            map.put(item, Boolean.FALSE);
        }
        // Excluded names absent from `list` are also put in the map, but marked TRUE, so they
        // never reach the result.
        for (String item : excludedList) {
            map.put(item, Boolean.TRUE);
        }
        // The result follows HashMap iteration order, not the input order, and duplicates
        // collapse. Example: list [a, b, a] with excluded [b, c] gives the map {a=false, b=true,
        // c=true} and returns [a].
        ArrayList<String> result = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            if (!entry.getValue()) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * True on any device at API level 37 or higher. At level 36 only models whose name contains
     * one of the two listed model prefixes qualify, and everything else is unsupported. Example: a
     * model string containing "SM-G736" at level 36 returns true; the same model at level 35
     * returns false.
     */
    public static boolean isHeatManagementSupported() {
        if (EnterpriseDeviceManager.getAPILevel() >= 37) {
            return true;
        }
        String model = DeviceState.getDeviceModel();
        return (model.contains("SM-G715") || model.contains("SM-G736"))
                && EnterpriseDeviceManager.getAPILevel() == 36;
    }

    /**
     * Can force an apply even when the base class sees nothing to do. This happens when the
     * auto-launch list names the dai package and no response from it has been recorded, so its
     * enrollment broadcast is sent again.
     */
    @Override
    public final boolean isApplyRequired() {
        boolean applyRequired = super.isApplyRequired();
        // A skipped or revoked auto-launch key is never upgraded here, so the base result stands.
        if(decisionMap.get(autoLaunchKey) == KPUConstants.OPERATION.SKIP || decisionMap.get(autoLaunchKey) == KPUConstants.OPERATION.REVOKE)
            return applyRequired;
        String listOfAppsToLaunch = applicationPolicy.getAutoLaunchApp();
        KpuLog.infoFormatted("ApplicationPolicyMDMUtils", "checkIfSpecificAppIncludedInAutoLaunchList",
                "packageName == com.samsung.android.knox.dai");
        // Entries may be "package" or "package/class". Only the part before the slash is compared,
        // and without regard to case.
        ArrayList<String> appsToLaunch = KnoxUtils.splitToArrayList(listOfAppsToLaunch);
        boolean isKaiIncluded = false;
        for (String app : appsToLaunch) {
            if (app.split("/")[0].equalsIgnoreCase("com.samsung.android.knox.dai")) {
                isKaiIncluded = true;
                break;
            }
        }
        KpuLog.infoFormatted("ApplicationPolicyMDMUtils", "checkIfSpecificAppIncludedInAutoLaunchList",
                "packageName == com.samsung.android.knox.dai , result == " + isKaiIncluded);
        if(isKaiIncluded) {
            // `setApplicationAutoLaunch` clears this flag each time it sends the enrollment
            // broadcast.
            if (!ApplicationPolicyWrapper.getKaiResponseReceived()) {
                KpuLog.infoAndWrite("ApplicationPolicyApplier", "checkAppAutoLaunchKeyChanged", "mAppAutoLaunchKey decision changed to APPLY, remove KAI from launched list if present");
                // Switching the decision to APPLY makes `setApplicationAutoLaunch` take its launch
                // branch on the next `applyPolicy`.
                decisionMap.put(autoLaunchKey, KPUConstants.OPERATION.APPLY);
                //here also need to remove KAI package from list of launched packages
                KpuLog.infoFormatted("ApplicationPolicyMDMUtils", "checkIfSpecificAppIncludedInLaunchedAppsList",
                        "packageName == com.samsung.android.knox.dai");
                boolean isKaiLaunched = false;
                // Entries in the stored launched set are skipped by `setApplicationAutoLaunch` as
                // already launched, so a dai entry left there would block the resend.
                for (String app : ApplicationPolicyWrapper.getAutoLaunchPackages()) {
                    if (app.split("/")[0].equalsIgnoreCase("com.samsung.android.knox.dai")) {
                        isKaiLaunched = true;
                        break;
                    }
                }
                KpuLog.infoFormatted("ApplicationPolicyMDMUtils", "checkIfSpecificAppIncludedInLaunchedAppsList",
                        "packageName == com.samsung.android.knox.dai , result == " + isKaiLaunched);
                if(isKaiLaunched) {
                    KpuLog.infoFormatted("ApplicationPolicyMDMUtils", "removeSpecificAppFromLaunchedAppList",
                            "packageName == com.samsung.android.knox.dai");
                    // The set is rebuilt without any dai entry, whatever the case of its package
                    // part or its class part, and then written back as a whole.
                    Set<String> launchedApps = ApplicationPolicyWrapper.getAutoLaunchPackages();
                    HashSet<String> remainingApps = new HashSet<>();
                    for (String app : launchedApps) {
                        if (!app.split("/")[0].equalsIgnoreCase("com.samsung.android.knox.dai")) {
                            remainingApps.add(app);
                            continue;
                        }
                        KpuLog.infoFormatted("ApplicationPolicyMDMUtils", "removeSpecificAppFromLaunchedAppList",
                                "removed ".concat(app));
                    }
                    ApplicationPolicyWrapper.setAutoLaunchPackages(remainingApps);
                }
                // Returns true even when the base class said no apply was needed, because the
                // auto-launch key now needs work.
                return true;
            }
        }
        return applyRequired;
    }

    @Override
    public final boolean hasNonSkipDecisions() {
        // The base result is always what this method returns. The block below only runs extra
        // handler calls and saves the report.
        boolean hasNonSkipValues = super.hasNonSkipDecisions();
        HashSet<KPUConstants.OPERATION> operationSet = new HashSet<>(decisionMap.values());
        // The extra work runs only when the decisions contain SKIP and no APPLY or REVOKE. Any
        // APPLY or REVOKE leaves this to the normal `applyPolicy` path.
        if (!(operationSet.contains(KPUConstants.OPERATION.SKIP) &&
                !operationSet.contains(KPUConstants.OPERATION.APPLY) &&
                !operationSet.contains(KPUConstants.OPERATION.REVOKE))) {
            return hasNonSkipValues;
        }
        // A missing or disabled policy skips the handler calls. Otherwise the handlers below would
        // dereference `applicationPolicy`.
        if (applicationPolicy == null || !applicationPolicy.isPolicyEnabled()) {
            return hasNonSkipValues;
        }

        // Each handler reads its own decision again from `decisionMap`. Only keys whose decision
        // is SKIP are passed on here.
        if (decisionMap.get(batteryWhitelistKey) == KPUConstants.OPERATION.SKIP) {
            addBatteryOptimizationWhitelist();
        }

        if (decisionMap.get(whitelistSignatureKey) == KPUConstants.OPERATION.SKIP) {
            addAppSignaturesToWhitelist();
        }

        if (decisionMap.get(blacklistSignatureKey) == KPUConstants.OPERATION.SKIP) {
            addAppSignaturesToBlacklist();
        }

        if (decisionMap.get(disableAppKey) == KPUConstants.OPERATION.SKIP) {
            setDisableApplication();
        }

        if (decisionMap.get(autoLaunchKey) == KPUConstants.OPERATION.SKIP) {
            setApplicationAutoLaunch();
        }

        // The package-list keys belong to `extApplier`, and their decisions are read from its
        // decision map with its key names.
        if(extApplier.applicationPolicy != null && extApplier.applicationPolicy.isPolicyEnabled()) {
            if(extApplier.decisionMap.get(extApplier.notificationWhitelistKey) == KPUConstants.OPERATION.SKIP) {
                extApplier.applyNotificationAllowlist();
            }
            if(extApplier.decisionMap.get(extApplier.whitelistByNameKey) == KPUConstants.OPERATION.SKIP) {
                extApplier.applyAllowlistPackages();
            }
            if(extApplier.decisionMap.get(extApplier.blacklistByNameKey) == KPUConstants.OPERATION.SKIP) {
                extApplier.applyBlocklistPackages();
            }
            if(extApplier.decisionMap.get(extApplier.forceStopKey) == KPUConstants.OPERATION.SKIP) {
                extApplier.applyForceStopBlocklist();
            }
            if(extApplier.decisionMap.get(extApplier.clearCacheKey) == KPUConstants.OPERATION.SKIP) {
                extApplier.applyClearCacheBlocklist();
            }
            if(extApplier.decisionMap.get(extApplier.clearDataKey) == KPUConstants.OPERATION.SKIP) {
                extApplier.applyClearDataBlocklist();
            }

            // This split mirrors `setTargetMode`: the notification blocklist, updates and widget
            // keys exist only for device targets, and the install key exists only for profile
            // targets.
            if(extApplier.isDeviceTarget) {
                if(extApplier.decisionMap.get(extApplier.notificationBlocklistKey) == KPUConstants.OPERATION.SKIP) {
                    extApplier.applyNotificationBlocklist();
                }
                if(extApplier.decisionMap.get(extApplier.appUpdatesKey) == KPUConstants.OPERATION.SKIP) {
                    extApplier.applyDisableUpdatePackages();
                }
                if(extApplier.decisionMap.get(extApplier.allowlistWidgetKey) == KPUConstants.OPERATION.SKIP) {
                    extApplier.applyWidgetAllowlist();
                }
                if(extApplier.decisionMap.get(extApplier.blocklistWidgetKey) == KPUConstants.OPERATION.SKIP) {
                    extApplier.applyWidgetBlocklist();
                }
            }  else {
                if(extApplier.decisionMap.get(extApplier.installAppKey) == KPUConstants.OPERATION.SKIP) {
                    extApplier.applyInstallApplications();
                }
            }
        }

        // Saved here because this path does not go through `applyPolicy`, which is where the
        // report is normally saved.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        return hasNonSkipValues;
    }

    @Override
    public final void setTargetMode(final KPUConstants.POLICY_TARGET_MODE targetMode) {
        // The base call sets the target flags that `isDeviceOrWpcodTarget` reads below.
        super.setTargetMode(targetMode);

        // Device and WPCOD targets share the do-prefixed key set. Only device targets add the
        // heat-management and special-permission handling in `applyPolicy`, which checks
        // `isDeviceTarget`.
        if (isDeviceOrWpcodTarget()) {
            // Nineteen keys. "profilePermissionControl" has no field because
            // `setSpecialPermissions` uses it as a literal.
            deviceKeys = new String[]{"doAppMgmtBatteryWhitelist",
                    "doAppMgmtNotificationWhitelist",
                    "doAppMgmtNotificationBlocklist",
                    "doAppMgmtWhitelistAppByName",
                    "doAppMgmtBlacklistAppByName",
                    "doAppMgmtWhitelistAppBySignature",
                    "doAppMgmtBlacklistAppBySignature",
                    "doAppMgmtDisableApp",
                    "doAppMgmtForceStopBlacklist",
                    "doAppMgmtToAllowUSBDeviceAccessForApps",
                    "doAppMgmtAppUpdates",
                    "doAppMgmtAutoLaunchApp",
                    "doAppMgmtAllowlistWidget",
                    "doAppMgmtBlocklistWidget",
                    "doAppMgmtClearCacheBlocklist",
                    "doAppMgmtClearDataBlocklist",
                    "doAppMgmtHeatManagement",
                    "doAppMgmtAddApplicationsToAccessSdkControlled",
                    "profilePermissionControl"
            };


            batteryWhitelistKey = "doAppMgmtBatteryWhitelist";
            notificationWhitelistKey = "doAppMgmtNotificationWhitelist";
            notificationBlocklistKey = "doAppMgmtNotificationBlocklist";
            whitelistByNameKey = "doAppMgmtWhitelistAppByName";
            blacklistByNameKey = "doAppMgmtBlacklistAppByName";
            whitelistSignatureKey = "doAppMgmtWhitelistAppBySignature";
            blacklistSignatureKey = "doAppMgmtBlacklistAppBySignature";
            disableAppKey = "doAppMgmtDisableApp";
            forceStopKey = "doAppMgmtForceStopBlacklist";
            usbAccessKey = "doAppMgmtToAllowUSBDeviceAccessForApps";
            appUpdatesKey = "doAppMgmtAppUpdates";
            autoLaunchKey = "doAppMgmtAutoLaunchApp";
            allowlistWidgetKey = "doAppMgmtAllowlistWidget";
            blocklistWidgetKey = "doAppMgmtBlocklistWidget";
            clearCacheKey = "doAppMgmtClearCacheBlocklist";
            clearDataKey = "doAppMgmtClearDataBlocklist";
            heatManagementKey = "doAppMgmtHeatManagement";
            sdkAccessKey = "doAppMgmtAddApplicationsToAccessSdkControlled";
            // The keys are added to `apiList` and nothing removes them here, so each call appends
            // its set again.
            Collections.addAll(apiList, deviceKeys);
        } else {
            // Fourteen keys. The heat, notification blocklist, updates, widget and
            // special-permission keys have no profile counterpart.
            profileKeys = new String[]{"poAppMgmtBatteryWhitelist",
                    "poAppMgmtNotificationWhitelist",
                    "poAppMgmtWhitelistAppByName",
                    "poAppMgmtBlacklistAppByName",
                    "poAppMgmtWhitelistAppBySignature",
                    "poAppMgmtBlacklistAppBySignature",
                    "poAppMgmtDisableApp",
                    "poAppMgmtForceStopBlacklist",
                    "poAppMgmtInstallApp",
                    "poAppMgmtToAllowUSBDeviceAccessForApps",
                    "poAppMgmtAutoLaunchApp",
                    "poAppMgmtClearCacheBlocklist",
                    "poAppMgmtClearDataBlocklist",
                    "poAppMgmtAddApplicationsToAccessSdkControlled",
            };

            batteryWhitelistKey = "poAppMgmtBatteryWhitelist";
            notificationWhitelistKey = "poAppMgmtNotificationWhitelist";
            whitelistByNameKey = "poAppMgmtWhitelistAppByName";
            blacklistByNameKey = "poAppMgmtBlacklistAppByName";
            whitelistSignatureKey = "poAppMgmtWhitelistAppBySignature";
            blacklistSignatureKey = "poAppMgmtBlacklistAppBySignature";
            disableAppKey = "poAppMgmtDisableApp";
            forceStopKey = "poAppMgmtForceStopBlacklist";
            installAppKey = "poAppMgmtInstallApp";
            usbAccessKey = "poAppMgmtToAllowUSBDeviceAccessForApps";
            autoLaunchKey = "poAppMgmtAutoLaunchApp";
            clearCacheKey = "poAppMgmtClearCacheBlocklist";
            clearDataKey = "poAppMgmtClearDataBlocklist";
            sdkAccessKey = "poAppMgmtAddApplicationsToAccessSdkControlled";
            Collections.addAll(apiList, profileKeys);
        }
    }

    @Override
    public final void applyValues(Object object, Object oldObject) {
        // The section is taken from the owner policy. A null policy object leaves
        // `applicationPolicy` null, which the handlers expect only for REVOKE or IDLE decisions.
        if (object != null)
            this.applicationPolicy = ((BaseOwnerPolicy) object).getApplicationPolicy();
        else
            this.applicationPolicy = null;


        if (oldObject != null){
            oldPolicy = ((BaseOwnerPolicy) oldObject).getApplicationPolicy();
        }else{
            oldPolicy = null;
        }
        // Fills `decisionMap` by comparing the new and previous sections. Every handler below then
        // switches on that map.
        generateDecisionMapping(this.applicationPolicy, oldPolicy, categoryReport);
        // get rid of existing latest entry
        if (isDeviceTarget) {
            // Removes the aggregate "doAppMgmt"/"poAppMgmt" entry, the key that `applyPolicy`
            // reports a permission denial under, so an earlier denial does not linger. The report
            // is saved only when something was removed.
            if (categoryReport.getKeyReport("doAppMgmt") != null) {
                categoryReport.removeKeyFromReport("doAppMgmt");
                ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
            }

        } else {
            if (categoryReport.getKeyReport("poAppMgmt") != null) {
                categoryReport.removeKeyFromReport("poAppMgmt");
                ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
            }
        }
        // The wrapper is built for the target mode seen on the first call and then reused.
        if (this.mdmUtils == null ) {
            this.mdmUtils = new ApplicationPolicyWrapper(targetMode);
        }

        // Built only once. Later `applyValues` calls do not pass their policies to it through this
        // method.
        if(this.extApplier == null) {
            this.extApplier = new ApplicationPackagesPolicyApplier(decisionMap, status, categoryReport, targetMode, mdmUtils,
                    applicationPolicy, oldPolicy);
        }

        KpuLog.infoFormatted("ApplicationPolicyApplier", "setPolicyData", "set");
    }

    /**
     * Runs the battery-optimization allowlist key: IDLE refreshes the report, APPLY replaces the
     * whole list, and REVOKE empties it. In both APPLY and REVOKE this agent's own package is
     * added back straight after clearing, and the result of that add is not checked.
     */
    public final void addBatteryOptimizationWhitelist() {
        OPERATION op = (OPERATION) decisionMap.get(batteryWhitelistKey);
        KnoxUtils.logOperation("ApplicationPolicyApplier", "addPackageToBatteryOptimizationWhiteList", op);
        switch (op) {
            case IDLE:
                refreshKeyReport(batteryWhitelistKey);
                break;
            case APPLY:
                // The raw string is kept for the report value. The split list drives the
                // per-package calls.
                String packagesString = applicationPolicy.getBatteryOptWhitelist();
                ArrayList<String> packageList = KnoxUtils.splitToArrayList(packagesString);
                ArrayList<String> failedPackages = new ArrayList<>();
                ArrayList<String> successPackages = new ArrayList<>();
                StringBuilder errorSummaryBuilder = new StringBuilder();
                int errCode = 0;

                //clear previous value of exception list first.
                mdmUtils.clearBatteryOptimizationWhiteList();

                //Add KPU Agent to whitelist
                mdmUtils.addToBatteryOptimizationWhiteList(DeviceState.getContext().getPackageName());

                // The reinstall-tracking category is dropped before re-adding, so only packages
                // that succeed in this run are tracked again below.
                if (KnoxUtils.isApiLevelAtLeast(37)) {
                    AppUninstallReapplyManager.getInstance().removePolicyCategory(KPUConstants.POLICY_APP_REINSTALL_TYPE.BATTERY_OPTIMIZATION_ALLOWLIST);
                }
                for (String packageName : packageList) {
                    // Returns 0 on success. Any other code is looked up in `ERROR_MESSAGES` for
                    // the per-package message.
                    errCode = mdmUtils.addToBatteryOptimizationWhiteList(packageName);
                    if (errCode != 0) {
                        failedPackages.add(packageName);
                        String errorSummary = resources.getString(R.string.package_error_report_message, packageName,
                                ApplicationPolicyWrapper.ERROR_MESSAGES.get(errCode));
                        errorSummaryBuilder.append(errorSummary);
                    }else{
                        successPackages.add(packageName);
                    }
                }
                String errorSummary = errorSummaryBuilder.toString();
                // even one failure, we report it as failure.
                if (errorSummary.isEmpty()) {
                    String successSummary = resources.getString(R.string.number_of_applications_added_battery_opt,
                            packageList.size());
                    reportSuccess(batteryWhitelistKey, successSummary, truncateForReport(packagesString));
                } else {
                    reportFailureWithValue(batteryWhitelistKey, 23000,
                            errorSummary, truncateForReport(packagesString));
                }

                // Failed packages are handed to the install listener under the
                // battery-optimization policy type.
                if (failedPackages.size() > 0) {
                    KpuLog.infoAndWrite("ApplicationPolicyApplier", "addPackageToBatteryOptimizationWhiteList", "start app install listener");
                    KPUUtils.handleAppInstallListener(POLICY_TYPE.BATTERY_OPTIMIZATION_WHITELIST, failedPackages.toArray(new String[0]));
                }

                // Only packages whose add returned 0 are registered for reapply after reinstall.
                // Refreshing the removed-package receiver keeps uninstall events flowing to that
                // manager.
                if (KnoxUtils.isApiLevelAtLeast(37) && successPackages.size() > 0) {
                    AppUninstallReapplyManager.getInstance().addPackages(KPUConstants.POLICY_APP_REINSTALL_TYPE.BATTERY_OPTIMIZATION_ALLOWLIST, successPackages.toArray(new String[0]));

                    PackageEventDelegator.getInstance().updateRemovedReceiver(DeviceState.getContext());
                }

                break;
            case REVOKE:
                // The revoke result is the clear call's code. The agent's own re-add below does
                // not affect it.
                errCode = mdmUtils.clearBatteryOptimizationWhiteList();

                //Add KPU Agent to whitelist
                mdmUtils.addToBatteryOptimizationWhiteList(DeviceState.getContext().getPackageName());

                if (KnoxUtils.isApiLevelAtLeast(37)) {
                    AppUninstallReapplyManager.getInstance().removePolicyCategory(KPUConstants.POLICY_APP_REINSTALL_TYPE.BATTERY_OPTIMIZATION_ALLOWLIST);
                }

                if (errCode != 0)
                    reportRevokeFailure(batteryWhitelistKey, 23000,
                            (String) ApplicationPolicyWrapper.ERROR_MESSAGES.get(errCode));
                else
                    reportRevokeSuccess(batteryWhitelistKey, null);
                break;
        }
    }

    /**
     * Null becomes "". Longer strings are cut to 100 characters plus "...", so the result is at
     * most 103 characters. Example: a 150-character list becomes its first 100 characters followed
     * by "...".
     */
    public static String truncateForReport(String value) {
        if (value == null) return "";
        return (value.length() > MAX_SUMMARY_LENGTH) ? value.substring(0, MAX_SUMMARY_LENGTH) + "..." : value;
    }

    /**
     * Syncs allowlisted app signatures with the policy. APPLY removes signatures listed only in
     * the old policy, then adds every new one. REVOKE removes all signatures of the old policy.
     * Report values are always masked as "****".
     */
    public final void addAppSignaturesToWhitelist() {
        ArrayList<String> removalList = null;
        StringBuilder errorSummaryBuilder = new StringBuilder();
        OPERATION op = (OPERATION) decisionMap.get(whitelistSignatureKey);
        KnoxUtils.logOperation("ApplicationPolicyApplier", "addAppSignaturesToWhitelist", op);
        switch (op) {
            case IDLE:
                refreshKeyReport(whitelistSignatureKey);
                break;
            case APPLY:
                String report;
                String uiList = applicationPolicy.getAppSignaturesFromWhitelist();
                String previousPolicyList = oldPolicy != null
                        ? oldPolicy.getAppSignaturesFromWhitelist() : null;

                ArrayList<String> uiCheckList = KnoxUtils.splitToArrayList(uiList);
                // Example: old [A, B] and new [B, C] remove A, then add B and C. B is added again
                // even though it was already present.
                removalList = subtractList(KnoxUtils.splitToArrayList(previousPolicyList), uiCheckList);
                for (String pkg : removalList) {
                    // Removal failures are only logged and never reach the report.
                    try {
                        mdmUtils.applicationPolicy.removeAppSignatureFromWhiteList(pkg);
                    } catch (Throwable e) {
                        KpuLog.logException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                    }
                }
                for (String pkg : uiCheckList) {
                    boolean added;
                    try {
                        // A false return or any thrown error both count as a failed add. The
                        // message always uses the `ERROR_MESSAGES` entry for -3, whatever the
                        // actual cause.
                        added = mdmUtils.applicationPolicy.addAppSignatureToWhiteList(pkg);
                    } catch (Throwable e) {
                        KpuLog.logException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                        added = false;
                    }
                    if (!added) {
                        String errorSummary = resources.getString(R.string.signature_error_report_message, pkg,
                                ApplicationPolicyWrapper.ERROR_MESSAGES.get(-3));
                        errorSummaryBuilder.append(errorSummary);
                    }
                }
                report = errorSummaryBuilder.toString();
                // even one failure, we report it as failure
                if (!report.isEmpty()) {
                    reportFailureWithValue(whitelistSignatureKey, 23000,
                            report, "****");
                } else {
                    // The count is the size of the new list, duplicates included.
                    String successSummary = resources.getString(R.string.number_of_application_signatures_added_whitelist,
                            uiCheckList.size());
                    reportSuccess(whitelistSignatureKey, successSummary, "****");
                }
                break;
            case REVOKE:
                // Every signature of the previous policy is removed. Revoke is always reported as
                // a success, because removal errors are only logged.
                removalList = KnoxUtils.splitToArrayList(oldPolicy.getAppSignaturesFromWhitelist());
                for (String pkg : removalList) {
                    try {
                        mdmUtils.applicationPolicy.removeAppSignatureFromWhiteList(pkg);
                    } catch (Throwable e) {
                        KpuLog.logException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                    }
                }
                reportRevokeSuccess(whitelistSignatureKey, null);
                break;
        }
    }


    /**
     * Works like `addAppSignaturesToWhitelist`, but on the blocklist calls. APPLY diffs against
     * the old policy and adds every new signature. REVOKE removes all old ones and always reports
     * success.
     */
    public final void addAppSignaturesToBlacklist() {
        ArrayList<String> removalList = null;
        StringBuilder errorSummaryBuilder = new StringBuilder();
        OPERATION op = (OPERATION) decisionMap.get(blacklistSignatureKey);
        KnoxUtils.logOperation("ApplicationPolicyApplier", "addAppSignaturesToBlacklist", op);
        switch (op) {
            case IDLE:
                refreshKeyReport(blacklistSignatureKey);
                break;
            case APPLY:
                String report;
                String uiList = applicationPolicy.getAppSignaturesFromBlacklist();
                String previousPolicyList =
                        oldPolicy != null ? oldPolicy.getAppSignaturesFromBlacklist() : null;
                ArrayList<String> uiCheckList = KnoxUtils.splitToArrayList(uiList);
                // Only signatures in the old blocklist and missing from the new one are removed.
                // Signatures in both lists are removed nowhere and are added again below.
                removalList = subtractList(KnoxUtils.splitToArrayList(previousPolicyList), uiCheckList);
                for (String pkg : removalList) {
                    try {
                        mdmUtils.applicationPolicy.removeAppSignatureFromBlackList(pkg);
                    } catch (Throwable e) {
                        KpuLog.logException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                    }
                }
                KpuLog.infoAndWrite("ApplicationPolicyApplier", "addAppSignaturesToBlacklist", "adding signatures");
                for (String pkg : uiCheckList) {
                    boolean added;
                    try {
                        added = mdmUtils.applicationPolicy.addAppSignatureToBlackList(pkg);
                    } catch (Throwable e) {
                        KpuLog.logException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                        added = false;
                    }
                    // Any thrown error or false return becomes one message with the -3 entry. A
                    // single failure turns the whole key into a failure with code 23000.
                    if (!added) {
                        String errorSummary = resources.getString(R.string.signature_error_report_message, pkg,
                                ApplicationPolicyWrapper.ERROR_MESSAGES.get(-3));
                        errorSummaryBuilder.append(errorSummary);
                    }
                }
                report = errorSummaryBuilder.toString();
                // even one failure, we report it as failure
                if (!report.isEmpty()) {
                    reportFailureWithValue(blacklistSignatureKey, 23000, report, "****");
                } else {
                    String successSummary = resources.getString(R.string.number_of_application_signatures_added_blacklist,
                            uiCheckList.size());
                    reportSuccess(blacklistSignatureKey, successSummary, "****");
                }
                break;
            case REVOKE:
                // Revoke reads the previous policy directly, so a REVOKE decision relies on
                // `oldPolicy` being set.
                removalList = KnoxUtils.splitToArrayList(oldPolicy.getAppSignaturesFromBlacklist());
                for (String pkg : removalList) {
                    try {
                        mdmUtils.applicationPolicy.removeAppSignatureFromBlackList(pkg);
                    } catch (Throwable e) {
                        KpuLog.logException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                    }
                }
                reportRevokeSuccess(blacklistSignatureKey, null);
                break;
        }
    }

    /**
     * Runs every key of this category in a fixed order: the helper handlers, then USB access, SDK
     * access, and on device targets heat management and special permissions, then `extApplier`.
     * Finally it saves the combined report once.
     */
    @Override
    public void applyPolicy() {
        boolean hasUsbFailure = false;
        KpuLog.logInfo("ApplicationPolicyApplier", "@apply", false);
        // Without both owner permissions, one denial is reported against the aggregate key and
        // nothing is applied. `extApplier` is skipped too.
        if (!checkOwnerPermissions()) {
            reportPermissionDenied(isDeviceOrWpcodTarget() ? "doAppMgmt" : "poAppMgmt",
                    "com.samsung.android.knox.permission.KNOX_APP_MGMT");
            return;
        }
        addBatteryOptimizationWhitelist();
        addAppSignaturesToWhitelist();
        addAppSignaturesToBlacklist();
        setDisableApplication();
        setApplicationAutoLaunch();

        // The USB default-access key is handled inline rather than in a helper.
        OPERATION usbOp = (OPERATION) decisionMap.get(usbAccessKey);
        KnoxUtils.logOperation("ApplicationPolicyApplier", "addUsbDevicesForDefaultAccess", usbOp);
        switch (usbOp) {
            case IDLE:
                refreshKeyReport(usbAccessKey);
                break;
            case APPLY:
                // WPCOD policies report this key as unsupported with code 90022 and make no
                // platform call.
                if (isWpcodPolicy()) {
                    KpuLog.infoFormatted("ApplicationPolicyApplier", "addUsbDevicesForDefaultAccess", "not supported in WP-C mode");
                    reportUnsupportedValue(usbAccessKey, 90022, "", "****");
                    break;
                }
                // Packages from the old policy lose their default access first, so packages
                // dropped from the new map end up cleared. Packages still present are cleared and
                // then set again.
                if (oldPolicy != null && !oldPolicy.getAppUsbDeviceAccessConfigMap().isEmpty()) {
                    for (String pkg : oldPolicy.getAppUsbDeviceAccessConfigMap().keySet()) {
                        mdmUtils.clearUsbDefaultAccess(pkg);
                    }
                }
                Map<String, HashSet<UsbDeviceConfigLocal>> usbConfigMap = applicationPolicy.getAppUsbDeviceAccessConfigMap();
                // An empty map counts as success unless the enable flag is on. In that case the
                // configuration is treated as missing and reported as failure 41000.
                if (usbConfigMap.isEmpty()) {
                    if (applicationPolicy.getEnableAppUsbDeviceAccess()) {
                        KpuLog.infoAndWrite("ApplicationPolicyApplier", "addUsbDevicesForDefaultAccess",
                                "policy enabled but no data");
                        reportFailureWithValue(usbAccessKey, 41000,
                                resources.getString(R.string.error_profile_configuration_missing), "");
                        break;
                    }
                    reportSuccess(usbAccessKey, null, "");
                    break;
                }
                ArrayList<String> failedUsbPackages = new ArrayList<>();
                ArrayList<String> successUsbPackages = new ArrayList<>();
                for (Map.Entry<String, HashSet<UsbDeviceConfigLocal>> entry : usbConfigMap.entrySet()) {
                    boolean added;
                    try {
                        // Each local entry is copied into a platform `UsbDeviceConfig` with only
                        // its vendor and product IDs.
                        ArrayList<UsbDeviceConfig> configs = new ArrayList<>();
                        for (UsbDeviceConfigLocal local : entry.getValue()) {
                            UsbDeviceConfig config = new UsbDeviceConfig();
                            config.vendorId = local.getVendorId();
                            config.productId = local.getProductId();
                            configs.add(config);
                        }
                        added = mdmUtils.applicationPolicy.addUsbDevicesForDefaultAccess(entry.getKey(), configs);
                    } catch (SecurityException e) {
                        androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "ApplicationPolicyMDMUtils");
                        added = false;
                    }
                    if (!added) {
                        KpuLog.logInfo("ApplicationPolicyApplier", "Failed to add usb device for default access", true);
                        failedUsbPackages.add(entry.getKey());
                        hasUsbFailure = true;
                    } else {
                        successUsbPackages.add(entry.getKey());
                    }
                }
                // The outcome depends on how many packages failed. Example: with three packages,
                // all three failing reports failure 23000 with the failed names as value. One
                // failing reports success with a "partially applied" note naming it. None failing
                // reports success with the joined names.
                if (usbConfigMap.size() == failedUsbPackages.size()) {
                    reportFailureWithValue(usbAccessKey, 23000, null, String.join(",", failedUsbPackages));
                    break;
                }
                // `hasUsbFailure` is true exactly when `failedUsbPackages` is non-empty.
                if (hasUsbFailure) {
                    StringBuilder partialBuilder = new StringBuilder("However, it's partially applied. Failed list : ");
                    String separator = "";
                    for (String pkg : failedUsbPackages) {
                        partialBuilder.append(separator);
                        partialBuilder.append(pkg);
                        separator = ", ";
                    }
                    reportSuccess(usbAccessKey, partialBuilder.toString(), "usb devices configuration");
                    break;
                }
                reportSuccess(usbAccessKey, null, String.join(",", successUsbPackages));
                break;
            case REVOKE:
                if (isWpcodPolicy()) {
                    KpuLog.infoFormatted("ApplicationPolicyApplier", "addUsbDevicesForDefaultAccess", "not supported in WP-C mode");
                } else {
                    // Every package from the previous policy has its default access cleared, and
                    // revoke is always reported as success.
                    for (String pkg : oldPolicy.getAppUsbDeviceAccessConfigMap().keySet()) {
                        mdmUtils.clearUsbDefaultAccess(pkg);
                    }
                }
                reportRevokeSuccess(usbAccessKey, null);
                break;
            default:
                break;
        }
        // SDK access runs for every target. The heat and special-permission keys below exist only
        // in the device key set.
        setAuthorizeSDKAccess();
        if (isDeviceTarget) {
            OPERATION heatOp = (OPERATION) decisionMap.get(heatManagementKey);
            KnoxUtils.logOperation("ApplicationPolicyApplier", "setHeatManagementDisabled", heatOp);
            switch (heatOp) {
                case IDLE:
                    refreshKeyReport(heatManagementKey);
                    break;
                case APPLY:
                    // Unsupported devices report code 90000 and the platform is not called.
                    if (!isHeatManagementSupported()) {
                        reportUnsupportedValue(heatManagementKey, 90000, "", "");
                        break;
                    }
                    // The boolean is passed to the platform as 1 (disabled) or 0. The report
                    // carries it back as a `Boolean`.
                    int heatManagementDisabled = applicationPolicy.isHeatManagementDisabled() ? 1 : 0;
                    KpuLog.debugFormatted("ApplicationPolicyApplier", "setHeatManagementDisabled",
                            "isHeatManagementDisabled :  " + heatManagementDisabled);
                    boolean heatResult = ApplicationPolicyWrapper.setFgServiceFilterDisabled(heatManagementDisabled);
                    Boolean disabledValue = heatManagementDisabled != 0;
                    if (heatResult) {
                        reportSuccess(heatManagementKey, null, disabledValue);
                        break;
                    }
                    reportFailureWithValue(heatManagementKey, 22000, null, disabledValue);
                    break;
                case REVOKE:
                    // Unsupported devices revoke as a success with no call. Supported ones reset
                    // the filter to 0, and a false return reports revoke failure 22000.
                    if (isHeatManagementSupported() && !ApplicationPolicyWrapper.setFgServiceFilterDisabled(0)) {
                        reportRevokeFailure(heatManagementKey, 22000, null);
                        break;
                    }
                    reportRevokeSuccess(heatManagementKey, null);
                    break;
                default:
                    break;
            }
            setSpecialPermissions();
        }
        // `extApplier` applies its own keys into the shared report. Any non-SUCCESS status from it
        // downgrades this category to `POLICY_FAILURE`; otherwise this applier's status is kept.
        extApplier.applyPolicy();
        status = extApplier.status != KPUConstants.KPU_STATUS.SUCCESS ? KPUConstants.KPU_STATUS.POLICY_FAILURE : status;
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }


    /**
     * Syncs disabled apps. APPLY re-enables packages dropped since the old policy, validates the
     * new list, then disables each installed package. REVOKE re-enables every package of the old
     * policy and always reports success.
     */
    public final void setDisableApplication() {
        ArrayList<String> removalList = null;
        StringBuilder errorSummaryBuilder = new StringBuilder();
        StringBuilder errorPackageBuilder;
        int errorCode = 0;
        String errorSummary;
        OPERATION op = (OPERATION) decisionMap.get(disableAppKey);
        KnoxUtils.logOperation("ApplicationPolicyApplier", "setDisableApplication", op);
        switch (op) {
            case IDLE:
                refreshKeyReport(disableAppKey);
                break;
            case APPLY:
                String packagesString = applicationPolicy.getDisableApp();
                String previousPackagesString = oldPolicy != null ? oldPolicy.getDisableApp() : null;
                ArrayList<String> uiList = KnoxUtils.splitToArrayList(packagesString);
                // Re-enabling comes before the new list is validated, so dropped packages are
                // re-enabled even when the new list is rejected.
                removalList = subtractList(KnoxUtils.splitToArrayList(previousPackagesString), uiList);
                for (String pkg : removalList) {
                    try {
                        mdmUtils.applicationPolicy.setEnableApplication(pkg);
                    } catch (Throwable e) {
                        KpuLog.logException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                    }
                }
                errorPackageBuilder = new StringBuilder();
                // The whole list is validated first. Any invalid name disables nothing and reports
                // code 31001, with the invalid names collected in `errorPackageBuilder`.
                if (KnoxUtils.validatePackageNames(uiList, errorPackageBuilder)) {
                    KpuLog.infoAndWrite("ApplicationPolicyApplier", "setDisableApplication", "disabling pkg");
                    ArrayList<String> failedPackages = new ArrayList<>();
                    for (String pkg : uiList) {
                        // The installation check is skipped for WPCOD policies, so there a disable
                        // is attempted even for a package that is not installed here.
                        if (!KnoxUtils.isPackageInstalled(pkg) && !(targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) ) {
                            failedPackages.add(pkg);
                            errorSummary = resources.getString(R.string.package_error_report_message, pkg,
                                    ApplicationPolicyWrapper.ERROR_MESSAGES.get(-5));
                            errorSummaryBuilder.append(errorSummary);
                            continue;
                        }

                        boolean disabled;
                        try {
                            disabled = mdmUtils.applicationPolicy.setDisableApplication(pkg);
                        } catch (Throwable e) {
                            KpuLog.logException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                            disabled = false;
                        }
                        if (!disabled) {
                            errorSummary = resources.getString(R.string.package_error_report_message, pkg,
                                    ApplicationPolicyWrapper.ERROR_MESSAGES.get(-2));
                            errorSummaryBuilder.append(errorSummary);
                        }
                    }

                    // Not-installed packages take precedence: any of them gives code 51000 and
                    // starts the install listener. Otherwise any disable failure gives 23000.
                    // Example: [a, b] with a not installed and b failing reports 51000 with both
                    // messages.
                    if (failedPackages.size() > 0) {
                        KPUUtils.handleAppInstallListener(POLICY_TYPE.DISABLE_APPLICATION_CATEGORY, failedPackages.toArray(new String[0]));
                        errorCode = 51000;
                    } else {
                        // Code 21000 is chosen when there are no messages. The success path below
                        // then ignores `errorCode`.
                        errorCode = errorSummaryBuilder.length() > 0 ? 23000 : 21000;
                    }

                } else {

                    errorSummaryBuilder.append(resources.getString(R.string.error_invalid_pkg_name_list,
                            (errorPackageBuilder.toString())));
                    errorCode = 31001;
                }
                errorSummary = errorSummaryBuilder.toString();
                // even one failure, we report it as failure
                if (errorSummary.isEmpty()) {
                    String successSummary = resources.getString(R.string.number_of_application_disabled,
                            uiList.size());
                    // The success summary counts the whole list, and the report value is the
                    // truncated raw string.
                    reportSuccess(disableAppKey, successSummary, truncateForReport(packagesString));
                } else {
                    reportFailureWithValue(disableAppKey, errorCode, errorSummary, truncateForReport(packagesString));
                }
                break;
            case REVOKE:
                removalList = KnoxUtils.splitToArrayList(oldPolicy.getDisableApp());
                for (String pkg : removalList) {
                    try {
                        mdmUtils.applicationPolicy.setEnableApplication(pkg);
                    } catch (Throwable e) {
                        KpuLog.logException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                    }
                }
                reportRevokeSuccess(disableAppKey, null);
                break;
        }
    }

    /**
     * Launches the apps in the auto-launch list once and records each launched entry in a
     * persisted set, so later applies do not start it again. REVOKE only empties that set; it does
     * not stop anything.
     */
    public final void setApplicationAutoLaunch() {
        int errCode = 0;
        StringBuilder errorPackagesBuilder = new StringBuilder();
        OPERATION op = (OPERATION) decisionMap.get(autoLaunchKey);
        KnoxUtils.logOperation("ApplicationPolicyApplier", "setApplicationAutoLaunch", op);
        switch (op) {
            case IDLE:
                refreshKeyReport(autoLaunchKey);
                break;
            case APPLY:
                // WPCOD policies report unsupported 90022 and return at once, before any launch.
                boolean isWPCOD = isWpcodPolicy();
                if (isWPCOD) {
                    KpuLog.infoFormatted("ApplicationPolicyApplier", "setApplicationAutoLaunch", "not supported in WP-C mode");
                    reportUnsupportedValue(autoLaunchKey, 90022, "", "****");
                    return;
                }
                String packagesString = applicationPolicy.getAutoLaunchApp();
                ArrayList<String> packageList = KnoxUtils.splitToArrayList(packagesString);
                boolean isValidPkg = true;
                StringBuilder errorPkgListBuilder = new StringBuilder();
                String errorString = "";
                // Every entry must be a package name or "package/class". All invalid entries are
                // collected as a comma-separated list, and any invalid entry stops every launch
                // with code 31001.
                for (String pkg : packageList) {
                    if (!KnoxUtils.isValidPackageOrComponentName(pkg)) {
                        KpuLog.logError("ApplicationPolicyApplier", "Invalid package name or component name:" + pkg);
                        errorPkgListBuilder.append(errorString);
                        errorPkgListBuilder.append(pkg);
                        errorString = ", ";
                        isValidPkg = false;
                    }
                }

                if (isValidPkg) {
                    HashSet<String> failedPackages = new HashSet<>();
                    // When the delayed-apply preference is on, nothing is launched or reported
                    // here. Only the callback event is registered.
                    if (PolicyPreferences.getInstance().preferences.getBoolean("KPU_FLOW_DELAY_POLICY_APPLY", false)) {
                        // reported later, once the delayed policy flow calls back
                        DelayedPoliciesTracker.addCallBackEventName(KPUConstants.DELAY_APPLIED_POLICY.APP_AUTO_LAUNCH.name());
                        return;
                    }
                    for (String pkg : packageList) {
                        // Only the package part is checked for installation. A missing package
                        // goes into `failedPackages`, which holds package names, while its message
                        // shows the full entry.
                        if (!KnoxUtils.isPackageInstalled(pkg.split("/")[0])) {
                            failedPackages.add(pkg.split("/")[0]);
                            String errorSummary = resources.getString(R.string.package_error_report_message, pkg,
                                    ApplicationPolicyWrapper.ERROR_MESSAGES.get(-5));
                            errorPackagesBuilder.append(errorSummary);
                            continue;
                        }

                        final ConditionVariable launchCV = new ConditionVariable(false);
                        // launch application
                        KpuLog.logInfo("ApplicationPolicyMDMUtils", "@launchApplication", false);
                        // A fresh copy of the stored set is read for each entry, so launches
                        // recorded earlier in this loop are included.
                        Set<String> launchedApps = new HashSet<>(ApplicationPolicyWrapper.getAutoLaunchPackages());
                        boolean launched = false;
                        try {
                            // The match is on the exact entry string, so "p" and "p/C" are tracked
                            // separately.
                            if (launchedApps.contains(pkg)) {
                                KpuLog.logInfo("ApplicationPolicyMDMUtils",
                                        "application : " + pkg + " already launched on this device", false);
                                launched = true;
                            } else {
                                // The dai package is never started directly. Instead the agent
                                // turns on its own feedback receiver if it is off, clears the
                                // response flag that `isApplyRequired` checks, and sends an
                                // explicit enrollment broadcast naming this agent's package.
                                if ("com.samsung.android.knox.dai".equalsIgnoreCase(pkg.split("/")[0])) {
                                    PackageManager packageManager = DeviceState.getContext().getPackageManager();
                                    ComponentName receiverName = new ComponentName(DeviceState.getContext(),
                                            ApplicationFeedbackReceiver.class);
                                    if (packageManager.getComponentEnabledSetting(receiverName)
                                            != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                                        packageManager.setComponentEnabledSetting(receiverName,
                                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                                    }
                                    ApplicationPolicyWrapper.setKaiResponseReceived(false);
                                    Intent intent = new Intent("com.samsung.android.knox.dai.intent.action.START_ENROLLMENT");
                                    intent.setComponent(new ComponentName("com.samsung.android.knox.dai",
                                            "com.samsung.android.knox.dai.framework.receivers.DaiExternalRequestReceiver"));
                                    intent.putExtra("android.intent.extra.PACKAGE_NAME",
                                            DeviceState.getContext().getPackageName());
                                    // Where supported, the broadcast requires the KAI_EXTERNAL
                                    // permission from receivers.
                                    if (KnoxUtils.isKaiExternalPermissionSupported()) {
                                        DeviceState.getContext().sendBroadcast(intent,
                                                "com.samsung.android.knox.dai.permission.KAI_EXTERNAL");
                                    } else {
                                        DeviceState.getContext().sendBroadcast(intent);
                                    }
                                    KpuLog.logInfo("ApplicationPolicyMDMUtils", "Send broadcast to KAI", false);
                                    // For the dai entry, sending the broadcast counts as launched
                                    // and is recorded in the set.
                                    launched = true;
                                } else if (pkg.contains("/")) {
                                    // A "package/class" entry starts that class. A bare package
                                    // passes null as the class.
                                    launched = mdmUtils.applicationPolicy.startApp(pkg.split("/")[0], pkg.split("/")[1]);
                                } else {
                                    launched = mdmUtils.applicationPolicy.startApp(pkg, null);
                                }
                                if (launched) {
                                    KpuLog.logInfo("ApplicationPolicyMDMUtils",
                                            "application package is running on device", false);
                                    // The entry is added to the copy, and the whole set is written
                                    // back.
                                    launchedApps.add(pkg);
                                    ApplicationPolicyWrapper.setAutoLaunchPackages(launchedApps);
                                } else {
                                    KpuLog.logInfo("ApplicationPolicyMDMUtils",
                                            "application package is not running on device", false);
                                }
                            }
                        } catch (SecurityException e) {
                            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "ApplicationPolicyMDMUtils");
                        }
                        if (!launched) {
                            String errorSummary = resources.getString(R.string.package_error_report_message, pkg,
                                    ApplicationPolicyWrapper.ERROR_MESSAGES.get(-2));
                            errorPackagesBuilder.append(errorSummary);
                        }
                        // Nothing opens `launchCV`, so this always waits the full 2000 ms.
                        // Installed entries are therefore started about two seconds apart, while
                        // missing ones skip the wait through `continue`.
                        launchCV.block(2000L);
                    }


                    // The same precedence as disable applies: any missing package gives 51000 and
                    // starts the install listener; otherwise any launch failure gives 23000.
                    if (failedPackages.size() > 0) {
                        KpuLog.infoAndWrite("ApplicationPolicyApplier", "setApplicationAutoLaunch", "start app install listener");
                        KPUUtils.handleAppInstallListener(POLICY_TYPE.APP_AUTO_LAUNCH, failedPackages.toArray(new String[0]));
                        errCode = 51000;
                    } else {
                        errCode = errorPackagesBuilder.length() > 0 ? 23000 : 21000;
                    }
                }else{
                    errorPackagesBuilder.append(resources.getString(R.string.error_invalid_pkg_name_list,
                            (errorPkgListBuilder.toString())));
                    errCode = 31001;
                }

                String errors = errorPackagesBuilder.toString();
                // even one failure, we report it as failure
                if (errors.isEmpty()) {
                    // Unlike the other keys, the report value here is the full, untruncated list
                    // string.
                    reportSuccess(autoLaunchKey, null, packagesString);
                } else {
                    reportFailureWithValue(autoLaunchKey, errCode, errors, packagesString);
                }
                break;
            case REVOKE:
                if(isWpcodPolicy()) {
                    KpuLog.infoFormatted("ApplicationPolicyApplier", "setApplicationAutoLaunch", "not supported in WP-C mode");
                    reportRevokeSuccess(autoLaunchKey, null);
                    return;
                }
                // Clearing the stored set means the next APPLY launches every entry again.
                ApplicationPolicyWrapper.setAutoLaunchPackages(null);
                reportRevokeSuccess(autoLaunchKey, null);
                break;
        }
    }

    /**
     * Grants SDK scopes per package. APPLY first withdraws the scopes of the old policy's
     * installed packages, then validates and grants each new entry. REVOKE withdraws old grants
     * that still pass every check.
     */
    public final void setAuthorizeSDKAccess() {
        int errCode = 0;
        OPERATION op = (OPERATION) decisionMap.get(sdkAccessKey);
        KnoxUtils.logOperation("ApplicationPolicyApplier", "setAuthorizeSDKAccess", op);
        switch (op) {
            case IDLE:
                refreshKeyReport(sdkAccessKey);
                break;
            case APPLY:
                if(isWpcodPolicy()) {
                    KpuLog.infoFormatted("ApplicationPolicyApplier", "setAuthorizeSDKAccess", "not supported in WP-C mode");
                    reportUnsupportedValue(sdkAccessKey, 90022,null, "****");
                    return;
                }
                // API levels below 38 report unsupported 90000. The WPCOD check before it takes
                // precedence with 90022.
                if(KnoxUtils.isApiLevelBelow(38)){
                    reportUnsupportedValue(sdkAccessKey, 90000,null, "****");
                    return;
                }
                // Old grants are withdrawn without a name or signature check and with the result
                // ignored, even when the new list is then rejected below.
                if(oldPolicy != null && oldPolicy.getAuthorizeSDKAccess() != null) {
                    for (AuthorizeSDKAccess access : oldPolicy.getAuthorizeSDKAccess()) {
                        if(!KnoxUtils.isPackageInstalled(access.packageName)){
                            continue;
                        }
                        mdmUtils.setAuthorizedScopes(access, false);
                    }
                }

                List<AuthorizeSDKAccess> authorizeSDKAccessesList = this.applicationPolicy.getAuthorizeSDKAccess();
                List<String> errorMessages = new ArrayList<>();
                List<String> missingPackages = new ArrayList<>();

                // A null list is reported as failure 41000. A list with more than five entries is
                // rejected whole with 34000 before any grant is made.
                if(authorizeSDKAccessesList == null){
                    KpuLog.logInfo("ApplicationPolicyApplier", "Failed to apply access SDK -> authorizeSDKAccessesList null", true);
                    reportFailureWithValue(sdkAccessKey, 41000,null, "");
                    return;
                }
                if(authorizeSDKAccessesList.size()>5){
                    KpuLog.logInfo("ApplicationPolicyApplier", "Failed to apply access SDK -> Can't set more than 5 bundles", true);
                    reportFailureWithValue(sdkAccessKey, 34000,
                            "Failed to apply Policy : exceed max size 5", "****");
                    return;
                }

                // Each entry passes three checks in order: a valid name, an installed package and
                // a matching signature. The first failed check adds a message, sets `errCode` and
                // moves on. Example: [invalid name, missing package] ends with `errCode` -5,
                // because the missing package came last.
                for (AuthorizeSDKAccess access : authorizeSDKAccessesList) {
                    if (!KnoxUtils.isValidPackageName(access.packageName)) {
                        KpuLog.logInfo("ApplicationPolicyApplier", "Failed to apply access SDK on " + access.packageName, true);
                        errorMessages.add(resources.getString(R.string.error_invalid_pkg_name_list, access.packageName));
                        errCode = -1;
                        continue;
                    }
                    if (!KnoxUtils.isPackageInstalled(access.packageName)) {
                        String errorSummary = resources.getString(R.string.package_error_report_message, access.packageName,
                                ApplicationPolicyWrapper.ERROR_MESSAGES.get(-5));
                        errorMessages.add(errorSummary);
                        missingPackages.add(access.packageName);
                        errCode = -5;
                        continue;
                    }
                    if (!isPackageSignatureMatched(access)) {
                        KpuLog.logInfo("ApplicationPolicyApplier", "isPackageSignatureMatched failed" + access.packageName, true);
                        errorMessages.add(resources.getString(R.string.error_invalid_pkg_signature, access.packageName));
                        errCode = -1;
                        continue;
                    }
                    // A non-zero result from the wrapper becomes `errCode` as it is.
                    int scopeResult = mdmUtils.setAuthorizedScopes(access, true);
                    if (scopeResult != 0) {
                        errCode = scopeResult;
                        KpuLog.logInfo("ApplicationPolicyApplier", "Failed to apply access SDK on " + access.packageName + errCode, true);
                        errorMessages.add("Configuration with pkg name = " + access.packageName + " failed");
                    }
                }

                if (!errorMessages.isEmpty()) {
                    // The mapped code is errCode as left by the last failing entry, not by the
                    // first failure.
                    reportFailureWithValue(sdkAccessKey, (Integer) ApplicationPolicyWrapper.ERROR_CODE_MAP.get(errCode), errorMessages.toString(), "****");
                }else{
                    reportSuccess(sdkAccessKey, null, "****");
                }

                // Missing packages go to the install listener even though the key has already been
                // reported as failed.
                if (missingPackages.size() > 0) {
                    KpuLog.infoAndWrite("ApplicationPolicyApplier", "setAuthorizeSDKAccess", "start app install listener");
                    KPUUtils.handleAppInstallListener(POLICY_TYPE.APP_AUTHORIZATION_ACCESS, missingPackages.toArray(new String[0]));
                }
                break;

            case REVOKE:
                // On API levels below 38 nothing was ever granted, so revoke succeeds without any
                // call.
                if(EnterpriseDeviceManager.getAPILevel() < 38){
                    reportRevokeSuccess(sdkAccessKey,null);
                    return;
                }
                // Starts at 1 and is ANDed with each withdrawal, so a single failed withdrawal
                // gives revoke failure 22000. Entries that fail the checks are skipped and do not
                // count against it, and a missing old list revokes as success.
                int removalResultAll = 1;
                boolean isSuccess;
                if(oldPolicy != null && oldPolicy.getAuthorizeSDKAccess() != null) {
                    for (AuthorizeSDKAccess access : oldPolicy.getAuthorizeSDKAccess()) {
                        if (KnoxUtils.isValidPackageName(access.packageName)
                                && KnoxUtils.isPackageInstalled(access.packageName)
                                && isPackageSignatureMatched(access)) {
                            isSuccess = (mdmUtils.setAuthorizedScopes(access, false) == 0);
                            removalResultAll &= (isSuccess ? 1 : 0);
                        }
                    }
                }

                if(removalResultAll != 0){
                    reportRevokeSuccess(sdkAccessKey, null);
                }else{
                    reportRevokeFailure(sdkAccessKey, 22000, null);
                }
                break;
        }
    }

    /**
     * An empty expected signature never matches. Otherwise only the package's first signature is
     * compared, as its hex character string from `toCharsString`, using exact, case-sensitive
     * equality.
     */
    public static boolean isPackageSignatureMatched(AuthorizeSDKAccess access){
        if (access.signature.isEmpty()) {
            return false;
        }
        String packageName = access.packageName;
        PackageInfo info;
        try {
            info = DeviceState.getContext().getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException exception) {
            KpuLog.logError("ApplicationPolicyApplier", "isPackageSignatureMatched(): error occurred " + packageName);
            return false;
        }

        String txtSignature = info.signatures[0].toCharsString();
        KpuLog.logDebug("ApplicationPolicyApplier", "isPackageSignatureMatched():  " + access.signature.equals(txtSignature),true);
        return access.signature.equals(txtSignature);
    }

    /**
     * Applies app-op grants per package for device targets under the literal key
     * "profilePermissionControl". Entries that fail validation, are missing or fail to apply are
     * reported. Successful ones are registered for reapply after reinstall on API level 37 and
     * above.
     */
    public final void setSpecialPermissions() {
        String key = "profilePermissionControl";
        OPERATION op = (OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("ApplicationPolicyApplier", "setSpecialPermissions", op);
        switch (op) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY:
                // The checks run in order: an isSepLite device (90010), an API level below 36
                // (90000), then WPCOD (90022). Each reports unsupported and returns before any
                // grant.
                if(KnoxUtils.isSepLite(DeviceState.getContext(), true)){
                    KpuLog.infoFormatted("ApplicationPolicyApplier", "setSpecialPermissions", "@apply - policy is not supported for One UI Core devices");
                    reportUnsupportedValue(key, 90010, resources.getString(R.string.error_sep_lite_not_supported), "****");
                    return;
                }

                if (EnterpriseDeviceManager.getAPILevel() < 36) {
                    reportUnsupportedValue(key, 90000, null, "****" );
                    return;
                }

                if(isWpcodPolicy()) {
                    reportUnsupportedValue(key, 90022,null, "****");
                    return;
                }

                ArrayList<String> missingPackages = null;
                ArrayList<String> installedPackages = null;
                List<SpecialPermission> specialPermissionsList = this.applicationPolicy.getSpecialPermissionList();
                List<String> errorMessage = new ArrayList<String>();

                int errorCode = 0;

                // The reinstall category is dropped only when an old list existed. It is filled
                // again from this run's successes at the end.
                if (KnoxUtils.isApiLevelAtLeast(37)) {
                    if (oldPolicy != null && oldPolicy.getSpecialPermissionList() != null) {
                        AppUninstallReapplyManager.getInstance().removePolicyCategory(KPUConstants.POLICY_APP_REINSTALL_TYPE.APP_SPECIAL_PERMISSION);
                    }
                }

                // `errorCode` ends up as the code of the last failing entry: 31001 for invalid,
                // 51000 for not installed, 22000 for apply failure. Example: a missing package
                // followed by an invalid one reports 31001.
                for (SpecialPermission eachPermission : specialPermissionsList) {
                    if (isInvalidSpecialPermission(eachPermission)) {
                        errorMessage.add(this.resources.getString(R.string.error_invalid_pkg_name_list, eachPermission.packageName));
                        errorCode = 31001;
                        continue;
                    }
                    // Entries may be "package/class", and only the package part is checked, stored
                    // and tracked.
                    if (!KnoxUtils.isPackageInstalled(eachPermission.packageName.split("/")[0])) {
                        String errorSummary = resources.getString(R.string.package_error_report_message,
                                eachPermission.packageName.split("/")[0],
                                ApplicationPolicyWrapper.ERROR_MESSAGES.get(-5));
                        errorMessage.add(errorSummary);
                        if(missingPackages == null)
                            missingPackages = new ArrayList<>();
                        missingPackages.add(eachPermission.packageName.split("/")[0]);
                        errorCode = 51000;
                        continue;
                    }
                    if (!applySpecialPermission(eachPermission, true)) {
                        KpuLog.logInfo("ApplicationPolicyApplier", "Failed to apply special permission on " + eachPermission.packageName, true);
                        errorMessage.add("Configuration with pkg name = " + eachPermission.packageName + " failed");
                        errorCode = 22000;
                        continue;
                    }

                    if (installedPackages == null)
                        installedPackages = new ArrayList<>();
                    // Only packages whose every op succeeded are added here for reapply tracking.
                    installedPackages.add(eachPermission.packageName.split("/")[0]);
                }

                if(errorMessage.isEmpty()){
                    reportSuccess(key, null, "****");
                }else{
                    reportFailureWithValue(key, errorCode, errorMessage.toString(), "****");
                }

                if (missingPackages != null && missingPackages.size() > 0) {
                    KpuLog.infoAndWrite("ApplicationPolicyApplier", "setSpecialPermissions", "start app install listener");
                    KPUUtils.handleAppInstallListener(POLICY_TYPE.APP_SPECIAL_PERMISSION, missingPackages.toArray(new String[0]));
                }

                if (KnoxUtils.isApiLevelAtLeast(37) && installedPackages != null && installedPackages.size() > 0) {
                    AppUninstallReapplyManager.getInstance().addPackages(KPUConstants.POLICY_APP_REINSTALL_TYPE.APP_SPECIAL_PERMISSION, installedPackages.toArray(new String[0]));

                    PackageEventDelegator.getInstance().updateRemovedReceiver(DeviceState.getContext());
                }

                break;

            case REVOKE:
                // For WPCOD or API levels below 36, revoke succeeds without any call, matching the
                // cases where APPLY never granted anything.
                if(isWpcodPolicy()|| EnterpriseDeviceManager.getAPILevel() < 36){
                    reportRevokeSuccess(key,null);
                    return;
                }
                List<SpecialPermission> oldPermissionsList;
                boolean result = true;
                if(oldPolicy != null && oldPolicy.getSpecialPermissionList() != null) {
                    oldPermissionsList = oldPolicy.getSpecialPermissionList();
                    for (SpecialPermission eachPermission : oldPermissionsList) {
                        if (isInvalidSpecialPermission(eachPermission)) {
                            continue;
                        }
                        if (!KnoxUtils.isPackageInstalled(eachPermission.packageName.split("/")[0])) {
                            continue;
                        }
                        // Each valid, installed old entry is turned off. A single failure fails
                        // the revoke with 22000, but the loop continues with the other entries.
                        result &= applySpecialPermission(eachPermission, false);
                    }

                    if (KnoxUtils.isApiLevelAtLeast(37)) {
                        AppUninstallReapplyManager.getInstance().removePolicyCategory(KPUConstants.POLICY_APP_REINSTALL_TYPE.APP_SPECIAL_PERMISSION);
                    }
                }

                if(result)
                    reportRevokeSuccess(key,null);
                else
                    reportRevokeFailure(key, 22000, null);
                break;
        }
    }

    /**
     * Invalid when the name is neither a package nor a component. When the ops include "25" or
     * "0", a "package/class" form is also required, with a class part that matches the dotted-name
     * pattern. Example: "a.b/a.b.Listener" passes, while "a.b" or "a.b/Listener" fails for those
     * ops.
     */
    public static boolean isInvalidSpecialPermission(SpecialPermission permission) {
        if (!KnoxUtils.isValidPackageOrComponentName(permission.packageName)) {
            return true;
        }
        if(permission.opsList.contains("25") || permission.opsList.contains("0")){
            if (TextUtils.isEmpty(permission.packageName))
                return true;

            String[] splitPkgName = permission.packageName.split("/");
            if(splitPkgName.length == 1){
                return true;
            }
            // The pattern needs at least one segment starting with a letter and ending in a dot,
            // followed by a final segment of letters, digits or underscores. A class name without
            // a dot never matches.
            if(!splitPkgName[1].matches("^([A-Za-z]{1}[A-Za-z\\d_]*\\.)+([A-Za-z\\d_]*\\.)*([A-Za-z\\d_]{1})+$")){
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a map from op code to the desired state, applies each op through the cached
     * reflective invokers, and then, for "25", also sets notification-listener access. Returns
     * true only if every step succeeded.
     */
    public final boolean applySpecialPermission(SpecialPermission eachPermission, boolean isApply){
        HashMap<Integer, Boolean> map = new HashMap<>();
        List<String> opsList = eachPermission.opsList;
        // The token "0" selects every op code in this list. `Integer.parseInt` only turns each
        // literal into its integer.
        if (opsList.contains("24") || opsList.contains("0"))
            map.put(Integer.parseInt("24"), isApply);
        if (opsList.contains("23") || opsList.contains("0"))
            map.put(Integer.parseInt("23"), isApply);
        if (opsList.contains("43") || opsList.contains("0"))
            map.put(Integer.parseInt("43"), isApply);
        if (opsList.contains("92") || opsList.contains("0"))
            map.put(Integer.parseInt("92"), isApply);
        if (opsList.contains("107") || opsList.contains("0"))
            map.put(Integer.parseInt("107"), isApply);
        // Op 25 is added only for a "package/class" name, because the listener component below
        // needs the class part.
        if (eachPermission.packageName.split("/").length > 1) {
            if (opsList.contains("25") || opsList.contains("0"))
                map.put(Integer.parseInt("25"), isApply);
        }

        String packageName = eachPermission.packageName;
        String[] splitPkgName = packageName.split("/");
        KpuLog.debugFormatted("ApplicationPolicyMDMUtils", "setSpecialPermission", "packageName: ".concat(packageName));
        int notificationAccessCode = Integer.parseInt("25");
        boolean result = true;
        // Ops are applied in HashMap order. Op 25, when present, also goes through `setMode` here
        // before the listener step below.
        for (Integer code : map.keySet()) {
            boolean applied = false;
            int mode = 2;
            String pkg = splitPkgName[0];
            boolean turnOn = map.get(code);
            int opCode = code;
            KpuLog.debugFormatted("ApplicationPolicyMDMUtils", "applyOtherSpecialPermission",
                    " : code -> " + opCode + " turn on -> " + turnOn);
            try {
                AppOpsManager appOpsManager = (AppOpsManager) DeviceState.getContext().getSystemService("appops");
                if (turnOn) {
                    // Mode 0 when granting and 2 when revoking, matching
                    // `AppOpsManager.MODE_ALLOWED` and `MODE_ERRORED`.
                    mode = 0;
                }
                if (opCode == 92) {
                    // The invoker is created lazily and kept in a static field of
                    // `ReflectionUtils`, so later calls reuse it.
                    if (ReflectionUtils.appOpsInvoker == null) {
                        ReflectionUtils.appOpsInvoker = new ServiceInvoker(0);
                    }
                    // Op 92 is set by uid only, op 107 through the full-layer variant, and every
                    // other op by uid and package.
                    ReflectionUtils.appOpsInvoker.setUidMode(appOpsManager, opCode,
                            ApplicationPolicyWrapper.getPackageUid(pkg), mode);
                } else if (opCode == 107) {
                    if (ReflectionUtils.appOpsInvoker == null) {
                        ReflectionUtils.appOpsInvoker = new ServiceInvoker(0);
                    }
                    ReflectionUtils.appOpsInvoker.setUidModeForFullLayer(appOpsManager,
                            ApplicationPolicyWrapper.getPackageUid(pkg), mode);
                } else {
                    if (ReflectionUtils.appOpsInvoker == null) {
                        ReflectionUtils.appOpsInvoker = new ServiceInvoker(0);
                    }
                    ReflectionUtils.appOpsInvoker.setMode(appOpsManager, opCode,
                            ApplicationPolicyWrapper.getPackageUid(pkg), pkg, mode);
                }
                applied = true;
            } catch (Throwable e) {
                KpuLog.logException("ApplicationPolicyMDMUtils", e.getMessage(), e);
            }
            result &= applied;
        }
        // Listener access uses the package and class from the name. Its grant state follows the
        // same boolean as the op.
        if (map.containsKey(notificationAccessCode)) {
            ComponentName listenerName = new ComponentName(splitPkgName[0], splitPkgName[1]);
            boolean turnOn = map.get(notificationAccessCode);
            KpuLog.debugFormatted("ApplicationPolicyMDMUtils", "applyNotificationAccess", "turn on -> " + turnOn);
            boolean granted = true;
            try {
                NotificationManager notificationManager = (NotificationManager) DeviceState.getContext().getSystemService("notification");
                if (ReflectionUtils.notificationInvoker == null) {
                    ReflectionUtils.notificationInvoker = new ServiceInvoker(2);
                }
                ReflectionHelper invoker = ReflectionUtils.notificationInvoker;
                Class<?>[] parameterTypes = {ComponentName.class, boolean.class};
                try {
                    // Called by reflection with the exact parameter types (`ComponentName`,
                    // `boolean`). An inner failure is printed rather than logged, but it still
                    // makes the result false.
                    invoker.invokeMethod(notificationManager, "setNotificationListenerAccessGranted", parameterTypes,
                            listenerName, turnOn);
                } catch (Throwable e) {
                    e.printStackTrace();
                    granted = false;
                }
            } catch (Throwable e) {
                KpuLog.logException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                granted = false;
            }
            result &= granted;
        }
        return result;
    }
}
