/*
 * Turns managed configuration bundles into policy model objects, one public method per bundle or
 * bundle array. Each method logs, returns null for null input, checks a mandatory controlled key
 * through the ManagedConfigParser singleton, then walks the keys with a switch. Before each key it
 * checks that singleton's error state, and it records unrecognised keys there. The owner policy
 * parsers accept every key spelling they know whatever isDo is, since isDo only picks the
 * mandatory key. The array parsers build one object per bundle, most of them keyed by a name, and
 * numbers are read through getInt.
 */
package policyutil;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.application.UsbDeviceConfigLocal;
import com.samsung.android.knox.kpu.agent.policy.model.clientcertificate.ClientCertificateManagementPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi.AdvancedWifiConfig;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingGenericPTTConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingGenericSideConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingGenericTopConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.deviceadmin.DeviceAdminWhitelistPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.password.PasswordChangeConfig;
import com.samsung.android.knox.kpu.agent.policy.model.password.PasswordPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PeripheralProfile;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PluginProfile;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.ScannerProfile;
import com.samsung.android.knox.kpu.agent.policy.model.rcp.RcpDataSyncProfile;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.RestrictionPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.UcmPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnAppControl;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnConfig;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnPolicy;

import app.kpu.util.KpuLog;
import app.policy.parser.ManagedConfigParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Parsers of the policy areas that ManagedConfigParser hands out: owner policy bundles (with the
 * device-owner or profile-owner spelling of their keys) and the profile arrays that are wired into
 * the owner policies afterwards. Like the other parsers they record errors on the shared
 * ManagedConfigParser: a missing mandatory key gives null, an unknown key records an error and
 * stops the parse.
 */
public abstract class ReflectionUtils {

