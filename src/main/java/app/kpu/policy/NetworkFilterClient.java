/*
 * Gives policy code a network filter manager for device-owner and profile-owner modes, fetched
 * once from the inherited knoxManager at construction. Two static tables turn a network filter
 * result code into a readable message and a KPU error code. The manager field can stay null, so
 * callers must check it.
 */
package app.kpu.policy;

import app.policy2.KnoxMdmBase;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.zt.networktrust.filter.NetworkFilterManager;

import java.util.HashMap;

public final class NetworkFilterClient extends KnoxMdmBase {
    public final String listMethodName;
    public final NetworkFilterManager networkFilterManager;
    // Network filter result codes mapped to readable messages and to KPU error codes.
    public static final HashMap<Integer, String> ERROR_MESSAGES = new HashMap<>();
    /**
     * Several result codes share one KPU code; for example, -9, -7, -2 and -8 all give 23000. Only
     * 0 has a KPU code but no message.
     */
    public static final HashMap<Integer, Integer> ERROR_CODES = new HashMap<>();

    static {
        ERROR_MESSAGES.put(-10, "Package name entered is null");
        ERROR_MESSAGES.put(-9, "Package already registered");
        ERROR_MESSAGES.put(-6, "Package not installed");
        ERROR_MESSAGES.put(-7, "Invalid caller");
        ERROR_MESSAGES.put(-2, "Package is not registered");
        ERROR_MESSAGES.put(-3, "Invalid package signature");
        ERROR_MESSAGES.put(-8, "Internal error occurred");
        ERROR_MESSAGES.put(-37, "Invalid permission");
        ERROR_CODES.put(0, 0);
        ERROR_CODES.put(-10, 31001);
        ERROR_CODES.put(-9, 23000);
        ERROR_CODES.put(-6, 51000);
        ERROR_CODES.put(-7, 23000);
        ERROR_CODES.put(-2, 23000);
        ERROR_CODES.put(-3, 31001);
        ERROR_CODES.put(-8, 23000);
        ERROR_CODES.put(-37, 13009);
    }

    public NetworkFilterClient(KPUConstants.POLICY_TARGET_MODE targetMode) {
        listMethodName = "getRegisteredPackageList";
        // Held in a local so the final field is assigned exactly once, after the try block.
        NetworkFilterManager networkFltMgr = null;
        try {
            // Other modes leave the manager null. A null mode makes this switch throw
            // NullPointerException, which is not caught here.
            switch (targetMode) {
                case DO_POLICY:
                case PO_POLICY:
                    networkFltMgr = knoxManager.getNetworkFilterManagerPolicy();
                    break;
            }
        } catch (NoSuchMethodError e) {
            // A runtime without getNetworkFilterManagerPolicy leaves the manager null instead of
            // failing construction.
            e.printStackTrace();
        }
        networkFilterManager = networkFltMgr;
    }
}
