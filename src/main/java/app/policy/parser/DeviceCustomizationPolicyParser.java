/*
 * Converts a managed-configuration Bundle of device customization settings into a
 * DeviceCustomizationPolicy by walking its top-level keys and handing nested bundles and bundle
 * arrays to per-section branches. Every loop, at every nesting level, first asks the shared
 * ManagedConfigParser singleton whether an error has been recorded and stops if so. Any
 * unrecognized key is reported to that same singleton through addUnknownKeyError, so error state
 * is shared across the whole parse. Sections that produce nothing usable are mostly stored as null
 * rather than as empty collections. Each audio volume array element is parsed by the separate
 * public helper extractAudioVolume.
 */
package app.policy.parser;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import static app.kpu.util.KpuLog.logError;
import static app.kpu.util.KpuLog.logInfo;

import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.AudioVolume;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceCustomizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceSettingsConfigItem;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.LockScreenShortcut;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds only static methods, so the abstract modifier just keeps it from being instantiated;
 * parsing state lives in the returned policy and the ManagedConfigParser singleton, not here.
 */
public abstract class DeviceCustomizationPolicyParser {

    private static final String TAG = "DeviceCustomizationPolicyParser";

    /**
     * Returns null only for a null input bundle; otherwise it always returns a policy object, even
     * when an error stops the key loop early, in which case the policy holds only the sections
     * read before the stop. Key order follows the bundle's key set, so which sections are filled
     * before an error depends on that iteration order.
     */
    public static DeviceCustomizationPolicy extractDeviceCustomizationProfile(Bundle deviceCustomizationProfile) {
        logInfo(TAG,"@extractDeviceCustomizationProfile", false);

        if (deviceCustomizationProfile == null) {
            logInfo(TAG,"@extractDeviceCustomizationProfile - " + "null bundle!", false);
            return null;
        }

        DeviceCustomizationPolicy devCustomizationPolicy = new DeviceCustomizationPolicy();
        Set<String> devCustomizationKeys = deviceCustomizationProfile.keySet();
        for (String key : devCustomizationKeys) {

            // This break sits outside the switch, so it ends the whole top-level key loop, not
            // just the current case.
            if (ManagedConfigParser.getInstance().hasError())
                break;

            logInfo(TAG,"@extractDeviceCustomizationProfile" + " - parsing key : " + key, false);

            switch (key) {
                case "profileDeviceName":
                    // A missing or empty device-name bundle leaves the policy's device-name fields
                    // untouched rather than clearing them.
                    BaseBundle deviceNameBundle = deviceCustomizationProfile.getBundle(key);
                    if (deviceNameBundle != null && !deviceNameBundle.isEmpty()) {

                        Set<String> devNameKeys = deviceNameBundle.keySet();

                        for (String devNameKey : devNameKeys) {

                            if (ManagedConfigParser.getInstance().hasError()) {
                                // Like the other inner checks, this break leaves only the nested
                                // key loop; the outer loop then sees the same error on its next
                                // pass and stops too.
                                break;
                            }

                            switch (devNameKey) {
                                case "doSettingsDeviceName":
                                    devCustomizationPolicy.setDeviceName(deviceNameBundle.getString(devNameKey));
                                    break;
                                case "doSettingsAllowDeviceNameChangeByUser":
                                    // Bundle.getBoolean yields false when the value is missing or
                                    // not a boolean, so a mistyped value reads as not allowing
                                    // changes.
                                    devCustomizationPolicy.setDeviceNameCanChangeByUser(deviceNameBundle.getBoolean(devNameKey));
                                    break;
                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(devNameKey);
                            }
                        }
                    }
                    break;
                case "profileDeviceBatteryProtection":
                    // Top-level booleans are read directly from the profile with no nested bundle;
                    // a wrong type again reads as false.
                    devCustomizationPolicy.setEnableBatteryProtectionSetting(deviceCustomizationProfile.getBoolean(key));
                    break;
                case "profileDeviceAppSuggestion":
                    devCustomizationPolicy.setDisableAppSuggestion(deviceCustomizationProfile.getBoolean(key));
                    break;
                case "profileDeviceKeyboard":
                    Bundle keyboardSettings = deviceCustomizationProfile.getBundle(key);
                    // Unlike the device-name branch, an empty keyboard bundle is accepted here;
                    // its loop just runs zero times and sets nothing.
                    if (keyboardSettings != null) {
                        Set<String> keyboardBundleKeys = keyboardSettings.keySet();
                        for (String keyboardBundleKey : keyboardBundleKeys) {

                            if (ManagedConfigParser.getInstance().hasError()) {
                                break;
                            }

                            switch (keyboardBundleKey) {
                                case "profileDeviceKeyboardPredictiveText":
                                    devCustomizationPolicy.setKeyboardPredictiveText(keyboardSettings.getBoolean(keyboardBundleKey));
                                    break;
                                case "profileDeviceKeyboardSettings":
                                    devCustomizationPolicy.setKeyboardSettings(keyboardSettings.getBoolean(keyboardBundleKey));
                                    break;
                                case "profileDeviceKeyboardToolbar":
                                    BaseBundle keyboardToolTipsBundle = keyboardSettings.getBundle(keyboardBundleKey);
                                    // Starts a fresh set for every toolbar entry, so the toolbar
                                    // setting reflects only this bundle's keys.
                                    HashSet<DeviceSettingsConfigItem> deviceSettingsConfigItems = new HashSet<>();
                                    if (keyboardToolTipsBundle != null && !keyboardToolTipsBundle.isEmpty()) {
                                        logInfo(TAG, "Extract keyboard tooltips ", false);
                                        // One builder is shared across all toolbar keys and built
                                        // after each key, so each build reflects the name and
                                        // modify flag set most recently.
                                        DeviceSettingsConfigItem.Builder keyboardToolTipItem = new DeviceSettingsConfigItem.Builder();
                                        Set<String> keyboardToolTipKeys = keyboardToolTipsBundle.keySet();

                                        for (String toolTipKey : keyboardToolTipKeys) {

                                            if (ManagedConfigParser.getInstance().hasError()) {
                                                break;
                                            }
                                            switch (toolTipKey) {
                                                case "profileDeviceKeyboardToolbarAremoji":
                                                    // The stored flag is the negation of the profile
                                                    // value, pairing it with a setting name that begins
                                                    // with disable. For example, a toolbar clipboard
                                                    // value of true sets modify to false under the name
                                                    // disableClipboard, while false sets modify to true.
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableToolbarAremoji");
                                                    break;
                                                case "profileDeviceKeyboardToolbarBitmoji":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableToolbarBitmoji");
                                                    break;
                                                case "profileDeviceKeyboardToolbarClipboard":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableClipboard");
                                                    break;
                                                case "profileDeviceKeyboardToolbarEmoticon":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableEmoticonInput");
                                                    break;
                                                case "profileDeviceKeyboardToolbarExpression":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableToolbarExpression");
                                                    break;
                                                case "profileDeviceKeyboardToolbarGif":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableGifKeyboard");
                                                    break;
                                                case "profileDeviceKeyboardToolbarGrammarly":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableToolbarGrammarly");
                                                    break;
                                                case "profileDeviceKeyboardToolbarHandwriting":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableHWRInput");
                                                    break;
                                                case "profileDeviceKeyboardToolbarLiveMessage":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableLiveMessage");
                                                    break;
                                                case "profileDeviceKeyboardToolbarModes":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableModes");
                                                    break;
                                                case "profileDeviceKeyboardToolbarMojitok":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableToolbarMojitok");
                                                    break;
                                                case "profileDeviceKeyboardToolbarSamsungPass":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableToolbarSamsungPass");
                                                    break;
                                                case "profileDeviceKeyboardToolbarSearch":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableToolbarSearch");
                                                    break;
                                                case "profileDeviceKeyboardToolbarSpotify":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableToolbarSpotify");
                                                    break;
                                                case "profileDeviceKeyboardToolbarSticker":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableSticker");
                                                    break;
                                                case "profileDeviceKeyboardToolbarTextEditPanel":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableTextEditPanel");
                                                    break;
                                                case "profileDeviceKeyboardToolbarTranslation":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableToolbarTranslation");
                                                    break;
                                                case "profileDeviceKeyboardToolbarVoice":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableVoiceInput");
                                                    break;
                                                case "profileDeviceKeyboardToolbarYouTube":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableToolbarYoutube");
                                                    break;
                                                case "profileDeviceKeyboardToolbarAdjustSize":
                                                    keyboardToolTipItem.setModify(!keyboardToolTipsBundle.getBoolean(toolTipKey));
                                                    keyboardToolTipItem.setName("disableToolbarAdjustSize");
                                                    break;
                                                default:
                                                    ManagedConfigParser.getInstance().addUnknownKeyError(toolTipKey);
                                            }

                                            // Built once per toolbar key; a null result is skipped
                                            // so it never enters the set.
                                            DeviceSettingsConfigItem item = keyboardToolTipItem.build();
                                            if (item != null)
                                                deviceSettingsConfigItems.add(item);
                                        }
                                        // An empty result is stored as null, as is a missing or
                                        // empty toolbar bundle below, so callers see null whenever
                                        // no toolbar item was produced.
                                        if (deviceSettingsConfigItems.isEmpty()) {
                                            deviceSettingsConfigItems = null;
                                        }
                                    } else {
                                        deviceSettingsConfigItems = null;
                                    }
                                    devCustomizationPolicy.setKeyboardToolTips(deviceSettingsConfigItems);
                                    break;
                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(keyboardBundleKey);
                            }
                        }
                    }
                    break;
                case "profileDeviceAudioVolumes": {
                    // Each element is expected to be a Bundle describing one stream; the elements
                    // are cast to Bundle below.
                    Parcelable[] audioVolumeBundles = deviceCustomizationProfile.getParcelableArray(key);
                    if (audioVolumeBundles != null) {
                        logInfo(TAG,"@extraAudioVolumesBundleArray", false);
                        HashSet<AudioVolume> mAudioVolumeHashSet = new HashSet<>();
                        for (Parcelable audioVolumeBundle : audioVolumeBundles) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                break;
                            }
                            Bundle audioVolume = (Bundle) audioVolumeBundle;
                            // A single null element discards everything collected so far for this
                            // section and ends the loop, so the set handed to the policy becomes
                            // null.
                            if (audioVolume == null) {
                                logInfo(TAG,"@extraAudioVolumesBundleArray" + " - " + "null bundle!", false);
                                mAudioVolumeHashSet = null;
                                break;
                            }
                            // An exception from one element is logged and that element skipped,
                            // while the loop carries on with the rest of the array.
                            try {
                                AudioVolume mAudioVolume = DeviceCustomizationPolicyParser.extractAudioVolume(audioVolume);
                                if (mAudioVolume != null) {
                                    mAudioVolumeHashSet.add(mAudioVolume);
                                }
                            } catch (Exception e) {
                                logInfo(TAG, "@extraAudioVolumesBundleArray" + " - exception  " + e.getMessage(), false);
                                e.printStackTrace();
                            }
                        }
                        // Null from a null element passes straight through; an empty set, for
                        // example when every element returned null, is also turned into null
                        // before being stored.
                        if (mAudioVolumeHashSet != null && mAudioVolumeHashSet.isEmpty()) {
                            mAudioVolumeHashSet = null;
                        }
                        devCustomizationPolicy.setAudioVolumes(mAudioVolumeHashSet);
                    } else {
                        // When the array itself is missing, setAudioVolumes is not called at all,
                        // so any earlier value on the policy stays as it was.
                        logInfo(TAG,"DEV_SETTINGS_AUDIO_VOLUMES" + " -> null", false);
                    }
                    break;
                }
                case "profileDeviceSettingsConfigItems": {
                    Parcelable[] deviceSettings = deviceCustomizationProfile.getParcelableArray(key);
                    if (deviceSettings != null) {
                        logInfo(TAG,"@extractDeviceSettingsConfigItemArray", false);
                        HashSet<DeviceSettingsConfigItem> mDeviceSettingsConfigHashSet = new HashSet<>();
                        for (Parcelable deviceSetting : deviceSettings) {

                            if (ManagedConfigParser.getInstance().hasError()) {
                                break;
                            }

                            Bundle deviceSettingBundle = (Bundle) deviceSetting;
                            // A null or empty element discards the whole set and stops the loop,
                            // so the policy receives null for this section.
                            if (deviceSettingBundle == null || deviceSettingBundle.isEmpty()) {
                                logInfo(TAG,"@extractDeviceSettingsConfigItemArray" + " - " + "null or empty bundle!", false);
                                mDeviceSettingsConfigHashSet = null;
                                break;
                            }

                            DeviceSettingsConfigItem.Builder deviceSettingsConfigItemBuilder = new DeviceSettingsConfigItem.Builder();
                            Set<String> deviceSettingBundleKeys = deviceSettingBundle.keySet();
                            // The mandatory key set passed below is built empty here, so the check
                            // runs against no required keys.
                            Set<String> mandatoryKeys = new HashSet<>();

                            if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(deviceSettingBundleKeys, mandatoryKeys)) {
                                // When the check reports a missing key, the whole section is
                                // discarded just as for an empty element.
                                mDeviceSettingsConfigHashSet = null;
                                break;
                            }

                            DeviceSettingsConfigItem deviceSettingsConfigItem;
                            try {
                                for (String deviceKey : deviceSettingBundleKeys) {

                                    if (ManagedConfigParser.getInstance().hasError()) {
                                        break;
                                    }

                                    logInfo(TAG,"@extractDeviceSettingsConfigItemArray" + " - parsing key : " + deviceKey, false);
                                    switch (deviceKey) {
                                        case "profileDeviceSettingsConfigName":
                                            deviceSettingsConfigItemBuilder.setName(deviceSettingBundle.getString(deviceKey));
                                            break;
                                        case "profileDeviceSettingsConfigOnoff":
                                            // Defaults to NA so a bad value still produces an
                                            // item. Enum.valueOf throws NullPointerException for a
                                            // null string and IllegalArgumentException for a name
                                            // that is not a constant; both are caught, leaving NA.
                                            DeviceSettingsConfigItem.CONFIG_TYPE config_type = DeviceSettingsConfigItem.CONFIG_TYPE.NA;
                                            try {
                                                config_type = DeviceSettingsConfigItem.CONFIG_TYPE.valueOf(deviceSettingBundle.getString(deviceKey));
                                            } catch (IllegalArgumentException | NullPointerException e) {
                                                logError(TAG, "Exception thrown - " + e.getMessage());
                                                e.printStackTrace();
                                            }
                                            deviceSettingsConfigItemBuilder.setConfigType(config_type);
                                            break;
                                        case "profileDeviceSettingsConfigValue":
                                            deviceSettingsConfigItemBuilder.setValue(deviceSettingBundle.getString(deviceKey));
                                            break;
                                        case "profileDeviceSettingsConfigModify":
                                            deviceSettingsConfigItemBuilder.setModify(deviceSettingBundle.getBoolean(deviceKey));
                                            break;
                                        case "profileDeviceSettingsConfigHide":
                                            deviceSettingsConfigItemBuilder.setHide(deviceSettingBundle.getBoolean(deviceKey));
                                            break;
                                        default:
                                            ManagedConfigParser.getInstance().addUnknownKeyError(deviceKey);
                                    }
                                }

                                // A fresh builder is made for each element, so values never carry
                                // over between array entries.
                                deviceSettingsConfigItem = deviceSettingsConfigItemBuilder.build();
                                // Only items with a non-empty name are kept; an entry with no name
                                // key is silently dropped. Exceptions here or in the key loop skip
                                // just this element.
                                if (!TextUtils.isEmpty(deviceSettingsConfigItem.mName))
                                    mDeviceSettingsConfigHashSet.add(deviceSettingsConfigItem);
                            } catch (Exception e) {
                                logInfo(TAG, "@extractDeviceSettingsConfigItemArray" + " - exception  " + e.getMessage(), false);
                                e.printStackTrace();
                            }
                        }
                        // Unlike the other sections, a zero-length array or one whose entries all
                        // lack names leaves an empty, non-null set on the policy; null arises only
                        // from the empty-element or mandatory-key breaks.
                        devCustomizationPolicy.setDeviceSettingsConfigItems(mDeviceSettingsConfigHashSet);
                    } else {
                        logInfo(TAG,"DEV_SETTINGS_CONFIG_ITEMS_BUNDLE_ARRAY_KEY" + " -> null", false);
                    }
                    break;
                }

