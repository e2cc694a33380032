/*
 * Bundles three power-saving flags (enabled, CPU limit, brightness reduction) into one object made
 * through a Builder, with value equality over all three. The builder's only setter takes all three
 * as primitives at once, so a built object has either all flags set or, if powerSavingInfo was
 * never called, all null. The fields are public and not final, so they can still change after
 * build.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicesettings;

import java.util.Objects;

public class PowerSaving {

    public Boolean mPowerSavingEnabled;
    public Boolean mPowerSavingLimitCPU;
    public Boolean mPowerSavingReduceBrightness;

    private PowerSaving(PowerSaving.Builder builder) {
        mPowerSavingEnabled = builder.mPowerSavingEnabled;
        mPowerSavingLimitCPU = builder.mPowerSavingLimitCPU;
        mPowerSavingReduceBrightness = builder.mPowerSavingReduceBrightness;
    }

    public static class Builder {
        private Boolean mPowerSavingEnabled;
        private Boolean mPowerSavingLimitCPU;
        private Boolean mPowerSavingReduceBrightness;

        public PowerSaving.Builder powerSavingInfo(boolean powerSavingEnabled,
                                                   boolean powerSavingLimitCPU,
                                                   boolean powerSavingReduceBrightness) {
            mPowerSavingEnabled = powerSavingEnabled;
            mPowerSavingLimitCPU = powerSavingLimitCPU;
            mPowerSavingReduceBrightness = powerSavingReduceBrightness;

            return this;
        }

        public PowerSaving build() {
            return new PowerSaving(this);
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

        if (!(obj instanceof PowerSaving)) {
            return false;
        }

        PowerSaving powerSaving = (PowerSaving) obj;

        // Each flag is compared with Objects.equals, so null equals only null.
        if (!Objects.equals(powerSaving.mPowerSavingEnabled, mPowerSavingEnabled)) {
            return false;
        }

        if (!Objects.equals(powerSaving.mPowerSavingLimitCPU, mPowerSavingLimitCPU)) {
            return false;
        }

        if (!Objects.equals(powerSaving.mPowerSavingReduceBrightness, mPowerSavingReduceBrightness)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Null and false both count as 0 here; for example enabled on, CPU limit off and
        // brightness on give ((31 + 1) * 31 + 0) * 31 + 1 = 30753.
        int hash = 31 + (Boolean.TRUE.equals(mPowerSavingEnabled) ? 1 : 0);
        hash = hash * 31 + (Boolean.TRUE.equals(mPowerSavingLimitCPU) ? 1 : 0);
        hash = hash * 31 + (Boolean.TRUE.equals(mPowerSavingReduceBrightness) ? 1 : 0);
        return hash;
    }
}
