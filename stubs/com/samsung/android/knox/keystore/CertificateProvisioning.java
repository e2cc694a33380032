// Stand-in for the Knox SDK's CertificateProvisioning: keeps the certificates it is asked to install (alias -> keystore); calls succeed, except while locked (a test sets it) installs are refused.
package com.samsung.android.knox.keystore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CertificateProvisioning {
    public static final String TYPE_CERTIFICATE = "certificate";
    public static final String TYPE_PKCS12 = "pkcs12";
    public static final int KEYSTORE_DEFAULT = 0;
    public static final int KEYSTORE_FOR_WIFI = 1;
    public static final int KEYSTORE_FOR_VPN_AND_APPS = 2;

    public final Map<String, Integer> installedCertificates = Collections.synchronizedMap(new HashMap<>());

    public volatile boolean locked;

    public boolean installCertificateToKeystore(String type, byte[] value, String name, String password, int keystore) {
        if (locked) {
            return false;
        }
        installedCertificates.put(name, keystore);
        return true;
    }
}
