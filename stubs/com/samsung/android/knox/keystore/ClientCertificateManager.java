// Stand-in for the Knox SDK's ClientCertificateManager: keeps its exempt package list; calls succeed.
package com.samsung.android.knox.keystore;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ClientCertificateManager {
    public final Set<String> exemptPackages = Collections.synchronizedSet(new LinkedHashSet<>());

    public boolean addPackageToExemptList(String packageName) {
        exemptPackages.add(packageName);
        return true;
    }

    public boolean removePackageFromExemptList(String packageName) {
        exemptPackages.remove(packageName);
        return true;
    }
}
