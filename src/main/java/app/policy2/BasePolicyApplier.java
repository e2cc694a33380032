/*
 * Holds the shared state and helpers that concrete policy appliers build on.
 * generateDecisionMapping compares the current and previous policy models per API key and fills
 * decisionMap with APPLY, REVOKE, IDLE or SKIP, and isApplyRequired and hasNonSkipDecisions read
 * that map to decide whether any work is needed. Subclasses implement applyPolicy and applyValues
 * and record each key's outcome in categoryReport through the report helpers, which build
 * localized success, failure, warning and unsupported messages. initializeReport must run before
 * any helper that dereferences categoryReport, and setTargetMode before the title helpers are
 * useful.
 */
package app.policy2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import app.kpu.util2.KnoxUtils;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.Report;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class BasePolicyApplier {

    /**
     * Read by isDoPolicy, isPoPolicy, isWpcodPolicy and getPolicyTitle; set it through
     * setTargetMode so that title and isDeviceTarget are updated with it.
     */
    public KPUConstants.POLICY_TARGET_MODE targetMode;
    public String title;
    public String categoryName;
    /**
     * processSkippedDecisions removes reports for deviceKeys when the target is device or WPCOD,
     * and for profileKeys otherwise.
     */
    public String[] deviceKeys;
    public String[] profileKeys;
    public boolean isDeviceTarget;

    /**
     * Permission names that checkOwnerPermissions requires; an empty list passes the check.
     */
    public final ArrayList ownerPermissions = new ArrayList<>();
    /**
     * Starts as SUCCESS and becomes POLICY_FAILURE once setFailureReport runs, warnings included;
     * nothing in this class sets it back, and it is passed along whenever the report is saved.
     */
    public KPUConstants.KPU_STATUS status = KPUConstants.KPU_STATUS.SUCCESS;
    /**
     * Null until initializeReport runs; every report helper below dereferences it without a null
     * check except the applyIfIdle guards.
     */
    public CategoryReport categoryReport;

    /**
     * Resolved when the applier is constructed, so DeviceState must already have a context at that
     * point.
     */
    public final Resources resources = DeviceState.getContext().getResources();

    /**
     * API keys that generateDecisionMapping and putOperationForAll walk; an empty list leaves
     * decisionMap untouched.
     */
    public final ArrayList apiList = new ArrayList<>();
    public HashMap decisionMap = new HashMap();
    /**
     * Keys whose value did not change but whose previous report did not show success, so their
     * APPLY is a retry; isApplyRequired uses this to tell retries from real changes.
     */
    public final HashSet appliedKeys = new HashSet();

    /**
     * Reads a per-category flag from device-protected storage, which Android keeps readable before
     * the user unlocks the device; a category never marked reads as false.
     */
    public static boolean isMigrationDone(String categoryName) {
        return DeviceState.getContext().createDeviceProtectedStorageContext()
                .getSharedPreferences("WPCODMigration", Context.MODE_PRIVATE)
                .getBoolean(categoryName, false);
    }

    /**
     * Checks the permission against the package KnoxUtils.getPoPackageName returns, not this app's
     * own package.
     */
    public static boolean checkPermissionGranted(String permission) {
        String packageName = KnoxUtils.getPoPackageName(DeviceState.getContext());
        if (DeviceState.getContext().getPackageManager().checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED) {
            KpuLog.logInfo("BasePolicyApplier", "PERMISSION_GRANTED", false);
            return true;
        } else {
            KpuLog.logInfo("BasePolicyApplier", "PERMISSION_DENIED", false);
            return false;
        }
    }

    /**
     * apply() writes to disk in the background but updates the in-memory preferences at once, so
     * an immediate isMigrationDone sees true.
     */
    public static void setMigrationDone(String categoryName) {
        SharedPreferences.Editor edit = DeviceState.getContext().createDeviceProtectedStorageContext()
                .getSharedPreferences("WPCODMigration", Context.MODE_PRIVATE)
                .edit();
        edit.putBoolean(categoryName, true);
        edit.apply();
    }

    public abstract void applyPolicy();

    /**
     * Returns true when any key is REVOKE, false when there is neither REVOKE nor APPLY, and
     * otherwise true. The real-change flag is raised for REVOKE, or for APPLY when appliedKeys is
     * empty or some APPLY key is not in it. Example: {a:APPLY, b:IDLE} with appliedKeys {a}
     * returns true without the flag; {a:APPLY, b:APPLY} with appliedKeys {a} finds b as new and
     * raises the flag.
     */
    public boolean isApplyRequired() {
        // Only the distinct operations matter for the first two checks, not which keys carry them.
        HashSet values = new HashSet(decisionMap.values());
        boolean changeFlag = true;
        if (!values.contains(KPUConstants.OPERATION.REVOKE)) {
            if (!values.contains(KPUConstants.OPERATION.APPLY)) {
                changeFlag = false;
            } else {
                if (appliedKeys.size() != 0) {
                    boolean hasNewApply = false;
                    Iterator entryIterator = decisionMap.entrySet().iterator();
                    while (entryIterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) entryIterator.next();
                        if (entry.getValue() == KPUConstants.OPERATION.APPLY &&
                                !appliedKeys.contains(entry.getKey())) {
                            hasNewApply = true;
                            break;
                        }
                    }
                    // Every APPLY is only a retry of a previously failed key: apply without flagging a real change
                    if (!hasNewApply) {
                        return true;
                    }
                }
            }
        }

        // The preference is only ever raised here, never cleared, so an earlier true is kept when
        // this call returns false.
        if (changeFlag) {
            PolicyPreferences.getInstance().setRealPolicyChangeFlag(changeFlag);
        }

        return changeFlag;
    }

    /**
     * Reuses the saved report for this category so earlier key results survive, and starts an
     * empty one when none was saved.
     */
    public final void initializeReport() {
        KpuLog.logInfo("BasePolicyApplier", "@initializeReport", false);
        categoryReport = ReportManager.getInstance().getReportWithCategory(categoryName);
        if (categoryReport == null) {
            categoryReport = new CategoryReport();
        }
    }

    /**
     * Returns false only when every value is SKIP. An empty map gives an empty set, whose size is
     * not 1, so it returns true. Example: {SKIP, SKIP} collapses to {SKIP} and returns false;
     * {SKIP, IDLE} returns true.
     */
    public boolean hasNonSkipDecisions() {
        HashSet hashSet = new HashSet(decisionMap.values());
        return hashSet.size() != 1 || !hashSet.contains(KPUConstants.OPERATION.SKIP);
    }

    public final boolean isDeviceOrWpcodTarget() {
        return isDoPolicy() || isWpcodPolicy();
    }

    /**
     * A key missing from decisionMap yields null and so counts as neither APPLY nor REVOKE.
     */
    public final boolean isApplyOrRevokeFor(String apiKey) {
        return decisionMap.get(apiKey) == KPUConstants.OPERATION.APPLY || isRevokeFor(apiKey);
    }

    public final boolean isRevokeFor(String apiKey) {
        return decisionMap.get(apiKey) == KPUConstants.OPERATION.REVOKE;
    }

    /**
     * Returns true only when the other profile's saved report has this category, that report shows
     * the key applied successfully, this side's model is enabled, and both models give equal
     * values for the key. A missing cross-profile report or model returns false at once.
     */
    public final boolean mapFromCrossProfile(String apiKey, IPolicyModel ownValue, IPolicyModel crossProfileValue) {
        boolean mapped = false;
        Report crossProfileReport = ReportManager.getInstance().getCrossProfileReport();
        if (crossProfileReport == null || crossProfileValue == null) {
            return false;
        }

        // This local name shadows the field, so the lookup reads the other profile's category
        // report, not this applier's own.
        CategoryReport categoryReport = crossProfileReport.getCategoryMap().get(categoryName);
        if (categoryReport != null && categoryReport.isPolicyAppliedSuccess(apiKey) &&
                ownValue != null && ownValue.isPolicyEnabled()) {
            KpuLog.logInfo("BasePolicyApplier", "@generateDecisionMappingFromCrossProfile", false);
            mapped = KnoxUtils.isEqual(crossProfileValue.getAPIValue(apiKey), ownValue.getAPIValue(apiKey));
        }

        return mapped;
    }

    public final boolean isDoPolicy() {
        return targetMode == KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
    }

    public final boolean isPoPolicy() {
        return targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY;
    }

    public final boolean isWpcodPolicy() {
        return targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY;
    }

    /**
     * Drops the key reports of the side this applier targets, then saves the category with the
     * current status.
     */
    public void processSkippedDecisions() {
        KpuLog.logInfo("BasePolicyApplier", "processAllDecisionMapSKIP", false);
        removeReports(isDeviceOrWpcodTarget() ? deviceKeys : profileKeys);
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Only keys in apiList are overwritten; entries for other keys stay as they were.
     */
    public final void putOperationForAll(KPUConstants.OPERATION operation) {
        KpuLog.logInfo("BasePolicyApplier", "@putSameOperationForAll - " + operation + " all", false);
        Iterator keyIterator = apiList.iterator();
        while (keyIterator.hasNext()) {
            decisionMap.put((String) keyIterator.next(), operation);
        }
    }

    /**
     * Succeeds only for a key that is IDLE, whose SDK check passes and whose earlier report said
     * it was not supported; applyIfNotSupported then turns it into APPLY. A null map or report
     * returns false instead of throwing.
     */
    public final boolean applyIfIdleAndSdkSupported(int minSdkVersion, String apiKey) {
        if (decisionMap == null || categoryReport == null ||
                decisionMap.get(apiKey) != KPUConstants.OPERATION.IDLE ||
                !KnoxUtils.isSdkAtLeast(minSdkVersion)) {
            return false;
        }

        return applyIfNotSupported(apiKey);
    }

    /**
     * Same guard as applyIfIdleAndSdkSupported, except the version check uses
     * KnoxUtils.isApiLevelAtLeast.
     */
    public final boolean applyIfIdleAndApiLevelSupported(int minSdkVersion, String apiKey) {
        if (decisionMap == null || categoryReport == null ||
                decisionMap.get(apiKey) != KPUConstants.OPERATION.IDLE ||
                !KnoxUtils.isApiLevelAtLeast(minSdkVersion)) {
            return false;
        }

        return applyIfNotSupported(apiKey);
    }

    /**
     * Same guard again, with the platform version from KnoxMdmBase required to be at least 6.1.
     */
    public final boolean applyIfIdleAndPlatformSupported(String apiKey) {
        if (decisionMap == null || categoryReport == null ||
                decisionMap.get(apiKey) != KPUConstants.OPERATION.IDLE ||
                KnoxMdmBase.getPlatformVersion() < 6.1f) {
            return false;
        }

        return applyIfNotSupported(apiKey);
    }

    /**
     * For APPSEP_POLICY only the title changes and isDeviceTarget keeps whatever value it had;
     * every other mode sets isDeviceTarget to true for device or WPCOD and false otherwise.
     */
    public void setTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        this.targetMode = targetMode;

        if (targetMode == KPUConstants.POLICY_TARGET_MODE.APPSEP_POLICY) {
            title = resources.getString(R.string.separated_apps_new_title);
        } else {
            title = resources.getString(isDeviceOrWpcodTarget() ? R.string.device_policies_title : R.string.profile_policies_title);
            isDeviceTarget = isDeviceOrWpcodTarget();
        }
    }

    public abstract void applyValues(Object value, Object previousValue);

    /**
     * Passes only the status; the ReportManager call gets no category, so this does not save
     * categoryReport.
     */
    public final void updateReportStatusForReapply() {
        KpuLog.logDebug("BasePolicyApplier", "@updateReportStatusAfterReapply()", false);
        ReportManager.getInstance().updateReportWithCategoryForReapply(status);
    }

    /**
     * Stores the key report it just read back under the same key; a key with no report is left
     * alone.
     */
    public final void refreshKeyReport(String apiKey) {
        KeyReport keyReport = categoryReport.getKeyReport(apiKey);
        if (keyReport != null) {
            categoryReport.setKeyReport(apiKey, keyReport);
        }
    }

    /**
     * Returns the stored message plus one trailing space when it contains "not support", so
     * callers can put it in front of more text, and an empty string otherwise or when the key has
     * no report. The match is case-sensitive here, unlike in applyIfNotSupported.
     */
    public final String getNotSupportedMessage(String apiKey) {
        KeyReport keyReport = categoryReport.getKeyReport(apiKey);
        if (keyReport == null) {
            return "";
        }

        categoryReport.setKeyReport(apiKey, keyReport);
        String message = keyReport.getMessage();
        if (!TextUtils.isEmpty(message) && message.contains("not support")) {
            return message + " ";
        } else {
            return "";
        }
    }

    /**
     * Records a failure with code 13009 and the missing permission's name, then saves the category
     * right away, which the other failure helpers leave to the caller.
     */
    public void reportPermissionDenied(String apiKey, String permissionName) {
        KpuLog.logDebug("BasePolicyApplier", apiKey + " does not have not enough permissions", false);
        setFailureReport(apiKey,
                resources.getString(R.string.error_missing_permission),
                13009,
                resources.getString(R.string.error_missing_permission_key, permissionName),
                2);
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Failure with the value-bearing message and report status 2.
     */
    public final void reportFailureWithValue(String apiKey, int errorCode, String tag, Object value) {
        setFailureReport(apiKey, buildFailureMessage(value, apiKey), errorCode, tag, 2);
    }

    /**
     * Shared by all failure and revoke-failure helpers. It replaces any earlier report for the
     * key, marks the policy as not applied, and sets the whole applier's status to POLICY_FAILURE
     * even when flag is 0. The error code is kept as data text only when it is non-zero.
     */
    public final void setFailureReport(String apiKey, String message, int errorCode, String tag, int flag) {
        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
        KeyReport keyReport = new KeyReport();
        keyReport.setReportStatus(flag);
        keyReport.setPolicyStatus(false);
        keyReport.setMessage(KnoxUtils.formatMessage(message, errorCode, tag));
        if (errorCode != 0) {
            keyReport.setData(String.valueOf(errorCode));
        }
        categoryReport.setKeyReport(apiKey, keyReport);
    }

    /**
     * Warning form of reportFailureWithValue: same message but report status 0, and it still sets
     * status to POLICY_FAILURE.
     */
    public void reportFailureWarning(String apiKey, int errorCode, String tag, Object value) {
        setFailureReport(apiKey, buildFailureMessage(value, apiKey), errorCode, tag, 0);
    }

    /**
     * Revoke counterparts of the failure and warning helpers, differing only in the report status
     * passed (2 here, 0 in reportRevokeWarning).
     */
    public final void reportRevokeFailure(String apiKey, int errorCode, String tag) {
        setFailureReport(apiKey, buildRevokeFailureMessage(apiKey), errorCode, tag, 2);
    }

    public void reportRevokeWarning(String apiKey, int errorCode, String tag) {
        setFailureReport(apiKey, buildRevokeFailureMessage(apiKey), errorCode, tag, 0);
    }

    /**
     * Case-insensitive match, so "Not Supported" and "not supported" both qualify. On a match the
     * key is switched to APPLY so it is tried again.
     */
    public final boolean applyIfNotSupported(String apiKey) {
        KeyReport keyReport = categoryReport.getKeyReport(apiKey);
        if (keyReport != null && !TextUtils.isEmpty(keyReport.getMessage()) &&
                keyReport.getMessage().toLowerCase().contains("not support")) {
            KpuLog.logInfo("BasePolicyApplier", "Applying policy for " + apiKey + " from previous not supported", true);
            decisionMap.put(apiKey, KPUConstants.OPERATION.APPLY);
            return true;
        }

        return false;
    }

    /**
     * Records success (policy status true, report status 1) with the value's success message,
     * tagged with why the policy is unsupported. Example: errorCode 90001 with tag "x" gives the
     * template filled with by_android_version_message, then " x".
     */
    public final void reportUnsupportedValue(String apiKey, int errorCode, String tag, Object value) {
        String message = buildSuccessMessage(value, apiKey);
        String notSupportedReason = getUnsupportedReason(errorCode);
        if (!TextUtils.isEmpty(tag)) {
            notSupportedReason = notSupportedReason + " " + tag;
        }
        putKeyReport(apiKey, message, errorCode, notSupportedReason, 1);
    }

    /**
     * Identical to reportUnsupportedValue except for report status 0.
     */
    public void reportUnsupportedWarning(String apiKey, int errorCode, String tag, Object value) {
        String message = buildSuccessMessage(value, apiKey);
        String notSupportedReason = getUnsupportedReason(errorCode);
        if (!TextUtils.isEmpty(tag)) {
            notSupportedReason = notSupportedReason + " " + tag;
        }
        putKeyReport(apiKey, message, errorCode, notSupportedReason, 0);
    }

    /**
     * Unlike putKeyReport, the message comes from KnoxUtils.formatTagged with the tag and code
     * only, without the value-based success text.
     */
    public final void reportSuccessWithCode(String apiKey, int errorCode, String tag) {
        KeyReport keyReport = new KeyReport();
        keyReport.setReportStatus(1);
        keyReport.setPolicyStatus(true);
        keyReport.setMessage(KnoxUtils.formatTagged(tag, errorCode, null));
        keyReport.setData(null);
        categoryReport.setKeyReport(apiKey, keyReport);
    }

    public final void reportSuccess(String apiKey, String message, Object value) {
        putKeyReport(apiKey, buildSuccessMessage(value, apiKey), 0, message, 1);
    }

    /**
     * Success counterpart of setFailureReport: it replaces the key's report with policy status
     * true and no data, and leaves status as it is.
     */
    public final void putKeyReport(String apiKey, String message, int errorCode, String tag, int flag) {
        KeyReport keyReport = new KeyReport();
        keyReport.setReportStatus(flag);
        keyReport.setPolicyStatus(true);
        keyReport.setMessage(KnoxUtils.formatMessage(message, errorCode, tag));
        keyReport.setData(null);
        categoryReport.setKeyReport(apiKey, keyReport);
    }

    public final void reportSuccessWarning(String apiKey, int errorCode, String tag, Object value) {
        putKeyReport(apiKey, buildSuccessMessage(value, apiKey), errorCode, tag, 0);
    }

    /**
     * Uses the caller's message as the tag and report status 1; reportRevokeSuccessDefault below
     * passes a null tag and report status 0.
     */
    public final void reportRevokeSuccess(String apiKey, String message) {
        String title = ReportManager.getInstance().getTitleForApiKey(apiKey);
        String policyTitle = getPolicyTitle();
        Object[] args = {title, policyTitle};
        String revokeSuccess = resources.getString(R.string.policy_success_revoke, args);
        putKeyReport(apiKey, revokeSuccess, 0, message, 1);
    }

    public final void reportRevokeSuccessDefault(String apiKey) {
        String title = ReportManager.getInstance().getTitleForApiKey(apiKey);
        String policyTitle = getPolicyTitle();
        Object[] args = {title, policyTitle};
        String successMessage = resources.getString(R.string.policy_success_revoke, args);
        putKeyReport(apiKey, successMessage, 0, null, 0);
    }

    /**
     * On-premise setups skip the check and return true. Otherwise each permission must be granted
     * to the getPoPackageName package or be covered by KnoxUtils.isLicenseServiceAvailable.
     */
    public final boolean checkOwnerPermissions() {
        if (PolicyPreferences.getInstance().isOnPremise()) {
            KpuLog.logInfo("BasePolicyApplier", "Skipping owner permission check", false);
            return true;
        }
        boolean hasPermission = true;

        if (ownerPermissions.isEmpty()) {
            KpuLog.logInfo("BasePolicyApplier", "@checkOwnerPermissions - empty", false);
        } else {
            KpuLog.logInfo("BasePolicyApplier", "@checkOwnerPermissions - required permissions : ", false);
            String packageName = KnoxUtils.getPoPackageName(DeviceState.getContext());
            Iterator permissionIterator = ownerPermissions.iterator();
            while (permissionIterator.hasNext()) {
                String permission = (String) permissionIterator.next();
                KpuLog.logInfo("BasePolicyApplier", "@checkOwnerPermissions : " + permission, false);
                // The &= keeps the loop going after a failure, so every permission is logged, but
                // one failed permission leaves the result false.
                hasPermission &= KnoxUtils.isPermissionGranted(permission, packageName) || KnoxUtils.isLicenseServiceAvailable(packageName, permission);
            }
        }

        return hasPermission;
    }

    /**
     * categoryReport must already exist; a null key map or key array returns without changes, and
     * keys with no report are skipped.
     */
    public final void removeReports(String[] apiKeys) {
        if (categoryReport.getKeyMap() == null || apiKeys == null) {
            return;
        }

        for (String apiKey : apiKeys) {
            if (categoryReport.getKeyReport(apiKey) != null) {
                categoryReport.removeKeyFromReport(apiKey);
            }
        }
    }

    /**
     * Classifies the two models as both present (1), both null (2), only previous (3) or only
     * current (4), then sets one operation per key in apiList. A value counts as present when
     * non-null and, for Strings, non-empty. Entries are overwritten, never cleared first, so keys
     * left over from an earlier call stay in the map.
     */
    public final void generateDecisionMapping(IPolicyModel currentValue, IPolicyModel previousValue, CategoryReport previousReport) {
        int state;
        if (currentValue != null && previousValue != null) state = 1;
        else if (currentValue == null && previousValue == null) state = 2;
        else if (currentValue == null) state = 3;
        else state = 4;

        KpuLog.logInfo("BasePolicyApplier", "@generateDecisionMapping", false);

        if (apiList != null && !apiList.isEmpty()) {
            switch (state) {
                // Both enabled: compare per key. Example with previousReport showing success: prev
                // "1" and cur "1" gives IDLE, cur "2" gives APPLY, cur "" with prev "1" gives
                // REVOKE, both empty gives SKIP.
                case 1: // both exist
                    boolean currentEnabled = currentValue.isPolicyEnabled();
                    boolean previousEnabled = previousValue.isPolicyEnabled();
                    if (currentEnabled && previousEnabled) {
                        KpuLog.logInfo("BasePolicyApplier", "@perAPILogicCheck - checking per api", false);
                        Iterator apiIterator = apiList.iterator();
                        while (apiIterator.hasNext()) {
                            String apiKey = (String) apiIterator.next();
                            Object currentApi = currentValue.getAPIValue(apiKey);
                            Object previousApi = previousValue.getAPIValue(apiKey);
                            boolean hasCurrent = currentApi != null;
                            boolean hasPrevious = previousApi != null;
                            if (currentApi instanceof String) {
                                hasCurrent = !TextUtils.isEmpty((String) currentApi);
                            }
                            if (previousApi instanceof String) {
                                hasPrevious = !TextUtils.isEmpty((String) previousApi);
                            }
                            if (hasCurrent & hasPrevious) {
                                if (KnoxUtils.isEqual(previousApi, currentApi)) {
                                    // Without a previous report an unchanged value is applied
                                    // again but is not added to appliedKeys, so isApplyRequired
                                    // treats it as a real change.
                                    if (previousReport == null) {
                                        decisionMap.put(apiKey, KPUConstants.OPERATION.APPLY);
                                    } else {
                                        boolean previouslySet = previousReport.isPolicyAppliedSuccess(apiKey);
                                        KpuLog.logInfo("BasePolicyApplier", "@putOperatorWhenEquals - (PER API) apply api - " + apiKey + " prev status:" + previouslySet, false);
                                        // An unchanged value that did not succeed last time is
                                        // retried, and appliedKeys marks it as a retry for
                                        // isApplyRequired.
                                        if (!previouslySet) {
                                            decisionMap.put(apiKey, KPUConstants.OPERATION.APPLY);
                                            appliedKeys.add(apiKey);
                                        } else {
                                            decisionMap.put(apiKey, KPUConstants.OPERATION.IDLE);
                                        }
                                    }
                                } else {
                                    decisionMap.put(apiKey, KPUConstants.OPERATION.APPLY);
                                }
                            } else if (hasCurrent | hasPrevious) {
                                if (hasCurrent) {
                                    decisionMap.put(apiKey, KPUConstants.OPERATION.APPLY);
                                } else if (hasPrevious) {
                                    decisionMap.put(apiKey, KPUConstants.OPERATION.REVOKE);
                                }
                            } else {
                                decisionMap.put(apiKey, KPUConstants.OPERATION.SKIP);
                            }
                        }
                    } else if (currentEnabled | previousEnabled) {
                        if (currentEnabled) {
                            KpuLog.logInfo("BasePolicyApplier", "@generateDecisionMapping - apply per api", false);
                            Iterator apiIterator = apiList.iterator();
                            while (apiIterator.hasNext()) {
                                String apiKey = (String) apiIterator.next();
                                Object currentApi = currentValue.getAPIValue(apiKey);
                                boolean hasCurrent = currentApi != null;
                                if (currentApi instanceof String) {
                                    hasCurrent = !TextUtils.isEmpty((String) currentApi);
                                }
                                decisionMap.put(apiKey, hasCurrent ? KPUConstants.OPERATION.APPLY : KPUConstants.OPERATION.SKIP);
                            }
                        } else if (previousEnabled) {
                            putOperationForAll(KPUConstants.OPERATION.REVOKE);
                        }
                    } else {
                        putOperationForAll(KPUConstants.OPERATION.SKIP);
                    }
                    break;
                case 2: // both null
                    putOperationForAll(KPUConstants.OPERATION.SKIP);
                    break;
                // Only the previous model exists: keys it delivered are revoked, the rest skipped;
                // a disabled previous model skips everything.
                case 3: // current null, previous not null
                    if (previousValue.isPolicyEnabled()) {
                        KpuLog.logInfo("BasePolicyApplier", "@generateMappingCurrentNullPrevNotNull - report missing for all", false);
                        Iterator apiIterator = apiList.iterator();
                        while (apiIterator.hasNext()) {
                            String apiKey = (String) apiIterator.next();
                            Object previousApi = previousValue.getAPIValue(apiKey);
                            boolean hasPrevious = previousApi != null;
                            if (previousApi instanceof String) {
                                hasPrevious = !TextUtils.isEmpty((String) previousApi);
                            }
                            if (hasPrevious) {
                                decisionMap.put(apiKey, KPUConstants.OPERATION.REVOKE);
                            } else {
                                KpuLog.logInfo("BasePolicyApplier", "@generateMappingCurrentNullPrevNotNull - this key was not delivered with previous configuration", false);
                                decisionMap.put(apiKey, KPUConstants.OPERATION.SKIP);
                            }
                        }
                    } else {
                        putOperationForAll(KPUConstants.OPERATION.SKIP);
                    }
                    break;
                // Only the current model exists: each present key is applied and the rest skipped,
                // the same rule as the newly enabled branch.
                case 4: // current not null, previous null
                    if (currentValue.isPolicyEnabled()) {
                        Iterator apiIterator = apiList.iterator();
                        while (apiIterator.hasNext()) {
                            String apiKey = (String) apiIterator.next();
                            KpuLog.logInfo("BasePolicyApplier", "@generateMappingCurrentNotNullPrevNull - apply per api", false);
                            Object currentApi = currentValue.getAPIValue(apiKey);
                            boolean hasCurrent = currentApi != null;
                            if (currentApi instanceof String) {
                                hasCurrent = !TextUtils.isEmpty((String) currentApi);
                            }
                            decisionMap.put(apiKey, hasCurrent ? KPUConstants.OPERATION.APPLY : KPUConstants.OPERATION.SKIP);
                        }
                    } else {
                        putOperationForAll(KPUConstants.OPERATION.SKIP);
                    }
                    break;
            }
        } else {
            // With no keys the map is left as it was, which isApplyRequired and
            // hasNonSkipDecisions then read.
            KpuLog.logInfo("BasePolicyApplier", "@generateDecisionMapping - list of APIs is null or empty!", false);
        }

        KpuLog.logInfo("BasePolicyApplier", "@generateDecisionMapping - Printing decisionMap", false);
        // The casts expect String keys and OPERATION values; anything else in the map throws
        // ClassCastException while logging.
        for (Map.Entry entry : (Set<Map.Entry>) decisionMap.entrySet()) {
            KpuLog.logInfo("BasePolicyApplier", "Key : " + (String) entry.getKey() + ", Val : " + ((KPUConstants.OPERATION) entry.getValue()).toString(), false);
        }
    }

    /**
     * Uses the *_new_title strings, unlike setTargetMode; a mode that matches none of the checks,
     * null included, gets unknown_title.
     */
    public final String getPolicyTitle() {
        int titleResId;
        if (isDeviceOrWpcodTarget()) {
            titleResId = R.string.device_policies_new_title;
        } else if (isPoPolicy()) {
            titleResId = R.string.profile_policies_new_title;
        } else if (targetMode == KPUConstants.POLICY_TARGET_MODE.APPSEP_POLICY) {
            titleResId = R.string.separated_apps_new_title;
        } else {
            titleResId = R.string.unknown_title;
        }

        return resources.getString(titleResId);
    }

    /**
     * Fills policy_failure_new with the key's title, the value as text and the policy title. null
     * becomes "", Integer 5 becomes "5", Boolean true becomes "true", and any other type becomes
     * "unknown value".
     */
    public final String buildFailureMessage(Object value, String apiKey) {
        String title = ReportManager.getInstance().getTitleForApiKey(apiKey);
        String policyTitle = getPolicyTitle();
        Resources res = resources;
        if (value == null) {
            KpuLog.logDebug("BasePolicyApplier", "Value of " + apiKey + " is NULL.", false);
            return res.getString(R.string.policy_failure_new, title, "", policyTitle);
        }

        if (value instanceof String) {
            return res.getString(R.string.policy_failure_new, title, value, policyTitle);
        }
        if (value instanceof Integer) {
            return res.getString(R.string.policy_failure_new, title, Integer.toString((Integer) value), policyTitle);
        }
        if (value instanceof Boolean) {
            boolean boolValue = (Boolean) value;
            return res.getString(R.string.policy_failure_new, title, boolValue ? "true" : "false", policyTitle);
        }
        return res.getString(R.string.policy_failure_new, title, "unknown value", policyTitle);
    }

    /**
     * Revoke failures carry no value, only the key title and the policy title.
     */
    public final String buildRevokeFailureMessage(String apiKey) {
        String title = ReportManager.getInstance().getTitleForApiKey(apiKey);
        String policyTitle = getPolicyTitle();
        Object[] args = {title, policyTitle};
        return resources.getString(R.string.policy_failure_revoke, args);
    }

    /**
     * Known codes fill the sub-message template with one reason string; 90030 also appends the
     * deprecated-policy text. Any other code returns the standalone not-supported message without
     * the template.
     */
    public final String getUnsupportedReason(int error) {
        Resources res = resources;
        String template = res.getString(R.string.however_the_policy_is_not_supported_sub_message);

        switch (error) {
            case 90000:
                return String.format(template, res.getString(R.string.by_knox_version_message));
            case 90001:
                return String.format(template, res.getString(R.string.by_android_version_message));
            case 90002:
                return String.format(template, res.getString(R.string.by_one_ui_message));
            case 90010:
                return String.format(template, res.getString(R.string.by_device_message));
            case 90021:
                return String.format(template, res.getString(R.string.in_po_mode_message));
            case 90022:
                return String.format(template, res.getString(R.string.in_device_side_of_wpc_mode_message));
            case 90023:
                return String.format(template, res.getString(R.string.in_profile_side_of_wpc_mode_message));
            case 90030:
                return String.format(template, res.getString(R.string.by_this_knox_version_or_higher)) + " " + res.getString(R.string.deprecated_policy_message);
            default:
                return res.getString(R.string.however_the_policy_is_not_supported_message);
        }
    }

    /**
     * Same value handling as buildFailureMessage, except that the strings "cf_on" and "cf_off"
     * switch to policy_success_flag with "on" or "off" as the value text.
     */
    public final String buildSuccessMessage(Object value, String apiKey) {
        String title = ReportManager.getInstance().getTitleForApiKey(apiKey);
        String policyTitle = getPolicyTitle();
        Resources res = resources;
        if (value == null) {
            KpuLog.logDebug("BasePolicyApplier", "Value of " + apiKey + " is NULL.", false);
            return res.getString(R.string.policy_success_new, title, "", policyTitle);
        }

        if (value instanceof String) {
            if ("cf_on".equals(value)) {
                return res.getString(R.string.policy_success_flag, title, "on", policyTitle);
            }
            if ("cf_off".equals(value)) {
                return res.getString(R.string.policy_success_flag, title, "off", policyTitle);
            }
            return res.getString(R.string.policy_success_new, title, value, policyTitle);
        }
        if (value instanceof Integer) {
            return res.getString(R.string.policy_success_new, title, Integer.toString((Integer) value), policyTitle);
        }
        if (value instanceof Boolean) {
            boolean boolValue = (Boolean) value;
            return res.getString(R.string.policy_success_new, title, boolValue ? "true" : "false", policyTitle);
        }
        return res.getString(R.string.policy_success_new, title, "unknown value", policyTitle);
    }


}
