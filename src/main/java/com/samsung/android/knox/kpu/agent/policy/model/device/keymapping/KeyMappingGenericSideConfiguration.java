/*
 * Mutable description of a generic Side key mapping: a target package and one press intent, both
 * compared and hashed together and masked in place before output. Unlike the Top and PTT models it
 * has no release intent.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.keymapping;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * Generic Side key mapping: the app that receives the key and the intent sent on press.
 */
public class KeyMappingGenericSideConfiguration implements Maskable {
    private String mPackageName;
    private String mPressIntent;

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

    @Override
    public void maskFields() {
        // Only non-empty values are replaced; null or empty ones stay, so a missing intent still
        // shows as missing.
        if (!TextUtils.isEmpty(mPackageName)) {
            mPackageName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mPressIntent)) {
            mPressIntent = "STRING_USED";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeyMappingGenericSideConfiguration)) {
            return false;
        }
        KeyMappingGenericSideConfiguration other = (KeyMappingGenericSideConfiguration) obj;
        return Objects.equals(other.mPackageName, mPackageName) && Objects.equals(other.mPressIntent, mPressIntent);
    }

    @Override
    public int hashCode() {
        // With both fields null the hash is 31 * (31 + 0) + 0 = 961.
        return Objects.hash(mPackageName, mPressIntent);
    }
}
