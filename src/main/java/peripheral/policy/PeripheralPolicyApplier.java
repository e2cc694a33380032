/*
 * Turns the peripheral section of an owner policy into a nested Bundle profile, pushes it to the
 * Knox PeripheralManager, and records the outcome as a key report in the shared category report.
 * applyValues runs first: it extracts the current and previous policies and builds the decision
 * map. applyPolicy then checks the target mode and permissions, and applyPeripheralConfig chooses
 * apply, revoke or idle from that map. Applying enables the profile and starts the service with an
 * ApplyResultListener, which later reports failures through applyKeyReport using the same
 * reportKey, categoryReport and status fields. setTargetMode must run before any of these, because
 * it is what sets reportKey.
 */
package peripheral.policy;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.ex.peripheral.PeripheralManager;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PeripheralPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PeripheralProfile;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PluginProfile;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.ScannerProfile;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.event.KPUUtils;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy2.BasePolicyApplier;
import certificate.PolicyBroadcastReceiver;

public final class PeripheralPolicyApplier extends BasePolicyApplier {
    /**
     * Maps result codes to the names shown in failure messages; a code not present here yields
     * null, so its message carries no detail.
     */
    public static final HashMap resultMessages;
    /**
     * Obtained in applyPeripheralConfig; applyProfile relies on it being set there first.
     */
    public PeripheralManager peripheralManager;
    public PeripheralPolicy currentPeripheralPolicy;
    /**
     * A new receiver is created and registered on each applyProfile call.
     */
    public PolicyBroadcastReceiver serviceStartReceiver;
    public PeripheralPolicy previousPeripheralPolicy;
    /**
     * Null until setTargetMode runs; the reads and writes elsewhere use either this field or the
     * same literal key.
     */
    public String reportKey;

    static {
        HashMap hashMap = new HashMap();
        resultMessages = hashMap;
        hashMap.put(0, "RESULT_CODE_SUCCESS");
        resultMessages.put(1, "RESULT_CODE_FAIL_SERVICE_UNAVAILABLE");
        resultMessages.put(2, "RESULT_CODE_FAIL_WRONG_ARGUMENT");
        resultMessages.put(3, "RESULT_CODE_FAIL_PERMISSION_ERROR");
        resultMessages.put(-1, "RESULT_CODE_INVALID");
        resultMessages.put(10, "ERROR_FRAMEWORK_INVALID_PROFILE");
        resultMessages.put(-5, "ERROR_APP_NOT_INSTALLED");
    }

    public PeripheralPolicyApplier() {
        this.serviceStartReceiver = null;
        this.currentPeripheralPolicy = null;
        this.previousPeripheralPolicy = null;
        this.reportKey = null;
        // The category under which ReportManager saves every report from this applier.
        this.categoryName = "PERIPHERAL_CATEGORY";
        initializeReport();
    }

