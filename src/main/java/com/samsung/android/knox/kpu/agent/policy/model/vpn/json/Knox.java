/*
 * Holds the Knox connection type, the uidpid_search_enabled and chaining_enabled integers, and
 * optional proxy settings, each written under the JSON key its annotation or field name gives.
 * Instances come only from the nested Builder. A caller creates a Builder, calls knoxConfig and
 * proxyConfig in either order, then calls build, which copies whatever the builder holds at that
 * moment into a new Knox.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class Knox {

    /**
     * This field has no annotation, so Gson writes it as connectionType.
     */
    private String connectionType;

    @SerializedName("uidpid_search_enabled")
    private Integer uidPidEnabled;

    @SerializedName("chaining_enabled")
    private Integer chainingEnabled;

    @SerializedName("proxy-server")
    private String proxyServer;

    @SerializedName("proxy-port")
    private String proxyPort;

    @SerializedName("pac-url")
    private String pacUrl;

    @SerializedName("proxy-auth")
    private String proxyAuth;

    @SerializedName("proxy-username")
    private String proxyUsername;

    @SerializedName("proxy-password")
    private String proxyPassword;


    private Knox(Builder builder) {
        connectionType = builder.connectionType;
        uidPidEnabled = builder.uidPidEnabled;
        chainingEnabled = builder.chainingEnabled;
        proxyServer = builder.proxyServer;
        proxyPort = builder.proxyPort;
        pacUrl = builder.pacUrl;
        proxyAuth = builder.proxyAuth;
        proxyUsername = builder.proxyUsername;
        proxyPassword = builder.proxyPassword;
    }

    public static class Builder {

        private String connectionType;
        private Integer uidPidEnabled;
        private Integer chainingEnabled;
        private String proxyServer;
        private String proxyPort;
        private String pacUrl;
        private String proxyAuth;
        private String proxyUsername;
        private String proxyPassword;


        public Builder() {
        }

        /**
         * Stores all three values as given, nulls included, and replaces whatever an earlier call
         * stored.
         */
        public Builder knoxConfig(String connectionType, Integer uidPid, Integer chaining) {
            this.connectionType = connectionType;
            this.uidPidEnabled = uidPid;
            this.chainingEnabled = chaining;
            return this;
        }

        public Builder proxyConfig(String server, String port, String pac, String auth, String username,
                                   String password) {
            // Unlike knoxConfig, this method skips null or empty strings. If proxyConfig is called
            // twice, an earlier value survives wherever the second call passes an empty one:
            // server "a" followed by server "" leaves "a".
            if (!TextUtils.isEmpty(server)) {
                this.proxyServer = server;
            }
            if (!TextUtils.isEmpty(port)) {
                this.proxyPort = port;
            }
            if (!TextUtils.isEmpty(pac)) {
                this.pacUrl = pac;
            }
            if (!TextUtils.isEmpty(auth)) {
                this.proxyAuth = auth;
            }
            if (!TextUtils.isEmpty(username)) {
                this.proxyUsername = username;
            }
            if (!TextUtils.isEmpty(password)) {
                this.proxyPassword = password;
            }
            return this;
        }

        /**
         * The builder is not reset, so further calls followed by another build give a second,
         * separate Knox.
         */
        public Knox build() {
            return new Knox(this);
        }

    }
}
