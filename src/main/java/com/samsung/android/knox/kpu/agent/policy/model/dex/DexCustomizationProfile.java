/*
 * Holds a DeX customization profile: display, timeout, wallpaper, logo, shortcut, app-list and
 * settings-item options, each kept boxed or as a reference so that an unset value stays null. The
 * typed getters replace null with a default: 30 for the timeout, 0 for the alignment, true for
 * allowing timeout change, and false for the other booleans. getAPIValue returns the raw fields by
 * key, null included. maskFields rewrites string and shortcut content in place and forwards to the
 * wallpaper and loading logo, leaving numbers and flags unchanged. BribeRex holds one of these and
 * calls its maskFields from its own.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dex;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.List;
import java.util.Set;

public class DexCustomizationProfile implements IPolicyModel, Maskable {

    private String mProfileName = "Dex Profile";
    private Integer mHomeAlignment;
    private Boolean mAllowScreenTimeoutChange;
    private Integer mScreenTimeout;
    private String[] mDisableDexPanelButtons;
    private DexWallpaper mWallpaper;
    private Boolean mSkipWelcomeScreen;
    private DexLoadingLogo mLoadingLogo;
    private Boolean mDexStabilizerMode;
    private Boolean mHDMIAutoStart;
    /**
     * The open-apps limit is kept as a String and returned unparsed under
     * DEX_CONFIG_OPEN_APPS_LIMIT.
     */
    private String mDexOpenApps;
    private Boolean mEnableMouseCursor;
    private DexFileCopy mFileCopy;
    /**
     * maskFields writes into this list and the app-shortcut list with List.set. An unmodifiable
     * list would throw UnsupportedOperationException there, so both lists must allow set.
     */
    private List<DexUrlShortcut> mDexUrlShortcutList;
    private Boolean mSkipOverscan;
    private List<DexAppShortcut> mDexAppShortcutList;
    private String mHideAppsInDrawer;
    private String mLaunchAppList;
    /**
     * Which items count as duplicates in this Set depends on DexSettingsConfigItem's equals and
     * hashCode.
     */
    private Set<DexSettingsConfigItem> mDexSettingsConfigItems;
    private Boolean mIsPolicyEnabled;
    public static final String DEX_PROFILE_HOME_ALIGNMENT_KEY = "profileDexHomeAlignment";
    public static final String DEX_PROFILE_ALLOW_SCREEN_TIMEOUT_KEY = "profileDexAllowTimeout";
    public static final String DEX_PROFILE_SCREEN_TIMEOUT_KEY = "profileDexSetTimeout";
    public static final String DEX_DISABLE_PANEL_BUTTON_KEY = "profileDexPanelButtons";
    public static final String DEX_PROFILE_WALLPAPER_KEY = "profileDexWallpaper";
    public static final String DEX_PROFILE_SKIP_SETUPWIZARD_KEY = "profileDexSkipWelcome";
    public static final String DEX_PROFILE_LOADING_LOGO_KEY = "profileDexLoadingLogo";
    /**
     * getAPIValue matches keys case-sensitively, so the exact capitalization of this key and of
     * DEX_CONFIG_OPEN_APPS_LIMIT must be kept.
     */
    public static final String DEX_PROFILE_STABILIZER_MODE_KEY = "ProfileDeXSettingsStabilizerMode";
    public static final String DEX_ALLOW_HDMI_AUTO_START_KEY = "profileDexHdmiAutoStart";
    public static final String DEX_CONFIG_OPEN_APPS_LIMIT = "profileDeXOpenLimitNumber";
    public static final String DEX_PROFILE_ENABLE_MOUSE_CURSOR_KEY = "profileDexMouseCursor";
    public static final String DEX_PROFILE_FILE_COPY_KEY = "profileDexFileCopy";
    public static final String DEX_PROFILE_URLSHORTCUT_BUNDLE_KEY = "profileDexUrlShortcut";
    public static final String DEX_PROFILE_URLSHORTCUT_BUNDLE_ARR_KEY = "profileDexUrlShortcuts";
    public static final String DEX_PROFILE_SKIP_OVERSCAN_KEY = "profileDexSkipOverscan";
    public static final String DEX_PROFILE_APPSHORTCUT_BUNDLE_KEY = "profileDexAppShortcut";
    public static final String DEX_PROFILE_APPSHORTCUT_BUNDLE_ARR_KEY = "profileDexAppShortcuts";
    public static final String DEX_PROFILE_LAUNCH_APP_LIST_KEY = "profileDexAutoLaunchAppList";
    public static final String DEX_PROFILE_HIDE_APPS_DRAWER_KEY = "profileDexHideAppsInDrawer";
    public static final String DEX_PROFILE_CONFIG_ITEMS_BUNDLE_ARR_KEY = "profileDexSettingsConfigItems";
    public static final String DEX_PROFILE_CONFIG_NAME = "profileDexSettingsConfigName";
    public static final String DEX_PROFILE_CONFIG_TYPE = "profileDexSettingsConfigOnoff";
    public static final String DEX_PROFILE_CONFIG_VALUE = "profileDexSettingsConfigValue";
    public static final String DEX_PROFILE_CONFIG_MODIFY = "profileDexSettingsConfigModify";
    public static final String DEX_PROFILE_CONFIG_HIDE = "profileDexSettingsConfigHide";
    public enum DEX_PANEL_ITEM {
        Exit,
        Labs,
        Context
    }

    public Set<DexSettingsConfigItem> getDexSettingsConfigItems() {
        return mDexSettingsConfigItems;
    }

    public void setDexSettingsConfigItems(Set<DexSettingsConfigItem> dexSettingsConfigItems) {
        this.mDexSettingsConfigItems = dexSettingsConfigItems;
    }


    public Integer getScreenTimeout() {
        // An unset timeout reads as 30, while getAPIValue(DEX_PROFILE_SCREEN_TIMEOUT_KEY) still
        // returns null in that case.
        return (mScreenTimeout != null) ? mScreenTimeout : 30;
    }

    public void setScreenTimeout(Integer timeout) {
        this.mScreenTimeout = timeout;
    }

    public boolean isAllowScreenTimeoutChange() {
        // Unset reads as allowed.
        return mAllowScreenTimeoutChange == null ? true : mAllowScreenTimeoutChange;
    }

    /**
     * Takes a primitive boolean, so after this call the field holds a boxed value and can no
     * longer go back to null.
     */
    public void setAllowScreenTimeoutChange(boolean allowScreenTimeoutChange) {
        this.mAllowScreenTimeoutChange = allowScreenTimeoutChange;
    }

    public DexWallpaper getWallpaper() {
        return mWallpaper;
    }

    public void setWallpaper(DexWallpaper mWallpaper) {
        this.mWallpaper = mWallpaper;
    }

    public Integer getHomeAlignment() {
        // An unset alignment reads as 0.
        return (mHomeAlignment != null) ? mHomeAlignment : 0;
    }

    public void setHomeAlignment(Integer homeAlignment) {
        this.mHomeAlignment = homeAlignment;
    }

    public boolean getSkipWelcomeScreen() {
        return (mSkipWelcomeScreen == null) ? false : mSkipWelcomeScreen;
    }

    public void setSkipWelcomeScreen(Boolean skipWelcomeScreen) {
        this.mSkipWelcomeScreen = skipWelcomeScreen;
    }

    public boolean getStabilizerMode() {
        return (mDexStabilizerMode == null) ? false : mDexStabilizerMode;
    }

    public void setStabilizerMode(Boolean stabilizerMode) {
        this.mDexStabilizerMode = stabilizerMode;
    }

    public boolean getHDMIAutoStart() {
        return (mHDMIAutoStart == null) ? false : mHDMIAutoStart;
    }

    public void setHDMIAutoStart(Boolean HDMIAutoStart) {
        this.mHDMIAutoStart = HDMIAutoStart;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to its elements change this
     * profile.
     */
    public String[] getDisableDexPanelButtons() {
        return mDisableDexPanelButtons;
    }

    public void setDisableDexPanelButtons(String[] disableDexPanelButtons) {
        this.mDisableDexPanelButtons = disableDexPanelButtons;
    }

    public DexLoadingLogo getLoadingLogo() {
        return mLoadingLogo;
    }

    public void setLoadingLogo(DexLoadingLogo loadingLogo) {
        this.mLoadingLogo = loadingLogo;
    }

    public String getOpenAppsLimitNumber() {
        return mDexOpenApps;
    }

    public void setOpenAppsLimitNumber(String mDexOpenApps) {
        this.mDexOpenApps = mDexOpenApps;
    }

    public boolean isEnableMouseCursor() {
        return (mEnableMouseCursor == null) ? false : mEnableMouseCursor;
    }

    public void setEnableMouseCursor(Boolean enableMouseCursor) {
        this.mEnableMouseCursor = enableMouseCursor;
    }

    public DexFileCopy getFileCopy() {
        return mFileCopy;
    }

    public void setFileCopy(DexFileCopy mFileCopy) {
        this.mFileCopy = mFileCopy;
    }

    public boolean getSkipOverscan() {
        return (mSkipOverscan == null) ? false : mSkipOverscan;
    }

    public void setSkipOverscan(Boolean skipOverscan) {
        this.mSkipOverscan = skipOverscan;
    }

    public String getLaunchAppList() {
        return mLaunchAppList;
    }

    public void setLaunchAppList(String launchAppList) {
        this.mLaunchAppList = launchAppList;
    }

    public String getHideAppsInDrawer() {
        return mHideAppsInDrawer;
    }

    public void setHideAppsInDrawer(String hideAppsInDrawer) {
        this.mHideAppsInDrawer = hideAppsInDrawer;
    }

    /**
     * Returns the stored list itself. The element replacement in maskFields is seen by anyone
     * holding this reference.
     */
    public List<DexAppShortcut> getDexAppShortcutList() {
        return mDexAppShortcutList;
    }

    public void setDexAppShortcutList(List<DexAppShortcut> dexAppShortcutList) {
        this.mDexAppShortcutList = dexAppShortcutList;
    }

    public List<DexUrlShortcut> getDexUrlShortcutList() {
        return mDexUrlShortcutList;
    }

    public void setDexUrlShortcutList(List<DexUrlShortcut> urlShortcutList) {
        this.mDexUrlShortcutList = urlShortcutList;
    }

    @Override
    public boolean isPolicyEnabled() {
        // An unset policy flag reads as disabled.
        return (mIsPolicyEnabled == null) ? false : mIsPolicyEnabled;
    }

    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        this.mIsPolicyEnabled = isPolicyEnabled;
    }

    @Override
    public void maskFields() {
        // Null and "" are left alone; any other value is replaced with the literal "STRING_USED".
        if (!TextUtils.isEmpty(mHideAppsInDrawer)) {
            mHideAppsInDrawer = "STRING_USED";
        }
        if (mLoadingLogo != null) {
            mLoadingLogo.maskFields();
        }
        if (mWallpaper != null) {
            mWallpaper.maskFields();
        }
        // DexAppShortcut fields are final, so each index gets a newly built shortcut with both
        // names set to "STRING_USED" and the old x/y copied. get(i) runs before set(i) replaces
        // the element. Size and order are kept. Example: package "a", class "b" at (4, 7) becomes
        // "STRING_USED", "STRING_USED" at (4, 7).
        if (mDexAppShortcutList != null && !mDexAppShortcutList.isEmpty()) {
            for (int i = 0; i < mDexAppShortcutList.size(); i++) {
                mDexAppShortcutList.set(i, new DexAppShortcut.Builder()
                        .componentName("STRING_USED", "STRING_USED")
                        .position(mDexAppShortcutList.get(i).mPosX,
                                mDexAppShortcutList.get(i).mPosY)
                        .build());
            }
        }
        // The URL shortcuts are rebuilt in place the same way: the position is kept, and the
        // package name and both url() arguments become "STRING_USED".
        if (mDexUrlShortcutList != null && !mDexUrlShortcutList.isEmpty()) {
            for (int i = 0; i < mDexUrlShortcutList.size(); i++) {
                mDexUrlShortcutList.set(i, new DexUrlShortcut.Builder()
                        .packageName("STRING_USED")
                        .position(mDexUrlShortcutList.get(i).mPosX,
                                mDexUrlShortcutList.get(i).mPosY)
                        .url("STRING_USED", "STRING_USED")
                        .build());
            }
        }
        if (!TextUtils.isEmpty(mLaunchAppList)) {
            mLaunchAppList = "STRING_USED";
        }
    }

    @Override
    public Object getAPIValue(String key) {
        Object apiValue = null;
        // A null key throws NullPointerException at the switch. The shortcut lists are returned
        // only for the *_BUNDLE_ARR_KEY names. The single-item bundle keys, the config
        // name/type/value/modify/hide keys and any unknown key are not cases and return null.
        switch (key) {
            case DEX_PROFILE_HOME_ALIGNMENT_KEY:
                apiValue = mHomeAlignment;
                break;
            case DEX_PROFILE_ALLOW_SCREEN_TIMEOUT_KEY:
                apiValue = mAllowScreenTimeoutChange;
                break;
            case DEX_PROFILE_SCREEN_TIMEOUT_KEY:
                apiValue = mScreenTimeout;
                break;
            case DEX_DISABLE_PANEL_BUTTON_KEY:
                apiValue = mDisableDexPanelButtons;
                break;
            case DEX_PROFILE_WALLPAPER_KEY:
                // Wallpaper, loading logo and file copy are returned as whole objects, not as
                // their individual values.
                apiValue = mWallpaper;
                break;
            case DEX_PROFILE_SKIP_SETUPWIZARD_KEY:
                apiValue = mSkipWelcomeScreen;
                break;
            case DEX_PROFILE_LOADING_LOGO_KEY:
                apiValue = mLoadingLogo;
                break;
            case DEX_PROFILE_STABILIZER_MODE_KEY:
                apiValue = mDexStabilizerMode;
                break;
            case DEX_ALLOW_HDMI_AUTO_START_KEY:
                apiValue = mHDMIAutoStart;
                break;
            case DEX_CONFIG_OPEN_APPS_LIMIT:
                apiValue = mDexOpenApps;
                break;
            case DEX_PROFILE_ENABLE_MOUSE_CURSOR_KEY:
                apiValue = mEnableMouseCursor;
                break;
            case DEX_PROFILE_FILE_COPY_KEY:
                apiValue = mFileCopy;
                break;
            case DEX_PROFILE_URLSHORTCUT_BUNDLE_ARR_KEY:
                apiValue = mDexUrlShortcutList;
                break;
            case DEX_PROFILE_SKIP_OVERSCAN_KEY:
                apiValue = mSkipOverscan;
                break;
            case DEX_PROFILE_APPSHORTCUT_BUNDLE_ARR_KEY:
                apiValue = mDexAppShortcutList;
                break;
            case DEX_PROFILE_LAUNCH_APP_LIST_KEY:
                apiValue = mLaunchAppList;
                break;
            case DEX_PROFILE_HIDE_APPS_DRAWER_KEY:
                apiValue = mHideAppsInDrawer;
                break;
            case DEX_PROFILE_CONFIG_ITEMS_BUNDLE_ARR_KEY:
                apiValue = mDexSettingsConfigItems;
                break;
        }
        return apiValue;
    }
}
