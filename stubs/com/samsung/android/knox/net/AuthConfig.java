// Stand-in for the Knox SDK's AuthConfig: proxy credentials, optionally for one host and port.
package com.samsung.android.knox.net;

public class AuthConfig {
    public static final int ANY_PORT = -1;

    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public AuthConfig(String username, String password) {
        this(null, ANY_PORT, username, password);
    }

    public AuthConfig(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    @Override
    public String toString() {
        return username + "@" + host + ":" + port;
    }
}
