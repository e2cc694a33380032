/*
 * Mutable value object for one private key access grant. Setters fill the five string fields,
 * equals and hashCode compare all five, and maskFields overwrites the user-given ones in place
 * before logging or reporting.
 */
package com.samsung.android.knox.kpu.agent.policy.model.certificate;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * One app allowed to read a private key: the key alias and its storage, the app package, and the
 * host and port the app may use the key for.
 */
public class AppToReadPrivateKeyConfiguration implements Maskable {
    private String mAllowedAppsAlias;
    private String mAllowedAppsStorageName;
    private String mAllowedAppsPkgName;
    /**
     * The port is kept as a string, so no number or range check happens here, and "443" and "0443"
     * are different values to equals.
     */
    private String mAllowedAppsPort;
    private String mAllowedAppsHost;

    public String getAllowedAppsAlias() {
        return mAllowedAppsAlias;
    }

    public void setAllowedAppsAlias(String alias) {
        mAllowedAppsAlias = alias;
    }

    public String getAllowedAppsStorageName() {
        return mAllowedAppsStorageName;
    }

    public void setAllowedAppsStorageName(String storageName) {
        mAllowedAppsStorageName = storageName;
    }

    public String getAllowedAppsPkgName() {
        return mAllowedAppsPkgName;
    }

    public void setAllowedAppsPkgName(String pkgName) {
        mAllowedAppsPkgName = pkgName;
    }

    public String getAllowedAppsPort() {
        return mAllowedAppsPort;
    }

    public void setAllowedAppsPort(String port) {
        mAllowedAppsPort = port;
    }

    public String getAllowedAppsHost() {
        return mAllowedAppsHost;
    }

    public void setAllowedAppsHost(String host) {
        mAllowedAppsHost = host;
    }

    @Override
    public void maskFields() {
        // Only non-empty values are replaced, so null and empty stay distinguishable after
        // masking. The storage name is never masked and keeps its value.
        if (!TextUtils.isEmpty(mAllowedAppsAlias)) {
            mAllowedAppsAlias = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mAllowedAppsPkgName)) {
            mAllowedAppsPkgName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mAllowedAppsHost)) {
            mAllowedAppsHost = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mAllowedAppsPort)) {
            mAllowedAppsPort = "STRING_USED";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AppToReadPrivateKeyConfiguration)) {
            return false;
        }
        AppToReadPrivateKeyConfiguration other = (AppToReadPrivateKeyConfiguration) obj;
        // Masking rewrites fields in place, so a masked copy no longer equals its unmasked
        // original. Two grants with different hosts can also become equal once both are masked.
        return Objects.equals(other.mAllowedAppsAlias, mAllowedAppsAlias)
                && Objects.equals(other.mAllowedAppsStorageName, mAllowedAppsStorageName)
                && Objects.equals(other.mAllowedAppsPkgName, mAllowedAppsPkgName)
                && Objects.equals(other.mAllowedAppsPort, mAllowedAppsPort)
                && Objects.equals(other.mAllowedAppsHost, mAllowedAppsHost);
    }

    @Override
    public int hashCode() {
        // Objects.hash counts null fields as 0, matching the null-safe Objects.equals comparisons
        // above, so equal grants always hash equally.
        return Objects.hash(mAllowedAppsAlias, mAllowedAppsStorageName, mAllowedAppsPkgName, mAllowedAppsPort,
                mAllowedAppsHost);
    }
}
