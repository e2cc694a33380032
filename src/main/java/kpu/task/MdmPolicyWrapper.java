/*
 * Wraps one Knox policy object chosen at construction and exposes logged calls on it, plus static
 * helpers for audit-log dumps and stored preferences. Each constructor stores a manager-provided
 * policy into the single policy field. The choice rests on an integer kind and, in the
 * two-argument form, on whether the target mode's ordinal is 2. Instance methods cast that field
 * to the type they need, so a wrapper must be built with the kind that matches the methods later
 * called on it. Failures are logged and mostly turned into a false return or dropped. The static
 * audit-log helpers pick matching file and URI names per target mode.
 */
package kpu.task;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.activity.b_2;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.keystore.ClientCertificateManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.samsung.android.knox.log.AuditLog;
import com.samsung.android.knox.log.AuditLogRulesInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy2.KnoxMdmBase;
import preferences.PreferenceUtils;

public final class MdmPolicyWrapper extends KnoxMdmBase
{

    /**
     * Holds whichever Knox policy the constructor picked; it is typed as Object, so each method
     * casts it, and a mismatch throws ClassCastException, which only the methods catching
     * Throwable absorb.
     */
    public final Object policy;

    /**
     * Kind 6 yields the network analytics object; every other kind yields the client certificate
     * manager, which the certificate exemption methods expect.
     */
    public MdmPolicyWrapper(int kind)
    {
        switch(kind)
        {
        default:
            policy = knoxManager.getClientCertificateManagerPolicy();
            return;

        case 6:
            policy = knoxManager.getNetworkAnalytics();
            break;
        }
    }

    // Picks the Knox policy object for the given type; ordinal 2 uses the parent managers
    public MdmPolicyWrapper(KPUConstants.POLICY_TARGET_MODE policy_target_mode, int kind)
    {
        // Kind 1 is the audit log, 2 the boot banner, 3 Bluetooth and 5 the application policy;
        // any other kind falls to the APN settings policy from deviceManager, whatever the mode.
        switch(kind)
        {

        case 3:
            switch(policy_target_mode.ordinal())
            {

            default:
                policy = deviceManager.getBluetoothPolicy();
                return;

            case 2:
                policy = parentDeviceManager.getBluetoothPolicy();
                break;
            }
            return;

        case 5:
            switch(policy_target_mode.ordinal())
            {
            default:
                policy = deviceManager.getApplicationPolicy();
                return;

            case 2:
                policy = parentDeviceManager.getApplicationPolicy();
                break;
            }
            return;

        case 1:
            switch(policy_target_mode.ordinal())
            {
            default:
                policy = knoxManager.getAuditLogPolicy();
                return;

            case 2:
                policy = parentKnoxManager.getAuditLogPolicy();
                break;
            }
            return;

        case 2:
            switch(policy_target_mode.ordinal())
            {
            default:
                policy = deviceManager.getBootBanner();
                return;

            case 2:
                policy = parentDeviceManager.getBootBanner();
                break;
            }
            return;

        default:
            policy_target_mode.ordinal();
            policy = deviceManager.getApnSettingsPolicy();
            return;
        }
    }

    /**
     * Returns the value stored under the APN name in the private ApnSettingsPreferences file, with
     * null passed as the default for a name never stored.
     */
    public static String getStoredApnId(String apnName)
    {
        return PreferenceUtils.getString("ApnSettingsPreferences", Context.MODE_PRIVATE, apnName, null);
    }

