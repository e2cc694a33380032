/*
 * Static wrappers around GenericVpnPolicy and SemPersonaManager calls. They turn the platform's
 * integer result codes into booleans, or into the codes named in errorCodeNames, and catch every
 * Throwable so callers only see return values. The package add and remove helpers treat a null or
 * empty array as success without calling the platform at all. getContainerId returns the first
 * Knox container that is not a Secure Folder, or -1.
 */
package app.vpn;

import android.os.UserHandle;

import com.samsung.android.knox.SemPersonaManager;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

import java.util.HashMap;
import java.util.List;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.policy2.KnoxMdmBase;

public final class KnoxVpnPolicyMDMUtils extends KnoxMdmBase {
    private static final String TAG = "KnoxVpnPolicyMDMUtils";

    /**
     * Names for the codes returned by setNotificationDismissible (0, -2, -3), plus -1.
     */
    public static final HashMap<Integer, String> errorCodeNames = new HashMap<>();
    static {
        errorCodeNames.put(0, "ERROR_NONE");
        errorCodeNames.put(-1, "ERROR_INVALID_INPUT");
        errorCodeNames.put(-2, "ERROR_UNKNOWN");
        errorCodeNames.put(-3, "ERROR_NOT_SUPPORTED");
    }

    public static boolean activateVpnProfile(
            final GenericVpnPolicy vpnPolicy,
            final String vpnName,
            final boolean activate) {
        int res = 0;

        try {
            KpuLog.logInfo(TAG, "@activateVpnProfile", false);

            res = vpnPolicy.activateVpnProfile(vpnName, activate);

            // Result 0 and 502 both count as success, and any other code returns false.
            if (res == 0) {
                return true;
            }

            // Already in the requested state
            if (res == 502) {
                return true;
            }
        } catch (Throwable e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
        }

        return false;
    }

    public static boolean addContainerPackages(
            final GenericVpnPolicy vpnPolicy,
            final int containerId,
            final String[] packages,
            final String profileName) {
        int res = 0;

        // An empty or null package list is success with no platform call, so callers need not
        // check for it themselves.
        if (packages == null || packages.length == 0) {
            return true;
        }

        try {
            KpuLog.logInfo(TAG, "@addContainerPackagesToVpn", false);

            // Only result 0 is success, and any other code or exception returns false.
            res = vpnPolicy.addContainerPackagesToVpn(containerId, packages, profileName);
            if (res == 0) {
                return true;
            }
        } catch (Throwable e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
        }

        return false;
    }

    public static boolean addPackages(
            final GenericVpnPolicy vpnPolicy,
            final String[] packages,
            final String profileName) {
        int res = 0;

        if (packages == null || packages.length == 0) {
            return true;
        }

        try {
            KpuLog.logInfo(TAG, "@addPackagesToVpn", false);

            res = vpnPolicy.addPackagesToVpn(packages, profileName);
            if (res == 0) {
                return true;
            }
        } catch (Throwable e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
        }

        return false;
    }

    /**
     * Returns the first id from getKnoxIds(true) that is not a Secure Folder. For example, if the
     * list holds a Secure Folder id followed by another id, the second is returned. An empty list,
     * a list of only Secure Folder ids, or any exception (including a failed system service
     * lookup) gives -1.
     */
    public static int getContainerId() {
        try {
            SemPersonaManager semPersonaManager =
                    (SemPersonaManager) DeviceState.getContext()
                            .getSystemService("persona");

            List<Integer> containerIDList = semPersonaManager.getKnoxIds(true);

            for (int containerID : containerIDList) {
                if (!SemPersonaManager.isSecureFolderId(containerID)) {
                    KpuLog.info(TAG, "getContainerId : " + containerID);
                    return containerID;
                }
            }
        } catch (Throwable e) {
            KpuLog.error(TAG, e.toString());
        }

        return -1;
    }

    public static boolean removeContainerPackages(
            final GenericVpnPolicy vpnPolicy,
            final int containerId,
            final String[] packages,
            final String profileName) {
        int res = 0;

        // As with the other helpers, nothing to remove counts as done.
        if (packages == null || packages.length == 0) {
            return true;
        }

        try {
            KpuLog.logInfo(TAG, "@removeContainerPackagesFromVpn", false);

            res = vpnPolicy.removeContainerPackagesFromVpn(containerId, packages, profileName);
            if (res == 0) {
                return true;
            }
        } catch (Throwable e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
        }

        return false;
    }

    public static boolean removePackages(
            final GenericVpnPolicy vpnPolicy,
            final String[] packages,
            final String profileName) {
        int res = 0;

        if (packages == null || packages.length == 0) {
            return true;
        }

        try {
            KpuLog.logInfo(TAG, "@removePackagesFromVpn", false);

            res = vpnPolicy.removePackagesFromVpn(packages, profileName);
            if (res == 0) {
                return true;
            }
        } catch (Throwable e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
        }

        return false;
    }

    /**
     * The platform result is discarded, and a failure is only logged, so callers cannot tell
     * whether the profile was removed.
     */
    public static void removeVpnProfile(
            final GenericVpnPolicy vpnPolicy,
            final String vpnName) {
        try {
            KpuLog.logInfo(TAG, "@removeVpnProfile", false);
            vpnPolicy.removeVpnProfile(vpnName);

        } catch (Throwable e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
        }
    }

    /**
     * Maps the platform flag call to errorCodeNames values. Result 1 gives 0, a missing method on
     * this platform gives -3, and any other result or throwable gives -2.
     */
    public static int setNotificationDismissible(
            final int state,
            final GenericVpnPolicy vpnPolicy,
            final String vpnName) {
        KpuLog.info(TAG, "@setNotificationDismissibleFlag");

        try {
            int result = vpnPolicy.setNotificationDismissibleFlag(
                    vpnName,
                    UserHandle.myUserId(),
                    state);
            if (result == 1) {
                return 0;
            }
        } catch (NoSuchMethodError e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
            return -3;
        } catch (Throwable e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
        }

        return -2;
    }
}
