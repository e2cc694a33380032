/*
 * Applies DeX device and customization policy from an owner policy and records each key's outcome
 * in categoryReport. applyValues pulls a BribeRex and its DexCustomizationProfile out of the
 * current and other policies, then calls generateDecisionMapping twice: first for the BribeRex
 * pair, then, after apiList is replaced with the profile keys, for the profile pair.
 * isApplyRequired can add extra decisions: APPLY for settings config items, REVOKE for stabilizer
 * mode. applyPolicy checks DeX support and permission, runs the four device keys through
 * dexMdmUtils, and hands the profile keys to two ApplicationPolicyExtApplier passes. It then saves
 * the report with the combined status; it reads the decisionMap entries and bribeRex prepared by
 * applyValues, so applyValues must run first.
 */
package briberex;

import android.content.Context;
import android.text.TextUtils;

import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexCustomizationProfile;
import com.samsung.android.knox.kpu.agent.policy.model.dex.BribeRex;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy2.BasePolicyApplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BribeRexApplier extends BasePolicyApplier {
    /**
     * BribeRex of the current policy, or null when it holds none. The APPLY branches in
     * applyPolicy dereference it.
     */
    public BribeRex bribeRex;
    /**
     * BribeRex of the other policy; paired with bribeRex in generateDecisionMapping and in the
     * second ext applier pass.
     */
    public BribeRex otherBribeRex;
    /**
     * Profile taken from bribeRex. Its isPolicyEnabled decides whether doDexIsCustomized gets a
     * normal or a revoke report.
     */
    public DexCustomizationProfile dexCustomProfile;
    public DexCustomizationProfile otherDexCustomProfile;
    /**
     * Created lazily with the current targetMode by isApplyRequired or applyPolicy, whichever runs
     * first.
     */
    public BribeRexMdmUtils dexMdmUtils;
    /**
     * Set to 11000 before the ext applier passes, then overwritten by each pass's errorCode; used
     * as the code of a doDexIsCustomized failure.
     */
    public int errorCode;
    /**
     * Collects the result messages of both ext applier passes and becomes the message reported for
     * doDexIsCustomized.
     */
    public String statusMessages = "";

    /**
     * The KNOX_DEX permission added here is what checkOwnerPermissions in applyPolicy verifies
     * before any key is applied.
     */
    public BribeRexApplier() {
        categoryName = "DEX_CATEGORY";
        initializeReport();
        ownerPermissions.add("com.samsung.android.knox.permission.KNOX_DEX");
    }

    /**
     * Maps a result code through BribeRexMdmUtils.errorCodes; a code with no entry gives 21000.
     */
    public static Integer lookupErrorCode(int code) {
        Integer mappedCode = BribeRexMdmUtils.errorCodes.get(code);
        return mappedCode != null ? mappedCode : 21000;
    }

    @Override
    public final boolean isApplyRequired() {
        // Starts from the base decision; the checks below can only switch it to true, never back
        // to false.
        boolean required = super.isApplyRequired();
        String[] keys = new String[1];
        boolean revertStabilizerMode = false;
        keys[0] = "profileDexSettingsConfigItems";
        for (String key : keys) {
            if ("profileDexSettingsConfigItems".equals(key)) {
                // Retries an IDLE settings-config key on API level 32 or higher when the last
                // report said "Policy Not supported". For example, a key skipped as unsupported on
                // an older level is re-applied once the level reaches 32.
                if (decisionMap.get(key) == KPUConstants.OPERATION.IDLE && EnterpriseDeviceManager.getAPILevel() >= 32) {
                    KeyReport keyReport = this.categoryReport.getKeyReport(key);
                    if (keyReport != null && "Policy Not supported".equals(keyReport.getMessage())) {
                        KpuLog.logInfo("BribeRexApplier", "Applying policy for deep settings from previous not supported", true);
                        decisionMap.put(key, KPUConstants.OPERATION.APPLY);
                        required = true;
                    }
                }
            }
        }
        // Created here as well so the applier is ready even when applyPolicy has not run yet.
        if (this.dexMdmUtils == null) {
            this.dexMdmUtils = new BribeRexMdmUtils(this.targetMode);
        }
        // The stabilizer mode has to be revoked once unless the revert has already been recorded
        if (KnoxUtils.hasRestrictedSalesCode() && KnoxUtils.isApiLevelAtLeast(36)) {
            // The flag lives in device-protected storage, so it can be read before the user
            // unlocks. It defaults to false, so a device with no recorded revert is scheduled for
            // one.
            if (!Boolean.valueOf(DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("DEX_STABILIZER_MODE_REVERT", Context.MODE_PRIVATE).getBoolean("DEX_STABILIZER_MODE_REVERT", false)).booleanValue()) {
                KpuLog.logDebug("BribeRexApplier", "@isPreconditionRevertDexStabilizerMode", true);
                revertStabilizerMode = true;
            }
        }
        // The REVOKE entry is added after the base decisions, and the result is true even if
        // nothing else needs applying.
        if (revertStabilizerMode) {
            decisionMap.put("ProfileDeXSettingsStabilizerMode", KPUConstants.OPERATION.REVOKE);
            return true;
        }
        return required;
    }

    @Override
    public final void setTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
        super.setTargetMode(mode);
        // All 22 keys the applier owns: four device keys followed by 18 customization profile
        // keys.
        this.deviceKeys = new String[]{"doDexAllowConnection", "doDexEnforceEthernet", "doDexEnforcevMAC", "doDexDisablePackages", "profileDexSetTimeout", "profileDexHomeAlignment", "profileDexAllowTimeout", "profileDexMouseCursor", "profileDexHideAppsInDrawer", "profileDexSkipOverscan", "profileDexPanelButtons", "profileDexSkipWelcome", "profileDexHdmiAutoStart", "profileDexLoadingLogo", "profileDexWallpaper", "profileDexUrlShortcuts", "profileDexAppShortcuts", "profileDexAutoLaunchAppList", "profileDexFileCopy", "profileDexSettingsConfigItems", "ProfileDeXSettingsStabilizerMode", "profileDeXOpenLimitNumber"};
        List list = this.apiList;
        String[] keys = new String[3];
        keys[0] = "doDexAllowConnection";
        keys[1] = "doDexEnforceEthernet";
        keys[2] = "doDexEnforcevMAC";
        // Adds the four device keys to apiList; applyValues later clears it and fills it with the
        // profile keys before mapping the profile pair.
        Collections.addAll(list, keys);
        String[] disableKeys = new String[1];
        disableKeys[0] = "doDexDisablePackages";
        Collections.addAll(list, disableKeys);
    }

    @Override
    public final void applyValues(Object policy, Object otherPolicy) {
        KpuLog.logInfo("BribeRexApplier", "@setPolicyData", false);
        // Both are reset so that a policy from an earlier call cannot carry over when the new
        // input holds no BribeRex.
        this.bribeRex = null;
        this.otherBribeRex = null;
        if (policy instanceof BribeRex) {
            this.bribeRex = (BribeRex) policy;
            this.dexCustomProfile = this.bribeRex.getDexCustomProfile();
        }
        if (otherPolicy instanceof BribeRex) {
            this.otherBribeRex = (BribeRex) otherPolicy;
            this.otherDexCustomProfile = this.otherBribeRex.getDexCustomProfile();
        }
        // When policy is non-null it must be a BaseOwnerPolicy, or the cast throws. Its
        // getBribeRex() result replaces anything set by the instanceof branch above.
        if (policy != null) {
            this.bribeRex = ((BaseOwnerPolicy) policy).getBribeRex();
            if (this.bribeRex != null) {
                this.dexCustomProfile = this.bribeRex.getDexCustomProfile();
            }
        }
        if (otherPolicy != null) {
            this.otherBribeRex = ((BaseOwnerPolicy) otherPolicy).getBribeRex();
            if (this.otherBribeRex != null) {
                this.otherDexCustomProfile = this.otherBribeRex.getDexCustomProfile();
            }
        }
        // At this point apiList holds the device keys, so this mapping covers the BribeRex
        // settings.
        generateDecisionMapping(this.bribeRex, this.otherBribeRex, this.categoryReport);
        List list = this.apiList;
        // Clearing is what limits the second mapping to the 18 profile keys. The applyPolicy scan
        // for customization also walks this list afterwards.
        list.clear();
        Collections.addAll(list, new String[]{"profileDexSetTimeout", "profileDexHomeAlignment", "profileDexAllowTimeout", "profileDexMouseCursor", "profileDexHideAppsInDrawer", "profileDexSkipOverscan", "profileDexPanelButtons", "profileDexSkipWelcome", "profileDexHdmiAutoStart", "profileDexLoadingLogo", "profileDexWallpaper", "profileDexUrlShortcuts", "profileDexAppShortcuts", "profileDexAutoLaunchAppList", "profileDexFileCopy", "profileDexSettingsConfigItems", "ProfileDeXSettingsStabilizerMode", "profileDeXOpenLimitNumber"});
        generateDecisionMapping(this.dexCustomProfile, this.otherDexCustomProfile, this.categoryReport);
        // Drops a doDexPolicies entry left by an earlier unsupported or permission-denied run, and
        // saves the report straight away so it is gone.
        if (this.categoryReport.getKeyReport("doDexPolicies") != null) {
            this.categoryReport.removeKeyFromReport("doDexPolicies");
            ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
        }
        KpuLog.logInfo("BribeRexApplier", "@setPolicyData - set", false);
    }

    /**
     * Builds the message from buildSuccessMessage(value, key) and the reason text for code. The
     * detail is appended after a space only when it is non-empty, so null or "" gives the reason
     * alone.
     */
    public final String formatStatusMessage(String key, int code, String detail, Object value) {
        String message;
        String buildSuccessMessage = buildSuccessMessage(value, key);
        String unsupportedReason = getUnsupportedReason(code);
        if (TextUtils.isEmpty(detail)) {
            message = unsupportedReason;
        } else {
            message = unsupportedReason + " " + detail;
        }
        return KnoxUtils.formatMessage(buildSuccessMessage, code, message);
    }

    public void applyPolicy() {
        boolean supported;
        KPUConstants.KPU_STATUS newStatus;
        boolean policyEnabled;
        int failureCode;
        String method = "apply";
        KpuLog.infoFormatted("BribeRexApplier", method, "");
        try {
            // Any exception while reading the floating feature is logged and treated as "not
            // supported".
            supported = SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_COMMON_SUPPORT_KNOX_DESKTOP");
        } catch (Exception e) {
            KpuLog.error("BribeRexApplier", e.getMessage());
            supported = false;
        }
        // Without DeX support no key is applied. Only doDexPolicies is reported, with code 90010
        // and cf_on or cf_off depending on whether bribeRex exists and is enabled; the report is
        // saved before returning.
        if (!supported) {
            KpuLog.debugFormatted("BribeRexApplier", method, "device does not support dex");
            String notSupportedMessage = this.resources.getString(R.string.device_not_support, "DeX");
            BribeRex bribeRex = this.bribeRex;
            if (bribeRex == null || !bribeRex.isPolicyEnabled()) {
                policyEnabled = false;
            } else {
                policyEnabled = true;
            }
            reportUnsupportedValue("doDexPolicies", 90010, notSupportedMessage, policyEnabled ? "cf_on" : "cf_off");
            ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
            return;
        }
        // A missing KNOX_DEX permission returns before any key is applied and before the final
        // report save below.
        if (!checkOwnerPermissions()) {
            reportPermissionDenied("doDexPolicies", "com.samsung.android.knox.permission.KNOX_DEX");
            return;
        } else {
            if (this.dexMdmUtils == null) {
                this.dexMdmUtils = new BribeRexMdmUtils(this.targetMode);
            }
            // Switching on a null enum throws NullPointerException, so decisionMap must hold an
            // entry for each of the four device keys. APPLY also requires a non-null bribeRex.
            KPUConstants.OPERATION connectionOperation = (KPUConstants.OPERATION) decisionMap.get("doDexAllowConnection");
            KnoxUtils.logOperation("BribeRexApplier", "setDexDisabled", connectionOperation);
            switch (connectionOperation) {
                case IDLE:
                    refreshKeyReport("doDexAllowConnection");
                    break;
                case APPLY:
                    // The policy states "connection enabled" but the call takes "disabled", so the
                    // flag is inverted here and inverted back for the reported value.
                    boolean disable = !this.bribeRex.isDexConnectionEnabled();
                    if (!this.dexMdmUtils.setDexDisabled(disable)) {
                        KpuLog.infoAndWrite("BribeRexApplier", "setDexDisabled", "failed");
                        reportFailureWithValue("doDexAllowConnection", 23000, null, !disable);
                        break;
                    } else {
                        reportSuccess("doDexAllowConnection", null, !disable);
                        break;
                    }
                case REVOKE:
                    // Revoking means turning DeX connections back on.
                    if (!this.dexMdmUtils.setDexDisabled(false)) {
                        reportRevokeFailure("doDexAllowConnection", 23000, null);
                        break;
                    } else {
                        reportRevokeSuccess("doDexAllowConnection", null);
                        break;
                    }
            }
            KPUConstants.OPERATION ethernetOperation = (KPUConstants.OPERATION) decisionMap.get("doDexEnforceEthernet");
            KnoxUtils.logOperation("BribeRexApplier", "enforceEthernetOnly", ethernetOperation);
            switch (ethernetOperation) {
                case IDLE:
                    refreshKeyReport("doDexEnforceEthernet");
                    break;
                case APPLY:
                    boolean isEnforceEthernet = this.bribeRex.isEnforceEthernet();
                    if (!this.dexMdmUtils.enforceEthernetOnly(isEnforceEthernet)) {
                        KpuLog.infoAndWrite("BribeRexApplier", "enforceEthernetOnly", "failed");
                        reportFailureWithValue("doDexEnforceEthernet", 23000, null, isEnforceEthernet);
                        break;
                    } else {
                        reportSuccess("doDexEnforceEthernet", null, isEnforceEthernet);
                        break;
                    }
                case REVOKE:
                    // Revoking turns ethernet-only enforcement off.
                    if (!this.dexMdmUtils.enforceEthernetOnly(false)) {
                        reportRevokeFailure("doDexEnforceEthernet", 23000, null);
                        break;
                    } else {
                        reportRevokeSuccess("doDexEnforceEthernet", null);
                        break;
                    }
            }
            KPUConstants.OPERATION vMacOperation = (KPUConstants.OPERATION) decisionMap.get("doDexEnforcevMAC");
            KnoxUtils.logOperation("BribeRexApplier", "enforceVirtualMacAddress", vMacOperation);
            switch (vMacOperation) {
                case IDLE:
                    refreshKeyReport("doDexEnforcevMAC");
                    break;
                case APPLY:
                    boolean isEnforceVMac = this.bribeRex.isEnforceVMac();
                    if (!this.dexMdmUtils.setEnforceVirtualMacAddress(isEnforceVMac)) {
                        KpuLog.infoAndWrite("BribeRexApplier", "enforceVirtualMacAddress", "failed");
                        reportFailureWithValue("doDexEnforcevMAC", 23000, null, isEnforceVMac);
                        break;
                    } else {
                        reportSuccess("doDexEnforcevMAC", null, isEnforceVMac);
                        break;
                    }
                case REVOKE:
                    // Revoking turns virtual MAC enforcement off.
                    if (!this.dexMdmUtils.setEnforceVirtualMacAddress(false)) {
                        reportRevokeFailure("doDexEnforcevMAC", 23000, null);
                        break;
                    } else {
                        reportRevokeSuccess("doDexEnforcevMAC", null);
                        break;
                    }
            }
            KPUConstants.OPERATION packagesOperation = (KPUConstants.OPERATION) decisionMap.get("doDexDisablePackages");
            KnoxUtils.logOperation("BribeRexApplier", "addPackageToDisableList", packagesOperation);
            switch (packagesOperation) {
                case IDLE:
                    refreshKeyReport("doDexDisablePackages");
                    break;
                case APPLY:
                    // The list is cleared first so it ends up holding exactly the policy's
                    // packages rather than adding them to earlier ones.
                    this.dexMdmUtils.clearPackagesFromDisableList();
                    // A null or empty package string counts as success, reported as zero disabled
                    // applications.
                    if (this.bribeRex.getDisablePackagesList() == null || this.bribeRex.getDisablePackagesList().isEmpty()) {
                        KpuLog.infoAndWrite("BribeRexApplier", "addPackageToDisableList", "empty");
                        reportSuccess("doDexDisablePackages", this.resources.getString(R.string.number_of_applications_disabled_for_dex, new Object[]{Integer.valueOf(0)}), "");
                        break;
                    } else {
                        ArrayList packageList = KnoxUtils.splitToArrayList(this.bribeRex.getDisablePackagesList());
                        StringBuilder errorBuilder = new StringBuilder();
                        // The string was non-empty but splitting yielded no names; this is
                        // reported as failure 22000.
                        if (packageList.isEmpty()) {
                            KpuLog.infoAndWrite("BribeRexApplier", "addPackageToDisableList", "empty list");
                            reportFailureWithValue("doDexDisablePackages", 22000, this.resources.getString(R.string.error_dex_fail_disable_applications), "");
                            break;
                        } else {
                            StringBuilder invalidBuilder = new StringBuilder();
                            Iterator checkIterator = packageList.iterator();
                            // All names are validated before any is added. A single invalid name
                            // means no package is disabled, and every invalid name is listed.
                            boolean allValid = true;
                            String separator = "";
                            while (checkIterator.hasNext()) {
                                String packageName = (String) checkIterator.next();
                                if (!KnoxUtils.isValidPackageName(packageName)) {
                                    // Separator is empty before the first invalid name, so the
                                    // list reads "a, b" with no leading comma.
                                    invalidBuilder.append(separator);
                                    invalidBuilder.append(packageName);
                                    separator = ", ";
                                    allValid = false;
                                }
                            }
                            if (allValid) {
                                Iterator disableIterator = packageList.iterator();
                                while (disableIterator.hasNext()) {
                                    String packageName = (String) disableIterator.next();
                                    int result;
                                    try {
                                        KpuLog.logInfo("BribeRexMDMUtils", "@addPackageToDisableList - " + packageName, false);
                                        // Any non-zero result is a failure. An exception is
                                        // recorded as result 1, which selects entry 1 of
                                        // policyResultNames.
                                        result = this.dexMdmUtils.dexManager.addPackageToDisableList(packageName);
                                        KpuLog.logInfo("BribeRexMDMUtils", "@addPackageToDisableList result = " + result, false);
                                    } catch (Throwable e) {
                                        androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@addPackageToDisableList - exception : "), "BribeRexMDMUtils");
                                        result = 1;
                                    }
                                    // Each failing package adds the generic failure text plus a
                                    // line naming the package and the policyResultNames entry for
                                    // its result.
                                    if (result != 0) {
                                        errorBuilder.append(this.resources.getString(R.string.error_dex_fail_disable_applications));
                                        errorBuilder.append(this.resources.getString(R.string.package_error_report_message, new Object[]{packageName, BribeRexMdmUtils.policyResultNames.get(Integer.valueOf(result))}));
                                    }
                                }
                                // 23000 is used only if some package failed; otherwise
                                // errorBuilder stays empty and the branch below reports success.
                                failureCode = 23000;
                            } else {
                                errorBuilder.append(this.resources.getString(R.string.error_invalid_pkg_name));
                                errorBuilder.append(this.resources.getString(R.string.error_invalid_pkg_name_list, new Object[]{invalidBuilder.toString()}));
                                failureCode = 31001;
                            }
                            String errorMessage = errorBuilder.toString();
                            // For example, three valid packages that all return 0 report a count
                            // of 3 and the value "[a, b, c]" from ArrayList.toString.
                            if (errorMessage.isEmpty()) {
                                reportSuccess("doDexDisablePackages", this.resources.getString(R.string.number_of_applications_disabled_for_dex, new Object[]{Integer.valueOf(packageList.size())}), packageList.toString());
                            } else {
                                reportFailureWithValue("doDexDisablePackages", failureCode, errorMessage, packageList.toString());
                            }
                            break;
                        }
                    }
                case REVOKE:
                    // Revoke clears the list and always reports success; no result from the clear
                    // is checked.
                    this.dexMdmUtils.clearPackagesFromDisableList();
                    reportRevokeSuccess("doDexDisablePackages", null);
                    break;
            }
            boolean hasCustomization;
            // apiList now holds the profile keys from applyValues. Any key not marked SKIP,
            // including IDLE, counts as customization.
            Iterator keyIterator = this.apiList.iterator();
            while (true) {
                if (!keyIterator.hasNext()) {
                    hasCustomization = false;
                    break;
                } else if (decisionMap.get((String) keyIterator.next()) != KPUConstants.OPERATION.SKIP) {
                    hasCustomization = true;
                    break;
                }
            }
            if (hasCustomization) {
                if (BasePolicyApplier.checkPermissionGranted("com.samsung.android.knox.permission.KNOX_CUSTOM_DEX")) {
                    // A starting code that each pass below overwrites.
                    this.errorCode = 11000;
                    // The first pass gets only the profile pair. The second pass also receives the
                    // BribeRex pair, and it starts from the status the first pass left.
                    ApplicationPolicyExtApplier applicationPolicyExtApplier = new ApplicationPolicyExtApplier(decisionMap, this.status, this.categoryReport, this.targetMode, this.dexMdmUtils, this.dexCustomProfile, this.otherDexCustomProfile);
                    applicationPolicyExtApplier.applyPolicy();
                    this.statusMessages += applicationPolicyExtApplier.getResultMessage();
                    // A failure sticks. A passing run keeps the earlier status, so POLICY_FAILURE
                    // from the first pass survives a successful second pass.
                    if (applicationPolicyExtApplier.status == KPUConstants.KPU_STATUS.POLICY_FAILURE) {
                        newStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    } else {
                        newStatus = this.status;
                    }
                    this.status = newStatus;
                    // errorCode ends up as the last pass's value, whether or not that pass failed.
                    this.errorCode = applicationPolicyExtApplier.errorCode;
                    applicationPolicyExtApplier = new ApplicationPolicyExtApplier(decisionMap, this.status, this.categoryReport, this.targetMode, this.dexMdmUtils, this.bribeRex, this.otherBribeRex, this.dexCustomProfile, this.otherDexCustomProfile);
                    applicationPolicyExtApplier.applyPolicy();
                    this.statusMessages += applicationPolicyExtApplier.getResultMessage();
                    if (applicationPolicyExtApplier.status == KPUConstants.KPU_STATUS.POLICY_FAILURE) {
                        newStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    } else {
                        newStatus = this.status;
                    }
                    this.status = newStatus;
                    this.errorCode = applicationPolicyExtApplier.errorCode;
                    // doDexIsCustomized is reported with the value masked as "****". An enabled
                    // profile gets a normal success or failure; otherwise the revoke variant is
                    // used. Any other status reports nothing.
                    if (this.status == KPUConstants.KPU_STATUS.SUCCESS) {
                        if (this.dexCustomProfile != null && this.dexCustomProfile.isPolicyEnabled()) {
                            policyEnabled = true;
                        } else {
                            policyEnabled = false;
                        }
                        if (policyEnabled) {
                            reportSuccess("doDexIsCustomized", this.statusMessages, "****");
                        } else {
                            reportRevokeSuccess("doDexIsCustomized", null);
                        }
                    } else if (this.status == KPUConstants.KPU_STATUS.POLICY_FAILURE) {
                        if (this.dexCustomProfile != null && this.dexCustomProfile.isPolicyEnabled()) {
                            policyEnabled = true;
                        } else {
                            policyEnabled = false;
                        }
                        if (policyEnabled) {
                            reportFailureWithValue("doDexIsCustomized", this.errorCode, this.statusMessages, "****");
                        } else {
                            reportRevokeFailure("doDexIsCustomized", this.errorCode, null);
                        }
                    }
                } else {
                    // Without KNOX_CUSTOM_DEX the profile keys are not applied. The device keys
                    // above keep their results, and the report is still saved below.
                    reportPermissionDenied("doDexPolicies", "com.samsung.android.knox.permission.KNOX_CUSTOM_DEX");
                }
            }
        }
        ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
    }
}
