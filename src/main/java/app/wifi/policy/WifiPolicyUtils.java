/*
 * Wraps a Knox WifiPolicy chosen by target mode, together with the system WifiManager, so policy
 * code can change Wi-Fi restrictions, add networks and convert stored configs without handling
 * Knox errors itself. The constructor picks the policy once, and the instance wrappers then call
 * it. Each wrapper logs the call, returns the Knox boolean, and turns a SecurityException into a
 * false result. The static helpers need no instance: one builds WifiInfo objects from WifiConfig
 * sets, one turns Wi-Fi on and waits briefly, and one saves a map of added-network data.
 * addNetwork is the one instance method that does not use the chosen policy; it calls the default
 * device's Knox policy or WifiManager instead.
 */
package app.wifi.policy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiConfig;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiInfo;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.net.wifi.WifiPolicy;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy2.KnoxMdmBase;
import app.reflect.ReflectionUtils;

import org.json.JSONObject;

public final class WifiPolicyUtils extends KnoxMdmBase {
    /**
     * Null when the constructor got a mode other than DO_POLICY or WPCOD_POLICY. Every wrapper
     * below uses it but catches only SecurityException, so on such an instance they throw
     * NullPointerException.
     */
    public final WifiPolicy wifiPolicy;
    public final PolicyHelper helper;
    public final WifiManager wifiManager;

    /**
     * deviceManager and parentDeviceManager come from the base class: DO_POLICY takes the policy
     * from the first, WPCOD_POLICY from the second. A null mode throws NullPointerException at the
     * switch.
     */
    public WifiPolicyUtils(KPUConstants.POLICY_TARGET_MODE mode) {
        WifiPolicy resultPolicy = null;
        switch (mode) {
            case DO_POLICY:
                resultPolicy = this.deviceManager.getWifiPolicy();
                break;
            case WPCOD_POLICY:
                resultPolicy = parentDeviceManager.getWifiPolicy();
                break;
        }

        this.wifiPolicy = resultPolicy;
        Context container = DeviceState.getContext();
        this.wifiManager = (WifiManager) container.getSystemService(Context.WIFI_SERVICE);
        this.helper = new PolicyHelper();
    }

    /**
     * Builds one WifiInfo per WifiConfig, and an empty set gives an empty array. The results pass
     * through a HashSet, so the array's order follows hash iteration rather than input order, and
     * entries equal under WifiInfo's equals collapse into one.
     */
    public static WifiInfo[] toWifiInfos(Set configs) {
        Set infos = new HashSet();
        if (configs.size() > 0) {
            for (WifiConfig config : (Set<WifiConfig>) configs) {
                WifiInfo.Builder builder = new WifiInfo.Builder();
                builder.setSsid(config.getWifiNetworkName());
                builder.setSecurityType(config.getSecurityType().name());
                // EAP fields are copied only for EAP configs. getEapType and getPhase2AuthType are
                // dereferenced through name(), so an EAP config that returns null for either
                // throws NullPointerException.
                if (config.getSecurityType() == WifiConfig.SECURITY_TYPE.EAP) {
                    builder.setEapMethod(config.getEapType().name());
                    builder.setIdentity(config.getIdentity());
                    builder.setCaCertificate(config.getCaCert());
                    builder.setUserCertificate(config.getUserCert(), config.getUserCertPwd());
                    builder.setPhase2Auth(config.getPhase2AuthType().name());
                    builder.setDomain(config.getDomain());
                }
                // Password and the MAC randomization flag are set for every security type, open
                // and EAP networks included.
                builder.setPassword(config.getWifiPassword());
                builder.setSkipMacRandomization(config.getSkipMacRandomization());
                infos.add(builder.build());
            }
        }
        return (WifiInfo[]) infos.toArray(new WifiInfo[0]);
    }