    @Override
    public void setTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        super.setTargetMode(targetMode);
        this.reportKey = "profilePeripheralConfigs";
        // The same single key is stored as deviceKeys and appended to apiList.
        String[] keys = {"profilePeripheralConfigs"};
        this.deviceKeys = keys;
        Collections.addAll(this.apiList, keys);
    }

    @Override
    public void applyValues(Object currentPolicy, Object previousPolicy) {
        KpuLog.logInfo("PeripheralPolicyApplier", "@setPolicyData", false);
        // Both are cleared first, so a null argument leaves null rather than the policy from an
        // earlier call.
        this.currentPeripheralPolicy = null;
        this.previousPeripheralPolicy = null;
        if (currentPolicy != null) {
            this.currentPeripheralPolicy = ((BaseOwnerPolicy) currentPolicy).getPeripheralPolicy();
        }
        if (previousPolicy != null) {
            this.previousPeripheralPolicy = ((BaseOwnerPolicy) previousPolicy).getPeripheralPolicy();
        }
        // Compares the current and previous peripheral settings to fill decisionMap, which
        // applyPeripheralConfig reads as IDLE, APPLY or REVOKE.
        generateDecisionMapping(this.currentPeripheralPolicy, this.previousPeripheralPolicy, this.categoryReport);
        // A key report left from an earlier run is dropped and the category saved at once, so the
        // stored report does not show a stale result while the new one is pending.
        if (this.categoryReport.getKeyReport(this.reportKey) != null) {
            this.categoryReport.removeKeyFromReport(this.reportKey);
            ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
        }
        KpuLog.logInfo("PeripheralPolicyApplier", "@setPolicyData - set", false);
    }

    /**
     * Fills keyReport from a result code: 0 is success, -2 is the unsupported Knox level, -5 is
     * the missing plugin package, and anything else is a generic failure. Only the two failure
     * branches touch status, setting it to POLICY_FAILURE; nothing here resets it.
     */
    public void applyKeyReport(KeyReport keyReport, int errorCode) {
        String message;
        Resources resource = DeviceState.getContext().getResources();
        String reportName = ReportManager.getInstance().getTitleForApiKey(this.reportKey);
        if (errorCode == 0) {
            KpuLog.logInfo("PeripheralPolicyApplier", "@applyKeyReport - RESULT_CODE_SUCCESS", false);
            keyReport.setReportStatus(1);
            keyReport.setPolicyStatus(true);
            message = KnoxUtils.formatTagged(resource.getString(R.string.policy_success, new Object[]{reportName, this.title}), 0, null);
        } else if (errorCode == -2) {
            KpuLog.logInfo("PeripheralPolicyApplier", "@applyKeyReport - Knox version below 3.7 !!!", false);
            keyReport.setReportStatus(1);
            keyReport.setPolicyStatus(true);
            // Reported like a success, with policyStatus true, but tagged with a not-supported
            // message instead of the success text.
            message = KnoxUtils.formatTagged(resource.getString(R.string.policy_not_support, new Object[]{reportName, this.title}), 14001, null);
        } else if (errorCode == -5) {
            KpuLog.logInfo("PeripheralPolicyApplier", "@applyKeyReport -not installed ", false);
            keyReport.setReportStatus(2);
            this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            // The detail names the plugin package together with the text mapped for -5,
            // ERROR_APP_NOT_INSTALLED.
            message = KnoxUtils.formatTagged(resource.getString(R.string.policy_failure, new Object[]{reportName, this.title}), 0, resource.getString(R.string.package_error_report_message, new Object[]{"com.samsung.android.knox.peripheralplugin", resultMessages.get(-5)}));
        } else {
            KpuLog.logInfo("PeripheralPolicyApplier", "@applyKeyReport - error " + errorCode, false);
            keyReport.setReportStatus(2);
            this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            // Example: code 2 from a rejected profile becomes RESULT_CODE_FAIL_WRONG_ARGUMENT,
            // while an unmapped code such as 7 gives a null detail string.
            message = KnoxUtils.formatTagged(resource.getString(R.string.policy_failure, new Object[]{reportName, this.title}), 0, (String) resultMessages.get(Integer.valueOf(errorCode)));
        }
        keyReport.setMessage(message);
    }

    /**
     * Called from applyPolicy once permissions are confirmed. At API level 34 or higher it acts on
     * the decided operation; below that it records a not-supported report without touching the
     * peripheral manager.
     */
    public void applyPeripheralConfig() {
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) this.decisionMap.get("profilePeripheralConfigs");
        KeyReport report = new KeyReport();
        if (EnterpriseDeviceManager.getAPILevel() >= 34) {
            // Every target mode reaches the same branch, because DO_POLICY shares the default
            // label; WPCOD is already filtered out in applyPolicy.
            switch (this.targetMode) {
                case DO_POLICY:
                default:
                    // Fetched before the operation switch because both applyProfile and the revoke
                    // branch call into it.
                    this.peripheralManager = PeripheralManager.getInstance(DeviceState.getContext());
                    KnoxUtils.logOperation("PeripheralPolicyApplier", "applyPeripheralConfig", operation);
                    switch (operation) {
                        case IDLE:
                            // IDLE keeps whatever report is already stored, which is null if
                            // applyValues removed it; the null check below then skips the write.
                            report = this.categoryReport.getKeyReport("profilePeripheralConfigs");
                            break;
                        case APPLY: {
                            int errorCode;
                            // Without the plugin package nothing is applied: an install listener
                            // is registered and the key is reported with -5.
                            if (KnoxUtils.isPackageInstalled("com.samsung.android.knox.peripheralplugin")) {
                                Bundle profileBundle = generateProfile(this.currentPeripheralPolicy.getPeripheralConfigs());
                                if (profileBundle != null) {
                                    KpuLog.logInfo("PeripheralPolicyApplier", "@applyPeripheralConfig - not null..", true);
                                    try {
                                        // Returns the synchronous enable result; a later start
                                        // failure arrives separately through ApplyResultListener,
                                        // which writes a new report for the same key.
                                        errorCode = applyProfile(profileBundle);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Any exception while applying is reported as code 3,
                                        // which resultMessages names
                                        // RESULT_CODE_FAIL_PERMISSION_ERROR.
                                        errorCode = 3;
                                    }
                                } else {
                                    // A null profile means generateProfile rejected an entry; code
                                    // 2 reports it as a wrong argument.
                                    errorCode = 2;
                                }
                            } else {
                                ArrayList<String> packageNameList = new ArrayList<>();
                                packageNameList.add("com.samsung.android.knox.peripheralplugin");
                                KPUUtils.handleAppInstallListener(KPUConstants.POLICY_TYPE.PERIPHERAL_PLUGIN, packageNameList.toArray(new String[0]));
                                errorCode = -5;
                            }
                            applyKeyReport(report, errorCode);
                            break;
                        }
                        case REVOKE: {
                            int errorCode = 0;
                            // Disable is called only when the manager is enabled; otherwise the
                            // revoke reports success with code 0.
                            if (this.peripheralManager.isEnabled()) {
                                KpuLog.logInfo("PeripheralPolicyApplier", "@revokeProfile - disable", true);
                                errorCode = this.peripheralManager.disable();
                            }
                            applyKeyReport(report, errorCode);
                            break;
                        }
                        default:
                            break;
                    }
                    // Guards the IDLE case, where no stored report may exist.
                    if (report != null) {
                        this.categoryReport.setKeyReport("profilePeripheralConfigs", report);
                    }
                    return;
            }
        } else {
            // -2 reports the policy as not supported on this Knox version
            applyKeyReport(report, -2);
            this.categoryReport.setKeyReport("profilePeripheralConfigs", report);
        }
    }

    /**
     * Any active profile is disabled first, so enable loads the new bundle. start runs only when
     * enable returns 0, and its listener reports failures later. The service-start receiver is
     * registered whatever enable returned, with this applier passed to it.
     */
    public int applyProfile(Bundle bundle) {
        KpuLog.logInfo("PeripheralPolicyApplier", "@applyProfile", true);
        if (this.peripheralManager.isEnabled()) {
            KpuLog.logInfo("PeripheralPolicyApplier", "@applyProfile - reload profile", true);
            this.peripheralManager.disable();
        }
        int result = this.peripheralManager.enable(bundle);
        if (result == 0) {
            KpuLog.logInfo("PeripheralPolicyApplier", "@applyProfile - start !", true);
            this.peripheralManager.start(new ApplyResultListener(this));
        }
        KpuLog.logInfo("PeripheralPolicyApplier", "@registerResultBroadcastReceiver", true);
        this.serviceStartReceiver = new PolicyBroadcastReceiver(this);
        // RECEIVER_EXPORTED lets broadcasts sent from other processes reach this receiver.
        DeviceState.getContext().registerReceiver(this.serviceStartReceiver, new IntentFilter("com.samsung.android.peripheral.framework.ACTION_SERVICE_START"), Context.RECEIVER_EXPORTED);
        return result;
    }

    // Returns null when any plugin, peripheral or scanner entry is invalid.
    private Bundle generateProfile(Map<String, PluginProfile> pluginConfigs) {
        // Builds three nested levels: the profile bundle holds a list of plugin bundles, each
        // holding peripheral bundles, each holding scanner bundles. Example: one plugin with two
        // peripherals of one scanner each yields one plugin bundle, two peripheral bundles and two
        // scanner bundles. With null pluginConfigs the result has only the profile name and no
        // plugin list.
        KpuLog.logInfo("PeripheralPolicyApplier", "@generateProfile", true);
        Bundle peripheralProfileBundle = new Bundle();
        peripheralProfileBundle.putString("KEY_PROFILE_NAME_STR", "KSP_profile");
        ArrayList<Bundle> pluginBundleList = new ArrayList<>();
        if (pluginConfigs != null) {
            for (Map.Entry<String, PluginProfile> pluginEntry : pluginConfigs.entrySet()) {
                // Map keys are ignored; only the values feed the bundles, in the map's iteration
                // order.
                PluginProfile pluginProfile = pluginEntry.getValue();
                Bundle pluginBundle = new Bundle();
                if (pluginProfile == null || pluginProfile.getPeripheralPluginName().isEmpty()) {
                    KpuLog.logInfo("PeripheralPolicyApplier", "@generateProfile - getPluginName empty", true);
                    return null;
                }
                KpuLog.logInfo("PeripheralPolicyApplier", "@generateProfile - Plugin Name :  " + pluginProfile.getPeripheralPluginName(), true);
                pluginBundle.putString("KEY_PLUGIN_NAME_STR", pluginProfile.getPeripheralPluginName());
                // Every plugin is bound to the same fixed package, the one whose installation
                // applyPeripheralConfig checks.
                pluginBundle.putString("KEY_PLUGIN_PACKAGE_NAME_STR", "com.samsung.android.knox.peripheralplugin");
                Map<String, PeripheralProfile> peripheralProfiles = pluginProfile.getPeripheralset();
                // A missing peripheral map rejects the whole profile; an empty one is accepted and
                // yields an empty peripheral list.
                if (peripheralProfiles == null) {
                    return null;
                }
                ArrayList<Bundle> peripheralBundleList = new ArrayList<>();
                for (Map.Entry<String, PeripheralProfile> peripheralEntry : peripheralProfiles.entrySet()) {
                    Bundle peripheralBundle = new Bundle();
                    PeripheralProfile peripheralProfile = peripheralEntry.getValue();
                    if (peripheralProfile == null || peripheralProfile.getPeripheralName().isEmpty()) {
                        KpuLog.logInfo("PeripheralPolicyApplier", "@generateProfile - getPeripheralPluginName empty", true);
                        return null;
                    }
                    KpuLog.logInfo("PeripheralPolicyApplier", "@generateProfile - Peripheral Name :  " + peripheralProfile.getPeripheralName(), true);
                    peripheralBundle.putString("KEY_PERIPHERAL_NAME_STR", peripheralProfile.getPeripheralName());
                    Set<ScannerProfile> scannerSet = peripheralProfile.getScannerSet();
                    // Same rule for scanners: a null set rejects the profile, and an empty set
                    // gives an empty scanner list.
                    if (scannerSet == null) {
                        return null;
                    }
                    ArrayList<Bundle> scannerBundleList = new ArrayList<>();
                    for (ScannerProfile scannerProfile : scannerSet) {
                        if (scannerProfile == null || scannerProfile.getScannerConnectivityID().isEmpty()) {
                            return null;
                        }
                        Bundle scannerBundle = new Bundle();
                        KpuLog.logInfo("PeripheralPolicyApplier", "@generateProfile - Scanner ID  :  " + scannerProfile.getScannerConnectivityID(), true);
                        // Bluetooth LE scanners are rejected at API level 34
                        if (EnterpriseDeviceManager.getAPILevel() == 34 && scannerProfile.getScannerConnectivityType().equals("BLUETOOTH_SMART")) {
                            return null;
                        }
                        scannerBundle.putString("KEY_PERIPHERAL_CONNECTIVITY_TYPE_STR", scannerProfile.getScannerConnectivityType());
                        scannerBundle.putString("KEY_PERIPHERAL_CONNECTIVITY_IDENTIFIER_STR", scannerProfile.getScannerConnectivityID());
                        // Mode, prefix and suffix are copied as given, without the emptiness check
                        // applied to the identifier.
                        scannerBundle.putString("KEY_PERIPHERAL_BARCODE_DATA_PROCESS_MODE_STR", scannerProfile.getScannerDataMode());
                        scannerBundle.putString("KEY_PERIPHERAL_PREFIX_STR", scannerProfile.getScannerPrefix());
                        scannerBundle.putString("KEY_PERIPHERAL_SUFFIX_STR", scannerProfile.getScannerSuffix());
                        scannerBundle.putBoolean("KEY_PERIPHERAL_BARCODE_ENABLE_TIMESTAMP_BOOL", scannerProfile.getScannerTimeStamp());
                        scannerBundle.putBoolean("KEY_PERIPHERAL_ENABLE_BEEP_SOUND_BOOL", scannerProfile.getScannerBeepSound());
                        scannerBundle.putBoolean("KEY_PERIPHERAL_ENABLE_CHECK_DUPLICATED_BARCODE_BOOL", scannerProfile.getScannerCheckDuplicate());
                        scannerBundleList.add(scannerBundle);
                    }
                    peripheralBundle.putParcelableArrayList("KEY_PERIPHERAL_CONNECTIVITY_BUNDLE_LIST", scannerBundleList);
                    peripheralBundleList.add(peripheralBundle);
                }
                pluginBundle.putParcelableArrayList("KEY_PERIPHERAL_BUNDLE_LIST", peripheralBundleList);
                pluginBundleList.add(pluginBundle);
            }
            peripheralProfileBundle.putParcelableArrayList("KEY_PLUGIN_BUNDLE_LIST", pluginBundleList);
        }
        return peripheralProfileBundle;
    }

    /**
     * Settles the outcome by target mode and permissions, then saves the category with the current
     * status on every path, so the synchronous result is stored even when an asynchronous apply is
     * still running.
     */
    @Override
    public void applyPolicy() {
        KpuLog.logInfo("PeripheralPolicyApplier", "@apply", false);
        KeyReport report = new KeyReport();
        // WPCOD is reported as not supported but with reportStatus 1 and policyStatus true, so
        // status is left unchanged.
        if (this.targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
            KpuLog.logInfo("PeripheralPolicyApplier", "@apply - WPCOD not supported for Peripheral ", false);
            report.setReportStatus(1);
            report.setPolicyStatus(true);
            report.setMessage(KnoxUtils.formatTagged(this.resources.getString(R.string.error_policy_mode_not_supported, new Object[]{ReportManager.getInstance().getTitleForApiKey(this.reportKey), "WP-C"}), 0, null));
            this.categoryReport.setKeyReport(this.reportKey, report);
        } else if (checkOwnerPermissions()) {
            applyPeripheralConfig();
        } else {
            KpuLog.logInfo("PeripheralPolicyApplier", "@apply - not enough permissions", false);
            // Missing permissions are a failure, with reportStatus 2 and a tagged
            // missing-permission message.
            this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String title = this.resources.getString(R.string.error_missing_permission);
            String titleKey = this.resources.getString(R.string.error_missing_permission_key);
            report.setReportStatus(2);
            report.setMessage(KnoxUtils.formatTagged(title, 13009, titleKey));
            this.categoryReport.setKeyReport(this.reportKey, report);
        }
        ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
    }
}
