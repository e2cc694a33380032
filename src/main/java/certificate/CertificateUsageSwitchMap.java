/*
 * Maps each CertificateConfiguration.CERTIFICATE_USAGE ordinal to a switch case number: WIFI to 1,
 * VPN_AND_APPS to 2, OTHERS to 3, and any other constant to 0.
 */
package certificate;

import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateConfiguration;

public abstract class CertificateUsageSwitchMap {
    public static final int[] CERTIFICATE_USAGE_CASES = new int[CertificateConfiguration.CERTIFICATE_USAGE.values().length];

    static {
        // Each entry is guarded on its own, so a constant missing at run time leaves its slot 0
        // and the others are still filled.
        try {
            CERTIFICATE_USAGE_CASES[CertificateConfiguration.CERTIFICATE_USAGE.WIFI.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            CERTIFICATE_USAGE_CASES[CertificateConfiguration.CERTIFICATE_USAGE.VPN_AND_APPS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            CERTIFICATE_USAGE_CASES[CertificateConfiguration.CERTIFICATE_USAGE.OTHERS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
