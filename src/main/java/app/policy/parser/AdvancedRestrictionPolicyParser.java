/*
 * Turns a managed-configuration Bundle into an AdvancedRestrictionPolicy. isDO decides whether the
 * device-owner or the profile-owner "is controlled" key is mandatory. The keys that have both do
 * and po forms are accepted in either mode. Each recognized key sets one policy field, and two
 * nested bundles are handed to private helpers: the SIM helper writes straight into the same
 * policy, and the WIPS helper returns an item. All loops check and report to the shared
 * ManagedConfigParser singleton, so an error recorded anywhere stops further key handling, while
 * the partly filled policy is still returned.
 */
package app.policy.parser;

import android.os.Bundle;

import androidx.activity.b_2;

import app.kpu.util.KpuLog;

import com.samsung.android.knox.kpu.agent.policy.model.restriction.AdvancedRestrictionPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.WIPSConfigItem;

import java.util.HashSet;
import java.util.Set;

public abstract class AdvancedRestrictionPolicyParser {

    private static final String TAG = "AdvancedRestrictionPolicyParser";

    /**
     * Returns null for a null bundle or when isMandatoryKeyMissing reports the mode's controlled
     * key as missing. For example, with isDO false and only doAdvancedRestrictionsIsControlled
     * present, poAdvancedRestrictionsIsControlled is missing, so null is returned.
     */
    public static AdvancedRestrictionPolicy extractAdvRestrictionPolicy(Bundle bundle, boolean isDO) {
        KpuLog.logInfo(TAG, "@extractAdvRestrictionBundle", false);
        if (bundle == null) {
            KpuLog.logInfo(TAG, "@extractAdvRestrictionBundle - null bundle!", false);
            return null;
        }

        AdvancedRestrictionPolicy advancedRestrictionPolicy = new AdvancedRestrictionPolicy();
        Set<String> advRestrictionKeySet = bundle.keySet();

        // Built on each call with exactly one key, chosen by isDO.
        final Set<String> mandatoryKeys = new HashSet<>();
        if (isDO) {
            mandatoryKeys.add("doAdvancedRestrictionsIsControlled");
        } else {
            mandatoryKeys.add("poAdvancedRestrictionsIsControlled");
        }

        boolean error = ManagedConfigParser.getInstance().isMandatoryKeyMissing(advRestrictionKeySet, mandatoryKeys);
        if (error) {
            return null;
        }

        // Bundle keySet order is not defined, so no case may depend on another key having been
        // parsed first. For this reason the WIPS case reads the controlled flag from the bundle
        // itself, not from the policy.
        for (String key : advRestrictionKeySet) {
            // Checked before each key, so an error already held by the singleton stops the loop,
            // and the partly filled policy is returned as is.
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }

            KpuLog.logInfo(TAG, "@extractAdvRestrictionBundle - parsing key : " + key, false);
            switch (key) {
                case "doAdvancedRestrictionsIsControlled":
                case "poAdvancedRestrictionsIsControlled":
                    // Bundle.getBoolean yields false when the key maps to a non-boolean value.
                    advancedRestrictionPolicy.setPolicyEnabled(bundle.getBoolean(key));
                    break;
                case "doAdvancedRestrictionsAllGalaxyAi":
                case "poAdvancedRestrictionsAllGalaxyAi":
                    advancedRestrictionPolicy.setBlockAllGalaxyAiOperations(bundle.getBoolean(key));
                    break;
                case "doAdvancedRestrictionsGalaxyAiOperation":
                case "poAdvancedRestrictionsGalaxyAiOperation":
                    // An empty operation list is ignored
                    String[] blockGalaxyAiOperations = bundle.getStringArray(key);
                    // getStringArray returns null when the value is not a String array, so both
                    // that case and an empty array leave the field unset.
                    if (blockGalaxyAiOperations != null && blockGalaxyAiOperations.length > 0) {
                        advancedRestrictionPolicy.setBlockGalaxyAiOperations(bundle.getStringArray(key));
                    }
                    break;
                case "doAdvancedRestrictionsOnDeviceAi":
                case "poAdvancedRestrictionsOnDeviceAi":
                    advancedRestrictionPolicy.setAllowProcessDataOnlyOnDevice(bundle.getBoolean(key));
                    break;
                case "doAdvancedRestrictionsSimManagementOperation":
                    // A null nested bundle is tolerated: the helper logs it and changes nothing.
                    final Bundle simManagementBundle = bundle.getBundle(key);
                    extractSimManagementConfigItem(simManagementBundle, advancedRestrictionPolicy);
                    break;
                case "doAdvancedRestrictionsWifiScan":
                    advancedRestrictionPolicy.setAllowWiFiScanning(bundle.getBoolean(key));
                    break;
                case "doAdvancedRestrictionsBLEScan":
                    advancedRestrictionPolicy.setAllowBluetoothScanning(bundle.getBoolean(key));
                    break;
                case "doAdvancedRestrictionsRemoteControl":
                case "poAdvancedRestrictionsRemoteControl":
                    advancedRestrictionPolicy.setAllowRC(bundle.getBoolean(key));
                    break;
                case "doAdvancedRestrictionsESim":
                    advancedRestrictionPolicy.setAllowESim(bundle.getBoolean(key));
                    break;
                case "doAdvancedRestrictionsDualSim":
                    advancedRestrictionPolicy.setAllowDualSim(bundle.getBoolean(key));
                    break;
                case "doAdvancedRestrictionsCopycontacttoSim":
                    advancedRestrictionPolicy.setAllowCopyContactToSim(bundle.getBoolean(key));
                    break;
                case "doAdvancedRestrictionsSosCallWithSideKey":
                    advancedRestrictionPolicy.setAllowSosCall(bundle.getBoolean(key));
                    break;
                case "doAdvancedRestrictionsCCmode":
                    advancedRestrictionPolicy.setAllowCCMode(bundle.getBoolean(key));
                    break;
                case "doRestrictionUsbConnectionType":
                    String usbConnectionType = bundle.getString(key);
                    AdvancedRestrictionPolicy.USB_CONNECTION_TYPE usbType = AdvancedRestrictionPolicy.USB_CONNECTION_TYPE.DEFAULT;
                    try {
                        // valueOf needs the exact constant name. A non-string value makes
                        // getString return null, and valueOf then throws NullPointerException. In
                        // both failure cases DEFAULT is kept; for example, "abc" is logged and
                        // DEFAULT is stored.
                        usbType = AdvancedRestrictionPolicy.USB_CONNECTION_TYPE.valueOf(usbConnectionType);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        KpuLog.logError(TAG, "Unrecognized value");
                    }
                    advancedRestrictionPolicy.setUsbConnectionType(usbType);
                    break;
                case "doAdvancedRestrictionWIPS":
                    final Bundle wipsBundle = bundle.getBundle(key);
                    if (wipsBundle == null) {
                        KpuLog.logInfo(TAG, "DO_WIPS_BUNDLE_KEY -> null", false);
                        break;
                    }
                    WIPSConfigItem wipsConfigItem = extractWIPSConfigItem(wipsBundle);
                    // The item is stored only when the device-owner controlled flag is true, and
                    // it is stored even when the helper returned null.
                    if (bundle.getBoolean("doAdvancedRestrictionsIsControlled")) {
                        advancedRestrictionPolicy.setWIPSConfigItem(wipsConfigItem);
                    }
                    break;
                default:
                    // The key is reported to the shared parser instead of being skipped silently.
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }

        return advancedRestrictionPolicy;
    }

