/*
 * Applies one policy area of an owner policy, chosen by the kind given to the constructor, and
 * records an outcome per key in the category report. The calls run in order: the constructor sets
 * the category and owner permissions, setTargetMode picks the group key and the decision keys for
 * the device or profile target, and applyValues takes the kind's sub-policy from the current and
 * previous owner policies to fill decisionMap. applyPolicy then dispatches to one method per kind.
 * Those methods read each key's operation from decisionMap, create their SDK helper in mdmUtils on
 * first use, and turn IDLE into a report refresh, APPLY into setting the policy value and REVOKE
 * into restoring a default. Some keys finish later: the E-FOTA launch through execute or the
 * install callbacks, and Wi-Fi networks through onLicenseActivated.
 */
package kpu.task;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.firmware.FirmwareUpgradePolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.RestrictionPolicy;
import com.samsung.android.knox.kpu.agent.report.DelayedPoliciesTracker;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy.ApplicationPolicyWrapper;
import app.policy.applier.RestrictionCategoryApplier;
import app.policy.applier.RestrictionPolicyMdmUtils;
import app.policy2.BasePolicyApplier;
import app.policy2.KnoxMdmBase;
import app.update.AppUpdateCallback;
import app.update.AppUpdateHandler;
import kpu.firmware.FirmwareUpgradeMdm;

import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;


import com.samsung.android.knox.kpu.agent.policy.appliers.LicenseActivationForPolicyWorker;
import com.samsung.android.knox.kpu.agent.policy.model.datetime.DateTimeNTPServerConfig;
import com.samsung.android.knox.kpu.agent.policy.model.datetime.DateTimePolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.ApnProfile;
import com.samsung.android.knox.kpu.agent.policy.model.device.ApnSettingsPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.BannerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.NfcPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.RoamingPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi.AdvancedWifiConfig;
import com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi.AdvancedWifiPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiApSetting;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiConfig;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiPolicy;
import com.samsung.android.knox.kpu.agent.report.AsyncPolicyCallBackTracker;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

import app.event.KPUUtils;
import app.kpu.util.WorkHandler;
import app.license.LicenseManager;
import app.wifi.policy.AdvancedWifiPolicyMdmUtils;
import app.wifi.policy.LicenseActivationCallback;
import app.wifi.policy.WifiPolicyUtils;
import preferences.PreferenceUtils;

/**
 * Applies one policy area, chosen by kind: 0 APN settings, 1 banner, 2 Bluetooth, 3 client
 * certificates, 4 CMFA, 5 container configuration, 6 date and time, 7 device accounts, 8 firmware
 * update, 9 NFC, 10 restrictions, 11 roaming, 12 device settings, 13 advanced Wi-Fi, 14 Wi-Fi.
 */
public class PolicyApplier extends BasePolicyApplier {
    /**
     * Fixed at construction; every switch in the class selects on it, and any value outside 0 to
     * 13 is handled as the Wi-Fi kind.
     */
    public final int kind;
    /**
     * Typed per kind: the per-kind methods cast it to their model class, so it has to come from
     * getSubPolicy for the same kind.
     */
    public Object currentPolicy;
    public Object previousPolicy;
    public String policyKey;
    /**
     * Created lazily by the per-kind method. Its concrete class depends on kind and each method
     * casts it, so one instance serves one kind.
     */
    public KnoxMdmBase mdmUtils;

    // Set by the restriction category appliers (kind 10)
    public HashMap<String, KPUConstants.OPERATION> operations;
    /**
     * For kind 10 this is the same object as currentPolicy; it is handed to each
     * RestrictionCategoryApplier.
     */
    public Object restrictionPolicy;
    public String name;
    public final ArrayList<String> permissions = new ArrayList<>();

    /**
     * Only the kinds whose SDK calls need owner permissions add them; the others leave
     * ownerPermissions as the base class set it up.
     */
    public PolicyApplier(int kind) {
        this.kind = kind;
        switch (kind) {
            case 0:
                categoryName = "APN_SETTINGS_CATEGORY";
                break;
            case 1:
                categoryName = "BANNER_CATEGORY";
                break;
            case 2:
                categoryName = "BLUETOOTH_CATEGORY";
                ownerPermissions.add("com.samsung.android.knox.permission.KNOX_BLUETOOTH");
                break;
            case 3:
                categoryName = "CLIENT_CERTIFICATE_CATEGORY";
                break;
            case 4:
                categoryName = "CMFA_CATEGORY";
                break;
            case 5:
                categoryName = "CONTAINER_CONFIGURATION_CATEGORY";
                ownerPermissions.add("com.samsung.android.knox.permission.KNOX_CONTAINER");
                break;
            case 6:
                categoryName = "DATE_TIME_CATEGORY";
                break;
            case 7:
                categoryName = "DEVICE_ACCOUNT_CATEGORY";
                break;
            case 8:
                categoryName = "FIRMWARE_UPGRADE_CATEGORY";
                ownerPermissions.add("com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT");
                ownerPermissions.add("com.samsung.android.knox.permission.KNOX_ADVANCED_RESTRICTION");
                break;
            case 9:
                categoryName = "NFC_CATEGORY";
                break;
            case 10:
                categoryName = "GENERAL_RESTRICTION_CATEGORY";
                ownerPermissions.add("com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT");
                ownerPermissions.add("com.samsung.android.knox.permission.KNOX_BLUETOOTH");
                ownerPermissions.add("com.samsung.android.knox.permission.KNOX_WIFI");
                ownerPermissions.add("com.samsung.android.knox.permission.KNOX_HW_CONTROL");
                break;
            case 11:
                categoryName = "ROAMING_CATEGORY";
                break;
            case 12:
                categoryName = "SETTINGS_CATEGORY";
                ownerPermissions.add("com.samsung.android.knox.permission.KNOX_CUSTOM_SETTING");
                break;
            case 13:
                categoryName = "ADVANCED_WIFI_CATEGORY";
                break;
            // Every kind outside 0 to 13 lands here, so an unknown kind is set up as the Wi-Fi
            // policy.
            default:
                categoryName = "WIFI_POLICY_CATEGORY";
                ownerPermissions.add("com.samsung.android.knox.permission.KNOX_WIFI");
                break;
        }
        // Called after the switch, once categoryName has its value.
        initializeReport();
    }

