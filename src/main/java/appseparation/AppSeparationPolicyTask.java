/*
 * Turns the app separation settings of a policy into two device calls and a category report.
 * applyValues must run first: it stores the current and previous policies and hands them to
 * generateDecisionMapping, and the apply steps then read one operation per key from decisionMap.
 * applyPolicy gets the separation manager, activates or deactivates separation, then sets or
 * empties the allowed list, and saves the category report once both keys are done. The apply steps
 * reach the device only through the separation manager and report each key on its own, so one key
 * can fail while the other succeeds.
 */
package appseparation;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.SeparationPolicy;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.AppSeparationPolicy;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.ArrayList;
import java.util.Collections;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy2.BasePolicyApplier;

/**
 * Applies the separated apps policy: the separation is activated with the side the allow-listed
 * apps stay on, and the allowed apps are set. The device answers each call with a broadcast that
 * AppSeparationReceiver turns into a failure report or a VPN re-apply.
 */
public class AppSeparationPolicyTask extends BasePolicyApplier {
    private static final String TAG = "AppSeparationPolicyTask";
    private static final String APPS_LIST_KEY = AppSeparationPolicy.APP_SEP_APPS_LIST_KEY;
    private static final String APPS_LOCATION_KEY = AppSeparationPolicy.APP_SEP_APPS_LOCATION_KEY;

    /**
     * Set by applyValues; the APPLY branches read the separation type and the app list from it, so
     * applyPolicy depends on applyValues having run.
     */
    public AppSeparationPolicy currentPolicy;
    /**
     * Only handed to generateDecisionMapping together with the current policy.
     */
    public AppSeparationPolicy previousPolicy;
    /**
     * Fetched on the first applyPolicy and kept, so later runs of the same task reuse it.
     */
    public SeparationPolicy separationPolicy;

    public AppSeparationPolicyTask() {
        // Name under which ReportManager saves this task's report at the end of applyPolicy.
        categoryName = "APPSEP_CATEGORY";
        initializeReport();
    }

    @Override
    public final void setTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
        super.setTargetMode(mode);
        // Location comes before the list, the same order in which applyPolicy applies them.
        profileKeys = new String[]{APPS_LOCATION_KEY, APPS_LIST_KEY};
        Collections.addAll(apiList, profileKeys);
    }

    @Override
    public final void applyValues(Object currentPolicyObject, Object prevPolicyObject) {
        KpuLog.logInfo(TAG, "@setPolicyData", false);
        currentPolicy = (AppSeparationPolicy) currentPolicyObject;
        previousPolicy = (AppSeparationPolicy) prevPolicyObject;
        // The operation for each key comes out of this call through decisionMap; applyPolicy has
        // nothing to act on before it.
        generateDecisionMapping(currentPolicy, previousPolicy, categoryReport);
        KpuLog.logInfo(TAG, "@setPolicyData - set", false);
    }

    @Override
    public final void applyPolicy() {
        KpuLog.logInfo(TAG, "@apply", false);
        if (separationPolicy == null) {
            separationPolicy = EnterpriseKnoxManager.getInstance(DeviceState.getContext()).getSeparationPolicy();
        }
        // Activation goes first, so the allowed list is set after the separation state has been
        // changed.
        applyAppsLocation();
        applyAppsList();
        // One save covers both keys, with the status the task holds at that point.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Activates the separation with the allow-listed apps kept outside or inside; a revoke
     * deactivates it.
     */
    private void applyAppsLocation() {
        // The map must hold an operation for this key: switching on a null enum throws
        // NullPointerException.
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(APPS_LOCATION_KEY);
        KnoxUtils.logOperation(TAG, "activateSeparation", operation);
        switch (operation) {
            case IDLE:
                // IDLE makes no device call and only refreshes the stored report entry for the
                // key.
                refreshKeyReport(APPS_LOCATION_KEY);
                break;
            case APPLY: {
                AppSeparationPolicy.APP_SEP_TYPE type = currentPolicy.getAppSeparationType();
                boolean result;
                try {
                    // The flag is true only for OUTSIDE; any other type, INSIDE included,
                    // activates with false.
                    result = separationPolicy.activateSeparation(type == AppSeparationPolicy.APP_SEP_TYPE.OUTSIDE);
                } catch (Throwable e) {
                    // Any throwable counts as a failed activation, so the allowed-list step still
                    // runs afterwards.
                    KpuLog.errorWithTrace(TAG, e.getMessage(), e);
                    result = false;
                }
                if (result) {
                    // The reported value is the enum's name, for example OUTSIDE.
                    reportSuccess(APPS_LOCATION_KEY, null, type.name());
                } else {
                    reportFailureWithValue(APPS_LOCATION_KEY, 23000, resources.getString(R.string.app_separation_failure, "activate"), type.name());
                }
                break;
            }
            case REVOKE: {
                boolean result;
                try {
                    result = separationPolicy.deactivateSeparation();
                } catch (Throwable e) {
                    KpuLog.errorWithTrace(TAG, e.getMessage(), e);
                    result = false;
                }
                if (result) {
                    reportRevokeSuccess(APPS_LOCATION_KEY, null);
                } else {
                    reportRevokeFailure(APPS_LOCATION_KEY, 23000, resources.getString(R.string.app_separation_failure, "deactivate"));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets the allowed apps; invalid package names are rejected with 31001 and nothing is set. A
     * revoke empties the list.
     */
    private void applyAppsList() {
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(APPS_LIST_KEY);
        KnoxUtils.logOperation(TAG, "setSeparationAllowedList", operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(APPS_LIST_KEY);
                break;
            case APPLY: {
                String appsList = currentPolicy.getAppsList();
                ArrayList<String> packages = KnoxUtils.splitToArrayList(appsList);
                StringBuilder invalid = new StringBuilder();
                for (String packageName : packages) {
                    if (!KnoxUtils.isValidPackageName(packageName)) {
                        // Bad names are joined with a comma and space: if only the second and
                        // fourth names fail, the text reads "second, fourth".
                        invalid.append(invalid.length() == 0 ? "" : ", ").append(packageName);
                    }
                }
                // One bad name rejects the whole list, and setAllowedList is not called at all.
                if (invalid.length() > 0) {
                    reportFailureWithValue(APPS_LIST_KEY, 31001, resources.getString(R.string.error_invalid_pkg_name_list, invalid.toString()), appsList);
                    break;
                }
                if (setAllowedList(packages)) {
                    reportSuccess(APPS_LIST_KEY, null, appsList);
                } else {
                    reportFailureWithValue(APPS_LIST_KEY, 23000, null, appsList);
                }
                break;
            }
            case REVOKE:
                // A revoke sends an empty list and does not touch activation, which belongs to the
                // location key.
                if (setAllowedList(new ArrayList<>())) {
                    reportRevokeSuccess(APPS_LIST_KEY, null);
                } else {
                    reportRevokeFailure(APPS_LIST_KEY, 23000, null);
                }
                break;
            default:
                break;
        }
    }

    private boolean setAllowedList(ArrayList<String> packages) {
        try {
            // A thrown error becomes false, so APPLY and REVOKE both end in a 23000 report through
            // the same check.
            return separationPolicy.setSeparationAllowedList(packages);
        } catch (Throwable e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
            return false;
        }
    }
}
