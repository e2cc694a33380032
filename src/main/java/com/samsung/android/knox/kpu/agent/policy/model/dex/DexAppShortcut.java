/*
 * Models an immutable DeX app shortcut: a component given by package and class name, plus an
 * integer x/y position. Instances are made only through the nested Builder, because the
 * constructor is private. equals and hashCode use all four values, so shortcuts compare by
 * content. DexCustomizationProfile.maskFields rebuilds instances that keep the same position.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dex;

import android.text.TextUtils;

import java.util.Objects;

public class DexAppShortcut {

    public final String mPackageName;
    public final String mClassName;
    public final int mPosX;
    public final int mPosY;
    public static final String DEX_PROFILE_APPSHORTCUT_PACKAGENAME_KEY = "profileDexAppShortCutPackageName";
    public static final String DEX_PROFILE_APPSHORTCUT_CLASSNAME_KEY = "profileDexAppShortCutClassName";
    public static final String DEX_PROFILE_APPSHORTCUT_X_POS_KEY = "profileDexAppShortCutPosX";
    public static final String DEX_PROFILE_APPSHORTCUT_Y_POS_KEY = "profileDexAppShortCutPosY";

    /**
     * Copies the builder's current values, so a Builder that is changed after build() does not
     * affect instances already built.
     */
    private DexAppShortcut(Builder builder) {
        this.mPackageName = builder.mPackageName;
        this.mClassName = builder.mClassName;
        this.mPosX = builder.mPosX;
        this.mPosY = builder.mPosY;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        else if (obj == null) return false;
        else if (!(obj instanceof DexAppShortcut)) return false;
        else {
            DexAppShortcut other = (DexAppShortcut) obj;
            return Objects.equals(other.mPackageName, this.mPackageName) &&
                    Objects.equals(other.mClassName, this.mClassName) &&
                    other.mPosX == this.mPosX &&
                    other.mPosY == this.mPosY;
        }
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Null and "" both hash as 0 while equals still tells them apart, so unequal objects may
        // share a hash. Example: null names at position (2, 3) give 1, 31, 961, 29793, then
        // 923586.
        result = result * 31 + (TextUtils.isEmpty(this.mPackageName) ? 0 : this.mPackageName.hashCode());
        result = result * 31 + (TextUtils.isEmpty(this.mClassName) ? 0 : this.mClassName.hashCode());
        result = result * 31 + this.mPosX;
        result = result * 31 + this.mPosY;
        return result;
    }

    public static class Builder {

        String mPackageName;
        String mClassName;
        /**
         * Positions are 0 if position() is never called; names are null if componentName() is
         * never called.
         */
        int mPosX;
        int mPosY;

        public Builder() {
        }

        /**
         * Argument order is package first, then class.
         */
        public Builder componentName(String packageName, String className) {
            this.mClassName = className;
            this.mPackageName = packageName;
            return this;
        }

        public Builder position(int posx, int posy) {
            this.mPosX = posx;
            this.mPosY = posy;
            return this;
        }

        public DexAppShortcut build() {
            return new DexAppShortcut(this);
        }
    }
}
