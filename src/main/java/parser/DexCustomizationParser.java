/*
 * Turns a managed-configuration Bundle into a DexCustomizationProfile. It walks the Bundle's
 * top-level keys and routes each one to a profile setter. Nested bundles and bundle arrays go to
 * private helpers, which build the wallpaper, loading logo, file-copy flags, settings items, URL
 * shortcuts and app shortcuts. Every key loop first asks
 * ManagedConfigParser.getInstance().hasError() and stops once it reports an error. Keys a loop
 * does not recognise are passed to addUnknownKeyError(). Numeric settings arrive as strings and
 * are parsed with a fallback default. A helper given a null bundle returns null, and that null is
 * stored in the profile.
 */
package parser;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.dex.DexAppShortcut;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexCustomizationProfile;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexFileCopy;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexLoadingLogo;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexSettingsConfigItem;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexUrlShortcut;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexWallpaper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.kpu.util.KpuLog;
import app.policy.parser.ManagedConfigParser;

/**
 * Declared abstract and holding only static members, so it is used through its static entry point
 * rather than through instances.
 */
public abstract class DexCustomizationParser {
    private static final String TAG = "DexCustomizationParser";

    /**
     * Returns null for a null bundle. Otherwise it returns a profile holding every key handled
     * before an error was flagged, so the caller can get a partly filled profile and must check
     * the error state itself. Keys are visited in the Bundle's key-set order, which this code does
     * not control, so the keys applied before an error stops the loop can differ between runs.
     */
    public static DexCustomizationProfile extractDexCustomProfile(Bundle bundle) {
        String logMsg;

        KpuLog.logInfo(TAG, "@extractDexCustomProfileBundle", false);
        if (bundle == null) {
            KpuLog.logInfo(TAG, "@extractDexCustomProfileBundle - null bundle!", false);
            return null;
        }

        DexCustomizationProfile dexCustomizationProfile = new DexCustomizationProfile();
        boolean isHDMIAutoStart;
        Set<String> keySet = bundle.keySet();
        for (String str : keySet) {
            // Any key or helper can record an error in the shared parser state; once one exists,
            // no further keys are applied.
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            logMsg = "@extractDexCustomProfileBundle - parsing key : " + str;
            KpuLog.logInfo(TAG, logMsg, false);
            switch (str) {
                // profileDexCustomization keys
                case "profileDexHomeAlignment":
                    // Defaults to 0 when the value is missing or empty. "3" becomes 3. A
                    // non-numeric value such as "left" also leaves 0, and the key is reported
                    // through addUnknownKeyError.
                    int homeAlignment = 0;
                    String alignment = bundle.getString(str);
                    if (!TextUtils.isEmpty(alignment)) {
                        try {
                            homeAlignment = Integer.valueOf(alignment).intValue();
                        } catch (NumberFormatException e) {
                            KpuLog.logError(TAG, "Exception thrown - " + e.getMessage());
                            ManagedConfigParser.getInstance().addUnknownKeyError(str);
                        }
                    }
                    dexCustomizationProfile.setHomeAlignment(homeAlignment);
                    break;
                case "profileDexSettingsConfigItems":
                    // getParcelableArray yields null when the key holds no array. The helper can
                    // itself return null, when an element is null or lacks a mandatory key, and
                    // that null is stored as it is.
                    Parcelable[] configItemBundles = bundle.getParcelableArray(str);
                    if (configItemBundles != null) {
                        Set<DexSettingsConfigItem> extractDexSettingsConfigItemArray =
                                extractDexSettingsConfigItemArray(configItemBundles);
                        dexCustomizationProfile.setDexSettingsConfigItems(extractDexSettingsConfigItemArray);
                        break;
                    } else {
                        KpuLog.logInfo(TAG, "DEX_PROFILE_CONFIG_ITEMS_BUNDLE_ARR_KEY -> null", false);
                        break;
                    }
                case "profileDexWallpaper":
                    // getBundle yields null when the value is not a Bundle; extractDexWallpaper
                    // then returns null and the profile's wallpaper is set to null.
                    DexWallpaper wallpaper = extractDexWallpaper(bundle.getBundle(str));
                    dexCustomizationProfile.setWallpaper(wallpaper);
                    break;
                case "profileDexAllowTimeout":
                    // getBoolean returns false when the key holds no boolean, so a mistyped value
                    // reads as false here and in the other boolean keys.
                    dexCustomizationProfile.setAllowScreenTimeoutChange(bundle.getBoolean(str));
                    break;
                case "profileDexPanelButtons":
                    // Only a non-empty array is applied; a null or zero-length array leaves the
                    // profile's existing value untouched.
                    String[] stringArray = bundle.getStringArray(str);
                    if (stringArray != null && stringArray.length > 0) {
                        dexCustomizationProfile.setDisableDexPanelButtons(stringArray);
                        break;
                    }
                    break;
                case "profileDexSetTimeout":
                    // getInt returns 0 when the value is missing or not an int, so a string such
                    // as "30" gives a timeout of 0.
                    dexCustomizationProfile.setScreenTimeout(bundle.getInt(str));
                    break;
                case "profileDexSkipWelcome":
                    dexCustomizationProfile.setSkipWelcomeScreen(bundle.getBoolean(str));
                    break;
                case "profileDexLoadingLogo":
                    DexLoadingLogo extractDexLoadingLogo = extractDexLoadingLogo(bundle.getBundle(str));
                    dexCustomizationProfile.setLoadingLogo(extractDexLoadingLogo);
                    break;
                case "ProfileDeXSettingsStabilizerMode":
                    logMsg = "@extractDexCustomProfileBundle -DEX_PROFILE_STABILIZER_MODE_KEY" + bundle.getBoolean(str);
                    KpuLog.logInfo(TAG, logMsg, false);
                    dexCustomizationProfile.setStabilizerMode(bundle.getBoolean(str));
                    break;
                case "profileDexHdmiAutoStart":
                    isHDMIAutoStart = bundle.getBoolean(str);
                    dexCustomizationProfile.setHDMIAutoStart(isHDMIAutoStart);
                    break;
                case "profileDeXOpenLimitNumber":
                    // Stored as the raw string without parsing, unlike the home alignment, so any
                    // validation is left to the profile or its consumer.
                    dexCustomizationProfile.setOpenAppsLimitNumber(bundle.getString(str));
                    break;
                case "profileDexMouseCursor":
                    dexCustomizationProfile.setEnableMouseCursor(bundle.getBoolean(str));
                    break;
                case "profileDexFileCopy":
                    DexFileCopy extractDexFileCopy = extractDexFileCopy(bundle.getBundle(str));
                    dexCustomizationProfile.setFileCopy(extractDexFileCopy);
                    break;
                case "profileDexUrlShortcuts":
                    // A null or empty array skips the setter. A non-empty array whose entries all
                    // fail validation still calls it, with the null that the helper returns.
                    Parcelable[] urls = bundle.getParcelableArray(str);
                    if (urls != null && urls.length > 0) {
                        List<DexUrlShortcut> extractDexURLShortcuts = extractDexURLShortcuts(urls);
                        dexCustomizationProfile.setDexUrlShortcutList(extractDexURLShortcuts);
                        break;
                    } else {
                        KpuLog.logInfo(TAG, "@extractDexCustomProfileBundle - empty url shortcuts", false);
                        break;
                    }
                case "profileDexSkipOverscan":
                    dexCustomizationProfile.setSkipOverscan(bundle.getBoolean(str));
                    break;
                case "profileDexAppShortcuts":
                    // Same handling as URL shortcuts: an empty array is only logged, and the
                    // helper may return null if no entry has a package name.
                    Parcelable[] appShortcuts = bundle.getParcelableArray(str);
                    if (appShortcuts != null && appShortcuts.length > 0) {
                        List<DexAppShortcut> extractDexAppShortcuts = extractDexAppShortcuts(appShortcuts);
                        dexCustomizationProfile.setDexAppShortcutList(extractDexAppShortcuts);
                        break;
                    } else {
                        KpuLog.logInfo(TAG, "@extractDexCustomProfileBundle - empty app shortcuts", false);
                        break;
                    }
                case "profileDexAutoLaunchAppList":
                    // The value is passed through as one unparsed string; any splitting into
                    // individual apps happens elsewhere.
                    String openList = bundle.getString(str);
                    dexCustomizationProfile.setLaunchAppList(openList);
                    break;
                case "profileDexHideAppsInDrawer":
                    String hideList = bundle.getString(str);
                    dexCustomizationProfile.setHideAppsInDrawer(hideList);
                    break;
                default:
                    // Any top-level key not listed above is reported rather than ignored.
                    ManagedConfigParser.getInstance().addUnknownKeyError(str);
                    break;
            }
        }
        return dexCustomizationProfile;
    }

