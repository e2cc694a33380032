// Stand-in for the Knox SDK's CredentialStorage: a credential storage plugin's name and package.
package com.samsung.android.knox.ucm.configurator;

public class CredentialStorage {
    public String name;
    public String packageName;
}
