/*
 * Carries the device settings policy: whether it is enabled, which settings items to hide, and
 * values such as input method, locale, auto power off, mobile data, battery mode, power saving,
 * brightness and lock-screen shortcut. Fields stay null until their setters run; the typed getters
 * replace null with a default, mostly false, while getAPIValue returns the raw stored object for a
 * tag constant, null included. Only some of the tag constants have a case in getAPIValue.
 * maskFields has no body, so masking leaves every field as it is.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicesettings;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class SettingsPolicy implements IPolicyModel, Maskable {

    /**
     * Null until setPolicyEnabled runs; isPolicyEnabled reports null as false.
     */
    private Boolean mIsPolicyEnabled;

    /**
     * Tag names looked up by getAPIValue; a tag with no matching case there, such as this one or
     * the locale language and country tags, yields null.
     */
    public static final String DO_SETTINGS_IS_CONTROLLED = "doSettingsIsControlled";
    public static final String DO_SETTINGS_HIDE_AIRPLANE_MODE = "doSettingsHideAirplaneMode";
    public static final String DO_SETTINGS_HIDE_WIFI = "doSettingsHideWiFi";
    public static final String DO_SETTINGS_HIDE_BLUETOOTH = "doSettingsHideBluetooth";
    public static final String DO_SETTINGS_HIDE_LANGUAGE = "doSettingsHideLanguage";
    public static final String DO_SETTINGS_HIDE_BACKUP_AND_RESET = "doSettingsHideBackUpAndReset";
    public static final String DO_SETTINGS_HIDE_DEVELOPER = "doSettingsHideDeveloper";
    public static final String DO_SETTINGS_HIDE_LOCK_SCREEN = "doSettingsHideLockScreen";
    public static final String DO_SETTINGS_AUTO_START_UP = "doSettingsAutoStartUp";
    public static final String DO_SETTINGS_INPUT_METHOD = "doSettingsInputMethod";
    public static final String DO_SETTINGS_INPUT_METHOD_PACKAGE_NAME = "doSettingsInputMethodPackageName";
    public static final String DO_SETTINGS_SYSTEM_LOCALE = "doSettingsSystemLocale";
    public static final String DO_SETTINGS_SYSTEM_LOCALE_LANGUAGE = "doSettingsSystemLocaleLanguage";
    public static final String DO_SETTINGS_SYSTEM_LOCALE_COUNTRY = "doSettingsSystemLocaleCountry";
    public static final String DO_SETTINGS_AUTO_POWER_OFF = "doSettingsPowerOFF";
    public static final String DO_SETTINGS_MOBILE_DATA_ENABLE = "doSettingsMobileDataEnable";
    public static final String DO_SETTINGS_NO_BATTERY_MODE = "doSettingsNoBatteryMode";
    public static final String DO_SETTINGS_POWER_SAVING_IS_ENABLED = "doSettingsPowerSavingIsEnabled";
    public static final String DO_SETTINGS_POWER_SAVING_LIMIT_CPU = "doSettingsPowerSavingLimitCPU";
    public static final String DO_SETTINGS_POWER_SAVING_REDUCE_BRIGHTNESS = "doSettingsPowerSavingReduceBrightness";
    public static final String DO_SETTINGS_SCREEN_BRIGHTNESS_LEVEL = "doSettingsScreenBrightness";
    public static final String DO_SETTINGS_LOCKSCREEN_SHORTCUT = "doSettingsLockScreenShortcut";
    public static final String DO_SETTINGS_POWER_SAVINGS = "doSettingsPowerSavings";

    /**
     * Hide flags are stored exactly as passed to their setters; null means unset, which the
     * get...State getters report as false.
     */
    private Boolean mHideAirplaneMode;
    private Boolean mHideWiFi;
    private Boolean mHideBluetooth;
    private Boolean mHideLanguage;
    private Boolean mHideBackUpAndReset;
    private Boolean mHideDeveloper;
    private Boolean mHideLockScreen;
    private Boolean mEnableAutoStartUp;
    private InputMethod mInputMethod;
    private SystemLocale mSystemLocale;
    private Boolean mEnableAutoPowerOff;
    private Boolean mEnableMobileData;
    private Boolean mNoBatteryMode;
    private PowerSaving mPowerSavingMode;
    /**
     * Kept as a string; getScreenBrightnessLevel turns null into "", while
     * getEnableLockscreenShortcut returns the stored value, which may be null.
     */
    private String mScreenBrightnessLevel;
    private String mEnableLockscreenShortcut;

    @Override
    public boolean isPolicyEnabled() {
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    public boolean getAirplaneModeState() {
        return mHideAirplaneMode == null ? false : mHideAirplaneMode;
    }

    public boolean getWiFiState() {
        return mHideWiFi == null ? false : mHideWiFi;
    }

    public boolean getBluetoothState() {
        return mHideBluetooth == null ? false : mHideBluetooth;
    }

    public boolean getLanguageState() {
        return mHideLanguage == null ? false : mHideLanguage;
    }

    public boolean getBackUpAndResetState() {
        return mHideBackUpAndReset == null ? false : mHideBackUpAndReset;
    }

    public boolean getDeveloperState() {
        return mHideDeveloper == null ? false : mHideDeveloper;
    }

    public boolean getLockScreenState() {
        return mHideLockScreen == null ? false : mHideLockScreen;
    }

    public boolean getForceAutoStartUp() {
        return mEnableAutoStartUp == null ? false : mEnableAutoStartUp;
    }

    /**
     * Returns the stored object as is, so it is null when no input method was set; the same holds
     * for getSystemLocale and getPowerSavingMode.
     */
    public InputMethod getInputMethod() {
        return mInputMethod;
    }

    public SystemLocale getSystemLocale() {
        return mSystemLocale;
    }

    /**
     * Declared as a boxed Boolean but never returns null, since an unset value becomes false.
     */
    public Boolean getEnableAutoPowerOff() {
        return mEnableAutoPowerOff == null ? false : mEnableAutoPowerOff;
    }

    /**
     * Unlike the other flags, an unset mobile-data setting reads as true.
     */
    public boolean getMobileDataEnabled() {
        return mEnableMobileData == null ? true : mEnableMobileData;
    }

    public boolean getNoBatteryMode() {
        return mNoBatteryMode == null ? false : mNoBatteryMode;
    }

    public PowerSaving getPowerSavingMode() {
        return mPowerSavingMode;
    }

    public String getScreenBrightnessLevel() {
        return mScreenBrightnessLevel == null ? "" : mScreenBrightnessLevel;
    }

    public String getEnableLockscreenShortcut() {
        return mEnableLockscreenShortcut;
    }

    /**
     * Setters accept null, which puts a field back to unset so its getter falls back to its
     * default again.
     */
    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        mIsPolicyEnabled = isPolicyEnabled;
    }

    public void setAirplaneModeState(Boolean hide) {
        mHideAirplaneMode = hide;
    }

    public void setWiFiState(Boolean hide) {
        mHideWiFi = hide;
    }

    public void setBluetoothState(Boolean hide) {
        mHideBluetooth = hide;
    }

    public void setLanguageState(Boolean hide) {
        mHideLanguage = hide;
    }

    public void setBackUpAndResetState(Boolean hide) {
        mHideBackUpAndReset = hide;
    }

    public void setDeveloperState(Boolean hide) {
        mHideDeveloper = hide;
    }

    public void setLockScreenState(Boolean hide) {
        mHideLockScreen = hide;
    }

    public void setForceAutoStartUp(Boolean force) {
        mEnableAutoStartUp = force;
    }

    public void setInputMethod(InputMethod id) {
        mInputMethod = id;
    }

    public void setSystemLocale(SystemLocale id) {
        mSystemLocale = id;
    }

    public void setEnableAutoPowerOff(Boolean enable) {
        mEnableAutoPowerOff = enable;
    }

    public void setMobileDataEnabled(Boolean enable) {
        mEnableMobileData = enable;
    }

    public void setNoBatteryMode(Boolean enable) {
        mNoBatteryMode = enable;
    }

    public void setPowerSavingMode(PowerSaving powerSavingMode) {
        this.mPowerSavingMode = powerSavingMode;
    }

    public void setScreenBrightnessLevel(String state) {
        this.mScreenBrightnessLevel = state;
    }

    public void setEnableLockscreenShortcut(String enableLockscreenShortcut) {
        this.mEnableLockscreenShortcut = enableLockscreenShortcut;
    }

    @Override
    public void maskFields() {

    }

    @Override
    public Object getAPIValue(String tag) {
        // Starts as null, so a tag with no case below, or a listed field that was never set,
        // returns null; values come back raw, without the defaults the getters apply.
        Object returnValue = null;
        // A switch on a String throws NullPointerException when tag is null.
        switch (tag) {
            case DO_SETTINGS_HIDE_AIRPLANE_MODE:
                returnValue = mHideAirplaneMode;
                break;
            case DO_SETTINGS_HIDE_WIFI:
                returnValue = mHideWiFi;
                break;
            case DO_SETTINGS_HIDE_BLUETOOTH:
                returnValue = mHideBluetooth;
                break;
            case DO_SETTINGS_HIDE_LANGUAGE:
                returnValue = mHideLanguage;
                break;
            case DO_SETTINGS_HIDE_BACKUP_AND_RESET:
                returnValue = mHideBackUpAndReset;
                break;
            case DO_SETTINGS_HIDE_DEVELOPER:
                returnValue = mHideDeveloper;
                break;
            case DO_SETTINGS_HIDE_LOCK_SCREEN:
                returnValue = mHideLockScreen;
                break;
            case DO_SETTINGS_AUTO_START_UP:
                returnValue = mEnableAutoStartUp;
                break;
            case DO_SETTINGS_INPUT_METHOD:
                returnValue = mInputMethod;
                break;
            case DO_SETTINGS_SYSTEM_LOCALE:
                returnValue = mSystemLocale;
                break;
            case DO_SETTINGS_AUTO_POWER_OFF:
                returnValue = mEnableAutoPowerOff;
                break;
            case DO_SETTINGS_MOBILE_DATA_ENABLE:
                returnValue = mEnableMobileData;
                break;
            case DO_SETTINGS_NO_BATTERY_MODE:
                returnValue = mNoBatteryMode;
                break;
            case DO_SETTINGS_SCREEN_BRIGHTNESS_LEVEL:
                returnValue = mScreenBrightnessLevel;
                break;
            // Power saving is answered only under DO_SETTINGS_POWER_SAVINGS, as the whole
            // PowerSaving object; the three DO_SETTINGS_POWER_SAVING_* tags have no case and
            // return null.
            case DO_SETTINGS_POWER_SAVINGS:
                returnValue = mPowerSavingMode;
                break;
            case DO_SETTINGS_LOCKSCREEN_SHORTCUT:
                returnValue = mEnableLockscreenShortcut;
                break;
            default:
                break;
        }
        return returnValue;
    }
}
