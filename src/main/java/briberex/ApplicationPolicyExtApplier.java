/*
 * Applies DeX customization keys on behalf of BribeRexApplier, sharing its decision map, status
 * and category report, which arrive through the constructor; applyValues does nothing. applyPolicy
 * runs one of two fixed key sets chosen by withPolicies, one key after another. Each key reads its
 * operation from decisionMap and then refreshes its report on IDLE, sets the value from
 * dexCustomProfile on APPLY, or puts a default back on REVOKE. Device calls return integer codes
 * that reportResult and reportRevokeResult turn into report entries; failures also append to
 * resultMessage and set errorCode, which stay readable after applyPolicy. otherDexCustomProfile
 * supplies the earlier shortcuts, wallpaper and settings items to remove or pass along.
 */
package briberex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.dex.BribeRex;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexAppShortcut;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexCustomizationProfile;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexFileCopy;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexLoadingLogo;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexUrlShortcut;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexWallpaper;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy2.BasePolicyApplier;

/**
 * Applies the DeX customization profile for BribeRexApplier, into its decisions and category
 * report. The profile-only form sets the keys that go through DexManager; the form with the DeX
 * policies sets the keys kept in the DeX apps' configurations and settings.
 */
public class ApplicationPolicyExtApplier extends BasePolicyApplier {
    private static final String TAG = "ApplicationPolicyExtApplier";
    // Unset values of a profile are the defaults a revoke puts back
    private static final DexCustomizationProfile DEFAULTS = new DexCustomizationProfile();

    /**
     * Holds the DexManager handle; several methods here call dexManager directly so that a
     * NoSuchMethodError can become -6.
     */
    public final BribeRexMdmUtils dexMdmUtils;
    public final DexCustomizationProfile dexCustomProfile;
    public final DexCustomizationProfile otherDexCustomProfile;
    /**
     * Only stored; both BribeRex fields are null in the profile-only form.
     */
    public final BribeRex bribeRex;
    public final BribeRex otherBribeRex;
    /**
     * true only through the constructor that takes the BribeRex objects; applyPolicy picks its key
     * set by this flag.
     */
    public final boolean withPolicies;
    /**
     * Code of the most recent failure, 0 until one occurs; each later failure overwrites it, and
     * unsupported APPLY results leave it unchanged.
     */
    public int errorCode = 0;
    /**
     * Grows across keys and is never cleared here, so a second applyPolicy on the same instance
     * appends to the first run's text.
     */
    public String resultMessage = "";

    public ApplicationPolicyExtApplier(HashMap decisions, KPUConstants.KPU_STATUS status, CategoryReport categoryReport,
                                       KPUConstants.POLICY_TARGET_MODE mode, BribeRexMdmUtils dexMdmUtils,
                                       DexCustomizationProfile dexCustomProfile, DexCustomizationProfile otherDexCustomProfile) {
        // Profile-only form: no BribeRex objects, so applyPolicy runs the DexManager keys.
        this(decisions, status, categoryReport, mode, dexMdmUtils, null, null, dexCustomProfile, otherDexCustomProfile, false);
    }

    public ApplicationPolicyExtApplier(HashMap decisions, KPUConstants.KPU_STATUS status, CategoryReport categoryReport,
                                       KPUConstants.POLICY_TARGET_MODE mode, BribeRexMdmUtils dexMdmUtils, BribeRex bribeRex,
                                       BribeRex otherBribeRex, DexCustomizationProfile dexCustomProfile,
                                       DexCustomizationProfile otherDexCustomProfile) {
        this(decisions, status, categoryReport, mode, dexMdmUtils, bribeRex, otherBribeRex, dexCustomProfile, otherDexCustomProfile, true);
    }

    private ApplicationPolicyExtApplier(HashMap decisions, KPUConstants.KPU_STATUS status, CategoryReport categoryReport,
                                        KPUConstants.POLICY_TARGET_MODE mode, BribeRexMdmUtils dexMdmUtils, BribeRex bribeRex,
                                        BribeRex otherBribeRex, DexCustomizationProfile dexCustomProfile,
                                        DexCustomizationProfile otherDexCustomProfile, boolean withPolicies) {
        this.categoryName = "DEX_CATEGORY";
        // The map, status and report are the caller's objects, so entries written here land in the
        // caller's report.
        this.decisionMap = decisions;
        this.status = status;
        this.categoryReport = categoryReport;
        this.targetMode = mode;
        this.dexMdmUtils = dexMdmUtils;
        this.bribeRex = bribeRex;
        this.otherBribeRex = otherBribeRex;
        this.dexCustomProfile = dexCustomProfile;
        this.otherDexCustomProfile = otherDexCustomProfile;
        this.withPolicies = withPolicies;
    }

