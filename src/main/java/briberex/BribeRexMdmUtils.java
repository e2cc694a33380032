/*
 * Applies desktop-mode (DeX) policy through Knox's DexManager and ApplicationPolicy, through
 * app-restriction bundles for the desktop packages, and through a settings content provider that
 * is reached with ContentResolver.call. The constructor picks both managers once from the target
 * mode, and every instance method then works through those two fields. The static helpers use only
 * the shared context from DeviceState, so they need no instance. Most methods log, make one
 * platform call, catch Throwable and turn any failure into a code from errorNames, such as -6 or
 * -2000, or into false or null. setDexSettingsConfigItems uses processDexConfigItem to edit one
 * restrictions bundle and then writes that bundle back once.
 */
package briberex;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.dex.DexManager;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexAppShortcut;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexCustomizationProfile;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexSettingsConfigItem;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexUrlShortcut;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.policy2.KnoxMdmBase;
import app.wifi.policy.PolicyTargetModeSwitchMap;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

public final class BribeRexMdmUtils extends KnoxMdmBase {
    /**
     * Authority of the desktop-mode settings provider, with a user-0 prefix; only the
     * open-app-limit getter and setter use it, while setDexStabilizerMode builds its own URI
     * without the prefix.
     */
    public static final Uri settingsUri = Uri.parse("content://0@com.sec.android.desktopmode.uiservice.SettingsProvider/settings");
    // DexManager app policy results by code
    public static final HashMap<Integer, String> policyResultNames = new HashMap<>();
    // DexManager error names by code
    public static final HashMap<Integer, String> errorNames = new HashMap<>();
    // Result code for each DexManager error code
    public static final HashMap<Integer, Integer> errorCodes = new HashMap<>();
    /**
     * Chosen once in the constructor, from either the device or the parent manager, and used by
     * every instance call that goes through DexManager.
     */
    public final DexManager dexManager;
    /**
     * Chosen the same way as dexManager; only addReadExternalStoragePermission uses it.
     */
    public final ApplicationPolicy applicationPolicy;

    static {
        // The maps are filled once when the class loads, and no code shown here changes them
        // afterwards, so lookups can share them.
        policyResultNames.put(0, "DEX_POLICY_SUCCESS");
        policyResultNames.put(1, "DEX_POLICY_FAIL");
        policyResultNames.put(2, "DEX_APP_NOT_INSTALLED");
        policyResultNames.put(3, "DEX_APP_ALREADY_SET_POLICY");
        policyResultNames.put(4, "DEX_APP_NOT_SET_POLICY");
        errorNames.put(0, "SUCCESS");
        errorNames.put(-50, "ERROR_INVALID_VALUE");
        errorNames.put(-45, "ERROR_INVALID_TIMEOUT");
        errorNames.put(-6, "ERROR_NOT_SUPPORTED");
        errorNames.put(-54, "ERROR_NOT_FOUND");
        errorNames.put(-1, "ERROR_FAIL");
        errorNames.put(-33, "ERROR_INVALID_PACKAGE");
        errorNames.put(-57, "ERROR_INVALID_MEDIA");
        errorNames.put(-4, "ERROR_PERMISSION_DENIED");
        errorNames.put(-2000, "ERROR_UNKNOWN");
        errorNames.put(-43, "ERROR_INVALID_MODE_TYPE");
        // Several error codes fold into one result: -50, -45, -33, -57 and -43 all map to 31001.
        // -4 has a name but no entry here, so errorCodes.get(-4) returns null.
        errorCodes.put(0, 0);
        errorCodes.put(-50, 31001);
        errorCodes.put(-45, 31001);
        errorCodes.put(-6, 90000);
        errorCodes.put(-54, 32000);
        errorCodes.put(-1, 23000);
        errorCodes.put(-33, 31001);
        errorCodes.put(-57, 31001);
        errorCodes.put(-2000, 21000);
        errorCodes.put(-43, 31001);
    }

