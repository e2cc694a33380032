// Stand-in for the Knox SDK's UniversalCredentialManager: the storage plugins in storages (none by default); keeps what it is told to manage, allow, install and enforce as lock type; calls succeed (0).
package com.samsung.android.knox.ucm.configurator;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UniversalCredentialManager {
    private static final UniversalCredentialManager INSTANCE = new UniversalCredentialManager();

    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());
    // The installed storage plugins (none until a test adds one)
    public final List<CredentialStorage> storages = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every caller of getUCMManager shares this enforced storage and the values map, because that
     * method always returns the same single instance, whatever Context is passed.
     */
    private volatile CredentialStorage enforcedStorage;

    public static UniversalCredentialManager getUCMManager(Context context) {
        return INSTANCE;
    }

    public CredentialStorage[] getAvailableCredentialStorages() {
        return storages.toArray(new CredentialStorage[0]);
    }

    public CredentialStorage getEnforcedCredentialStorageForLockType() {
        return enforcedStorage;
    }

    public int enforceCredentialStorageAsLockType(CredentialStorage storage, Bundle lockProperties) {
        enforcedStorage = storage;
        values.put("enforceCredentialStorageAsLockType", lockProperties);
        return 0;
    }

    /**
     * The password and options arguments are ignored here; the certificate bytes are stored under
     * the storage's package name plus the alias.
     */
    public int installCertificate(CredentialStorage storage, byte[] certificate, String alias, String password, Bundle options) {
        values.put("installCertificate:" + storage.packageName + ":" + alias, certificate);
        return 0;
    }

    /**
     * The result is always a new, empty Bundle in this stub, whatever storage is passed, instead
     * of that plugin's own configuration.
     */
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
