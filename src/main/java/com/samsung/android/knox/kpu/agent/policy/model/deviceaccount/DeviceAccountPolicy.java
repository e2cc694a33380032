/*
 * Holds a device-account-addition policy, made of an enabled flag, a policy-enabled flag and a set
 * of addition configurations, all filled through setters. getAPIValue answers the same flag for
 * both its DO and PO keys, while the typed getters turn an unset flag into false. maskFields swaps
 * the configuration set for a copy in which each entry keeps its account type and config type but
 * has its accounts replaced by a fixed marker.
 */
package com.samsung.android.knox.kpu.agent.policy.model.deviceaccount;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.HashSet;
import java.util.Set;

public class DeviceAccountPolicy implements IPolicyModel, Maskable {

    public static final String DEVICE_ACCOUNT_POLICY_ADD_ACCOUNT_TYPE_KEY = "profileDeviceAccountPolicyAddAccountType";
    public static final String DEVICE_ACCOUNT_POLICY_ADD_ACCOUNTS_TO_ADDITION_LIST_KEY = "profileDeviceAccountPolicyAddAccountsToAdditionList";
    public static final String DEVICE_ACCOUNT_POLICY_CONFIGS_KEY = "profileDeviceAccountPolicyConfigurations";
    public static final String DEVICE_ACCOUNT_POLICY_CONFIG_KEY = "profileDeviceAccountPolicyConfiguration";
    public static final String DO_DEVICE_ACCOUNT_ADDITION_ISENABLED_KEY = "doDeviceAccountAdditionIsEnabled";
    public static final String DO_DEVICE_ACCOUNT_POLICY_ISCONTROLLED_KEY = "doDeviceAccountPolicyIsControlled";
    public static final String PO_DEVICE_ACCOUNT_ADDITION_ISENABLED_KEY = "poDeviceAccountAdditionIsEnabled";
    public static final String PO_DEVICE_ACCOUNT_POLICY_ISCONTROLLED_KEY = "poDeviceAccountPolicyIsControlled";

    /**
     * Null until setDeviceAccountAdditionConfigs is called; until then getAPIValue and the getter
     * return null.
     */
    private Set<DeviceAccountAdditionConfig> mDeviceAccountAdditionConfigs;
    /**
     * Whether adding device accounts is enabled.
     *
     * <p>Returned for doDeviceAccountAdditionIsEnabled or poDeviceAccountAdditionIsEnabled</p>
     */
    private Boolean mIsDeviceAccountAdditionEnabled;
    private Boolean mIsPolicyEnabled;

    @Override
    public Object getAPIValue(String apiKey) {
        Object value;
        // apiKey must not be null or the switch throws NullPointerException. The account-type,
        // addition-list, single-config and is-controlled keys have no case and give null.
        switch (apiKey) {
            case DO_DEVICE_ACCOUNT_ADDITION_ISENABLED_KEY:
            case PO_DEVICE_ACCOUNT_ADDITION_ISENABLED_KEY:
                // Returns the raw Boolean, so an unset flag gives null here but false from
                // isDeviceAccountAdditionEnabled.
                value = mIsDeviceAccountAdditionEnabled;
                break;
            case DEVICE_ACCOUNT_POLICY_CONFIGS_KEY:
                value = mDeviceAccountAdditionConfigs;
                break;
            default:
                value = null;
        }
        return value;
    }

    public Set<DeviceAccountAdditionConfig> getDeviceAccountAdditionConfigs() {
        return mDeviceAccountAdditionConfigs;
    }

    public boolean isDeviceAccountAdditionEnabled() {
        return mIsDeviceAccountAdditionEnabled == null ? false : mIsDeviceAccountAdditionEnabled;
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    public void setDeviceAccountAdditionConfigs(Set<DeviceAccountAdditionConfig> deviceAccountAdditionConfigs) {
        mDeviceAccountAdditionConfigs = deviceAccountAdditionConfigs;
    }

    public void setDeviceAccountAdditionEnabled(Boolean deviceAccountAdditionEnabled) {
        mIsDeviceAccountAdditionEnabled = deviceAccountAdditionEnabled;
    }

    public void setPolicyEnabled(Boolean policyEnabled) {
        this.mIsPolicyEnabled = policyEnabled;
    }

    @Override
    public void maskFields() {
        Set<DeviceAccountAdditionConfig> deviceAccountAdditionConfigs = mDeviceAccountAdditionConfigs;
        // A null or empty set is left as it is.
        if (deviceAccountAdditionConfigs != null && deviceAccountAdditionConfigs.size() > 0) {
            // A new set is built rather than editing entries, so the set a caller passed to the
            // setter and its config objects are left unchanged.
            Set<DeviceAccountAdditionConfig> deviceAccountAdditionConfigsMask = new HashSet<DeviceAccountAdditionConfig>();
            for (DeviceAccountAdditionConfig deviceAccountAdditionConfig: deviceAccountAdditionConfigs) {
                // For example, an entry with account type A, config type C and any accounts value
                // becomes a new entry with A, C and accounts set to STRING_USED.
                deviceAccountAdditionConfigsMask.add( new DeviceAccountAdditionConfig.Builder().setAccountType(deviceAccountAdditionConfig.mAccountType).setAccounts("STRING_USED").setConfigType(deviceAccountAdditionConfig.mConfigType).build());
            }
            mDeviceAccountAdditionConfigs = deviceAccountAdditionConfigsMask;
        }
    }
}
