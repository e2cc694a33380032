/*
 * Pairs a language string and a country string, set together by one Builder call, and compares
 * locales on both parts.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicesettings;

import android.text.TextUtils;

import java.util.Objects;

/**
 * The system locale to enforce. Either part may be null.
 */
public class SystemLocale {

    public String mLanguage;
    public String mCountry;

    private SystemLocale(SystemLocale.Builder builder) {
        mLanguage = builder.mLanguage;
        mCountry = builder.mCountry;
    }

    public static class Builder {
        private String mLanguage;
        private String mCountry;

        /**
         * Both parts are replaced on each call, so passing null for one clears it.
         */
        public SystemLocale.Builder systemLocaleInfo(String language, String country) {
            mLanguage = language;
            mCountry = country;
            return this;
        }

        public SystemLocale build() {
            return new SystemLocale(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SystemLocale)) {
            return false;
        }
        SystemLocale systemLocale = (SystemLocale) obj;
        return Objects.equals(systemLocale.mLanguage, mLanguage) && Objects.equals(systemLocale.mCountry, mCountry);
    }

    @Override
    public int hashCode() {
        // Each null or empty part adds 0, so a locale with neither part hashes to 31 * 31 = 961,
        // and one with only a language L hashes to (31 + L.hashCode()) * 31.
        int hash = 31 + (TextUtils.isEmpty(mLanguage) ? 0 : mLanguage.hashCode());
        hash = hash * 31 + (TextUtils.isEmpty(mCountry) ? 0 : mCountry.hashCode());
        return hash;
    }
}
