package com.samsung.android.knox.kpu.agent.policy.model.vpn;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * Proxy settings of one VPN profile: server and port, a PAC address, the auth type and the
 * credentials. Values not given stay null.
 */
public class VpnProxy implements Maskable {
    private String mAuthType;
    private String mPacConfig;
    private String mServer;
    private String mPort;
    private String mUserName;
    private String mPassword;

    private VpnProxy(VpnProxy.Builder builder) {
        mAuthType = builder.mAuthType;
        mPacConfig = builder.mPacConfig;
        mServer = builder.mServer;
        mPort = builder.mPort;
        mUserName = builder.mUserName;
        mPassword = builder.mPassword;
    }

    public static class Builder {
        private String mAuthType;
        private String mPacConfig;
        private String mServer;
        private String mPort;
        private String mUserName;
        private String mPassword;

        public VpnProxy.Builder authType(String authType) {
            mAuthType = authType;
            return this;
        }

        public VpnProxy.Builder pacConfig(String pacConfig) {
            mPacConfig = pacConfig;
            return this;
        }

        public VpnProxy.Builder serverInfo(String server, String port) {
            mServer = server;
            mPort = port;
            return this;
        }

        public VpnProxy.Builder credentials(String userName, String password) {
            mUserName = userName;
            mPassword = password;
            return this;
        }

        public VpnProxy build() {
            return new VpnProxy(this);
        }
    }

    public String getAuthType() {
        return mAuthType;
    }

    public String getPacConfig() {
        return mPacConfig;
    }

    public String getServer() {
        return mServer;
    }

    public String getPort() {
        return mPort;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(mPacConfig)) {
            mPacConfig = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mServer)) {
            mServer = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mUserName)) {
            mUserName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mPassword)) {
            mPassword = "STRING_USED";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VpnProxy)) {
            return false;
        }
        VpnProxy other = (VpnProxy) obj;
        return Objects.equals(other.mAuthType, mAuthType) && Objects.equals(other.mPacConfig, mPacConfig)
                && Objects.equals(other.mServer, mServer) && Objects.equals(other.mPort, mPort)
                && Objects.equals(other.mUserName, mUserName) && Objects.equals(other.mPassword, mPassword);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mAuthType, mPacConfig, mServer, mPort, mUserName, mPassword);
    }
}