    /**
     * Copies up to three strings from the nested bundle into the given policy as they are, with no
     * validation. Absent keys leave their fields untouched.
     */
    private static void extractSimManagementConfigItem(Bundle simManagementBundle, AdvancedRestrictionPolicy advancedRestrictionPolicy) {
        KpuLog.logInfo(TAG, "@extractSimManagementConfigItem", false);

        if (simManagementBundle == null) {
            KpuLog.logInfo(TAG, "@extractSimManagementConfigItem - null bundle!", false);
            return;
        }

        Set<String> simManagementKeySet = simManagementBundle.keySet();

        for (String key : simManagementKeySet) {
            // Shares the singleton's error state with the outer loop, so an unknown nested key
            // reported here is visible to the outer check as well.
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }

            switch (key) {
                case "doAdvancedRestrictionsPhysicalSimControl":
                    advancedRestrictionPolicy.setSimManagementControlPSim(simManagementBundle.getString(key));
                    break;
                case "doAdvancedRestrictionsEsimControl":
                    advancedRestrictionPolicy.setSimManagementControlESim(simManagementBundle.getString(key));
                    break;
                case "doAdvancedRestrictionsSimLockWithPlmn":
                    advancedRestrictionPolicy.setSimManagementSimLockWithPlmn(simManagementBundle.getString(key));
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }
    }

