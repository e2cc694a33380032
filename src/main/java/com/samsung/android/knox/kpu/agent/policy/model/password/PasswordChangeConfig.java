/*
 * Stores a password-change setting pair, a nullable enforce flag and an int timeout, with
 * value-based equality; getChangeEnforce turns an unset flag into false, and masking does nothing.
 */
package com.samsung.android.knox.kpu.agent.policy.model.password;

import androidx.activity.b_2;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class PasswordChangeConfig implements Maskable {
    /**
     * Boxed so an unset flag stays null; the timeout has no such state and starts at 0.
     */
    private Boolean mChangeEnforce;
    private int mChangeEnforceTimeout;

    @Override // com.samsung.android.knox.kpu.agent.policy.model.Maskable
    public void maskFields() {
    }

    public boolean getChangeEnforce() {
        Boolean changeEnforce = this.mChangeEnforce;
        return changeEnforce == null ? false : changeEnforce.booleanValue();
    }

    public void setChangeEnforce(Boolean changeEnforce) {
        this.mChangeEnforce = changeEnforce;
    }

    public int getChangeEnforceTimeout() {
        return this.mChangeEnforceTimeout;
    }

    public void setChangeEnforceTimeout(int changeEnforceTimeout) {
        this.mChangeEnforceTimeout = changeEnforceTimeout;
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof PasswordChangeConfig)) {
            return false;
        }
        PasswordChangeConfig other = (PasswordChangeConfig) obj;
        // Compares the raw flags, so an unset flag and an explicit false are unequal even though
        // getChangeEnforce returns false for both.
        if (!Objects.equals(this.mChangeEnforce, other.mChangeEnforce) || this.mChangeEnforceTimeout != other.getChangeEnforceTimeout()) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return b_2.hashBoolean(this.mChangeEnforce, 31, 31) + this.mChangeEnforceTimeout;
    }
}
