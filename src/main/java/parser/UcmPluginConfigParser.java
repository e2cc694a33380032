/*
 * Converts an array of managed-configuration Bundles into a map from configuration name to
 * UcmPluginConfiguration, one entry per array element. Each element must first pass a required-key
 * check for configUcmPluginName. Its top-level keys are then sent to setters, and four keys open
 * nested Bundles of certificate access-control, PIN, locked-access and access-control settings
 * that are parsed the same way. Unknown keys at either level are reported to the
 * ManagedConfigParser singleton, whose hasError flag is polled to end the current loops.
 * Unrecognized enum values are only logged and replaced by a fixed default.
 */
package parser;

import android.os.Bundle;
import android.os.Parcelable;

import com.samsung.android.knox.kpu.agent.policy.model.ucm.UcmPluginConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.policy.parser.ManagedConfigParser;
import app.kpu.util.KpuLog;

public abstract class UcmPluginConfigParser {
    /**
     * Returns null for a null array, or when any element lacks the required key, in which case
     * configurations from earlier elements are discarded too; otherwise it returns a raw HashMap
     * of name strings to configurations, empty for a zero-length array.
     */
    public static HashMap extractUcmPluginConfigs(Parcelable[] ucmPluginConfigurationBundleArr) {
        KpuLog.logInfo("UcmPluginConfigurationParser", "@extractUcmPluginConfigurationBundleArr", false);

        if (ucmPluginConfigurationBundleArr == null) {
            return null;
        }

        HashMap ucmPluginConfigMap = new HashMap();

        for (Parcelable parcelableItem : ucmPluginConfigurationBundleArr) {
            // Checked before each element; once hasError is true the remaining elements are
            // skipped and the map built so far is returned rather than null.
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            // The cast requires every array element to be a Bundle.
            Bundle ucmPluginBundle = (Bundle) parcelableItem;
            UcmPluginConfiguration ucmPluginConfiguration = new UcmPluginConfiguration();
            Set<String> setKeys;

            setKeys = ucmPluginBundle.keySet();

            HashSet<String> mandatoryKeys = androidx.activity.b_2.hashSetOf("configUcmPluginName");

            // isMandatoryKeyMissing receives the element's keys and the required set built just
            // above; a true result ends the whole call with null instead of skipping only this
            // element.
            if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(setKeys, mandatoryKeys)) {
                return null;
            }

            for (String ucmPluginConfigKey : setKeys) {
                // Polled before each key, so an unknown key reported inside a nested Bundle stops
                // the remaining top-level keys of this element once hasError turns true.
                if (ManagedConfigParser.getInstance().hasError()) {
                    break;
                }
                switch (ucmPluginConfigKey) {
                    case "configUcmPluginName":
                        // This name becomes the map key at the end: two elements with the same
                        // name leave only the later one in the map, and a null value becomes a
                        // null HashMap key.
                        ucmPluginConfiguration.setConfigName(ucmPluginBundle.getString(ucmPluginConfigKey));
                        break;
                    case "configUcmPluginPackage":
                        ucmPluginConfiguration.setPackageName(ucmPluginBundle.getString(ucmPluginConfigKey));
                        break;
                    case "configUcmPluginPurpose":
                        String ucmPurposeStr = ucmPluginBundle.getString(ucmPluginConfigKey);
                        // The default is assigned before parsing so that a missing, null or
                        // unknown purpose still ends as GENERAL_PURPOSE; valueOf throws
                        // NullPointerException for null and IllegalArgumentException for an
                        // unknown name, and both are only logged, not reported as key errors.
                        UcmPluginConfiguration.PLUGIN_TYPE pluginType = UcmPluginConfiguration.PLUGIN_TYPE.GENERAL_PURPOSE;
                        try {
                            pluginType = UcmPluginConfiguration.PLUGIN_TYPE.valueOf(ucmPurposeStr);
                        } catch (IllegalArgumentException | NullPointerException ex) {
                            KpuLog.logError("UcmPluginConfigurationParser", "Unrecognized value");
                        }
                        ucmPluginConfiguration.setPurpose(pluginType);
                        break;
                    case "configUcmPluginCertAliasList":
                        String aliasList = ucmPluginBundle.getString(ucmPluginConfigKey);
                        // The alias-list value is stored as the cert provision alias list, while
                        // the cert-list key below is stored through setCertAliasList.
                        ucmPluginConfiguration.setCertProvisionAliasList(aliasList);
                        break;
                    case "configUcmPluginCertList":
                        String certList = ucmPluginBundle.getString(ucmPluginConfigKey);
                        ucmPluginConfiguration.setCertAliasList(certList);
                        break;
                    case "configUcmPluginCertAliasAccessControls":
                        Bundle ucmPluginCertAccessControlBundle = ucmPluginBundle.getBundle(ucmPluginConfigKey);

                        // getBundle yields null for a missing or non-Bundle value, and the nested
                        // settings are then left unset without an error.
                        if (ucmPluginCertAccessControlBundle != null) {
                            for (String access_control_key : ucmPluginCertAccessControlBundle.keySet()) {
                                // This break only leaves the nested loop; the outer key loop
                                // checks hasError again before the next top-level key.
                                if (ManagedConfigParser.getInstance().hasError()) {
                                    break;
                                }
                                switch (access_control_key) {
                                    case "configUcmPluginListCertAlias":
                                        String providedAliasStr =
                                                ucmPluginCertAccessControlBundle.getString(access_control_key);
                                        ucmPluginConfiguration.setCertAllowlistAliases(providedAliasStr);
                                        break;
                                    case "configUcmPluginCertAliasAllowedApps":
                                        String allowlistAppsStr =
                                                ucmPluginCertAccessControlBundle.getString(access_control_key);
                                        ucmPluginConfiguration.setCertAllowlistApps(allowlistAppsStr);
                                        break;
                                    case "configUcmPluginCertAliasAppsSignaturesList":
                                        String signedCertStr =
                                                ucmPluginCertAccessControlBundle.getString(access_control_key);
                                        ucmPluginConfiguration.setCertAllowlistSignatures(signedCertStr);
                                        break;
                                    default:
                                        ManagedConfigParser.getInstance().addUnknownKeyError(access_control_key);
                                }
                            }
                        }
                        break;
                    case "configUcmPluginPinProperties":
                        Bundle pinPropertiesBundle = ucmPluginBundle.getBundle(ucmPluginConfigKey);

                        if (pinPropertiesBundle != null) {
                            for (String access_control_key : pinPropertiesBundle.keySet()) {
                                if (ManagedConfigParser.getInstance().hasError()) {
                                    break;
                                }
                                switch (access_control_key) {
                                    case "configUCMKeyguardInitialPin":
                                        String initialPin =
                                                pinPropertiesBundle.getString(access_control_key);
                                        ucmPluginConfiguration.setPinInitialValue(initialPin);
                                        break;
                                    case "configUCMKeyguardMinLength":
                                        // getInt with default 0 yields 0 when the key is absent or
                                        // holds a non-int value, so a length supplied as the
                                        // string "6" is stored as 0; the same applies to the max
                                        // length and retry count below.
                                        int minLength = pinPropertiesBundle.getInt(access_control_key, 0);
                                        ucmPluginConfiguration.setPinMinimumLen(minLength);
                                        break;
                                    case "configUCMKeyguardMaxLength":
                                        int maxLength = pinPropertiesBundle.getInt(access_control_key, 0);
                                        ucmPluginConfiguration.setPinMaximumLen(maxLength);
                                        break;
                                    case "configUCMKeyguardMaxRetryCount":
                                        int retryCount = pinPropertiesBundle.getInt(access_control_key, 0);
                                        ucmPluginConfiguration.setPinMaxRetryCount(retryCount);
                                        break;
                                    case "configUcmPluginPinTimeoutType":
                                        String timeoutTypeStr =
                                                pinPropertiesBundle.getString(access_control_key);
                                        // Defaults to NONE, with the same null and unknown-name
                                        // handling as the purpose above.
                                        UcmPluginConfiguration.PIN_TIMEOUT_TYPE timeoutType = UcmPluginConfiguration.PIN_TIMEOUT_TYPE.NONE;
                                        try {
                                            timeoutType = UcmPluginConfiguration.PIN_TIMEOUT_TYPE.valueOf(timeoutTypeStr);
                                        } catch (IllegalArgumentException | NullPointerException ex) {
                                            KpuLog.logError("UcmPluginConfigurationParser", "Unrecognized value");
                                        }
                                        ucmPluginConfiguration.setPinTimeoutType(timeoutType);
                                        break;
                                    case "configUcmPluginPinTimeoutValue":
                                        String timeoutValue =
                                                pinPropertiesBundle.getString(access_control_key);
                                        ucmPluginConfiguration.setPinTimeoutValue(timeoutValue);
                                        break;
                                    default:
                                        ManagedConfigParser.getInstance().addUnknownKeyError(access_control_key);
                                }
                            }
                        }
                        break;
                    case "configUcmPluginLockedAccess":
                        Bundle lockedAccessBundle = ucmPluginBundle.getBundle(ucmPluginConfigKey);

                        if (lockedAccessBundle != null) {
                            for (String access_control_key : lockedAccessBundle.keySet()) {
                                if (ManagedConfigParser.getInstance().hasError()) {
                                    break;
                                }
                                switch (access_control_key) {
                                    case "configUcmPluginExemptApps":
                                        String providedAliasStr =
                                                lockedAccessBundle.getString(access_control_key);
                                        ucmPluginConfiguration.setExemptApps(providedAliasStr);
                                        break;
                                    case "configUcmPluginAuthType":
                                        // getBoolean yields false for a missing or non-boolean
                                        // value.
                                        boolean authType = lockedAccessBundle.getBoolean(access_control_key);
                                        ucmPluginConfiguration.setAuthType(authType);
                                        break;
                                    default:
                                        ManagedConfigParser.getInstance().addUnknownKeyError(access_control_key);
                                }
                            }
                        }
                        break;
                    case "configUcmPluginAccessControls":
                        Bundle accessControlsBundle = ucmPluginBundle.getBundle(ucmPluginConfigKey);

                        if (accessControlsBundle != null) {
                            for (String access_control_key : accessControlsBundle.keySet()) {
                                if (ManagedConfigParser.getInstance().hasError()) {
                                    break;
                                }
                                switch (access_control_key) {
                                    case "configUcmPluginAllowlistedAppsSignature":
                                        String allowlistedAppsSign =
                                                accessControlsBundle.getString(access_control_key);
                                        ucmPluginConfiguration.setAllowlistAppSignatures(allowlistedAppsSign);
                                        break;
                                    case "configUcmPluginWhitelistedApps":
                                        String whitelistedApps = accessControlsBundle.getString(access_control_key);
                                        ucmPluginConfiguration.setUcmPluginConfigWhitelistApp(whitelistedApps);
                                        break;
                                    case "configUcmPluginAccessType":
                                        String accessTypeStr = accessControlsBundle.getString(access_control_key);
                                        // Defaults to UNRESTRICTED when the access type is missing
                                        // or does not exactly match a constant name; a lowercase
                                        // spelling of a valid name also falls back to
                                        // UNRESTRICTED.
                                        UcmPluginConfiguration.ACCESS_TYPE accessType = UcmPluginConfiguration.ACCESS_TYPE.UNRESTRICTED;
                                        try {
                                            accessType = UcmPluginConfiguration.ACCESS_TYPE.valueOf(accessTypeStr);
                                        } catch (IllegalArgumentException | NullPointerException ex) {
                                            KpuLog.logError("UcmPluginConfigurationParser", "Unrecognized value");
                                        }
                                        ucmPluginConfiguration.setAccessType(accessType);
                                        break;
                                    default:
                                        ManagedConfigParser.getInstance().addUnknownKeyError(access_control_key);
                                }
                            }
                        }
                        break;
                    default:
                        // Unknown top-level keys are reported, but the element is still stored in
                        // the map below.
                        ManagedConfigParser.getInstance().addUnknownKeyError(ucmPluginConfigKey);
                }
            }
            // Stored even if the key loop stopped early on an error, so a partly filled
            // configuration can reach the map.
            ucmPluginConfigMap.put(ucmPluginConfiguration.getConfigName(), ucmPluginConfiguration);
        }

        return ucmPluginConfigMap;
    }
}