    /**
     * Empty on purpose for this class: all input comes through the constructor, and the decisions
     * are already in decisionMap.
     */
    @Override
    public final void applyValues(Object value, Object previousValue) {
    }

    /**
     * The messages of the keys that failed or are not supported, each followed by a space.
     */
    public final String getResultMessage() {
        return resultMessage;
    }

    @Override
    public final void applyPolicy() {
        KpuLog.logInfo(TAG, "@apply - " + (withPolicies ? "dex settings" : "dex manager"), false);
        if (withPolicies) {
            // The call order here decides the order of entries in resultMessage.
            applyDesktopServiceSettings();
            applyPanelButtons();
            applyFileCopy();
            applySettingsConfigItems();
            applyStabilizerMode();
            applyOpenAppsLimit();
        } else {
            applyScreenTimeout();
            applyAllowScreenTimeout();
            applyHomeAlignment();
            applyHdmiAutoStart();
            applySkipOverscan();
            applyWallpaper();
            applyLoadingLogo();
            applyAppShortcuts();
            applyUrlShortcuts();
            applyAutoLaunchAppList();
            applyHideAppsInDrawer();
        }
    }

    /**
     * Returns null for a key with no decision; the switch statements that use it then throw
     * NullPointerException.
     */
    private KPUConstants.OPERATION operation(String key, String method) {
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation(TAG, method, operation);
        return operation;
    }

    /**
     * Reports a DexManager result code: 0 is success, -6 not supported, others fail with the code
     * of BribeRexApplier.lookupErrorCode.
     */
    private void reportResult(String key, int result, Object value) {
        // For example -6 from setHomeAlignment reports the key unsupported with 90000 and appends
        // that message but leaves errorCode alone, while -2000 goes to reportFailure with the code
        // lookupErrorCode gives for -2000.
        if (result == 0) {
            reportSuccess(key, null, value);
        } else if (result == -6) {
            reportUnsupportedValue(key, 90000, null, value);
            resultMessage += KnoxUtils.formatMessage(buildSuccessMessage(value, key), 90000, getUnsupportedReason(90000)) + " ";
        } else {
            reportFailure(key, BribeRexApplier.lookupErrorCode(result), BribeRexMdmUtils.errorNames.get(result), value);
        }
    }

    private void reportRevokeResult(String key, int result) {
        // An unsupported revoke counts as success, so only other codes reach resultMessage and
        // errorCode.
        if (result == 0 || result == -6) {
            reportRevokeSuccess(key, null);
        } else {
            int code = BribeRexApplier.lookupErrorCode(result);
            reportRevokeFailure(key, code, BribeRexMdmUtils.errorNames.get(result));
            resultMessage += KnoxUtils.formatMessage(buildRevokeFailureMessage(key), code, BribeRexMdmUtils.errorNames.get(result)) + " ";
            errorCode = code;
        }
    }

    /**
     * Besides the report entry, this records the message and code that the caller reads after
     * applyPolicy.
     */
    private void reportFailure(String key, int code, String detail, Object value) {
        reportFailureWithValue(key, code, detail, value);
        resultMessage += KnoxUtils.formatMessage(buildFailureMessage(value, key), code, detail) + " ";
        errorCode = code;
    }

    private void applyScreenTimeout() {
        String key = "profileDexSetTimeout";
        switch (operation(key, "setScreenTimeout")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY:
                int timeout = dexCustomProfile.getScreenTimeout();
                reportResult(key, dexMdmUtils.setScreenTimeout(timeout), timeout);
                break;
            case REVOKE:
                // DEFAULTS is a fresh profile, so a revoke sends whatever the profile constructor
                // leaves as the timeout.
                reportRevokeResult(key, dexMdmUtils.setScreenTimeout(DEFAULTS.getScreenTimeout()));
                break;
            default:
                break;
        }
    }

