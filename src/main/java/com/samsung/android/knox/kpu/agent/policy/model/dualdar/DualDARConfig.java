/*
 * Immutable settings for a lockout timeout and a restriction flag with an app string. They are
 * created through a Builder whose public fields can be set directly or through its two chained
 * info methods. build() copies the Builder's current values, so a Builder can be changed and built
 * again without affecting earlier results.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dualdar;

import android.text.TextUtils;

import java.util.Objects;

public class DualDARConfig {

    public final Long mTimeoutValue;
    public final boolean mRestrictDe;
    public final String mRestrictDeApps;
    public final TIMEOUT_TYPE mTimeoutType;

    /**
     * Copies the builder's fields; the result's fields are final.
     */
    private DualDARConfig(Builder builder) {
        mTimeoutValue = builder.mTimeoutValue;
        mRestrictDe = builder.mRestrictDe;
        mRestrictDeApps = builder.mRestrictDeApps;
        mTimeoutType = builder.mTimeoutType;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (!(o instanceof DualDARConfig))
            return false;

        DualDARConfig instance = (DualDARConfig) o;
        // Long values are compared by value through Long.equals, so two separate -1L objects
        // match.
        if (!Objects.equals(instance.mTimeoutValue, mTimeoutValue))
            return false;
        // Both booleans are boxed here and compared by value.
        if (!Objects.equals(instance.mRestrictDe, mRestrictDe))
            return false;
        if (!Objects.equals(instance.mRestrictDeApps, mRestrictDeApps))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int mTimeoutValueHash = Objects.hashCode(mTimeoutValue);
        int mRestrictDeHash = mRestrictDe ? 1 : 0;
        // Null and empty app strings both hash to 0.
        int mRestrictDeAppsHash = TextUtils.isEmpty(mRestrictDeApps) ? 0 : mRestrictDeApps.hashCode();

        // Example: timeout 5L, restrictDe true, apps empty gives (31 + 5) * 31 + 1 = 1117, then
        // 1117 * 31 + 0 = 34627.
        int result = prime + mTimeoutValueHash;
        result = result * prime + mRestrictDeHash;
        result = result * prime + mRestrictDeAppsHash;
        return result;
    }

    /**
     * Chooses how timeoutInfo treats the value passed with it.
     */
    public enum TIMEOUT_TYPE {
        NO_LOCKOUT,
        SPECIFIED_VALUE
    }

    public static class Builder {

        /**
         * These fields are public and mutable: setting mTimeoutType or mTimeoutValue directly
         * skips the -1 rule that timeoutInfo applies for NO_LOCKOUT.
         */
        public Long mTimeoutValue;
        public boolean mRestrictDe;
        public String mRestrictDeApps;
        public TIMEOUT_TYPE mTimeoutType;

        public DualDARConfig build() {
            return new DualDARConfig(this);
        }

        /**
         * Sets the flag and the app string together, keeping the app string as given, null
         * included.
         */
        public Builder restrictDeInfo(boolean restrictDe, String restrictDeApps) {
            mRestrictDe = restrictDe;
            mRestrictDeApps = restrictDeApps;
            return this;
        }

        /**
         * NO_LOCKOUT stores -1 whatever value is passed; SPECIFIED_VALUE keeps the given value,
         * which may be null.
         */
        public Builder timeoutInfo(TIMEOUT_TYPE timeoutType, Long timeoutValue) {
            mTimeoutValue = timeoutValue;
            if (timeoutType == TIMEOUT_TYPE.NO_LOCKOUT) {
                mTimeoutValue = -1L;
            }
            mTimeoutType = timeoutType;
            return this;
        }
    }
}
