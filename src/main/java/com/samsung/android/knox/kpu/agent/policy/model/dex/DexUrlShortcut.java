/*
 * Immutable description of a DeX URL shortcut: a URL with its title, a package name and an x/y
 * position, created through the nested Builder. The constants hold key strings for the URL, title,
 * browser and position entries. equals compares all five fields, and hashCode folds the same
 * fields in the same order, so equal shortcuts hash alike.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dex;

import android.text.TextUtils;

import java.util.Objects;

public class DexUrlShortcut {

    public static final String DEX_PROFILE_URLSHORTCUT_URL_KEY = "profileDexUrl";

    public static final String DEX_PROFILE_URLSHORTCUT_TITLE_KEY = "profileDexUrlTitle";

    public static final String DEX_PROFILE_URLSHORTCUT_BROWSER_KEY = "profileDexUrlBrowser";

    public static final String DEX_PROFILE_URLSHORTCUT_X_POS_KEY = "profileDexUrlPosX";

    public static final String DEX_PROFILE_URLSHORTCUT_Y_POS_KEY = "profileDexUrlPosY";

    public final String mUrl;

    public final String mUrlTitle;

    public final String mUrlPackageName;

    public final int mPosX;

    public final int mPosY;

    private DexUrlShortcut(Builder builder) {
        this.mUrl = builder.mUrl;
        this.mUrlTitle = builder.mUrlTitle;
        this.mUrlPackageName = builder.mUrlPackageName;
        this.mPosX = builder.mPosX;
        this.mPosY = builder.mPosY;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof DexUrlShortcut)) {
            return false;
        } else {
            DexUrlShortcut dexUrlShortcut = (DexUrlShortcut) obj;
            if (Objects.equals(mUrl, dexUrlShortcut.mUrl) &&
                    Objects.equals(mUrlTitle, dexUrlShortcut.mUrlTitle) &&
                    Objects.equals(mUrlPackageName, dexUrlShortcut.mUrlPackageName) &&
                    (dexUrlShortcut.mPosX == mPosX) && (dexUrlShortcut.mPosY == mPosY)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        // Empty and null strings both hash as 0. For example, a shortcut with no strings at
        // position (2, 3) gives 31, then 961, 29791, 923523 and finally 28629216.
        int result = 31 + (TextUtils.isEmpty(mUrl) ? 0 : mUrl.hashCode());

        result = (31 * result) + (TextUtils.isEmpty(mUrlTitle) ? 0 : mUrlTitle.hashCode());

        result = (31 * result) + (!TextUtils.isEmpty(mUrlPackageName) ? mUrlPackageName.hashCode() : 0);

        result = (31 * result) + mPosX;

        result = (31 * result) + mPosY;
        return result;
    }

    public static class Builder {
        String mUrl;

        String mUrlTitle;

        String mUrlPackageName;

        /**
         * Positions that are never set through position() stay at the int default of 0.
         */
        int mPosX;

        int mPosY;

        /**
         * The URL and title are set together, so calling url again replaces both.
         */
        public Builder url(String url, String urlTitle) {
            mUrl = url;
            mUrlTitle = urlTitle;
            return this;
        }

        public Builder packageName(String urlPackageName) {
            mUrlPackageName = urlPackageName;
            return this;
        }

        public Builder position(int posX, int posY) {
            mPosX = posX;
            mPosY = posY;
            return this;
        }

        public DexUrlShortcut build() {
            return new DexUrlShortcut(this);
        }
    }
}
