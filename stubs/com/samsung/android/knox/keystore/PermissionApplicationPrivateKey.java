// Stand-in for the Knox SDK's PermissionApplicationPrivateKey: lets an application use a private key for a host and port.
package com.samsung.android.knox.keystore;

public class PermissionApplicationPrivateKey {
    private final String packageName;
    private final String host;
    private final int port;
    private final String alias;
    private final String storageName;

    public PermissionApplicationPrivateKey(String packageName, String host, int port, String alias, String storageName) {
        this.packageName = packageName;
        this.host = host;
        this.port = port;
        this.alias = alias;
        this.storageName = storageName;
    }

    @Override
    public String toString() {
        return packageName + " " + host + ":" + port + " " + alias + " " + storageName;
    }
}
