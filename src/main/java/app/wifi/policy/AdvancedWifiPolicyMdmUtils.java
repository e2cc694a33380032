/*
 * Turns a map of per-network roaming settings into one Bundle per network and writes them, as a
 * parcelable array under "wificonfiguration" plus a "length" value, into the application
 * restrictions for the settings receiver package. When revoke is false, each entry's name, roam
 * trigger, roam delta and scan period are checked in that order, and the first value out of range
 * ends the call with its negative code. When revoke is true, fixed default values replace the
 * config values. The result is 0 on success or a negative code whose name is held in
 * errorMessages.
 */
package app.wifi.policy;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.b_2;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi.AdvancedWifiConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import app.kpu.util2.KnoxUtils;
import app.policy2.KnoxMdmBase;
import app.kpu.util.KpuLog;

public final class AdvancedWifiPolicyMdmUtils extends KnoxMdmBase {
    /**
     * Maps each return code to its name; here it is read only to build log text.
     */
    public static final HashMap errorMessages;
    public static final Boolean defaultNoDHCPRenewal = false;
    /**
     * Initialised from defaultNoDHCPRenewal, so both revoke defaults are false.
     */
    public static final Boolean defaultNoNetworkDisable = defaultNoDHCPRenewal;
    /**
     * Set to the name of the entry that failed validation just before an error code is returned;
     * left unchanged on success, on -1 and on -2.
     */
    public String lastWifiName = "";

