/*
 * Immutable pair of left and right lock-screen shortcut strings, created through a Builder and
 * compared by value. Two shortcuts are equal only when both sides match under Objects.equals, and
 * the hash combines both strings so equal objects hash alike.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicecustomization;

import android.text.TextUtils;

import java.util.Objects;

public class LockScreenShortcut {
    public final String mAppLeftShortcut;
    public final String mAppRightShortcut;

    private LockScreenShortcut(Builder builder) {
        mAppLeftShortcut = builder.mAppLeftShortcut;
        mAppRightShortcut = builder.mAppRightShortcut;
    }

    public static class Builder {
        String mAppLeftShortcut;
        String mAppRightShortcut;

        public Builder leftShortcut(String appLeftShortcut) {
            mAppLeftShortcut = appLeftShortcut;
            return this;
        }

        public Builder rightShortcut(String appRightShortcut) {
            mAppRightShortcut = appRightShortcut;
            return this;
        }

        /**
         * Either side stays null if its setter was never called.
         */
        public LockScreenShortcut build() {
            return new LockScreenShortcut(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof LockScreenShortcut)) {
            return false;
        }

        LockScreenShortcut lockscreenShortcut = (LockScreenShortcut) obj;

        if (!Objects.equals(mAppLeftShortcut, lockscreenShortcut.mAppLeftShortcut)) {
            return false;
        }

        if (!Objects.equals(mAppRightShortcut, lockscreenShortcut.mAppRightShortcut)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Null and empty strings both add 0, so a null side and an empty side hash the same even
        // though equals tells them apart; for example left null and right "" give 31 * 31 + 0 =
        // 961.
        int hash = 31 + (TextUtils.isEmpty(mAppLeftShortcut) ? 0 : mAppLeftShortcut.hashCode());
        hash = hash * 31 + (TextUtils.isEmpty(mAppRightShortcut) ? 0 : mAppRightShortcut.hashCode());
        return hash;
    }
}
