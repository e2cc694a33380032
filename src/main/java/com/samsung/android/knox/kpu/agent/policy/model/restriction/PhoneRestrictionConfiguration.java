/*
 * Holds two optional text values, a restriction and an exception, with plain getters and setters.
 * Masking swaps each non-empty value for the marker "STRING_USED", and equality and hashing use
 * both values.
 */
package com.samsung.android.knox.kpu.agent.policy.model.restriction;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * One direction of call or SMS control: the numbers restricted and the numbers excepted.
 */
public class PhoneRestrictionConfiguration implements Maskable {
    private String mRestriction;
    private String mException;

    public String getRestriction() {
        return mRestriction;
    }

    public void setRestriction(String restriction) {
        mRestriction = restriction;
    }

    public String getException() {
        return mException;
    }

    public void setException(String exception) {
        mException = exception;
    }

    @Override
    public void maskFields() {
        // A null or empty value is left as it is, so after masking set values can still be told
        // apart from unset ones.
        if (!TextUtils.isEmpty(mRestriction)) {
            mRestriction = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mException)) {
            mException = "STRING_USED";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PhoneRestrictionConfiguration)) {
            return false;
        }
        PhoneRestrictionConfiguration other = (PhoneRestrictionConfiguration) obj;
        return Objects.equals(other.mRestriction, mRestriction) && Objects.equals(other.mException, mException);
    }

    @Override
    public int hashCode() {
        // With both values null the hash is 31 * 31 = 961, and an empty string gives the same
        // result as null here.
        int result = 31 + (TextUtils.isEmpty(mRestriction) ? 0 : mRestriction.hashCode());
        return 31 * result + (TextUtils.isEmpty(mException) ? 0 : mException.hashCode());
    }
}
