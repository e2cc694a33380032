/*
 * Mutable description of a generic PTT key mapping: the target package and two intent strings, set
 * one by one. All three are compared and hashed together, and all three are masked in place before
 * output.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.keymapping;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * Generic PTT key mapping: the app that receives the key and the intents sent on press and on
 * release.
 */
public class KeyMappingGenericPTTConfiguration implements Maskable {
    private String mPackageName;
    /**
     * The press and release intents are independent, so either may be null while the other is set.
     * Equals treats a null value and a set one as different.
     */
    private String mPressIntent;
    private String mReleaseIntent;

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getPressIntent() {
        return mPressIntent;
    }

    public void setPressIntent(String pressIntent) {
        mPressIntent = pressIntent;
    }

    public String getReleaseIntent() {
        return mReleaseIntent;
    }

    public void setReleaseIntent(String releaseIntent) {
        mReleaseIntent = releaseIntent;
    }

    @Override
    public void maskFields() {
        // Each field is masked only if it is non-empty, so a mapping with no release intent still
        // has null there after masking.
        if (!TextUtils.isEmpty(mPackageName)) {
            mPackageName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mPressIntent)) {
            mPressIntent = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mReleaseIntent)) {
            mReleaseIntent = "STRING_USED";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeyMappingGenericPTTConfiguration)) {
            return false;
        }
        KeyMappingGenericPTTConfiguration other = (KeyMappingGenericPTTConfiguration) obj;
        return Objects.equals(other.mPackageName, mPackageName) && Objects.equals(other.mPressIntent, mPressIntent)
                && Objects.equals(other.mReleaseIntent, mReleaseIntent);
    }

    @Override
    public int hashCode() {
        // With all three fields null, Objects.hash gives 31 * (31 * (31 + 0) + 0) + 0 = 29791.
        return Objects.hash(mPackageName, mPressIntent, mReleaseIntent);
    }
}