    /**
     * size sets the length of the per-network bundle array and is also stored under "length";
     * revoke selects the default values instead of each config's own values.
     */
    public final int applyAdvancedWifiPolicy(int size, Map roamConfigs, Boolean revoke) {
        String cause;
        int policyStatus;
        KpuLog.logInfo("AdvancedWifiPolicyMDMUtils", "@applyAdvanceWifiPolicy", false);
        // The keys written below are added to the bundle that getApplicationRestrictions returns,
        // so any other keys it holds are passed back unchanged.
        Bundle appliedRestrictions = getApplicationRestrictions("com.samsung.android.SettingsReceiver");
        Bundle[] wifiConfigs = new Bundle[size];
        int listIndex = 0;
        // Array slots are filled in the map's iteration order, one per entry.
        for (Map.Entry<String, AdvancedWifiConfig> entrySet : (Set<Map.Entry<String, AdvancedWifiConfig>>) roamConfigs.entrySet()) {
            KpuLog.logInfo("AdvancedWifiPolicyMDMUtils", "@applyAdvanceWifiPolicy WifiName: " + entrySet.getKey(), false);
            Bundle bundle = new Bundle();
            AdvancedWifiConfig advancedWifiConfig = entrySet.getValue();
            String advanceWifiName = advancedWifiConfig.getAdvancedWifiName();
            // The name is checked even when revoking: null, empty or longer than 32 characters
            // gives -6. Any failing entry returns at once, so nothing is written for earlier valid
            // entries either.
            if (TextUtils.isEmpty(advanceWifiName) || advanceWifiName.length() > 32) {
                KpuLog.logInfo("AdvancedWifiPolicyMDMUtils", "@setAdvanceWifiConfig - result : " + ((String) errorMessages.get(-6)), false);
                this.lastWifiName = advanceWifiName;
                return -6;
            }
            int advanceWifiRoamTrigger;
            int advanceWifiRoamDelta;
            int advanceWifiRoamScanPeriod;
            boolean noDhcpRenewal;
            boolean noNetworkDisable;
            if (!revoke.booleanValue()) {
                advanceWifiRoamTrigger = advancedWifiConfig.getAdvancedWifiRoamTrigger();
                b_2.g("@applyAdvanceWifiPolicy advanceWifiRoamTrigger: ", advanceWifiRoamTrigger, "AdvancedWifiPolicyMDMUtils", false);
                // The trigger must lie in -100..-50 inclusive: -75 passes, while -45 or -101
                // returns -3.
                if (advanceWifiRoamTrigger > -50 || advanceWifiRoamTrigger < -100) {
                    KpuLog.logInfo("AdvancedWifiPolicyMDMUtils", "@setAdvanceWifiConfig - result : " + ((String) errorMessages.get(-3)), false);
                    this.lastWifiName = advanceWifiName;
                    return -3;
                }
                advanceWifiRoamDelta = advancedWifiConfig.getAdvancedWifiRoamDelta();
                b_2.g("@applyAdvanceWifiPolicy advanceWifiRoamDelta: ", advanceWifiRoamDelta, "AdvancedWifiPolicyMDMUtils", false);
                // The delta must lie in 0..100 inclusive, otherwise -4 is returned.
                if (advanceWifiRoamDelta < 0 || advanceWifiRoamDelta > 100) {
                    cause = "@setAdvanceWifiConfig - result : " + ((String) errorMessages.get(-4));
                    KpuLog.logInfo("AdvancedWifiPolicyMDMUtils", cause, false);
                    this.lastWifiName = advanceWifiName;
                    return -4;
                } else {
                    advanceWifiRoamScanPeriod = advancedWifiConfig.getAdvancedWifiRoamScanPeriod();
                    b_2.g("@applyAdvanceWifiPolicy advanceWifiRoamScanPeriod: ", advanceWifiRoamScanPeriod, "AdvancedWifiPolicyMDMUtils", false);
                    // The scan period must lie in 0..60 inclusive, otherwise -5 is returned.
                    if (advanceWifiRoamScanPeriod < 0 || advanceWifiRoamScanPeriod > 60) {
                        cause = "@setAdvanceWifiConfig - result : " + ((String) errorMessages.get(-5));
                        KpuLog.logInfo("AdvancedWifiPolicyMDMUtils", cause, false);
                        this.lastWifiName = advanceWifiName;
                        return -5;
                    }
                    // Both flags are inverted. A config with DHCP renewal control true yields
                    // nodhcprenewal false, and one with blacklisting disabled true yields
                    // noNetworkDisable false.
                    noDhcpRenewal = !advancedWifiConfig.getAdvancedWifiWifiDHCPRenewalControl();
                    KpuLog.logInfo("AdvancedWifiPolicyMDMUtils", "@applyAdvanceWifiPolicy advanceWifiNoDHCPRenewal: " + noDhcpRenewal, false);
                    noNetworkDisable = !advancedWifiConfig.getAdvancedWifiDisableNetworkBlacklisting();
                    KpuLog.logInfo("AdvancedWifiPolicyMDMUtils", "@applyAdvanceWifiPolicy advanceWifiNoNetworkDisable: " + noNetworkDisable, false);
                }
            } else {
                // On revoke the config values are ignored: trigger -75, delta 10, scan period 10,
                // and both flags false.
                noDhcpRenewal = defaultNoDHCPRenewal;
                noNetworkDisable = defaultNoNetworkDisable;
                KpuLog.logInfo("AdvancedWifiPolicyMDMUtils", "@applyAdvanceWifiPolicy Revoke case. Default values added.", false);
                advanceWifiRoamScanPeriod = 10;
                advanceWifiRoamTrigger = -75;
                advanceWifiRoamDelta = 10;
            }
            bundle.putString("networkname", advanceWifiName);
            bundle.putInt("roamtrigger", advanceWifiRoamTrigger);
            bundle.putInt("roamdelta", advanceWifiRoamDelta);
            bundle.putInt("roamscanperiod", advanceWifiRoamScanPeriod);
            // On API 33 (Tiramisu) and later, the nodhcprenewal key is left out of the bundle
            // entirely.
            if (!KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
                bundle.putBoolean("nodhcprenewal", noDhcpRenewal);
            }
            bundle.putBoolean("noNetworkDisable", noNetworkDisable);
            wifiConfigs[listIndex] = bundle;
            listIndex++;
        }
        appliedRestrictions.putParcelableArray("wificonfiguration", wifiConfigs);
        appliedRestrictions.putInt("length", size);
        try {
            // Restrictions are written only when the Knox API level is at least 30. Lower levels
            // return -2 with nothing written.
            if (EnterpriseDeviceManager.getAPILevel() >= 30) {
                setApplicationRestrictions("com.samsung.android.SettingsReceiver", appliedRestrictions);
                cause = "@setAdvanceWifiConfig - result : true";
                policyStatus = 0;
            } else {
                cause = "@setAdvanceWifiConfig - result : true";
                policyStatus = -2;
            }
            KpuLog.logInfo("AdvancedWifiPolicyMDMUtils", cause, false);
            return policyStatus;
        } catch (Throwable e) {
            b_2.logInfoMessage(e, new StringBuilder("@setAdvanceWifiConfig - exception : "), "AdvancedWifiPolicyMDMUtils");
            return -1;
        }
    }

    static {
        // Built once when the class loads. The keys are boxed Integers, so lookups such as get(-6)
        // autobox to equal keys and match.
        HashMap hashMap = new HashMap();
        errorMessages = hashMap;
        hashMap.put(0, "ERROR_NONE");
        hashMap.put(-1, "ERROR_POLICY_FAILURE");
        hashMap.put(-2, "ERROR_NOT_SUPPORTED");
        hashMap.put(-3, "ERROR_INVALID_ROAM_TRIGGER");
        hashMap.put(-4, "ERROR_INVALID_ROAM_DELTA");
        hashMap.put(-5, "ERROR_INVALID_ROAM_SCAN_PERIOD");
        hashMap.put(-6, "ERROR_INVALID_WIFI_NAME");
        Pattern.compile("T63\\d");
        Pattern.compile("G736");
    }
}
