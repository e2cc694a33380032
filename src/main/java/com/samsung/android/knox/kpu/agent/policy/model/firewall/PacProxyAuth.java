/*
 * Immutable bundle of host, port, username and password strings, filled by one Builder call and
 * compared on all four. It has no maskFields, so the password stays in the object exactly as
 * given.
 */
package com.samsung.android.knox.kpu.agent.policy.model.firewall;

import android.text.TextUtils;

import java.util.Objects;

/**
 * Credentials for a PAC proxy, optionally bound to one host and port. The port stays text.
 */
public class PacProxyAuth {

    public final String mHost;
    public final String mPort;
    public final String mUsername;
    public final String mPassword;

    private PacProxyAuth(PacProxyAuth.Builder builder) {
        mHost = builder.mHost;
        mPort = builder.mPort;
        mUsername = builder.mUsername;
        mPassword = builder.mPassword;
    }

    public static class Builder {
        private String mHost;
        private String mPort;
        private String mUsername;
        private String mPassword;

        /**
         * Sets all four values in one call, so any argument passed as null clears that field.
         */
        public PacProxyAuth.Builder setPacProxyAuth(String host, String port, String username, String password) {
            mHost = host;
            mPort = port;
            mUsername = username;
            mPassword = password;
            return this;
        }

        public PacProxyAuth build() {
            return new PacProxyAuth(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PacProxyAuth)) {
            return false;
        }
        PacProxyAuth other = (PacProxyAuth) obj;
        return Objects.equals(other.mHost, mHost) && Objects.equals(other.mPort, mPort)
                && Objects.equals(other.mUsername, mUsername) && Objects.equals(other.mPassword, mPassword);
    }

    @Override
    public int hashCode() {
        // Null and empty strings each add 0. With all four unset, the result goes 31, 961, 29791
        // and finally 923521.
        int result = 31 + (TextUtils.isEmpty(mHost) ? 0 : mHost.hashCode());
        result = 31 * result + (TextUtils.isEmpty(mPort) ? 0 : mPort.hashCode());
        result = 31 * result + (TextUtils.isEmpty(mUsername) ? 0 : mUsername.hashCode());
        result = 31 * result + (TextUtils.isEmpty(mPassword) ? 0 : mPassword.hashCode());
        return result;
    }
}
