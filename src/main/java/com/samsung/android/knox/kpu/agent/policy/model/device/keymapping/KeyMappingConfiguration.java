package com.samsung.android.knox.kpu.agent.policy.model.device.keymapping;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * One hardware key event mapped to the app that it launches.
 */
public class KeyMappingConfiguration implements Maskable {

    /**
     * The key events an app can be mapped to, one per launch target kept by the key mapping
     * service.
     */
    public enum KEY_EVENT {
        PTT_PRESS,
        PTT_LONG_PRESS,
        TOP_PRESS,
        TOP_LONG_PRESS,
        SIDE_DOUBLE_PRESS
    }

    private String mPackageName;
    private KEY_EVENT mKeyEvent;

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public KEY_EVENT getKeyEvent() {
        return mKeyEvent;
    }

    public void setKeyEvent(KEY_EVENT keyEvent) {
        mKeyEvent = keyEvent;
    }

    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(mPackageName)) {
            mPackageName = "STRING_USED";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeyMappingConfiguration)) {
            return false;
        }
        KeyMappingConfiguration other = (KeyMappingConfiguration) obj;
        return Objects.equals(other.mPackageName, mPackageName) && other.mKeyEvent == mKeyEvent;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mPackageName, mKeyEvent);
    }
}
