/*
 * Holds one app update rule, an update type plus an app list string, built once through its
 * Builder and compared by value.
 */
package com.samsung.android.knox.kpu.agent.policy.model.application;

import android.text.TextUtils;

import java.util.Objects;

/**
 * App update control: whether updates of the listed apps are allowed or blocked.
 */
public class AppUpdate {

    public enum APP_UPDATE {
        NONE,
        ALLOW,
        BLOCK
    }

    /**
     * These fields are public and not final, so they can change after build. Doing so while the
     * object sits in a hash set or map changes its hash.
     */
    public APP_UPDATE mType;
    public String mApps;

    private AppUpdate(AppUpdate.Builder builder) {
        mType = builder.mType;
        mApps = builder.mApps;
    }

    public static class Builder {
        private APP_UPDATE mType;
        private String mApps;

        /**
         * Sets both values in one call. A Builder on which this is never called builds a rule with
         * a null type and null apps.
         */
        public AppUpdate.Builder appUpdateInfo(APP_UPDATE type, String apps) {
            mType = type;
            mApps = apps;
            return this;
        }

        public AppUpdate build() {
            return new AppUpdate(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AppUpdate)) {
            return false;
        }
        AppUpdate other = (AppUpdate) obj;
        return other.mType == mType && Objects.equals(other.mApps, mApps);
    }

    @Override
    public int hashCode() {
        // A null app string and an empty one both hash as 0, while equals still tells them apart.
        // With a null type and null apps the hash is 31 * 31 = 961.
        int result = 31 + (mType == null ? 0 : mType.hashCode());
        return 31 * result + (TextUtils.isEmpty(mApps) ? 0 : mApps.hashCode());
    }
}