    /**
     * The switch-map value 2 selects parentDeviceManager (WPCOD) for both managers. Every other value
     * uses deviceManager.
     */
    public BribeRexMdmUtils(KPUConstants.POLICY_TARGET_MODE target_mode) {
        // The enum ordinal indexes the switch map. A mapped value of 2 means the parent manager is
        // used.
        int targetMode = PolicyTargetModeSwitchMap.TARGET_MODE_CASES[target_mode.ordinal()];
        this.dexManager = targetMode != 2 ?
                this.deviceManager.getDexManager() :
                parentDeviceManager.getDexManager();
        int policyTargetMode = PolicyTargetModeSwitchMap.TARGET_MODE_CASES[target_mode.ordinal()];
        this.applicationPolicy = policyTargetMode != 2 ?
                this.deviceManager.getApplicationPolicy() :
                parentDeviceManager.getApplicationPolicy();
    }

    /**
     * Writes the limit and then reads it back through getDexOpenAppLimit to confirm it took. For
     * example, "5" read back as "5" returns 0, while a read-back of null or of another value
     * returns -6. A null limit throws inside the try when equals is called on it, and this returns
     * -1.
     */
    public static int setDexOpenAppLimit(String limit) {
        Bundle settings = new Bundle(2);
        settings.putString("key", "max_visible_freeform_count");
        settings.putString("val", limit);
        try {
            DeviceState.getContext().getContentResolver().call(settingsUri, "setSettings", null, settings);
            if (limit.equals(getDexOpenAppLimit())) {
                return 0;
            }
            KpuLog.logDebug("BribeRexMDMUtils", "@setDexOpenAppLimit - does not implement call.", false);
            return -6;
        } catch (Throwable e) {
            KpuLog.logError("BribeRexMDMUtils", "Failed to setDexOpenAppLimit", e);
            return -1;
        }
    }

    /**
     * Sets or deletes the stabilizer_mode setting and then reads it back with a default of
     * "false". A revoke expects "false" afterwards, so a deleted key that falls back to the
     * default counts as success. A mismatch returns -1, a null reply returns -6, and exceptions
     * other than IllegalArgumentException or NullPointerException propagate to the caller.
     */
    public static int setDexStabilizerMode(boolean enabled, boolean revoke) {
        int ret = 0;
        KpuLog.logInfo("BribeRexMDMUtils", "setDexStabilizerMode", false);
        Uri settingUri = Uri.parse("content://com.sec.android.desktopmode.uiservice.SettingsProvider/settings");
        Bundle settings = new Bundle(2);
        settings.putString("key", "stabilizer_mode");
        try {
            if (!revoke) {
                settings.putString("val", String.valueOf(enabled));
                KpuLog.logInfo("BribeRexMDMUtils", "@setDexStabilizerMode " + String.valueOf(enabled), false);
                DeviceState.getContext().getContentResolver().call(settingUri, "setSettings", null, settings);
            } else {
                DeviceState.getContext().getContentResolver().call(settingUri, "deleteSettings", null, settings);
                enabled = false;
            }
            Bundle args = new Bundle(2);
            args.putString("key", "stabilizer_mode");
            args.putString("def", "false");
            Bundle result = DeviceState.getContext().getContentResolver().call(settingUri, "getSettings", null, args);
            if (result != null) {
                // If the reply lacks the key, getString gives null and the NullPointerException is
                // caught below, so the method returns -1 instead of -6.
                if (!result.getString("stabilizer_mode").equals(String.valueOf(enabled))) {
                    ret = -1;
                }
            } else {
                KpuLog.logDebug("BribeRexMDMUtils", "@setDexStabilizerMode - does not implement call.", false);
                ret = -6;
            }
        } catch (IllegalArgumentException e) {
            KpuLog.logError("BribeRexMDMUtils", "Failed to set settings", e);
            return -1;
        } catch (NullPointerException e) {
            KpuLog.logError("BribeRexMDMUtils", "uri or method is null");
            return -1;
        }
        return ret;
    }

