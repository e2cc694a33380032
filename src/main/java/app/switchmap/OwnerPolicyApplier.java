/*
 * Applies one of three owner-level policies (device admin whitelist, RCP data sharing between
 * personal and work profiles, or ZTNA network filter registration), chosen by the kind given at
 * construction; every override switches on that kind. applyValues takes the new and previous owner
 * policy objects, extracts the matching sub-policy, builds the per-key decision map and drops
 * stale report entries. setTargetMode picks the device or profile keys and appends them to
 * apiList, and isApplyRequired can turn IDLE decisions into APPLY when device state no longer
 * matches the policy. applyPolicy then reads each key's IDLE, APPLY or REVOKE decision, calls the
 * MDM helper and records success, failure or unsupported in the category report before saving it.
 * The helper is created lazily and kept in the shared helper field across calls.
 */
package app.switchmap;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.deviceadmin.DeviceAdminWhitelistPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.rcp.RcpDataSyncProfile;
import com.samsung.android.knox.kpu.agent.policy.model.rcp.RcpPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ztna.ZTNAPolicy;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants.OPERATION;
import com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE;
import com.samsung.android.knox.zt.networktrust.filter.NetworkFilterManager;

import app.reflect.ReflectionUtils;

import app.kpu.policy.NetworkFilterClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

import app.kpu.util2.KnoxUtils;

import app.policy2.BasePolicyApplier;
import app.policy2.KnoxMdmBase;

import kpu.task.MdmPolicyWrapper;

import app.knox.rcp.RcpPolicyMdmUtils;

/**
 * One applier serves all three policy types; kind fixes which branch each override takes for the
 * whole life of the object.
 */
public final class OwnerPolicyApplier extends BasePolicyApplier {
    /**
     * Lazily created MDM helper whose concrete type depends on kind: MdmPolicyWrapper for 0,
     * RcpPolicyMdmUtils for 1, NetworkFilterClient for the default branch. Each branch casts it
     * back to that type, so it must only ever hold the type its own kind creates.
     */
    public KnoxMdmBase helper;
    /**
     * Final, so every method keeps taking the branch picked here. The constructor sets up device
     * admin for any value other than 1 or 2, while the other methods send any value other than 0
     * or 1 to ZTNA.
     */
    public final int kind;
    /**
     * Sub-policy taken from the newest owner policy: DeviceAdminWhitelistPolicy, RcpPolicy or
     * ZTNAPolicy depending on kind. It is set in applyValues and read by isApplyRequired and
     * applyPolicy to get the wanted values.
     */
    public Object currentPolicy;
    /**
     * Sub-policy from the prior owner policy; it is only passed to generateDecisionMapping so that
     * changed keys can be told from unchanged ones.
     */
    public Object previousPolicy;
    /**
     * Decision and report key. For RCP it is fixed to "poRCPPolicy" in the constructor. For the
     * other kinds setTargetMode picks the "do" or "po" variant, and it stays null until that call.
     */
    public String policyKey;

    /**
     * kind 0: device admin whitelist, 1: RCP, 2: ZTNA.
     */
    public OwnerPolicyApplier(int kind) {
        this.kind = kind;
        // Values other than 1 and 2 fall through to the device admin setup below.
        if (kind != 1) {
            if (kind != 2) {
                this.currentPolicy = null;
                this.previousPolicy = null;
                // categoryName is assigned before initializeReport() is called. The permission
                // added next is the one named in the permission-denied report when
                // checkOwnerPermissions() fails in applyPolicy.
                this.categoryName = "DEVICE_ADMIN_WHITELIST_CATEGORY";
                initializeReport();
                this.ownerPermissions.add("com.samsung.android.knox.permission.KNOX_APP_MGMT");
                return;
            }
            // ZTNA setup; policyKey is left for setTargetMode to pick between the device and
            // profile keys.
            this.currentPolicy = null;
            this.previousPolicy = null;
            this.categoryName = "ZTNA_POLICY_CATEGORY_KEY";
            initializeReport();
            this.ownerPermissions.add("com.samsung.android.knox.permission.KNOX_NETWORK_FILTER_MGMT");
            return;
        }
        // RCP only gets a policyKey here because its setTargetMode branch never assigns one; the
        // policy fields keep their default null.
        this.categoryName = "RCP_CATEGORY";
        this.policyKey = "poRCPPolicy";
        initializeReport();
        this.ownerPermissions.add("com.samsung.android.knox.permission.KNOX_CONTAINER_RCP");
    }

