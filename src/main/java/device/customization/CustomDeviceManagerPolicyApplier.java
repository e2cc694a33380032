/*
 * Applies the device customization settings held in a policy and reports each outcome. applyPolicy
 * handles each setting in a fixed order: battery protection, the two keyboard options as one
 * combined mode, the keyboard toolbar, quick panel items, quick panel editing, audio volumes and
 * lock screen shortcuts. For each setting it reads an IDLE, APPLY or REVOKE decision from the
 * shared decisionMap, calls mdmUtils or its SystemManager, and turns the result code into a
 * success, failure, unsupported or revoke report, adding text to statusLog where needed.
 * isApplyRequired can switch the toolbar decision from IDLE to APPLY in that same map, so it must
 * run before applyPolicy for that change to take effect.
 */
package device.customization;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.text.TextUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.AudioVolume;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceCustomizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceSettingsConfigItem;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants.OPERATION;
import com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every field it touches, including decisionMap, policy, previousPolicy, mdmUtils, resources and
 * statusLog, is inherited from DeviceCustomizationPolicyApplier, and the report helpers used here
 * come from that base too.
 */
public final class CustomDeviceManagerPolicyApplier extends DeviceCustomizationPolicyApplier {

    /**
     * Only stores the collaborators. decisionMap is kept by reference, not copied, so later
     * changes to it here are seen by the caller. previousPolicy is checked for null in the APPLY
     * paths that read it, so an applier can be built without one.
     */
    public CustomDeviceManagerPolicyApplier(
            HashMap<String, OPERATION> decisionMap,
            CategoryReport categoryReport,
            DeviceCustomizationPolicyMDMUtils mdmUtils,
            DeviceCustomizationPolicy policy,
            DeviceCustomizationPolicy previousPolicy,
            POLICY_TARGET_MODE targetMode) {
        this.decisionMap = decisionMap;
        this.categoryReport = categoryReport;
        this.mdmUtils = mdmUtils;
        this.policy = policy;
        this.previousPolicy = previousPolicy;
        this.targetMode = targetMode;
    }