    /**
     * Looks up a drawable named dex_wallpaper_1, first in the framework package and then in the
     * wallpaper resource package, and falls back to the built-in drawable for index 1. It returns
     * the id that setBitmap gives. A missing package throws NameNotFoundException to the caller.
     */
    public static int applyDexWallpaper() throws PackageManager.NameNotFoundException, IOException {
        PackageManager manager = DeviceState.getContext().getPackageManager();
        WallpaperManager wpManager = WallpaperManager.getInstance(DeviceState.getContext());
        Resources appResources = manager.getResourcesForApplication("android");
        int resId = appResources.getIdentifier("dex_wallpaper_1", "drawable", "android");
        Drawable drawable = resId != 0 ?
                appResources.getDrawable(resId, DeviceState.getContext().getTheme()) :
                null;
        if (drawable == null) {
            Resources wppResources = manager.getResourcesForApplication("com.samsung.android.wallpaper.res");
            int wppResId = wppResources.getIdentifier("dex_wallpaper_1", "drawable", "com.samsung.android.wallpaper.res");
            if (wppResId != 0) {
                drawable = wppResources.getDrawable(wppResId, DeviceState.getContext().getTheme());
            }
            if (drawable == null) {
                drawable = wpManager.getBuiltInDrawable(1);
            }
        }
        // No crop hint is passed, so the whole bitmap is used, and backup is allowed.
        return wpManager.setBitmap(((BitmapDrawable) drawable).getBitmap(), null, true, 10);
    }

