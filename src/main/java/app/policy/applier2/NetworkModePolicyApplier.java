/*
 * Applies one device-level setting, the preferred network mode type, and records the outcome in
 * the category report. applyValues runs first: it takes the network-mode sub-policy from the
 * current and previous owner policies and passes both to generateDecisionMapping. applyPolicy then
 * reads the operation stored in decisionMap under doDevControlsNetworkModeType and refreshes,
 * applies or reports revocation. Applying goes through NetworkModePolicyMDMUtils only after an OS
 * level check, a model pattern check and a carrier check all pass, and each outcome is reported
 * with the mode's display value.
 */
package app.policy.applier2;

import android.os.Build;

import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.NetworkModePolicy;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.Collections;
import java.util.regex.Pattern;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy2.BasePolicyApplier;

public final class NetworkModePolicyApplier extends BasePolicyApplier {

    // Device models on which the network mode type can be set
    public static final Pattern DEVICE_MODEL_PATTERN = Pattern.compile("G99\\d[U]");
    /**
     * Set by applyValues and read on APPLY for the numeric type; it is null when the current owner
     * policy passed in was null.
     */
    public NetworkModePolicy currentPolicy = null;
    public NetworkModePolicy previousPolicy = null;
    /**
     * Created lazily in applyPolicy only while still null, so an instance assigned before that
     * call is used as is.
     */
    public NetworkModePolicyMDMUtils mdmUtils;

    public NetworkModePolicyApplier() {
        super();
        categoryName = "NETWORK_MODE_CATEGORY";
        initializeReport();
    }

    @Override
    public final void setTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        super.setTargetMode(targetMode);

        deviceKeys = new String[]{
                "doDevControlsNetworkModeType",
        };
        // deviceKeys is replaced on each call, but the key is appended to apiList again every time
        // this runs.
        Collections.addAll(apiList, deviceKeys);
    }

    @Override
    public final void applyValues(Object currentPolicy, Object previousPolicy) {
        KpuLog.logInfo("NetworkModePolicyApplier", "@setPolicyData", false);

        // Both fields are cleared first so that a null argument leaves null instead of the policy
        // from an earlier call.
        this.currentPolicy = null;
        this.previousPolicy = null;

        if (currentPolicy != null) {
            this.currentPolicy = ((BaseOwnerPolicy) currentPolicy).getNetworkModePolicy();
        }
        if (previousPolicy != null) {
            this.previousPolicy = ((BaseOwnerPolicy) previousPolicy).getNetworkModePolicy();
        }

        generateDecisionMapping(this.currentPolicy, this.previousPolicy, categoryReport);

        // Drops any report entry under doDevControlsNetworkMode, without the Type suffix, and
        // saves the report here only when such an entry existed.
        if (categoryReport.getKeyReport("doDevControlsNetworkMode") != null) {
            categoryReport.removeKeyFromReport("doDevControlsNetworkMode");
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
        KpuLog.logInfo("NetworkModePolicyApplier", "@setPolicyData - set", false);
    }

    @Override
    public final void applyPolicy() {
        KpuLog.logInfo("NetworkModePolicyApplier", "@apply", false);

        if (mdmUtils == null) {
            mdmUtils = new NetworkModePolicyMDMUtils();
        }

        // This path returns before the save at the end of the method, so it skips that save.
        if (!checkOwnerPermissions()) {
            reportPermissionDenied("doDevControlsNetworkMode", "");
            return;
        }

        // When isDeviceOrWpcodTarget is false no operation runs, but the report is still saved
        // below.
        if (this.isDeviceOrWpcodTarget()) {

            int errorCode = 0;

            KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get("doDevControlsNetworkModeType");
            KnoxUtils.logOperation("NetworkModePolicyApplier", "setNetworkModeType", operation);

            switch (operation) {
                case IDLE:
                    refreshKeyReport("doDevControlsNetworkModeType");
                    break;
                case APPLY:
                    final long networkModeType = currentPolicy.getNetworkModeType();
                    // The looked-up string is used only as the value attached to reports; the
                    // numeric type is what gets applied.
                    String networkModeStringValue = KnoxUtils.lookupEntryValue(resources.getStringArray(R.array.network_mode_type_entries),
                            resources.getStringArray(R.array.network_mode_type_values),
                            String.valueOf(networkModeType));

                    boolean isApiSupported = false;

                    // Build.VERSION_CODES.R is API level 30; lower levels are reported as
                    // unsupported with code 90000.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        KpuLog.infoFormatted("NetworkModePolicyApplier", "isSupportedSetNetworkModeType", "API not supported by this Knox sdk version");
                        errorCode = 90000;
                    } else if (DEVICE_MODEL_PATTERN.matcher(DeviceState.getDeviceModel()).find()
                            && (KnoxUtils.isTmobileSalesCode() || KnoxUtils.isUsCarrierDevice())) {
                        isApiSupported = true;
                    } else {
                        // Reached on a new enough OS when the model does not match the pattern or
                        // neither carrier check passes; reported with code 90010.
                        KpuLog.infoFormatted("NetworkModePolicyApplier", "isSupportedSetNetworkModeType", "Feature not supported by this device");
                        errorCode = 90010;
                    }

                    if (!isApiSupported) {
                        reportUnsupportedValue("doDevControlsNetworkModeType", errorCode, null, networkModeStringValue);
                        break;
                    }

                    // A type of 0 is never sent to the device; -1 is set so that the failure
                    // report carries ERROR_INVALID_INPUT from ERROR_MESSAGES.
                    if (networkModeType == 0) {
                        errorCode = -1;
                    } else {
                        errorCode = mdmUtils.setNetworkModeType(networkModeType);
                    }

                    if (errorCode != 0) {
                        KpuLog.infoAndWrite("NetworkModePolicyApplier", "setNetworkModeType", "failed");
                        // Any nonzero result is reported with failure code 21000 and the mapped
                        // message, e.g. -2 from a failed write becomes ERROR_UNKNOWN; a code
                        // absent from the map gives a null message.
                        reportFailureWithValue("doDevControlsNetworkModeType", 21000, NetworkModePolicyMDMUtils.ERROR_MESSAGES.get(errorCode), networkModeStringValue);

                    } else {
                        reportSuccess("doDevControlsNetworkModeType", null, networkModeStringValue);
                    }
                    break;
                case REVOKE:
                    reportRevokeSuccess("doDevControlsNetworkModeType", null);
                    break;
            }
        }
        // Reached on every path except the permission failure, including IDLE and non-device
        // targets.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);

    }
}
