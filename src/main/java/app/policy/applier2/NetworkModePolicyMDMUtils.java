/*
 * Sets the device's preferred network type bitmask by reflection on TelephonyManager and confirms
 * it by reading the bitmask back. setNetworkModeType returns 0 only when the read value equals the
 * requested one, and -2 on a mismatch or on any thrown error. ERROR_MESSAGES turns these codes
 * into the names the applier puts in failure reports.
 */
package app.policy.applier2;

import android.content.Context;

import java.util.HashMap;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.policy2.KnoxMdmBase;

public final class NetworkModePolicyMDMUtils extends KnoxMdmBase {

    public static final HashMap<Integer, String> ERROR_MESSAGES;

    static {
        ERROR_MESSAGES = new HashMap<>();
        ERROR_MESSAGES.put(Integer.valueOf(0), "ERROR_NONE");
        ERROR_MESSAGES.put(Integer.valueOf(-1), "ERROR_INVALID_INPUT");
        ERROR_MESSAGES.put(Integer.valueOf(-2), "ERROR_UNKNOWN");
        ERROR_MESSAGES.put(Integer.valueOf(-3), "ERROR_NOT_SUPPORTED");
    }

    int setNetworkModeType(long networkType) {

        KpuLog.logInfo("NetworkModePolicyMDMUtils", "@setNetworkModeType : " + networkType, false);
        // Stays -2 unless the read-back matches, so a mismatch and an exception both return the
        // ERROR_UNKNOWN code.
        int handlerReturn = -2;
        try {
            Class TelephonyManager = Class.forName("android.telephony.TelephonyManager");
            Object telephonyManager = TelephonyManager.getConstructor(new Class[]{Context.class}).newInstance(new Object[]{DeviceState.getContext()});
            // Long.TYPE selects the method taking a primitive long rather than a boxed Long.
            TelephonyManager.getMethod("setPreferredNetworkTypeBitmask", new Class[]{Long.TYPE}).invoke(telephonyManager, new Object[]{Long.valueOf(networkType)});
            long currentPreferredNetworkType = ((Long) TelephonyManager.getMethod("getPreferredNetworkTypeBitmask").invoke(telephonyManager)).longValue();
            if (networkType != currentPreferredNetworkType) {
                KpuLog.logInfo("NetworkModePolicyMDMUtils", "Bitmask is not updated - " + currentPreferredNetworkType, true);
            } else {
                handlerReturn = 0;
            }
        } catch (Throwable tr) {
            KpuLog.errorWithTrace("NetworkModePolicyMDMUtils", tr.getMessage(), tr);
        }
        return handlerReturn;
    }
}