    /**
     * Returns null when the mandatory flag key is missing. When the flag is false, the loop is
     * skipped, and the result is null if neither operation value was set by the item itself.
     */
    private static WIPSConfigItem extractWIPSConfigItem(Bundle wipsBundle) {
        KpuLog.logInfo(TAG, "@extractWIPSConfigItem", false);

        WIPSConfigItem wipsPolicy = new WIPSConfigItem();
        Set<String> wipsKeySet = wipsBundle.keySet();

        final Set<String> mandatoryKeys = b_2.hashSetOf("doAdvancedRestrictionWIPSIsControlled");

        boolean error = ManagedConfigParser.getInstance().isMandatoryKeyMissing(wipsKeySet, mandatoryKeys);
        if (error) {
            return null;
        }

        // Operation keys are read only while WIPS is controlled; otherwise they are neither parsed
        // nor reported as unknown.
        if (wipsBundle.getBoolean("doAdvancedRestrictionWIPSIsControlled")) {
            for (String key : wipsKeySet) {
                if (ManagedConfigParser.getInstance().hasError()) {
                    break;
                }

                KpuLog.logInfo(TAG, "@extractWIPSConfigItem - parsing key : " + key, false);
                switch (key) {
                    case "doAdvancedRestrictionWIPSIsControlled":
                        break;
                    case "doAdvancedRestrictionWIPSAdvanceProtection":
                        WIPSConfigItem.OPERATION advProtection = WIPSConfigItem.OPERATION.OFF;
                        try {
                            // A missing, non-string or unmatched value falls back to OFF, so a
                            // present key always sets a non-null value. For example, "maybe"
                            // stores OFF.
                            advProtection = WIPSConfigItem.OPERATION.valueOf(wipsBundle.getString(key));
                        } catch (IllegalArgumentException | NullPointerException e) {
                            KpuLog.logError(TAG, "Cannot parse value");
                        }
                        wipsPolicy.setWIPSAdvProtection(advProtection);
                        break;
                    case "doAdvancedRestrictionWIPSEnforcement":
                        WIPSConfigItem.OPERATION enforcement = WIPSConfigItem.OPERATION.OFF;
                        try {
                            // Same fallback to OFF as the advanced-protection case.
                            enforcement = WIPSConfigItem.OPERATION.valueOf(wipsBundle.getString(key));
                        } catch (IllegalArgumentException | NullPointerException e) {
                            KpuLog.logError(TAG, "Cannot parse value");
                        }
                        wipsPolicy.setWIPSEnforcement(enforcement);
                        break;
                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;
                }
            }
        }

        // No WIPS setting was given
        if (wipsPolicy.getWIPSEnforcement() == null && wipsPolicy.getWIPSAdvProtection() == null) {
            // Since any present operation key sets a non-null value, reaching this line means
            // neither key was present or the loop did not run.
            wipsPolicy = null;
        }

        return wipsPolicy;
    }
}