    public static void broadcastAuditLogDump(AuditLogRulesInfo auditlogrulesinfo, long frequency, boolean success, String modeName)
    {
        KpuLog.logInfo("AuditLogPolicyMDMUtils", "sendAuditLogBroadcast", false);
        String dumpUri;
        String scope;
        // A modeName equal to PO_POLICY, ignoring case, selects the work-profile dump; any other
        // string selects the device dump with scope Device. A null modeName throws here, since
        // equalsIgnoreCase is called on it.
        if(modeName.equalsIgnoreCase(KPUConstants.POLICY_TARGET_MODE.PO_POLICY.name()))
        {
            dumpUri = "content://com.samsung.android.knox.kpu.ProvisioningContentProvider/dump-workProfile.gz";
            scope = "WorkProfile";
        } else
        {
            dumpUri = "content://com.samsung.android.knox.kpu.ProvisioningContentProvider/dump-device.gz";
            scope = "Device";
        }
        Intent intent = new Intent();
        intent.setAction("com.samsung.android.knox.intent.ACTION_AUDITLOG_DUMP");
        // In debuggable builds the broadcast goes to the package from getPoPackageName, otherwise
        // to a fixed reader package; read access to the dump URI is granted to that same package
        // before sending, and the literal 1 equals FLAG_GRANT_READ_URI_PERMISSION.
        if(KnoxUtils.isDebuggable())
        {
            intent.setPackage(KnoxUtils.getPoPackageName(DeviceState.getContext()));
            DeviceState.getContext().grantUriPermission(KnoxUtils.getPoPackageName(DeviceState.getContext()), Uri.parse(dumpUri), 1);
        } else
        {
            intent.setPackage("com.example.auditlogreader");
            DeviceState.getContext().grantUriPermission("com.example.auditlogreader", Uri.parse(dumpUri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Lets the broadcast reach the target package even while that app is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_URI", Uri.parse(dumpUri));
        // The URI is attached a second time as clip data with an empty label, alongside the extra
        // above.
        intent.setClipData(ClipData.newUri(DeviceState.getContext().getContentResolver(), "", Uri.parse(dumpUri)));
        intent.putExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_RESULT", success);
        // The group list is cast to ArrayList so putExtra picks the Serializable overload; a list
        // of another class would throw ClassCastException here.
        intent.putExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_GROUP", (ArrayList)auditlogrulesinfo.getGroupsRule());
        intent.putExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_OUTCOME", auditlogrulesinfo.getOutcomeRule());
        intent.putExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_SEVERITY", auditlogrulesinfo.getSeverityRule());
        intent.putExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_FREQUENCY", frequency);
        intent.putExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_POLICY_SCOPE", scope);
        DeviceState.getContext().sendBroadcast(intent);
    }

    public static ParcelFileDescriptor openAuditLogDumpFd(KPUConstants.POLICY_TARGET_MODE policy_target_mode)
    {
        Context context;
        String fileName;
        // Both branches use the same context; the file names match the last path segment of the
        // URIs built in broadcastAuditLogDump.
        if(policy_target_mode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY)
        {
            context = DeviceState.getContext();
            fileName = "dump-workProfile.gz";
        } else
        {
            context = DeviceState.getContext();
            fileName = "dump-device.gz";
        }
        File file = context.getFileStreamPath(fileName);
        // Any earlier dump is deleted first, so the returned descriptor starts on an empty file.
        if(file.exists())
            file.delete();
        try
        {
            KpuLog.logInfo("AuditLogPolicyMDMUtils", "Creating the file", false);
            file.createNewFile();
        }
        catch(IOException ioexception)
        {
            // A failed create is only logged; the open below still runs and can create the file
            // itself.
            KpuLog.logInfo("AuditLogPolicyMDMUtils", (new StringBuilder()).append("Dump failed: ").append(ioexception.getMessage()).toString(), false);
        }
        Exception exception;
        StringBuilder stringbuilder;
        try
        {
            // read/write, create and truncate
            return ParcelFileDescriptor.open(file, 0x3c000000);
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            exception = filenotfoundexception;
            stringbuilder = new StringBuilder("FileNotFoundException: ");
        }
        catch(SecurityException securityexception)
        {
            exception = securityexception;
            stringbuilder = new StringBuilder("SecurityException: ");
        }
        // Reached only when open failed; the caller receives null and must check for it.
        KpuLog.logError("AuditLogPolicyMDMUtils", stringbuilder.append(exception).toString());
        return null;
    }

    public static void setAuditLogBootReset(boolean flag)
    {
        // Written to device-protected storage so the flag can be read before the user unlocks
        // after boot; apply saves asynchronously.
        SharedPreferences.Editor editor = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("AUDIT_LOG_BOOT_RESET_KEY", flag);
        editor.apply();
    }

    public final void setBluetoothUuidRestriction(boolean flag)
    {
        try
        {
            // Logs which direction was asked for, then passes the flag straight to the policy; any
            // error, including a wrong policy type, is logged and dropped, and nothing is
            // returned.
            if(flag)
                KpuLog.logInfo("BluetoothPolicyMDMUtils", "@activateBluetoothUUIDRestriction", false);
            else
                KpuLog.logInfo("BluetoothPolicyMDMUtils", "@deactivateBluetoothUUIDRestriction", false);
            ((BluetoothPolicy)policy).activateBluetoothUUIDRestriction(flag);
        }
        catch(Throwable throwable)
        {
            KpuLog.errorWithTrace("BluetoothPolicyMDMUtils", throwable.getMessage(), throwable);
        }
    }

    public final boolean addDeviceAdminWhitelist(Set set)
    {
        boolean flag = false;
        KpuLog.logInfo("DeviceAdminWhitelistPolicyMDMUtils", "@addDeviceAdminWhitelist()", false);
        try
        {
            // Copies the set into a list for the Knox call, in the set's iteration order; an empty
            // set becomes an empty list.
            ArrayList arraylist = new ArrayList(set);
            flag = ((ApplicationPolicy)policy).addNewAdminActivationAppWhiteList(arraylist);
        }
        catch(SecurityException securityexception)
        {
            // Any exception leaves the result false; SecurityException goes through a separate
            // logging helper.
            b_2.logErrorWithThrowable("Exception", securityexception, "DeviceAdminWhitelistPolicyMDMUtils");
        }
        catch(Throwable throwable)
        {
            KpuLog.logError("DeviceAdminWhitelistPolicyMDMUtils", (new StringBuilder()).append("Exception").append(throwable).toString());
            throwable.printStackTrace();
        }
        return flag;
    }

    public final boolean addCertExemptPackage(String packageName)
    {
        boolean flag = false;
        KpuLog.logInfo("ClientCertificateManagementPolicyMDMUtils", (new StringBuilder()).append("@addPackageToExemptList : ").append(packageName).toString(), false);
        try
        {
            // Only SecurityException is caught, so a wrapper holding another policy type throws
            // ClassCastException to the caller.
            flag = ((ClientCertificateManager)policy).addPackageToExemptList(packageName);
        }
        catch(SecurityException securityexception)
        {
            KpuLog.errorWithTrace("ClientCertificateManagementPolicyMDMUtils", securityexception.getMessage(), securityexception);
        }
        return flag;
    }

    public final boolean clearBluetoothBlacklist()
    {
        try
        {
            KpuLog.logInfo("BluetoothPolicyMDMUtils", "@clearBluetoothUUIDsFromBlackList", false);
            // Returns false if the call throws for any reason.
            return ((BluetoothPolicy)policy).clearBluetoothUUIDsFromBlackList();
        }
        catch(Throwable throwable)
        {
            KpuLog.errorWithTrace("BluetoothPolicyMDMUtils", throwable.getMessage(), throwable);
            return false;
        }
    }

    public final boolean clearBluetoothWhitelist()
    {
        try
        {
            KpuLog.logInfo("BluetoothPolicyMDMUtils", "@clearBluetoothUUIDsFromWhiteList", false);
            // Same handling as the blacklist call: any throwable gives false.
            return ((BluetoothPolicy)policy).clearBluetoothUUIDsFromWhiteList();
        }
        catch(Throwable throwable)
        {
            KpuLog.errorWithTrace("BluetoothPolicyMDMUtils", throwable.getMessage(), throwable);
            return false;
        }
    }

    public final boolean disableAuditLog()
    {
        boolean flag;
        try
        {
            // Only SecurityException becomes false; other exceptions, such as a ClassCastException
            // when the wrapper holds another policy, reach the caller.
            flag = ((AuditLog)policy).disableAuditLog();
        }
        catch(SecurityException securityexception)
        {
            b_2.logErrorWithThrowable("SecurityException: ", securityexception, "AuditLogPolicyMDMUtils");
            flag = false;
        }
        return flag;
    }

    public final boolean enableAuditLog()
    {
        boolean flag;
        try
        {
            // Same handling as disableAuditLog: only SecurityException is caught here.
            flag = ((AuditLog)policy).enableAuditLog();
        }
        catch(SecurityException securityexception)
        {
            b_2.logErrorWithThrowable("SecurityException: ", securityexception, "AuditLogPolicyMDMUtils");
            flag = false;
        }
        return flag;
    }

    public final boolean enableBluetoothConfigs(ArrayList arraylist, boolean flag)
    {
        boolean result = false;
        KpuLog.logInfo("BluetoothPolicyMDMUtils", "@enableBluetoothConfigs", false);
        Object bluetooth = policy;
        try
        {
            boolean flag1;
            boolean flag3;
            // With flag true the list is never read, so it may be null, and all six profile values
            // are enabled; otherwise each profile is enabled only if its exact, case-sensitive
            // name is in the list.
            if(flag)
            {
                // Non-short-circuit & makes every setProfileState call run even after one fails;
                // the & true has no effect.
                flag1 = ((BluetoothPolicy)bluetooth).setProfileState(true, 8) & true & ((BluetoothPolicy)bluetooth).setProfileState(true, 16) & ((BluetoothPolicy)bluetooth).setProfileState(true, 2) & ((BluetoothPolicy)bluetooth).setProfileState(true, 1) & ((BluetoothPolicy)bluetooth).setProfileState(true, 4);
                flag3 = ((BluetoothPolicy)bluetooth).setProfileState(true, 128);
            } else
            {
                flag3 = ((BluetoothPolicy)bluetooth).setProfileState(arraylist.contains("A2DP"), 8) & true & ((BluetoothPolicy)bluetooth).setProfileState(arraylist.contains("AVRCP"), 16) & ((BluetoothPolicy)bluetooth).setProfileState(arraylist.contains("HFP"), 2) & ((BluetoothPolicy)bluetooth).setProfileState(arraylist.contains("HSP"), 1) & ((BluetoothPolicy)bluetooth).setProfileState(arraylist.contains("PBAP"), 4);
                flag1 = ((BluetoothPolicy)bluetooth).setProfileState(arraylist.contains("SPP"), 128);
            }
            // The result is true only if all six calls succeeded; for example, flag false with
            // list [A2DP, SPP] enables 8 and 128 and disables 16, 2, 1 and 4, then returns true
            // only if those six calls each returned true.
            result = flag1 & flag3;
        }
        catch(SecurityException securityexception)
        {
            b_2.logErrorWithThrowable("SecurityException: ", securityexception, "BluetoothPolicyMDMUtils");
        }
        return result;
    }

    public final boolean removeCertExemptPackage(String packageName)
    {
        boolean flag = false;
        KpuLog.logInfo("ClientCertificateManagementPolicyMDMUtils", (new StringBuilder()).append("@removePackageFromExemptList : ").append(packageName).toString(), false);
        try
        {
            // As in addCertExemptPackage, only SecurityException is turned into false.
            flag = ((ClientCertificateManager)policy).removePackageFromExemptList(packageName);
        }
        catch(SecurityException securityexception)
        {
            KpuLog.errorWithTrace("ClientCertificateManagementPolicyMDMUtils", securityexception.getMessage(), securityexception);
        }
        return flag;
    }

    public final void setApnAllowChange(boolean flag)
    {
        KpuLog.logInfo("ApnSettingsPolicyMDMUtils", "@setApnAllowChange", false);
        try
        {
            // Edits the bundle read for the telephony UI package rather than a new one, so its
            // other keys are written back unchanged.
            Bundle bundle = getApplicationRestrictions("com.samsung.android.app.telephonyui");
            // Disallowing changes adds a nested bundle that keeps the APN menu visible but greyed
            // out; allowing removes that key entirely.
            if(!flag)
            {
                Bundle apnMenuBundle = new Bundle();
                apnMenuBundle.putBoolean("hide", false);
                apnMenuBundle.putBoolean("grayout", true);
                bundle.putBundle("telephonyui_access_point_names_menu", apnMenuBundle);
            } else
            {
                bundle.remove("telephonyui_access_point_names_menu");
            }
            setApplicationRestrictions("com.samsung.android.app.telephonyui", bundle);
            // Logs result true once the write returns without throwing; failures only reach the
            // log in the catch.
            KpuLog.logInfo("ApnSettingsPolicyMDMUtils", "@setApnAllowChange - result : true", false);
        }
        catch(Throwable throwable)
        {
            b_2.logInfoMessage(throwable, new StringBuilder("@setApnAllowChange - exception : "), "ApnSettingsPolicyMDMUtils");
        }
    }

    public final boolean setBluetoothDiscoverable(Boolean discoverable)
    {
        try
        {
            KpuLog.logInfo("BluetoothPolicyMDMUtils", "@setBtDeviceDiscoverableMode", false);
            // Returns false if the call throws for any reason, including a wrong policy type.
            return ((BluetoothPolicy)policy).setDiscoverableState(discoverable);
        }
        catch(Throwable throwable)
        {
            KpuLog.errorWithTrace("BluetoothPolicyMDMUtils", throwable.getMessage(), throwable);
            return false;
        }
    }

    public final boolean setRebootBannerEnabled(String bannerText, boolean flag)
    {
        KpuLog.logInfo("BannerPolicyMDMUtils", "@setEnableRebootBanner", false);
        Object banner = policy;
        try
        {
            boolean applied;
            // When enabling, null or empty text uses the one-argument overload and other text is
            // passed on; when disabling, bannerText is ignored.
            if(flag)
            {
                if(TextUtils.isEmpty(bannerText))
                    applied = ((BootBanner)banner).enableRebootBanner(true);
                else
                    applied = ((BootBanner)banner).enableRebootBanner(true, bannerText);
            } else
            {
                applied = ((BootBanner)banner).enableRebootBanner(false);
            }
            if(applied)
            {
                KpuLog.logInfo("BannerPolicyMDMUtils", "@setEnableRebootBanner succeeded", false);
                return true;
            }
            KpuLog.logInfo("BannerPolicyMDMUtils", "@setEnableRebootBanner failed", false);
            return false;
        }
        catch(SecurityException securityexception)
        {
            // Only SecurityException gives false here; other exceptions propagate to the caller.
            b_2.logErrorWithThrowable("SecurityException: ", securityexception, "BannerPolicyMDMUtils");
            return false;
        }
    }
}
