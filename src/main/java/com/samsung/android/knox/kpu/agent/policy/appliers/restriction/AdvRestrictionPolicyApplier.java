/*
 * Applies the advanced restriction settings of an owner policy to the device and records one key
 * report for each setting in the shared policyReport. setPolicyData picks the advanced restriction
 * part out of the current and previous owner policies. registerPolicyKeys chooses the keys for the
 * target mode, and needsApply can force a WIPS key to APPLY. apply then builds a fresh
 * KnoxPolicyController and runs the setters. Each setter reads its APPLY, REVOKE or IDLE operation
 * from the shared operations map, calls the controller and writes its outcome into policyReport.
 * Any failing step sets policyStatus to POLICY_FAILURE, and apply saves the whole report once at
 * its end.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.restriction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.SemSystemProperties;
import android.telephony.SubscriptionManager;

import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.KPUApplication;
import com.samsung.android.knox.kpu.agent.KPUConstants;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.AdvancedRestrictionPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.WIPSConfigItem;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;

import app.kpu.agent.core.lib.common.AppLogger;
import app.kpu.agent.core.lib.common.AppState;
import app.kpu.agent.core.lib.common.KpuController;
import app.kpu.agent.core.lib.common.policy.appliers.DeviceVersion;
import app.kpu.agent.core.lib.common.policy.appliers.BaseRestrictionPolicyApplier;
import app.kpu.agent.core.lib.common.policy.appliers.controller.KnoxPolicyController;

import java.util.Objects;

public class AdvRestrictionPolicyApplier extends BaseRestrictionPolicyApplier {
    private static final String TAG = "AdvRestrictionPolicyApplier";

    /**
     * Replaced at the start of every apply call and used by all the apply* setters. It is null
     * until apply first runs, so the setters must be reached through apply rather than called on
     * their own.
     */
    public KnoxPolicyController policyController;
    /**
     * Set by registerPolicyKeys to the DO key in DO mode and to the PO key otherwise.
     * applyRemoteControlPolicy reads both its operation and its stored report under this key, so
     * registerPolicyKeys must run before apply.
     */
    public String remoteControlKey;
    /**
     * Advanced restriction parts of the current and previous owner policies, both reset on each
     * setPolicyData call. The APPLY branches of the setters read settings from currentPolicy
     * directly, so currentPolicy must be non-null whenever any key is set to APPLY.
     */
    public AdvancedRestrictionPolicy currentPolicy = null;
    public AdvancedRestrictionPolicy previousPolicy = null;

    /**
     * These three names are added to the inherited permissions list in the constructor. apply also
     * joins them into the text of its missing-permission report.
     */
    private static final String ADVANCED_RESTRICTION_PERMISSION = "com.samsung.android.knox.permission.KNOX_ADVANCED_RESTRICTION";
    private static final String CUSTOM_SETTING_PERMISSION = "com.samsung.android.knox.permission.KNOX_CUSTOM_SETTING";
    private static final String PHONE_RESTRICTION_PERMISSION = "com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION";

    /**
     * The report category is set first so that every saveReportWithCategory call in this class
     * files under RESTRICTION_CATEGORY. initOperations runs before any key is registered.
     */
    public AdvRestrictionPolicyApplier() {
        this.reportCategory = "RESTRICTION_CATEGORY";
        initOperations();
        permissions.add(ADVANCED_RESTRICTION_PERMISSION);
        permissions.add(PHONE_RESTRICTION_PERMISSION);
        permissions.add(CUSTOM_SETTING_PERMISSION);
    }

    /**
     * Clears both fields before reading. A null owner policy therefore leaves its field null
     * instead of keeping the one from an earlier call. Both parts are then handed to
     * updatePolicyData together with the shared policyReport.
     */
    @Override
    public void setPolicyData(Object currentOwnerPolicy, Object previousOwnerPolicy) {
        AppLogger.debug(TAG , "@setPolicyData");
        currentPolicy = null;
        previousPolicy = null;
        if (currentOwnerPolicy != null) currentPolicy = ((BaseOwnerPolicy) currentOwnerPolicy).getAdvancedRestrictionPolicy();
        if (previousOwnerPolicy != null) previousPolicy = ((BaseOwnerPolicy) previousOwnerPolicy).getAdvancedRestrictionPolicy();
        updatePolicyData(currentPolicy, previousPolicy, policyReport);

        // Drops the umbrella keys that apply writes only when permissions are missing, so an old
        // missing-permission entry does not remain once the key is no longer reported. The report
        // is saved right after each removal, not only at the end of apply.
        for (String missingKey : new String[] {"doAdvancedRestrictions", "poAdvancedRestrictions"}) {
            if (policyReport.getKeyReport(missingKey) != null) {
                policyReport.removeKeyFromReport(missingKey);
                ReportManager.getInstance().saveReportWithCategory(reportCategory, policyReport, policyStatus);
            }
        }
        AppLogger.debug(TAG , "@setPolicyData - set");
    }

    /**
     * The six device-only keys are added only when isDoPolicy is true. The remote control key is
     * added in every mode, with a DO or PO prefix. These strings must match the ones the setters
     * and needsApply use, because operations and policyReport are both looked up by key name.
     */
    @Override
    public void registerPolicyKeys(KPUConstants.POLICY_TARGET_MODE policy_target_mode) {
        super.registerPolicyKeys(policy_target_mode);
        if (isDoPolicy()) {
            policyKeys.add("doAdvancedRestrictionsWifiScan");
            policyKeys.add("doAdvancedRestrictionsBLEScan");
            policyKeys.add("doAdvancedRestrictionsCCmode");
            policyKeys.add("doAdvancedRestrictionsDualSim");
            policyKeys.add("doAdvancedRestrictionWIPS");
            policyKeys.add("doRestrictionUsbConnectionType");

            remoteControlKey = "doAdvancedRestrictionsRemoteControl";
        }
        else {
            remoteControlKey = "poAdvancedRestrictionsRemoteControl";
        }
        policyKeys.add(remoteControlKey);
    }

    /**
     * Extends the base decision with one retry rule. When the WIPS key is IDLE, the device is on
     * API level S or later, and the stored WIPS report holds exactly the message "Policy Not
     * supported", the key is switched to APPLY and true is returned. That literal is what
     * applyWipsConfigPolicy writes below S. A WIPS setting that could not be applied on an older
     * OS is therefore applied on the next run after an upgrade, even though the policy itself did
     * not change.
     */
    @Override
    public boolean needsApply() {
        boolean res = super.needsApply();

        String[] keys = {"doAdvancedRestrictionWIPS"};
        for (String key : keys) {
            // Only an IDLE key is considered, so a WIPS key the base class already set to APPLY or
            // REVOKE keeps its operation.
            if (operations.get(key) == KPUConstants.OPERATION.IDLE) {
                if (DeviceVersion.getApiLevel() >= Build.VERSION_CODES.S) {
                    KeyReport report = policyReport.getKeyReport(key);
                    // The comparison is an exact string match on the stored message, so this rule
                    // does not catch any other wording or a message wrapped by buildMessage.
                    if (report != null && "Policy Not supported".equals(report.getMessage())) {

                        AppLogger.debug(TAG, "Applying policy for " + "WIPS configuration from previous not supported");
                        operations.put("doAdvancedRestrictionWIPS", KPUConstants.OPERATION.APPLY);
                        res = true;
                    }
                }
            }
        }

        return res;
    }

    /**
     * Runs the device-only setters when isDoPolicy is true and the remote control setter in every
     * mode. Each setter writes its own key report and may set policyStatus to POLICY_FAILURE, and
     * a later success never clears an earlier failure. Without the permissions, no setter runs; a
     * single failure report goes under the umbrella key, and policyStatus is set to failure.
     */
    @Override
    public void apply(){
        AppLogger.debug(TAG , "@apply");

        // A new controller is built for the current policyTargetMode on each run, so a change of
        // mode between runs is picked up here.
        policyController = new KnoxPolicyController(policyTargetMode);

        if (hasRequiredPermissions()) {
            if (isDoPolicy()) {
                applyWifiScanPolicy();
                applyBleScanPolicy();
                applyCcModePolicy();
                applyDualSimPolicy();
                applyWipsConfigPolicy();
                applyUsbConnectionTypePolicy();
            }

            applyRemoteControlPolicy();
        }
        else {
            AppLogger.debug(TAG , "@apply - not enough permissions");
            // The umbrella key defaults to the DO name, and only PO_POLICY switches it. Any other
            // mode, such as WPCOD_POLICY, reports under doAdvancedRestrictions.
            String policyKey = "doAdvancedRestrictions";

            if (policyTargetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
                policyKey = "poAdvancedRestrictions";
            }

            KeyReport keyReport = new KeyReport();
            // Status 2 is the value that every failure path in this class pairs with
            // POLICY_FAILURE.
            keyReport.setReportStatus(2);

            Resources resources = KPUApplication.getAppContext().getResources();
            policyStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;

            String message = resources.getString(R.string.error_missing_permission);
            // The second resource string takes all three permission names, joined with ", ", as
            // its format argument. buildMessage combines it with the first string and the code
            // 13009.
            String nsg = resources.getString(R.string.error_missing_permission_key, ADVANCED_RESTRICTION_PERMISSION + ", " + PHONE_RESTRICTION_PERMISSION + ", " + CUSTOM_SETTING_PERMISSION);
            keyReport.setMessage(KpuController.buildMessage(message, 13009, nsg));

            policyReport.setKeyReport(policyKey, keyReport);
        }

        // Saved in both branches, so the stored report always reflects this run. When permissions
        // are present, that includes every per-key report the setters just wrote.
        ReportManager.getInstance().saveReportWithCategory(reportCategory, policyReport, policyStatus);
    }

    /**
     * Handles the wifi scan key. APPLY sends the policy's isAllowWiFiScanning value, REVOKE sends
     * true, and IDLE keeps the stored report. A result of 0 gives status 1 with policy status
     * true. A result of -3 is logged as not supported but still gets status 1 and policy status
     * true, so it does not fail the run. Any other code gives status 2, POLICY_FAILURE and the
     * controller's error text for that code.
     */
    public final void applyWifiScanPolicy() {
        KPUConstants.OPERATION operation = operations.get("doAdvancedRestrictionsWifiScan");
        KeyReport report = new KeyReport();
        Resources resources = KPUApplication.getAppContext().getResources();
        String advancedRestrictionTitle = ReportManager.getInstance().getTitleForApiKey("doAdvancedRestrictionsWifiScan");
        // The per-key title from ReportManager and the device policies title fill the two format
        // arguments of every message string built below.
        String devicePoliciesTitle = resources.getString(R.string.device_policies_title);
        switch (operation) {
            case APPLY:
                AppLogger.debug(TAG , "@allowWifiScanning - applying...");
                boolean allowWifiScanning = currentPolicy.isAllowWiFiScanning();
                int res = policyController.setWifiScanning(allowWifiScanning);
                if (res == 0){
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.policy_success, advancedRestrictionTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 0, null));
                }
                else if (res == -3) {
                    AppLogger.debug(TAG , "@allowWifiScanning - API not support, knox version is low");
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.policy_not_support, advancedRestrictionTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 14001, null));
                }

                else {
                    AppLogger.debug(TAG , "@allowWifiScanning - failed");
                    report.setReportStatus(2);
                    policyStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                    String message = resources.getString(R.string.policy_failure, advancedRestrictionTitle, devicePoliciesTitle);
                    // The detail text comes from KnoxPolicyController.errorMessages keyed by the
                    // raw result code, so the report shows the controller's own description of the
                    // failure.
                    report.setMessage(KpuController.buildMessage(message, 0, KnoxPolicyController.errorMessages.get(res) ));
                }
                break;
            case REVOKE:
                AppLogger.debug(TAG , "@allowWifiScanning - revoking...");
                // Revoking always sends true, whatever the previous policy held, so scanning
                // returns to allowed.
                res = policyController.setWifiScanning(true);
                AppLogger.debug(TAG , "Revoke status -> " + res);
                if (res == 0 ){
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.policy_success, advancedRestrictionTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 0, null));
                }
                else if (res == -3) {
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.policy_not_support, advancedRestrictionTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 14001, null));
                }
                else {
                    report.setReportStatus(2);
                    policyStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                    String message = resources.getString(R.string.policy_failure, advancedRestrictionTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 0, KnoxPolicyController.errorMessages.get(res) ));
                }
                break;
            case IDLE:
                AppLogger.debug(TAG , "@allowWifiScanning - do nothing");
                // IDLE reuses the report saved by an earlier run. If there is none, the null check
                // below leaves the key out instead of storing null.
                report = policyReport.getKeyReport("doAdvancedRestrictionsWifiScan");
                break;
        }
        if (report != null){
            policyReport.setKeyReport("doAdvancedRestrictionsWifiScan", report);
        }
    }

    /**
     * Same flow as applyWifiScanPolicy, for Bluetooth LE scanning. APPLY sends
     * isAllowBluetoothScanning, REVOKE sends true, and -3 counts as a non-failing not-supported
     * result. Any other non-zero code marks the key with status 2 and sets POLICY_FAILURE for the
     * whole run.
     */
    public final void applyBleScanPolicy(){

        KPUConstants.OPERATION operation = operations.get("doAdvancedRestrictionsBLEScan");
        KeyReport report = new KeyReport();
        Resources resources = KPUApplication.getAppContext().getResources();
        String advancedRestrictionTitle = ReportManager.getInstance().getTitleForApiKey("doAdvancedRestrictionsBLEScan");
        String devicePoliciesTitle = resources.getString(R.string.device_policies_title);
        switch (operation){
            case APPLY:
                AppLogger.debug(TAG , "@allowBLE - applying...");
                boolean allowBleScanning = currentPolicy.isAllowBluetoothScanning();
                int res = policyController.setBluetoothScanning(allowBleScanning);
                if (res == 0){
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.policy_success, advancedRestrictionTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 0, null));
                }
                else if (res == -3){
                    AppLogger.debug(TAG , "@allowBLE - API not support, knox version is low");
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.policy_not_support, advancedRestrictionTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 14001, null));
                }
                else {
                    AppLogger.debug(TAG , "@allowBLE - failed");
                    report.setReportStatus(2);
                    policyStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                    String message = resources.getString(R.string.policy_failure, advancedRestrictionTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 0, KnoxPolicyController.errorMessages.get(res) ));
                }
                break;
            case REVOKE:
                AppLogger.debug(TAG , "@allowBLE - revoking...");
                // As with wifi scanning, revoke restores scanning to allowed by passing true.
                res = policyController.setBluetoothScanning(true);
                AppLogger.debug(TAG , "Revoke status -> " + res);
                if (res == 0){
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.policy_success, advancedRestrictionTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 0, null));
                }
                else if (res == -3){
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.policy_not_support, advancedRestrictionTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 14001, null));
                }
                else {
                    report.setReportStatus(2);
                    policyStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                    String message = resources.getString(R.string.policy_failure, advancedRestrictionTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 0, KnoxPolicyController.errorMessages.get(res) ));
                }
                break;
            case IDLE:
                AppLogger.debug(TAG , "@allowBLE - do nothing...");
                report = policyReport.getKeyReport("doAdvancedRestrictionsBLEScan");
                break;
        }
        policyReport.setKeyReport("doAdvancedRestrictionsBLEScan", report);
    }

    /**
     * Both APPLY and REVOKE first check isMdfSupported. On a device without support, no controller
     * call is made, and the key gets status 1, policy status true and the device-not-supported
     * message. With support, APPLY sends isAllowCCMode and REVOKE sends false. There is no -3
     * branch here, so any non-zero status is a failure.
     */
    public final void applyCcModePolicy() {
        KPUConstants.OPERATION operation = operations.get("doAdvancedRestrictionsCCmode");
        KeyReport report = new KeyReport();
        Resources resources = KPUApplication.getAppContext().getResources();
        String advancedRestrictionTitle = ReportManager.getInstance().getTitleForApiKey("doAdvancedRestrictionsCCmode");
        String devicePoliciesTitle = resources.getString(R.string.device_policies_title);
        switch (operation) {
            case APPLY:
                if (isMdfSupported()){
                    AppLogger.debug(TAG , "@allowCCMode --applying");
                    boolean allowCCMode = currentPolicy.isAllowCCMode();
                    int status = policyController.setCcMode(allowCCMode);
                    if (status == 0) {
                        report.setReportStatus(1);
                        report.setPolicyStatus(true);

                        String message = resources.getString(R.string.policy_success, advancedRestrictionTitle, devicePoliciesTitle);
                        report.setMessage(KpuController.buildMessage(message, 0, null));
                    }
                    else {
                        AppLogger.debug(TAG , "@allowCCMode --failed");
                        report.setReportStatus(2);
                        policyStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                        String message = resources.getString(R.string.policy_failure, advancedRestrictionTitle, devicePoliciesTitle);
                        report.setMessage(KpuController.buildMessage(message, 0, KnoxPolicyController.errorMessages.get(status)));
                    }
                } else {
                    AppLogger.debug(TAG , "@allowCCMode - device does not support CC Mode");
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.device_not_support_cc_mode);
                    report.setMessage(KpuController.buildMessage(message, 0, null));
                }
                break;
            case REVOKE:
                if (isMdfSupported()){
                    AppLogger.debug(TAG , "@allowCCMode - revoking --");
                    // Here revoking turns the mode off with false. The scan and remote control
                    // setters revoke by passing true instead.
                    int res = policyController.setCcMode(false);
                    AppLogger.debug(TAG , "Revoke Status -> " + res);
                    if (res == 0){
                        report.setReportStatus(1);
                        report.setPolicyStatus(true);

                        String message = resources.getString(R.string.policy_success, advancedRestrictionTitle, devicePoliciesTitle);
                        report.setMessage(KpuController.buildMessage(message, 0, null));
                    }
                    else {
                        report.setReportStatus(2);
                        policyStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                        String message = resources.getString(R.string.policy_failure, advancedRestrictionTitle, devicePoliciesTitle);
                        report.setMessage(KpuController.buildMessage(message, 0, KnoxPolicyController.errorMessages.get(res)));
                    }
                } else {
                    AppLogger.debug(TAG , "@allowCCMode - device does not support CC Mode");
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.device_not_support_cc_mode);
                    report.setMessage(KpuController.buildMessage(message, 0, null));
                }
                break;
            case IDLE:
                AppLogger.debug(TAG , "@allowCCMode  -- Do Nothing");
                report = policyReport.getKeyReport("doAdvancedRestrictionsCCmode");
                break;
        }
        policyReport.setKeyReport("doAdvancedRestrictionsCCmode", report);
    }

    /**
     * Reads the system property security.mdf with the default "Empty", so an unset property counts
     * as unsupported. Values containing "Empty" or "None" anywhere also count as unsupported; for
     * example "None" gives false. A value containing neither word gives true. Any exception from
     * the read is logged and leaves the result false.
     */
    public final boolean isMdfSupported(){
        boolean res = false;
        try {
            String mdf = SemSystemProperties.get("security.mdf", "Empty");
            res = !(mdf.contains("Empty") || mdf.contains("None"));
        } catch (Exception e) {
            AppLogger.error(TAG , e.getMessage());
        }
        return res;
    }

    /**
     * The only setter whose path depends on the OS level as well as the operation. From API level
     * S it uses setDualSimPolicy after making sure the slot is ready. Below S it calls
     * setDualSimEnabled directly and records the outcome through
     * KnoxPolicyController.setDualSimState. A device where isDualSimSupported is false makes no
     * controller call and gets a non-failing not-supported report.
     */
    public final void applyDualSimPolicy() {
        Resources resources = KPUApplication.getAppContext().getResources();
        String devicePoliciesTitle = resources.getString(R.string.device_policies_title);

        KPUConstants.OPERATION operation = operations.get("doAdvancedRestrictionsDualSim");
        KeyReport report = new KeyReport();
        String advancedRestrictionTitle = ReportManager.getInstance().getTitleForApiKey("doAdvancedRestrictionsDualSim");
        switch (operation){
            case APPLY:
                if (isDualSimSupported()){
                    boolean allowDualSim = currentPolicy.isAllowDualSim();
                    AppLogger.debug(TAG , "@allowDualSim - applying...");
                    int res;
                    if (DeviceVersion.getApiLevel() >= Build.VERSION_CODES.S) {
                        if (!policyController.isSimSlotReady()) {
                            // enable the second SIM slot first when it is not ready
                            policyController.setDualSimEnabled(true);
                        }

                        // Apply passes the policy's isAllowDualSim value with false as the second
                        // argument. The revoke branch passes true for both arguments.
                        res = policyController.setDualSimPolicy(allowDualSim, false);
                        if (res == 0) {
                            report.setReportStatus(1);
                            report.setPolicyStatus(true);

                            String message = resources.getString(R.string.policy_success, advancedRestrictionTitle, devicePoliciesTitle);
                            report.setMessage(KpuController.buildMessage(message, 0, null));
                        } else if (res == -3) {
                            AppLogger.debug(TAG, "@allowDualSim - API not support, knox version is low");
                            report.setReportStatus(1);
                            report.setPolicyStatus(true);

                            String message = resources.getString(R.string.policy_not_support, advancedRestrictionTitle, devicePoliciesTitle);
                            report.setMessage(KpuController.buildMessage(message, 14001, null));
                        } else {
                            AppLogger.debug(TAG, "@allowDualSim - failed");
                            report.setReportStatus(2);
                            policyStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                            String message = resources.getString(R.string.policy_failure, advancedRestrictionTitle, devicePoliciesTitle);
                            report.setMessage(KpuController.buildMessage(message, 0, KnoxPolicyController.errorMessages.get(res)));
                        }
                    } else {
                        // Below S, the policy value goes straight to setDualSimEnabled, with no
                        // slot-ready step first.
                        res = policyController.setDualSimEnabled(allowDualSim);

                        if (res == 0) {
                            // Below S, setDualSimState(false) follows success or -3, and
                            // setDualSimState(true) follows any other code. The state is set
                            // through a static method, so it is not tied to this controller
                            // instance.
                            KnoxPolicyController.setDualSimState(false);
                            report.setReportStatus(1);
                            report.setPolicyStatus(true);

                            String message = resources.getString(R.string.policy_success, advancedRestrictionTitle, devicePoliciesTitle);
                            report.setMessage(KpuController.buildMessage(message, 0, null));
                        } else if (res == -3) {
                            AppLogger.debug(TAG, "@allowDualSim - API not support, knox version is low");
                            KnoxPolicyController.setDualSimState(false);

                            report.setReportStatus(1);
                            report.setPolicyStatus(true);

                            String message = resources.getString(R.string.policy_not_support, advancedRestrictionTitle, devicePoliciesTitle);
                            report.setMessage(KpuController.buildMessage(message, 14001, null));
                        } else {
                            AppLogger.debug(TAG, "@allowDualSim - failed");
                            KnoxPolicyController.setDualSimState(true);
                            report.setReportStatus(2);
                            policyStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                            String message = resources.getString(R.string.policy_failure, advancedRestrictionTitle, devicePoliciesTitle);
                            report.setMessage(KpuController.buildMessage(message, 0, KnoxPolicyController.errorMessages.get(res)));
                        }
                    }
                }
                else {
                    AppLogger.debug(TAG , "@allowDualSim - device does not support 2nd SIM");
                    // The state is written only below S, matching the branches above, where API
                    // level S and later never call setDualSimState.
                    if (DeviceVersion.getApiLevel() < Build.VERSION_CODES.S) {
                        KnoxPolicyController.setDualSimState(false);
                    }
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.device_not_support_dual_sim);
                    report.setMessage(KpuController.buildMessage(message, 0, null));
                }
                break;
            case REVOKE:
                if (isDualSimSupported()){
                    AppLogger.debug(TAG , "@allowDualSim - revoking...");
                    int res;
                    if (DeviceVersion.getApiLevel() >= Build.VERSION_CODES.S) {
                        if (!policyController.isSimSlotReady()) {
                            // enable the second SIM slot first when it is not ready
                            policyController.setDualSimEnabled(true);
                        }

                        // Revoke asks for dual SIM to be allowed, passing true for both arguments,
                        // after the same slot-ready step as apply.
                        res = policyController.setDualSimPolicy(true, true);
                        AppLogger.debug(TAG, "Revoke status -> " + res);
                        if (res == 0) {
                            report.setReportStatus(1);
                            report.setPolicyStatus(true);

                            String message = resources.getString(R.string.policy_success, advancedRestrictionTitle, devicePoliciesTitle);
                            report.setMessage(KpuController.buildMessage(message, 0, null));
                        } else if (res == -3) {
                            report.setReportStatus(1);
                            report.setPolicyStatus(true);

                            String message = resources.getString(R.string.policy_not_support, advancedRestrictionTitle, devicePoliciesTitle);
                            report.setMessage(KpuController.buildMessage(message, 14001, null));
                        } else {
                            report.setReportStatus(2);
                            policyStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                            String message = resources.getString(R.string.policy_failure, advancedRestrictionTitle, devicePoliciesTitle);
                            report.setMessage(KpuController.buildMessage(message, 0, KnoxPolicyController.errorMessages.get(res)));
                        }
                    } else {
                        // Below S, revoking re-enables dual SIM and updates the shared state with
                        // the same rule as the apply branch: false after 0 or -3, true after any
                        // other code.
                        res = policyController.setDualSimEnabled(true);
                        AppLogger.debug(TAG, "Revoke status -> " + res);

                        if (res == 0) {
                            KnoxPolicyController.setDualSimState(false);
                            report.setReportStatus(1);
                            report.setPolicyStatus(true);

                            String message = resources.getString(R.string.policy_success, advancedRestrictionTitle, devicePoliciesTitle);
                            report.setMessage(KpuController.buildMessage(message, 0, null));
                        } else if (res == -3) {
                            KnoxPolicyController.setDualSimState(false);

                            report.setReportStatus(1);
                            report.setPolicyStatus(true);

                            String message = resources.getString(R.string.policy_not_support, advancedRestrictionTitle, devicePoliciesTitle);
                            report.setMessage(KpuController.buildMessage(message, 14001, null));
                        } else {
                            KnoxPolicyController.setDualSimState(true);
                            report.setReportStatus(2);
                            policyStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                            String message = resources.getString(R.string.policy_failure, advancedRestrictionTitle, devicePoliciesTitle);
                            report.setMessage(KpuController.buildMessage(message, 0, KnoxPolicyController.errorMessages.get(res)));
                        }
                    }
                }
                else {
                    AppLogger.debug(TAG , "@allowDualSim - device does not support 2nd SIM");
                    if (DeviceVersion.getApiLevel() < Build.VERSION_CODES.S) {
                        KnoxPolicyController.setDualSimState(false);
                    }
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.device_not_support_dual_sim);
                    report.setMessage(KpuController.buildMessage(message, 0, null));

                }
                break;
            case IDLE:
                AppLogger.debug(TAG , "@allowDualSim - do nothing");
                // IDLE copies the earlier report. The null check below keeps a missing one from
                // being stored.
                report = policyReport.getKeyReport("doAdvancedRestrictionsDualSim");
                break;
        }

        if (report != null) {
            policyReport.setKeyReport("doAdvancedRestrictionsDualSim", report);
        }
    }

    /**
     * Runs in every target mode under remoteControlKey, so registerPolicyKeys must have set that
     * key first. APPLY sends isAllowRC and REVOKE sends true. There is no not-supported branch, so
     * any non-zero status marks the key with status 2 and fails the run.
     */
    public final void applyRemoteControlPolicy() {
        KPUConstants.OPERATION operation = operations.get(remoteControlKey);
        KeyReport report = new KeyReport();
        Resources resources = KPUApplication.getAppContext().getResources();
        String advancedRestrictionTitle = ReportManager.getInstance().getTitleForApiKey(remoteControlKey);
        String devicePoliciesTitle;
        // The message names device policies for DO_POLICY and WPCOD_POLICY and profile policies
        // for any other mode, such as PO_POLICY.
        if (policyTargetMode == KPUConstants.POLICY_TARGET_MODE.DO_POLICY || policyTargetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
            devicePoliciesTitle = resources.getString(R.string.device_policies_title);
        }
        else {
            devicePoliciesTitle = resources.getString(R.string.profile_policies_title);
        }
        switch (operation) {
            case APPLY:
                AppLogger.debug(TAG, "@allowRCControl --applying");
                boolean allowRcControl = currentPolicy.isAllowRC();
                int status = policyController.setRemoteControl(allowRcControl);
                if (status == 0) {
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.policy_success, advancedRestrictionTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 0, null));
                } else {
                    AppLogger.debug(TAG, "@allowRCControl --failed");
                    report.setReportStatus(2);
                    policyStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                    String message = resources.getString(R.string.policy_failure, advancedRestrictionTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 0, KnoxPolicyController.errorMessages.get(status)));
                }
                break;
            case REVOKE:
                AppLogger.debug(TAG, "@allowRCControl - revoking --");
                int res = policyController.setRemoteControl(true);
                AppLogger.debug(TAG, "Revoke Status -> " + res);
                if (res == 0) {
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.policy_success, advancedRestrictionTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 0, null));
                } else {
                    report.setReportStatus(2);
                    policyStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                    String message = resources.getString(R.string.policy_failure, advancedRestrictionTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 0, KnoxPolicyController.errorMessages.get(res)));
                }
                break;
            case IDLE:
                AppLogger.debug(TAG, "@allowRCControl  -- Do Nothing");
                report = policyReport.getKeyReport(remoteControlKey);
                break;
        }
        policyReport.setKeyReport(remoteControlKey, report);
    }

    /**
     * Every APPLY and REVOKE starts with status 1 and policy status true, which are lowered only
     * on failure. Below API level S no controller call is made, and the message is the bare
     * literal "Policy Not supported". needsApply looks for that exact string to retry after an
     * upgrade, so the two must stay identical. Messages here are plain resource strings, not
     * passed through buildMessage as the other setters do.
     */
    public final void applyWipsConfigPolicy() {
        KPUConstants.OPERATION operation = operations.get("doAdvancedRestrictionWIPS");
        String advancedRestrictionTitle = ReportManager.getInstance().getTitleForApiKey("doAdvancedRestrictionWIPS");
        KeyReport report = new KeyReport();
        Resources resources = KPUApplication.getAppContext().getResources();
        String devicePoliciesTitle = resources.getString(R.string.device_policies_title);
        String message;
        switch (operation) {
            case APPLY:
                AppLogger.debug(TAG, "@applyWIPSConfig -- Applying");
                report.setPolicyStatus(true);
                report.setReportStatus(1);
                if (DeviceVersion.getApiLevel() >= Build.VERSION_CODES.S) {
                    int status;
                    WIPSConfigItem wipsItem = currentPolicy.getWIPSConfigItem();
                    // Clears the config when both enforcement and advanced protection are null or
                    // OFF. For example, enforcement OFF with protection null clears. Enforcement
                    // OFF with protection at any other value calls setWipsConfig with both values
                    // as they are, including a null.
                    if ((wipsItem.getWIPSEnforcement() == null
                            || wipsItem.getWIPSEnforcement() == WIPSConfigItem.OPERATION.OFF)
                            && (wipsItem.getWIPSAdvProtection() == null
                            || wipsItem.getWIPSAdvProtection() == WIPSConfigItem.OPERATION.OFF)) {
                        status = policyController.clearWipsConfig();
                    } else {
                        status = policyController.setWipsConfig(wipsItem.getWIPSEnforcement(), wipsItem.getWIPSAdvProtection());
                    }
                    if (status == 0) {
                        message = resources.getString(R.string.policy_success, advancedRestrictionTitle, devicePoliciesTitle);
                    } else if (status == -3) {
                        AppLogger.debug(TAG, "@applyWIPSConfig - API not supported by current Knox sdk version");
                        message = resources.getString(R.string.policy_not_support, advancedRestrictionTitle, devicePoliciesTitle);
                    } else {
                        // Failure is the only path that lowers the starting statuses, to status 2
                        // and policy status false.
                        policyStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        report.setReportStatus(2);
                        report.setPolicyStatus(false);
                        message = resources.getString(R.string.policy_failure, advancedRestrictionTitle, devicePoliciesTitle);
                    }
                    report.setMessage(message);
                } else {
                    AppLogger.debug(TAG, "@applyWIPSConfig - API not supported by current Knox sdk version");
                    message = "Policy Not supported";
                    report.setMessage(message);

                }
                break;
            case REVOKE:
                AppLogger.debug(TAG, "@applyWIPSConfig - revoking...");
                report.setPolicyStatus(true);
                report.setReportStatus(1);
                if (DeviceVersion.getApiLevel() >= Build.VERSION_CODES.S) {
                    // Revoke always clears without reading currentPolicy, so it works when there
                    // is no current policy.
                    int status = policyController.clearWipsConfig();
                    if (status == 0) {
                        message = resources.getString(R.string.policy_success, advancedRestrictionTitle, devicePoliciesTitle);
                    } else if (status == -3) {
                        AppLogger.debug(TAG, "@applyWIPSConfig - API not supported by current Knox sdk version");
                        message = resources.getString(R.string.policy_not_support, advancedRestrictionTitle, devicePoliciesTitle);
                    } else {
                        policyStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        report.setReportStatus(2);
                        report.setPolicyStatus(false);
                        message = resources.getString(R.string.policy_failure, advancedRestrictionTitle, devicePoliciesTitle);
                    }
                    report.setMessage(message);
                } else {
                    AppLogger.debug(TAG, "@applyWIPSConfig - API not supported by current Knox sdk version");
                    message = "Policy Not supported";
                    report.setMessage(message);
                }
                break;
            case IDLE:
                AppLogger.debug(TAG, "@applyWIPSConfig - do nothing");
                // IDLE keeps the stored report, which may hold the "Policy Not supported" literal
                // that needsApply checks for on later runs.
                report = policyReport.getKeyReport("doAdvancedRestrictionWIPS");
                break;
        }
        if (report != null) {
            policyReport.setKeyReport("doAdvancedRestrictionWIPS", report);
        }
    }

    /**
     * Counts the maximum number of active subscriptions the device can hold, not the cards
     * inserted. A device with room for two subscriptions therefore returns true with a single card
     * present. When no SubscriptionManager is returned, the count stays 0 and the result is false.
     */
    public static boolean isDualSimSupported() {

        int numberOfSims = 0;
        SubscriptionManager localsubscriptionmanager =
                (SubscriptionManager) KPUApplication.getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (localsubscriptionmanager != null)
            numberOfSims = localsubscriptionmanager.getActiveSubscriptionInfoCountMax();
        return numberOfSims > 1;
    }

    /**
     * Sends the connection type to the controller as its enum ordinal, so the declaration order of
     * USB_CONNECTION_TYPE decides the integer applied. Reordering that enum would change what
     * reaches the device. -3 is non-failing as in the other setters. Failure code -43 gets its own
     * invalid-mode text in place of the error-map text.
     */
    public final void applyUsbConnectionTypePolicy() {
        KPUConstants.OPERATION operation = operations.get("doRestrictionUsbConnectionType");
        KeyReport report = new KeyReport();
        Resources resources = KPUApplication.getAppContext().getResources();
        String usbConnectionTypeTitle = ReportManager.getInstance().getTitleForApiKey("doRestrictionUsbConnectionType");
        String devicePoliciesTitle = resources.getString(R.string.device_policies_title);
        switch (operation) {
            case APPLY:
                AppLogger.debug(TAG, "@setUsbConnectionType - applying...");
                AdvancedRestrictionPolicy.USB_CONNECTION_TYPE connectionType = currentPolicy.getUsbConnectionType();
                // ordinal() is the constant's position in the enum, starting at 0, and that
                // position is the value the controller receives.
                int res = policyController.setUsbConnectionType(connectionType.ordinal());

                if (res == 0) {
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.policy_success, usbConnectionTypeTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 0, null));
                }
                else if (res == -3) {
                    AppLogger.debug(TAG , "@setUsbConnectionType - API not support by this device");
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.policy_not_support, usbConnectionTypeTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 14001, null));
                }
                else {
                    AppLogger.debug(TAG , "@setUsbConnectionType - failed");
                    report.setReportStatus(2);
                    policyStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    String errorMessage;
                    // Only the error detail differs for -43. Status 2 and POLICY_FAILURE are set
                    // just as for any other failure code.
                    if (res == -43) {
                        errorMessage = resources.getString(R.string.error_invalid_mode_type);
                    }
                    else {
                        errorMessage = KnoxPolicyController.errorMessages.get(res);
                    }
                    String message = resources.getString(R.string.policy_failure, usbConnectionTypeTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 0, errorMessage));
                }
                break;
            case REVOKE:
                AppLogger.debug(TAG, "@setUsbConnectionType - revoking...");
                // Revoke sends the ordinal of DEFAULT and does not read currentPolicy.
                res = policyController.setUsbConnectionType(AdvancedRestrictionPolicy.USB_CONNECTION_TYPE.DEFAULT.ordinal());

                AppLogger.debug(TAG, "Revoke status -> " + res);
                if (res == 0) {
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.policy_success, usbConnectionTypeTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 0, null));
                }
                else if (res == -3) {
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);

                    String message = resources.getString(R.string.policy_not_support, usbConnectionTypeTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 14001, null));
                }
                else {
                    report.setReportStatus(2);
                    policyStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    String message = resources.getString(R.string.policy_failure, usbConnectionTypeTitle, devicePoliciesTitle);
                    report.setMessage(KpuController.buildMessage(message, 0, KnoxPolicyController.errorMessages.get(res) ));
                }
                break;
            case IDLE:
                AppLogger.debug(TAG, "@setUsbConnectionType - do nothing...");
                // IDLE keeps the report from an earlier run, which is stored again under the same
                // key below.
                report = policyReport.getKeyReport("doRestrictionUsbConnectionType");
                break;
        }
        policyReport.setKeyReport("doRestrictionUsbConnectionType", report);
    }

}
