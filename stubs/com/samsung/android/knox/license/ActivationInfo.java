// Stand-in for the Knox SDK's ActivationInfo: what is known of an activated licence (the licence stand-in never activates one).
package com.samsung.android.knox.license;

public class ActivationInfo {
    private String packageName;
    private String maskedLicenseKey;
    private String state;
    private long activationDate;

    public String getPackageName() {
        return packageName;
    }

    public String getMaskedLicenseKey() {
        return maskedLicenseKey;
    }

    public String getState() {
        return state;
    }

    public long getActivationDate() {
        return activationDate;
    }
}
