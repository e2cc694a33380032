/*
 * Wraps a Knox ApplicationPolicy so callers get plain result codes or booleans instead of
 * exceptions, and adds static helpers for a global setting, package UIDs and a small preference
 * store. The constructor picks the policy from one of two device managers by target mode, and each
 * instance method calls that single policy object, logging any failure it catches. The static
 * helpers share the device-protected "AppAutoLaunchPreferences" file, where a set of auto-launch
 * packages and a response flag live under separate keys. The two static maps turn Knox result
 * codes into response codes and readable names.
 */
package app.policy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.application.AuthorizeSDKAccess;
import com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.policy2.KnoxMdmBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ApplicationPolicyWrapper extends KnoxMdmBase {
    // Knox result code -> response code
    public static final HashMap ERROR_CODE_MAP;
    // Knox result code -> readable name
    public static final HashMap ERROR_MESSAGES = new HashMap<>();
    /**
     * Fixed at construction, so one wrapper acts on one device manager's policy for its whole
     * life.
     */
    public final ApplicationPolicy applicationPolicy;

    static {
        // Only 0, -1, -2, -3 and -5 get names; -7, which the response map below does know, has
        // none, so a name lookup for it returns null.
        ERROR_MESSAGES.put(Integer.valueOf(0), "ERROR_NONE");
        ERROR_MESSAGES.put(Integer.valueOf(-1), "ERROR_INVALID_INPUT");
        ERROR_MESSAGES.put(Integer.valueOf(-2), "ERROR_UNKNOWN");
        ERROR_MESSAGES.put(Integer.valueOf(-3), "ERROR_SIGNATURE_MISMATCH");
        ERROR_MESSAGES.put(Integer.valueOf(-5), "ERROR_APP_NOT_INSTALLED");
        // Several Knox codes share one response: -1, -3 and -7 all become 31001, so the response
        // alone cannot tell them apart. Unlisted codes such as -4 give null from get, and both
        // maps are raw, so values come back as Object.
        ERROR_CODE_MAP = new HashMap<>();
        ERROR_CODE_MAP.put(Integer.valueOf(0), Integer.valueOf(0));
        ERROR_CODE_MAP.put(Integer.valueOf(-1), Integer.valueOf(31001));
        ERROR_CODE_MAP.put(Integer.valueOf(-2), Integer.valueOf(21000));
        ERROR_CODE_MAP.put(Integer.valueOf(-3), Integer.valueOf(31001));
        ERROR_CODE_MAP.put(Integer.valueOf(-7), Integer.valueOf(31001));
        ERROR_CODE_MAP.put(Integer.valueOf(-5), Integer.valueOf(51000));
    }

    /**
     * deviceManager and parentDeviceManager come from KnoxMdmBase and are read after its
     * constructor has run; the ordinal, not the constant's name, picks the manager, so reordering
     * the enum changes the choice.
     */
    public ApplicationPolicyWrapper(POLICY_TARGET_MODE POLICY_TARGET_MODE) {
        int ordinal = POLICY_TARGET_MODE.ordinal();
        EnterpriseDeviceManager enterpriseDeviceManager = this.deviceManager;
        // Mode with ordinal 2 takes its policy from the second device manager
        this.applicationPolicy = ordinal != 2 ? enterpriseDeviceManager.getApplicationPolicy() : parentDeviceManager.getApplicationPolicy();
    }

    /**
     * Reads the setting back after writing it, so true means the setting now holds value. Any
     * failure is logged and returns false.
     */
    public static boolean setFgServiceFilterDisabled(int value) {
        try {
            Settings.Global.putInt(DeviceState.getContext().getContentResolver(), "fgservice_filter_disabled", value);
            // The read falls back to 0, so when value is 0 a write that did not land still passes
            // the check.
            if (Settings.Global.getInt(DeviceState.getContext().getContentResolver(), "fgservice_filter_disabled", 0) == value) {
                return true;
            }
            return false;
        } catch (Throwable e) {
            KpuLog.errorWithTrace("ApplicationPolicyMDMUtils", e.getMessage(), e);
            return false;
        }
    }

    public static boolean getKaiResponseReceived() {
        // Device-protected storage is readable before the user unlocks the device; a flag never
        // written reads as false.
        boolean received = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AppAutoLaunchPreferences", Context.MODE_PRIVATE).getBoolean("APP_AUTO_LAUNCH_KAI_RESPONSE_RECEIVED_KEY", false);
        KpuLog.infoFormatted("ApplicationPolicyMDMUtils", "getKaiResponseReceived", "result == " + received);
        return received;
    }

    public static Set<String> getAutoLaunchPackages() {
        // Returns a fresh empty set when nothing has been stored; callers should not modify the
        // returned set.
        return DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AppAutoLaunchPreferences", Context.MODE_PRIVATE).getStringSet("APP_AUTO_LAUNCH_KEY", new HashSet<>());
    }

    public static int getPackageUid(String packageName) {
        try {
            // Flags 0 ask for no extra package data; only the uid is used.
            return DeviceState.getContext().getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            KpuLog.logError("ApplicationPolicyMDMUtils", e.getMessage());
            // -1 means the package is not installed for this user.
            return -1;
        }
    }

    public static void setKaiResponseReceived(boolean received) {
        KpuLog.infoFormatted("ApplicationPolicyMDMUtils", "setKaiResponseReceived", "value == " + received);
        SharedPreferences.Editor edit = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AppAutoLaunchPreferences", Context.MODE_PRIVATE).edit();
        edit.putBoolean("APP_AUTO_LAUNCH_KAI_RESPONSE_RECEIVED_KEY", received);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the new value.
        edit.apply();
    }

    public static void setAutoLaunchPackages(Set set) {
        SharedPreferences.Editor edit = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AppAutoLaunchPreferences", Context.MODE_PRIVATE).edit();
        // Replaces the whole stored set; there is no merge with packages already saved.
        edit.putStringSet("APP_AUTO_LAUNCH_KEY", set);
        edit.apply();
    }

    public final int clearBatteryOptimizationWhiteList() {
        ApplicationPolicy applicationPolicy = this.applicationPolicy;
        // Stays 0 when fetching the list throws or returns null, so those cases look like success.
        int result = 0;
        List list = null;
        try {
            list = applicationPolicy.getPackagesFromBatteryOptimizationWhiteList();
        } catch (Throwable e) {
            KpuLog.errorWithTrace("ApplicationPolicyMDMUtils", e.getMessage(), e);
        }
        if (list != null) {
            // An empty list leaves this -2 because the loop never runs. With entries, only the
            // last removal's code survives: removing a then b with results -1 and 0 returns 0.
            result = -2;
            for (String packageName : (List<String>) list) {
                AppIdentity appIdentity = new AppIdentity(packageName, null);
                try {
                    result = applicationPolicy.removePackageFromBatteryOptimizationWhiteList(appIdentity);
                } catch (Throwable e) {
                    result = -2;
                    KpuLog.errorWithTrace("ApplicationPolicyMDMUtils", e.getMessage(), e);
                }
            }
        }
        return result;
    }

    public final int addToBatteryOptimizationWhiteList(String packageName) {
        // A null signature identifies the app by package name alone.
        AppIdentity appIdentity = new AppIdentity(packageName, null);
        try {
            return this.applicationPolicy.addPackageToBatteryOptimizationWhiteList(appIdentity);
        } catch (Throwable e) {
            KpuLog.errorWithTrace("ApplicationPolicyMDMUtils", e.getMessage(), e);
            // -2 lines up with ERROR_UNKNOWN in the maps above.
            return -2;
        }
    }

    public final int setAuthorizedScopes(AuthorizeSDKAccess authorizeSDKAccess, boolean granted) {
        try {
            AppIdentity appIdentity = new AppIdentity(authorizeSDKAccess.packageName, authorizeSDKAccess.signature);
            ApplicationPolicy applicationPolicy = this.applicationPolicy;
            // When granted is false, an empty scope list is sent.
            return applicationPolicy.setAuthorizedScopes(appIdentity, granted ? authorizeSDKAccess.scopes : new ArrayList<>());
        } catch (Throwable e) {
            KpuLog.errorWithTrace("ApplicationPolicyMDMUtils", e.getMessage(), e);
            // Any Throwable lands here, including a null authorizeSDKAccess.
            return -2;
        }
    }

    public final boolean clearDisableUpdateLists() {
        ApplicationPolicy applicationPolicy = this.applicationPolicy;
        boolean cleared = false;
        try {
            // This result is combined with the black-list clear. If that clear throws, this value
            // is returned. If this clear throws, the black list is never cleared.
            cleared = applicationPolicy.clearDisableUpdateWhiteList();
            // The black-list clear is the left operand, so it runs even when the white-list clear
            // returned false.
            cleared = applicationPolicy.clearDisableUpdateBlackList() && cleared;
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "ApplicationPolicyMDMUtils");
        }
        return cleared;
    }

    public final void clearUsbDefaultAccess(String packageName) {
        try {
            // Failure is only logged; the caller gets no result to check.
            this.applicationPolicy.clearUsbDevicesForDefaultAccess(packageName);
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "ApplicationPolicyMDMUtils");
        }
    }

    public final boolean installApp(String packageName) {
        boolean installed = false;
        try {
            installed = this.applicationPolicy.installApplication(packageName);
        } catch (SecurityException e) {
            // A refused install returns false, the same as a failed one; exceptions other than
            // SecurityException propagate.
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "ApplicationPolicyMDMUtils");
        }
        return installed;
    }

    public final void removeFromNotificationBlackList(ArrayList arrayList) {
        try {
            // Every Throwable is logged and swallowed, so the caller cannot tell whether any
            // package was removed.
            this.applicationPolicy.removePackagesFromNotificationBlackList(arrayList);
        } catch (Throwable e) {
            KpuLog.errorWithTrace("ApplicationPolicyMDMUtils", e.getMessage(), e);
        }
    }
}
