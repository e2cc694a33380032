package androidx.activity;

import app.license.LicenseManager;

/**
 * The app's merged Runnable: the case number picks the task, target is the object it runs on.
 */
public final class c_2 implements Runnable {
    public final int kind;
    public final Object target;

    public c_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 14: {
                // Checks again for the stored licence activation response of the ongoing key.
                LicenseManager licenseManager = (LicenseManager) target;
                licenseManager.handleActivationResponse(licenseManager.licenseKey);
                return;
            }
            case 15:
                // Start screen refresh (KPUStartActivity).
                return;
            default:
                return;
        }
    }
}