    /**
     * Sets the group key (reported on a permission denial) and the decision keys of the kind.
     */
    @Override
    public void setTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
        super.setTargetMode(mode);
        // A device or WPCOD target fills deviceKeys and any other target fills profileKeys. Kinds
        // 3, 7 and 10 also choose different key names per target; the other kinds use the same
        // names either way.
        boolean device = isDeviceOrWpcodTarget();
        String[] keys;
        switch (kind) {
            case 0:
                policyKey = "doDevControlsApnPolicy";
                keys = new String[]{"doDevControlsApnAllowChange", "configApns"};
                break;
            case 1:
                policyKey = "doDevControlsBanner";
                keys = new String[]{"doDevControlsBannerIsControlled", "doDevControlsBannerMessage"};
                break;
            case 2:
                policyKey = "doDevControlsBt";
                keys = new String[]{"doDevControlsBtProfiles", "doDevControlsBtUUIDRestrictionBlacklist", "doDevControlsBtUUIDRestrictionWhitelist", "doDevControlBtDeviceDiscoverable"};
                break;
            case 3:
                policyKey = device ? "doClientCertificatePolicy" : "poClientCertificatePolicy";
                keys = new String[]{device ? "doClientCertificatePolicyExemptPackages" : "poClientCertificatePolicyExemptPackages"};
                break;
            case 4:
                policyKey = "poCMFA";
                keys = new String[]{"poCMFAMethod"};
                break;
            case 5:
                policyKey = "poPoliciesWpConfig";
                keys = new String[]{"poPoliciesWpConfigWpName", "poPoliciesWpConfigPersonalName", "poPoliciesWpConfigMoveApps", "poPoliciesWpConfigStoragePath"};
                break;
            case 6:
                policyKey = "doDateTimeChange";
                keys = new String[]{"doDateTimeNTPServer", "doDateTimeChangeIsAllowed"};
                break;
            case 7:
                policyKey = device ? "doDeviceAccountPolicy" : "poDeviceAccountPolicy";
                // The configurations key has one name for both targets; only the addition key
                // changes.
                keys = new String[]{device ? "doDeviceAccountAdditionIsEnabled" : "poDeviceAccountAdditionIsEnabled", "profileDeviceAccountPolicyConfigurations"};
                break;
            case 8:
                policyKey = "doFotaUpdate";
                keys = new String[]{"doFotaUpdateOTA", "doFotaUpdateAutoUpdate", "doFotaUpdateRecoveryMode", "doFotaUpdateInstallLaunchClient"};
                break;
            case 9:
                policyKey = "doDevControlsNfc";
                keys = new String[]{"doDevControlsNfcTurnOn", "doDevControlsNfcUserChange"};
                break;
            case 10:
                // A profile target gets only the six common restriction keys; the connection, USB
                // and SD card keys exist only for the device target.
                if (device) {
                    policyKey = "doRestrictions";
                    keys = new String[]{"doRestrictionBt", "doRestrictionMic", "doRestrictionShareVia", "doRestrictionCamera", "doRestrictionVideoRecording", "doRestrictionClipboard",
                            "doRestrictionWifi", "doRestrictionWifiDirect", "doRestrictionCellular", "doRestrictionTethering", "doRestrictionTetheringAllow", "doRestrictionTetheringAllowWifi",
                            "doRestrictionTetheringAllowBt", "doRestrictionTetheringAllowUsb", "doRestrictionVPN", "doRestrictionAndroidBeam", "doRestrictionUWB",
                            "doRestrictionUsbMediaPlayer", "doRestrictionUsbHostStorage", "doRestrictionUsbExceptionList", "doRestrictionUsbDebug", "doRestrictionEncryptSdcard", "doRestrictionSDCardAccess"};
                } else {
                    policyKey = "poRestrictions";
                    keys = new String[]{"poRestrictionBluetooth", "poRestrictionMic", "poRestrictionShareVia", "poRestrictionCamera", "poRestrictionVideoRecording", "poRestrictionClipboard"};
                }
                break;
            case 11:
                policyKey = "doDevControlsDataRoaming";
                keys = new String[]{"doDevControlsDataRoamingTurnOn", "doDevControlsDataRoamingUserChange", "doDevControlsVoiceCallUserChange"};
                break;
            case 12:
                policyKey = "doSettings";
                keys = new String[]{"doSettingsHideAirplaneMode", "doSettingsHideWiFi", "doSettingsHideBluetooth", "doSettingsHideLanguage", "doSettingsHideBackUpAndReset",
                        "doSettingsHideDeveloper", "doSettingsHideLockScreen", "doSettingsAutoStartUp", "doSettingsInputMethod", "doSettingsSystemLocale", "doSettingsPowerOFF",
                        "doSettingsMobileDataEnable", "doSettingsNoBatteryMode", "doSettingsScreenBrightness", "doSettingsPowerSavings", "doSettingsLockScreenShortcut"};
                break;
            case 13:
                policyKey = "doDevControlsAdvancedWifi";
                keys = new String[]{"doDevControlsAdvancedWifiIsControlled"};
                break;
            default:
                policyKey = "doDevControlsWifi";
                keys = new String[]{"doDevControlsWifiOpenConnection", "doDevControlWifiConfiguration", "doDevControlsWifiAutomaticConnection", "doDevControlsWifiStateChange",
                        "doDevControlsWifiHotspotUserChange", "doDevControlsWifiHotspotBlock", "doDevControlsWifiHotspotSsid", "doDevControlsWifiBlockNetworkConnection",
                        "doDevControlsWifiPasswordToBeVisible", "doDevControlsWifiMinimumSecurity"};
                break;
        }
        // Each call sets one of the two arrays; the other keeps whatever it held before.
        if (device) {
            deviceKeys = keys;
        } else {
            profileKeys = keys;
        }
        Collections.addAll(apiList, keys);
    }

    /**
     * Takes the kind's sub-policy from the current and previous owner policies, decides per key, and
     * drops a stale permission-denied entry of the group key.
     */
    @Override
    public void applyValues(Object currentPolicyObject, Object prevPolicyObject) {
        KpuLog.logInfo("PolicyApplier", "@setPolicyData - " + categoryName, false);
        // getSubPolicy picks the model by kind; a null owner policy leaves that side null.
        currentPolicy = currentPolicyObject != null ? getSubPolicy((BaseOwnerPolicy) currentPolicyObject) : null;
        previousPolicy = prevPolicyObject != null ? getSubPolicy((BaseOwnerPolicy) prevPolicyObject) : null;
        // The restriction category appliers read restrictionPolicy rather than currentPolicy, so
        // it is updated with each new policy.
        if (kind == 10) {
            restrictionPolicy = currentPolicy;
        }
        generateDecisionMapping((IPolicyModel) currentPolicy, (IPolicyModel) previousPolicy, categoryReport);
        // The report is saved straight away, so the removal holds even if applyPolicy later stops
        // at the permission check and reports the denial again.
        if (categoryReport.getKeyReport(policyKey) != null) {
            categoryReport.removeKeyFromReport(policyKey);
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
    }

    /**
     * The default branch matches the other switches: any kind above 13 reads the Wi-Fi policy.
     */
    public final IPolicyModel getSubPolicy(BaseOwnerPolicy ownerPolicy) {
        switch (kind) {
            case 0:
                return ownerPolicy.getApnSettingsPolicy();
            case 1:
                return ownerPolicy.getBannerPolicy();
            case 2:
                return ownerPolicy.getBluetoothPolicy();
            case 3:
                return ownerPolicy.getClientCertificateManagementPolicy();
            case 4:
                return ownerPolicy.getCMFAPolicy();
            case 5:
                return ownerPolicy.getContainerConfigurationPolicy();
            case 6:
                return ownerPolicy.getDateTimePolicy();
            case 7:
                return ownerPolicy.getDeviceAccountPolicy();
            case 8:
                return ownerPolicy.getFirmwareUpgradePolicy();
            case 9:
                return ownerPolicy.getNfcPolicy();
            case 10:
                return ownerPolicy.getRestrictionPolicy();
            case 11:
                return ownerPolicy.getRoamingPolicy();
            case 12:
                return ownerPolicy.getSettingsPolicy();
            case 13:
                return ownerPolicy.getAdvancedWifiPolicy();
            default:
                return ownerPolicy.getWifiPolicy();
        }
    }

    /**
     * Without the owner permissions nothing is applied and one denial is reported under the group
     * key. Otherwise the kind's keys are applied and the category report is saved.
     */
    @Override
    public void applyPolicy() {
        KpuLog.logInfo("PolicyApplier", "@apply - " + categoryName, false);
        if (!checkOwnerPermissions()) {
            // All owner permissions of the kind are joined with ", ", so for the firmware kind
            // both permission names appear in one message.
            reportPermissionDenied(policyKey, TextUtils.join(", ", ownerPermissions));
            return;
        }
        switch (kind) {
            case 0:
                applyApnSettingsPolicy();
                break;
            case 1:
                applyBannerPolicy();
                break;
            case 2:
                applyBluetoothPolicy();
                break;
            case 3:
                applyClientCertificatePolicy();
                break;
            case 4:
                applyCmfaPolicy();
                break;
            case 5:
                applyContainerConfigurationPolicy();
                break;
            case 6:
                applyDateTimePolicy();
                break;
            case 7:
                applyDeviceAccountPolicy();
                break;
            case 8:
                applyFirmwareUpgradePolicy();
                break;
            case 9:
                applyNfcPolicy();
                break;
            case 10:
                applyRestrictionPolicy();
                break;
            case 11:
                applyRoamingPolicy();
                break;
            case 12:
                applySettingsPolicy();
                break;
            case 13:
                applyAdvancedWifiPolicy();
                break;
            default:
                applyWifiPolicy();
                break;
        }
        // Saved after the per-kind method returns; the E-FOTA install callbacks save again when
        // their outcome arrives later.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * The allow-change key grays out the APN menu of the telephony UI (a revoke allows changes
     * again). Each listed APN is created through the APN settings policy and its id kept under the
     * APN name in "ApnSettingsPreferences"; the APNs of the previous list are deleted first, and on
     * a revoke.
     */
    private void applyApnSettingsPolicy() {
        KpuLog.logInfo("ApnSettingsPolicyApplier", "@apply", false);
        if (mdmUtils == null) {
            // The second constructor argument selects the helper used here; the banner and
            // Bluetooth kinds pass other values.
            mdmUtils = new MdmPolicyWrapper(targetMode, 0);
        }
        MdmPolicyWrapper apnUtils = (MdmPolicyWrapper) mdmUtils;
        ApnSettingsPolicy apnPolicy = (ApnSettingsPolicy) currentPolicy;
        // The value is false when the sub-policy is null, and a revoke sends TRUE, which allows
        // APN changes again. The lambda returns true, so this key fails only when the call throws
        // SecurityException.
        applyFlagKey("ApnSettingsPolicyApplier", "doDevControlsApnAllowChange", apnPolicy != null && apnPolicy.getApnAllowChange(), Boolean.TRUE, allow -> {
            apnUtils.setApnAllowChange(allow);
            return true;
        });

        String key = "configApns";
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("ApnSettingsPolicyApplier", key, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                // The previous policy's APNs are deleted before the new ones are created, so an
                // APN name kept in the list is created again under a new id.
                deleteApns(apnUtils, (ApnSettingsPolicy) previousPolicy);
                ArrayList<String> failedApns = new ArrayList<>();
                for (ApnProfile profile : apnPolicy.getApnProfiles()) {
                    // A failed APN does not stop the loop. The failed names are joined into the
                    // failure message, for example "corp, backup" when both were rejected.
                    if (createApn(apnUtils, profile) < 0) {
                        failedApns.add(profile.getApnName());
                    }
                }
                if (failedApns.isEmpty()) {
                    // The reported value is masked because the profiles carry user names and
                    // passwords.
                    reportSuccess(key, null, "****");
                } else {
                    reportFailureWithValue(key, 23000, TextUtils.join(", ", failedApns), "****");
                }
                break;
            }
            case REVOKE:
                // A revoke deletes by the previous list only; an APN without a stored id is
                // skipped and does not count as a failure.
                if (deleteApns(apnUtils, (ApnSettingsPolicy) previousPolicy)) {
                    reportRevokeSuccess(key, null);
                } else {
                    reportRevokeFailure(key, 23000, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the id of the new APN, negative when it was not created. The preferred APN is
     * selected once created.
     */
    public final long createApn(MdmPolicyWrapper apnUtils, ApnProfile profile) {
        com.samsung.android.knox.net.apn.ApnSettings settings = new com.samsung.android.knox.net.apn.ApnSettings();
        settings.setName(profile.getApnName());
        settings.setApn(profile.getConfigApnApn());
        settings.setMcc(profile.getConfigApnMcc());
        settings.setMnc(profile.getConfigApnMnc());
        settings.setType(profile.getConfigApnType());
        settings.setProtocol(profile.getConfigApnProtocol());
        settings.setRoamingProtocol(profile.getConfigRoamingProtocol());
        settings.setMmsc(profile.getConfigApnMmsc());
        settings.setMmsProxy(profile.getConfigMmsProxy());
        settings.setMmsPort(profile.getConfigMmsPort());
        settings.setServer(profile.getConfigAdvServer());
        settings.setProxy(profile.getConfigAdvProxy());
        settings.setPort(profile.getConfigAdvPort());
        settings.setUser(profile.getConfigAdvUname());
        settings.setPassword(profile.getConfigAdvPassword());
        settings.setAuthType(profile.getConfigAuthType());
        // The MVNO type and value are set only when a type is given and it is not the none marker.
        if (!TextUtils.isEmpty(profile.getMvnoType()) && !ApnSettingsPolicy.MVNO_TYPE_NONE.equals(profile.getMvnoType())) {
            settings.setMvnoType(profile.getMvnoType());
            settings.setMvnoValue(profile.getMvnoValue());
        }
        long apnId = -1;
        try {
            com.samsung.android.knox.net.apn.ApnSettingsPolicy apnSettingsPolicy = (com.samsung.android.knox.net.apn.ApnSettingsPolicy) apnUtils.policy;
            apnId = apnSettingsPolicy.createApnSettings(settings);
            KpuLog.logInfo("ApnSettingsPolicyMDMUtils", "@createApnSettings - result : " + apnId, false);
            // Only a non-negative id is stored, under the APN name, replacing an earlier id of the
            // same name. Only then can the APN be made preferred.
            if (apnId >= 0) {
                DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("ApnSettingsPreferences", Context.MODE_PRIVATE)
                        .edit().putString(profile.getApnName(), String.valueOf(apnId)).apply();
                if (profile.getApnPreferred()) {
                    apnSettingsPolicy.setPreferredApn(apnId);
                }
            }
        } catch (SecurityException e) {
            KpuLog.errorWithTrace("ApnSettingsPolicyMDMUtils", e.getMessage(), e);
        }
        return apnId;
    }

    /**
     * Deletes the APNs created for the given policy's list; false when one could not be deleted.
     */
    public final boolean deleteApns(MdmPolicyWrapper apnUtils, ApnSettingsPolicy apnPolicy) {
        boolean deleted = true;
        // With no previous policy or list there is nothing to delete, and the result is success.
        if (apnPolicy == null || apnPolicy.getApnProfiles() == null) {
            return true;
        }
        SharedPreferences.Editor editor = DeviceState.getContext().createDeviceProtectedStorageContext()
                .getSharedPreferences("ApnSettingsPreferences", Context.MODE_PRIVATE).edit();
        for (ApnProfile profile : apnPolicy.getApnProfiles()) {
            // Looks up the id that createApn stored under the APN name.
            String apnId = MdmPolicyWrapper.getStoredApnId(profile.getApnName());
            if (apnId == null) {
                continue;
            }
            try {
                // A false from any deletion makes the whole result false, but the loop still goes
                // through every APN.
                deleted &= ((com.samsung.android.knox.net.apn.ApnSettingsPolicy) apnUtils.policy).deleteApn(Long.parseLong(apnId));
            } catch (SecurityException e) {
                KpuLog.errorWithTrace("ApnSettingsPolicyMDMUtils", e.getMessage(), e);
                deleted = false;
            }
            // The stored id is dropped even when the deletion failed, so a later revoke does not
            // try that APN again.
            editor.remove(profile.getApnName());
        }
        // All removals are written in one apply after the loop.
        editor.apply();
        return deleted;
    }

    /**
     * One on/off key: APPLY sets the policy's value, REVOKE sets revokeValue; a null revokeValue
     * leaves the device as it is (a setting, not a restriction). A false result of the call is
     * failure 23000.
     */
    public final void applyFlagKey(String tag, String key, boolean value, Boolean revokeValue, Predicate<Boolean> call) {
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation(tag, key, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY:
                if (callFlag(tag, call, value)) {
                    reportSuccess(key, null, value);
                } else {
                    reportFailureWithValue(key, 23000, null, value);
                }
                break;
            case REVOKE:
                // For the NFC turn-on key revokeValue is null, so a revoke reports success without
                // calling into the device. The NFC user-change key passes TRUE, so its revoke
                // calls setNFCStateChangeAllowed(true).
                if (revokeValue == null || callFlag(tag, call, revokeValue)) {
                    reportRevokeSuccess(key, null);
                } else {
                    reportRevokeFailure(key, 23000, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns a SecurityException from the call into false, so the caller reports failure 23000 and
     * goes on with its other keys; other exceptions are not caught here.
     */
    public static boolean callFlag(String tag, Predicate<Boolean> call, boolean value) {
        try {
            return call.test(value);
        } catch (SecurityException e) {
            KpuLog.errorWithTrace(tag, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Both keys drive one call: the banner goes on with the policy's message, a revoked message
     * leaves it on with the default text, and a revoked policy turns it off.
     */
    private void applyBannerPolicy() {
        KpuLog.logInfo("BannerPolicyApplier", "@apply", false);
        if (mdmUtils == null) {
            mdmUtils = new MdmPolicyWrapper(targetMode, 2);
        }
        MdmPolicyWrapper bannerUtils = (MdmPolicyWrapper) mdmUtils;
        BannerPolicy bannerPolicy = (BannerPolicy) currentPolicy;
        String controlledKey = "doDevControlsBannerIsControlled";
        String messageKey = "doDevControlsBannerMessage";
        KPUConstants.OPERATION controlled = (KPUConstants.OPERATION) decisionMap.get(controlledKey);
        KPUConstants.OPERATION message = (KPUConstants.OPERATION) decisionMap.get(messageKey);
        KnoxUtils.logOperation("BannerPolicyApplier", controlledKey, controlled);
        KnoxUtils.logOperation("BannerPolicyApplier", messageKey, message);
        // Stays true when no call is needed, for example when both keys are IDLE, so neither key
        // reports a failure.
        boolean result = true;
        // A revoked controlled key takes precedence over any message change: the banner is turned
        // off, and a message key marked APPLY or REVOKE reports with that same result.
        if (controlled == KPUConstants.OPERATION.REVOKE) {
            result = bannerUtils.setRebootBannerEnabled(null, false);
        } else if (controlled == KPUConstants.OPERATION.APPLY || message == KPUConstants.OPERATION.APPLY || message == KPUConstants.OPERATION.REVOKE) {
            // One call carries both the enabled flag and the message, so a change to either key
            // sends both again. A revoked message is sent as null.
            result = bannerUtils.setRebootBannerEnabled(message == KPUConstants.OPERATION.REVOKE ? null : bannerPolicy.getBannerMessage(), true);
        }
        for (String key : new String[]{controlledKey, messageKey}) {
            // Both keys share the single call's result; the controlled key reports TRUE and the
            // message is masked.
            Object value = controlledKey.equals(key) ? Boolean.TRUE : "****";
            switch ((KPUConstants.OPERATION) decisionMap.get(key)) {
                case IDLE:
                    refreshKeyReport(key);
                    break;
                case APPLY:
                    if (result) {
                        reportSuccess(key, null, value);
                    } else {
                        reportFailureWithValue(key, 23000, null, value);
                    }
                    break;
                case REVOKE:
                    if (result) {
                        reportRevokeSuccess(key, null);
                    } else {
                        reportRevokeFailure(key, 23000, null);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Profiles not listed are disabled (a revoke enables all six). The UUID lists replace the
     * device's black and white lists, and the UUID restriction stays active while either list is
     * set. Discoverable mode is allowed again on a revoke.
     */
    private void applyBluetoothPolicy() {
        KpuLog.logInfo("BluetoothPolicyApplier", "@apply", false);
        if (mdmUtils == null) {
            mdmUtils = new MdmPolicyWrapper(targetMode, 3);
        }
        MdmPolicyWrapper bluetoothUtils = (MdmPolicyWrapper) mdmUtils;
        BluetoothPolicy bluetoothPolicy = (BluetoothPolicy) currentPolicy;

        String key = "doDevControlsBtProfiles";
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("BluetoothPolicyApplier", key, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                // The joined names, for example "a, b", are the reported value whether the call
                // succeeds or fails.
                String[] profiles = bluetoothPolicy.getBluetoothProfiles();
                String value = TextUtils.join(", ", profiles);
                if (bluetoothUtils.enableBluetoothConfigs(new ArrayList<>(Arrays.asList(profiles)), false)) {
                    reportSuccess(key, null, value);
                } else {
                    reportFailureWithValue(key, 23000, null, value);
                }
                break;
            }
            case REVOKE:
                if (bluetoothUtils.enableBluetoothConfigs(null, true)) {
                    reportRevokeSuccess(key, null);
                } else {
                    reportRevokeFailure(key, 23000, null);
                }
                break;
            default:
                break;
        }

        String blacklistKey = "doDevControlsBtUUIDRestrictionBlacklist";
        String whitelistKey = "doDevControlsBtUUIDRestrictionWhitelist";
        // Both lists are handled before the restriction flag, so the flag is set after the final
        // state of each list.
        boolean blacklistChanged = applyBluetoothUuidList(bluetoothUtils, blacklistKey, bluetoothPolicy == null ? null : bluetoothPolicy.getBtUuidRestrictionBlacklist(), true);
        boolean whitelistChanged = applyBluetoothUuidList(bluetoothUtils, whitelistKey, bluetoothPolicy == null ? null : bluetoothPolicy.getBtUuidRestrictionWhitelist(), false);
        // The flag is set only when a list was applied or revoked in this run. It is on when
        // either key still has a value in the current policy; for example, revoking only the black
        // list while a white list remains keeps it on.
        if (blacklistChanged || whitelistChanged) {
            bluetoothUtils.setBluetoothUuidRestriction(bluetoothPolicy != null
                    && (bluetoothPolicy.getAPIValue(blacklistKey) != null || bluetoothPolicy.getAPIValue(whitelistKey) != null));
        }

        // The method reference's boolean result decides success, and a revoke allows discoverable
        // mode again.
        applyFlagKey("BluetoothPolicyApplier", "doDevControlBtDeviceDiscoverable", bluetoothPolicy != null && bluetoothPolicy.getBtDeviceDiscoverableMode(),
                Boolean.TRUE, bluetoothUtils::setBluetoothDiscoverable);
    }

    /**
     * Replaces the black or white UUID list ("NONE" names no UUID); a revoke clears it. Returns
     * whether the list was applied or revoked.
     */
    public final boolean applyBluetoothUuidList(MdmPolicyWrapper bluetoothUtils, String key, String[] uuids, boolean blacklist) {
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("BluetoothPolicyApplier", key, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                return false;
            case APPLY: {
                // The list is cleared first so the new entries replace it rather than merge. A
                // failed clear still lets the add run but marks the key failed.
                boolean result = blacklist ? bluetoothUtils.clearBluetoothBlacklist() : bluetoothUtils.clearBluetoothWhitelist();
                ArrayList<String> uuidList = new ArrayList<>(Arrays.asList(uuids));
                // "NONE" entries are dropped before adding. For example [NONE] only clears the
                // list, while [u1, NONE] clears it and adds u1.
                uuidList.removeAll(Collections.singleton("NONE"));
                if (!uuidList.isEmpty()) {
                    com.samsung.android.knox.bluetooth.BluetoothPolicy sdkPolicy = (com.samsung.android.knox.bluetooth.BluetoothPolicy) bluetoothUtils.policy;
                    result &= callFlag("BluetoothPolicyMDMUtils", add -> blacklist ? sdkPolicy.addBluetoothUUIDsToBlackList(uuidList)
                            : sdkPolicy.addBluetoothUUIDsToWhiteList(uuidList), true);
                }
                // The reported value is the list as configured, including any NONE entry.
                String value = TextUtils.join(", ", uuids);
                if (result) {
                    reportSuccess(key, null, value);
                } else {
                    reportFailureWithValue(key, 23000, null, value);
                }
                // True tells applyBluetoothPolicy to set the UUID restriction flag again, even
                // when this key failed.
                return true;
            }
            case REVOKE:
                if (blacklist ? bluetoothUtils.clearBluetoothBlacklist() : bluetoothUtils.clearBluetoothWhitelist()) {
                    reportRevokeSuccess(key, null);
                } else {
                    reportRevokeFailure(key, 23000, null);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Adds the listed packages to the client certificate manager's exempt list; packages of the
     * previous list that are no longer named leave it. A revoke removes the previous packages.
     */
    private void applyClientCertificatePolicy() {
        KpuLog.logInfo("ClientCertificateManagementPolicyApplier", "@apply", false);
        if (mdmUtils == null) {
            // This helper is built without the target mode, unlike the other kinds.
            mdmUtils = new MdmPolicyWrapper(3);
        }
        MdmPolicyWrapper certificateManager = (MdmPolicyWrapper) mdmUtils;
        String key = isDeviceOrWpcodTarget() ? "doClientCertificatePolicyExemptPackages" : "poClientCertificatePolicyExemptPackages";
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("ClientCertificateManagementPolicyApplier", key, operation);
        // Parsed before the switch because both APPLY and REVOKE use it; it is empty when there is
        // no previous policy.
        ArrayList<String> previousPackages = previousPolicy == null ? new ArrayList<>()
                : KnoxUtils.splitToArrayList(((com.samsung.android.knox.kpu.agent.policy.model.clientcertificate.ClientCertificateManagementPolicy) previousPolicy).getExemptPackages());
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                String exemptPackages = ((com.samsung.android.knox.kpu.agent.policy.model.clientcertificate.ClientCertificateManagementPolicy) currentPolicy).getExemptPackages();
                ArrayList<String> packages = KnoxUtils.splitToArrayList(exemptPackages);
                StringBuilder invalidPackages = new StringBuilder();
                // Invalid names stop the key before any removal or addition, and the message lists
                // them.
                if (!KnoxUtils.validatePackageNames(packages, invalidPackages)) {
                    reportFailureWithValue(key, 31001, resources.getString(R.string.error_invalid_pkg_name_list, invalidPackages.toString()), exemptPackages);
                    break;
                }
                // Only previous packages that the new list no longer names are removed. For
                // example previous [a, b] and new [b, c] removes a and then adds b and c.
                previousPackages.removeAll(packages);
                for (String packageName : previousPackages) {
                    // Removal results are not checked on apply; only a failed addition fails the
                    // key.
                    certificateManager.removeCertExemptPackage(packageName);
                }
                StringBuilder errors = new StringBuilder();
                for (String packageName : packages) {
                    if (!certificateManager.addCertExemptPackage(packageName)) {
                        // Each failed addition appends its own message, built from the package
                        // name and the -2 entry of ApplicationPolicyWrapper.ERROR_MESSAGES.
                        errors.append(resources.getString(R.string.package_error_report_message, packageName, ApplicationPolicyWrapper.ERROR_MESSAGES.get(-2)));
                    }
                }
                if (errors.length() == 0) {
                    reportSuccess(key, null, exemptPackages);
                } else {
                    reportFailureWithValue(key, 23000, errors.toString(), exemptPackages);
                }
                break;
            }
            case REVOKE: {
                boolean removed = true;
                for (String packageName : previousPackages) {
                    removed &= certificateManager.removeCertExemptPackage(packageName);
                }
                if (removed) {
                    reportRevokeSuccess(key, null);
                } else {
                    reportRevokeFailure(key, 23000, null);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Turns on multi-factor authentication of the work profile with the chosen method; a revoke
     * turns it off.
     */
    private void applyCmfaPolicy() {
        KpuLog.logInfo("CMFAPolicyApplier", "@apply", false);
        if (mdmUtils == null) {
            mdmUtils = new app.policy.mode.SecurityPolicyMdm(targetMode);
        }
        app.policy.mode.SecurityPolicyMdm securityMdm = (app.policy.mode.SecurityPolicyMdm) mdmUtils;
        String key = "poCMFAMethod";
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("CMFAPolicyApplier", key, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                String method = ((com.samsung.android.knox.kpu.agent.policy.model.cmfa.CMFAPolicy) currentPolicy).getCMFAMethod();
                // The chosen method is only reported; the call turns multi-factor authentication
                // on without it.
                if (securityMdm.setMultifactorAuthEnabled(true)) {
                    reportSuccess(key, null, method);
                } else {
                    reportFailureWithValue(key, 23000, resources.getString(R.string.error_multifactor_auth), method);
                }
                break;
            }
            case REVOKE:
                if (securityMdm.setMultifactorAuthEnabled(false)) {
                    reportRevokeSuccess(key, null);
                } else {
                    reportRevokeFailure(key, 23000, resources.getString(R.string.error_multifactor_auth));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Work profile and personal names go to the container's custom resources, moving apps into
     * the work profile to RCP, and the screen capture storage to the profile restriction. A revoke
     * restores the defaults.
     */
    private void applyContainerConfigurationPolicy() {
        KpuLog.logInfo("ContainerConfigurationPolicyApplier", "@apply", false);
        if (mdmUtils == null) {
            mdmUtils = new knox.container.ContainerPolicyMdmUtils();
        }
        knox.container.ContainerPolicyMdmUtils containerMdm = (knox.container.ContainerPolicyMdmUtils) mdmUtils;
        com.samsung.android.knox.kpu.agent.policy.model.containerconfiguration.ContainerConfigurationPolicy policy =
                (com.samsung.android.knox.kpu.agent.policy.model.containerconfiguration.ContainerConfigurationPolicy) currentPolicy;
        // Both name keys share one loop; the key decides the resource type and which name is read
        // from the policy.
        for (String key : new String[]{"poPoliciesWpConfigWpName", "poPoliciesWpConfigPersonalName"}) {
            KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
            KnoxUtils.logOperation("ContainerConfigurationPolicyApplier", key, operation);
            int resourceType = "poPoliciesWpConfigWpName".equals(key)
                    ? com.samsung.android.knox.container.ContainerConfigurationPolicy.RES_TYPE_PROFILE_NAME
                    : com.samsung.android.knox.container.ContainerConfigurationPolicy.RES_TYPE_PERSONAL_MODE_NAME;
            switch (operation) {
                case IDLE:
                    refreshKeyReport(key);
                    break;
                case APPLY: {
                    String name = "poPoliciesWpConfigWpName".equals(key) ? policy.getWorkProfileName() : policy.getPersonalName();
                    android.os.Bundle resource = new android.os.Bundle();
                    resource.putString(com.samsung.android.knox.container.ContainerConfigurationPolicy.CUSTOM_RESOURCE_LABEL, name);
                    // 0 is success; any other code fails with 23000 and its name from
                    // ContainerPolicyMdmUtils.errorNames, on apply and on revoke alike.
                    int result = containerMdm.setCustomResource(resourceType, resource);
                    if (result == 0) {
                        reportSuccess(key, null, name);
                    } else {
                        reportFailureWithValue(key, 23000, knox.container.ContainerPolicyMdmUtils.errorNames.get(result), name);
                    }
                    break;
                }
                case REVOKE: {
                    int result = containerMdm.setCustomResource(resourceType, null);
                    if (result == 0) {
                        reportRevokeSuccess(key, null);
                    } else {
                        reportRevokeFailure(key, 23000, knox.container.ContainerPolicyMdmUtils.errorNames.get(result));
                    }
                    break;
                }
                default:
                    break;
            }
        }

        String key = "poPoliciesWpConfigMoveApps";
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("ContainerConfigurationPolicyApplier", key, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY:
            case REVOKE: {
                // Moving apps into the work profile is allowed by default
                boolean allow = operation == KPUConstants.OPERATION.REVOKE || policy.allowMoveApps();
                // Stays false when the RCP call throws, so an exception is reported as a failure.
                boolean result = false;
                try {
                    result = containerMdm.rcpPolicy.allowMoveAppsToContainer(allow);
                } catch (Throwable e) {
                    KpuLog.errorWithTrace("ContainerConfigurationPolicyMDMUtils", e.getMessage(), e);
                }
                // APPLY reports the value it sent, for example false when the policy blocks moving
                // apps.
                if (operation == KPUConstants.OPERATION.REVOKE) {
                    if (result) {
                        reportRevokeSuccess(key, null);
                    } else {
                        reportRevokeFailure(key, 23000, null);
                    }
                } else if (result) {
                    reportSuccess(key, null, allow);
                } else {
                    reportFailureWithValue(key, 23000, null, allow);
                }
                break;
            }
            default:
                break;
        }

        key = "poPoliciesWpConfigStoragePath";
        operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("ContainerConfigurationPolicyApplier", key, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                // The same boolean is sent to the restriction and reported as the value.
                boolean saveToOwner = policy.getStoragePath();
                int result = containerMdm.applyScreenCaptureRestriction(saveToOwner);
                if (result == 0) {
                    reportSuccess(key, null, saveToOwner);
                } else if (result == -3) {
                    reportUnsupportedValue(key, 90000, null, saveToOwner);
                } else {
                    reportFailureWithValue(key, 23000, knox.container.ContainerPolicyMdmUtils.errorNames.get(result), saveToOwner);
                }
                break;
            }
            case REVOKE: {
                int result = containerMdm.applyScreenCaptureRestriction(false);
                if (result == 0 || result == -3) {
                    reportRevokeSuccess(key, null);
                } else {
                    reportRevokeFailure(key, 23000, knox.container.ContainerPolicyMdmUtils.errorNames.get(result));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The NTP server settings go to the device's date-time policy (a revoke clears them, so the
     * device's own server is used again); date and time changes are allowed again on a revoke.
     * An unreachable server is reported later by DateTimeReceiver under the same key.
     */
    private void applyDateTimePolicy() {
        KpuLog.logInfo("DateTimePolicyApplier", "@apply", false);
        // A WPCOD policy acts on the parent instance; any other target uses the instance of the
        // running user.
        com.samsung.android.knox.EnterpriseDeviceManager deviceManager = isWpcodPolicy()
                ? com.samsung.android.knox.EnterpriseDeviceManager.getParentInstance(DeviceState.getContext())
                : com.samsung.android.knox.EnterpriseDeviceManager.getInstance(DeviceState.getContext());
        com.samsung.android.knox.datetime.DateTimePolicy sdkPolicy = deviceManager.getDateTimePolicy();
        DateTimePolicy dateTimePolicy = (DateTimePolicy) currentPolicy;

        String key = "doDateTimeNTPServer";
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("DateTimePolicyApplier", key, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                // All five NTP fields are copied from one configuration into a single NtpInfo
                // before the one setNtpInfo call.
                DateTimeNTPServerConfig config = dateTimePolicy.getNTPServerConfig();
                com.samsung.android.knox.datetime.NtpInfo ntpInfo = new com.samsung.android.knox.datetime.NtpInfo();
                ntpInfo.setServer(config.getNTPServerURL());
                ntpInfo.setTimeout(config.getNTPServerTimeout());
                ntpInfo.setMaxAttempts(config.getNTPServerMaxAttempts());
                ntpInfo.setPollingInterval(config.getNTPServerPollingInterval());
                ntpInfo.setPollingIntervalShorter(config.getNTPServerPollingIntervalShorter());
                // callFlag is used here only to turn a SecurityException into a failure; the
                // lambda ignores its true argument.
                if (callFlag("DateTimePolicyApplier", set -> sdkPolicy.setNtpInfo(ntpInfo), true)) {
                    reportSuccess(key, null, "****");
                } else {
                    reportFailureWithValue(key, 23000, null, "****");
                }
                break;
            }
            case REVOKE:
                if (callFlag("DateTimePolicyApplier", set -> sdkPolicy.setNtpInfo(null), true)) {
                    reportRevokeSuccess(key, null);
                } else {
                    reportRevokeFailure(key, 23000, null);
                }
                break;
            default:
                break;
        }

        // A null sub-policy gives false, and a revoke sends TRUE.
        applyFlagKey("DateTimePolicyApplier", "doDateTimeChangeIsAllowed", dateTimePolicy != null && dateTimePolicy.getAllowDateTimeChange(),
                Boolean.TRUE, sdkPolicy::setDateTimeChangeAllowed);
    }

    /**
     * Account addition is turned off by putting every account of each account type (the device's
     * authenticators and the configured types) on the addition deny list; the configured accounts
     * go on the addition allow list of their type, replacing the previous ones.
     */
    private void applyDeviceAccountPolicy() {
        KpuLog.logInfo("DeviceAccountPolicyApplier", "@apply", false);
        if (mdmUtils == null) {
            // An anonymous KnoxMdmBase gives access to its deviceManager without a kind-specific
            // helper.
            mdmUtils = new KnoxMdmBase() {
            };
        }
        com.samsung.android.knox.accounts.DeviceAccountPolicy accountPolicy = mdmUtils.deviceManager.getDeviceAccountPolicy();
        com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountPolicy current =
                (com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountPolicy) currentPolicy;
        com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountPolicy previous =
                (com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountPolicy) previousPolicy;

        String additionKey = isDeviceOrWpcodTarget() ? "doDeviceAccountAdditionIsEnabled" : "poDeviceAccountAdditionIsEnabled";
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(additionKey);
        // The log line names the step rather than the key.
        KnoxUtils.logOperation("DeviceAccountPolicyApplier", "applyAccountAddition", operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(additionKey);
                break;
            case APPLY: {
                // For each type, enabled clears the addition deny list, and disabled adds the
                // pattern ".*", which matches every account name of that type.
                boolean enabled = current.isDeviceAccountAdditionEnabled();
                boolean result = true;
                // The types cover the device's authenticators and both policies, so a type
                // configured only in the previous policy is still handled.
                for (String type : accountTypes(current, previous)) {
                    // Each type is tried even after one fails; the combined result decides the
                    // key.
                    result &= enabled ? accountPolicy.clearAccountsFromAdditionBlackList(type)
                            : accountPolicy.addAccountsToAdditionBlackList(type, Collections.singletonList(".*"));
                }
                if (result) {
                    reportSuccess(additionKey, null, enabled);
                } else {
                    reportFailureWithValue(additionKey, 23000, null, enabled);
                }
                break;
            }
            case REVOKE: {
                boolean result = true;
                for (String type : accountTypes(current, previous)) {
                    result &= accountPolicy.clearAccountsFromAdditionBlackList(type);
                }
                if (result) {
                    reportRevokeSuccess(additionKey, null);
                } else {
                    reportRevokeFailure(additionKey, 23000, null);
                }
                break;
            }
            default:
                break;
        }

        String configsKey = "profileDeviceAccountPolicyConfigurations";
        operation = (KPUConstants.OPERATION) decisionMap.get(configsKey);
        KnoxUtils.logOperation("DeviceAccountPolicyApplier", "applyAccountAdditionConfigurations", operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(configsKey);
                break;
            case APPLY:
            case REVOKE: {
                boolean result = true;
                // APPLY and REVOKE both clear the allow lists of the previous configurations'
                // types first, so an apply replaces the earlier lists instead of adding to them.
                if (previous != null && previous.getDeviceAccountAdditionConfigs() != null) {
                    for (com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountAdditionConfig config : previous.getDeviceAccountAdditionConfigs()) {
                        result &= accountPolicy.clearAccountsFromAdditionWhiteList(config.mAccountType);
                    }
                }
                // A revoke ends after the clearing and reports its result.
                if (operation == KPUConstants.OPERATION.REVOKE) {
                    if (result) {
                        reportRevokeSuccess(configsKey, null);
                    } else {
                        reportRevokeFailure(configsKey, 23000, null);
                    }
                    break;
                }
                for (com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountAdditionConfig config : current.getDeviceAccountAdditionConfigs()) {
                    ArrayList<String> accounts = KnoxUtils.splitToArrayList(config.mAccounts);
                    // A configuration without accounts only has its old list cleared; for example
                    // an empty account string adds nothing for its type.
                    if (!accounts.isEmpty()) {
                        result &= accountPolicy.addAccountsToAdditionWhiteList(config.mAccountType, accounts);
                    }
                }
                if (result) {
                    // The reported value is masked, since it names accounts.
                    reportSuccess(configsKey, null, "****");
                } else {
                    reportFailureWithValue(configsKey, 23000, null, "****");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The account types known to the device and those named by the current and previous
     * configurations.
     */
    private static java.util.Set<String> accountTypes(com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountPolicy current,
                                                      com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountPolicy previous) {
        // LinkedHashSet drops duplicate types and keeps insertion order: the device's types first,
        // then the configured ones.
        java.util.Set<String> types = new java.util.LinkedHashSet<>();
        for (android.accounts.AuthenticatorDescription authenticator : android.accounts.AccountManager.get(DeviceState.getContext()).getAuthenticatorTypes()) {
            types.add(authenticator.type);
        }
        for (com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountPolicy policy : new com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountPolicy[]{current, previous}) {
            if (policy != null && policy.getDeviceAccountAdditionConfigs() != null) {
                for (com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountAdditionConfig config : policy.getDeviceAccountAdditionConfigs()) {
                    if (!TextUtils.isEmpty(config.mAccountType)) {
                        types.add(config.mAccountType);
                    }
                }
            }
        }
        return types;
    }

    /**
     * OTA, auto update and recovery mode are set through FirmwareUpgradeMdm; a revoke allows them
     * again. Launching the E-FOTA client waits for the delayed policies while a password change is
     * pending.
     */
    private void applyFirmwareUpgradePolicy() {
        KpuLog.logInfo("FirmwareUpgradePolicyApplier", "@apply", false);
        if (mdmUtils == null) {
            mdmUtils = new FirmwareUpgradeMdm(targetMode);
        }
        FirmwareUpgradePolicy policy = (FirmwareUpgradePolicy) currentPolicy;
        // The three restriction keys share one loop, and setFirmwareRestriction maps each key to
        // its FirmwareUpgradeMdm check.
        for (String key : new String[]{"doFotaUpdateOTA", "doFotaUpdateAutoUpdate", "doFotaUpdateRecoveryMode"}) {
            KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
            KnoxUtils.logOperation("FirmwareUpgradePolicyApplier", key, operation);
            switch (operation) {
                case IDLE:
                    refreshKeyReport(key);
                    break;
                case APPLY: {
                    boolean value = "doFotaUpdateOTA".equals(key) ? policy.isAllowFotaOtaUpdate()
                            : "doFotaUpdateAutoUpdate".equals(key) ? policy.isAllowFotaAutoUpdate() : policy.isAllowFotaRecoveryModeUpdate();
                    int result = setFirmwareRestriction(key, value);
                    if (result == 0) {
                        reportSuccess(key, null, value);
                    } else if (result == -1) {
                        reportUnsupportedValue(key, 90000, null, value);
                    } else {
                        reportFailureWithValue(key, 23000, (String) FirmwareUpgradeMdm.errorNames.get(result), value);
                    }
                    break;
                }
                case REVOKE: {
                    int result = setFirmwareRestriction(key, true);
                    if (result == 0 || result == -1) {
                        reportRevokeSuccess(key, null);
                    } else {
                        reportRevokeFailure(key, 23000, (String) FirmwareUpgradeMdm.errorNames.get(result));
                    }
                    break;
                }
                default:
                    break;
            }
        }

        String key = "doFotaUpdateInstallLaunchClient";
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("FirmwareUpgradePolicyApplier", key, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY:
                // A launch turned off in the policy reports success with FALSE and starts nothing.
                if (!policy.isEnableFotaUpdateInstallLaunchClient()) {
                    reportSuccess(key, null, Boolean.FALSE);
                } else if (PolicyPreferences.getInstance().preferences.getBoolean("KPU_FLOW_DELAY_POLICY_APPLY", false)) {
                    // reported once the delayed policies run (execute)
                    DelayedPoliciesTracker.addCallBackEventName(KPUConstants.DELAY_APPLIED_POLICY.EFOTA_LAUNCH_CLIENT.name());
                } else {
                    // Reports at once when the client is already installed; otherwise the install
                    // callbacks report.
                    launchFotaClient();
                }
                break;
            case REVOKE:
                // A revoke changes nothing on the device; a client that was launched keeps
                // running.
                reportRevokeSuccess(key, null);
                break;
            default:
                break;
        }
    }

    /**
     * Any key other than the OTA and auto-update keys goes to the recovery check.
     */
    public final int setFirmwareRestriction(String key, boolean value) {
        FirmwareUpgradeMdm fotaMdm = (FirmwareUpgradeMdm) mdmUtils;
        if ("doFotaUpdateOTA".equals(key)) {
            return fotaMdm.checkOtaUpgrade(value);
        }
        if ("doFotaUpdateAutoUpdate".equals(key)) {
            return fotaMdm.checkFirmwareAutoUpdate(value);
        }
        return fotaMdm.checkFirmwareRecovery(value);
    }

    /**
     * Starts the E-FOTA client, downloading and installing it first when missing. The result of an
     * install is reported and saved when AppUpdateHandler calls back.
     */
    public final void launchFotaClient() {
        // isSepLite selects which of the two client package names is used.
        String packageName = KnoxUtils.isSepLite(DeviceState.getContext(), false)
                ? "com.samsung.android.knox.core.efota" : "com.samsung.android.knox.efota";
        // An installed client is started right away and reported before this method returns.
        if (KnoxUtils.isPackageInstalled(packageName)) {
            startFotaClient(packageName);
            return;
        }
        KpuLog.logInfo("FirmwareUpgradePolicyApplier", "@launchFotaClient - installing " + packageName, true);
        // The callbacks report and save themselves, because the install outcome arrives after the
        // caller has already saved the report.
        AppUpdateHandler handler = new AppUpdateHandler(DeviceState.getContext(), new AppUpdateCallback() {
            @Override
            public void onFailure(int errorCode) {
                KpuLog.logError("FirmwareUpgradePolicyApplier", "E-FOTA client install failure : " + errorCode);
                // An install failure reports the error code and message mapped for -5 in
                // ApplicationPolicyWrapper.
                reportFailureWithValue("doFotaUpdateInstallLaunchClient", (Integer) ApplicationPolicyWrapper.ERROR_CODE_MAP.get(-5),
                        resources.getString(R.string.package_error_report_message, packageName, ApplicationPolicyWrapper.ERROR_MESSAGES.get(-5)), Boolean.TRUE);
                ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
            }

            @Override
            public void onSuccess() {
                startFotaClient(packageName);
                ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
            }
        });
        // Posts the package name to the handler; one of the callbacks above runs when the handler
        // is done.
        handler.sendMessage(Message.obtain(handler, 0, packageName));
    }

    public final void startFotaClient(String packageName) {
        boolean launched = false;
        try {
            // Any Throwable from startApp is logged and treated as not launched.
            launched = ((FirmwareUpgradeMdm) mdmUtils).applicationPolicy.startApp(packageName, null);
        } catch (Throwable e) {
            KpuLog.logException("FirmwareUpgradeMDMUtils", e.getMessage(), e);
        }
        if (launched) {
            reportSuccess("doFotaUpdateInstallLaunchClient", null, Boolean.TRUE);
        } else {
            reportFailureWithValue("doFotaUpdateInstallLaunchClient", 23000,
                    resources.getString(R.string.package_error_report_message, packageName, ApplicationPolicyWrapper.ERROR_MESSAGES.get(-2)), Boolean.TRUE);
        }
    }

    /**
     * Runs the E-FOTA client launch held back by applyPolicy (FlowHandler.applyDelayedPolicies),
     * then saves the firmware category report.
     */
    public final void execute() {
        KpuLog.logInfo("FirmwareUpgradePolicyApplier", "@applyDelayedLaunchClient", false);
        // The helper is created here as well, in case applyPolicy has not created it on this
        // instance.
        if (mdmUtils == null) {
            mdmUtils = new FirmwareUpgradeMdm(targetMode);
        }
        launchFotaClient();
        // Saved right after the launch attempt; if an install is under way, its callback saves
        // again later.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * NFC is turned on or off, then the user's change of it allowed or not. A revoke gives the
     * choice back to the user and leaves NFC as it is.
     */
    private void applyNfcPolicy() {
        KpuLog.logInfo("NfcPolicyApplier", "@apply", false);
        if (mdmUtils == null) {
            mdmUtils = new RestrictionPolicyMdmUtils(targetMode);
        }
        // NFC uses the Knox restriction policy held by the restriction helper.
        com.samsung.android.knox.restriction.RestrictionPolicy sdkPolicy = ((RestrictionPolicyMdmUtils) mdmUtils).knoxRestrictionPolicy;
        NfcPolicy nfcPolicy = (NfcPolicy) currentPolicy;
        applyFlagKey("NfcPolicyApplier", "doDevControlsNfcTurnOn", nfcPolicy != null && nfcPolicy.getTurnOn(), null, sdkPolicy::setEnableNFC);
        applyFlagKey("NfcPolicyApplier", "doDevControlsNfcUserChange", nfcPolicy != null && nfcPolicy.getUserChange(), Boolean.TRUE, sdkPolicy::setNFCStateChangeAllowed);
    }

    /**
     * The restriction keys are applied by category: 0 common, 1 connection, 2 USB and SD card. The
     * categories write into this category report and hand their status back.
     */
    private void applyRestrictionPolicy() {
        KpuLog.logInfo("RestrictionPolicyApplier", "@apply", false);
        if (mdmUtils == null) {
            mdmUtils = new RestrictionPolicyMdmUtils(targetMode);
        }
        // Categories 0, 1 and 2 run in order and share decisionMap and categoryReport. status is
        // passed from one to the next, so the applier keeps the status the last category returns.
        for (int category = 0; category < 3; category++) {
            RestrictionCategoryApplier categoryApplier = new RestrictionCategoryApplier(decisionMap, status, categoryReport, targetMode,
                    (RestrictionPolicyMdmUtils) mdmUtils, (RestrictionPolicy) restrictionPolicy, category);
            categoryApplier.apply();
            status = categoryApplier.status;
        }
    }

    /**
     * Data roaming is turned on or off, then the user's changes of data and voice roaming allowed
     * or not. A revoke gives both choices back to the user and leaves data roaming as it is.
     */
    private void applyRoamingPolicy() {
        KpuLog.logInfo("RoamingPolicyApplier", "@apply", false);
        if (mdmUtils == null) {
            mdmUtils = new RestrictionPolicyMdmUtils(targetMode);
        }
        com.samsung.android.knox.restriction.RoamingPolicy sdkPolicy = ((RestrictionPolicyMdmUtils) mdmUtils).roamingPolicy;
        RoamingPolicy roamingPolicy = (RoamingPolicy) currentPolicy;
        // The data roaming state goes first; its revoke passes null, so the state stays as it is.
        applyFlagKey("RoamingPolicyApplier", "doDevControlsDataRoamingTurnOn", roamingPolicy != null && roamingPolicy.getDataTurnOn(), null, sdkPolicy::setRoamingData);
        applyFlagKey("RoamingPolicyApplier", "doDevControlsDataRoamingUserChange", roamingPolicy != null && roamingPolicy.getDataChange(), Boolean.TRUE,
                sdkPolicy::setRoamingDataChangeAllowed);
        applyFlagKey("RoamingPolicyApplier", "doDevControlsVoiceCallUserChange", roamingPolicy != null && roamingPolicy.getVoiceChange(), Boolean.TRUE,
                sdkPolicy::setRoamingVoiceCallsChangeAllowed);
    }

    /**
     * The device settings go through the custom SettingsManager and SystemManager; a revoke shows
     * the menus again, turns the forced states off and lets the user change the input method.
     * Locale and brightness keep their last value on a revoke.
     */
    private void applySettingsPolicy() {
        KpuLog.logInfo("SettingsPolicyApplier", "@apply", false);
        if (mdmUtils == null) {
            mdmUtils = new KnoxMdmBase() {
            };
        }
        com.samsung.android.knox.kpu.agent.policy.model.devicesettings.SettingsPolicy policy =
                (com.samsung.android.knox.kpu.agent.policy.model.devicesettings.SettingsPolicy) currentPolicy;
        com.samsung.android.knox.custom.SettingsManager settingsManager = mdmUtils.customDeviceManager.getSettingsManager();
        com.samsung.android.knox.custom.SystemManager systemManager = mdmUtils.customDeviceManager.getSystemManager();
        // hideKeys and hideFlags are parallel arrays, so the position of a hide key picks its
        // flag; for example doSettingsHideBluetooth at index 2 gives SETTINGS_BLUETOOTH.
        String[] hideKeys = {"doSettingsHideAirplaneMode", "doSettingsHideWiFi", "doSettingsHideBluetooth", "doSettingsHideLanguage",
                "doSettingsHideBackUpAndReset", "doSettingsHideDeveloper", "doSettingsHideLockScreen"};
        int[] hideFlags = {com.samsung.android.knox.custom.CustomDeviceManager.SETTINGS_FLIGHT_MODE, com.samsung.android.knox.custom.CustomDeviceManager.SETTINGS_WIFI,
                com.samsung.android.knox.custom.CustomDeviceManager.SETTINGS_BLUETOOTH, com.samsung.android.knox.custom.CustomDeviceManager.SETTINGS_LANGUAGE,
                com.samsung.android.knox.custom.CustomDeviceManager.SETTINGS_BACKUP_RESET, com.samsung.android.knox.custom.CustomDeviceManager.SETTINGS_DEVELOPER,
                com.samsung.android.knox.custom.CustomDeviceManager.SETTINGS_LOCKSCREEN};
        // The keys are handled in a fixed order with one report each; an error caught for one key
        // does not stop the rest.
        for (String key : new String[]{"doSettingsHideAirplaneMode", "doSettingsHideWiFi", "doSettingsHideBluetooth", "doSettingsHideLanguage",
                "doSettingsHideBackUpAndReset", "doSettingsHideDeveloper", "doSettingsHideLockScreen", "doSettingsAutoStartUp", "doSettingsInputMethod",
                "doSettingsSystemLocale", "doSettingsPowerOFF", "doSettingsMobileDataEnable", "doSettingsNoBatteryMode", "doSettingsScreenBrightness",
                "doSettingsPowerSavings", "doSettingsLockScreenShortcut"}) {
            KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
            KnoxUtils.logOperation("SettingsPolicyApplier", key, operation);
            if (operation == KPUConstants.OPERATION.IDLE) {
                refreshKeyReport(key);
                continue;
            }
            // An operation other than IDLE, APPLY and REVOKE skips the key without touching its
            // report.
            if (operation != KPUConstants.OPERATION.APPLY && operation != KPUConstants.OPERATION.REVOKE) {
                continue;
            }
            // The input method follows its own flow and reports itself.
            if ("doSettingsInputMethod".equals(key)) {
                applyInputMethod();
                continue;
            }
            boolean revoke = operation == KPUConstants.OPERATION.REVOKE;
            // The value stays null on a revoke; some cases below replace it with the value they
            // actually send.
            Object value = revoke ? null : policy.getAPIValue(key);
            int result;
            try {
                switch (key) {
                    case "doSettingsAutoStartUp":
                        // ON is sent only when applying and the policy forces auto start-up; a
                        // revoke sends OFF.
                        result = systemManager.setForceAutoStartUpState(!revoke && policy.getForceAutoStartUp()
                                ? com.samsung.android.knox.custom.CustomDeviceManager.ON : com.samsung.android.knox.custom.CustomDeviceManager.OFF);
                        break;
                    case "doSettingsSystemLocale": {
                        if (revoke) {
                            result = 0;
                            break;
                        }
                        com.samsung.android.knox.kpu.agent.policy.model.devicesettings.SystemLocale locale = policy.getSystemLocale();
                        // The reported value joins language and country, for example "en" and "US"
                        // give "en_US", or just "en" when the country is empty. An empty language
                        // is rejected as -50 without a call.
                        value = locale.mLanguage + (TextUtils.isEmpty(locale.mCountry) ? "" : "_" + locale.mCountry);
                        result = TextUtils.isEmpty(locale.mLanguage) ? -50 : settingsManager.setSystemLocale(locale.mLanguage, locale.mCountry);
                        break;
                    }
                    case "doSettingsPowerOFF":
                        result = systemManager.setForceAutoShutDownState(!revoke && policy.getEnableAutoPowerOff()
                                ? com.samsung.android.knox.custom.CustomDeviceManager.ON : com.samsung.android.knox.custom.CustomDeviceManager.OFF);
                        break;
                    case "doSettingsMobileDataEnable":
                        // A revoke passes true, so mobile data is turned on.
                        result = settingsManager.setMobileDataState(revoke || policy.getMobileDataEnabled());
                        break;
                    case "doSettingsNoBatteryMode":
                        result = systemManager.setNoBatteryModeState(!revoke && policy.getNoBatteryMode());
                        break;
                    case "doSettingsScreenBrightness": {
                        if (revoke) {
                            result = 0;
                            break;
                        }
                        int level;
                        try {
                            // A non-numeric level becomes -1 and is rejected below. For example "
                            // 128 " is trimmed and sent as 128, while "300" gives -50.
                            level = Integer.parseInt(policy.getScreenBrightnessLevel().trim());
                        } catch (NumberFormatException e) {
                            level = -1;
                        }
                        // brightness levels run from 0 to 255
                        result = level < 0 || level > 255 ? -50 : settingsManager.setBrightness(level);
                        break;
                    }
                    case "doSettingsPowerSavings": {
                        // With a null powerSaving, enabled is false and the && checks stop the two
                        // option reads. The CPU and brightness options are on only when power
                        // saving itself is enabled.
                        com.samsung.android.knox.kpu.agent.policy.model.devicesettings.PowerSaving powerSaving = revoke ? null : policy.getPowerSavingMode();
                        boolean enabled = powerSaving != null && Boolean.TRUE.equals(powerSaving.mPowerSavingEnabled);
                        value = enabled;
                        result = settingsManager.setPowerSavingMode(enabled, enabled && Boolean.TRUE.equals(powerSaving.mPowerSavingLimitCPU),
                                enabled && Boolean.TRUE.equals(powerSaving.mPowerSavingReduceBrightness));
                        break;
                    }
                    case "doSettingsLockScreenShortcut":
                        // An applied value counts as on when it is "cf_on" or "true" in any letter
                        // case; a revoke turns the shortcut on.
                        result = settingsManager.setLockscreenShortcutState(revoke || "cf_on".equals(value) || "true".equalsIgnoreCase((String) value));
                        break;
                    default: {
                        // Every key that reaches this branch is one of the seven hide keys, so
                        // indexOf finds it. The menu is hidden only when applying with TRUE.
                        int index = java.util.Arrays.asList(hideKeys).indexOf(key);
                        result = settingsManager.setSettingsHiddenState(!revoke && Boolean.TRUE.equals(value), hideFlags[index]);
                        break;
                    }
                }
            } catch (SecurityException | NoSuchMethodError e) {
                KpuLog.errorWithTrace("SettingsPolicyApplier", e.getMessage(), e);
                // NoSuchMethodError means the running SDK lacks the method and maps to -6, which
                // is reported as unsupported; a SecurityException maps to -1.
                result = e instanceof NoSuchMethodError ? -6 : -1;
            }
            reportSettingResult(key, result, value, revoke);
        }
    }

    /**
     * 0 is success, -6 not supported; other results fail with their custom SDK error code (an
     * invalid value gives 31001).
     */
    private void reportSettingResult(String key, int result, Object value, boolean revoke) {
        if (revoke) {
            // An unsupported result counts as a successful revoke.
            if (result == 0 || result == -6) {
                reportRevokeSuccess(key, null);
            } else {
                reportRevokeFailure(key, device.customization.DeviceCustomizationPolicyApplier.toErrorCode(result), null);
            }
        } else if (result == 0) {
            reportSuccess(key, null, value);
        } else if (result == -6) {
            reportUnsupportedValue(key, 90010, null, value);
        } else {
            // The error code comes from DeviceCustomizationPolicyApplier.toErrorCode; only -50
            // also carries the ERROR_INVALID_VALUE message.
            reportFailureWithValue(key, device.customization.DeviceCustomizationPolicyApplier.toErrorCode(result),
                    result == -50 ? "ERROR_INVALID_VALUE" : null, value);
        }
    }

    /**
     * Sets and locks the input method of the configured package. A package not installed yet is
     * handed to the app listener, which applies it again (INPUT_METHOD) once it is installed. A
     * revoke lets the user change the current input method again.
     */
    public final void applyInputMethod() {
        String key = "doSettingsInputMethod";
        if (mdmUtils == null) {
            mdmUtils = new KnoxMdmBase() {
            };
        }
        com.samsung.android.knox.custom.SettingsManager settingsManager = mdmUtils.customDeviceManager.getSettingsManager();
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KpuLog.logInfo("SettingsPolicyApplier", "@applyInputMethod - " + operation, false);
        try {
            if (operation == KPUConstants.OPERATION.REVOKE) {
                // A revoke sends the current default input method with false, so the user can
                // change it again while it stays selected.
                String currentId = android.provider.Settings.Secure.getString(DeviceState.getContext().getContentResolver(),
                        android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
                int result = settingsManager.setInputMethod(currentId, false);
                reportSettingResult(key, result, null, true);
                return;
            }
            // Any other operation returns without a report.
            if (operation != KPUConstants.OPERATION.APPLY) {
                return;
            }
            String packageName = ((com.samsung.android.knox.kpu.agent.policy.model.devicesettings.SettingsPolicy) currentPolicy).getInputMethod().mPackageName;
            // An invalid name fails with 31001 before the install check.
            if (!KnoxUtils.isValidPackageName(packageName)) {
                reportFailureWithValue(key, 31001, resources.getString(R.string.error_invalid_pkg_name), packageName);
                return;
            }
            if (!KnoxUtils.isPackageInstalled(packageName)) {
                // The listener is registered first; the key is reported as failed with the -5
                // package error until the package is installed and applied again.
                app.event.KPUUtils.handleAppInstallListener(KPUConstants.POLICY_TYPE.INPUT_METHOD, new String[]{packageName});
                reportFailureWithValue(key, (Integer) ApplicationPolicyWrapper.ERROR_CODE_MAP.get(-5),
                        resources.getString(R.string.package_error_report_message, packageName, ApplicationPolicyWrapper.ERROR_MESSAGES.get(-5)), packageName);
                return;
            }
            String inputMethodId = null;
            android.view.inputmethod.InputMethodManager inputMethodManager =
                    DeviceState.getContext().getSystemService(android.view.inputmethod.InputMethodManager.class);
            // The first input method whose package matches is chosen; an installed package without
            // one gives -50.
            for (android.view.inputmethod.InputMethodInfo info : inputMethodManager.getInputMethodList()) {
                if (packageName.equals(info.getPackageName())) {
                    inputMethodId = info.getId();
                    break;
                }
            }
            int result = inputMethodId == null ? -50 : settingsManager.setInputMethod(inputMethodId, true);
            reportSettingResult(key, result, packageName, false);
        } catch (SecurityException | NoSuchMethodError e) {
            KpuLog.errorWithTrace("SettingsPolicyApplier", e.getMessage(), e);
            // A caught error reports as an apply or revoke failure depending on the operation,
            // with no value.
            reportSettingResult(key, e instanceof NoSuchMethodError ? -6 : -1, null, operation == KPUConstants.OPERATION.REVOKE);
        }
    }

    /**
     * The roaming settings of the listed networks are stored for the settings app; a revoke writes
     * the default settings for the previous networks. Out-of-range values are rejected by
     * AdvancedWifiPolicyMdmUtils and reported with its error name and the network.
     */
    private void applyAdvancedWifiPolicy() {
        KpuLog.logInfo("AdvancedWifiPolicyApplier", "@apply", false);
        if (mdmUtils == null) {
            mdmUtils = new AdvancedWifiPolicyMdmUtils();
        }
        AdvancedWifiPolicyMdmUtils advancedWifiUtils = (AdvancedWifiPolicyMdmUtils) mdmUtils;
        String key = "doDevControlsAdvancedWifiIsControlled";
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("AdvancedWifiPolicyApplier", key, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                Map<String, AdvancedWifiConfig> configs = ((AdvancedWifiPolicy) currentPolicy).getAdvancedWifiConfigMap();
                // The helper takes the number of networks and the map; false applies the
                // configured values, and the revoke below passes true.
                int result = advancedWifiUtils.applyAdvancedWifiPolicy(configs.size(), configs, false);
                if (result == 0) {
                    reportSuccess(key, null, "****");
                } else if (result == -2) {
                    reportUnsupportedValue(key, 90000, null, "****");
                } else {
                    String error = (String) AdvancedWifiPolicyMdmUtils.errorMessages.get(result);
                    // Codes -3 and below come with the failing network's name, so lastWifiName is
                    // appended to the error message after " : ".
                    reportFailureWithValue(key, 23000, result <= -3 ? error + " : " + advancedWifiUtils.lastWifiName : error, "****");
                }
                break;
            }
            case REVOKE: {
                Map<String, AdvancedWifiConfig> configs = previousPolicy == null ? null : ((AdvancedWifiPolicy) previousPolicy).getAdvancedWifiConfigMap();
                // Without a previous map there is nothing to reset, and the revoke succeeds.
                int result = configs == null ? 0 : advancedWifiUtils.applyAdvancedWifiPolicy(configs.size(), configs, true);
                // -2 is reported as unsupported with 90000 on apply and counts as a successful
                // revoke.
                if (result == 0 || result == -2) {
                    reportRevokeSuccess(key, null);
                } else {
                    reportRevokeFailure(key, 23000, (String) AdvancedWifiPolicyMdmUtils.errorMessages.get(result));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The Wi-Fi restrictions go through WifiPolicyUtils; a revoke allows again what they blocked.
     * The listed networks need the agent's own licence: when it is not active yet, it is activated
     * first and the networks are added by onLicenseActivated (LicenseActivationCallback).
     */
    private void applyWifiPolicy() {
        KpuLog.logInfo("WifiPolicyApplier", "@apply", false);
        if (mdmUtils == null) {
            mdmUtils = new WifiPolicyUtils(targetMode);
        }
        WifiPolicyUtils wifiUtils = (WifiPolicyUtils) mdmUtils;
        WifiPolicy wifiPolicy = (WifiPolicy) currentPolicy;
        applyFlagKey("WifiPolicyApplier", "doDevControlsWifiOpenConnection", wifiPolicy != null && wifiPolicy.getWifiOpenConnection(), Boolean.TRUE,
                wifiUtils::setOpenConnectionAllowed);

        // Applied after the open connection: both set the minimum security level
        String key = "doDevControlsWifiMinimumSecurity";
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("WifiPolicyApplier", key, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY:
                // The minimum security level is the reported value in both outcomes.
                if (wifiUtils.setMinimumSecurity(wifiPolicy.getMinimumSecurity())) {
                    reportSuccess(key, null, wifiPolicy.getMinimumSecurity());
                } else {
                    reportFailureWithValue(key, 23000, null, wifiPolicy.getMinimumSecurity());
                }
                break;
            case REVOKE:
                // A revoke does not reset the level directly: it sends the open-connection setting
                // again, from the current policy or true when there is none.
                if (wifiUtils.setOpenConnectionAllowed(wifiPolicy == null || wifiPolicy.getWifiOpenConnection())) {
                    reportRevokeSuccess(key, null);
                } else {
                    reportRevokeFailure(key, 23000, null);
                }
                break;
            default:
                break;
        }

        applyFlagKey("WifiPolicyApplier", "doDevControlsWifiAutomaticConnection", wifiPolicy != null && wifiPolicy.getAutoConnection(), Boolean.TRUE,
                wifiUtils::setAutomaticConnection);
        applyFlagKey("WifiPolicyApplier", "doDevControlsWifiStateChange", wifiPolicy != null && wifiPolicy.getStateChange(), Boolean.TRUE,
                wifiUtils::setWifiStateChangeAllowed);
        applyFlagKey("WifiPolicyApplier", "doDevControlsWifiHotspotUserChange", wifiPolicy != null && wifiPolicy.getWifiHotspotUserChange(), Boolean.TRUE,
                wifiUtils::setWifiApUserModificationAllowed);
        // setPasswordVisible takes the hidden flag
        applyFlagKey("WifiPolicyApplier", "doDevControlsWifiPasswordToBeVisible", wifiPolicy != null && wifiPolicy.getShowPassword(), Boolean.TRUE,
                show -> wifiUtils.setPasswordVisible(!show));
        // The block value is inverted for allowOpenWifiAp, and a revoke passes FALSE, which allows
        // open hotspots again.
        applyFlagKey("WifiPolicyApplier", "doDevControlsWifiHotspotBlock", wifiPolicy != null && wifiPolicy.getBlockOpenWifiHotspot(), Boolean.FALSE,
                block -> wifiUtils.wifiPolicy.allowOpenWifiAp(!block));

        // The hotspot keeps its name and password on a revoke
        key = "doDevControlsWifiHotspotSsid";
        operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("WifiPolicyApplier", key, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                WifiApSetting apSetting = wifiPolicy.getWifiApSetting();
                String password = apSetting.getWifiHotspotPassword();
                // An empty password selects an open hotspot; any other password selects WPA2_PSK.
                if (callFlag("WifiPolicyMDMUtils", set -> wifiUtils.wifiPolicy.setWifiApSetting(apSetting.getWifiHotspotSsid(),
                        TextUtils.isEmpty(password) ? "Open" : "WPA2_PSK", password), true)) {
                    reportSuccess(key, null, "****");
                } else {
                    reportFailureWithValue(key, 23000, null, "****");
                }
                break;
            }
            case REVOKE:
                reportRevokeSuccess(key, null);
                break;
            default:
                break;
        }

        // The listed SSIDs replace the SSID black list, which is then enforced
        key = "doDevControlsWifiBlockNetworkConnection";
        operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("WifiPolicyApplier", key, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                ArrayList<String> ssids = KnoxUtils.splitToArrayList(wifiPolicy.getBlockNetworkConnection());
                // Clearing, adding and activating all run; a false from any of them fails the key.
                boolean result = wifiUtils.clearSsidBlacklist();
                result &= callFlag("WifiPolicyMDMUtils", add -> wifiUtils.wifiPolicy.addWifiSsidsToBlackList(ssids), true);
                result &= wifiUtils.activateSsidRestriction(true);
                if (result) {
                    reportSuccess(key, null, "****");
                } else {
                    reportFailureWithValue(key, 23000, null, "****");
                }
                break;
            }
            case REVOKE: {
                boolean result = wifiUtils.clearSsidBlacklist();
                // The restriction is turned off only when it is active; the blocked networks are
                // cleared on every revoke.
                if (wifiUtils.isSsidRestrictionActive()) {
                    result &= wifiUtils.activateSsidRestriction(false);
                }
                result &= wifiUtils.clearBlockedNetworks();
                if (result) {
                    reportRevokeSuccess(key, null);
                } else {
                    reportRevokeFailure(key, 23000, null);
                }
                break;
            }
            default:
                break;
        }

        key = "doDevControlWifiConfiguration";
        operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation("WifiPolicyApplier", key, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY:
                // With network configuration turned off, or no networks listed, the key's earlier
                // entry is removed instead of reporting an outcome.
                if (!wifiPolicy.isConfigureWifiNetwork() || wifiPolicy.getWifiConfigs() == null || wifiPolicy.getWifiConfigs().isEmpty()) {
                    // no network to add
                    removeReports(new String[]{key});
                } else if (KPUUtils.requireLicenseActivation(KPUConstants.LICENSE_TYPE.PREMIUM, DeviceState.getContext().getPackageName())) {
                    activateLicenseForWifiConfig();
                } else {
                    addWifiConfigurations();
                }
                break;
            case REVOKE:
                if (removeWifiConfigurations(wifiUtils)) {
                    reportRevokeSuccess(key, null);
                } else {
                    reportRevokeFailure(key, 23000, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The outcome arrives at LicenseActivationCallback; the report waits for it through the async
     * callback tracker, and LicenseActivationForPolicyWorker reports a timeout.
     */
    public final void activateLicenseForWifiConfig() {
        KpuLog.logInfo("WifiPolicyApplier", "@activateLicenseForWifiConfig", true);
        // The event name is registered before activation starts, so the report is held back even
        // when the callback comes quickly.
        AsyncPolicyCallBackTracker.addCallBackEventName("WIFI_CONFIG_ACTIVATE_LICENSE_ASYNC_CALLBACK_TAG");
        // The listener holds this applier, a handler on the main looper and the kind.
        LicenseManager.getInstance().addListener(new LicenseActivationCallback(this, new Handler(Looper.getMainLooper()), kind));
        // The worker runs 120000 ms (two minutes) later.
        WorkHandler.scheduleWork(120000L, KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION_FOR_WIFI_CONFIG, null, LicenseActivationForPolicyWorker.class);
        LicenseManager.getInstance().activateLicense(LicenseManager.defaultLicenseKey);
    }

    /**
     * Replaces the networks added before by the listed ones and keeps their names and ids
     * (WifiPolicyUtils.saveAddedNetworkInfo) for a later revoke.
     */
    public final void addWifiConfigurations() {
        WifiPolicyUtils wifiUtils = (WifiPolicyUtils) mdmUtils;
        // Removing first means the stored list holds only the networks added in this run.
        removeWifiConfigurations(wifiUtils);
        // Wi-Fi is switched on before any network is added.
        WifiPolicyUtils.enableWifi(wifiUtils.wifiManager);
        HashMap<String, Integer> addedNetworks = new HashMap<>();
        int failures = 0;
        for (WifiConfig config : ((WifiPolicy) currentPolicy).getWifiConfigs()) {
            WifiConfiguration configuration = toWifiConfiguration(config);
            // A null configuration (an unreadable certificate) counts as -1 without calling
            // addNetwork. MAC randomization is requested unless the configuration asks to skip it.
            int networkId = configuration == null ? -1 : wifiUtils.addNetwork(configuration, !config.getSkipMacRandomization());
            KpuLog.logInfo("WifiPolicyApplier", "@addWifiConfigurations - network id : " + networkId, false);
            if (networkId == -1) {
                failures++;
            } else {
                // Networks are keyed by name, so two configurations with the same name keep only
                // the later id.
                addedNetworks.put(config.getWifiNetworkName(), networkId);
            }
        }
        // Saved even when some networks failed, so those that were added can still be removed by a
        // revoke.
        WifiPolicyUtils.saveAddedNetworkInfo(addedNetworks);
        if (failures == 0) {
            reportSuccess("doDevControlWifiConfiguration", null, "****");
        } else {
            reportFailureWithValue("doDevControlWifiConfiguration", 23000, null, "****");
        }
    }

    /**
     * Removes the networks added before; false when one could not be removed.
     */
    public static boolean removeWifiConfigurations(WifiPolicyUtils wifiUtils) {
        String addedNetworks = PreferenceUtils.getString("WifiConfigPreferences", Context.MODE_PRIVATE, "ADDED_WIFI_NETWORK_INFO_KEY", null);
        // Nothing stored means nothing to remove, which counts as success.
        if (TextUtils.isEmpty(addedNetworks)) {
            return true;
        }
        boolean removed = true;
        try {
            // The stored value is read as a JSON object whose keys are the network names that
            // removeNetworkConfiguration takes.
            Iterator<String> ssids = new JSONObject(addedNetworks).keys();
            while (ssids.hasNext()) {
                removed &= wifiUtils.wifiPolicy.removeNetworkConfiguration(ssids.next());
            }
        } catch (JSONException | SecurityException e) {
            KpuLog.errorWithTrace("WifiPolicyMDMUtils", e.getMessage(), e);
            removed = false;
        }
        // The stored list is cleared on every path that reaches here, including after a failure.
        WifiPolicyUtils.saveAddedNetworkInfo(new HashMap());
        return removed;
    }

    /**
     * Open, WPA (pre-shared key) or EAP network; the EAP certificates are Base64 (the user
     * certificate PKCS#12 with its password). Null when a certificate cannot be read.
     */
    public static WifiConfiguration toWifiConfiguration(WifiConfig config) {
        WifiConfiguration configuration = new WifiConfiguration();
        // The SSID and the pre-shared key are wrapped in double quotes, as WifiConfiguration
        // expects for plain-text values.
        configuration.SSID = "\"" + config.getWifiNetworkName() + "\"";
        switch (config.getSecurityType()) {
            case WPA:
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                configuration.preSharedKey = "\"" + config.getWifiPassword() + "\"";
                break;
            case EAP: {
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
                // EAP types other than TLS and TTLS fall back to PEAP; phase 2 types other than
                // GTC, SIM and AKA fall back to MSCHAPV2.
                switch (config.getEapType()) {
                    case TLS:
                        enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
                        break;
                    case TTLS:
                        enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
                        break;
                    default:
                        enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
                        break;
                }
                switch (config.getPhase2AuthType()) {
                    case GTC:
                        enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC);
                        break;
                    case SIM:
                        enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.SIM);
                        break;
                    case AKA:
                        enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.AKA);
                        break;
                    default:
                        enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                        break;
                }
                enterpriseConfig.setIdentity(config.getIdentity());
                enterpriseConfig.setPassword(config.getWifiPassword());
                enterpriseConfig.setDomainSuffixMatch(config.getDomain());
                try {
                    if (!TextUtils.isEmpty(config.getCaCert())) {
                        enterpriseConfig.setCaCertificate((X509Certificate) CertificateFactory.getInstance("X.509")
                                .generateCertificate(new ByteArrayInputStream(Base64.decode(config.getCaCert(), Base64.DEFAULT))));
                    }
                    if (!TextUtils.isEmpty(config.getUserCert())) {
                        // A null certificate password is loaded as an empty one.
                        char[] password = config.getUserCertPwd() == null ? new char[0] : config.getUserCertPwd().toCharArray();
                        KeyStore keyStore = KeyStore.getInstance("PKCS12");
                        keyStore.load(new ByteArrayInputStream(Base64.decode(config.getUserCert(), Base64.DEFAULT)), password);
                        // Only the first alias in the PKCS#12 store supplies the key and the
                        // certificate.
                        String alias = keyStore.aliases().nextElement();
                        enterpriseConfig.setClientKeyEntry((PrivateKey) keyStore.getKey(alias, password), (X509Certificate) keyStore.getCertificate(alias));
                    }
                } catch (Exception e) {
                    KpuLog.errorWithTrace("WifiPolicyMDMUtils", e.getMessage(), e);
                    return null;
                }
                configuration.enterpriseConfig = enterpriseConfig;
                break;
            }
            // Security types other than WPA and EAP are added as open networks.
            default:
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        return configuration;
    }

    /**
     * Called on the licence callback's handler once the Wi-Fi licence is active.
     */
    public final void onLicenseActivated() {
        KpuLog.logInfo("WifiPolicyApplier", "@onLicenseActivated", true);
        // The helper is created here in case this applier has not created it yet.
        if (mdmUtils == null) {
            mdmUtils = new WifiPolicyUtils(targetMode);
        }
        addWifiConfigurations();
    }

    /**
     * Called once the Wi-Fi configuration step that waited for the licence has its report.
     */
    public static void notifyResult(Context context, int result, int policyId) {
        // Only logs the result and the policy id.
        KpuLog.logInfo("WifiPolicyApplier", "@notifyResult - result : " + result + ", policy : " + policyId, true);
    }

    // Members of the restriction category appliers (RestrictionCategoryApplier, kind 10)

    public void apply() {
    }

    /**
     * Device owner here means a device or WPCOD target.
     */
    public final boolean isDeviceOwner() {
        return isDeviceOrWpcodTarget();
    }

    /**
     * The record methods expose the inherited reporting calls to the restriction category appliers
     * under their own names.
     */
    public final void recordSuccess(String key, String message, Object value) {
        reportSuccess(key, message, value);
    }

    public final void recordFailure(String key, int errorCode, String message, Object value) {
        reportFailureWithValue(key, errorCode, message, value);
    }

    public final void recordNotSupported(String key, int errorCode, String message, Object value) {
        reportUnsupportedValue(key, errorCode, message, value);
    }

    public final void recordRevoked(String key, String message) {
        reportRevokeSuccess(key, message);
    }

    public final void recordRevokeFailure(String key, int errorCode, String message) {
        reportRevokeFailure(key, errorCode, message);
    }

    /**
     * A skipped key was not delivered, so its earlier entry leaves the report.
     */
    public final void skipRestriction(String key) {
        removeReports(new String[]{key});
    }

    public final void reportSuccess(String key, int errorCode, String message, Object value) {
        // Unlike the three-argument reportSuccess, this one stores an error code with the success
        // message built from the value.
        putKeyReport(key, buildSuccessMessage(value, key), errorCode, message, 1);
    }

    public final void reportFailure(String key, int errorCode, String message, Object value) {
        // Same as reportFailureWithValue, under the name the category appliers call.
        reportFailureWithValue(key, errorCode, message, value);
    }
}
