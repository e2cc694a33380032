/*
 * Holds a policy model with nullable on/off flags, two plugin configurations (one general, one for
 * device lock), and transient config names plus a show-setting flag. The Boolean getters turn an
 * unset (null) flag into false. maskFields() swaps each non-empty config name for a fixed marker
 * and asks both configurations to mask themselves. getAPIValue() maps a bundle key to one of the
 * two configurations, and each DO/PO pair of keys returns the same field.
 */
package com.samsung.android.knox.kpu.agent.policy.model.ucm;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class UcmPolicy implements IPolicyModel, Maskable {

    /**
     * Each setting has a paired DO_ and PO_ key. Only the four *_BUNDLE_KEY constants are read by
     * getAPIValue() in this class.
     */
    public static final String DO_UCM_IS_CONTROLLED = "doUcmPolicyIsControlled";
    public static final String PO_UCM_IS_CONTROLLED = "poUcmPolicyIsControlled";

    public static final String DO_UCM_PLUGIN_BUNDLE_KEY = "doUcmPolicyPlugin";
    public static final String PO_UCM_PLUGIN_BUNDLE_KEY = "poUcmPolicyPlugin";

    public static final String DO_UCM_DEV_LOCK_BUNDLE_KEY = "doUcmPolicyDevLock";
    public static final String PO_UCM_DEV_LOCK_BUNDLE_KEY = "poUcmPolicyDevLock";

    /**
     * Negative result codes. Nothing in this class refers to them.
     */
    public static final int ERROR_UCM_KEYGUARD_INVALID_CONFIG_DATA = -100;
    public static final int ERROR_UCM_KEYGUARD_NO_CONFIG_DATA = -101;
    public static final int ERROR_UCM_BSI_NO_KNS_CONFIGURATOR = -102;
    public static final int ERROR_UCM_KEYGUARD_PIN_PROPERTY_CONFIG = -91;
    public static final int ERROR_UCM_KEYGUARD_PIN_PROPERTY_CONFIG_2 = -90;
    public static final int ERROR_UCM_PLUGIN_ESE_APPLET_UNINSTALL_BUT_DAR_EXIST = -93;
    public static final int ERROR_UCM_PLUGIN_ESE_APPLET_INSTALL_FAIL = -92;
    public static final int ERROR_UCM_PLUGIN_ESE_DAR_NOT_EXIST = -94;
    public static final int ERROR_UCM_PLUGIN_NOT_BINDING = -95;

    public static final String DO_UCM_PLUGIN_ENABLED = "doUcmPolicyPluginEnabled";
    public static final String DO_UCM_PLUGIN_CONFIG_NAME_KEY = "doUcmPolicyPluginConfigName";

    public static final String PO_UCM_PLUGIN_ENABLED = "poUcmPolicyPluginEnabled";
    public static final String PO_UCM_PLUGIN_CONFIG_NAME_KEY = "poUcmPolicyPluginConfigName";

    public static final String DO_UCM_DEV_LOCK_ENABLED = "doUcmPolicyDevLockEnable";
    public static final String PO_UCM_DEV_LOCK_ENABLED = "poUcmPolicyDevLockEnable";

    public static final String DO_UCM_DEV_LOCK_CONFIG_NAME_KEY = "doUcmPolicyDevLockConfigName";
    public static final String PO_UCM_DEV_LOCK_CONFIG_NAME_KEY = "poUcmPolicyDevLockConfigName";

    public static final String DO_UCM_DEV_LOCK_SHOW_SETTING_KEY = "doUcmPolicyDevLockShowSetting";
    public static final String PO_UCM_DEV_LOCK_SHOW_SETTING_KEY = "poUcmPolicyDevLockShowSetting";

    public static final String UCM_PLUGIN_CONFIGURATION_BUNDLE_ARR_KEY = "configUcmPlugins";
    public static final String UCM_CERTIFICATE_BUNDLE_ARR_KEY = "configCertificates";

    /**
     * Each flag is a distinct power of two, so they can be ORed into one mask. For example, 1 | 2
     * | 8 = 11 sets FLAG_INIT_PIN_DONE, FLAG_MAX_RETRY_COUNT_DONE and FLAG_MINIMUM_LEN_DONE.
     */
    public static final int FLAG_INIT_PIN_DONE = 1;
    public static final int FLAG_MAX_RETRY_COUNT_DONE = 2;
    public static final int FLAG_MAXIMUM_LEN_DONE = 4;
    public static final int FLAG_MINIMUM_LEN_DONE = 8;

    /**
     * Boxed Boolean lets null stand for "never set", separate from an explicit false. The getters
     * below report null as false.
     */
    private Boolean mIsPolicyEnabled;
    private UcmPluginConfiguration mPluginConfiguration;
    private Boolean mIsPluginEnabled;
    private Boolean mIsDevLockEnabled;
    private UcmPluginConfiguration mPluginConfigurationDevLock;
    /**
     * Java serialization skips transient fields, so these three are not written out with the rest
     * of the object.
     */
    private transient String mConfigName;
    private transient String mDevLockConfigName;
    private transient Boolean mDevLockShowSetting;

    @Override
    public boolean isPolicyEnabled() {
        // Returns false both when the flag was never set and when it was set to false.
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    public boolean isPluginEnabled() {
        return mIsPluginEnabled == null ? false : mIsPluginEnabled;
    }

    public boolean isDevLockEnabled() {
        return mIsDevLockEnabled == null ? false : mIsDevLockEnabled;
    }

    public UcmPluginConfiguration getPluginConfiguration() {
        return mPluginConfiguration;
    }

    public UcmPluginConfiguration getPluginConfigurationDevLock() {
        return mPluginConfigurationDevLock;
    }

    public String getConfigName() {
        return mConfigName;
    }

    public String getDevLockConfigName() {
        return mDevLockConfigName;
    }

    /**
     * Also returns false while the setter has never been called.
     */
    public boolean getDevLockShowSetting() {
        return mDevLockShowSetting == null ? false : mDevLockShowSetting;
    }

    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        mIsPolicyEnabled = isPolicyEnabled;
    }

    public void setPluginEnable(Boolean isPluginEnable) {
        mIsPluginEnabled = isPluginEnable;
    }

    public void setDevLockEnable(Boolean isDevLockEnable) {
        mIsDevLockEnabled = isDevLockEnable;
    }

    public void setPluginConfiguration(UcmPluginConfiguration pluginConfiguration) {
        mPluginConfiguration = pluginConfiguration;
    }

    public void setPluginConfigurationDevLock(UcmPluginConfiguration pluginConfiguration) {
        mPluginConfigurationDevLock = pluginConfiguration;
    }

    public void setConfigName(String configName) {
        this.mConfigName = configName;
    }

    public void setDevLockConfigName(String configName) {
        this.mDevLockConfigName = configName;
    }

    /**
     * The primitive argument is autoboxed, so once this setter runs the field can no longer be
     * null.
     */
    public void setDevLockShowSetting(boolean devLockShowSetting) {
        this.mDevLockShowSetting = devLockShowSetting;
    }

    @Override
    public void maskFields() {
        // TextUtils.isEmpty is true for null and for "", so only a non-empty name is replaced. The
        // marker shows that a name was set without keeping its value.
        if (!TextUtils.isEmpty(mDevLockConfigName)) {
            mDevLockConfigName = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mConfigName)) {
            mConfigName = "STRING_USED";
        }

        // The nested configurations are masked in place. The objects returned by the getters are
        // changed too, not copies.
        if (mPluginConfigurationDevLock != null) {
            mPluginConfigurationDevLock.maskFields();
        }

        if (mPluginConfiguration != null) {
            mPluginConfiguration.maskFields();
        }
    }

    @Override
    public Object getAPIValue(String key) {
        Object value;

        // A switch on a String throws NullPointerException when key is null. An unknown key falls
        // to default and yields null.
        switch (key){
            case DO_UCM_PLUGIN_BUNDLE_KEY:
                value = mPluginConfiguration;
                break;

            case DO_UCM_DEV_LOCK_BUNDLE_KEY:
            case PO_UCM_DEV_LOCK_BUNDLE_KEY:
                value = mPluginConfigurationDevLock;
                break;

            // Returns the same field as DO_UCM_PLUGIN_BUNDLE_KEY, even though it sits in a
            // separate case.
            case PO_UCM_PLUGIN_BUNDLE_KEY:
                value = mPluginConfiguration;
                break;

            default:
                value = null;
        }

        return value;
    }
}