    private void applyAllowScreenTimeout() {
        String key = "profileDexAllowTimeout";
        switch (operation(key, "allowScreenTimeoutChange")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY:
                boolean allow = dexCustomProfile.isAllowScreenTimeoutChange();
                // The boolean answer is turned into 0 or -1 to fit reportResult; -1 then goes
                // through lookupErrorCode like any other failure code.
                reportResult(key, dexMdmUtils.allowScreenTimeoutChange(allow) ? 0 : -1, allow);
                break;
            case REVOKE:
                reportRevokeResult(key, dexMdmUtils.allowScreenTimeoutChange(DEFAULTS.isAllowScreenTimeoutChange()) ? 0 : -1);
                break;
            default:
                break;
        }
    }

    private void applyHomeAlignment() {
        String key = "profileDexHomeAlignment";
        switch (operation(key, "setHomeAlignment")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY:
                int alignment = dexCustomProfile.getHomeAlignment();
                reportResult(key, dexMdmUtils.setHomeAlignment(alignment), alignment);
                break;
            case REVOKE:
                reportRevokeResult(key, dexMdmUtils.setHomeAlignment(DEFAULTS.getHomeAlignment()));
                break;
            default:
                break;
        }
    }

    private void applyHdmiAutoStart() {
        String key = "profileDexHdmiAutoStart";
        switch (operation(key, "allowHdmiAutoStart")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY:
                boolean allow = dexCustomProfile.getHDMIAutoStart();
                reportResult(key, dexMdmUtils.allowHdmiAutoStart(allow), allow);
                break;
            case REVOKE:
                reportRevokeResult(key, dexMdmUtils.allowHdmiAutoStart(DEFAULTS.getHDMIAutoStart()));
                break;
            default:
                break;
        }
    }

    private void applySkipOverscan() {
        String key = "profileDexSkipOverscan";
        switch (operation(key, "setSkipOverscan")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY:
                boolean skip = dexCustomProfile.getSkipOverscan();
                reportResult(key, setSkipOverscan(skip), skip);
                break;
            case REVOKE:
                reportRevokeResult(key, setSkipOverscan(DEFAULTS.getSkipOverscan()));
                break;
            default:
                break;
        }
    }

    /**
     * A NoSuchMethodError from a device without this DexManager method becomes -6, which
     * reportResult treats as unsupported instead of failed; any other throwable becomes -2000.
     */
    private int setSkipOverscan(boolean skip) {
        try {
            KpuLog.logInfo("BribeRexMDMUtils", "@setSkipOverscan - " + skip, false);
            return dexMdmUtils.dexManager.setSkipOverscan(skip);
        } catch (NoSuchMethodError e) {
            KpuLog.logError("BribeRexMDMUtils", e.getMessage(), e);
            return -6;
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@setSkipOverscan - exception : "), "BribeRexMDMUtils");
            return -2000;
        }
    }