    /**
     * General restrictions. Returns null for a null bundle or when the controlled key of the owner
     * mode is missing.
     */
    public static RestrictionPolicy extractRestrictionPolicy(Bundle bundle, boolean isDo) {
        // Each parser passes its own tag to KpuLog and to getInt, so log lines show which policy
        // area they came from.
        String tag = "RestrictionPolicyParser";
        KpuLog.logInfo(tag, "@extractRestrictionBundle", false);
        // A null bundle returns before the shared ManagedConfigParser is touched, so an absent
        // policy records no error and the caller only sees null.
        if (bundle == null) {
            KpuLog.logInfo(tag, "@extractRestrictionBundle - null bundle!", false);
            return null;
        }
        Set<String> keys = bundle.keySet();
        // isDo only decides which controlled key must be present; the switch accepts both
        // spellings, so a bundle parsed with isDo true that also carries the PO controlled key
        // sets the enabled flag twice and the key visited last wins.
        String controlledKey = isDo ? RestrictionPolicy.DO_RESTRICTIONS_IS_CONTROLLED_KEY
                : RestrictionPolicy.PO_RESTRICTIONS_IS_CONTROLLED_KEY;
        // A missing controlled key ends the parse with null before any RestrictionPolicy is
        // created.
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, Collections.singleton(controlledKey))) {
            return null;
        }
        RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
        for (String key : keys) {
            // The shared error state is checked before each key, so an error recorded by the
            // previous key, or already present when this method was called, stops the loop and the
            // partly filled policy is still returned instead of null.
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            KpuLog.logInfo(tag, "@extractRestrictionBundle - parsing key : " + key, false);
            // Keys are visited in keySet order, which need not match the configuration's order; no
            // case depends on another key having been read first.
            switch (key) {
                case RestrictionPolicy.DO_RESTRICTIONS_IS_CONTROLLED_KEY:
                case RestrictionPolicy.PO_RESTRICTIONS_IS_CONTROLLED_KEY:
                    restrictionPolicy.setPolicyEnabled(bundle.getBoolean(key));
                    break;
                // Only the DO spelling of the tethering group is matched. Its keys go through the
                // same setRestriction as top-level keys, so any restriction flag is accepted
                // inside it and the tethering flags are equally accepted at top level.
                case RestrictionPolicy.DO_RESTRICTION_TETHERING_BUNDLE_KEY: {
                    Bundle tetheringBundle = bundle.getBundle(key);
                    // getBundle yields null when the value is not a Bundle; such a group is
                    // skipped with a log line and no recorded error.
                    if (tetheringBundle == null) {
                        KpuLog.logInfo(tag, "@extractTetheringBundle - null bundle!", false);
                        break;
                    }
                    for (String tetheringKey : tetheringBundle.keySet()) {
                        // The inner loop stops on error too; the outer loop's own check then ends
                        // the whole parse at the next top-level key.
                        if (ManagedConfigParser.getInstance().hasError()) {
                            break;
                        }
                        setRestriction(restrictionPolicy, tetheringBundle, tetheringKey);
                    }
                    break;
                }
                case RestrictionPolicy.DO_RESTRICTION_USB_EXCEPTION_LIST_KEY:
                    // getStringArray gives null for a value that is not a String array, and that
                    // null is passed to setUsbExceptionList.
                    restrictionPolicy.setUsbExceptionList(bundle.getStringArray(key));
                    break;
                default:
                    // Every other top-level key is treated as a single flag; whatever
                    // setRestriction does not know becomes an unknown-key error there.
                    setRestriction(restrictionPolicy, bundle, key);
                    break;
            }
        }
        return restrictionPolicy;
    }

    /**
     * Reads one allow flag, or records the key as unknown.
     */
    private static void setRestriction(RestrictionPolicy restrictionPolicy, Bundle bundle, String key) {
        // getBoolean gives false for a missing or non-boolean value. The value is read before the
        // key is matched, so it is also read for keys that turn out to be unknown and is then
        // simply not used.
        Boolean value = bundle.getBoolean(key);
        switch (key) {
            // The wifi, cellular, tethering, VPN, beam, UWB, USB and SD card flags have only DO
            // spellings, yet they are accepted in a bundle parsed with isDo false as well, since
            // this method never sees the owner mode.
            case RestrictionPolicy.DO_RESTRICTION_WIFI_KEY:
                restrictionPolicy.setAllowWifi(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_WIFI_DIRECT_KEY:
                restrictionPolicy.setAllowWifiDirect(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_CELLULAR_KEY:
                restrictionPolicy.setAllowCellular(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_TETHERING_ALLOW_KEY:
                restrictionPolicy.setAllowTethering(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_TETHERING_ALLOW_WIFI_KEY:
                restrictionPolicy.setAllowWifiTethering(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_TETHERING_ALLOW_BT_KEY:
                restrictionPolicy.setAllowBluetoothTethering(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_TETHERING_ALLOW_USB_KEY:
                restrictionPolicy.setAllowUsbTethering(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_VPN_KEY:
                restrictionPolicy.setAllowVPN(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_ANDROID_BEAM_KEY:
                restrictionPolicy.setAllowAndroidBeam(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_UWB_KEY:
                restrictionPolicy.setAllowUwb(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_USB_MEDIA_PLAYER_KEY:
                restrictionPolicy.setAllowUsbMediaPlayer(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_USB_HOST_STORAGE_KEY:
                restrictionPolicy.setAllowUsbHostStorage(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_USB_DEBUG_KEY:
                restrictionPolicy.setAllowUsbDebug(value);
                break;
            // This key fills the external storage encryption setting rather than an allow flag,
            // but it is read with getBoolean like the others.
            case RestrictionPolicy.DO_RESTRICTION_ENCRYPT_SDCARD_KEY:
                restrictionPolicy.setExternalStorageEncryption(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_SDCARD_ACCESS_KEY:
                restrictionPolicy.setAllowSdcardAccess(value);
                break;
            // From here on each flag has a DO and a PO spelling sharing one setter, so either
            // spelling fills the same field.
            case RestrictionPolicy.DO_RESTRICTION_BT_KEY:
            case RestrictionPolicy.PO_RESTRICTION_BLUETOOTH_KEY:
                restrictionPolicy.setAllowBluetooth(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_MIC_KEY:
            case RestrictionPolicy.PO_RESTRICTION_MIC_KEY:
                restrictionPolicy.setAllowMicrophone(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_SHARE_VIA_KEY:
            case RestrictionPolicy.PO_RESTRICTION_SHARE_VIA_KEY:
                restrictionPolicy.setAllowShareVia(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_CAMERA_KEY:
            case RestrictionPolicy.PO_RESTRICTION_CAMERA_KEY:
                restrictionPolicy.setAllowCamera(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_VIDEO_RECORDING_KEY:
            case RestrictionPolicy.PO_RESTRICTION_VIDEO_RECORDING_KEY:
                restrictionPolicy.setAllowVideoRecord(value);
                break;
            case RestrictionPolicy.DO_RESTRICTION_CLIPBOARD_KEY:
            case RestrictionPolicy.PO_RESTRICTION_CLIPBOARD_KEY:
                restrictionPolicy.setAllowClipboard(value);
                break;
            default:
                // Recording the error does not stop this method; the caller's loop sees it through
                // hasError at its next key and stops there.
                ManagedConfigParser.getInstance().addUnknownKeyError(key);
                break;
        }
    }

    /**
     * Device admin allowlist. Returns null for a null bundle or a missing controlled key.
     */
    public static DeviceAdminWhitelistPolicy extractDeviceAdminPolicy(Bundle bundle, boolean isDo) {
        String tag = "DeviceAdminPolicyParser";
        KpuLog.logInfo(tag, "@extractDeviceAdminBundle", false);
        if (bundle == null) {
            KpuLog.logInfo(tag, "@extractDeviceAdminBundle - null bundle!", false);
            return null;
        }
        Set<String> keys = bundle.keySet();
        // Same shape as the restriction parser: isDo only picks the mandatory key, and both
        // spellings are accepted below.
        String controlledKey = isDo ? DeviceAdminWhitelistPolicy.DO_DA_ISCONTROLLED_KEY
                : DeviceAdminWhitelistPolicy.PO_DA_ISCONTROLLED_KEY;
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, Collections.singleton(controlledKey))) {
            return null;
        }
        DeviceAdminWhitelistPolicy deviceAdminPolicy = new DeviceAdminWhitelistPolicy();
        for (String key : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            KpuLog.logInfo(tag, "@extractDeviceAdminBundle - parsing key : " + key, false);
            switch (key) {
                case DeviceAdminWhitelistPolicy.DO_DA_ISCONTROLLED_KEY:
                case DeviceAdminWhitelistPolicy.PO_DA_ISCONTROLLED_KEY:
                    deviceAdminPolicy.setPolicyEnabled(bundle.getBoolean(key));
                    break;
                case DeviceAdminWhitelistPolicy.DO_DA_WHITE_LISTING:
                case DeviceAdminWhitelistPolicy.PO_DA_WHITE_LISTING:
                    // The allowlist arrives as one string and is handed over unparsed; a
                    // non-string value gives null.
                    deviceAdminPolicy.setDeviceAdminWhitelist(bundle.getString(key));
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }
        return deviceAdminPolicy;
    }

    /**
     * Password policy. The password rules may stand in the policy bundle itself or in its
     * restriction and biometric sub-bundles; the change enforcement has its own sub-bundle.
     * Returns null for a null bundle or a missing controlled key.
     */
    public static PasswordPolicy extractPasswordPolicy(Bundle bundle, boolean isDo) {
        String tag = "PasswordPolicyParser";
        KpuLog.logInfo(tag, "@extractPasswordBundle", false);
        if (bundle == null) {
            KpuLog.logInfo(tag, "@extractPasswordBundle - null bundle!", false);
            return null;
        }
        Set<String> keys = bundle.keySet();
        // The isDo-selected controlled key is the only mandatory key of the password policy.
        String controlledKey = isDo ? PasswordPolicy.DO_PASSWORD_POL_ISCONTROLLED_KEY
                : PasswordPolicy.PO_PASSWORD_POL_ISCONTROLLED_KEY;
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, Collections.singleton(controlledKey))) {
            return null;
        }
        PasswordPolicy passwordPolicy = new PasswordPolicy();
        for (String key : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            KpuLog.logInfo(tag, "@extractPasswordBundle - parsing key : " + key, false);
            switch (key) {
                case PasswordPolicy.DO_PASSWORD_POL_ISCONTROLLED_KEY:
                case PasswordPolicy.PO_PASSWORD_POL_ISCONTROLLED_KEY:
                    passwordPolicy.setPolicyEnabled(bundle.getBoolean(key));
                    break;
                // The restriction and biometric groups, in either spelling, share one handler and
                // write into the same PasswordPolicy, so a rule present in two groups is set twice
                // and the group visited last wins: minimum length 6 in one and 8 in the other
                // leaves whichever was read later.
                case PasswordPolicy.DO_PASSWORD_RESTRICTION_BUNDLE_KEY:
                case PasswordPolicy.PO_PASSWORD_RESTRICTION_BUNDLE_KEY:
                case PasswordPolicy.DO_PASSWORD_BIOMETRIC_BUNDLE_KEY:
                case PasswordPolicy.PO_PASSWORD_BIOMETRIC_BUNDLE_KEY: {
                    Bundle rulesBundle = bundle.getBundle(key);
                    // A group whose value is not a Bundle is skipped with a log line; no error is
                    // recorded.
                    if (rulesBundle == null) {
                        KpuLog.logInfo(tag, "@extractPasswordBundle - null bundle for " + key, false);
                        break;
                    }
                    for (String ruleKey : rulesBundle.keySet()) {
                        if (ManagedConfigParser.getInstance().hasError()) {
                            break;
                        }
                        setPasswordRule(passwordPolicy, rulesBundle, ruleKey);
                    }
                    break;
                }
                // Each change group builds a fresh PasswordChangeConfig, so if both spellings are
                // present the one visited later replaces the earlier one's settings entirely
                // instead of merging with them.
                case PasswordPolicy.DO_PASSWORD_CHANGE_BUNDLE_KEY:
                case PasswordPolicy.PO_PASSWORD_CHANGE_BUNDLE_KEY: {
                    Bundle changeBundle = bundle.getBundle(key);
                    if (changeBundle == null) {
                        KpuLog.logInfo(tag, "@extractPasswordChangeBundle - null bundle!", false);
                        break;
                    }
                    PasswordChangeConfig passwordChangeConfig = new PasswordChangeConfig();
                    for (String changeKey : changeBundle.keySet()) {
                        if (ManagedConfigParser.getInstance().hasError()) {
                            break;
                        }
                        switch (changeKey) {
                            // Change keys are matched here directly; a password rule key placed
                            // inside this group is not passed to setPasswordRule and becomes an
                            // unknown-key error.
                            case PasswordPolicy.DO_PASSWORD_CHANGE_ENFORCE_KEY:
                            case PasswordPolicy.PO_PASSWORD_CHANGE_ENFORCE_KEY:
                                passwordChangeConfig.setChangeEnforce(changeBundle.getBoolean(changeKey));
                                break;
                            case PasswordPolicy.DO_PASSWORD_CHANGE_ENFORCE_TIMEOUT_KEY:
                            case PasswordPolicy.PO_PASSWORD_CHANGE_ENFORCE_TIMEOUT_KEY: {
                                // An unreadable timeout is skipped without an error, leaving
                                // whatever timeout PasswordChangeConfig starts with.
                                Integer timeout = getInt(changeBundle, changeKey, tag);
                                if (timeout != null) {
                                    passwordChangeConfig.setChangeEnforceTimeout(timeout);
                                }
                                break;
                            }
                            default:
                                ManagedConfigParser.getInstance().addUnknownKeyError(changeKey);
                                break;
                        }
                    }
                    // The config is attached even when the loop above stopped on an error, so it
                    // may hold only some of its keys.
                    passwordPolicy.setPasswordChangeConfig(passwordChangeConfig);
                    break;
                }
                default:
                    // Any other top-level key is tried as a rule, which is how rules may stand
                    // directly in the policy bundle; unknown ones become errors inside
                    // setPasswordRule.
                    setPasswordRule(passwordPolicy, bundle, key);
                    break;
            }
        }
        return passwordPolicy;
    }

    /**
     * Reads one password rule, or records the key as unknown. A number that cannot be read
     * leaves the rule unset.
     */
    private static void setPasswordRule(PasswordPolicy passwordPolicy, Bundle bundle, String key) {
        // Same tag as extractPasswordPolicy, so getInt failures are logged under the password
        // parser.
        String tag = "PasswordPolicyParser";
        Integer number;
        switch (key) {
            case PasswordPolicy.DO_PASSWORD_MIN_LENGTH_KEY:
            case PasswordPolicy.PO_PASSWORD_MIN_LENGTH_KEY:
                // Numbers go through getInt: 8, "8" and " 8 " all set a minimum length of 8, while
                // "eight" is logged and leaves the length unset with no error recorded, so parsing
                // goes on.
                number = getInt(bundle, key, tag);
                if (number != null) {
                    passwordPolicy.setMinPasswordLength(number);
                }
                break;
            // Quality is passed on as the raw int; this method checks no range for it or for any
            // other number.
            case PasswordPolicy.DO_PASSWORD_QUALITY_KEY:
            case PasswordPolicy.PO_PASSWORD_QUALITY_KEY:
                number = getInt(bundle, key, tag);
                if (number != null) {
                    passwordPolicy.setPasswordQuality(number);
                }
                break;
            case PasswordPolicy.DO_PASSWORD_MAX_NUMERIC_SEQUENCE_LENGTH_KEY:
            case PasswordPolicy.PO_PASSWORD_MAX_NUMERIC_SEQUENCE_LENGTH_KEY:
                number = getInt(bundle, key, tag);
                if (number != null) {
                    passwordPolicy.setMaxNumericSequenceLength(number);
                }
                break;
            case PasswordPolicy.DO_PASSWORD_MAX_CHARACTER_SEQUENCE_LENGTH_KEY:
            case PasswordPolicy.PO_PASSWORD_MAX_CHARACTER_SEQUENCE_LENGTH_KEY:
                number = getInt(bundle, key, tag);
                if (number != null) {
                    passwordPolicy.setMaxCharacterSequenceLength(number);
                }
                break;
            case PasswordPolicy.DO_KEYGUARD_DISABLE_FEATURE_KEY:
            case PasswordPolicy.PO_KEYGUARD_DISABLE_FEATURE_KEY:
                number = getInt(bundle, key, tag);
                if (number != null) {
                    passwordPolicy.setKeyguardDisableFeature(number);
                }
                break;
            case PasswordPolicy.DO_PASSWORD_MAX_TIME_TO_LOCK_KEY:
            case PasswordPolicy.PO_PASSWORD_MAX_TIME_TO_LOCK_KEY:
                number = getInt(bundle, key, tag);
                if (number != null) {
                    passwordPolicy.setMaxTimeToLock(number);
                }
                break;
            // A value of 0 is kept like any other number, since only an unreadable value is
            // dropped.
            case PasswordPolicy.DO_PASSWORD_MAX_FAILED_ATTEMPT_DISABLE_KEY:
            case PasswordPolicy.PO_PASSWORD_MAX_FAILED_ATTEMPT_DISABLE_KEY:
                number = getInt(bundle, key, tag);
                if (number != null) {
                    passwordPolicy.setMaxFailedAttemptDisable(number);
                }
                break;
            case PasswordPolicy.DO_PASSWORD_MAX_FAILED_ATTEMPT_WIPE_DATA_KEY:
            case PasswordPolicy.PO_PASSWORD_MAX_FAILED_ATTEMPT_WIPE_DATA_KEY:
                number = getInt(bundle, key, tag);
                if (number != null) {
                    passwordPolicy.setMaxFailedAttemptWipeData(number);
                }
                break;
            // Boolean rules use getBoolean directly, so a missing or non-boolean value turns into
            // false instead of leaving the rule unset as the number rules do.
            case PasswordPolicy.DO_PASSWORD_VISIBILITY_KEY:
            case PasswordPolicy.PO_PASSWORD_VISIBILITY_KEY:
                passwordPolicy.setPasswordVisibility(bundle.getBoolean(key));
                break;
            case PasswordPolicy.DO_PASSWORD_MULTIFACTOR_AUTH_KEY:
            case PasswordPolicy.PO_PASSWORD_MULTIFACTOR_AUTH_KEY:
                passwordPolicy.setEnableMultifactorAuth(bundle.getBoolean(key));
                break;
            // The face, fingerprint and iris switches are read the same way whether they stand in
            // the biometric group, the restriction group or the top level.
            case PasswordPolicy.DO_ENABLE_FACE_KEY:
            case PasswordPolicy.PO_ENABLE_FACE_KEY:
                passwordPolicy.setEnableFace(bundle.getBoolean(key));
                break;
            case PasswordPolicy.DO_ENABLE_FINGERPRINT_KEY:
            case PasswordPolicy.PO_ENABLE_FINGERPRINT_KEY:
                passwordPolicy.setEnableFp(bundle.getBoolean(key));
                break;
            case PasswordPolicy.DO_ENABLE_IRIS_KEY:
            case PasswordPolicy.PO_ENABLE_IRIS_KEY:
                passwordPolicy.setEnableIris(bundle.getBoolean(key));
                break;
            default:
                // The restriction group, the biometric group and the top level all end here, so an
                // unknown key in any of them records the same unknown-key error.
                ManagedConfigParser.getInstance().addUnknownKeyError(key);
                break;
        }
    }

    /**
     * Client certificate manager exemptions. Returns null for a null bundle or a missing
     * controlled key.
     */
    public static ClientCertificateManagementPolicy extractClientCertificatePolicy(Bundle bundle, boolean isDo) {
        String tag = "ClientCertificatePolicyParser";
        KpuLog.logInfo(tag, "@extractClientCertificateBundle", false);
        if (bundle == null) {
            KpuLog.logInfo(tag, "@extractClientCertificateBundle - null bundle!", false);
            return null;
        }
        Set<String> keys = bundle.keySet();
        // The isDo-selected spelling of the controlled key is the only mandatory key; both
        // spellings are accepted in the loop.
        String controlledKey = isDo ? ClientCertificateManagementPolicy.DO_CLIENT_CERTIFICATE_POLICY_IS_CONTROLLED
                : ClientCertificateManagementPolicy.PO_CLIENT_CERTIFICATE_POLICY_IS_CONTROLLED;
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, Collections.singleton(controlledKey))) {
            return null;
        }
        ClientCertificateManagementPolicy clientCertificatePolicy = new ClientCertificateManagementPolicy();
        for (String key : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            KpuLog.logInfo(tag, "@extractClientCertificateBundle - parsing key : " + key, false);
            switch (key) {
                case ClientCertificateManagementPolicy.DO_CLIENT_CERTIFICATE_POLICY_IS_CONTROLLED:
                case ClientCertificateManagementPolicy.PO_CLIENT_CERTIFICATE_POLICY_IS_CONTROLLED:
                    clientCertificatePolicy.setPolicyEnabled(bundle.getBoolean(key));
                    break;
                case ClientCertificateManagementPolicy.DO_CLIENT_CERTIFICATE_POLICY_EXEMPT_PACKAGES:
                case ClientCertificateManagementPolicy.PO_CLIENT_CERTIFICATE_POLICY_EXEMPT_PACKAGES:
                    // The exempt packages arrive as one string and are passed on unparsed; a
                    // non-string value gives null.
                    clientCertificatePolicy.setExemptPackages(bundle.getString(key));
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }
        return clientCertificatePolicy;
    }

    /**
     * UCM policy: the plugin and the device lock plugin, each named by its configuration. The
     * configurations themselves come from configUcmPlugins and are wired in later. Returns null for
     * a null bundle or a missing controlled key.
     */
    public static UcmPolicy extractUcmPolicy(Bundle bundle, boolean isDo) {
        String tag = "UcmPolicyParser";
        KpuLog.logInfo(tag, "@extractUcmPolicyBundle", false);
        if (bundle == null) {
            KpuLog.logInfo(tag, "@extractUcmPolicyBundle - null bundle!", false);
            return null;
        }
        Set<String> keys = bundle.keySet();
        String controlledKey = isDo ? UcmPolicy.DO_UCM_IS_CONTROLLED : UcmPolicy.PO_UCM_IS_CONTROLLED;
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, Collections.singleton(controlledKey))) {
            return null;
        }
        UcmPolicy ucmPolicy = new UcmPolicy();
        for (String key : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            KpuLog.logInfo(tag, "@extractUcmPolicyBundle - parsing key : " + key, false);
            switch (key) {
                case UcmPolicy.DO_UCM_IS_CONTROLLED:
                case UcmPolicy.PO_UCM_IS_CONTROLLED:
                    ucmPolicy.setPolicyEnabled(bundle.getBoolean(key));
                    break;
                // Plugin values go straight onto the UcmPolicy instead of a separate object, so if
                // both spellings of the plugin group are present the later group's values
                // overwrite the earlier ones key by key.
                case UcmPolicy.DO_UCM_PLUGIN_BUNDLE_KEY:
                case UcmPolicy.PO_UCM_PLUGIN_BUNDLE_KEY: {
                    Bundle pluginBundle = bundle.getBundle(key);
                    if (pluginBundle == null) {
                        KpuLog.logInfo(tag, "@extractUcmPluginBundle - null bundle!", false);
                        break;
                    }
                    for (String pluginKey : pluginBundle.keySet()) {
                        if (ManagedConfigParser.getInstance().hasError()) {
                            break;
                        }
                        // Only the enabled flag and the config name are known inside the plugin
                        // group; any other key, a device lock key included, is an unknown-key
                        // error.
                        switch (pluginKey) {
                            case UcmPolicy.DO_UCM_PLUGIN_ENABLED:
                            case UcmPolicy.PO_UCM_PLUGIN_ENABLED:
                                ucmPolicy.setPluginEnable(pluginBundle.getBoolean(pluginKey));
                                break;
                            case UcmPolicy.DO_UCM_PLUGIN_CONFIG_NAME_KEY:
                            case UcmPolicy.PO_UCM_PLUGIN_CONFIG_NAME_KEY:
                                ucmPolicy.setConfigName(pluginBundle.getString(pluginKey));
                                break;
                            default:
                                ManagedConfigParser.getInstance().addUnknownKeyError(pluginKey);
                                break;
                        }
                    }
                    break;
                }
                // The device lock group likewise writes its enabled flag, config name and
                // show-setting flag directly onto the UcmPolicy.
                case UcmPolicy.DO_UCM_DEV_LOCK_BUNDLE_KEY:
                case UcmPolicy.PO_UCM_DEV_LOCK_BUNDLE_KEY: {
                    Bundle devLockBundle = bundle.getBundle(key);
                    if (devLockBundle == null) {
                        KpuLog.logInfo(tag, "@extractUcmDevLockBundle - null bundle!", false);
                        break;
                    }
                    for (String devLockKey : devLockBundle.keySet()) {
                        if (ManagedConfigParser.getInstance().hasError()) {
                            break;
                        }
                        switch (devLockKey) {
                            case UcmPolicy.DO_UCM_DEV_LOCK_ENABLED:
                            case UcmPolicy.PO_UCM_DEV_LOCK_ENABLED:
                                ucmPolicy.setDevLockEnable(devLockBundle.getBoolean(devLockKey));
                                break;
                            case UcmPolicy.DO_UCM_DEV_LOCK_CONFIG_NAME_KEY:
                            case UcmPolicy.PO_UCM_DEV_LOCK_CONFIG_NAME_KEY:
                                ucmPolicy.setDevLockConfigName(devLockBundle.getString(devLockKey));
                                break;
                            case UcmPolicy.DO_UCM_DEV_LOCK_SHOW_SETTING_KEY:
                            case UcmPolicy.PO_UCM_DEV_LOCK_SHOW_SETTING_KEY:
                                ucmPolicy.setDevLockShowSetting(devLockBundle.getBoolean(devLockKey));
                                break;
                            default:
                                ManagedConfigParser.getInstance().addUnknownKeyError(devLockKey);
                                break;
                        }
                    }
                    break;
                }
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }
        return ucmPolicy;
    }

    /**
     * Key mapping policy. The per-app key mappings come from
     * profileDevControlKeyMappingConfigurations and are wired in later. Returns null for a null
     * bundle or a missing controlled key.
     */
    public static KeyMappingPolicy extractKeyMappingPolicy(Bundle bundle, boolean isDo) {
        String tag = "KeyMappingPolicyParser";
        KpuLog.logInfo(tag, "@extractKeyMappingBundle", false);
        if (bundle == null) {
            KpuLog.logInfo(tag, "@extractKeyMappingBundle - null bundle!", false);
            return null;
        }
        Set<String> keys = bundle.keySet();
        String controlledKey = isDo ? KeyMappingPolicy.DO_KEY_MAPPING_IS_CONTROLLED_KEY
                : KeyMappingPolicy.PO_KEY_MAPPING_IS_CONTROLLED_KEY;
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, Collections.singleton(controlledKey))) {
            return null;
        }
        KeyMappingPolicy keyMappingPolicy = new KeyMappingPolicy();
        for (String key : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            KpuLog.logInfo(tag, "@extractKeyMappingBundle - parsing key : " + key, false);
            switch (key) {
                case KeyMappingPolicy.DO_KEY_MAPPING_IS_CONTROLLED_KEY:
                case KeyMappingPolicy.PO_KEY_MAPPING_IS_CONTROLLED_KEY:
                    keyMappingPolicy.setPolicyEnabled(bundle.getBoolean(key));
                    break;
                // The generic control key is matched only in its DO spelling but is accepted
                // whatever isDo is.
                case KeyMappingPolicy.DO_KEY_MAPPING_GENERIC_IS_CONTROL_KEY:
                    keyMappingPolicy.setGenericPolicyEnabled(bundle.getBoolean(key));
                    break;
                case KeyMappingPolicy.DO_KEY_MAPPING_FOR_MS_TEAM_IS_CONTROL_KEY:
                case KeyMappingPolicy.PO_KEY_MAPPING_FOR_MS_TEAM_IS_CONTROL_KEY:
                    keyMappingPolicy.setMSTeamsPolicyEnabled(bundle.getBoolean(key));
                    break;
                // Sub-keys of a generic button group are built by appending a suffix to the group
                // key itself: for group key K only K + "PackageName", K + "PressIntent" and K +
                // "ReleaseIntent" are known, so each spelling of the group carries sub-keys built
                // from that same spelling.
                case KeyMappingPolicy.DO_KEY_MAPPING_GENERIC_PTT_BUNDLE_KEY:
                case KeyMappingPolicy.PO_KEY_MAPPING_GENERIC_PTT_BUNDLE_KEY: {
                    Bundle pttBundle = bundle.getBundle(key);
                    // A missing or non-Bundle group sets no configuration at all, while an empty
                    // group still sets a configuration with nothing filled in.
                    if (pttBundle == null) {
                        break;
                    }
                    KeyMappingGenericPTTConfiguration pttConfiguration = new KeyMappingGenericPTTConfiguration();
                    for (String pttKey : pttBundle.keySet()) {
                        if (ManagedConfigParser.getInstance().hasError()) {
                            break;
                        }
                        // The value is read with getString before the key is matched, so a
                        // non-string value becomes null for a known key.
                        String value = pttBundle.getString(pttKey);
                        if (pttKey.equals(key + "PackageName")) {
                            pttConfiguration.setPackageName(value);
                        } else if (pttKey.equals(key + "PressIntent")) {
                            pttConfiguration.setPressIntent(value);
                        } else if (pttKey.equals(key + "ReleaseIntent")) {
                            pttConfiguration.setReleaseIntent(value);
                        } else {
                            ManagedConfigParser.getInstance().addUnknownKeyError(pttKey);
                        }
                    }
                    // The configuration is attached after its loop even if an error cut that loop
                    // short.
                    keyMappingPolicy.setKeyMappingGenericPTTConfiguration(pttConfiguration);
                    break;
                }
                case KeyMappingPolicy.DO_KEY_MAPPING_GENERIC_TOP_BUNDLE_KEY:
                case KeyMappingPolicy.PO_KEY_MAPPING_GENERIC_TOP_BUNDLE_KEY: {
                    Bundle topBundle = bundle.getBundle(key);
                    if (topBundle == null) {
                        break;
                    }
                    KeyMappingGenericTopConfiguration topConfiguration = new KeyMappingGenericTopConfiguration();
                    for (String topKey : topBundle.keySet()) {
                        if (ManagedConfigParser.getInstance().hasError()) {
                            break;
                        }
                        String value = topBundle.getString(topKey);
                        if (topKey.equals(key + "PackageName")) {
                            topConfiguration.setPackageName(value);
                        } else if (topKey.equals(key + "PressIntent")) {
                            topConfiguration.setPressIntent(value);
                        } else if (topKey.equals(key + "ReleaseIntent")) {
                            topConfiguration.setReleaseIntent(value);
                        } else {
                            ManagedConfigParser.getInstance().addUnknownKeyError(topKey);
                        }
                    }
                    keyMappingPolicy.setKeyMappingGenericTopConfiguration(topConfiguration);
                    break;
                }
                // The side button has no release intent: K + "ReleaseIntent" under this group
                // falls to the unknown-key error, unlike in the PTT and top groups.
                case KeyMappingPolicy.DO_KEY_MAPPING_GENERIC_SIDE_BUNDLE_KEY:
                case KeyMappingPolicy.PO_KEY_MAPPING_GENERIC_SIDE_BUNDLE_KEY: {
                    Bundle sideBundle = bundle.getBundle(key);
                    if (sideBundle == null) {
                        break;
                    }
                    KeyMappingGenericSideConfiguration sideConfiguration = new KeyMappingGenericSideConfiguration();
                    for (String sideKey : sideBundle.keySet()) {
                        if (ManagedConfigParser.getInstance().hasError()) {
                            break;
                        }
                        String value = sideBundle.getString(sideKey);
                        if (sideKey.equals(key + "PackageName")) {
                            sideConfiguration.setPackageName(value);
                        } else if (sideKey.equals(key + "PressIntent")) {
                            sideConfiguration.setPressIntent(value);
                        } else {
                            ManagedConfigParser.getInstance().addUnknownKeyError(sideKey);
                        }
                    }
                    keyMappingPolicy.setKeyMappingGenericSideConfiguration(sideConfiguration);
                    break;
                }
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }
        return keyMappingPolicy;
    }

    /**
     * VPN policy: the notification flag and the config, app control and USB tethering groups. The
     * config group holds the profile names (the profiles come from profileVpnConfigurations and are
     * wired in later), the app control group the VPN type and the app lists, standing directly in it
     * or in their list sub-bundles. The USB tethering values come from the profiles' own tethering
     * bundles, so its group holds no keys. Returns null for a null bundle or a missing controlled key.
     */
    public static VpnPolicy extractVpnPolicy(Bundle bundle, boolean isDo) {
        String tag = "VpnPolicyParser";
        KpuLog.logInfo(tag, "@extractVpnPolicyBundle", false);
        if (bundle == null) {
            KpuLog.logInfo(tag, "@extractVpnPolicyBundle - null bundle!", false);
            return null;
        }
        Set<String> keys = bundle.keySet();
        // The isDo-selected controlled key is the only mandatory one.
        String controlledKey = isDo ? VpnPolicy.DO_VPN_IS_CONTROLLED : VpnPolicy.PO_VPN_IS_CONTROLLED;
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, Collections.singleton(controlledKey))) {
            return null;
        }
        VpnPolicy vpnPolicy = new VpnPolicy();
        // One VpnConfig and one VpnAppControl are shared by all groups, so a key is accepted in
        // whichever group it appears: a VPN type key inside the config group still sets the app
        // control's type.
        VpnConfig vpnConfig = new VpnConfig();
        VpnAppControl vpnAppControl = new VpnAppControl();
        for (String key : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            KpuLog.logInfo(tag, "@extractVpnPolicyBundle - parsing key : " + key, false);
            switch (key) {
                case VpnPolicy.DO_VPN_IS_CONTROLLED:
                case VpnPolicy.PO_VPN_IS_CONTROLLED:
                    vpnPolicy.setPolicyEnabled(bundle.getBoolean(key));
                    break;
                case VpnPolicy.DO_VPN_SHOW_NOTIFICATION:
                case VpnPolicy.PO_VPN_SHOW_NOTIFICATION:
                    vpnPolicy.setShowNotification(bundle.getBoolean(key));
                    break;
                case VpnPolicy.DO_VPN_POLICY_CONFIG:
                case VpnPolicy.PO_VPN_POLICY_CONFIG:
                case VpnPolicy.DO_VPN_POLICY_APP_CONTROL:
                case VpnPolicy.PO_VPN_POLICY_APP_CONTROL:
                case VpnPolicy.DO_VPN_POLICY_USB_TETHERING:
                // All six group keys go through the same per-key handler and differ only in name,
                // so any key inside the USB tethering group also goes through setVpnValue, and one
                // it does not know is an unknown-key error.
                case VpnPolicy.PO_VPN_POLICY_USB_TETHERING: {
                    Bundle groupBundle = bundle.getBundle(key);
                    if (groupBundle == null) {
                        KpuLog.logInfo(tag, "@extractVpnPolicyBundle - null bundle for " + key, false);
                        break;
                    }
                    for (String groupKey : groupBundle.keySet()) {
                        if (ManagedConfigParser.getInstance().hasError()) {
                            break;
                        }
                        setVpnValue(vpnConfig, vpnAppControl, groupBundle, groupKey, tag);
                    }
                    break;
                }
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }
        // Both parts are attached after the loop, so every non-null result carries a VpnConfig and
        // a VpnAppControl, empty if no group filled them or if an error stopped the loop.
        vpnPolicy.setVpnConfig(vpnConfig);
        vpnPolicy.setVpnAppControl(vpnAppControl);
        return vpnPolicy;
    }

    /**
     * Reads one value of a VPN policy group, or records the key as unknown.
     */
    private static void setVpnValue(VpnConfig vpnConfig, VpnAppControl vpnAppControl, Bundle bundle, String key,
                                    String tag) {
        switch (key) {
            // Profile names are stored as given; no check is made here that a profile of that name
            // exists.
            case VpnPolicy.DO_VPN_PROFILE_NAME:
            case VpnPolicy.PO_VPN_PROFILE_NAME:
                vpnConfig.setProfileName(bundle.getString(key));
                break;
            case VpnPolicy.DO_VPN_PROFILE2_NAME:
            case VpnPolicy.PO_VPN_PROFILE2_NAME:
                vpnConfig.setProfile2Name(bundle.getString(key));
                break;
            // Chaining and on-demand use getBoolean, so a missing or non-boolean value becomes
            // false.
            case VpnPolicy.DO_VPN_IS_CHAINING:
            case VpnPolicy.PO_VPN_IS_CHAINING:
                vpnConfig.setChaining(bundle.getBoolean(key));
                break;
            case VpnPolicy.DO_VPN_ONDEMAND:
            case VpnPolicy.PO_VPN_ONDEMAND:
                vpnConfig.setOnDemand(bundle.getBoolean(key));
                break;
            case VpnPolicy.DO_VPN_TYPE:
            case VpnPolicy.PO_VPN_TYPE:
                vpnAppControl.setVpnType(bundle.getString(key));
                break;
            // Only the DO spellings of the per-app and blacklist list groups are matched. Their
            // contents go to setVpnApps, the handler also used for list keys standing directly in
            // a group, so a list may sit at either level.
            case VpnPolicy.DO_VPN_PER_APP_LIST:
            case VpnPolicy.DO_VPN_BLACKLIST_APPS: {
                Bundle appListBundle = bundle.getBundle(key);
                if (appListBundle == null) {
                    KpuLog.logInfo(tag, "@extractVpnAppListBundle - null bundle!", false);
                    break;
                }
                for (String appListKey : appListBundle.keySet()) {
                    if (ManagedConfigParser.getInstance().hasError()) {
                        break;
                    }
                    // Inside a list group only app list keys are known: a VPN type or profile name
                    // key placed there reaches setVpnApps and becomes an unknown-key error.
                    setVpnApps(vpnAppControl, appListBundle, appListKey);
                }
                break;
            }
            default:
                // Anything not matched above is tried as an app list, and setVpnApps records it as
                // unknown if it is none.
                setVpnApps(vpnAppControl, bundle, key);
                break;
        }
    }

    /**
     * Reads one app list of the VPN app control, or records the key as unknown.
     */
    private static void setVpnApps(VpnAppControl vpnAppControl, Bundle bundle, String key) {
        switch (key) {
            // The DO apps lists have only a DO spelling while the PO apps lists accept both, so a
            // bundle parsed with isDo false can still fill the DO apps lists.
            case VpnPolicy.DO_VPN_PER_APP_DO_APPS:
                vpnAppControl.setPerAppDOApps(bundle.getString(key));
                break;
            case VpnPolicy.DO_VPN_PER_APP_PO_APPS:
            case VpnPolicy.PO_VPN_PER_APP_PO_APPS:
                vpnAppControl.setPerAppPOApps(bundle.getString(key));
                break;
            case VpnPolicy.DO_VPN_BLACKLIST_DO_APPS:
                vpnAppControl.setBlackListDOApps(bundle.getString(key));
                break;
            case VpnPolicy.DO_VPN_BLACKLIST_PO_APPS:
            case VpnPolicy.PO_VPN_BLACKLIST_PO_APPS:
                vpnAppControl.setBlackListPOApps(bundle.getString(key));
                break;
            default:
                ManagedConfigParser.getInstance().addUnknownKeyError(key);
                break;
        }
    }

    /**
     * Device account policy of either owner; the accounts to add come from
     * profileDeviceAccountPolicyConfigurations and are wired in later. The controlled key of the
     * spelling the bundle uses is mandatory.
     */
    public static DeviceAccountPolicy extractDeviceAccountPolicy(Bundle bundle) {
        String tag = "DeviceAccountPolicyParser";
        KpuLog.logInfo(tag, "@extractDeviceAccountPolicy", false);
        if (bundle == null) {
            KpuLog.logInfo(tag, "@extractDeviceAccountPolicy - null bundle!", false);
            return null;
        }
        Set<String> keys = bundle.keySet();
        // With no isDo flag, the mandatory key follows the bundle: if the PO controlled key is
        // present it is chosen and found; otherwise the DO key is required. A bundle with neither
        // therefore yields null, and one with only the DO key passes.
        String controlledKey = keys.contains(DeviceAccountPolicy.PO_DEVICE_ACCOUNT_POLICY_ISCONTROLLED_KEY)
                ? DeviceAccountPolicy.PO_DEVICE_ACCOUNT_POLICY_ISCONTROLLED_KEY
                : DeviceAccountPolicy.DO_DEVICE_ACCOUNT_POLICY_ISCONTROLLED_KEY;
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, Collections.singleton(controlledKey))) {
            return null;
        }
        DeviceAccountPolicy deviceAccountPolicy = new DeviceAccountPolicy();
        // Both spellings of both keys are accepted, so a bundle mixing them is parsed without
        // error.
        for (String key : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            KpuLog.logInfo(tag, "@extractDeviceAccountPolicy - parsing key : " + key, false);
            switch (key) {
                case DeviceAccountPolicy.DO_DEVICE_ACCOUNT_POLICY_ISCONTROLLED_KEY:
                case DeviceAccountPolicy.PO_DEVICE_ACCOUNT_POLICY_ISCONTROLLED_KEY:
                    deviceAccountPolicy.setPolicyEnabled(bundle.getBoolean(key));
                    break;
                case DeviceAccountPolicy.DO_DEVICE_ACCOUNT_ADDITION_ISENABLED_KEY:
                case DeviceAccountPolicy.PO_DEVICE_ACCOUNT_ADDITION_ISENABLED_KEY:
                    deviceAccountPolicy.setDeviceAccountAdditionEnabled(bundle.getBoolean(key));
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }
        return deviceAccountPolicy;
    }

    /**
     * Advanced Wi-Fi settings keyed by network name. Returns null for a null array; an entry
     * without a name is skipped.
     */
    public static HashMap<String, AdvancedWifiConfig> extractAdvancedWifiConfigurations(Parcelable[] bundleArray) {
        String tag = "AdvancedWifiConfigurationParser";
        KpuLog.logInfo(tag, "@extractAdvancedWifiConfigurations", false);
        // A null array returns null while an empty array returns an empty map, so callers can tell
        // an absent setting from an empty one.
        if (bundleArray == null) {
            return null;
        }
        HashMap<String, AdvancedWifiConfig> configurations = new HashMap<>();
        for (Parcelable parcelable : bundleArray) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            // Each element is cast to Bundle, so the array must hold only bundles; the cast throws
            // for anything else.
            Bundle configBundle = (Bundle) parcelable;
            AdvancedWifiConfig config = new AdvancedWifiConfig();
            // Both switches are set to false before the keys are read, so an entry that omits them
            // ends with false rather than whatever AdvancedWifiConfig starts with.
            config.setAdvancedWifiWifiDHCPRenewalControl(false);
            config.setAdvancedWifiDisableNetworkBlacklisting(false);
            for (String key : configBundle.keySet()) {
                if (ManagedConfigParser.getInstance().hasError()) {
                    break;
                }
                Integer number;
                switch (key) {
                    // These keys are plain literals with no owner spelling, so the same names
                    // apply whatever the owner mode.
                    case "profileDevControlsAdvancedWifiName":
                        config.setAdvancedWifiName(configBundle.getString(key));
                        break;
                    case "profileDevControlsAdvancedWifiRoamTrigger":
                        // The roaming numbers go through getInt; a value that cannot be read
                        // leaves that setting at its default and records no error.
                        number = getInt(configBundle, key, tag);
                        if (number != null) {
                            config.setAdvancedWifiRoamTrigger(number);
                        }
                        break;
                    case "profileDevControlsAdvancedWifiRoamDelta":
                        number = getInt(configBundle, key, tag);
                        if (number != null) {
                            config.setAdvancedWifiRoamDelta(number);
                        }
                        break;
                    case "profileDevControlsAdvancedWifiRoamScanPeriod":
                        number = getInt(configBundle, key, tag);
                        if (number != null) {
                            config.setAdvancedWifiRoamScanPeriod(number);
                        }
                        break;
                    case "profileDevControlsAdvancedWifiDHCPRenewalControl":
                        config.setAdvancedWifiWifiDHCPRenewalControl(configBundle.getBoolean(key));
                        break;
                    case "profileDevControlsAdvancedWifiDisableNetworkBlacklisting":
                        config.setAdvancedWifiDisableNetworkBlacklisting(configBundle.getBoolean(key));
                        break;
                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;
                }
            }
            // The name is checked only after all keys are read, so where it falls in key order
            // does not matter. An entry with a null or empty name is dropped with a log line and
            // no error.
            if (TextUtils.isEmpty(config.getAdvancedWifiName())) {
                KpuLog.logInfo(tag, "@extractAdvancedWifiConfigurations - skipping entry without name", false);
                continue;
            }
            // Entries are keyed by name, so a later entry with the same name replaces an earlier
            // one: two entries named A with roam triggers 10 and 20 leave only the one read
            // second.
            configurations.put(config.getAdvancedWifiName(), config);
        }
        return configurations;
    }

    /**
     * Peripheral plugins keyed by plugin name. Each entry names a plugin, one of its peripherals
     * and one scanner of that peripheral; entries of the same plugin and peripheral are merged.
     * Returns null for a null array.
     */
    public static HashMap<String, PluginProfile> extractPeripheralConfigurations(Parcelable[] bundleArray) {
        String tag = "PeripheralConfigurationParser";
        KpuLog.logInfo(tag, "@extractPeripheralConfigurations", false);
        if (bundleArray == null) {
            return null;
        }
        HashMap<String, PluginProfile> pluginProfiles = new HashMap<>();
        for (Parcelable parcelable : bundleArray) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            Bundle configBundle = (Bundle) parcelable;
            // Names and scanner are reset for each entry, so nothing carries over from the
            // previous element.
            String pluginName = null;
            String peripheralName = null;
            ScannerProfile scannerProfile = null;
            for (String key : configBundle.keySet()) {
                if (ManagedConfigParser.getInstance().hasError()) {
                    break;
                }
                switch (key) {
                    case "profilePeripheralPluginName":
                        pluginName = configBundle.getString(key);
                        break;
                    case "profilePeripheralName":
                        peripheralName = configBundle.getString(key);
                        break;
                    // A scanner group that is not a Bundle leaves the entry without a scanner; no
                    // error is recorded.
                    case "profilePeripheralScannerConfig":
                        Bundle scannerBundle = configBundle.getBundle(key);
                        if (scannerBundle != null) {
                            scannerProfile = extractScannerProfile(scannerBundle);
                        }
                        break;
                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;
                }
            }
            // Both names are required; an entry missing either is dropped together with its
            // scanner.
            if (TextUtils.isEmpty(pluginName) || TextUtils.isEmpty(peripheralName)) {
                KpuLog.logInfo(tag, "@extractPeripheralConfigurations - skipping entry without name", false);
                continue;
            }
            // Plugins and peripherals are created on first sight and reused afterwards: entries
            // (P, A, s1), (P, A, s2) and (P, B, s3) give one plugin P whose peripheral A is handed
            // s1 and s2 and whose peripheral B is handed s3.
            PluginProfile pluginProfile = pluginProfiles.get(pluginName);
            if (pluginProfile == null) {
                pluginProfile = new PluginProfile(pluginName);
                pluginProfiles.put(pluginName, pluginProfile);
            }
            PeripheralProfile peripheralProfile = pluginProfile.getPeripheralset().get(peripheralName);
            if (peripheralProfile == null) {
                peripheralProfile = new PeripheralProfile(peripheralName);
                pluginProfile.getPeripheralset().put(peripheralName, peripheralProfile);
            }
            // An entry without a scanner still creates its plugin and peripheral, so a peripheral
            // may end up with no scanners.
            if (scannerProfile != null) {
                peripheralProfile.addScanner(scannerProfile);
            }
        }
        // An empty array, or one whose entries were all dropped, gives an empty map.
        return pluginProfiles;
    }

    /**
     * Fills one ScannerProfile from its group, stops at a recorded error and returns the profile
     * with whatever was read so far.
     */
    private static ScannerProfile extractScannerProfile(Bundle scannerBundle) {
        ScannerProfile scannerProfile = new ScannerProfile();
        for (String key : scannerBundle.keySet()) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            switch (key) {
                // Boolean scanner settings use getBoolean, so a missing or non-boolean value
                // becomes false; the string settings become null for a non-string value.
                case "profilePeripheralScannerBeepsound":
                    scannerProfile.setScannerBeepSound(scannerBundle.getBoolean(key));
                    break;
                case "profilePeripheralScannerCheckDuplicateBarcode":
                    scannerProfile.setScannerCheckDuplicate(scannerBundle.getBoolean(key));
                    break;
                case "profilePeripheralScannerConnectivityID":
                    scannerProfile.setScannerConnectivityID(scannerBundle.getString(key));
                    break;
                case "profilePeripheralScannerConnectivityType":
                    scannerProfile.setScannerConnectivityType(scannerBundle.getString(key));
                    break;
                case "profilePeripheralScannerDataMode":
                    scannerProfile.setScannerDataMode(scannerBundle.getString(key));
                    break;
                case "profilePeripheralScannerPrefix":
                    scannerProfile.setScannerPrefix(scannerBundle.getString(key));
                    break;
                case "profilePeripheralScannerSuffix":
                    scannerProfile.setScannerSuffix(scannerBundle.getString(key));
                    break;
                case "profilePeripheralScannerTimeStamp":
                    scannerProfile.setScannerTimeStamp(scannerBundle.getBoolean(key));
                    break;
                default:
                    // An unknown scanner key is recorded here, and the entry loop of
                    // extractPeripheralConfigurations then stops at its next key check.
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }
        return scannerProfile;
    }

    /**
     * USB devices each app may access by default, keyed by package. Devices of the same package
     * are merged; a device whose ids cannot be read is skipped. Returns null for a null array.
     */
    public static HashMap<String, HashSet<UsbDeviceConfigLocal>> extractAllowedUsbDevicesConfigurations(
            Parcelable[] bundleArray) {
        String tag = "AllowedUsbDevicesParser";
        KpuLog.logInfo(tag, "@extractAllowedUsbDevicesConfigurations", false);
        if (bundleArray == null) {
            return null;
        }
        HashMap<String, HashSet<UsbDeviceConfigLocal>> usbDevices = new HashMap<>();
        for (Parcelable parcelable : bundleArray) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            Bundle appBundle = (Bundle) parcelable;
            String packageName = null;
            // Devices go into a fresh set per entry and are merged into the result only once the
            // package name is known.
            HashSet<UsbDeviceConfigLocal> devices = new HashSet<>();
            for (String key : appBundle.keySet()) {
                if (ManagedConfigParser.getInstance().hasError()) {
                    break;
                }
                switch (key) {
                    case "profileAllowedUSBDevicesPackageName":
                        packageName = appBundle.getString(key);
                        break;
                    case "profileAllowedUSBDevicesConfigurations":
                        // The device list is a nested array of bundles; a missing or non-array
                        // value adds no devices.
                        Parcelable[] deviceArray = appBundle.getParcelableArray(key);
                        if (deviceArray == null) {
                            break;
                        }
                        for (Parcelable deviceParcelable : deviceArray) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                break;
                            }
                            Bundle deviceBundle = (Bundle) deviceParcelable;
                            Integer vendorId = null;
                            Integer productId = null;
                            // This innermost loop has no error check, so all keys of one device
                            // are read even after an unknown key; the device loop's check stops at
                            // the next device.
                            for (String deviceKey : deviceBundle.keySet()) {
                                if (deviceKey.equals("profileAllowedUSBDevicesVendorId")) {
                                    // Ids go through getInt, so 1234 and "1234" both work, and 0
                                    // counts as a valid id since only null is rejected below.
                                    vendorId = getInt(deviceBundle, deviceKey, tag);
                                } else if (deviceKey.equals("profileAllowedUSBDevicesProductId")) {
                                    productId = getInt(deviceBundle, deviceKey, tag);
                                } else {
                                    ManagedConfigParser.getInstance().addUnknownKeyError(deviceKey);
                                }
                            }
                            // Both ids are needed: a device with a vendor id but no readable
                            // product id is logged and left out, with no error.
                            if (vendorId != null && productId != null) {
                                devices.add(new UsbDeviceConfigLocal(vendorId, productId));
                            } else {
                                KpuLog.logInfo(tag, "@extractAllowedUsbDevicesConfigurations - skipping device without ids", false);
                            }
                        }
                        break;
                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;
                }
            }
            // The devices of an entry without a package name are discarded with it.
            if (TextUtils.isEmpty(packageName)) {
                KpuLog.logInfo(tag, "@extractAllowedUsbDevicesConfigurations - skipping entry without package", false);
                continue;
            }
            // The first entry of a package puts its own set into the map; later entries of that
            // package add theirs into that set, so package X with {d1} then X with {d2} ends as X
            // with {d1, d2}.
            HashSet<UsbDeviceConfigLocal> packageDevices = usbDevices.get(packageName);
            if (packageDevices == null) {
                usbDevices.put(packageName, devices);
            } else {
                packageDevices.addAll(devices);
            }
        }
        return usbDevices;
    }

    /**
     * RCP data sync entries in configuration order. Returns null for a null array.
     */
    public static ArrayList<RcpDataSyncProfile> extractRcpDataSyncConfigurations(Parcelable[] bundleArray) {
        String tag = "RcpDataSyncConfigurationParser";
        KpuLog.logInfo(tag, "@extractRcpDataSyncConfigurations", false);
        if (bundleArray == null) {
            return null;
        }
        ArrayList<RcpDataSyncProfile> profiles = new ArrayList<>();
        for (Parcelable parcelable : bundleArray) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            Bundle profileBundle = (Bundle) parcelable;
            RcpDataSyncProfile profile = new RcpDataSyncProfile();
            // Allow change is set to false before the keys are read, so an entry without that key
            // ends with false.
            profile.setAllowChangeSyncPolicy(false);
            for (String key : profileBundle.keySet()) {
                if (ManagedConfigParser.getInstance().hasError()) {
                    break;
                }
                switch (key) {
                    case "profileRCPAllowChangeSyncPolicy":
                        profile.setAllowChangeSyncPolicy(profileBundle.getBoolean(key));
                        break;
                    // Applications and data sync property are each a nested group of two known
                    // keys; their loops have no error check, so a whole group is read even after
                    // an unknown key.
                    case "profileRCPApplications": {
                        Bundle applicationsBundle = profileBundle.getBundle(key);
                        if (applicationsBundle == null) {
                            break;
                        }
                        for (String applicationsKey : applicationsBundle.keySet()) {
                            if (applicationsKey.equals("profileRCPApplicationNames")) {
                                // getStringArray gives null for a value that is not a String
                                // array.
                                profile.setApplicationNames(applicationsBundle.getStringArray(applicationsKey));
                            } else if (applicationsKey.equals("profileRCPCustomAppName")) {
                                profile.setCustomApplicationName(applicationsBundle.getString(applicationsKey));
                            } else {
                                ManagedConfigParser.getInstance().addUnknownKeyError(applicationsKey);
                            }
                        }
                        break;
                    }
                    case "profileRCPDataSyncProperty": {
                        Bundle propertyBundle = profileBundle.getBundle(key);
                        if (propertyBundle == null) {
                            break;
                        }
                        for (String propertyKey : propertyBundle.keySet()) {
                            if (propertyKey.equals("profileRCPDataSyncPropertyName")) {
                                profile.setDataSyncPropertyName(propertyBundle.getString(propertyKey));
                            } else if (propertyKey.equals("profileRCPCustomPropertyName")) {
                                profile.setCustomDataSyncPropertyName(propertyBundle.getString(propertyKey));
                            } else {
                                ManagedConfigParser.getInstance().addUnknownKeyError(propertyKey);
                            }
                        }
                        break;
                    }
                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;
                }
            }
            // Every entry is appended, even one with no keys or one cut short by an error, since
            // no field here is required.
            profiles.add(profile);
        }
        return profiles;
    }

    /**
     * A number given as an int or as decimal text. Anything else gives null and is logged.
     */
    private static Integer getInt(Bundle bundle, String key, String tag) {
        // bundle.get returns the value whatever its type, which lets both the int and the string
        // form be accepted.
        Object value = bundle.get(key);
        // Only an Integer is taken as is; a Long, Double or Boolean falls through and gives null
        // without a log line.
        if (value instanceof Integer) {
            return (Integer) value;
        }
        // A null or empty string also gives null without logging.
        if (value instanceof String && !TextUtils.isEmpty((String) value)) {
            try {
                // Surrounding spaces are trimmed first: " 42 " gives 42 and "+7" gives 7, while
                // "4.5", or "3000000000" which exceeds the int range, throws
                // NumberFormatException.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                // Only the key is logged, not the value, and no error is recorded on
                // ManagedConfigParser, so the caller keeps parsing and just leaves that setting
                // unset.
                KpuLog.logError(tag, "Not a number : " + key);
            }
        }
        return null;
    }
}
