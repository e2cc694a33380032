/*
 * Groups advanced Wi-Fi setups under string keys, together with an on/off switch for the whole
 * policy. equals and hashCode compare policies by that switch and by the per-key
 * AdvancedWifiConfig values. getAPIValue hands out the map under one module name, and maskFields
 * passes masking down to each non-null setup. A null switch counts as disabled, because equals and
 * hashCode read it only through isPolicyEnabled.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Map;

public class AdvancedWifiPolicy implements IPolicyModel, Maskable {
    public static final String DEV_CTRL_ADVANCED_WIFI_IS_CONTROLLED = "doDevControlsAdvancedWifiIsControlled";
    public static final String DEV_CTRL_ADVANCED_WIFI_CONFIGURATION = "profileDevControlsAdvancedWifiConfiguration";
    public static final String DEV_CTRL_ADVANCED_WIFI_CONFIGURATIONS = "profileDevControlsAdvancedWifiConfigurations";
    public static final String DEV_CTRL_ADVANCED_WIFI_NAME = "profileDevControlsAdvancedWifiName";
    public static final String DEV_CTRL_ADVANCED_WIFI_ROAM_TRIGGER = "profileDevControlsAdvancedWifiRoamTrigger";
    public static final String DEV_CTRL_ADVANCED_WIFI_ROAM_DELTA = "profileDevControlsAdvancedWifiRoamDelta";
    public static final String DEV_CTRL_ADVANCED_WIFI_ROAM_SCAN_PERIOD = "profileDevControlsAdvancedWifiRoamScanPeriod";
    public static final String DEV_CTRL_ADVANCED_WIFI_DHCP_RENEWAL_CONTROL = "profileDevControlsAdvancedWifiDHCPRenewalControl";
    public static final String DEV_CTRL_ADVANCED_WIFI_DISABLE_NETWORK_BLACKLISTING = "profileDevControlsAdvancedWifiDisableNetworkBlacklisting";

    /**
     * Null and false both mean disabled; isPolicyEnabled folds them together.
     */
    private Boolean mIsPolicyEnabled;
    /**
     * Keys matter only for matching in equals, since hashCode ignores them. The map may be null,
     * and a null map equals only another null map.
     */
    private Map<String, AdvancedWifiConfig> mAdvancedWifiConfigMap;

    public boolean equals(Object obj) {
        boolean same = true;
        Boolean valid = obj != null &&
                        obj instanceof AdvancedWifiPolicy &&
                        this.isPolicyEnabled() == ((AdvancedWifiPolicy) obj).isPolicyEnabled();
        if (!valid) {
            return false;
        }

        AdvancedWifiPolicy mCompardTo = (AdvancedWifiPolicy) obj;
        if (this.mAdvancedWifiConfigMap != null && mCompardTo.getAdvancedWifiConfigMap() != null) {
            if (this.mAdvancedWifiConfigMap.size() != mCompardTo.getAdvancedWifiConfigMap().size()) {
                return false;
            }
            for (Map.Entry<String, AdvancedWifiConfig> entry : this.mAdvancedWifiConfigMap.entrySet()) {
                // Each value must equal the entry stored under the same key in the other map. A
                // key missing there gives null, and AdvancedWifiConfig.equals returns false for
                // null. Equal sizes plus this one-way check mean both maps hold the same keys.
                if (!entry.getValue().equals(mCompardTo.getAdvancedWifiConfigMap().get(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        } else if (this.mAdvancedWifiConfigMap != null || mCompardTo.getAdvancedWifiConfigMap() != null) {
            same = false;
        }
        return same;
    }

    public Map<String, AdvancedWifiConfig> getAdvancedWifiConfigMap() {
        return this.mAdvancedWifiConfigMap;
    }

    public void setAdvancedWifiConfigMap(Map<String, AdvancedWifiConfig> advancedWifiConfigMap) {
        this.mAdvancedWifiConfigMap = advancedWifiConfigMap;
    }

    public void setPolicyEnabled(Boolean enabled) {
        this.mIsPolicyEnabled = enabled;
    }

    public int hashCode() {
        // Disabled policies start from 31 and enabled ones from 32. A null map leaves this value
        // unchanged, whereas an empty map multiplies it by 31.
        int result = 31 + (this.isPolicyEnabled() ? 1 : 0);
        Map<String, AdvancedWifiConfig> map = this.mAdvancedWifiConfigMap;
        if (map != null) {
            // Config hashes are summed, so the map's iteration order does not matter. The keys do not feed the hash.
            int configsHash = 0;
            for (Map.Entry<String, AdvancedWifiConfig> entry : map.entrySet()) {
                configsHash += entry.getValue().hashCode();
            }
            result = (result * 31) + configsHash;
        }
        return result;
    }

    @Override
    public boolean isPolicyEnabled() {
        return this.mIsPolicyEnabled != null && this.mIsPolicyEnabled;
    }

    @Override
    public Object getAPIValue(String moduleName) {
        // Switching on a null moduleName throws NullPointerException. Only the is-controlled name
        // returns the map itself; every other name, including the other key constants declared
        // above, yields null.
        switch (moduleName) {
            case DEV_CTRL_ADVANCED_WIFI_IS_CONTROLLED:
                return this.mAdvancedWifiConfigMap;

            default:
                return null;
        }
    }

    @Override
    public void maskFields() {
        // A null or empty map needs no work. Null values inside the map are skipped, and each
        // config masks itself in place.
        if (this.mAdvancedWifiConfigMap != null && !this.mAdvancedWifiConfigMap.isEmpty()) {
            for (Map.Entry<String, AdvancedWifiConfig> entry : this.mAdvancedWifiConfigMap.entrySet()) {
                AdvancedWifiConfig cfg = entry.getValue();
                if (cfg != null) {
                    cfg.maskFields();
                }
            }
        }
    }
}
