/*
 * Groups a peripheral plugin's name with a map from peripheral name to that peripheral's profile.
 * Callers fill the map through the live reference that the getter returns. Masking passes down to
 * each peripheral but leaves the plugin name unchanged. Equality compares the name and the whole
 * map.
 */
package com.samsung.android.knox.kpu.agent.policy.model.peripherals;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One peripheral plugin and its peripherals, keyed by peripheral name.
 */
public class PluginProfile implements Maskable {
    private String mPeripheralPluginName;
    /**
     * A HashMap, so putting a second profile under an existing name replaces the first.
     */
    private Map<String, PeripheralProfile> mPeripheralset = new HashMap<>();

    public PluginProfile(String peripheralPluginName) {
        mPeripheralPluginName = peripheralPluginName;
    }

    /**
     * Never null; an unnamed plugin gives an empty name.
     */
    public String getPeripheralPluginName() {
        return mPeripheralPluginName == null ? "" : mPeripheralPluginName;
    }

    public Map<String, PeripheralProfile> getPeripheralset() {
        return mPeripheralset;
    }

    @Override
    public void maskFields() {
        if (mPeripheralset != null) {
            // Masks each value in place and leaves the keys alone, so a masked map is still keyed
            // by the original names.
            for (PeripheralProfile peripheralProfile : mPeripheralset.values()) {
                peripheralProfile.maskFields();
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PluginProfile)) {
            return false;
        }
        PluginProfile other = (PluginProfile) obj;
        return Objects.equals(other.mPeripheralPluginName, mPeripheralPluginName)
                && Objects.equals(other.mPeripheralset, mPeripheralset);
    }

    @Override
    public int hashCode() {
        // Uses the same scheme as PeripheralProfile: a null or empty name adds 0 and an empty map
        // hashes to 0, which gives 961.
        int result = 31 + (TextUtils.isEmpty(mPeripheralPluginName) ? 0 : mPeripheralPluginName.hashCode());
        return 31 * result + (mPeripheralset == null ? 0 : mPeripheralset.hashCode());
    }
}
