/*
 * Holds two optional file-copy direction flags, DeX to PC and PC to DeX; the getters read an unset
 * (null) flag as allowed. equals compares the raw boxed values, so null and false are not equal.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dex;

import androidx.activity.b_2;

import java.util.Objects;

public class DexFileCopy {

    private Boolean mFileCopyDextoPC;
    private Boolean mFileCopyPCtoDex;

    public static final String DEX_PROFILE_FILE_COPY_DEX_TO_PC = "doDexAllowDextoPCCopy";
    public static final String DEX_PROFILE_FILE_COPY_PC_TO_DEX = "doDexAllowPCtoDexCopy";

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        else if (obj == null) return false;
        else if (!(obj instanceof DexFileCopy)) return false;
        else {
            DexFileCopy other = (DexFileCopy) obj;
            return Objects.equals(other.mFileCopyDextoPC, this.mFileCopyDextoPC) &&
                    Objects.equals(other.mFileCopyPCtoDex, this.mFileCopyPCtoDex);
        }
    }

    @Override
    public int hashCode() {
        int result = b_2.hashBoolean(mFileCopyPCtoDex, 31, 31);
        // Adds 1 only when mFileCopyDextoPC is Boolean.TRUE, so null and false hash alike although
        // equals separates them. Example: if the call above yields r, a TRUE flag gives r + 1 and
        // null or false gives r.
        return (Boolean.TRUE.equals(mFileCopyDextoPC) ? 1 : 0) + result;
    }

    public boolean getFileCopyDextoPC() {
        return mFileCopyDextoPC == null ? true :mFileCopyDextoPC;
    }

    public void setFileCopyDextoPC(Boolean mFileCopyDextoPC) {
        this.mFileCopyDextoPC = mFileCopyDextoPC;
    }

    public boolean getFileCopyPCtoDex() {
        return mFileCopyPCtoDex == null ? true : mFileCopyPCtoDex;
    }

    public void setFileCopyPCtoDex(Boolean mFileCopyPCtoDex) {
        this.mFileCopyPCtoDex = mFileCopyPCtoDex;
    }

}