    /**
     * Returns at once when Wi-Fi is already on. Otherwise it requests enabling, then polls up to
     * five times with a 500 ms sleep between checks, so it waits at most about 2.5 seconds.
     * Nothing is returned, so callers cannot tell whether Wi-Fi actually came up.
     */
    public static void enableWifi(WifiManager manager) {
        if (!manager.isWifiEnabled()) {
            KpuLog.logDebug("WifiPolicyMDMUtils", "@setWifiEnable - enabling wifi", false);
            manager.setWifiEnabled(true);
            // Poll a few times for wifi to come up
            for (int i = 5; !manager.isWifiEnabled(); ) {
                int next = i - 1;
                if (i == 0) {
                    break;
                }
                KpuLog.logDebug("WifiPolicyMDMUtils", "@setWifiEnable - Waiting for wifi enable :" + next, false);

                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                i = next;
            }
        } else {
            KpuLog.logDebug("WifiPolicyMDMUtils", "@setWifiEnable - wifi is already enabled", false);
        }
    }

    /**
     * Serializes the whole map as one JSON string into device-protected storage, which Android
     * makes readable before the user first unlocks. Each call replaces the previous value under
     * the same key rather than merging with it.
     */
    public static void saveAddedNetworkInfo(HashMap info) {
        Context context = DeviceState.getContext();
        Context protectedContext = context.createDeviceProtectedStorageContext();
        SharedPreferences prefs = protectedContext
                .getSharedPreferences("WifiConfigPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject json = new JSONObject(info);
        String value = json.toString();
        // The removal is applied on its own first, then the new string is put and applied through
        // the same editor, so the stored value ends as the new JSON.
        editor.remove("ADDED_WIFI_NETWORK_INFO_KEY").apply();
        editor.putString("ADDED_WIFI_NETWORK_INFO_KEY", value);
        editor.apply();
    }

    /**
     * Passes the flag straight to Knox. False comes back both when Knox reports failure and after
     * a SecurityException, so callers cannot tell the two apart.
     */
    public final boolean activateSsidRestriction(boolean activate) {

        KpuLog.logInfo("WifiPolicyMDMUtils", "@activateWifiSsidRestriction", false);
        boolean result = false;
        try {
            result = this.wifiPolicy.activateWifiSsidRestriction(activate);
            if (result) {
                KpuLog.logInfo("WifiPolicyMDMUtils", "activateWifiSsidRestriction succeeded", false);
            } else {
                KpuLog.logInfo("WifiPolicyMDMUtils", "activateWifiSsidRestriction failed", false);
            }
       } catch(SecurityException e) {
                androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "WifiPolicyMDMUtils");
       }

       return result;
    }

    /**
     * Returns the network id from whichever path runs. On API level R and later it calls
     * addNetworkWithRandomizationState by reflection with the config and the randomization flag.
     * That call goes to the default EnterpriseDeviceManager's policy, not the mode-selected
     * wifiPolicy field. Before R the flag is ignored, WifiManager is used directly, and any
     * Throwable yields -1.
     */
    public final int addNetwork(WifiConfiguration configuration, boolean randomizationState) {
        int networkId = 0;
        if (KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
            // Added through the Knox policy so the MAC randomization state is passed along
            WifiPolicy policy = EnterpriseDeviceManager
                    .getInstance(DeviceState.getContext()).getWifiPolicy();
            Method method = ReflectionUtils
                    .findMethod(policy.getClass(),
                            "addNetworkWithRandomizationState", new Class[]{
                                    WifiConfiguration.class,
                                    boolean.class,});
            try {
                networkId =
                        ((Integer) method.invoke(policy,
                                new Object[]{configuration, randomizationState,}))
                                .intValue();
            } catch (Exception e) {
                // Any exception from the reflective lookup result or call lands here, including a
                // failure inside the Knox method wrapped by invoke or a non-Integer result. It
                // falls back to WifiManager without the randomization flag. This fallback is not
                // guarded, so its exceptions reach the caller.
                KpuLog.logError("WifiPolicyMDMUtils",
                        "Failed to add, trying with wifi manager"
                                + e.getMessage());
                networkId = this.wifiManager.addNetwork(configuration);
            }
        } else {
            try {
                networkId = this.wifiManager.addNetwork(configuration);
            } catch (Throwable e) {
                androidx.activity.b_2.logException(e, "WifiPolicyMDMUtils");
                networkId = -1;
            }
        }

        return networkId;
    }

