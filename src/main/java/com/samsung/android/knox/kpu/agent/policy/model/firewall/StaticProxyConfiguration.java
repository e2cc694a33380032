/*
 * Keeps a static proxy as six strings, set together through a Builder, and turns them into a Knox
 * ProxyProperties on demand. getStaticProxy parses the port, merges the two comma-separated
 * exclusion strings into one list through addEntries, and adds a single credential entry when a
 * username is set. maskFields overwrites every string except the port in place. Calling
 * getStaticProxy after masking therefore builds properties from the marker text.
 */
package com.samsung.android.knox.kpu.agent.policy.model.firewall;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;
import com.samsung.android.knox.net.AuthConfig;
import com.samsung.android.knox.net.ProxyProperties;

import app.kpu.util.KpuLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A global proxy given by server and port, with optional credentials and comma-separated IPs and
 * domains that bypass it.
 */
public class StaticProxyConfiguration implements Maskable {
    /**
     * Log tag for the port parsing error.
     */
    private static final String TAG = "StaticProxyConfiguration";

    private String mServer;
    private String mPort;
    private String mUsername;
    private String mPassword;
    private String mExcludeIPs;
    private String mExcludeDomains;

    private StaticProxyConfiguration(StaticProxyConfiguration.Builder builder) {
        mServer = builder.mServer;
        mPort = builder.mPort;
        mUsername = builder.mUsername;
        mPassword = builder.mPassword;
        mExcludeIPs = builder.mExcludeIPs;
        mExcludeDomains = builder.mExcludeDomains;
    }

    public static class Builder {
        private String mServer;
        private String mPort;
        private String mUsername;
        private String mPassword;
        private String mExcludeIPs;
        private String mExcludeDomains;

        /**
         * Sets all six values in one call, so a null argument clears that field.
         */
        public StaticProxyConfiguration.Builder setStaticProxy(String server, String port, String username,
                                                               String password, String excludeIPs,
                                                               String excludeDomains) {
            mServer = server;
            mPort = port;
            mUsername = username;
            mPassword = password;
            mExcludeIPs = excludeIPs;
            mExcludeDomains = excludeDomains;
            return this;
        }

        public StaticProxyConfiguration build() {
            return new StaticProxyConfiguration(this);
        }
    }

    /**
     * Builds a new ProxyProperties on each call. A port that is absent or not a number is left
     * unset and logged; credentials are added only when a username is given.
     */
    public ProxyProperties getStaticProxy() {
        ProxyProperties proxyProperties = new ProxyProperties();
        proxyProperties.setHostname(mServer);
        if (!TextUtils.isEmpty(mPort)) {
            try {
                // Surrounding spaces are trimmed first, so " 8080 " becomes 8080. A value such as
                // "80a" throws, is logged and leaves the port unset.
                proxyProperties.setPortNumber(Integer.parseInt(mPort.trim()));
            } catch (NumberFormatException e) {
                KpuLog.logError(TAG, "Not a valid port number");
            }
        }
        // IPs go in first, then domains, all into one list. When both strings are empty, the list
        // is set empty, not null.
        List<String> exclusionList = new ArrayList<>();
        addEntries(exclusionList, mExcludeIPs);
        addEntries(exclusionList, mExcludeDomains);
        proxyProperties.setExclusionList(exclusionList);
        // The password is passed as stored, so a username with a null password still adds an
        // entry.
        if (!TextUtils.isEmpty(mUsername)) {
            proxyProperties.setAuthConfigList(Collections.singletonList(new AuthConfig(mUsername, mPassword)));
        }
        return proxyProperties;
    }

    /**
     * Appends trimmed, non-blank entries in order, and null or empty input adds nothing. Example:
     * "x, ,y," gives x and y, because the blank middle entry is skipped and split drops the
     * trailing empty piece.
     */
    private static void addEntries(List<String> list, String commaSeparated) {
        if (TextUtils.isEmpty(commaSeparated)) {
            return;
        }
        for (String entry : commaSeparated.split(",")) {
            if (!entry.trim().isEmpty()) {
                list.add(entry.trim());
            }
        }
    }

    public String getServer() {
        return mServer;
    }

    public String getPort() {
        return mPort;
    }

    /**
     * The port is left unchanged, so getStaticProxy after masking still sets the real port number.
     */
    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(mServer)) {
            mServer = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mUsername)) {
            mUsername = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mPassword)) {
            mPassword = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mExcludeIPs)) {
            mExcludeIPs = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mExcludeDomains)) {
            mExcludeDomains = "STRING_USED";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StaticProxyConfiguration)) {
            return false;
        }
        StaticProxyConfiguration other = (StaticProxyConfiguration) obj;
        return Objects.equals(other.mServer, mServer) && Objects.equals(other.mPort, mPort)
                && Objects.equals(other.mUsername, mUsername) && Objects.equals(other.mPassword, mPassword)
                && Objects.equals(other.mExcludeIPs, mExcludeIPs)
                && Objects.equals(other.mExcludeDomains, mExcludeDomains);
    }

    @Override
    public int hashCode() {
        // Objects.hash counts null fields as 0. An empty string also yields 0 here, because the
        // empty String's hashCode is 0.
        return Objects.hash(mServer, mPort, mUsername, mPassword, mExcludeIPs, mExcludeDomains);
    }
}
