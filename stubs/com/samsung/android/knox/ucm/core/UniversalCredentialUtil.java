// Stand-in for the Knox SDK's UniversalCredentialUtil: refreshing the plugins does nothing.
package com.samsung.android.knox.ucm.core;

public class UniversalCredentialUtil {
    private static final UniversalCredentialUtil INSTANCE = new UniversalCredentialUtil();

    public static UniversalCredentialUtil getInstance() {
        return INSTANCE;
    }

    public void refreshUCMPlugin() {
    }
}