    /**
     * The wallpaper data is the path of the image file; a file that cannot be opened gives -57.
     * A revoke clears the DeX wallpaper of the previous profile's screens.
     */
    private void applyWallpaper() {
        String key = "profileDexWallpaper";
        switch (operation(key, "setWallpaper")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                DexWallpaper wallpaper = dexCustomProfile.getWallpaper();
                int result;
                // try-with-resources closes the file after setWallpaper has read it; any
                // exception, whether from opening the path, the permission grant or the call
                // itself, ends as -57.
                try (FileInputStream stream = new FileInputStream(wallpaper.getWallpaperData())) {
                    dexMdmUtils.addReadExternalStoragePermission("com.sec.android.desktopmode.uiservice");
                    result = dexMdmUtils.setWallpaper(stream, wallpaper.getWallpaperWhich());
                } catch (Exception e) {
                    KpuLog.logError("BribeRexMDMUtils", "@setWallpaper - " + e.getMessage());
                    result = -57;
                }
                // The image path is masked as **** in the report and in any message.
                reportResult(key, result, "****");
                break;
            }
            case REVOKE: {
                DexWallpaper previous = otherDexCustomProfile != null ? otherDexCustomProfile.getWallpaper() : null;
                // With no earlier wallpaper the fixed value 11 is passed; the clearing result is
                // not checked, so the revoke is always reported as success.
                BribeRexMdmUtils.clearDexWallpaper(previous != null ? previous.getWallpaperWhich() : 11);
                reportRevokeSuccess(key, null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The logo data is the path of the image file. A revoke gives DexManager no logo, which puts
     * the default one back.
     */
    private void applyLoadingLogo() {
        String key = "profileDexLoadingLogo";
        switch (operation(key, "setLoadingLogo")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                DexLoadingLogo logo = dexCustomProfile.getLoadingLogo();
                int result;
                // As with the wallpaper, a file that cannot be opened skips the device call and
                // gives -57.
                try (FileInputStream stream = new FileInputStream(logo.getLogoData())) {
                    result = setLoadingLogo(stream);
                } catch (Exception e) {
                    KpuLog.logError("BribeRexMDMUtils", "@setLoadingLogo - " + e.getMessage());
                    result = -57;
                }
                reportResult(key, result, "****");
                break;
            }
            case REVOKE:
                // The null stream goes through the same -6 and -2000 mapping as an apply.
                reportRevokeResult(key, setLoadingLogo(null));
                break;
            default:
                break;
        }
    }

    private int setLoadingLogo(FileInputStream stream) {
        try {
            int result = dexMdmUtils.dexManager.setLoadingLogo(DeviceState.getContext(), stream);
            KpuLog.logInfo("BribeRexMDMUtils", "@setLoadingLogo - result : " + result, false);
            return result;
        } catch (NoSuchMethodError e) {
            KpuLog.logError("BribeRexMDMUtils", e.getMessage(), e);
            return -6;
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@setLoadingLogo - exception : "), "BribeRexMDMUtils");
            return -2000;
        }
    }

    /**
     * The shortcuts of the previous profile are removed first, so an apply replaces them.
     */
    private void applyAppShortcuts() {
        String key = "profileDexAppShortcuts";
        KPUConstants.OPERATION operation = operation(key, "addShortcut");
        if (operation == KPUConstants.OPERATION.IDLE) {
            refreshKeyReport(key);
            return;
        }
        if (operation != KPUConstants.OPERATION.APPLY && operation != KPUConstants.OPERATION.REVOKE) {
            return;
        }
        // Removal runs for both APPLY and REVOKE, and its results are ignored, so a shortcut that
        // is already gone does not fail the key.
        if (otherDexCustomProfile != null && otherDexCustomProfile.getDexAppShortcutList() != null) {
            for (DexAppShortcut shortcut : otherDexCustomProfile.getDexAppShortcutList()) {
                dexMdmUtils.removeShortcut(shortcut);
            }
        }
        if (operation == KPUConstants.OPERATION.REVOKE) {
            reportRevokeSuccess(key, null);
            return;
        }
        StringBuilder failures = new StringBuilder();
        int failedResult = 0;
        for (DexAppShortcut shortcut : dexCustomProfile.getDexAppShortcutList()) {
            int result = addShortcut(shortcut);
            if (result != 0) {
                // Only the last failing code is kept: if two shortcuts fail with -33 and then -6,
                // the key fails with lookupErrorCode(-6) while the detail names both packages; -6
                // is reported as a failure here, not as unsupported.
                failedResult = result;
                failures.append(resources.getString(R.string.package_error_report_message, shortcut.mPackageName, BribeRexMdmUtils.errorNames.get(result)));
            }
        }
        if (failures.length() == 0) {
            reportSuccess(key, null, "****");
        } else {
            reportFailure(key, BribeRexApplier.lookupErrorCode(failedResult), failures.toString(), "****");
        }
    }

    /**
     * The component is formed as for removeShortcut: without a class name, an empty class from API
     * 30 and the launcher activity below; a package without one gives -33.
     */
    private int addShortcut(DexAppShortcut shortcut) {
        // -33 remains the result whenever component returns null, so the device is not called for
        // that shortcut.
        int result = -33;
        try {
            KpuLog.logInfo("BribeRexMDMUtils", "@addShortcut -> " + shortcut.mPackageName + ", " + shortcut.mClassName, false);
            ComponentName component = component(shortcut.mPackageName, shortcut.mClassName);
            if (component != null) {
                result = dexMdmUtils.dexManager.addShortcut(shortcut.mPosX, shortcut.mPosY, component);
                KpuLog.logInfo("BribeRexMDMUtils", "@addShortcut result = " + result, false);
            }
        } catch (NoSuchMethodError e) {
            KpuLog.logError("BribeRexMDMUtils", e.getMessage(), e);
            result = -6;
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@addShortcut - exception : "), "BribeRexMDMUtils");
            result = -2000;
        }
        return result;
    }

    /**
     * TextUtils.isEmpty treats a null and an empty class name alike; on API 30 and up the package
     * alone is sent with an empty class.
     */
    private static ComponentName component(String packageName, String className) {
        if (packageName == null) {
            return null;
        }
        if (!TextUtils.isEmpty(className)) {
            return new ComponentName(packageName, className);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new ComponentName(packageName, "");
        }
        // getLaunchIntentForPackage returns null for a package that is not installed or has no
        // launcher entry, which ends as a null component.
        Intent launchIntent = DeviceState.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
        return launchIntent != null ? launchIntent.getComponent() : null;
    }

    private void applyUrlShortcuts() {
        String key = "profileDexUrlShortcuts";
        KPUConstants.OPERATION operation = operation(key, "addURLShortcut");
        if (operation == KPUConstants.OPERATION.IDLE) {
            refreshKeyReport(key);
            return;
        }
        if (operation != KPUConstants.OPERATION.APPLY && operation != KPUConstants.OPERATION.REVOKE) {
            return;
        }
        if (otherDexCustomProfile != null && otherDexCustomProfile.getDexUrlShortcutList() != null) {
            for (DexUrlShortcut shortcut : otherDexCustomProfile.getDexUrlShortcutList()) {
                dexMdmUtils.removeUrlShortcut(shortcut);
            }
        }
        if (operation == KPUConstants.OPERATION.REVOKE) {
            reportRevokeSuccess(key, null);
            return;
        }
        StringBuilder failures = new StringBuilder();
        int failedResult = 0;
        for (DexUrlShortcut shortcut : dexCustomProfile.getDexUrlShortcutList()) {
            // Each URL shortcut starts at -33; its component always comes from the package alone,
            // never from an explicit class.
            int result = -33;
            try {
                KpuLog.logInfo("BribeRexMDMUtils", "@addURLShortcut -> " + shortcut.mUrlPackageName, false);
                ComponentName component = component(shortcut.mUrlPackageName, null);
                if (component != null) {
                    result = dexMdmUtils.dexManager.addURLShortcut(shortcut.mPosX, shortcut.mPosY, shortcut.mUrl, shortcut.mUrlTitle, component);
                }
            } catch (NoSuchMethodError e) {
                KpuLog.logError("BribeRexMDMUtils", e.getMessage(), e);
                result = -6;
            } catch (Throwable e) {
                androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@addURLShortcut - exception : "), "BribeRexMDMUtils");
                result = -2000;
            }
            if (result != 0) {
                // As for app shortcuts, only the last failing code decides the reported code,
                // while every failing package is listed in the detail.
                failedResult = result;
                failures.append(resources.getString(R.string.package_error_report_message, shortcut.mUrlPackageName, BribeRexMdmUtils.errorNames.get(result)));
            }
        }
        if (failures.length() == 0) {
            reportSuccess(key, null, "****");
        } else {
            reportFailure(key, BribeRexApplier.lookupErrorCode(failedResult), failures.toString(), "****");
        }
    }

    /**
     * Checks the names of a package list as BribeRexApplier does for the disabled packages. Returns
     * the list, or null after reporting 31001 for invalid names.
     */
    private ArrayList<String> packageList(String key, String value) {
        ArrayList<String> packages = KnoxUtils.splitToArrayList(value);
        StringBuilder invalid = new StringBuilder();
        for (String packageName : packages) {
            if (!KnoxUtils.isValidPackageName(packageName)) {
                invalid.append(invalid.length() == 0 ? "" : ", ").append(packageName);
            }
        }
        if (invalid.length() == 0) {
            return packages;
        }
        // The detail joins the general invalid-name text with the list of bad names; the value is
        // the list's toString, for example "[com.a, bad name]".
        reportFailure(key, 31001, resources.getString(R.string.error_invalid_pkg_name)
                + resources.getString(R.string.error_invalid_pkg_name_list, invalid.toString()), packages.toString());
        return null;
    }

    /**
     * The listed apps open when DeX starts (foreground mode 7, which also reopens the last app). A
     * revoke leaves the list empty in another mode.
     */
    private void applyAutoLaunchAppList() {
        String key = "profileDexAutoLaunchAppList";
        switch (operation(key, "setForegroundModePackageList")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                ArrayList<String> packages = packageList(key, dexCustomProfile.getLaunchAppList());
                if (packages != null) {
                    // The value is reported in list form, for example "[com.a, com.b]", not as the
                    // profile's original string.
                    reportResult(key, dexMdmUtils.setForegroundModePackageList(7, packages), packages.toString());
                }
                break;
            }
            case REVOKE:
                // A revoke ignores both profiles' lists and always sends an empty list with mode
                // 8.
                reportRevokeResult(key, dexMdmUtils.setForegroundModePackageList(8, new ArrayList<>()));
                break;
            default:
                break;
        }
    }

    private void applyHideAppsInDrawer() {
        String key = "profileDexHideAppsInDrawer";
        switch (operation(key, "setAppsHiddenInDrawer")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                ArrayList<String> packages = packageList(key, dexCustomProfile.getHideAppsInDrawer());
                if (packages != null) {
                    reportResult(key, setAppsHiddenInDrawer(packages), packages.toString());
                }
                break;
            }
            case REVOKE:
                reportRevokeResult(key, setAppsHiddenInDrawer(new ArrayList<>()));
                break;
            default:
                break;
        }
    }