    /**
     * Builds one DexSettingsConfigItem per element bundle and returns them as a HashSet, so items
     * equal under the item's equals/hashCode collapse into one. Returns null, discarding items
     * already collected, when an element is null or misses a mandatory key. Stops early and
     * returns what it has once an error is flagged.
     */
    private static Set<DexSettingsConfigItem> extractDexSettingsConfigItemArray(Parcelable[] parcelableArray) {
        Set<DexSettingsConfigItem> set = new HashSet<>();
        KpuLog.logInfo(TAG, "@extractDexSettingsConfigItemArray", false);
        for (Parcelable parcelable : parcelableArray) {
            // Check for error here.
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            // The cast assumes each element is a Bundle; only a null element is handled here.
            Bundle b = (Bundle) parcelable;
            if (b == null) {
                KpuLog.logInfo(TAG, "extractDexSettingsConfigItemArray - null bundle!", false);
                // a null entry rejects the whole list
                return null;
            } else {
                DexSettingsConfigItem.Builder dexSettingsItemBuilder = new DexSettingsConfigItem.Builder();
                Set<String> keySet = b.keySet();
                //check for mandatory key
                Set<String> missingMandatoryKey = new HashSet<>();
                // The mandatory-key rule lives in ManagedConfigParser. A missing key rejects the
                // whole list, not just this item.
                if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keySet, missingMandatoryKey)) {
                    return null;
                }

                // process the key
                try {
                    for (String key : keySet) {
                        // Check for error here.
                        if (ManagedConfigParser.getInstance().hasError()) {
                            // We got error, so no further processing
                            break;
                        }
                        String logMsg = "@extractDexSettingsConfigItemArray - parsing key : " + key;
                        KpuLog.logInfo(TAG, logMsg, false);

                        switch (key) {
                            case "profileDexSettingsConfigName":
                                dexSettingsItemBuilder.setName(b.getString(key));
                                break;
                            case "profileDexSettingsConfigOnoff":
                                // An unrecognised or missing value, such as "maybe" or null,
                                // leaves the type as NA instead of failing the item and records no
                                // error. valueOf is case-sensitive, so the string must match a
                                // constant name exactly.
                                DexSettingsConfigItem.CONFIG_TYPE type = DexSettingsConfigItem.CONFIG_TYPE.NA;
                                try {
                                    type = DexSettingsConfigItem.CONFIG_TYPE.valueOf(b.getString(key));
                                } catch (IllegalArgumentException | NullPointerException e) {
                                    KpuLog.logError(TAG, "Exception thrown - " + e.getMessage());
                                    e.printStackTrace();
                                }

                                dexSettingsItemBuilder.setConfigType(type);
                                break;
                            case "profileDexSettingsConfigValue":
                                dexSettingsItemBuilder.setValue(b.getString(key));
                                break;
                            case "profileDexSettingsConfigModify":
                                // Boolean flags read false when absent or mistyped, because
                                // getBoolean supplies that default.
                                dexSettingsItemBuilder.setModify(b.getBoolean(key));
                                break;
                            case "profileDexSettingsConfigHide":
                                dexSettingsItemBuilder.setHide(b.getBoolean(key));
                                break;
                            default:
                                // add to local parser
                                ManagedConfigParser.getInstance().addUnknownKeyError(key);
                                break;
                        }
                    }

                    // Items without a name are left out of the set silently, with no error
                    // recorded.
                    DexSettingsConfigItem item = dexSettingsItemBuilder.build();
                    if (!TextUtils.isEmpty(item.mName)) {
                        set.add(item);
                    }
                } catch (Exception e) {
                    String logMsg = "@extractDexSettingsConfigItemArray - exception " + e.getMessage();
                    KpuLog.logInfo(TAG, logMsg, false);
                    e.printStackTrace();
                }
            }
        }
        return set;
    }

    /**
     * Returns null for a null bundle. Otherwise it returns a DexWallpaper filled from the three
     * recognised keys; fields whose keys are absent keep DexWallpaper's own defaults.
     */
    private static DexWallpaper extractDexWallpaper(Bundle bundle) {
        KpuLog.logInfo(TAG, "@extractDexWallpaper", false);
        DexWallpaper dexWallpaper = null;
        if (bundle != null) {
            dexWallpaper = new DexWallpaper();
            Set<String> keySet = bundle.keySet();
            // process the key
            for (String key : keySet) {
                // Check for error here.
                if (ManagedConfigParser.getInstance().hasError()) {
                    break;
                }
                int keyIndex = -1;
                // Dispatches on the key's hash, then confirms with equals. A different key sharing
                // one of these hashes keeps keyIndex at -1 and falls to the default branch as
                // unknown.
                switch (key.hashCode()) {
                    case -647612791:
                        if (key.equals("profileDexWallpaperWhich")) {
                            keyIndex = 0;
                            break;
                        }
                        break;
                    case 1291159855:
                        if (key.equals("profileDexWallpaperSource")) {
                            keyIndex = 1;
                            break;
                        }
                        break;
                    case 1641104830:
                        if (key.equals("profileDexWallpaperData")) {
                            keyIndex = 2;
                            break;
                        }
                        break;
                }
                switch (keyIndex) {
                    case 0:
                        // Defaults to 11 when the value is missing or empty. "5" gives 5. A
                        // non-numeric value such as "abc" keeps 11 and reports the key.
                        int wallpaperWhich = 11;
                        String wallpaper = bundle.getString("profileDexWallpaperWhich");
                        if (!TextUtils.isEmpty(bundle.getString(key))) {
                            try {
                                wallpaperWhich = Integer.valueOf(wallpaper).intValue();
                            } catch (NumberFormatException e) {
                                KpuLog.logError(TAG, "Exception thrown - " + e.getMessage());
                                ManagedConfigParser.getInstance().addUnknownKeyError(key);
                            }
                        }
                        dexWallpaper.setWallpaperWhich(wallpaperWhich);
                        break;
                    case 1:
                        String sourceText = bundle.getString("profileDexWallpaperSource");
                        // Defaults to 0 when missing or empty; a non-numeric value keeps 0 and
                        // reports the key, mirroring the case above.
                        int wallpaperSource = 0;
                        if (!TextUtils.isEmpty(bundle.getString(key))) {
                            try {
                                wallpaperSource = Integer.valueOf(sourceText).intValue();
                            } catch (NumberFormatException e) {
                                KpuLog.logError(TAG, "Exception thrown - " + e.getMessage());
                                ManagedConfigParser.getInstance().addUnknownKeyError(key);
                            }
                        }
                        dexWallpaper.setWallpaperSource(wallpaperSource);
                        break;
                    case 2:
                        // The data string is stored without checks, and may be null if the key
                        // holds a non-string value.
                        dexWallpaper.setWallpaperData(bundle.getString("profileDexWallpaperData"));
                        break;
                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;
                }
            }
            // Logged after the loop, so it shows the final values including defaults for keys that
            // were not present.
            KpuLog.logInfo(TAG, "@extractDexWallpaper" + " wallpaperSource: " + dexWallpaper.getWallpaperSource() + " wallpaperData:" + dexWallpaper.getWallpaperData(), false);

        } else {
            KpuLog.logInfo(TAG, "@extractDexWallpaper- null bundle", false);
        }
        return dexWallpaper;
    }


    /**
     * Same pattern as the wallpaper helper: null in gives null out, and known keys set fields. A
     * non-numeric source falls back to 0 and is reported as an unknown key.
     */
    private static DexLoadingLogo extractDexLoadingLogo(Bundle bundle) {
        KpuLog.logInfo(TAG, "@extractDexLoadingLogo", false);
        DexLoadingLogo dexLoadingLogo = null;
        if (bundle != null) {
            dexLoadingLogo = new DexLoadingLogo();
            Set<String> keySet = bundle.keySet();
            // process the key
            for (String key : keySet) {
                // Check for error here.
                if (ManagedConfigParser.getInstance().hasError()) {
                    break;
                }
                switch (key) {
                    case "profileDexLoadingLogoSource":
                        String logoSourceText = bundle.getString("profileDexLoadingLogoSource");
                        // "2" gives a source of 2; an empty string or "x" leaves 0, and only "x"
                        // is reported.
                        int loadingLogo = 0;
                        if (!TextUtils.isEmpty(bundle.getString(key))) {
                            try {
                                loadingLogo = Integer.valueOf(logoSourceText).intValue();
                            } catch (NumberFormatException e) {
                                KpuLog.logError(TAG, "Exception thrown - " + e.getMessage());
                                ManagedConfigParser.getInstance().addUnknownKeyError(key);
                            }
                        }
                        dexLoadingLogo.setLogoSource(loadingLogo);
                        break;
                    case "profileDexLoadingLogoData":
                        dexLoadingLogo.setLogoData(bundle.getString("profileDexLoadingLogoData"));
                        break;
                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;
                }
            }
            KpuLog.logInfo(TAG, "@extractDexLoadingLogo" + " logoSource: " + dexLoadingLogo.getLogoSource() + " logoData:" + dexLoadingLogo.getLogoData(), false);

        } else {
            KpuLog.logInfo(TAG, "@extractDexLoadingLogo- null bundle", false);
        }
        return dexLoadingLogo;
    }

    /**
     * Each copy direction is set only when its key is present. A present but non-boolean value
     * reads as false through getBoolean, and an absent key leaves DexFileCopy's default.
     */
    private static DexFileCopy extractDexFileCopy(Bundle bundle) {
        KpuLog.logInfo(TAG, "@extractDexFileCopy", false);
        DexFileCopy dexFileCopy = null;
        if (bundle != null) {
            dexFileCopy = new DexFileCopy();
            Set<String> keySet = bundle.keySet();
            // process the key
            for (String key : keySet) {
                // Check for error here.
                if(ManagedConfigParser.getInstance().hasError()){
                    break;
                }
                switch (key) {
                    case "doDexAllowDextoPCCopy":
                        dexFileCopy.setFileCopyDextoPC(bundle.getBoolean(key));
                        break;
                    case "doDexAllowPCtoDexCopy":
                        dexFileCopy.setFileCopyPCtoDex(bundle.getBoolean(key));
                        break;
                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;
                }
            }
            KpuLog.logInfo(TAG, "@extractDexFileCopy" + " PCtoDex: " + dexFileCopy.getFileCopyPCtoDex() + " DextoPC:" + dexFileCopy.getFileCopyDextoPC(), false);

        } else {
            KpuLog.logInfo(TAG, "@extractDexFileCopy - null bundle", false);
        }
        return dexFileCopy;
    }

    /**
     * Returns null rather than an empty list when no entry yields a shortcut. An entry is used
     * only when every key it holds is one of the five supported keys; supported keys it lacks read
     * as null or 0 through the Bundle getters. If any key is unsupported, the whole entry is
     * skipped and each unsupported key is reported: {profileDexUrl, color} adds nothing and
     * reports color.
     */
    private static List<DexUrlShortcut> extractDexURLShortcuts(Parcelable[] parcelableArray) {
        KpuLog.logInfo(TAG, "@extractDexURLShortcuts", false);
        List<DexUrlShortcut> list = null;
        for (int i = 0; i < parcelableArray.length && !ManagedConfigParser.getInstance().hasError(); i++) {
            String logMsg = "@extractDexURLShortcuts - shortcut #" + i;
            KpuLog.logInfo(TAG, logMsg, false);
            Bundle b = (Bundle) parcelableArray[i];
            Set<String> keySet = b.keySet();
            String[] supportedDexURLShortcutKeysRnS = {"profileDexUrl",
                    "profileDexUrlTitle", "profileDexUrlPosX",
                    "profileDexUrlPosY", "profileDexUrlBrowser"};

            // containsAll checks that the entry's keys are a subset of the supported ones, so an
            // empty entry passes and is then dropped for having no URL.
            if (Arrays.asList(supportedDexURLShortcutKeysRnS).containsAll(keySet)) {
                String url = b.getString("profileDexUrl");
                String urlTitle = b.getString("profileDexUrlTitle");
                int urlPosX = b.getInt("profileDexUrlPosX");
                int urlPosY = b.getInt("profileDexUrlPosY");
                String browser = b.getString("profileDexUrlBrowser");
                // A missing or empty browser falls back to a fixed default browser package name.
                if (TextUtils.isEmpty(browser)) {
                    browser = "com.sec.android.app.sbrowser";
                }

                // An entry without a URL is dropped silently, with no error recorded; a missing
                // title is passed on as null.
                if (!TextUtils.isEmpty(url)) {
                    DexUrlShortcut.Builder dexUrlSHortcutBuilder = new DexUrlShortcut.Builder();
                    String logMsgURL = "@extractDexURLShortcuts - url = " + url;
                    KpuLog.logInfo(TAG, logMsgURL, false);
                    dexUrlSHortcutBuilder.url(url, urlTitle).position(urlPosX,
                            urlPosY).packageName(browser);
                    // The list is created lazily, on the first valid shortcut, which is why the
                    // method can return null.
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(dexUrlSHortcutBuilder.build());
                }
            } else {
                // Handle unknown key
                for (String key : keySet) {
                    switch (key) {
                        case "profileDexUrl":
                        case "profileDexUrlTitle":
                        case "profileDexUrlPosX":
                        case "profileDexUrlPosY":
                        case "profileDexUrlBrowser":
                            break;
                        default:
                            ManagedConfigParser.getInstance().addUnknownKeyError(key);
                            break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * Mirrors the URL-shortcut helper with four keys. An entry is used only when all its keys are
     * supported and the package name is non-empty. The class name may be null and positions
     * default to 0. Returns null when no entry qualifies.
     */
    private static List<DexAppShortcut> extractDexAppShortcuts(Parcelable[] parcelableArray) {
        KpuLog.logInfo(TAG, "@extractDexAppShortcuts", false);
        List<DexAppShortcut> list = null;
        for (int i = 0; i < parcelableArray.length && !ManagedConfigParser.getInstance().hasError(); i++) {
            String logMsg = "@extractDexAppShortcuts - shortcut #" + i;
            KpuLog.logInfo(TAG, logMsg, false);
            Bundle b = (Bundle) parcelableArray[i];
            Set<String> keySet = b.keySet();
            String[] supportedDexAppShortcutKeys = {"profileDexAppShortCutPackageName", "profileDexAppShortCutClassName",
                    "profileDexAppShortCutPosX", "profileDexAppShortCutPosY"};
            if (Arrays.asList(supportedDexAppShortcutKeys).containsAll(keySet)) {
                String packageName = b.getString("profileDexAppShortCutPackageName");
                String className = b.getString("profileDexAppShortCutClassName");
                int shortCutCurrentPositionX = b.getInt("profileDexAppShortCutPosX");
                int shortCutCurrentPositionY = b.getInt("profileDexAppShortCutPosY");
                if (!TextUtils.isEmpty(packageName)) {
                    String logMsgPackage = "@extractDexAppShortcuts - Package" + packageName;
                    KpuLog.logInfo(TAG, logMsgPackage, false);
                    DexAppShortcut.Builder dexAppShortcutBuilder = new DexAppShortcut.Builder();
                    // The package and class names are handed to the builder as they are; an entry
                    // carrying only a package name still produces a shortcut.
                    dexAppShortcutBuilder.componentName(packageName, className).position(shortCutCurrentPositionX, shortCutCurrentPositionY);
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(dexAppShortcutBuilder.build());
                }
            } else {
                // Reached only when some key is outside the supported four; the entry is discarded
                // and each foreign key reported.
                for (String key : keySet) {
                    switch (key) {
                        case "profileDexAppShortCutPackageName":
                        case "profileDexAppShortCutClassName":
                        case "profileDexAppShortCutPosX":
                        case "profileDexAppShortCutPosY":
                            break;
                        default:
                            ManagedConfigParser.getInstance().addUnknownKeyError(key);
                            break;
                    }
                }
            }
        }
        return list;
    }
}
