/*
 * Mutable NTP settings object: a server URL string and four int tuning values. They are compared
 * field by field and hashed by hand, and maskFields hides only the URL.
 */
package com.samsung.android.knox.kpu.agent.policy.model.datetime;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * NTP server settings. The int values read 0 until set.
 */
public class DateTimeNTPServerConfig implements Maskable {
    private String mNTPServerURL;
    /**
     * These setters take any int, zero and negative included, without a check.
     */
    private int mNTPServerTimeout;
    private int mNTPServerPollingInterval;
    private int mNTPServerPollingIntervalShorter;
    private int mNTPServerMaxAttempts;

    public String getNTPServerURL() {
        return mNTPServerURL;
    }

    public void setNTPServerURL(String url) {
        mNTPServerURL = url;
    }

    public int getNTPServerTimeout() {
        return mNTPServerTimeout;
    }

    public void setNTPServerTimeout(int timeout) {
        mNTPServerTimeout = timeout;
    }

    public int getNTPServerPollingInterval() {
        return mNTPServerPollingInterval;
    }

    public void setNTPServerPollingInterval(int pollingInterval) {
        mNTPServerPollingInterval = pollingInterval;
    }

    public int getNTPServerPollingIntervalShorter() {
        return mNTPServerPollingIntervalShorter;
    }

    public void setNTPServerPollingIntervalShorter(int pollingIntervalShorter) {
        mNTPServerPollingIntervalShorter = pollingIntervalShorter;
    }

    public int getNTPServerMaxAttempts() {
        return mNTPServerMaxAttempts;
    }

    public void setNTPServerMaxAttempts(int maxAttempts) {
        mNTPServerMaxAttempts = maxAttempts;
    }

    @Override
    public void maskFields() {
        // The four ints are not masked, so timeouts and intervals stay readable in logs while a
        // non-empty URL becomes the mask.
        if (!TextUtils.isEmpty(mNTPServerURL)) {
            mNTPServerURL = "STRING_USED";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DateTimeNTPServerConfig)) {
            return false;
        }
        DateTimeNTPServerConfig other = (DateTimeNTPServerConfig) obj;
        // The URL is compared with Objects.equals, so two null URLs match; the ints are compared
        // with plain ==.
        return Objects.equals(other.mNTPServerURL, mNTPServerURL)
                && other.mNTPServerTimeout == mNTPServerTimeout
                && other.mNTPServerPollingInterval == mNTPServerPollingInterval
                && other.mNTPServerPollingIntervalShorter == mNTPServerPollingIntervalShorter
                && other.mNTPServerMaxAttempts == mNTPServerMaxAttempts;
    }

    @Override
    public int hashCode() {
        // Null and empty URLs both contribute 0, which keeps equal objects at equal hashes. With a
        // null URL, timeout 10 and the rest 0, the steps are 31, then 31 * 31 + 10 = 971, then
        // 30101, 933131 and 28927061; larger values only wrap around in int arithmetic.
        int result = 31 + (TextUtils.isEmpty(mNTPServerURL) ? 0 : mNTPServerURL.hashCode());
        result = 31 * result + mNTPServerTimeout;
        result = 31 * result + mNTPServerPollingInterval;
        result = 31 * result + mNTPServerPollingIntervalShorter;
        result = 31 * result + mNTPServerMaxAttempts;
        return result;
    }
}
