/*
 * Holds a peripheral policy made of an enabled flag and a map of plugin profiles keyed by string,
 * along with the string keys used to address its settings. Equality and hashing read the enabled
 * flag through isPolicyEnabled, so an unset flag counts as false. They compare the profiles key by
 * key, so map order never matters. getAPIValue exposes the profile map under PERIPHERAL_CONFIG_KEY
 * only, and maskFields hands masking on to each profile. The setter stores the caller's map itself
 * and the getter returns it, so changes made through that map show up here.
 */
package com.samsung.android.knox.kpu.agent.policy.model.peripherals;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Map;

public class PeripheralPolicy implements IPolicyModel, Maskable {
    public static final String DO_PERIPHERAL_CONFIG_IS_CONTROLLED = "doPeripheralConfigurationPolicyIsControlled";
    public static final String PERIPHERAL_CONFIG_KEY = "profilePeripheralConfigs";
    public static final String PERIPHERAL_NAME_KEY = "profilePeripheralName";
    public static final String PERIPHERAL_PLUGIN_NAME_KEY = "profilePeripheralPluginName";
    public static final String PERIPHERAL_SCANNER_BEEP_SOUND_KEY = "profilePeripheralScannerBeepsound";
    public static final String PERIPHERAL_SCANNER_CHECK_DUPLICATE_KEY =
            "profilePeripheralScannerCheckDuplicateBarcode";
    public static final String PERIPHERAL_SCANNER_CONFIG_KEY = "profilePeripheralScannerConfig";
    public static final String PERIPHERAL_SCANNER_CONNECTION_ID_KEY =
            "profilePeripheralScannerConnectivityID";
    public static final String PERIPHERAL_SCANNER_CONNECTION_TYPE_KEY =
            "profilePeripheralScannerConnectivityType";
    public static final String PERIPHERAL_SCANNER_DATA_MODE_KEY = "profilePeripheralScannerDataMode";

    public static final String PERIPHERAL_SCANNER_PREFIX_KEY = "profilePeripheralScannerPrefix";
    public static final String PERIPHERAL_SCANNER_SUFFIX_KEY = "profilePeripheralScannerSuffix";
    public static final String PERIPHERAL_SCANNER_TIMESTAMP_KEY =
            "profilePeripheralScannerTimeStamp";

    public static final String peripheralPkg = "com.samsung.android.knox.peripheralplugin";
    /**
     * Null means unset, and isPolicyEnabled reads it as false, so a null flag and a false flag
     * make equals return the same result.
     */
    private Boolean mIsEnabled;
    /**
     * May be null. equals and hashCode keep a null map apart from an empty one: with the flag off,
     * a null map hashes to 31 and an empty map to 961.
     */
    private Map<String, PluginProfile> peripheralProfiles;

    @Override
    public boolean equals(Object object) {
        if (object == null) return false;

        if (!(object instanceof PeripheralPolicy)) return false;

        PeripheralPolicy inputObj = (PeripheralPolicy) object;

        if (this.isPolicyEnabled() != inputObj.isPolicyEnabled()) return false;

        // A null map equals only another null map, so null against an empty map gives false.
        if (this.peripheralProfiles == null || inputObj.getPeripheralConfigs() == null) {
            if (this.peripheralProfiles == null && inputObj.getPeripheralConfigs() == null) {
                return true;
            }
            return false;
        }
        // Sizes must match first; the loop then looks up each of this map's keys in the other map
        // and compares the two profiles with PluginProfile.equals.
        if (this.peripheralProfiles.size() != inputObj.getPeripheralConfigs().size()) return false;

        for (Map.Entry<String, PluginProfile> e : this.peripheralProfiles.entrySet()) {
            if (!e.getValue().equals(inputObj.getPeripheralConfigs().get(e.getKey()))) return false;
        }

        return true;
    }

    @Override
    public Object getAPIValue(String apiKey) {
        Object result = null;
        switch (apiKey) {
            case PERIPHERAL_CONFIG_KEY:
                result = peripheralProfiles;
                break;
        }
        return result;
    }

    public Map<String, PluginProfile> getPeripheralConfigs() {
        return peripheralProfiles;
    }

    @Override
    public int hashCode() {
        // Starts from 1 and uses the usual multiplier of 31. With the flag on and no map, the
        // result is 31*1+1 = 32.
        int prime_val = 31;
        int hashCode = 1;

        // Profile hashes are summed, so the map's iteration order does not matter, and keys are not hashed.
        hashCode = prime_val * hashCode + (isPolicyEnabled() ? 1 : 0);

        if (peripheralProfiles != null) {
            int profilesHash = 0;
            for (Map.Entry<String, PluginProfile> e : peripheralProfiles.entrySet()) {
                profilesHash += e.getValue().hashCode();
            }
            hashCode = prime_val * hashCode + profilesHash;
        }

        return hashCode;
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsEnabled == null ? false : mIsEnabled;
    }

    @Override
    public void maskFields() {
        // A null or empty map has nothing to mask; otherwise each profile's own maskFields is
        // called and the keys are left as they are.
        if (peripheralProfiles == null || peripheralProfiles.isEmpty()) {
            return;
        }
        for (Map.Entry<String, PluginProfile> entry : peripheralProfiles.entrySet()) {
            PluginProfile pluginProfile = entry.getValue();

            pluginProfile.maskFields();
        }
    }

    public void setPeripheralConfigs(Map<String, PluginProfile> peripheralProfiles) {
        this.peripheralProfiles = peripheralProfiles;
    }

    /**
     * Accepts null, which then reads as disabled.
     */
    public void setPolicyEnabled(Boolean isEnabled) {
        this.mIsEnabled = isEnabled;
    }
}