    /**
     * A which of 11 clears and then reapplies the default DeX wallpaper, and 10 reapplies it
     * without clearing. Any other value only clears and returns 1. Errors are logged, and result
     * keeps its initial 0, so a failure still returns 0.
     */
    public static int clearDexWallpaper(int which) {
        int result;
        KpuLog.logInfo("BribeRexMDMUtils", "@clearDexWallpaper - which = " + which, false);
        result = 0;
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(DeviceState.getContext());
        try {
            if (which == 11) {
                wallpaperManager.clear(9);
            } else if (which != 10) {
                wallpaperManager.clear(9);
                return 1;
            }
            result = applyDexWallpaper();
        } catch (Throwable e) {
            KpuLog.logError("BribeRexMDMUtils", e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Passes a null default, so an unset value comes back as null. A null reply or an
     * IllegalArgumentException also returns null.
     */
    public static String getDexOpenAppLimit() {
        Bundle settings = new Bundle(2);
        settings.putString("key", "max_visible_freeform_count");
        settings.putString("def", null);
        try {
            Bundle result = DeviceState.getContext().getContentResolver().call(settingsUri, "getSettings", null, settings);
            if (result != null) {
                return result.getString("max_visible_freeform_count");
            }
        } catch (IllegalArgumentException e) {
            KpuLog.logError("BribeRexMDMUtils", "Failed to get settings", e);
        }
        return null;
    }

    /**
     * False for a null or empty array. Otherwise it checks membership through a HashSet built on
     * each call, so the match is an exact equals and is case-sensitive.
     */
    public static boolean arrayContains(String value, String[] values) {
        return values != null && values.length != 0 && new HashSet<>(Arrays.asList(values)).contains(value);
    }

    /**
     * Edits the caller's bundle in place, keyed by the item name. A revoke drops that key.
     * Otherwise the key holds a nested bundle with hide and grayout, where grayout is the inverse
     * of mModify. For example, mHide false and mModify false store hide=false and grayout=true.
     */
    public static void processDexConfigItem(DexSettingsConfigItem configItem, Bundle bundle, boolean revoke) {
        KpuLog.logInfo("BribeRexMDMUtils", "@processDexConfigItem", false);
        Bundle itemBundle = new Bundle();
        if (revoke) {
            KpuLog.logInfo("BribeRexMDMUtils", "@processDexConfigItem -- revoke...", false);
            bundle.remove(configItem.mName);
            return;
        }
        KpuLog.logInfo("BribeRexMDMUtils", "@processDexConfigItem - HIDE : " + configItem.mHide + " + GRAYOUT:  " + (!configItem.mModify) + " + name : " + configItem.mName, false);
        itemBundle.putBoolean("hide", configItem.mHide);
        itemBundle.putBoolean("grayout", !configItem.mModify);
        if (configItem.mConfigType == DexSettingsConfigItem.CONFIG_TYPE.SPECIFIC_VALUE) {
            String name = configItem.mName;
            String value = configItem.mValue;
            KpuLog.logInfo("BribeRexMDMUtils", "@applyConfigItemSpecificValue", false);
            // A specific value is stored only for resolution_user_setting. Any other name still
            // gets its hide and grayout flags but no value.
            if (!name.equals("resolution_user_setting")) {
                KpuLog.logInfo("BribeRexMDMUtils", "This key doesn't support to configure specific value : " + name, false);
            } else {
                itemBundle.putString("value", value);
            }
        } else {
            DexSettingsConfigItem.CONFIG_TYPE onType = DexSettingsConfigItem.CONFIG_TYPE.ON;
        }
        bundle.putBundle(configItem.mName, itemBundle);
    }

    /**
     * Returns false both when DexManager refuses and when it throws, so a caller cannot tell the
     * two apart.
     */
    public final boolean setDexDisabled(boolean disabled) {
        boolean result = false;
        try {
            KpuLog.logInfo("BribeRexMDMUtils", "@setDexDisabled - " + disabled, false);
            result = this.dexManager.setDexDisabled(disabled);
            KpuLog.logInfo("BribeRexMDMUtils", "@setDexDisabled result = " + result, false);
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@setDexDisabled - exception : "), "BribeRexMDMUtils");
        }
        return result;
    }

    /**
     * Returns 0 without touching restrictions when there is nothing to apply, or nothing to
     * revoke, for the chosen mode. Otherwise it reads the desktop UI service restrictions, edits
     * them in memory and writes them back in one call. Any exception along the way returns -2000,
     * and in that case nothing has been written.
     */
    public final int setDexSettingsConfigItems(Set<DexSettingsConfigItem> configItems, Set<DexSettingsConfigItem> appliedItems, boolean revoke) {
        KpuLog.logInfo("BribeRexMDMUtils", "setDexSettingsConfigItems", false);
        int result = 0;
        if (!revoke && (configItems == null || configItems.isEmpty()))
            return 0;
        if (revoke && (appliedItems == null || appliedItems.isEmpty()))
            return 0;
        try {
            Bundle bundle = getApplicationRestrictions("com.sec.android.desktopmode.uiservice");
            if (!revoke) {
                Iterator<DexSettingsConfigItem> itemIterator = configItems.iterator();
                while (itemIterator.hasNext()) {
                    processDexConfigItem(itemIterator.next(), bundle, false);
                }
                // Revoke previously applied items that are no longer configured
                if (appliedItems != null && appliedItems.size() > 0) {
                    // Collects configured names so that applied items are matched by name, not by
                    // object equality. For example, configured {A, B} with applied {B, C} removes
                    // only C. B stays with its new value because it is in the configured set.
                    HashSet<String> itemNames = new HashSet<>();
                    Iterator<DexSettingsConfigItem> nameIterator = configItems.iterator();
                    while (nameIterator.hasNext()) {
                        itemNames.add(nameIterator.next().mName);
                    }
                    Iterator<DexSettingsConfigItem> appliedIterator = appliedItems.iterator();
                    while (appliedIterator.hasNext()) {
                        DexSettingsConfigItem next = appliedIterator.next();
                        if (!itemNames.contains(next.mName)) {
                            processDexConfigItem(next, bundle, true);
                        }
                    }
                }
            } else {
                Iterator<DexSettingsConfigItem> revokeIterator = appliedItems.iterator();
                while (revokeIterator.hasNext()) {
                    processDexConfigItem(revokeIterator.next(), bundle, true);
                }
            }
            setApplicationRestrictions("com.sec.android.desktopmode.uiservice", bundle);
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@setDexSettingsConfigItems - exception : "),
                    "BribeRexMDMUtils");
            result = -2000;
        }
        return result;
    }

    /**
     * Like setDexDisabled, this reports false both for a refusal and for any exception.
     */
    public final boolean setEnforceVirtualMacAddress(boolean enforce) {
        boolean result = false;
        try {
            KpuLog.logInfo("BribeRexMDMUtils", "@setEnforceVirtualMacAddress - " + enforce, false);
            result = this.dexManager.enforceVirtualMacAddress(enforce);
            KpuLog.logInfo("BribeRexMDMUtils", "@setEnforceVirtualMacAddress result = " + result, false);
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@setEnforceVirtualMacAddress - exception : "),
                    "BribeRexMDMUtils");
        }
        return result;
    }

    /**
     * The flags are stored inverted as disable keys, so allowing copy from the PC writes
     * dex_disable_file_copy_from_pc=false. getApplicationRestrictions runs outside the try, so a
     * failure there propagates to the caller instead of returning -2000.
     */
    public final int setFileCopyTransfer(boolean allowFromPc, boolean allowFromMobile) {
        KpuLog.logInfo("BribeRexMDMUtils", "setFileCopyTransfer", false);
        int result = 0;
        Bundle bundle = getApplicationRestrictions("com.sec.android.app.dexonpc");
        bundle.putBoolean("dex_disable_file_copy_from_pc", !allowFromPc);
        bundle.putBoolean("dex_disable_file_copy_from_mobile", !allowFromMobile);
        try {
            setApplicationRestrictions("com.sec.android.app.dexonpc", bundle);
            KpuLog.logInfo("BribeRexMDMUtils", "@setFileCopyTransfer - result : true", false);
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@setFileCopyTransfer - exception : "), "BribeRexMDMUtils");
            result = -2000;
        }
        return result;
    }

    /**
     * Mode 7 turns auto-open of the last app on and every other mode turns it off. That call's
     * failure is only logged and does not stop the package list from being set. A missing
     * DexManager method returns -6, and any other error returns -2000.
     */
    public final int setForegroundModePackageList(int mode, ArrayList<String> packageList) {
        boolean autoOpenLastApp = false;
        if (mode == 7) {
            autoOpenLastApp = true;
        }
        try {
            if (allowAutoOpenLastApp(autoOpenLastApp) != 0) {
                KpuLog.logInfo("BribeRexMDMUtils", "@setForegroundModePackageList - setting allowAutoOpenLastApp to " + autoOpenLastApp + " failed", false);
            }
            KpuLog.logInfo("BribeRexMDMUtils", "@setForegroundModePackageList - " + mode, false);
            return this.dexManager.setForegroundModePackageList(mode, packageList);
        } catch (NoSuchMethodError e) {
            KpuLog.logError("BribeRexMDMUtils", e.getMessage(), e);
            return -6;
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@setForegroundModePackageList - exception : "),
                    "BribeRexMDMUtils");
            return -2000;
        }
    }

