// Stand-in for the Knox SDK's UniversalCredentialManager: no storage plugin installed; keeps what it is told to manage and allow; calls succeed (0).
package com.samsung.android.knox.ucm.configurator;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;

import com.samsung.android.knox.AppIdentity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UniversalCredentialManager {
    private static final UniversalCredentialManager INSTANCE = new UniversalCredentialManager();

    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    public static UniversalCredentialManager getUCMManager(Context context) {
        return INSTANCE;
    }

    public CredentialStorage[] getAvailableCredentialStorages() {
        return new CredentialStorage[0];
    }

    public CredentialStorage getEnforcedCredentialStorageForLockType() {
        return null;
    }

    public Bundle getCredentialStoragePluginConfiguration(CredentialStorage storage) {
        return new Bundle();
    }

    public BaseBundle getODESettingsConfiguration() {
        return new Bundle();
    }

    public int manageCredentialStorage(CredentialStorage storage, boolean manage) {
        values.put("manageCredentialStorage:" + storage.packageName, manage);
        return 0;
    }

    public boolean isCredentialStorageManaged(CredentialStorage storage) {
        return Boolean.TRUE.equals(values.get("manageCredentialStorage:" + storage.packageName));
    }

    public int addPackagesToWhiteList(CredentialStorage storage, List<AppIdentity> apps, Bundle options) {
        values.put("addPackagesToWhiteList:" + storage.packageName, apps);
        return 0;
    }
}