    public final boolean setWifiApUserModificationAllowed(boolean allow) {
        KpuLog.logInfo("WifiPolicyMDMUtils", "@allowWifiApSettingUserModification", false);
        boolean result = false;
        try {
            result = this.wifiPolicy.allowWifiApSettingUserModification(allow);
            if (result) {
                KpuLog.logInfo("WifiPolicyMDMUtils", "allowWifiApSettingUserModification succeeded", false);
            } else {
                KpuLog.logInfo("WifiPolicyMDMUtils", "allowWifiApSettingUserModification failed", false);
            }
        } catch(SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "WifiPolicyMDMUtils");
        }
        return result;
    }

    /**
     * Expresses open-network permission as a minimum security level. Allowing gives 0, the level
     * setMinimumSecurity uses for OPEN; disallowing gives 1, its level for WEP. Both methods set
     * the same Knox value, so the later call overwrites the earlier one.
     */
    public final boolean setOpenConnectionAllowed(boolean allow) {
        KpuLog.logInfo("WifiPolicyMDMUtils", "@allowWifiOpenConnection", false);
        boolean result = false;
        int minimumLevel = (allow) ? 0 : 1;
        try {
            result = this.wifiPolicy.setMinimumRequiredSecurity(minimumLevel);
            if (result) {
                KpuLog.logInfo("WifiPolicyMDMUtils", "allowWifiOpenConnection succeeded", false);
            } else {
                KpuLog.logInfo("WifiPolicyMDMUtils", "allowWifiOpenConnection failed", false);
            }
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "WifiPolicyMDMUtils");
        }
        return result;
    }

    /**
     * Example: with blocked networks [A, B], where removing A returns false and removing B returns
     * true, the result is true. A SecurityException from getBlockedNetworks itself gives false
     * before any removal is tried.
     */
    public final boolean clearBlockedNetworks() {
        WifiPolicy policy = this.wifiPolicy;
        KpuLog.logInfo("WifiPolicyMDMUtils", "@clearBlockedNetwork", false);
        // Holds the result of the last removal; true when nothing is blocked
        boolean result = true;
        try {
            for (Iterator iterator = policy.getBlockedNetworks().iterator(); iterator
                    .hasNext(); ) {
                String network = (String) iterator.next();
                // A SecurityException for one network is logged and sets result to false, and
                // the remaining networks are still tried.
                try {
                    result = policy.removeBlockedNetwork(network);
                    if (result) {
                        KpuLog.logInfo("WifiPolicyMDMUtils",
                                "removeBlockedNetwork [" + network
                                        + "] succeeded", false);
                    } else {
                        KpuLog.logInfo("WifiPolicyMDMUtils",
                                "removeBlockedNetwork [" + network
                                        + "] failed", false);
                    }
                } catch (SecurityException e) {
                    KpuLog.logInfo("WifiPolicyMDMUtils", "SecurityException: " + e, false);
                    result = false;
                }
            }
        } catch(SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "WifiPolicyMDMUtils");
            result = false;
        }
        return result;
    }

    public final boolean clearSsidBlacklist() {
        KpuLog.logInfo("WifiPolicyMDMUtils", "@clearWifiSsidsFromBlackList", false);
        boolean result = false;
        try {
            result = this.wifiPolicy.clearWifiSsidsFromBlackList();
        } catch(SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "WifiPolicyMDMUtils");
        }
        return result;
    }

    /**
     * Only the call is logged, not the outcome. False means either the restriction is inactive or
     * a SecurityException occurred.
     */
    public final boolean isSsidRestrictionActive() {
        KpuLog.logInfo("WifiPolicyMDMUtils", "@isWifiSsidRestrictionActive", false);
        boolean result = false;
        try {
            result = this.wifiPolicy.isWifiSsidRestrictionActive();
        } catch(SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "WifiPolicyMDMUtils");
        }
        return result;
    }

    public final boolean setAutomaticConnection(boolean allow) {
        KpuLog.logInfo("WifiPolicyMDMUtils", "@setAutomaticConnectionToWifi", false);
        boolean result = false;
        try {
            result = this.wifiPolicy.setAutomaticConnectionToWifi(allow);
            if (result) {
                KpuLog.logInfo("WifiPolicyMDMUtils", "setAutomaticConnectionToWifi succeeded", false);
            } else {
                KpuLog.logInfo("WifiPolicyMDMUtils", "setAutomaticConnectionToWifi failed", false);
            }
        } catch(SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "WifiPolicyMDMUtils");
        }
        return result;
    }

    /**
     * Maps a type name to a Knox minimum security level in two steps. A hashCode switch with an
     * equals check picks a case index, then a second switch turns that index into the level.
     * Example: "WPA" gives index 2 and level 2, "TLS_TTLS_SIM_AKA_AKA-PRIME" gives index 5 and
     * level 7, and an unlisted name such as lower-case "wpa" gives -1 and falls back to level 1.
     */
    public final boolean setMinimumSecurity(String securityType) {
        KpuLog.logInfo("WifiPolicyMDMUtils", "@setMinimumRequiredSecurity", false);
        boolean result = false;
        try {
            byte matched;
            // Each hash case still compares with equals, so another string with the same hash code
            // gets -1. A null securityType throws NullPointerException here, and the
            // SecurityException handler does not catch it.
            switch (securityType.hashCode()) {
                case -1939469882:
                    matched = (securityType.equals("LEAP_PWD")) ? (byte) 3 : (byte) -1;
                    break;
                case -1505809689:
                    matched = (securityType.equals("FAST_PEAP")) ? (byte) 4 : (byte) -1;
                    break;
                case 85826:
                    matched = (securityType.equals("WEP")) ? (byte) 1 : (byte) -1;
                    break;
                case 86152:
                    matched = (securityType.equals("WPA")) ? (byte) 2 : (byte) -1;
                    break;
                case 2432586:
                    matched = (securityType.equals("OPEN")) ? (byte) 0 : (byte) -1;
                    break;
                case 751634853:
                    matched = (securityType.equals(
                            "TLS_TTLS_SIM_AKA_AKA-PRIME")) ? (byte) 5 : (byte) -1;
                    break;
                default:
                    matched = -1;
            }
            // Map the security type to the Knox minimum security level; unknown types fall back to 1
            byte level;
            switch (matched) {
                case 0:
                    level = 0;
                    break;
                case 1:
                    level = 1;
                    break;
                case 2:
                    level = 2;
                    break;
                case 3:
                    level = 3;
                    break;
                case 4:
                    level = 4;
                    break;
                case 5:
                    level = 7;
                    break;
                default:
                    level = 1;
            }
            result = this.wifiPolicy.setMinimumRequiredSecurity(level);
            if (result) {
                KpuLog.logInfo("WifiPolicyMDMUtils", "setMinimumRequiredSecurity succeeded", false);
            } else {
                KpuLog.logInfo("WifiPolicyMDMUtils", "setMinimumRequiredSecurity failed", false);
            }
        } catch(SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "WifiPolicyMDMUtils");
        }
        return result;
    }

    /**
     * The argument goes to setPasswordHidden unchanged, so true hides the password and false shows
     * it.
     */
    public final boolean setPasswordVisible(boolean hidden) {
        KpuLog.logInfo("WifiPolicyMDMUtils", "@setShowPassword", false);
        boolean result = false;
        try {
            result = this.wifiPolicy.setPasswordHidden(hidden);
            if (result) {
                KpuLog.logInfo("WifiPolicyMDMUtils", "setShowPassword succeeded", false);
            } else {
                KpuLog.logInfo("WifiPolicyMDMUtils", "setShowPassword failed", false);
            }
        } catch(SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "WifiPolicyMDMUtils");
        }
        return result;
    }

    /**
     * False is returned both when Knox refuses the change and after a SecurityException, and the
     * Wi-Fi state itself is not touched here.
     */
    public final boolean setWifiStateChangeAllowed(boolean allow) {
        KpuLog.logInfo("WifiPolicyMDMUtils", "@setWifiStateChangeAllowed", false);
        boolean result = false;
        try {
            result = this.wifiPolicy.setWifiStateChangeAllowed(allow);
            if (result) {
                KpuLog.logInfo("WifiPolicyMDMUtils", "setWifiStateChangeAllowed succeeded", false);
            } else {
                KpuLog.logInfo("WifiPolicyMDMUtils", "setWifiStateChangeAllowed failed", false);
            }
        } catch(SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "WifiPolicyMDMUtils");
        }
        return result;
    }
}