    private int setAppsHiddenInDrawer(List<String> packages) {
        try {
            KpuLog.logInfo("BribeRexMDMUtils", "@setAppsHiddenInDrawer - " + packages, false);
            return dexMdmUtils.dexManager.setAppsHiddenInDrawer(packages);
        } catch (NoSuchMethodError e) {
            KpuLog.logError("BribeRexMDMUtils", e.getMessage(), e);
            return -6;
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@setAppsHiddenInDrawer - exception : "), "BribeRexMDMUtils");
            return -2000;
        }
    }

    /**
     * Skip welcome screen and mouse cursor are written together into the DeX service settings; a
     * value being revoked is written unset.
     */
    private void applyDesktopServiceSettings() {
        String welcomeKey = "profileDexSkipWelcome";
        String cursorKey = "profileDexMouseCursor";
        KPUConstants.OPERATION welcome = operation(welcomeKey, "setDesktopServiceSettings");
        KPUConstants.OPERATION cursor = operation(cursorKey, "setDesktopServiceSettings");
        boolean applyWelcome = welcome == KPUConstants.OPERATION.APPLY;
        boolean applyCursor = cursor == KPUConstants.OPERATION.APPLY;
        if (applyWelcome || applyCursor) {
            // When only one key is APPLY, the other keeps the profile's stored API value, possibly
            // null; for example skip welcome APPLY with cursor IDLE sends the new skip-welcome
            // value and whatever getAPIValue holds for the cursor key.
            Boolean skipWelcome = applyWelcome ? dexCustomProfile.getSkipWelcomeScreen() : (Boolean) dexCustomProfile.getAPIValue(welcomeKey);
            Boolean mouseCursor = applyCursor ? dexCustomProfile.isEnableMouseCursor() : (Boolean) dexCustomProfile.getAPIValue(cursorKey);
            dexMdmUtils.setDesktopServiceSettings(skipWelcome, mouseCursor, false);
        } else if (welcome == KPUConstants.OPERATION.REVOKE || cursor == KPUConstants.OPERATION.REVOKE) {
            dexMdmUtils.setDesktopServiceSettings(null, null, true);
        }
        // setDesktopServiceSettings returns nothing checked here, so each key is reported from its
        // operation alone.
        reportSetting(welcomeKey, welcome, dexCustomProfile != null ? dexCustomProfile.getSkipWelcomeScreen() : null);
        reportSetting(cursorKey, cursor, dexCustomProfile != null ? dexCustomProfile.isEnableMouseCursor() : null);
    }

