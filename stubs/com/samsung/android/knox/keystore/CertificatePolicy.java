// Stand-in for the Knox SDK's CertificatePolicy: keeps the key permissions, trusted CA certificates and values it is given (in values, by setter name); calls succeed.
package com.samsung.android.knox.keystore;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertificatePolicy {
    public final List<PermissionApplicationPrivateKey> privateKeyPermissions = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());
    public final List<X509Certificate> trustedCaCertificates = Collections.synchronizedList(new ArrayList<>());

    private boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public boolean addPermissionApplicationPrivateKey(PermissionApplicationPrivateKey permission) {
        privateKeyPermissions.add(permission);
        return true;
    }

    public boolean removePermissionApplicationPrivateKey(PermissionApplicationPrivateKey permission) {
        privateKeyPermissions.remove(permission);
        return true;
    }

    public boolean clearPermissionApplicationPrivateKey() {
        privateKeyPermissions.clear();
        return true;
    }

    public boolean allowUserRemoveCertificates(boolean allow) { return set("allowUserRemoveCertificates", allow); }
    /**
     * The certificates are only appended to the list here, while Knox installs them as trusted CAs
     * on the device.
     */
    public boolean addTrustedCaCertificateList(List<X509Certificate> certificates) { trustedCaCertificates.addAll(certificates); return true; }
    public boolean clearTrustedCaCertificateList() { trustedCaCertificates.clear(); return set("clearTrustedCaCertificateList", true); }
    public boolean enableOcspCheck(String packageName, boolean enable) { return set("enableOcspCheck:" + packageName, enable); }
    public boolean enableRevocationCheck(String packageName, boolean enable) { return set("enableRevocationCheck:" + packageName, enable); }
}