    /**
     * Returns DexManager's code. A missing method gives -6 and any other Throwable keeps -2000.
     */
    public final int setHomeAlignment(int alignment) {
        int result = -2000;
        try {
            KpuLog.logInfo("BribeRexMDMUtils", "@setHomeAlignment - " + alignment, false);
            result = this.dexManager.setHomeAlignment(alignment);
            KpuLog.logInfo("BribeRexMDMUtils", "@setHomeAlignment result = " + result, false);
        } catch (NoSuchMethodError e) {
            KpuLog.logError("BribeRexMDMUtils", e.getMessage());
            e.printStackTrace();
            result = -6;
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@setHomeAlignment - exception : "), "BribeRexMDMUtils");
        }
        return result;
    }

    /**
     * Passes the timeout straight to DexManager without range checks. Any exception gives -2000.
     */
    public final int setScreenTimeout(int timeout) {
        int result;
        try {
            KpuLog.logInfo("BribeRexMDMUtils", "@setScreenTimeout - " + timeout, false);
            result = this.dexManager.setScreenTimeout(timeout);
            KpuLog.logInfo("BribeRexMDMUtils", "@setScreenTimeout result = " + result, false);
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@setScreenTimeout - exception : "), "BribeRexMDMUtils");
            result = -2000;
        }
        return result;
    }

    /**
     * Passes no crop hint and allows backup. An IllegalArgumentException maps to -48, a missing
     * method to -6, and anything else to -2000.
     */
    public final int setWallpaper(FileInputStream fileInputStream, int which) {
        try {
             int result = this.dexManager.setWallpaper(DeviceState.getContext(), fileInputStream, null, true, which);
             KpuLog.logInfo("BribeRexMDMUtils", "@setWallpaper - result : " + result, false);
             return result;
        } catch (IllegalArgumentException e) {
            KpuLog.logError("BribeRexMDMUtils", "The visibleCropHint rectangle is empty or invalid.");
            e.printStackTrace();
            return -48;
        } catch (NoSuchMethodError e) {
            KpuLog.logError("BribeRexMDMUtils", e.getMessage(), e);
            return -6;
        } catch (Throwable e) {
            KpuLog.logInfo("BribeRexMDMUtils", "@setWallpaper - exception : " + e.getMessage(), false);
            e.printStackTrace();
            return -2000;
        }
    }