                case "profileDeviceQP": {
                    Bundle quickPanelSettings = deviceCustomizationProfile.getBundle(key);
                    if (quickPanelSettings != null) {
                        Set<String> quickPanelKeys = quickPanelSettings.keySet();
                        for (String keyboardBundleKey : quickPanelKeys) {

                            if (ManagedConfigParser.getInstance().hasError()) {
                                break;
                            }

                            switch (keyboardBundleKey) {
                                case "profileDeviceQPEditing":
                                    devCustomizationPolicy.setQuickPanelEditing(quickPanelSettings.getBoolean(keyboardBundleKey));
                                    break;
                                case "profileDeviceQPItems":
                                    BaseBundle quickPanelToolTipsBundle = quickPanelSettings.getBundle(keyboardBundleKey);
                                    // Stays null when the items bundle is absent, so
                                    // setQuickPanelItems below receives null; an empty items
                                    // bundle instead yields an empty map.
                                    HashMap<Integer, Boolean> quickPanelItemsMap = null;
                                    if (quickPanelToolTipsBundle != null) {
                                        logInfo(TAG, "Extract quick panel items", false);
                                        Set<String> quickPanelToolTipKeys = quickPanelToolTipsBundle.keySet();
                                        quickPanelItemsMap = new HashMap<>();

                                        for (String toolTipKey : quickPanelToolTipKeys) {
                                            if (ManagedConfigParser.getInstance().hasError()) {
                                                break;
                                            }
                                            switch (toolTipKey) {
                                                case "profileDeviceQPItemAirplane":
                                                    // Each quick panel key is stored under a fixed
                                                    // integer id, with the profile boolean as the value,
                                                    // for example a Bt value of true becomes the entry 5
                                                    // to true.
                                                    quickPanelItemsMap.put(8, quickPanelToolTipsBundle.getBoolean(toolTipKey));
                                                    break;
                                                case "profileDeviceQPItemAllShareCast":
                                                    quickPanelItemsMap.put(15, quickPanelToolTipsBundle.getBoolean(toolTipKey));
                                                    break;
                                                case "profileDeviceQPItemBt":
                                                    quickPanelItemsMap.put(5, quickPanelToolTipsBundle.getBoolean(toolTipKey));
                                                    break;
                                                case "profileDeviceQPItemDormantMode":
                                                    quickPanelItemsMap.put(9, quickPanelToolTipsBundle.getBoolean(toolTipKey));
                                                    break;
                                                case "profileDeviceQPItemDex":
                                                    quickPanelItemsMap.put(24, quickPanelToolTipsBundle.getBoolean(toolTipKey));
                                                    break;
                                                case "profileDeviceQPItemDolby":
                                                    quickPanelItemsMap.put(25, quickPanelToolTipsBundle.getBoolean(toolTipKey));
                                                    break;
                                                case "profileDeviceQPItemNfc":
                                                    quickPanelItemsMap.put(16, quickPanelToolTipsBundle.getBoolean(toolTipKey));
                                                    break;
                                                case "profileDeviceQPItemRotate":
                                                    quickPanelItemsMap.put(4, quickPanelToolTipsBundle.getBoolean(toolTipKey));
                                                    break;
                                                case "profileDeviceQPItemSync":
                                                    quickPanelItemsMap.put(17, quickPanelToolTipsBundle.getBoolean(toolTipKey));
                                                    break;
                                                case "profileDeviceQPItemAlwaysOn":
                                                    quickPanelItemsMap.put(22, quickPanelToolTipsBundle.getBoolean(toolTipKey));
                                                    break;
                                                case "profileDeviceQPItemWifi":
                                                    quickPanelItemsMap.put(1, quickPanelToolTipsBundle.getBoolean(toolTipKey));
                                                    // the hotspot entry is only stored together with the Wi-Fi entry
                                                    quickPanelItemsMap.put(12,  quickPanelToolTipsBundle.getBoolean("profileDeviceQPItemHotspot"));
                                                    break;
                                                case "profileDeviceQPItemLocation":
                                                    quickPanelItemsMap.put(2, quickPanelToolTipsBundle.getBoolean(toolTipKey));
                                                    break;

                                                case "profileDeviceQPItemHotspot":
                                                    // Deliberately does nothing, so the hotspot key is
                                                    // not reported as unknown; when the Wi-Fi key is
                                                    // absent, the hotspot value is never stored.
                                                    break;
                                                default:
                                                    ManagedConfigParser.getInstance().addUnknownKeyError(toolTipKey);
                                            }
                                        }

                                    }
                                    devCustomizationPolicy.setQuickPanelItems(quickPanelItemsMap);
                                    break;
                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(keyboardBundleKey);
                            }
                        }
                    }
                    break;
                }
                case "profileDeviceLockscreen": {
                    Bundle lockScreenBundle = deviceCustomizationProfile.getBundle(key);
                    if (lockScreenBundle != null) {
                        LockScreenShortcut lockScreenShortcut = null;
                        // Only the shortcuts entry of the lock screen bundle is read; any other
                        // key in that bundle is ignored without an unknown-key error.
                        BaseBundle lockScreenShortcutBundle = lockScreenBundle.getBundle("profileDeviceLockscreenShortcuts");
                        logInfo(TAG,"extractLockScreenShortcut", false);
                        if (lockScreenShortcutBundle != null && !lockScreenShortcutBundle.isEmpty()) {

                            LockScreenShortcut.Builder builder = new LockScreenShortcut.Builder();
                            Set<String> lockScreenShortCutKeySet = lockScreenShortcutBundle.keySet();
                            for (String lockScreenShortCutKey : lockScreenShortCutKeySet) {

                                if (ManagedConfigParser.getInstance().hasError()) {
                                    break;
                                }

                                switch (lockScreenShortCutKey) {
                                    case "profileDeviceLockscreenShortcutsLeft":
                                        builder.leftShortcut(lockScreenShortcutBundle.getString(lockScreenShortCutKey));
                                        break;
                                    case "profileDeviceLockscreenShortcutsRight":
                                        builder.rightShortcut(lockScreenShortcutBundle.getString(lockScreenShortCutKey));
                                        break;
                                    default:
                                        ManagedConfigParser.getInstance().addUnknownKeyError(lockScreenShortCutKey);
                                }

                            }
                            lockScreenShortcut = builder.build();
                            // The shortcut is kept if at least one side is non-empty; with both
                            // sides empty or missing, null is stored instead.
                            if (TextUtils.isEmpty(lockScreenShortcut.mAppLeftShortcut) && TextUtils.isEmpty(lockScreenShortcut.mAppRightShortcut)) {
                                lockScreenShortcut = null;
                            }
                        }
                        // Called whenever the lock screen bundle exists, so a missing or empty
                        // shortcuts bundle explicitly stores null.
                        devCustomizationPolicy.setLockScreenShortcut(lockScreenShortcut);
                    }
                    break;
                }
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
            }
        }

        return devCustomizationPolicy;
    }

    /**
     * Requires a non-null bundle, since keySet is called without a check; the caller guards
     * against null elements before calling. Returns null only when neither a stream type nor a
     * level was found.
     */
    public static AudioVolume extractAudioVolume(Bundle audioVolumeBundle) {
        AudioVolume.Builder audioVolumeBuilder = new AudioVolume.Builder();
        Set<String> audioVolumeBundleKeys = audioVolumeBundle.keySet();
        // Starting at NA and an empty level lets the final check tell whether either key supplied
        // anything usable.
        AudioVolume.AUDIO_STREAM_TYPE stream_type = AudioVolume.AUDIO_STREAM_TYPE.NA;
        String stream_level = "";
        for (String audioVolumeBundleKey : audioVolumeBundleKeys) {

            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }

            switch (audioVolumeBundleKey) {
                case "profileDeviceAudioVolumeStream":
                    try {
                        String streamTypeStr = audioVolumeBundle.getString(audioVolumeBundleKey);
                        // An empty or missing stream string keeps NA without calling valueOf; an
                        // unknown name throws inside the try, is logged, and also leaves NA.
                        if (!TextUtils.isEmpty(streamTypeStr)) {
                            stream_type = AudioVolume.AUDIO_STREAM_TYPE.valueOf(streamTypeStr);
                        }
                    } catch (Exception e) {
                        logError(TAG, "@extractAudioVolumeBundle" + " - " + e.getMessage());
                    }
                    break;
                case "profileDeviceAudioVolumeLevel":
                    // getString may return null here, for example when the value is not a String;
                    // TextUtils.isEmpty below treats null the same as an empty string.
                    stream_level = audioVolumeBundle.getString(audioVolumeBundleKey);
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(audioVolumeBundleKey);
            }
        }
        // An entry with only one part still builds. For example, a level of 5 with no stream key
        // yields an AudioVolume with type NA and level 5, while an entry with neither yields null.
        if (stream_type.equals(AudioVolume.AUDIO_STREAM_TYPE.NA) && TextUtils.isEmpty(stream_level)) {return null;}
        audioVolumeBuilder.audioVolumeInfo(stream_type, stream_level);
        return audioVolumeBuilder.build();
    }

}
