/*
 * Holds a device customization profile as a policy model: device name, lock screen shortcuts,
 * keyboard options and toolbar items, quick panel items, battery and app suggestion flags,
 * settings config items and audio volumes. Setters fill the values one at a time, or
 * setDeviceCustomProfile copies them from another instance. Typed getters read them back and
 * substitute defaults for unset Booleans, while getAPIValue returns raw fields keyed by the string
 * constants. maskFields overwrites the device name and lock screen shortcuts with a fixed marker.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicecustomization;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Map;
import java.util.Set;

public class DeviceCustomizationPolicy implements IPolicyModel, Maskable {
    private String mProfileName = "Device customization profile";
    private String mDeviceName;
    private LockScreenShortcut mLockScreenShortcut;

    /**
     * The Booleans are boxed so null means unset. Each typed getter picks its own default: true
     * for name change and quick panel editing, false for the rest.
     */
    private Boolean mDeviceNameCanChangeByUser;
    private Boolean mKeyboardSettings;
    private Boolean mKeyboardPredictiveText;
    /**
     * Toolbar entries use the same item type as the device settings config items.
     */
    private Set<DeviceSettingsConfigItem> mKeyboardToolTips;

    /**
     * Integer keys map to an on/off value per quick panel item. The map is stored and returned by
     * reference, not copied.
     */
    private Map<Integer, Boolean> mQuickPanelItemMap;
    private Boolean mQuickPanelEditing;

    private Boolean mEnableBatteryProtectionSetting;
    private Boolean mDisableAppSuggestion;
    private Set<DeviceSettingsConfigItem> mDeviceSettingsConfigItems;
    /**
     * Depends on AudioVolume's equals and hashCode, so two entries with the same stream and level
     * count as one element.
     */
    private Set<AudioVolume> mAudioVolumes;
    /**
     * Null counts as disabled in isPolicyEnabled.
     */
    private Boolean mIsEnabled;

    public static final String DEV_CUSTOM_PREDICTIVE_TEXT = "profileDeviceKeyboardPredictiveText";
    public static final String DEV_CUSTOM_KEYBOARD_SETTINGS = "profileDeviceKeyboardSettings";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR = "profileDeviceKeyboardToolbar";

    /**
     * Keyboard toolbar item keys, each naming an item that can be disabled. getAPIValue does not
     * look them up.
     */
    public static final String KEY_KEYBOARD_TOOLTIP_SAMSUNG_PASS = "disableToolbarSamsungPass";
    public static final String KEY_KEYBOARD_TOOLTIP_BITMOJI = "disableToolbarBitmoji";
    public static final String KEY_KEYBOARD_TOOLTIP_AREMOJI = "disableToolbarAremoji";
    public static final String KEY_KEYBOARD_TOOLTIP_TRANSLATION = "disableToolbarTranslation";
    public static final String KEY_KEYBOARD_TOOLTIP_SPOTIFY = "disableToolbarSpotify";
    public static final String KEY_KEYBOARD_TOOLTIP_YOUTUBE = "disableToolbarYoutube";
    public static final String KEY_KEYBOARD_TOOLTIP_TEXTEDIT = "disableTextEditPanel";
    public static final String KEY_KEYBOARD_TOOLTIP_CLIPBOARD = "disableClipboard";
    public static final String KEY_KEYBOARD_TOOLTIP_SEARCH = "disableToolbarSearch";
    public static final String KEY_KEYBOARD_TOOLTIP_EXPRESSION = "disableToolbarExpression";
    public static final String KEY_KEYBOARD_TOOLTIP_GRAMMARLY = "disableToolbarGrammarly";
    public static final String KEY_KEYBOARD_TOOLTIP_MOJITOK = "disableToolbarMojitok";

    public static final String KEY_KEYBOARD_TOOLTIP_MODES = "disableModes";
    public static final String KEY_KEYBOARD_TOOLTIP_VOICEINPUT = "disableVoiceInput";
    public static final String KEY_KEYBOARD_TOOLTIP_ADJUST_SIZE = "disableToolbarAdjustSize";
    public static final String KEY_KEYBOARD_TOOLTIP_EMO = "disableEmoticonInput";
    public static final String KEY_KEYBOARD_TOOLTIP_LIVEMSG = "disableLiveMessage";
    public static final String KEY_KEYBOARD_TOOLTIP_STICKER = "disableSticker";
    public static final String KEY_KEYBOARD_TOOLTIP_GIF = "disableGifKeyboard";
    public static final String KEY_KEYBOARD_TOOLTIP_HWINPUT = "disableHWRInput";

    /**
     * Profile-level keys for individual toolbar items. Only DEV_CUSTOM_KEYBOARD_TOOLBAR itself is
     * accepted by getAPIValue.
     */
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_MODES = "profileDeviceKeyboardToolbarModes";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_VOICE = "profileDeviceKeyboardToolbarVoice";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_ADJUST_SIZE = "profileDeviceKeyboardToolbarAdjustSize";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_EMO = "profileDeviceKeyboardToolbarEmoticon";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_LIVE = "profileDeviceKeyboardToolbarLiveMessage";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_STICKER = "profileDeviceKeyboardToolbarSticker";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_GIF = "profileDeviceKeyboardToolbarGif";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_HANDWRITE = "profileDeviceKeyboardToolbarHandwriting";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_SAMSUNG_PASS = "profileDeviceKeyboardToolbarSamsungPass";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_BITMOJI = "profileDeviceKeyboardToolbarBitmoji";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_AREMOJI = "profileDeviceKeyboardToolbarAremoji";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_TRANSLATION = "profileDeviceKeyboardToolbarTranslation";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_SPOTIFY = "profileDeviceKeyboardToolbarSpotify";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_YOUTUBE = "profileDeviceKeyboardToolbarYouTube";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_TEXTEDIT = "profileDeviceKeyboardToolbarTextEditPanel";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_CLIPBOARD = "profileDeviceKeyboardToolbarClipboard";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_SEARCH = "profileDeviceKeyboardToolbarSearch";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_EXPRESSION = "profileDeviceKeyboardToolbarExpression";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_GRAMMARLY = "profileDeviceKeyboardToolbarGrammarly";
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_MOJITOK = "profileDeviceKeyboardToolbarMojitok";

    /**
     * Of the name and lock screen keys below, getAPIValue answers only
     * DEV_CUSTOM_DEVICE_NAME_VALUE, DEV_CUSTOM_DEVICE_NAME_CHANGE_BY_USER and
     * DEV_LOCKSCREEN_SHORTCUT.
     */
    public static final String DEV_CUSTOM_CONFIGURATION_KEY = "profileDeviceCustomization";
    public static final String DEV_CUSTOM_DEVICE_NAME = "profileDeviceName";
    public static final String DEV_CUSTOM_DEVICE_NAME_CHANGE_BY_USER = "doSettingsAllowDeviceNameChangeByUser";
    public static final String DEV_CUSTOM_DEVICE_NAME_VALUE = "doSettingsDeviceName";
    public static final String DEV_LOCKSCREEN_SHORTCUT = "profileDeviceLockscreenShortcuts";
    public static final String DEV_LOCKSCREEN_SHORTCUT_TITLE = "profileDeviceLockscreen";
    public static final String DEV_LOCKSCREEN_SHORTCUT_LEFT = "profileDeviceLockscreenShortcutsLeft";
    public static final String DEV_LOCKSCREEN_SHORTCUT_RIGHT = "profileDeviceLockscreenShortcutsRight";


    /**
     * Of the quick panel keys, only DEV_CUSTOM_QP_ITEMS and DEV_CUSTOM_QP_EDITING are answered by
     * getAPIValue. The per-item keys are not.
     */
    public static final String DEV_CUSTOM_QP_BUNDLE = "profileDeviceQP";
    public static final String DEV_CUSTOM_QP_ITEMS = "profileDeviceQPItems";
    public static final String DEV_CUSTOM_QP_EDITING = "profileDeviceQPEditing";

    public static final String DEV_CUSTOM_QP_WIFI = "profileDeviceQPItemWifi";
    public static final String DEV_CUSTOM_QP_BLUETOOTH = "profileDeviceQPItemBt";
    public static final String DEV_CUSTOM_QP_HOTSPOT = "profileDeviceQPItemHotspot";
    public static final String DEV_CUSTOM_QP_ROTATE = "profileDeviceQPItemRotate";
    public static final String DEV_CUSTOM_QP_SYNC = "profileDeviceQPItemSync";
    public static final String DEV_CUSTOM_QP_AIRPLANE = "profileDeviceQPItemAirplane";
    public static final String DEV_CUSTOM_QP_LOCATION = "profileDeviceQPItemLocation";
    public static final String DEV_CUSTOM_QP_NFC = "profileDeviceQPItemNfc";
    public static final String DEV_CUSTOM_QP_ALWAYSON = "profileDeviceQPItemAlwaysOn";
    public static final String DEV_CUSTOM_QP_DOLBY = "profileDeviceQPItemDolby";
    public static final String DEV_CUSTOM_QP_DEX = "profileDeviceQPItemDex";
    public static final String DEV_CUSTOM_QP_ALL_SHARE_CAST = "profileDeviceQPItemAllShareCast";
    public static final String DEV_CUSTOM_QP_DORMANT_MODE = "profileDeviceQPItemDormantMode";

    public static final String DEV_CUSTOM_BATTERY_PROTECTION = "profileDeviceBatteryProtection";
    public static final String DEV_CUSTOM_APP_SUGGESTION = "profileDeviceAppSuggestion";

    /**
     * The settings config sub-keys are not read here. getAPIValue returns the whole set under
     * DEV_SETTINGS_CONFIG_ITEMS_BUNDLE_ARRAY_KEY.
     */
    public static final String DEV_SETTINGS_CONFIG_ITEMS_BUNDLE_ARRAY_KEY = "profileDeviceSettingsConfigItems";
    public static final String DEV_SETTINGS_CONFIG_NAME = "profileDeviceSettingsConfigName";
    public static final String DEV_SETTINGS_CONFIG_TYPE = "profileDeviceSettingsConfigOnoff";
    public static final String DEV_SETTINGS_CONFIG_MODIFY = "profileDeviceSettingsConfigModify";
    public static final String DEV_SETTINGS_CONFIG_VALUE = "profileDeviceSettingsConfigValue";
    public static final String DEV_SETTINGS_CONFIG_HIDE = "profileDeviceSettingsConfigHide";

    /**
     * Only DEV_SETTINGS_AUDIO_VOLUMES maps to a field, the whole AudioVolume set.
     */
    public static final String DEV_SETTINGS_AUDIO_VOLUMES = "profileDeviceAudioVolumes";
    public static final String DEV_SETTINGS_AUDIO_VOLUME = "profileDeviceAudioVolume";
    public static final String DEV_SETTINGS_AUDIO_VOLUME_STREAM = "profileDeviceAudioVolumeStream";
    public static final String DEV_SETTINGS_AUDIO_VOLUME_LEVEL = "profileDeviceAudioVolumeLevel";
    public static final String DO_DEV_CUSTOM_IS_CONTROLLED = "doDeviceCustomizationIsControlled";

    @Override
    public Object getAPIValue(String key) {
        Object value;
        // Returns raw fields, so unset Booleans come back as null instead of the getter defaults,
        // and collections come back by reference. A null key throws NullPointerException. Unlisted
        // keys, such as DEV_CUSTOM_DEVICE_NAME or DO_DEV_CUSTOM_IS_CONTROLLED, return null.
        switch (key) {
            // The device name is served under DEV_CUSTOM_DEVICE_NAME_VALUE, not
            // DEV_CUSTOM_DEVICE_NAME.
            case DEV_CUSTOM_DEVICE_NAME_VALUE:
                value = mDeviceName;
                break;
            case DEV_CUSTOM_KEYBOARD_SETTINGS:
                value = mKeyboardSettings;
                break;
            case DEV_CUSTOM_DEVICE_NAME_CHANGE_BY_USER:
                value = mDeviceNameCanChangeByUser;
                break;
            case DEV_CUSTOM_PREDICTIVE_TEXT:
                value = mKeyboardPredictiveText;
                break;
            case DEV_CUSTOM_KEYBOARD_TOOLBAR:
                value = mKeyboardToolTips;
                break;
            case DEV_CUSTOM_QP_ITEMS:
                value = mQuickPanelItemMap;
                break;
            case DEV_CUSTOM_QP_EDITING:
                value = mQuickPanelEditing;
                break;
            case DEV_CUSTOM_BATTERY_PROTECTION:
                value = mEnableBatteryProtectionSetting;
                break;
            case DEV_CUSTOM_APP_SUGGESTION:
                value = mDisableAppSuggestion;
                break;
            case DEV_LOCKSCREEN_SHORTCUT:
                value = mLockScreenShortcut;
                break;
            case DEV_SETTINGS_CONFIG_ITEMS_BUNDLE_ARRAY_KEY:
                value = mDeviceSettingsConfigItems;
                break;
            case DEV_SETTINGS_AUDIO_VOLUMES:
                value = mAudioVolumes;
                break;
            default:
                value = null;
                break;
        }
        return value;
    }

    /**
     * Unset counts as false for keyboard settings and predictive text.
     */
    public boolean getKeyboardSettings() { return mKeyboardSettings == null ? false : mKeyboardSettings; }
    public boolean getKeyboardPredictiveText() { return mKeyboardPredictiveText == null ? false : mKeyboardPredictiveText; }
    /**
     * Unlike most flags here, unset quick panel editing reads as true.
     */
    public boolean getQuickPanelEditing() { return mQuickPanelEditing == null ? true : mQuickPanelEditing; }
    public boolean getEnableBatteryProtectionSetting() { return mEnableBatteryProtectionSetting == null ? false : mEnableBatteryProtectionSetting; }
    public boolean getDisableAppSuggestion() {return mDisableAppSuggestion == null ? false : mDisableAppSuggestion; }

    /**
     * Both shortcut getters dereference mLockScreenShortcut directly and throw
     * NullPointerException until a non-null shortcut has been set.
     */
    public String getLeftLockScreenShortcut() { return mLockScreenShortcut.mAppLeftShortcut; }
    public String getRightLockScreenShortcut() { return mLockScreenShortcut.mAppRightShortcut; }

    /**
     * These collection getters return the stored object, so a caller's changes alter this policy.
     */
    public Map<Integer, Boolean> getQuickPanelItems() { return mQuickPanelItemMap; }
    public Set<DeviceSettingsConfigItem> getDeviceSettingsConfigItems() { return mDeviceSettingsConfigItems; }
    public Set<DeviceSettingsConfigItem> getKeyboardToolTips() { return mKeyboardToolTips; }
    public Set<AudioVolume> getAudioVolumes() { return mAudioVolumes; }
    public String getDeviceName() { return mDeviceName; }
    /**
     * Unset reads as true, so the user may change the name unless it is explicitly set to false.
     */
    public boolean isDeviceNameCanChangeByUser() { return mDeviceNameCanChangeByUser == null ? true : mDeviceNameCanChangeByUser; }
    @Override
    public boolean isPolicyEnabled() {
        return mIsEnabled == null ? false : mIsEnabled;
    }
    public LockScreenShortcut getLockScreenShortcut() { return mLockScreenShortcut; }

    public void setIsEnabled(Boolean enabled) {
        mIsEnabled = enabled;
    }
    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }
    /**
     * Takes a primitive boolean, so this setter can never put the field back to null. Passing a
     * null Boolean throws on unboxing.
     */
    public void setDeviceNameCanChangeByUser(boolean canChange) { mDeviceNameCanChangeByUser = canChange; }
    public void setKeyboardSettings(Boolean settings) { mKeyboardSettings = settings; }
    public void setKeyboardPredictiveText(Boolean settings) { mKeyboardPredictiveText = settings; }
    public void setQuickPanelEditing(Boolean settings) { mQuickPanelEditing = settings; }

    public void setEnableBatteryProtectionSetting(Boolean enableBatteryProtectionSetting) {
        mEnableBatteryProtectionSetting = enableBatteryProtectionSetting;
    }

    public void setDisableAppSuggestion(Boolean disableAppSuggestion) {
        mDisableAppSuggestion = disableAppSuggestion;
    }

    public void setKeyboardToolTips(Set<DeviceSettingsConfigItem> items) {
        mKeyboardToolTips = items;
    }
    public void setLockScreenShortcut(LockScreenShortcut shortcut) { mLockScreenShortcut = shortcut; }
    public void setQuickPanelItems(Map<Integer, Boolean> settings) { mQuickPanelItemMap = settings; }
    public void setDeviceSettingsConfigItems(Set<DeviceSettingsConfigItem> settings) { mDeviceSettingsConfigItems = settings; }
    public void setAudioVolumes(Set<AudioVolume> settings) { mAudioVolumes = settings; }

    /**
     * Copies every profile field except the enabled flag and the profile name. The Boolean fields
     * go through the typed getters, so unset values arrive as their defaults. For example, an
     * unset quick panel editing flag becomes true and unset keyboard settings become false,
     * leaving this instance with no null Booleans. A null argument throws NullPointerException.
     */
    public void setDeviceCustomProfile(DeviceCustomizationPolicy profileToApply){
        setDeviceName(profileToApply.getDeviceName());
        setDeviceNameCanChangeByUser(profileToApply.isDeviceNameCanChangeByUser());
        setKeyboardSettings(profileToApply.getKeyboardSettings());
        setKeyboardPredictiveText(profileToApply.getKeyboardPredictiveText());
        // The collections and the shortcut object are shared by reference, not copied, so both
        // policies see later changes made to them.
        setKeyboardToolTips(profileToApply.getKeyboardToolTips());
        setQuickPanelItems(profileToApply.getQuickPanelItems());
        setQuickPanelEditing(profileToApply.getQuickPanelEditing());
        setEnableBatteryProtectionSetting(profileToApply.getEnableBatteryProtectionSetting());
        setDisableAppSuggestion(profileToApply.getDisableAppSuggestion());
        setDeviceSettingsConfigItems(profileToApply.getDeviceSettingsConfigItems());
        setAudioVolumes(profileToApply.getAudioVolumes());
        // Read through the raw getter, so a null shortcut stays null instead of failing like the
        // left and right getters.
        setLockScreenShortcut(profileToApply.getLockScreenShortcut());

    }

    @Override
    public void maskFields() {
        // A null or empty name is left unchanged, so only a non-empty name becomes the marker.
        if (!TextUtils.isEmpty(mDeviceName)) {
            mDeviceName = "STRING_USED";
        }

        // Builds a new shortcut instead of editing the existing one, so a shortcut shared through
        // setDeviceCustomProfile keeps its values in the other policy. Both sides get the marker
        // even if only one was set.
        if (mLockScreenShortcut != null){
            mLockScreenShortcut = new LockScreenShortcut.Builder()
                    .leftShortcut("STRING_USED")
                    .rightShortcut("STRING_USED")
                    .build();
        }
    }
}
