/*
 * Mutable bean with an int source and a string payload. maskFields overwrites the payload in
 * place, so a masked object shows only that data was set, and equals and hashCode cover both
 * fields.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dex;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * The logo DeX shows while loading: where it comes from and its data.
 */
public class DexLoadingLogo implements Maskable {
    /**
     * Stays 0 until setLogoSource is called.
     */
    private int mLogoSource;
    private String mLogoData;

    public int getLogoSource() {
        return mLogoSource;
    }

    public void setLogoSource(int logoSource) {
        mLogoSource = logoSource;
    }

    public String getLogoData() {
        return mLogoData;
    }

    public void setLogoData(String logoData) {
        mLogoData = logoData;
    }

    @Override
    public void maskFields() {
        // Null or empty data is left as is, so masking keeps the difference between set and unset.
        if (!TextUtils.isEmpty(mLogoData)) {
            mLogoData = "STRING_USED";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DexLoadingLogo)) {
            return false;
        }
        DexLoadingLogo other = (DexLoadingLogo) obj;
        return other.mLogoSource == mLogoSource && Objects.equals(other.mLogoData, mLogoData);
    }

    @Override
    public int hashCode() {
        // Example: source 2 and no data give 31 * (31 + 2) + 0 = 1023.
        return 31 * (31 + mLogoSource) + (TextUtils.isEmpty(mLogoData) ? 0 : mLogoData.hashCode());
    }
}