    /**
     * Used for settings calls whose result is not checked: APPLY always reports success with the
     * given value.
     */
    private void reportSetting(String key, KPUConstants.OPERATION operation, Object value) {
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY:
                reportSuccess(key, null, value);
                break;
            case REVOKE:
                reportRevokeSuccess(key, null);
                break;
            default:
                break;
        }
    }

    private void applyPanelButtons() {
        String key = "profileDexPanelButtons";
        KPUConstants.OPERATION operation = operation(key, "setDesktopCommunitySettings");
        if (operation == KPUConstants.OPERATION.APPLY) {
            dexMdmUtils.setDesktopCommunitySettings(dexCustomProfile.getDisableDexPanelButtons());
        } else if (operation == KPUConstants.OPERATION.REVOKE) {
            dexMdmUtils.setDesktopCommunitySettings(null);
        }
        // A button list of A and B is reported as "A, B"; a missing profile or list reports null.
        reportSetting(key, operation, dexCustomProfile != null && dexCustomProfile.getDisableDexPanelButtons() != null
                ? TextUtils.join(", ", dexCustomProfile.getDisableDexPanelButtons()) : null);
    }

    private void applyFileCopy() {
        String key = "profileDexFileCopy";
        switch (operation(key, "setFileCopyTransfer")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                DexFileCopy fileCopy = dexCustomProfile.getFileCopy();
                // PC to DeX comes first, then DeX to PC; a revoke sends true for both directions.
                reportResult(key, dexMdmUtils.setFileCopyTransfer(fileCopy.getFileCopyPCtoDex(), fileCopy.getFileCopyDextoPC()), "****");
                break;
            }
            case REVOKE:
                reportRevokeResult(key, dexMdmUtils.setFileCopyTransfer(true, true));
                break;
            default:
                break;
        }
    }

    /**
     * Below API level 32 the items are reported as "Policy Not supported", which
     * BribeRexApplier.isApplyRequired looks for to send them again on a later level.
     */
    private void applySettingsConfigItems() {
        String key = "profileDexSettingsConfigItems";
        switch (operation(key, "setDexSettingsConfigItems")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY:
                if (EnterpriseDeviceManager.getAPILevel() < 32) {
                    // The device is not called; the key is reported with code 0 and the flag 1.
                    putKeyReport(key, "Policy Not supported", 0, null, 1);
                    break;
                }
                // The previous profile's items go along with the new ones; a revoke passes null
                // items and true.
                reportResult(key, dexMdmUtils.setDexSettingsConfigItems(dexCustomProfile.getDexSettingsConfigItems(),
                        otherDexCustomProfile != null ? otherDexCustomProfile.getDexSettingsConfigItems() : null, false), "****");
                break;
            case REVOKE:
                reportRevokeResult(key, dexMdmUtils.setDexSettingsConfigItems(null,
                        otherDexCustomProfile != null ? otherDexCustomProfile.getDexSettingsConfigItems() : null, true));
                break;
            default:
                break;
        }
    }

    /**
     * A revoke deletes the setting. Once done on a device where BribeRexApplier forces that revoke,
     * the revert is recorded so that it is not forced again.
     */
    private void applyStabilizerMode() {
        String key = "ProfileDeXSettingsStabilizerMode";
        switch (operation(key, "setDexStabilizerMode")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                boolean enabled = dexCustomProfile.getStabilizerMode();
                reportResult(key, BribeRexMdmUtils.setDexStabilizerMode(enabled, false), enabled);
                break;
            }
            case REVOKE: {
                int result = BribeRexMdmUtils.setDexStabilizerMode(false, true);
                // The flag is written only after a successful revoke on a device with a restricted
                // sales code at API level 36 or higher.
                if (result == 0 && KnoxUtils.hasRestrictedSalesCode() && KnoxUtils.isApiLevelAtLeast(36)) {
                    // Device-protected storage keeps the flag readable before the user first
                    // unlocks the device.
                    SharedPreferences.Editor edit = DeviceState.getContext().createDeviceProtectedStorageContext()
                            .getSharedPreferences("DEX_STABILIZER_MODE_REVERT", Context.MODE_PRIVATE).edit();
                    edit.putBoolean("DEX_STABILIZER_MODE_REVERT", true);
                    // apply() writes the preference in the background, so the revoke result is
                    // reported without waiting for the write.
                    edit.apply();
                }
                reportRevokeResult(key, result);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The DeX service keeps no default for the limit, so a revoke leaves the last value.
     */
    private void applyOpenAppsLimit() {
        String key = "profileDeXOpenLimitNumber";
        switch (operation(key, "setDexOpenAppLimit")) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                String limit = dexCustomProfile.getOpenAppsLimitNumber();
                // The limit goes to the device as the profile's string, with no parsing or range
                // check here.
                reportResult(key, BribeRexMdmUtils.setDexOpenAppLimit(limit), limit);
                break;
            }
            case REVOKE:
                reportRevokeSuccess(key, null);
                break;
            default:
                break;
        }
    }
}
