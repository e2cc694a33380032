// Stand-in for the Knox SDK's CertificateProvisioning (only held by the app, no member called).
package com.samsung.android.knox.keystore;

public class CertificateProvisioning {
}
