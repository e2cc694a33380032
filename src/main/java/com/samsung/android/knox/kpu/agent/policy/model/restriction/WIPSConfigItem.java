/*
 * Holds two optional on/off settings as enum values, with null meaning unset, and compares and
 * hashes them.
 */
package com.samsung.android.knox.kpu.agent.policy.model.restriction;

import java.util.Objects;

/**
 * Mobile WIPS settings. An unset item stays null.
 */
public class WIPSConfigItem {

    public enum OPERATION {
        OFF,
        ON
    }

    private OPERATION mWIPSEnforcement;
    private OPERATION mWIPSAdvProtection;

    public OPERATION getWIPSEnforcement() {
        return mWIPSEnforcement;
    }

    public void setWIPSEnforcement(OPERATION enforcement) {
        mWIPSEnforcement = enforcement;
    }

    public OPERATION getWIPSAdvProtection() {
        return mWIPSAdvProtection;
    }

    public void setWIPSAdvProtection(OPERATION advProtection) {
        mWIPSAdvProtection = advProtection;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WIPSConfigItem)) {
            return false;
        }
        WIPSConfigItem other = (WIPSConfigItem) obj;
        // Enum constants are single instances, so == gives the same answer as equals, and two
        // nulls count as equal.
        return other.mWIPSEnforcement == mWIPSEnforcement && other.mWIPSAdvProtection == mWIPSAdvProtection;
    }

    @Override
    public int hashCode() {
        // With both values unset, Objects.hash(null, null) is 31 * (31 * 1 + 0) + 0 = 961.
        return Objects.hash(mWIPSEnforcement, mWIPSAdvProtection);
    }
}
