package parser;

import android.os.Bundle;
import android.os.Parcelable;

import com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountAdditionConfig;
import com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountPolicy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.policy.parser.ManagedConfigParser;
import app.kpu.util.KpuLog;

/**
 * Parses the device account configurations: per account type, the accounts added to the account
 * addition list.
 */
public abstract class DeviceAccountConfigParser {

    private static final String TAG = "DeviceAccountConfigurationParser";

    /**
     * Returns null for a null array, or when an entry lacks its account type; an error recorded on
     * the shared parser stops parsing and returns the configurations parsed so far.
     */
    public static HashSet<DeviceAccountAdditionConfig> parseDeviceAccountConfigs(Parcelable[] deviceAccountBundleArr) {
        KpuLog.logInfo(TAG, "@extractDeviceAccountConfigsBundleArr", false);
        if (deviceAccountBundleArr == null) {
            return null;
        }
        HashSet<DeviceAccountAdditionConfig> deviceAccountConfigs = new HashSet<>();
        for (Parcelable parcelable : deviceAccountBundleArr) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            Bundle deviceAccountBundle = (Bundle) parcelable;
            Set<String> keys = deviceAccountBundle.keySet();
            if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys,
                    Collections.singleton(DeviceAccountPolicy.DEVICE_ACCOUNT_POLICY_ADD_ACCOUNT_TYPE_KEY))) {
                return null;
            }
            DeviceAccountAdditionConfig.Builder builder = new DeviceAccountAdditionConfig.Builder();
            for (String key : keys) {
                if (ManagedConfigParser.getInstance().hasError()) {
                    break;
                }
                KpuLog.logInfo(TAG, "@extractDeviceAccountConfigsBundleArr - parsing key : " + key, false);
                switch (key) {
                    case DeviceAccountPolicy.DEVICE_ACCOUNT_POLICY_ADD_ACCOUNT_TYPE_KEY:
                        builder.setAccountType(deviceAccountBundle.getString(key));
                        break;
                    case DeviceAccountPolicy.DEVICE_ACCOUNT_POLICY_ADD_ACCOUNTS_TO_ADDITION_LIST_KEY:
                        // the list the accounts go to is named by the key they were given under
                        builder.setAccounts(deviceAccountBundle.getString(key)).setConfigType(key);
                        break;
                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;
                }
            }
            deviceAccountConfigs.add(builder.build());
        }
        return deviceAccountConfigs;
    }
}
