/*
 * Wraps one package-name string, set through a chained Builder, and compares instances by that
 * name.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicesettings;

import android.text.TextUtils;

import java.util.Objects;

/**
 * The input method to enforce, named by its package.
 */
public class InputMethod {

    public String mPackageName;

    private InputMethod(InputMethod.Builder builder) {
        mPackageName = builder.mPackageName;
    }

    public static class Builder {
        private String mPackageName;

        public InputMethod.Builder inputMethodInfo(String packageName) {
            mPackageName = packageName;
            return this;
        }

        public InputMethod build() {
            return new InputMethod(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InputMethod)) {
            return false;
        }
        return Objects.equals(((InputMethod) obj).mPackageName, mPackageName);
    }

    @Override
    public int hashCode() {
        // A null or empty name gives 31, and any other name gives 31 plus the string's hash, so
        // null and empty collide in hashing while equals still separates them.
        return 31 + (TextUtils.isEmpty(mPackageName) ? 0 : mPackageName.hashCode());
    }
}