    @Override
    public final boolean isApplyRequired() {
        switch (this.kind) {
            case 1:
                // The base result is kept and only OR'ed with drift checks, so a detected mismatch
                // can turn false into true but never true into false.
                boolean isApplyRequired = super.isApplyRequired();
                boolean isSdkLevel30 = KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R);
                // Stored to the preference below when the notification sync query already reports
                // allowed; the revert branch overwrites it with the revert result.
                boolean notificationSyncState = true;
                boolean reverted = false;
                // Drift between the policy and live device state is checked only when the SDK is
                // at least R and below TIRAMISU.
                if (isSdkLevel30 && !KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
                    KpuLog.logInfo("RcpPolicyApplier", "@hasPolicyChanged", false);
                    // Created here as well as in applyPolicy because this check can run before any
                    // apply.
                    if (this.helper == null) {
                        this.helper = new RcpPolicyMdmUtils();
                    }
                    // Only keys the decision map left IDLE are compared; keys already marked APPLY
                    // or REVOKE are handled by applyPolicy anyway. Example: the policy allows
                    // moves true and the device reports false, so the key becomes APPLY and the
                    // method returns true.
                    if ((OPERATION) decisionMap.get("poRCPMoveFilesFromPersonalToWorkProfile") == OPERATION.IDLE) {
                        boolean allowMoveFilesFromPersonalToWork = ((RcpPolicy) this.currentPolicy).getAllowMoveFilesFromPersonalToWork();
                        RcpPolicyMdmUtils rcpPolicyMdmUtils = (RcpPolicyMdmUtils) this.helper;
                        rcpPolicyMdmUtils.getClass();
                        boolean moveFilesToContainerAllowed = false;
                        // If the query throws, the device value stays false, so a policy value of
                        // true then counts as a mismatch and forces a reapply.
                        try {
                            moveFilesToContainerAllowed = rcpPolicyMdmUtils.rcpPolicy.isMoveFilesToContainerAllowed();
                        } catch (Throwable e) {
                            KpuLog.errorWithTrace("RcpPolicyMDMUtils", e.getMessage(), e);
                        }
                        if (allowMoveFilesFromPersonalToWork != moveFilesToContainerAllowed) {
                            KpuLog.logInfo("RcpPolicyApplier", "Need to reapply move files from personal to work", true);
                            this.decisionMap.put("poRCPMoveFilesFromPersonalToWorkProfile", OPERATION.APPLY);
                            isApplyRequired |= true;
                        }
                    }
                    // Same IDLE-only comparison for moving files from the work profile back to
                    // personal.
                    if ((OPERATION) decisionMap.get("poRCPMoveFilesFromWorkProfileToPersonal") == OPERATION.IDLE) {
                        boolean allowMoveFilesFromWorkToPersonal = ((RcpPolicy) this.currentPolicy).getAllowMoveFilesFromWorkToPersonal();
                        RcpPolicyMdmUtils rcpPolicyMdmUtils = (RcpPolicyMdmUtils) this.helper;
                        rcpPolicyMdmUtils.getClass();
                        boolean moveFilesToOwnerAllowed = false;
                        try {
                            moveFilesToOwnerAllowed = rcpPolicyMdmUtils.rcpPolicy.isMoveFilesToOwnerAllowed();
                        } catch (Throwable e) {
                            KpuLog.errorWithTrace("RcpPolicyMDMUtils", e.getMessage(), e);
                        }
                        // Example: the policy allows false, the device reports true, so this key
                        // is set to APPLY.
                        if (allowMoveFilesFromWorkToPersonal != moveFilesToOwnerAllowed) {
                            KpuLog.logInfo("RcpPolicyApplier", "Need to reapply move files to owner", true);
                            this.decisionMap.put("poRCPMoveFilesFromWorkProfileToPersonal", OPERATION.APPLY);
                            isApplyRequired |= true;
                        }
                    }
                    // Same comparison for sharing clipboard data to the owner side.
                    if ((OPERATION) decisionMap.get("poRCPShareClipboardToData") == OPERATION.IDLE) {
                        boolean allowShareClipboardToDataOwner = ((RcpPolicy) this.currentPolicy).getAllowShareClipboardToDataOwner();
                        RcpPolicyMdmUtils rcpPolicyMdmUtils = (RcpPolicyMdmUtils) this.helper;
                        rcpPolicyMdmUtils.getClass();
                        boolean shareClipboardDataToOwnerAllowed = false;
                        try {
                            shareClipboardDataToOwnerAllowed = rcpPolicyMdmUtils.rcpPolicy.isShareClipboardDataToOwnerAllowed();
                        } catch (Throwable e) {
                            KpuLog.errorWithTrace("RcpPolicyMDMUtils", e.getMessage(), e);
                        }
                        if (allowShareClipboardToDataOwner != shareClipboardDataToOwnerAllowed) {
                            KpuLog.logInfo("RcpPolicyApplier", "Need to reapply clipboard share", true);
                            this.decisionMap.put("poRCPShareClipboardToData", OPERATION.APPLY);
                            isApplyRequired |= true;
                        }
                    }
                    // Inside the R-to-TIRAMISU window this check only runs below S, so in practice
                    // only on R. It needs a non-null profile list.
                    if (!KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.S) && (OPERATION) decisionMap.get("poRCPDataSyncPolicy") == OPERATION.IDLE
                            && ((RcpPolicy) this.currentPolicy).getRcpProfiles() != null) {
                        Iterator<RcpDataSyncProfile> profileIterator = ((RcpPolicy) this.currentPolicy).getRcpProfiles().iterator();
                        while (true) {
                            if (!profileIterator.hasNext()) {
                                break;
                            }
                            RcpDataSyncProfile next = profileIterator.next();
                            boolean allowChangeSyncPolicy = next.getAllowChangeSyncPolicy();
                            String applicationName;
                            // Only the first application name of a profile is compared; a null
                            // name array is compared under an empty application name.
                            if (next.getApplicationNames() == null) {
                                applicationName = "";
                            } else {
                                applicationName = next.getApplicationNames()[0];
                            }
                            RcpPolicyMdmUtils rcpPolicyMdmUtils = (RcpPolicyMdmUtils) this.helper;
                            String dataSyncPropertyName = next.getDataSyncPropertyName();
                            rcpPolicyMdmUtils.getClass();
                            boolean allowChangeDataSyncPolicy = false;
                            try {
                                allowChangeDataSyncPolicy = rcpPolicyMdmUtils.rcpPolicy.getAllowChangeDataSyncPolicy(applicationName, dataSyncPropertyName);
                            } catch (Throwable e) {
                                KpuLog.errorWithTrace("RcpPolicyMDMUtils", e.getMessage(), e);
                            }
                            // The first mismatched profile marks the whole data sync key APPLY and
                            // stops the loop, because applyPolicy resets every profile in one
                            // pass.
                            if (allowChangeSyncPolicy != allowChangeDataSyncPolicy) {
                                KpuLog.logInfo("RcpPolicyApplier", "Need to reapply data sync policy", true);
                                this.decisionMap.put("poRCPDataSyncPolicy", OPERATION.APPLY);
                                isApplyRequired |= true;
                                break;
                            }
                        }
                    }
                }
                // A one-time step on exactly SDK level S, guarded by
                // RCP_DATA_SYNC_NOTIFICATION_KEY. S lies inside the window above, so helper is
                // already set. Once the flag is stored true, later calls skip this block.
                if (KnoxUtils.isSdkLevel(Build.VERSION_CODES.S)
                        && !PolicyPreferences.getInstance().preferences.getBoolean("RCP_DATA_SYNC_NOTIFICATION_KEY", false)) {
                    RcpPolicyMdmUtils rcpPolicyMdmUtils = (RcpPolicyMdmUtils) this.helper;
                    rcpPolicyMdmUtils.getClass();
                    boolean notificationSyncAllowed = false;
                    try {
                        notificationSyncAllowed = rcpPolicyMdmUtils.rcpPolicy.getAllowChangeDataSyncPolicy("Notifications", "knox-sanitize-data");
                    } catch (Throwable e) {
                        KpuLog.errorWithTrace("RcpPolicyMDMUtils", e.getMessage(), e);
                    }
                    PolicyPreferences policyPreferences;
                    // Already allowed: nothing is reverted and true is stored.
                    if (notificationSyncAllowed) {
                        policyPreferences = PolicyPreferences.getInstance();
                    } else {
                        KpuLog.logInfo("RcpPolicyApplier", "revert notification data sync", true);
                        RcpPolicyMdmUtils revertUtils = (RcpPolicyMdmUtils) this.helper;
                        ArrayList<String> notificationApps = new ArrayList<>(Arrays.asList("Notifications"));
                        revertUtils.getClass();
                        try {
                            // The revert allows changes again for "Notifications" with the
                            // "knox-sanitize-data" property. A throw leaves reverted false.
                            reverted = revertUtils.rcpPolicy.setAllowChangeDataSyncPolicy(notificationApps, "knox-sanitize-data", true);
                        } catch (Throwable e) {
                            KpuLog.errorWithTrace("RcpPolicyMDMUtils", e.getMessage(), e);
                        }
                        policyPreferences = PolicyPreferences.getInstance();
                        // A failed revert stores false, so the next isApplyRequired call tries the
                        // revert again.
                        notificationSyncState = reverted;
                    }
                    SharedPreferences.Editor editor = policyPreferences.editor;
                    editor.putBoolean("RCP_DATA_SYNC_NOTIFICATION_KEY", notificationSyncState);
                    // apply() writes the preference asynchronously; the in-memory value is visible
                    // at once to the getBoolean guard above.
                    editor.apply();
                }
                // The notification revert never changes the returned value; only the drift checks
                // and the base result do.
                return isApplyRequired;
            case 2:
                // The non-short-circuit | makes both the base check and applyIfIdleAndApiLevelSupported
                // run every time, whatever the first one returns.
                return super.isApplyRequired() | applyIfIdleAndApiLevelSupported(37, this.policyKey);
            default:
                // The device admin whitelist relies on the base check alone, with no check of live
                // device state.
                return super.isApplyRequired();
        }
    }

    @Override
    public final void setTargetMode(POLICY_TARGET_MODE mode) {
        // The inherited apiList receives the keys chosen below; each call appends rather than
        // replaces.
        ArrayList apiList = this.apiList;
        switch (this.kind) {
            case 0: {
                // isDeviceTarget is read only after super.setTargetMode(mode) has run with the new
                // mode.
                super.setTargetMode(mode);
                boolean isDeviceTarget = this.isDeviceTarget;
                if (isDeviceTarget) {
                    this.policyKey = "doDeviceAdminWhitelist";
                    this.deviceKeys = new String[]{"doDeviceAdminWhitelist"};
                } else {
                    this.policyKey = "poDeviceAdminWhitelist";
                    this.profileKeys = new String[]{"poDeviceAdminWhitelist"};
                }
                // Only the array assigned just above is added; the other one keeps whatever value
                // it already had.
                Collections.addAll(apiList, isDeviceTarget ? this.deviceKeys : this.profileKeys);
                return;
            }
            case 1: {
                super.setTargetMode(mode);
                // RCP is profile-only: the same four keys are used whatever the mode, and
                // policyKey stays "poRCPPolicy".
                String[] rcpKeys = {"poRCPMoveFilesFromPersonalToWorkProfile", "poRCPMoveFilesFromWorkProfileToPersonal", "poRCPDataSyncPolicy", "poRCPShareClipboardToData"};
                this.profileKeys = rcpKeys;
                Collections.addAll(apiList, rcpKeys);
                return;
            }
            default: {
                super.setTargetMode(mode);
                // ZTNA mirrors the device admin branch with the doZTNAIsControlled and
                // poZTNAIsControlled keys.
                boolean isDeviceTarget = this.isDeviceTarget;
                if (isDeviceTarget) {
                    this.policyKey = "doZTNAIsControlled";
                    this.deviceKeys = new String[]{"doZTNAIsControlled"};
                } else {
                    this.policyKey = "poZTNAIsControlled";
                    this.profileKeys = new String[]{"poZTNAIsControlled"};
                }
                Collections.addAll(apiList, isDeviceTarget ? this.deviceKeys : this.profileKeys);
                return;
            }
        }
    }

    @Override
    public final void applyPolicy() {
        int kind = this.kind;
        Resources resources = this.resources;
        // Set to 1 once any RCP data sync profile fails; no other branch reads it.
        int failed = 0;
        switch (kind) {
            case 0:
                KpuLog.logInfo("DeviceAdminWhitelistPolicyApplier", "@apply", false);
                // Permission is checked first. On failure only the permission-denied report is
                // made, and this method does not save the category report.
                if (!checkOwnerPermissions()) {
                    // The denied report uses the doDeviceAdminPolicies or poDeviceAdminPolicies
                    // key, not policyKey; applyValues clears the same key on the next policy.
                    reportPermissionDenied(isDeviceOrWpcodTarget() ? "doDeviceAdminPolicies" : "poDeviceAdminPolicies",
                            "com.samsung.android.knox.permission.KNOX_APP_MGMT");
                } else {
                    if (this.helper == null) {
                        // The helper gets the current target mode when it is created, and is then
                        // reused on later applies.
                        this.helper = new MdmPolicyWrapper(this.targetMode, 5);
                    }
                    OPERATION operation = (OPERATION) this.decisionMap.get(this.policyKey);
                    KnoxUtils.logOperation("DeviceAdminWhitelistPolicyApplier", "addDeviceAdminWhitelist", operation);
                    switch (operation) {
                        case IDLE:
                            // IDLE calls no MDM method and only refreshes the key's existing
                            // report.
                            refreshKeyReport(this.policyKey);
                            break;
                        case APPLY: {
                            String deviceAdminWhitelist = ((DeviceAdminWhitelistPolicy) this.currentPolicy).getDeviceAdminWhitelist();
                            boolean added;
                            // With whitelist text present, it is split into packages, merged with
                            // the stored WHITELIST_PACKAGES_KEY set, and the union is pushed.
                            // Example: the policy lists a and b and the stored set holds c, so {a,
                            // b, c} is sent.
                            if (!TextUtils.isEmpty(deviceAdminWhitelist)) {
                                PolicyPreferences policyPreferences = PolicyPreferences.getInstance();
                                Set<String> defaultSet = new HashSet<>();
                                Set<String> stringSet = policyPreferences.preferences.getStringSet("WHITELIST_PACKAGES_KEY", defaultSet);
                                HashSet packages = new HashSet<>(KnoxUtils.splitToArrayList(deviceAdminWhitelist));
                                // If the split yields nothing, no MDM call is made and the result
                                // counts as success.
                                if (packages.size() <= 0) {
                                    added = true;
                                } else {
                                    // The stored packages are merged in so they stay whitelisted
                                    // next to the policy packages.
                                    packages.addAll(stringSet);
                                    added = ((MdmPolicyWrapper) this.helper).addDeviceAdminWhitelist(packages);
                                    StringBuilder whitelistLog = new StringBuilder("Whitelisted apps");
                                    MdmPolicyWrapper mdmPolicyWrapper = (MdmPolicyWrapper) this.helper;
                                    mdmPolicyWrapper.getClass();
                                    // The live whitelist is read back only for the debug log; a
                                    // failed read logs the error and is treated as an empty list,
                                    // so it never affects added.
                                    KpuLog.logInfo("DeviceAdminWhitelistPolicyMDMUtils", "@getDeviceAdminWhitelist()", false);
                                    List<String> whitelistedApps;
                                    try {
                                        whitelistedApps = ((ApplicationPolicy) mdmPolicyWrapper.policy).getNewAdminActivationAppWhiteList();
                                    } catch (SecurityException e) {
                                        androidx.activity.b_2.logErrorWithThrowable("Exception", e, "DeviceAdminWhitelistPolicyMDMUtils");
                                        whitelistedApps = null;
                                    } catch (Throwable e) {
                                        KpuLog.logError("DeviceAdminWhitelistPolicyMDMUtils", "Exception" + e);
                                        e.printStackTrace();
                                        whitelistedApps = null;
                                    }
                                    if (whitelistedApps == null) {
                                        whitelistedApps = new ArrayList<>();
                                    }
                                    KpuLog.logDebug("DeviceAdminWhitelistPolicyApplier", whitelistLog.append(Arrays.toString(whitelistedApps.toArray())).toString(), true);
                                    StringBuilder sb = new StringBuilder("@addDeviceAdminWhitelist =");
                                    KpuLog.logInfo("DeviceAdminWhitelistPolicyApplier", sb.append(added).toString(), true);
                                }
                            } else {
                                // Empty whitelist text: only the stored package set is pushed.
                                PolicyPreferences policyPreferences = PolicyPreferences.getInstance();
                                Set<String> defaultSet = new HashSet<>();
                                Set<String> stringSet = policyPreferences.preferences.getStringSet("WHITELIST_PACKAGES_KEY", defaultSet);
                                added = ((MdmPolicyWrapper) this.helper).addDeviceAdminWhitelist(stringSet);
                                StringBuilder sb = new StringBuilder("@addDeviceAdminWhitelist = ");
                                KpuLog.logInfo("DeviceAdminWhitelistPolicyApplier", sb.append(added).toString(), true);
                            }
                            String key = this.policyKey;
                            // Success and failure both report the raw whitelist text as the value,
                            // with error code 23000 on failure.
                            if (added) {
                                reportSuccess(key, null, deviceAdminWhitelist);
                                break;
                            } else {
                                reportFailureWithValue(key, 23000, null, deviceAdminWhitelist);
                                break;
                            }
                        }
                        case REVOKE: {
                            // Revoke pushes the stored set alone, which leaves out the packages
                            // the policy had added.
                            PolicyPreferences policyPreferences = PolicyPreferences.getInstance();
                            Set<String> defaultSet = new HashSet<>();
                            Set<String> stringSet = policyPreferences.preferences.getStringSet("WHITELIST_PACKAGES_KEY", defaultSet);
                            boolean restored = ((MdmPolicyWrapper) this.helper).addDeviceAdminWhitelist(stringSet);
                            KpuLog.logInfo("DeviceAdminWhitelistPolicyApplier", "Revoke status -> " + restored, true);
                            String key = this.policyKey;
                            if (restored) {
                                reportRevokeSuccess(key, null);
                                break;
                            } else {
                                reportRevokeFailure(key, 23000, null);
                                break;
                            }
                        }
                        default:
                            break;
                    }
                    // The category report is saved once, after the single key has been handled.
                    ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, status);
                }
                return;
            case 1:
                KpuLog.logInfo("RcpPolicyApplier", "@apply", false);
                if (!checkOwnerPermissions()) {
                    // The RCP denied report uses policyKey, the same key applyValues removes on
                    // the next policy.
                    reportPermissionDenied(this.policyKey, "com.samsung.android.knox.permission.KNOX_CONTAINER_RCP");
                } else {
                    if (this.helper == null) {
                        this.helper = new RcpPolicyMdmUtils();
                    }
                    // The four RCP keys are handled in a fixed order, each with its own decision;
                    // a failure in one does not stop the rest.
                    OPERATION moveToContainerOperation = (OPERATION) decisionMap.get("poRCPMoveFilesFromPersonalToWorkProfile");
                    KnoxUtils.logOperation("RcpPolicyApplier", "applyAllowMoveFilesToContainer", moveToContainerOperation);
                    switch (moveToContainerOperation) {
                        case IDLE:
                            refreshKeyReport("poRCPMoveFilesFromPersonalToWorkProfile");
                            break;
                        case APPLY: {
                            boolean allowMoveFilesFromPersonalToWork = ((RcpPolicy) this.currentPolicy).getAllowMoveFilesFromPersonalToWork();
                            // canMoveFilesToContainer returns the success flag that picks the
                            // report; the reported value is the policy's boolean.
                            if (((RcpPolicyMdmUtils) this.helper).canMoveFilesToContainer(allowMoveFilesFromPersonalToWork)) {
                                reportSuccess("poRCPMoveFilesFromPersonalToWorkProfile", null, Boolean.valueOf(allowMoveFilesFromPersonalToWork));
                            } else {
                                reportFailureWithValue("poRCPMoveFilesFromPersonalToWorkProfile", 23000, null, Boolean.valueOf(allowMoveFilesFromPersonalToWork));
                            }
                            break;
                        }
                        case REVOKE:
                            // The value passed on revoke depends on the API level: false at level
                            // 36 or above, true below it.
                            if (KnoxUtils.isApiLevelAtLeast(36)
                                    ? ((RcpPolicyMdmUtils) this.helper).canMoveFilesToContainer(false)
                                    : ((RcpPolicyMdmUtils) this.helper).canMoveFilesToContainer(true)) {
                                reportRevokeSuccess("poRCPMoveFilesFromPersonalToWorkProfile", null);
                            } else {
                                reportRevokeFailure("poRCPMoveFilesFromPersonalToWorkProfile", 23000, null);
                            }
                            break;
                        default:
                            break;
                    }
                    OPERATION moveToPersonalOperation = (OPERATION) decisionMap.get("poRCPMoveFilesFromWorkProfileToPersonal");
                    KnoxUtils.logOperation("RcpPolicyApplier", "applyAllowMoveFilesToPersonal", moveToPersonalOperation);
                    switch (moveToPersonalOperation) {
                        case IDLE:
                            refreshKeyReport("poRCPMoveFilesFromWorkProfileToPersonal");
                            break;
                        case APPLY: {
                            boolean allowMoveFilesFromWorkToPersonal = ((RcpPolicy) this.currentPolicy).getAllowMoveFilesFromWorkToPersonal();
                            RcpPolicyMdmUtils rcpPolicyMdmUtils = (RcpPolicyMdmUtils) this.helper;
                            rcpPolicyMdmUtils.getClass();
                            boolean allowMoveFilesToOwner = false;
                            try {
                                // A throw leaves the result false, which is reported as failure
                                // code 23000.
                                allowMoveFilesToOwner = rcpPolicyMdmUtils.rcpPolicy.allowMoveFilesToOwner(allowMoveFilesFromWorkToPersonal);
                            } catch (Throwable e) {
                                KpuLog.errorWithTrace("RcpPolicyMDMUtils", e.getMessage(), e);
                            }
                            if (allowMoveFilesToOwner) {
                                reportSuccess("poRCPMoveFilesFromWorkProfileToPersonal", null, Boolean.valueOf(allowMoveFilesFromWorkToPersonal));
                            } else {
                                reportFailureWithValue("poRCPMoveFilesFromWorkProfileToPersonal", 23000, null, Boolean.valueOf(allowMoveFilesFromWorkToPersonal));
                            }
                            break;
                        }
                        case REVOKE: {
                            RcpPolicyMdmUtils rcpPolicyMdmUtils = (RcpPolicyMdmUtils) this.helper;
                            rcpPolicyMdmUtils.getClass();
                            boolean allowMoveFilesToOwner = false;
                            try {
                                // Revoke passes false; the returned flag picks revoke success or
                                // failure.
                                allowMoveFilesToOwner = rcpPolicyMdmUtils.rcpPolicy.allowMoveFilesToOwner(false);
                            } catch (Throwable e) {
                                KpuLog.errorWithTrace("RcpPolicyMDMUtils", e.getMessage(), e);
                            }
                            if (allowMoveFilesToOwner) {
                                reportRevokeSuccess("poRCPMoveFilesFromWorkProfileToPersonal", null);
                            } else {
                                reportRevokeFailure("poRCPMoveFilesFromWorkProfileToPersonal", 23000, null);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    OPERATION dataSyncOperation = (OPERATION) decisionMap.get("poRCPDataSyncPolicy");
                    KnoxUtils.logOperation("RcpPolicyApplier", "setRcpDataSyncProfileConfig", dataSyncOperation);
                    switch (dataSyncOperation) {
                        case IDLE:
                            refreshKeyReport("poRCPDataSyncPolicy");
                            break;
                        case APPLY:
                            // At API level 35 or above no MDM call is made; the key is reported
                            // unsupported with code 90030 and the masked value "****".
                            if (KnoxUtils.isApiLevelAtLeast(35)) {
                                KpuLog.infoFormatted("RcpPolicyApplier", "setRcpDataSyncProfileConfig", "Rcp data sync policy is deprecated in S os");
                                reportUnsupportedValue("poRCPDataSyncPolicy", 90030, null, "****");
                            } else if (((RcpPolicy) this.currentPolicy).getRcpProfiles() != null && !((RcpPolicy) this.currentPolicy).getRcpProfiles().isEmpty()) {
                                ArrayList<String> failedProfiles = new ArrayList<>();
                                int profileIndex = 0;
                                for (RcpDataSyncProfile rcpDataSyncProfile : ((RcpPolicy) this.currentPolicy).getRcpProfiles()) {
                                    // A 1-based index, used only to name failed profiles in the
                                    // message.
                                    profileIndex++;
                                    ArrayList<String> applicationNames = new ArrayList<>();
                                    if (rcpDataSyncProfile.getApplicationNames() != null) {
                                        for (String applicationName : rcpDataSyncProfile.getApplicationNames()) {
                                            // The "CustomApp" placeholder is replaced by the
                                            // profile's custom application name and other names
                                            // pass unchanged; a null name array yields an empty
                                            // list.
                                            if ("CustomApp".equals(applicationName)) {
                                                applicationName = rcpDataSyncProfile.getCustomApplicationName();
                                            }
                                            applicationNames.add(applicationName);
                                        }
                                    }
                                    // Likewise, "CustomProperty" is swapped for the profile's
                                    // custom property name.
                                    String dataSyncPropertyName = "CustomProperty".equals(rcpDataSyncProfile.getDataSyncPropertyName()) ? rcpDataSyncProfile.getCustomDataSyncPropertyName() : rcpDataSyncProfile.getDataSyncPropertyName();
                                    RcpPolicyMdmUtils rcpPolicyMdmUtils = (RcpPolicyMdmUtils) this.helper;
                                    boolean allowChangeSyncPolicy = rcpDataSyncProfile.getAllowChangeSyncPolicy();
                                    rcpPolicyMdmUtils.getClass();
                                    boolean applied = false;
                                    try {
                                        applied = rcpPolicyMdmUtils.rcpPolicy.setAllowChangeDataSyncPolicy(applicationNames, dataSyncPropertyName, allowChangeSyncPolicy);
                                    } catch (Throwable e) {
                                        KpuLog.errorWithTrace("RcpPolicyMDMUtils", e.getMessage(), e);
                                    }
                                    // A failed profile is recorded and the loop goes on with the
                                    // rest.
                                    if (!applied) {
                                        KpuLog.infoAndWrite("RcpPolicyApplier", "setRcpDataSyncProfileConfig", "apply");
                                        failedProfiles.add("Profile " + profileIndex);
                                        failed = 1;
                                    }
                                }
                                String failureMessage = null;
                                // Example: profiles 2 and 4 fail, giving "Failed to apply RCP Data
                                // Sync profiles : Profile 2, Profile 4". The separator is empty
                                // before the first name.
                                if (failed != 0) {
                                    StringBuilder builder = new StringBuilder("Failed to apply RCP Data Sync profiles : ");
                                    String separator = "";
                                    for (String profileName : failedProfiles) {
                                        builder.append(separator);
                                        builder.append(profileName);
                                        separator = ", ";
                                    }
                                    failureMessage = builder.toString();
                                }
                                // Reported through reportSuccess even when profiles failed; the
                                // failure text, if any, goes in as the message and the value is
                                // masked.
                                reportSuccess("poRCPDataSyncPolicy", failureMessage, "****");
                            } else if (((RcpPolicy) this.currentPolicy).getDataSyncEnabled()) {
                                reportFailureWithValue("poRCPDataSyncPolicy", 41000, resources.getString(R.string.error_profile_configuration_missing), "");
                            }
                            break;
                        case REVOKE:
                            if (KnoxUtils.isApiLevelAtLeast(35)) {
                                KpuLog.infoFormatted("RcpPolicyApplier", "setRcpDataSyncProfileConfig", "Rcp data sync policy is deprecated in S os");
                            }
                            // Revoke calls no MDM method and always reports success.
                            reportRevokeSuccess("poRCPDataSyncPolicy", null);
                            break;
                        default:
                            break;
                    }
                    OPERATION clipboardOperation = (OPERATION) decisionMap.get("poRCPShareClipboardToData");
                    KnoxUtils.logOperation("RcpPolicyApplier", "applyAllowClipboardShare", clipboardOperation);
                    switch (clipboardOperation) {
                        case IDLE:
                            refreshKeyReport("poRCPShareClipboardToData");
                            break;
                        case APPLY: {
                            // Same apply pattern for clipboard sharing: the policy value is passed
                            // and the returned flag decides the report.
                            boolean allowShareClipboardToDataOwner = ((RcpPolicy) this.currentPolicy).getAllowShareClipboardToDataOwner();
                            RcpPolicyMdmUtils rcpPolicyMdmUtils = (RcpPolicyMdmUtils) this.helper;
                            rcpPolicyMdmUtils.getClass();
                            boolean allowShareClipboardDataToOwner = false;
                            try {
                                allowShareClipboardDataToOwner = rcpPolicyMdmUtils.rcpPolicy.allowShareClipboardDataToOwner(allowShareClipboardToDataOwner);
                            } catch (Throwable e) {
                                KpuLog.errorWithTrace("RcpPolicyMDMUtils", e.getMessage(), e);
                            }
                            if (allowShareClipboardDataToOwner) {
                                reportSuccess("poRCPShareClipboardToData", null, Boolean.valueOf(allowShareClipboardToDataOwner));
                            } else {
                                reportFailureWithValue("poRCPShareClipboardToData", 23000, null, Boolean.valueOf(allowShareClipboardToDataOwner));
                            }
                            break;
                        }
                        case REVOKE: {
                            RcpPolicyMdmUtils rcpPolicyMdmUtils = (RcpPolicyMdmUtils) this.helper;
                            rcpPolicyMdmUtils.getClass();
                            boolean allowShareClipboardDataToOwner = false;
                            try {
                                // Revoke passes false, as the other RCP revokes above do.
                                allowShareClipboardDataToOwner = rcpPolicyMdmUtils.rcpPolicy.allowShareClipboardDataToOwner(false);
                            } catch (Throwable e) {
                                KpuLog.errorWithTrace("RcpPolicyMDMUtils", e.getMessage(), e);
                            }
                            if (allowShareClipboardDataToOwner) {
                                reportRevokeSuccess("poRCPShareClipboardToData", null);
                            } else {
                                reportRevokeFailure("poRCPShareClipboardToData", 23000, null);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // One save covers all four RCP keys.
                    ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, status);
                }
                return;
            default:
                KpuLog.logInfo("ZTNAPolicyApplier", "@apply", false);
                if (!checkOwnerPermissions()) {
                    reportPermissionDenied(isDeviceOrWpcodTarget() ? "doZTNAPolicy" : "poZTNAPolicy",
                            "com.samsung.android.knox.permission.KNOX_NETWORK_FILTER_MGMT");
                } else {
                    // The key was chosen by setTargetMode, so it is the device or profile ZTNA
                    // key.
                    String key = this.policyKey;
                    if (this.helper == null) {
                        this.helper = new NetworkFilterClient(this.targetMode);
                    }
                    OPERATION operation = (OPERATION) decisionMap.get(key);
                    KnoxUtils.logOperation("ZTNAPolicyApplier", "applyZTNAPolicy", operation);
                    switch (operation) {
                        case IDLE:
                            refreshKeyReport(key);
                            break;
                        case APPLY: {
                            String packageName = ((ZTNAPolicy) this.currentPolicy).getZTNAProfile().getZTNARegisterApplicationPackageName();
                            // Two cases are reported unsupported before any validation: WPCOD with
                            // code 90022, and API level below 37 with code 90000.
                            if (isWpcodPolicy()) {
                                KpuLog.logInfo("ZTNAPolicyApplier", "ZTNA policy not supported in WPCOD mode", false);
                                reportUnsupportedValue(key, 90022, null, packageName);
                            } else if (DeviceState.getApiLevel() < 37) {
                                KpuLog.infoFormatted("ZTNAPolicyApplier", "applyZTNAPolicy", "not supported if Knox version below 3.10");
                                reportUnsupportedValue(key, 90000, null, packageName);
                            } else {
                                String packageSignature = ((ZTNAPolicy) this.currentPolicy).getZTNAProfile().getZTNARegisterApplicationPackageSignature();
                                // The package name is validated before registering; an invalid
                                // name maps -33 through getErrorCode.
                                if (!KnoxUtils.isValidPackageName(packageName)) {
                                    reportFailureWithValue(key, getErrorCode(-33), resources.getString(R.string.error_invalid_pkg_name_list, packageName), packageName);
                                } else {
                                    NetworkFilterClient networkFilterClient = (NetworkFilterClient) this.helper;
                                    networkFilterClient.getClass();
                                    KpuLog.logInfo("ZtnaPolicyMDMUtils", "@registerNetworkFilter", false);
                                    // Starts at -37 so that a SecurityException leaves a code that
                                    // getErrorCode and ERROR_MESSAGES can look up. Only
                                    // SecurityException is caught here.
                                    int result = -37;
                                    try {
                                        result = networkFilterClient.networkFilterManager.registerNetworkFilter(packageName, packageSignature, null);
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                        KpuLog.logError("ZtnaPolicyMDMUtils", e.getMessage());
                                    }
                                    // 0 and -6 count as plain success. -9 is also success but
                                    // carries its message. Any other code is a failure with the
                                    // mapped code and message. Example: -9 gives reportSuccess
                                    // with ERROR_MESSAGES.get(-9).
                                    if (result != 0 && result != -6) {
                                        if (result == -9) {
                                            reportSuccess(key, NetworkFilterClient.ERROR_MESSAGES.get(result), packageName);
                                        } else {
                                            reportFailureWithValue(key, getErrorCode(result), NetworkFilterClient.ERROR_MESSAGES.get(result), packageName);
                                        }
                                    } else {
                                        reportSuccess(key, null, packageName);
                                    }
                                }
                            }
                            break;
                        }
                        case REVOKE: {
                            // Where apply would be unsupported, revoke reports success without
                            // touching the filter manager.
                            if (isWpcodPolicy()) {
                                reportRevokeSuccess(key, null);
                            } else if (DeviceState.getApiLevel() < 37) {
                                reportRevokeSuccess(key, null);
                            } else {
                                NetworkFilterClient networkFilterClient = (NetworkFilterClient) this.helper;
                                networkFilterClient.getClass();
                                KpuLog.logInfo("ZtnaPolicyMDMUtils", "@getRegisteredPackage", false);
                                List registeredPackages = new ArrayList<>();
                                NetworkFilterManager networkFilterManager = networkFilterClient.networkFilterManager;
                                // The list method is looked up by reflection using listMethodName.
                                // If it is missing or the call throws, the list stays empty and
                                // revoke reports success.
                                Method listMethod = ReflectionUtils.findMethod(networkFilterManager.getClass(), networkFilterClient.listMethodName);
                                if (listMethod != null) {
                                    try {
                                        registeredPackages = (List) listMethod.invoke(networkFilterManager, new Object[0]);
                                    } catch (Throwable e) {
                                        KpuLog.logError("ZtnaPolicyMDMUtils", "Failed to get ztna registered package name: " + e.getMessage());
                                    }
                                }
                                // Only the first registered package is unregistered, and only when
                                // it is non-empty.
                                if (registeredPackages != null && registeredPackages.size() > 0 && !TextUtils.isEmpty((CharSequence) registeredPackages.get(0))) {
                                    NetworkFilterClient unregisterClient = (NetworkFilterClient) this.helper;
                                    String registeredPackage = (String) registeredPackages.get(0);
                                    unregisterClient.getClass();
                                    KpuLog.logInfo("ZtnaPolicyMDMUtils", "@unRegisterNetworkFilter", false);
                                    // As on registration, -37 remains if a SecurityException is
                                    // thrown.
                                    int result = -37;
                                    try {
                                        result = unregisterClient.networkFilterManager.unregisterNetworkFilter(registeredPackage);
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                        KpuLog.logError("ZtnaPolicyMDMUtils", e.getMessage());
                                    }
                                    // Only 0 and -6 count as success here; unlike registration, -9
                                    // is a failure.
                                    if (result != 0 && result != -6) {
                                        reportRevokeFailure(key, getErrorCode(result), NetworkFilterClient.ERROR_MESSAGES.get(result));
                                    } else {
                                        reportRevokeSuccess(key, null);
                                    }
                                } else {
                                    // Nothing is registered, so there is nothing to remove and the
                                    // revoke counts as success.
                                    reportRevokeSuccess(key, null);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Saved after the single ZTNA key has been handled.
                    ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, status);
                }
                return;
        }
    }

    @Override
    public final void applyValues(Object currentPolicyObject, Object prevPolicyObject) {
        // The default log text, replaced in the RCP branch when there is no current policy.
        String message = "@setPolicyData - set";
        switch (this.kind) {
            case 0: {
                KpuLog.logInfo("DeviceAdminWhitelistPolicyApplier", "@setPolicyData", false);
                // Cleared first so that a null input leaves null rather than the sub-policy from
                // an earlier call.
                this.currentPolicy = null;
                this.previousPolicy = null;
                if (currentPolicyObject != null) {
                    this.currentPolicy = ((BaseOwnerPolicy) currentPolicyObject).getDeviceAdminWhitelistPolicy();
                }
                if (prevPolicyObject != null) {
                    this.previousPolicy = ((BaseOwnerPolicy) prevPolicyObject).getDeviceAdminWhitelistPolicy();
                }
                // The decision map for policyKey is built from the current and previous
                // sub-policies and the category report.
                generateDecisionMapping((DeviceAdminWhitelistPolicy) this.currentPolicy, (DeviceAdminWhitelistPolicy) this.previousPolicy, this.categoryReport);
                String reportKey;
                if (isDeviceOrWpcodTarget()) {
                    reportKey = "doDeviceAdminPolicies";
                } else {
                    reportKey = "poDeviceAdminPolicies";
                }
                // The permission-denied entry is removed, and the report saved, only when that
                // entry is present.
                if (this.categoryReport.getKeyReport(reportKey) == null) {
                    return;
                }
                this.categoryReport.removeKeyFromReport(reportKey);
                ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, status);
                return;
            }
            case 1:
                // Unlike the other kinds, RCP does not clear its fields, so a null input keeps the
                // earlier sub-policy.
                if (currentPolicyObject != null) {
                    this.currentPolicy = ((BaseOwnerPolicy) currentPolicyObject).getRCPPolicy();
                } else {
                    message = "@setPolicyData - no currentPolicyObject for RCP";
                }
                KpuLog.logInfo("RcpPolicyApplier", message, false);
                if (prevPolicyObject != null) {
                    this.previousPolicy = ((BaseOwnerPolicy) prevPolicyObject).getRCPPolicy();
                } else {
                    KpuLog.logInfo("RcpPolicyApplier", "@setPolicyData - no prevPolicyObject for RCP", false);
                }
                generateDecisionMapping((RcpPolicy) this.currentPolicy, (RcpPolicy) this.previousPolicy, this.categoryReport);
                // Removes the "poRCPPolicy" permission-denied entry and saves the report on every
                // call, whether or not the entry was present.
                removeReports(new String[]{this.policyKey});
                ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, status);
                return;
            default: {
                KpuLog.logInfo("ZTNAPolicyApplier", "@setPolicyData", false);
                // Cleared first for the same reason as the device admin branch.
                this.currentPolicy = null;
                this.previousPolicy = null;
                if (currentPolicyObject != null) {
                    this.currentPolicy = ((BaseOwnerPolicy) currentPolicyObject).getZTNAPolicy();
                }
                if (prevPolicyObject != null) {
                    this.previousPolicy = ((BaseOwnerPolicy) prevPolicyObject).getZTNAPolicy();
                }
                generateDecisionMapping((ZTNAPolicy) this.currentPolicy, (ZTNAPolicy) this.previousPolicy, this.categoryReport);
                CategoryReport categoryReport = this.categoryReport;
                String reportKey;
                if (isDeviceOrWpcodTarget()) {
                    reportKey = "doZTNAPolicy";
                } else {
                    reportKey = "poZTNAPolicy";
                }
                if (categoryReport.getKeyReport(reportKey) != null) {
                    // Recomputes the same do or po key chosen just above.
                    this.categoryReport.removeKeyFromReport(isDeviceOrWpcodTarget() ? "doZTNAPolicy" : "poZTNAPolicy");
                    ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, status);
                }
                KpuLog.logInfo("ZTNAPolicyApplier", "@setPolicyData - set", false);
                return;
            }
        }
    }

    /**
     * Maps a network filter result code to a report error code, 23000 when unmapped.
     */
    public final int getErrorCode(int resultCode) {
        // Serves ZTNA registration and unregistration results and the -33 invalid-package case.
        // Example: a code absent from ERROR_CODES, such as an unlisted one, returns 23000.
        if (NetworkFilterClient.ERROR_CODES.get(resultCode) == null) {
            return 23000;
        }
        return NetworkFilterClient.ERROR_CODES.get(resultCode).intValue();
    }
}
