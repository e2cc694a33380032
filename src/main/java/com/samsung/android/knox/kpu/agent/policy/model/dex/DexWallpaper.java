/*
 * Mutable bean for three wallpaper settings: two ints and a string payload. maskFields replaces a
 * non-empty payload with a fixed marker string in place. equals and hashCode cover all three
 * fields, so after masking, two objects whose payloads differed become equal.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dex;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * The DeX wallpaper: which screen it goes to, where the image comes from, and the image data.
 * Which defaults to 11 when the configuration does not say.
 */
public class DexWallpaper implements Maskable {
    private int mWallpaperWhich = 11;
    private int mWallpaperSource;
    private String mWallpaperData;

    public int getWallpaperWhich() {
        return mWallpaperWhich;
    }

    public void setWallpaperWhich(int wallpaperWhich) {
        mWallpaperWhich = wallpaperWhich;
    }

    public int getWallpaperSource() {
        return mWallpaperSource;
    }

    public void setWallpaperSource(int wallpaperSource) {
        mWallpaperSource = wallpaperSource;
    }

    public String getWallpaperData() {
        return mWallpaperData;
    }

    public void setWallpaperData(String wallpaperData) {
        mWallpaperData = wallpaperData;
    }

    @Override
    public void maskFields() {
        // Masking changes this object, not a copy, so the real data is gone once this runs.
        if (!TextUtils.isEmpty(mWallpaperData)) {
            mWallpaperData = "STRING_USED";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DexWallpaper)) {
            return false;
        }
        DexWallpaper other = (DexWallpaper) obj;
        return other.mWallpaperWhich == mWallpaperWhich && other.mWallpaperSource == mWallpaperSource
                && Objects.equals(other.mWallpaperData, mWallpaperData);
    }

    @Override
    public int hashCode() {
        // With the defaults (which 11, source 0, no data) the steps are 31 + 11 = 42, then 42 * 31
        // + 0 = 1302, then 1302 * 31 + 0 = 40362.
        int result = 31 + mWallpaperWhich;
        result = 31 * result + mWallpaperSource;
        result = 31 * result + (TextUtils.isEmpty(mWallpaperData) ? 0 : mWallpaperData.hashCode());
        return result;
    }
}
