// Stand-in for the Knox SDK's AppIdentity: a package name with an optional signature.
package com.samsung.android.knox;

public class AppIdentity {
    private String packageName;
    private String signature;

    public AppIdentity() {
    }

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "AppIdentity{" + packageName + ", " + signature + "}";
    }
}