    /**
     * Does nothing from Android R onward. Earlier versions apply the storage permission with state
     * 1 to the package, with a null second AppIdentity argument. Errors are only logged.
     */
    public final void addReadExternalStoragePermission(String packageName) {
        KpuLog.logInfo("BribeRexMDMUtils", "@addReadExternalStoragePermission", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return;
        try {
            ArrayList<String> permissions = new ArrayList<>();
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
            this.applicationPolicy.applyRuntimePermissions(new AppIdentity(packageName, null), permissions, 1);
        } catch (Throwable e) {
            KpuLog.logError("BribeRexMDMUtils", e.getMessage(), e);
        }
    }

    /**
     * Returns the DexManager code on success. A SecurityException or any other Throwable other
     * than NoSuchMethodError returns the initial -50, and NoSuchMethodError returns -6.
     */
    public final int allowAutoOpenLastApp(boolean allow) {
        int result = -50;
        try {
            KpuLog.logInfo("BribeRexMDMUtils", "@allowAutoOpenLastApp - " + allow, false);
            // Maps the flag to the two DexManager arguments: true passes 9 and false passes 8.
            result = allow ? this.dexManager.allowAutoOpenLastApp(9) : this.dexManager.allowAutoOpenLastApp(8);
            KpuLog.logInfo("BribeRexMDMUtils", "@allowAutoOpenLastApp result = " + result, false);
            return result;
        } catch (SecurityException e) {
            KpuLog.logError("BribeRexMDMUtils", e.getMessage(), e);
            return result;
        } catch (NoSuchMethodError e) {
            KpuLog.logError("BribeRexMDMUtils", e.getMessage(), e);
            return -6;
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@allowAutoOpenLastApp - exception : "), "BribeRexMDMUtils");
            return result;
        }
    }

    /**
     * Same error pattern as allowAutoOpenLastApp, except that the fallback is -2000. true passes 1
     * and false passes 2 to setHDMIAutoEnterState.
     */
    public final int allowHdmiAutoStart(boolean allow) {
        int result = -2000;
        try {
            KpuLog.logInfo("BribeRexMDMUtils", "@allowHDMIAutoStart - " + allow, false);
            result = allow ? this.dexManager.setHDMIAutoEnterState(1) : this.dexManager.setHDMIAutoEnterState(2);
            KpuLog.logInfo("BribeRexMDMUtils", "@allowHDMIAutoStart result = " + result, false);
            return result;
        } catch (SecurityException e) {
            KpuLog.logError("BribeRexMDMUtils", e.getMessage(), e);
            return result;
        } catch (NoSuchMethodError e) {
            KpuLog.logError("BribeRexMDMUtils", e.getMessage(), e);
            return -6;
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@allowHDMIAutoStart - exception : "), "BribeRexMDMUtils");
            return result;
        }
    }

    /**
     * Returns false when DexManager refuses or throws.
     */
    public final boolean allowScreenTimeoutChange(boolean allow) {
        boolean result = false;
        try {
            KpuLog.logInfo("BribeRexMDMUtils", "@allowScreenTimeoutChange - " + allow, false);
            result = this.dexManager.allowScreenTimeoutChange(allow);
            KpuLog.logInfo("BribeRexMDMUtils", "@allowScreenTimeoutChange result = " + result, false);
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@allowScreenTimeoutChange - exception : "),
                    "BribeRexMDMUtils");
        }
        return result;
    }