    /**
     * Returns true only when the stream type is not NA and the level is non-empty text that parses
     * to an integer of zero or more. For example, RINGER with "7" passes, while "-1", "abc" and
     * "3.5" all fail. No upper bound is checked here; applyPolicy also counts a -38 from the later
     * set call as invalid input.
     */
    public static boolean isAudioVolumeValid(
            AudioVolume.AUDIO_STREAM_TYPE streamType, String volumeLevel) {
        KpuLog.debugAndWrite(
                "CustomDeviceManagerPolicyApplier",
                "isAudioVolumeValidInput",
                "steamType : " + streamType + " level : " + volumeLevel);
        // The && chain parses only after the emptiness check. The catch turns the
        // NumberFormatException from Integer.valueOf into false instead of letting it escape.
        try {
            return streamType != AudioVolume.AUDIO_STREAM_TYPE.NA
                    && !TextUtils.isEmpty(volumeLevel)
                    && Integer.valueOf(volumeLevel).intValue() >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reconsiders only the toolbar key: it returns true just when it promotes that key's decision
     * in the shared map from IDLE to APPLY.
     */
    @Override // DeviceCustomizationPolicyApplier
    public final boolean isApplyRequired() {
        boolean isApplyRequired = false;
        // isNotSupported comes from the base class. A missing key makes get return null, which is
        // not IDLE, so nothing is promoted.
        if (this.decisionMap.get("profileDeviceKeyboardToolbar") == OPERATION.IDLE
                && isNotSupported("profileDeviceKeyboardToolbar")) {
            // The toolbar calls used in applyPolicy are gated at API level 30, so the same
            // threshold decides whether an earlier not-supported result can now be applied.
            int apiLevel = EnterpriseDeviceManager.getAPILevel();
            if (apiLevel >= 30) {
                KpuLog.logInfo(
                        "CustomDeviceManagerPolicyApplier",
                        "Applying policy for theprofileDeviceKeyboardToolbarfrom previous not supported",
                        false);
                this.decisionMap.put("profileDeviceKeyboardToolbar", OPERATION.APPLY);
                isApplyRequired = true;
            }
        }
        return false | isApplyRequired;
    }

    /**
     * Starts from the items currently on the device and then either overlays the policy's item map
     * or adds a fixed default list. With overlay, true adds an id and false removes it: current
     * {1,2} with policy {3:true, 2:false} gives {1,3}. Skipped items are recorded as API keys in
     * unsupportedItems. The default path never touches that list, which is why REVOKE can pass
     * null.
     */
    public final HashSet getQuickPanelItemSet(ArrayList unsupportedItems, boolean useDefaults) {
        DeviceCustomizationPolicyMDMUtils mdmUtils = this.mdmUtils;
        List<Integer> currentItems;
        // A failed read is logged and treated as an empty start, so the result then holds only the
        // items the policy enables.
        try {
            currentItems = mdmUtils.systemManager.getQuickPanelItems();
        } catch (Throwable th) {
            KpuLog.errorWithTrace(
                    "DeviceCustomizationPolicyMDMUtils", th.getMessage(), th);
            currentItems = new ArrayList<>();
        }
        // The HashSet copy lets add and remove work without touching the list read from the
        // device, and it collapses duplicates.
        HashSet quickPanelItems = new HashSet(currentItems);
        if (!useDefaults) {
            for (Map.Entry<Integer, Boolean> entry :
                    this.policy.getQuickPanelItems().entrySet()) {
                Integer itemId = entry.getKey();
                boolean enabled = entry.getValue().booleanValue();
                // Ids 24 and 25 need an API level check before they are changed; every other id
                // falls through to default.
                switch (itemId.intValue()) {
                    case 24:
                    case 25:
                        // Items not supported on this API level are reported instead of set
                        if (24 == itemId.intValue()) {
                            // Below API 28, id 24 is reported under the Dex key and skipped
                            // through continue. It is neither added nor removed, so whatever state
                            // the device already had for it stays.
                            if (EnterpriseDeviceManager.getAPILevel() < 28) {
                                unsupportedItems.add("profileDeviceQPItemDex");
                                continue;
                            }
                        } else {
                            // Id 25 follows the same pattern, with a threshold of API 31 and the
                            // Dolby key.
                            if (EnterpriseDeviceManager.getAPILevel() < 31) {
                                unsupportedItems.add("profileDeviceQPItemDolby");
                                continue;
                            }
                        }
                        // Removing an id that is not in the set does nothing, so a disabled item
                        // the device never showed causes no error.
                        if (enabled) {
                            quickPanelItems.add(itemId);
                            break;
                        } else {
                            quickPanelItems.remove(itemId);
                            break;
                        }
                    default:
                        if (enabled) {
                            quickPanelItems.add(itemId);
                            break;
                        } else {
                            quickPanelItems.remove(itemId);
                            break;
                        }
                }
            }
        } else {
            // The eleven fixed ids are added on top of the current items, not in place of them. An
            // item already present but not in this list therefore stays after a revoke. Ids 25 and
            // 24 use the same API thresholds as the overlay path.
            quickPanelItems.add(8);
            quickPanelItems.add(22);
            quickPanelItems.add(4);
            quickPanelItems.add(1);
            quickPanelItems.add(12);
            quickPanelItems.add(5);
            quickPanelItems.add(16);
            quickPanelItems.add(17);
            quickPanelItems.add(2);
            quickPanelItems.add(15);
            quickPanelItems.add(9);
            if (EnterpriseDeviceManager.getAPILevel() >= 31) {
                quickPanelItems.add(25);
            }
            if (EnterpriseDeviceManager.getAPILevel() >= 28) {
                quickPanelItems.add(24);
            }
        }
        return quickPanelItems;
    }

    @Override // DeviceCustomizationPolicyApplier
    public final void applyPolicy() {
        KpuLog.logInfo("CustomDeviceManagerPolicyApplier", "@apply", false);
        OPERATION batteryOperation = (OPERATION) this.decisionMap.get("profileDeviceBatteryProtection");
        KnoxUtils.logOperation(
                "CustomDeviceManagerPolicyApplier", "applyBatteryProtectionSetting", batteryOperation);
        switch (batteryOperation) {
            case IDLE:
                this.statusLog += getNotSupportedMessage("profileDeviceBatteryProtection");
                break;
            case APPLY:
                boolean enableBatteryProtection = this.policy.getEnableBatteryProtectionSetting();
                // applyProtectBatteryState returns 0 on success. -6 is treated as an unsupported
                // API and reported with 90000, and any other code is mapped through toErrorCode.
                int batteryResult = this.mdmUtils.applyProtectBatteryState(enableBatteryProtection);
                if (batteryResult == 0) {
                    reportSuccessWarning(
                            "profileDeviceBatteryProtection", 0, null, enableBatteryProtection);
                } else if (batteryResult == -6) {
                    KpuLog.infoFormatted(
                            "CustomDeviceManagerPolicyApplier",
                            "applyBatteryProtectionSetting",
                            "API not supported by this knox version");
                    reportUnsupportedWarning(
                            "profileDeviceBatteryProtection",
                            90000,
                            null,
                            enableBatteryProtection);
                } else {
                    KpuLog.infoAndWrite(
                            "CustomDeviceManagerPolicyApplier",
                            "applyBatteryProtectionSetting",
                            "failed");
                    reportFailureWarning(
                            "profileDeviceBatteryProtection",
                            DeviceCustomizationPolicyApplier.toErrorCode(batteryResult),
                            null,
                            enableBatteryProtection);
                }
                break;
            case REVOKE:
                // Revoking always sets protection off. A -6 result counts as a successful revoke
                // as well as 0.
                int batteryRevokeResult = this.mdmUtils.applyProtectBatteryState(false);
                KpuLog.infoAndWrite(
                        "CustomDeviceManagerPolicyApplier",
                        "applyBatteryProtectionSetting",
                        "revoke status > " + batteryRevokeResult);
                if (batteryRevokeResult == 0 || batteryRevokeResult == -6) {
                    reportRevokeSuccessDefault("profileDeviceBatteryProtection");
                } else {
                    reportRevokeWarning(
                            "profileDeviceBatteryProtection",
                            DeviceCustomizationPolicyApplier.toErrorCode(batteryRevokeResult),
                            null);
                }
                break;
        }
        OPERATION predictiveTextOperation = (OPERATION) this.decisionMap.get("profileDeviceKeyboardPredictiveText");
        KnoxUtils.logOperation(
                "CustomDeviceManagerPolicyApplier", "applyKeyboardPolicies", predictiveTextOperation);
        boolean keyboardPredictiveText;
        boolean predictiveTextChanged;
        boolean predictiveTextRevoked;
        // Derives the wanted predictive-text value and two flags. changed says the keyboard mode
        // must be rewritten, and revoked says the outcome must be reported as a revoke. REVOKE
        // forces the value to false.
        switch (predictiveTextOperation) {
            case IDLE:
                keyboardPredictiveText = this.policy.getKeyboardPredictiveText();
                predictiveTextChanged = false;
                predictiveTextRevoked = false;
                break;
            case APPLY:
                keyboardPredictiveText = this.policy.getKeyboardPredictiveText();
                predictiveTextChanged = true;
                predictiveTextRevoked = false;
                break;
            case REVOKE:
                keyboardPredictiveText = false;
                predictiveTextChanged = true;
                predictiveTextRevoked = true;
                break;
            default:
                keyboardPredictiveText = false;
                predictiveTextChanged = false;
                predictiveTextRevoked = false;
                break;
        }
        OPERATION keyboardSettingsOperation = (OPERATION) this.decisionMap.get("profileDeviceKeyboardSettings");
        KnoxUtils.logOperation(
                "CustomDeviceManagerPolicyApplier", "applyKeyboardPolicies", keyboardSettingsOperation);
        // Both keyboard policies share one keyboard mode, so either change reapplies it
        boolean keyboardChanged = true;
        boolean keyboardSettings;
        boolean keyboardSettingsRevoked;
        // APPLY and REVOKE of the settings option leave keyboardChanged true. For IDLE and any
        // other value it follows the predictive-text flag instead. Example: settings IDLE with
        // predictive APPLY rewrites the mode and still uses the policy's settings value, so that
        // option keeps its place in the combined mode.
        switch (keyboardSettingsOperation) {
            case IDLE:
                keyboardSettings = this.policy.getKeyboardSettings();
                keyboardSettingsRevoked = false;
                keyboardChanged = predictiveTextChanged;
                break;
            case APPLY:
                keyboardSettings = this.policy.getKeyboardSettings();
                keyboardSettingsRevoked = false;
                break;
            case REVOKE:
                keyboardSettings = false;
                keyboardSettingsRevoked = true;
                break;
            default:
                keyboardSettings = false;
                keyboardSettingsRevoked = false;
                keyboardChanged = predictiveTextChanged;
                break;
        }
        // Both options are written together as one combination of setKeyboardMode calls.
        // keyboardResult is the sum of those return codes, so it is 0 only when the calls come
        // back 0, assuming codes are not positive.
        if (keyboardChanged) {
            KpuLog.logDebug(
                    "DeviceCustomizationPolicyMDMUtils",
                    "setKeyboardMode, settingOff:"
                            + keyboardSettings
                            + ", predictiveOff:"
                            + keyboardPredictiveText,
                    false);
            SystemManager systemManager = this.mdmUtils.systemManager;
            int keyboardResult = -1;
            // If a call throws, keyboardResult stays at -1, and both keys below are then reported
            // as failed or as a revoke warning.
            try {
                // The four branches cover every pair of values. Both true gives modes 1 and 2,
                // predictive only gives 0 and 1, settings only gives 0 and 2, and neither gives 0
                // alone.
                if (keyboardSettings && keyboardPredictiveText) {
                    keyboardResult =
                            systemManager.setKeyboardMode(1)
                                    + systemManager.setKeyboardMode(2);
                } else if (!keyboardSettings && keyboardPredictiveText) {
                    keyboardResult =
                            systemManager.setKeyboardMode(0)
                                    + systemManager.setKeyboardMode(1);
                } else if (keyboardSettings && !keyboardPredictiveText) {
                    keyboardResult =
                            systemManager.setKeyboardMode(0)
                                    + systemManager.setKeyboardMode(2);
                } else if (!keyboardSettings && !keyboardPredictiveText) {
                    keyboardResult = systemManager.setKeyboardMode(0);
                }
            } catch (Throwable th) {
                KpuLog.errorWithTrace(
                        "DeviceCustomizationPolicyMDMUtils", th.getMessage(), th);
            }
            // Both keys are reported from the same combined result even when only one decision
            // changed. For example, predictive APPLY with settings IDLE still produces a success
            // or failure report for the settings key.
            if (predictiveTextRevoked) {
                if (keyboardResult == 0) {
                    reportRevokeSuccessDefault("profileDeviceKeyboardPredictiveText");
                } else {
                    reportRevokeWarning(
                            "profileDeviceKeyboardPredictiveText",
                            DeviceCustomizationPolicyApplier.toErrorCode(keyboardResult),
                            null);
                }
            } else if (keyboardResult == 0) {
                reportSuccessWarning(
                        "profileDeviceKeyboardPredictiveText", 0, null, keyboardPredictiveText);
            } else {
                reportFailureWarning(
                        "profileDeviceKeyboardPredictiveText",
                        DeviceCustomizationPolicyApplier.toErrorCode(keyboardResult),
                        null,
                        keyboardPredictiveText);
            }
            if (keyboardSettingsRevoked) {
                if (keyboardResult == 0) {
                    reportRevokeSuccessDefault("profileDeviceKeyboardSettings");
                } else {
                    reportRevokeWarning(
                            "profileDeviceKeyboardSettings",
                            DeviceCustomizationPolicyApplier.toErrorCode(keyboardResult),
                            null);
                }
            } else if (keyboardResult == 0) {
                reportSuccessWarning("profileDeviceKeyboardSettings", 0, null, keyboardSettings);
            } else {
                reportFailureWarning(
                        "profileDeviceKeyboardSettings",
                        DeviceCustomizationPolicyApplier.toErrorCode(keyboardResult),
                        null,
                        keyboardSettings);
            }
        } else if (predictiveTextOperation == OPERATION.IDLE
                && keyboardSettingsOperation == OPERATION.IDLE) {
            // Not-supported messages are added only when both keyboard decisions are IDLE. If
            // neither changed but a decision is some other value, nothing is reported for either
            // key.
            this.statusLog += getNotSupportedMessage("profileDeviceKeyboardPredictiveText");
            this.statusLog += getNotSupportedMessage("profileDeviceKeyboardSettings");
        }
        OPERATION toolbarOperation = (OPERATION) this.decisionMap.get("profileDeviceKeyboardToolbar");
        KnoxUtils.logOperation(
                "CustomDeviceManagerPolicyApplier", "applyKeyboardTooltips", toolbarOperation);
        switch (toolbarOperation) {
            case IDLE:
                this.statusLog += getNotSupportedMessage("profileDeviceKeyboardToolbar");
                break;
            case APPLY:
                // Below API 30 the toolbar is reported as unsupported with 90000 and nothing is
                // sent to the device.
                int apiLevel = EnterpriseDeviceManager.getAPILevel();
                if (apiLevel >= 30) {
                    Set<DeviceSettingsConfigItem> keyboardToolTips =
                            this.policy.getKeyboardToolTips();
                    DeviceCustomizationPolicy previousPolicy =
                            this.previousPolicy;
                    // Sends the new tooltip set together with the previous one, or null when there
                    // is no previous policy. The returned map is read by the keys it holds: 1000
                    // as a numeric result string, 0 for success, -6 for a warning, and -50 and -1
                    // for failure texts. Key 1000 must be present, because Integer.valueOf would
                    // throw on a missing value.
                    HashMap result =
                            this.mdmUtils.applyDeviceSettingsConfigItems(
                                    keyboardToolTips,
                                    previousPolicy != null
                                            ? previousPolicy
                                                    .getKeyboardToolTips()
                                            : null,
                                    false);
                    int resultCode =
                            Integer.valueOf(
                                            (String) result.get(1000))
                                    .intValue();
                    // Success with a -6 entry is reported as a success carrying that warning text,
                    // and the formatted success message is also appended to statusLog. Success
                    // without -6 is a plain success.
                    if (result.containsKey(0)) {
                        if (result.containsKey(-6)) {
                            reportSuccessWarning(
                                    "profileDeviceKeyboardToolbar",
                                    resultCode,
                                    result.get(-6).toString(),
                                    "****");
                            String previousStatusLog = this.statusLog;
                            String successMessage =
                                    KnoxUtils.formatMessage(
                                            buildSuccessMessage(
                                                    "****", "profileDeviceKeyboardToolbar"),
                                            resultCode,
                                            result.get(-6).toString());
                            this.statusLog = previousStatusLog + successMessage + " ";
                        } else {
                            reportSuccessWarning("profileDeviceKeyboardToolbar", 0, null, "****");
                        }
                    } else if (result.containsKey(-50) || result.containsKey(-1)) {
                        // The -50 and -1 texts are joined, with a missing one counting as empty.
                        // If the map holds none of 0, -50 or -1, no report is made for the
                        // toolbar.
                        reportFailureWarning(
                                "profileDeviceKeyboardToolbar",
                                resultCode,
                                ((result.get(-50) != null
                                                        ? ((String) result.get(-50)).toString()
                                                        : "")
                                                + (result.get(-1) != null
                                                        ? ((String) result.get(-1)).toString()
                                                        : ""))
                                        .toString(),
                                "****");
                    }
                } else {
                    KpuLog.infoFormatted(
                            "CustomDeviceManagerPolicyApplier",
                            "applyKeyboardTooltips",
                            "API not supported by current Knox sdk version");
                    reportUnsupportedWarning(
                            "profileDeviceKeyboardToolbar", 90000, null, "****");
                }
                break;
            case REVOKE:
                if (EnterpriseDeviceManager.getAPILevel() >= 30) {
                    // Revoke passes a null new set, the previous tooltips and the true flag. The
                    // result is not checked, and a revoke success is reported afterwards at any
                    // API level.
                    this.mdmUtils.applyDeviceSettingsConfigItems(
                            null,
                            this.previousPolicy.getKeyboardToolTips(),
                            true);
                }
                reportRevokeSuccessDefault("profileDeviceKeyboardToolbar");
                break;
            default:
                break;
        }
        OPERATION quickPanelOperation = (OPERATION) this.decisionMap.get("profileDeviceQPItems");
        KnoxUtils.logOperation(
                "CustomDeviceManagerPolicyApplier", "applySetQuickPanelItems", quickPanelOperation);
        // The resources are used to build the per-item and per-entry messages for quick panel and
        // audio volumes below.
        Resources resources = this.resources;
        switch (quickPanelOperation) {
            case IDLE:
                this.statusLog = this.statusLog + getNotSupportedMessage("profileDeviceQPItems");
                break;
            case APPLY:
                // Collects the API keys of items skipped for their API level while the target set
                // is built.
                ArrayList unsupportedItems = new ArrayList();
                HashSet quickPanelItemSet = getQuickPanelItemSet(unsupportedItems, false);
                int quickPanelResult =
                        this.mdmUtils.applyQuickPanelItems(
                                new ArrayList(quickPanelItemSet));
                // On API 28 exactly, a -50 result is taken as the Dex item being refused. Id 24 is
                // dropped, its key is recorded and the set is applied again. Example: API 28 with
                // 24 enabled returns -50, then the retry without 24 returns 0 and the report
                // becomes a success with a not-supported note. Below 28 the id was already skipped
                // earlier, so the key is never recorded twice.
                if (quickPanelResult == -50 && EnterpriseDeviceManager.getAPILevel() == 28) {
                    unsupportedItems.add("profileDeviceQPItemDex");
                    quickPanelItemSet.remove(24);
                    quickPanelResult =
                            this.mdmUtils.applyQuickPanelItems(
                                    new ArrayList(quickPanelItemSet));
                }
                // Each skipped key becomes a not-supported message with code 90000, titled through
                // ReportManager, with messages separated by spaces. The same text is attached to a
                // success or a failure report.
                StringBuilder sb = new StringBuilder();
                if (!unsupportedItems.isEmpty()) {
                    Iterator keyIterator = unsupportedItems.iterator();
                    while (keyIterator.hasNext()) {
                        sb.append(
                                KnoxUtils.formatMessage(
                                        resources.getString(
                                                R.string.policy_sub_not_supported_message,
                                                ReportManager.getInstance().getTitleForApiKey((String) keyIterator.next())),
                                        90000,
                                        null));
                        sb.append(" ");
                    }
                }
                // With no skipped items the report is a plain success. Otherwise the skip text
                // goes into the report and a success message carrying it is also appended to
                // statusLog.
                if (quickPanelResult == 0) {
                    if (unsupportedItems.isEmpty()) {
                        reportSuccessWarning("profileDeviceQPItems", 0, null, "****");
                    } else {
                        reportSuccessWarning("profileDeviceQPItems", 0, sb.toString(), "****");
                        String previousStatusLog = this.statusLog;
                        String successMessage =
                                KnoxUtils.formatMessage(
                                        buildSuccessMessage("****", "profileDeviceQPItems"),
                                        0,
                                        sb.toString());
                        this.statusLog = previousStatusLog + successMessage + " ";
                    }
                } else {
                    KpuLog.infoAndWrite(
                            "CustomDeviceManagerPolicyApplier",
                            "applySetQuickPanelItems",
                            "failed with " + quickPanelResult);
                    reportFailureWarning(
                            "profileDeviceQPItems",
                            DeviceCustomizationPolicyApplier.toErrorCode(quickPanelResult),
                            sb.toString(),
                            "****");
                }
                break;
            case REVOKE:
                // The default path ignores the list argument, so null is passed here.
                HashSet defaultItemSet = getQuickPanelItemSet(null, true);
                int quickPanelRevokeResult =
                        this.mdmUtils.applyQuickPanelItems(
                                new ArrayList(defaultItemSet));
                // Uses the same API 28 retry as APPLY, but no unsupported key is recorded, because
                // a revoke report carries no detail text.
                if (quickPanelRevokeResult == -50 && EnterpriseDeviceManager.getAPILevel() == 28) {
                    defaultItemSet.remove(24);
                    quickPanelRevokeResult =
                            this.mdmUtils.applyQuickPanelItems(
                                    new ArrayList(defaultItemSet));
                }
                if (quickPanelRevokeResult == 0) {
                    reportRevokeSuccessDefault("profileDeviceQPItems");
                } else {
                    KpuLog.infoAndWrite(
                            "CustomDeviceManagerPolicyApplier",
                            "applySetQuickPanelItems",
                            "failed with " + quickPanelRevokeResult);
                    reportRevokeWarning(
                        "profileDeviceQPItems",
                        DeviceCustomizationPolicyApplier.toErrorCode(quickPanelRevokeResult),
                        null);
                }
                break;
        }
        OPERATION editingOperation = (OPERATION) this.decisionMap.get("profileDeviceQPEditing");
        KnoxUtils.logOperation(
                "CustomDeviceManagerPolicyApplier", "applyQuickPanelEditing", editingOperation);
        switch (editingOperation) {
            case IDLE:
                this.statusLog += getNotSupportedMessage("profileDeviceQPEditing");
                break;
            case APPLY:
                boolean quickPanelEditing = this.policy.getQuickPanelEditing();
                // The boolean policy value becomes mode 1 for true and 0 for false.
                int editingResult =
                        this.mdmUtils.setQuickPanelEditMode(quickPanelEditing ? 1 : 0);
                if (editingResult == 0) {
                    reportSuccessWarning(
                            "profileDeviceQPEditing", 0, null, quickPanelEditing);
                } else {
                    KpuLog.infoAndWrite(
                            "CustomDeviceManagerPolicyApplier",
                            "applyQuickPanelEditing",
                            "failed");
                    reportFailureWarning(
                            "profileDeviceQPEditing",
                            DeviceCustomizationPolicyApplier.toErrorCode(editingResult),
                            null,
                            quickPanelEditing);
                }
                break;
            case REVOKE:
                // Revoke always writes mode 1, the same value that applying true writes.
                int editingRevokeResult = this.mdmUtils.setQuickPanelEditMode(1);
                KpuLog.infoAndWrite(
                        "CustomDeviceManagerPolicyApplier",
                        "applyQuickPanelEditing",
                        "Revoke status -> "
                                + editingRevokeResult);
                if (editingRevokeResult == 0) {
                    reportRevokeSuccessDefault("profileDeviceQPEditing");
                } else {
                    reportRevokeWarning(
                        "profileDeviceQPEditing",
                        DeviceCustomizationPolicyApplier.toErrorCode(editingRevokeResult),
                        null);
                }
                break;
        }
        OPERATION audioOperation = (OPERATION) this.decisionMap.get("profileDeviceAudioVolumes");
        KnoxUtils.logOperation(
                "CustomDeviceManagerPolicyApplier", "applySetAudioVolumes", audioOperation);
        switch (audioOperation) {
            case IDLE:
                this.statusLog += getNotSupportedMessage("profileDeviceAudioVolumes");
                break;
            case APPLY:
                Set<AudioVolume> audioVolumes = this.policy.getAudioVolumes();
                // Keys: -50 invalid entries, -1 failed entries, 0 success, 1000 result code
                HashMap result = new HashMap();
                ArrayList invalidIndexes = new ArrayList();
                ArrayList failedIndexes = new ArrayList();
                // The ringer level starts as the device's current stream 2 volume, which is
                // AudioManager.STREAM_RING. Each valid RINGER entry in the policy then replaces
                // it, so the last one in iteration order wins. Example: the device ringer is at 0
                // and the policy sets RINGER to "5", so ringerVolume is 5 and system and
                // notification entries are applied.
                int ringerVolume = ((AudioManager) DeviceState.getContext().getSystemService("audio")).getStreamVolume(2);
                Iterator<AudioVolume> iterator = audioVolumes.iterator();
                while (iterator.hasNext()) {
                    AudioVolume next = iterator.next();
                    if (next.mStreamType == AudioVolume.AUDIO_STREAM_TYPE.RINGER
                            && isAudioVolumeValid(
                                    AudioVolume.AUDIO_STREAM_TYPE.RINGER, next.mVolumeLevel)) {
                        ringerVolume = Integer.valueOf(next.mVolumeLevel).intValue();
                    }
                }
                int resultCode = 0;
                // volumeIndex is the 1-based position of each entry in the set's iteration order.
                // The invalid and failure messages name entries by this number.
                int volumeIndex = 1;
                for (AudioVolume audioVolume : audioVolumes) {
                    AudioVolume.AUDIO_STREAM_TYPE streamType = audioVolume.mStreamType;
                    // An invalid entry is recorded and sets resultCode to 31001 without calling
                    // the device. An entry skipped because the ringer is silent is counted as
                    // neither invalid nor failed.
                    if (!isAudioVolumeValid(streamType, audioVolume.mVolumeLevel)) {
                        invalidIndexes.add(Integer.valueOf(volumeIndex));
                        resultCode = 31001;
                    } else if (ringerVolume != 0
                            || (streamType != AudioVolume.AUDIO_STREAM_TYPE.SYSTEM_SOUND
                                    && streamType != AudioVolume.AUDIO_STREAM_TYPE.NOTIFICATIONS)) {
                        // System and notification sounds are left alone while the ringer is silent
                        String volumeLevel = audioVolume.mVolumeLevel;
                        int setAudioVolume;
                        try {
                            KpuLog.logInfo(
                                    "DeviceCustomizationPolicyMDMUtils",
                                    "@setAudioVolume - audioStream : " + streamType + " volumeLevel : "
                                            + volumeLevel,
                                    false);
                            // Parsing cannot fail here, because isAudioVolumeValid already parsed
                            // the same text. Any thrown error is mapped to -2000 and so counted as
                            // a failure.
                            int streamValue = streamType.getValue();
                            int level = Integer.valueOf(volumeLevel);
                            setAudioVolume = this.mdmUtils.systemManager.setAudioVolume(streamValue, level);
                        } catch (SecurityException e) {
                            androidx.activity.b_2.logErrorWithThrowable("SecurityException:", e, "DeviceCustomizationPolicyMDMUtils");
                            setAudioVolume = -2000;
                        } catch (Throwable th) {
                            KpuLog.errorWithTrace(
                                    "DeviceCustomizationPolicyMDMUtils", th.getMessage(), th);
                            setAudioVolume = -2000;
                        }
                        // A -38 from the set call is counted as invalid input, while any other
                        // nonzero code is a failure. resultCode keeps the code of the last problem
                        // seen: with entry 1 invalid and entry 2 failed, it ends as 23000.
                        if (setAudioVolume != 0) {
                            if (setAudioVolume == -38) {
                                invalidIndexes.add(Integer.valueOf(volumeIndex));
                                resultCode = 31001;
                            } else {
                                failedIndexes.add(Integer.valueOf(volumeIndex));
                                resultCode = 23000;
                            }
                        }
                    }
                    volumeIndex++;
                }
                // Builds one message per invalid entry from the audio volume title and the entry's
                // number, with code 31001, separated by spaces.
                if (!invalidIndexes.isEmpty()) {
                    StringBuilder invalidMessages = new StringBuilder();
                    Iterator invalidIterator = invalidIndexes.iterator();
                    while (invalidIterator.hasNext()) {
                        int invalidIndex = ((Integer) invalidIterator.next()).intValue();
                        invalidMessages.append(
                                KnoxUtils.formatMessage(
                                        resources.getString(
                                                R.string.policy_sub_input_value_invalid_message,
                                                resources.getString(R.string.device_settings_audio_volume_title)
                                                        + " "
                                                        + invalidIndex),
                                        31001,
                                        null));
                        invalidMessages.append(" ");
                    }
                    result.put(-50, invalidMessages.toString());
                }
                // Builds one message per failed entry in the same way, with code 23000.
                if (!failedIndexes.isEmpty()) {
                    StringBuilder failedMessages = new StringBuilder();
                    Iterator failedIterator = failedIndexes.iterator();
                    while (failedIterator.hasNext()) {
                        int failedIndex = ((Integer) failedIterator.next()).intValue();
                        failedMessages.append(
                                KnoxUtils.formatMessage(
                                        resources.getString(
                                                R.string.policy_sub_failure_message,
                                                resources.getString(R.string.device_settings_audio_volume_title)
                                                        + " "
                                                        + failedIndex),
                                        23000,
                                        null));
                        failedMessages.append(" ");
                    }
                    result.put(-1, failedMessages.toString());
                }
                // Key 0 is set only when no entry was invalid or failed. Otherwise at least one of
                // -50 or -1 is set, so exactly one of the two reports below is always made.
                if (invalidIndexes.size() + failedIndexes.size() == 0) {
                    result.put(0, null);
                }
                result.put(1000, String.valueOf(resultCode));
                int audioResultCode =
                        Integer.valueOf((String) result.get(1000))
                                .intValue();
                if (result.containsKey(0)) {
                    reportSuccessWarning("profileDeviceAudioVolumes", 0, null, "****");
                } else if (result.containsKey(-50) || result.containsKey(-1)) {
                    reportFailureWarning(
                            "profileDeviceAudioVolumes",
                            audioResultCode,
                            ((result.get(-50) != null
                                                    ? ((String) result.get(-50)).toString()
                                                    : "")
                                            + (result.get(-1) != null
                                                    ? ((String) result.get(-1)).toString()
                                                    : ""))
                                    .toString(),
                            "****");
                }
                break;
            case REVOKE:
                // Revoke reports success without changing any volume.
                reportRevokeSuccessDefault("profileDeviceAudioVolumes");
                break;
        }
        OPERATION shortcutOperation = (OPERATION) this.decisionMap.get("profileDeviceLockscreenShortcuts");
        KnoxUtils.logOperation(
                "CustomDeviceManagerPolicyApplier", "applyLockScreenShortcut", shortcutOperation);
        // Every case returns, which ends applyPolicy.
        switch (shortcutOperation) {
            case IDLE:
                this.statusLog += getNotSupportedMessage("profileDeviceLockscreenShortcuts");
                return;
            case APPLY:
                String leftLockScreenShortcut =
                        this.policy.getLeftLockScreenShortcut();
                String rightLockScreenShortcut =
                        this.policy.getRightLockScreenShortcut();
                DeviceCustomizationPolicy previousPolicy =
                        this.previousPolicy;
                // On the first apply, when there is no previous shortcut setting, the device's
                // current shortcuts for positions 0 and 1 are saved. The later fallback and the
                // revoke path read these saved values. Device-protected storage can be read before
                // the user unlocks, and apply() writes asynchronously.
                if (previousPolicy == null
                        || previousPolicy.getLockScreenShortcut() == null) {
                    KpuLog.infoAndWrite(
                            "CustomDeviceManagerPolicyApplier",
                            "applyLockScreenShortcut",
                            " Storing current default shortcuts...");
                    SharedPreferences.Editor edit =
                            DeviceState.getContext()
                                    .createDeviceProtectedStorageContext()
                                    .getSharedPreferences("LockScreenSettings", Context.MODE_PRIVATE)
                                    .edit();
                    edit.putString(
                            "leftShortCut",
                            DeviceCustomizationPolicyMDMUtils.getLockScreenShortcut(0));
                    edit.putString(
                            "rightShortCut",
                            DeviceCustomizationPolicyMDMUtils.getLockScreenShortcut(1));
                    edit.apply();
                }
                // Only non-empty policy values are validated. An empty side falls back to the
                // saved shortcut, which is not checked. Example: with left "" and right
                // "com.example.app", left uses the saved value and only right is validated.
                ArrayList shortcutPackages = new ArrayList();
                if (!TextUtils.isEmpty(leftLockScreenShortcut)) {
                    shortcutPackages.add(leftLockScreenShortcut);
                } else {
                    leftLockScreenShortcut =
                            DeviceCustomizationPolicyMDMUtils.getSavedLockScreenShortcut(0);
                }
                if (!TextUtils.isEmpty(rightLockScreenShortcut)) {
                    shortcutPackages.add(rightLockScreenShortcut);
                } else {
                    rightLockScreenShortcut =
                            DeviceCustomizationPolicyMDMUtils.getSavedLockScreenShortcut(1);
                }
                StringBuilder invalidPackages = new StringBuilder();
                // If any package name is invalid, a failure with 31001 listing the bad names is
                // reported and neither shortcut is applied.
                if (!KnoxUtils.validatePackageNames(shortcutPackages, invalidPackages)) {
                    reportFailureWarning(
                            "profileDeviceLockscreenShortcuts",
                            31001,
                            KnoxUtils.formatMessage(
                                    resources.getString(R.string.error_invalid_pkg_name),
                                    0,
                                    resources.getString(
                                            R.string.error_invalid_pkg_name_list,
                                            invalidPackages.toString())),
                            "****");
                    return;
                }
                // The left shortcut is set first and the right only after the left returns 0. A
                // left failure leaves the right side unchanged, and the left's code is the one
                // reported.
                int shortcutResult = this.mdmUtils.applyLockScreenShortcut(0, leftLockScreenShortcut);
                if (shortcutResult == 0) {
                    KpuLog.infoAndWrite(
                            "CustomDeviceManagerPolicyApplier",
                            "applyLockScreenShortcut",
                            " Applying right");
                    shortcutResult = this.mdmUtils.applyLockScreenShortcut(1, rightLockScreenShortcut);
                }
                if (shortcutResult == 0) {
                    reportSuccessWarning("profileDeviceLockscreenShortcuts", 0, null, "****");
                    return;
                } else {
                    KpuLog.infoAndWrite(
                            "CustomDeviceManagerPolicyApplier",
                            "applyLockScreenShortcut",
                            "failed with "
                                    + shortcutResult);
                    reportFailureWarning(
                            "profileDeviceLockscreenShortcuts",
                            DeviceCustomizationPolicyApplier.toErrorCode(shortcutResult),
                            null,
                            "****");
                    return;
                }
            case REVOKE:
                // Revoke restores the shortcuts saved on the first apply. If either saved value is
                // empty, it returns without applying anything or making any report.
                String savedLeftShortcut =
                        DeviceCustomizationPolicyMDMUtils.getSavedLockScreenShortcut(0);
                String savedRightShortcut =
                        DeviceCustomizationPolicyMDMUtils.getSavedLockScreenShortcut(1);
                if (TextUtils.isEmpty(savedLeftShortcut)
                        || TextUtils.isEmpty(savedRightShortcut)) {
                    return;
                }
                // As in APPLY, the right shortcut is restored only after the left succeeds.
                int shortcutRevokeResult = this.mdmUtils.applyLockScreenShortcut(0, savedLeftShortcut);
                if (shortcutRevokeResult == 0) {
                    KpuLog.infoAndWrite(
                            "CustomDeviceManagerPolicyApplier",
                            "applyLockScreenShortcut",
                            " Applying right");
                    shortcutRevokeResult = this.mdmUtils.applyLockScreenShortcut(1, savedRightShortcut);
                }
                if (shortcutRevokeResult == 0) {
                    reportRevokeSuccessDefault("profileDeviceLockscreenShortcuts");
                    return;
                } else {
                    reportRevokeWarning(
                            "profileDeviceLockscreenShortcuts",
                            DeviceCustomizationPolicyApplier.toErrorCode(shortcutRevokeResult),
                            null);
                    return;
                }
            default:
                return;
        }
    }
}
