/*
 * Receives the outcome of a license activation. On success or error it detaches itself from
 * LicenseManager, clears the activation-started flag, and posts a WifiLicenseActivationTask that
 * carries the applier and policy id. The task gets result 0 after success and 1 after an error.
 * onFailure does nothing.
 */
package app.wifi.policy;

import android.os.Handler;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;

import app.license.LicenseCallback;
import app.license.LicenseManager;
import kpu.task.PolicyApplier;
import app.kpu.util.KpuLog;

public final class LicenseActivationCallback implements LicenseCallback {
    public final PolicyApplier applier;
    public final Handler handler;
    /**
     * Passed on unchanged to PolicyApplier.notifyResult by the posted task.
     */
    public final int policyId;

    public LicenseActivationCallback(PolicyApplier policyApplier, Handler handler, int i) {
        this.applier = policyApplier;
        this.handler = handler;
        this.policyId = i;
    }

    @Override // app.license.LicenseCallback
    public final void onError(ErrorParams errorParams) {
        KpuLog.logInfo("WifiPolicyApplier", "@activateLicenseForWifiConfig - onFailure", true);
        // Removing itself first means this callback is not invoked again for later activation
        // results.
        LicenseManager.getInstance().removeListener(this);
        PolicyPreferences.getInstance().setLicenseActivationStarted(false);
        // The follow-up work runs on the handler's thread rather than on the caller's.
        this.handler.post(new WifiLicenseActivationTask(this, 1));
    }

    @Override // app.license.LicenseCallback
    public final void onFailure() {
    }

    @Override // app.license.LicenseCallback
    public final void onSuccess() {
        KpuLog.logInfo("WifiPolicyApplier", "@activateLicenseForWifiConfig - onSuccess", true);
        LicenseManager.getInstance().removeListener(this);
        PolicyPreferences.getInstance().setLicenseActivationStarted(false);
        this.handler.post(new WifiLicenseActivationTask(this, 0));
    }
}