    /**
     * Reads the current list with getPackagesFromDisableList and removes each entry. Per-package
     * results are ignored, and an exception partway through stops the loop with earlier removals
     * already made.
     */
    public final void clearPackagesFromDisableList() {
        try {
            KpuLog.logInfo("BribeRexMDMUtils", "@clearPackagesFromDisableList", false);
            List<String> packagesFromDisableList = getPackagesFromDisableList();
            if (packagesFromDisableList == null || packagesFromDisableList.isEmpty()) {
                KpuLog.logInfo("BribeRexMDMUtils", "@clearPackagesFromDisableList - no package to be removed", false);
            } else {
                for (String packageName : packagesFromDisableList) {
                    this.dexManager.removePackageFromDisableList(packageName);
                }
            }
            KpuLog.logInfo("BribeRexMDMUtils", "@clearPackagesFromDisableList - done", false);
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@clearPackagesFromDisableList - exception : "),
                    "BribeRexMDMUtils");
        }
    }

    /**
     * Returns false on a refusal or on any exception.
     */
    public final boolean enforceEthernetOnly(boolean enforce) {
        boolean result = false;
        try {
            KpuLog.logInfo("BribeRexMDMUtils", "@enforceEthernetOnly - " + enforce, false);
            result = this.dexManager.enforceEthernetOnly(enforce);
            KpuLog.logInfo("BribeRexMDMUtils", "@enforceEthernetOnly result = " + result, false);
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@enforceEthernetOnly - exception : "), "BribeRexMDMUtils");
        }
        return result;
    }

    /**
     * Returns null when DexManager gives null or throws, so callers must check for null before
     * iterating.
     */
    public final List<String> getForegroundModePackageList() {
        KpuLog.logInfo("BribeRexMDMUtils", "@getForegroundModePackageList", false);
        List<String> packageList = null;
        try {
            packageList = this.dexManager.getForegroundModePackageList();
            if (packageList != null) {
                for (String packageName : packageList) {
                    KpuLog.logInfo("BribeRexMDMUtils", "@getForegroundModePackageList -> " + packageName, false);
                }
            }
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@getForegroundModePackageList - exception : "),
                    "BribeRexMDMUtils");
        }
        return packageList;
    }

    /**
     * Same contract as getForegroundModePackageList: null on failure, and each entry is logged
     * when present.
     */
    public final List<String> getPackagesFromDisableList() {
        KpuLog.logInfo("BribeRexMDMUtils", "@getPackagesFromDisableList", false);
        List<String> packageList = null;
        try {
            packageList = this.dexManager.getPackagesFromDisableList();
            if (packageList != null) {
                for (String packageName : packageList) {
                    KpuLog.logInfo("BribeRexMDMUtils", "@getPackagesFromDisableList -> " + packageName, false);
                }
            }
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@getPackagesFromDisableList - exception : "),
                    "BribeRexMDMUtils");
        }
        return packageList;
    }

    /**
     * Starts at -33 so that a null package, or an exception before DexManager answers, reports an
     * invalid package.
     */
    public final int removeShortcut(DexAppShortcut dexAppShortcut) {
        int result = -33;
        try {
            KpuLog.logInfo("BribeRexMDMUtils", "@removeShortcut -> " + dexAppShortcut.mPackageName + ", " + dexAppShortcut.mClassName, false);
            String packageName = dexAppShortcut.mPackageName;
            String className = dexAppShortcut.mClassName;
            if (packageName == null) {
                KpuLog.logInfo("BribeRexMDMUtils", "@removeShortcut - package is null", false);
            } else {
                ComponentName component;
                // With no class name, Android R and later use an empty class name. Earlier
                // versions resolve the package's launcher activity and return -33 if it has none.
                if (className == null || className.isEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        component = new ComponentName(packageName, "");
                    } else {
                        Intent launchIntentForPackage = DeviceState.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
                        if (launchIntentForPackage == null) {
                            KpuLog.logInfo("BribeRexMDMUtils", "Invalid Package : " + packageName, false);
                            return -33;
                        }
                        component = launchIntentForPackage.getComponent();
                    }
                } else {
                    component = new ComponentName(packageName, className);
                }
                if (component != null) {
                    KpuLog.logInfo("BribeRexMDMUtils", "@removeShortcut - final componentName : " + component.toString(), false);
                }
                result = this.dexManager.removeShortcut(component);
                KpuLog.logInfo("BribeRexMDMUtils", "@removeShortcut - removeShortcut result = " + result, false);
            }
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@removeShortcut - exception : "), "BribeRexMDMUtils");
        }
        return result;
    }

    /**
     * Unlike removeShortcut, a null package leaves the result at -2000, not -33. The component is
     * resolved the same way as for a shortcut with no class name.
     */
    public final int removeUrlShortcut(DexUrlShortcut dexUrlShortcut) {
        int result = -2000;
        try {
            KpuLog.logInfo("BribeRexMDMUtils", "@removeURLShortcut -> " + dexUrlShortcut.mUrlPackageName, false);
            String packageName = dexUrlShortcut.mUrlPackageName;
            if (packageName == null) {
                KpuLog.logInfo("BribeRexMDMUtils", "@removeURLShortcut - package is null", false);
            } else {
                ComponentName component;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    component = new ComponentName(packageName, "");
                } else {
                    Intent launchIntentForPackage = DeviceState.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
                    if (launchIntentForPackage == null) {
                        KpuLog.logInfo("BribeRexMDMUtils", "Invalid Package : " + packageName, false);
                        return -33;
                    }
                    component = launchIntentForPackage.getComponent();
                }
                if (component != null) {
                    KpuLog.logInfo("BribeRexMDMUtils", "@removeURLShortcut - final componentName : " + component.toString(), false);
                }
                result = this.dexManager.removeURLShortcut(dexUrlShortcut.mUrl, component);
                KpuLog.logInfo("BribeRexMDMUtils", "@removeURLShortcut - removeShortcut result = " + result, false);
            }
        } catch (NoSuchMethodError e) {
            KpuLog.logError("BribeRexMDMUtils", e.getMessage());
            e.printStackTrace();
            result = -6;
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@removeURLShortcut - exception : "), "BribeRexMDMUtils");
        }
        return result;
    }

    /**
     * Each panel item named in the array disables the matching control. For example, {"Exit"}
     * writes exit=true, labs=false and context=false. A null array writes all three as false.
     * Failures are only logged.
     */
    public final void setDesktopCommunitySettings(String[] panelItems) {
        boolean disableExit = arrayContains(DexCustomizationProfile.DEX_PANEL_ITEM.Exit.name(), panelItems);
        boolean disableLabs = arrayContains(DexCustomizationProfile.DEX_PANEL_ITEM.Labs.name(), panelItems);
        boolean disableContextMenu = arrayContains(DexCustomizationProfile.DEX_PANEL_ITEM.Context.name(), panelItems);
        Bundle bundle = new Bundle();
        bundle.putBoolean("app_config_disable_exit_dex_button", disableExit);
        bundle.putBoolean("app_config_disable_dex_labs_button", disableLabs);
        bundle.putBoolean("app_config_disable_ctx_menu", disableContextMenu);
        try {
            setApplicationRestrictions("com.sec.android.desktopcommunity", bundle);
            KpuLog.logInfo("BribeRexMDMUtils", "@setDesktopCommunitySettings - result : true", false);
        } catch (Throwable e) {
            KpuLog.logInfo("BribeRexMDMUtils", "@setDesktopCommunitySettings - exception : " + e.getMessage(), false);
            e.printStackTrace();
        }
    }

    /**
     * A revoke writes the literal string "null" for two keys, then reads the restrictions again
     * and removes them along with flow_pointer_from_where_dex. Outside a revoke, the write is a
     * fresh bundle holding only three keys, not merged with existing restrictions. A null Boolean
     * becomes the string "null" through String.valueOf.
     */
    public final void setDesktopServiceSettings(Boolean skipWelcomeScreen, Boolean flowPointerOnDex, boolean revoke) {
        try {
            if (revoke) {
                KpuLog.infoFormatted("BribeRexMDMUtils", "setDesktopServiceSettings", "revoke");
                Bundle bundle = getApplicationRestrictions("com.sec.android.desktopmode.uiservice");
                bundle.putString("skip_welcome_screen", "null");
                bundle.putString("flow_pointer_is_on_dex", "null");
                setApplicationRestrictions("com.sec.android.desktopmode.uiservice", bundle);
                bundle = getApplicationRestrictions("com.sec.android.desktopmode.uiservice");
                bundle.remove("skip_welcome_screen");
                bundle.remove("flow_pointer_is_on_dex");
                bundle.remove("flow_pointer_from_where_dex");
                setApplicationRestrictions("com.sec.android.desktopmode.uiservice", bundle);
            } else {
                Bundle settings = new Bundle();
                settings.putString("skip_welcome_screen", String.valueOf(skipWelcomeScreen));
                settings.putString("flow_pointer_is_on_dex", String.valueOf(flowPointerOnDex));
                settings.putString("flow_pointer_from_where_dex", "null");
                setApplicationRestrictions("com.sec.android.desktopmode.uiservice", settings);
            }
            KpuLog.infoFormatted("BribeRexMDMUtils", "setDesktopServiceSettings", "result : true");
        } catch (Throwable e) {
            KpuLog.infoFormatted("BribeRexMDMUtils", "setDesktopServiceSettings", "exception : " + e.getMessage());
            e.printStackTrace();
        }
    }
}
