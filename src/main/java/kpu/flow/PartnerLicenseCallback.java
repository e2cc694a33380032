/*
 * Handles the outcome of a license activation, with mode choosing between two paths: mode 0 for
 * the premium (UEM) license and any other value for the partner license. Every outcome unregisters
 * the callback from LicenseManager. Success and error also cancel the matching work request and
 * clear the activation-started flag before sending the next flow event. Success records the
 * matching callback-success flag and the key info for the report before it chooses that event.
 */
package kpu.flow;

import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;
import com.samsung.android.knox.kpu.PolicyPreferences;

import app.event.KPUUtils;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.WorkHandler;
import app.license.LicenseCallback;
import app.license.LicenseManager;

public final class PartnerLicenseCallback implements LicenseCallback {
    
    /**
     * tag only labels log lines; licenseKey is read only on success, for the dual-DAR/UCM check
     * and the built-in key comparison.
     */
    public final String tag;
    public final int mode;
    public final String licenseKey;
    
    public PartnerLicenseCallback(final String tag, final String licenseKey, final int mode) {
        this.mode = mode;
        this.tag = tag;
        this.licenseKey = licenseKey;
    }
    
    @Override
    public final void onError(final ErrorParams errorParams) {
        // Both branches send the unchanged errorParams to the error report and differ only in
        // which work request they cancel, so any nonzero mode, negative included, takes the
        // partner path.
        switch (this.mode) {
            default: {
                KpuLog.infoFormatted("KPUFlowHandler", this.tag, "onFailure");
                WorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION_FOR_PARTNER);
                LicenseManager.getInstance().removeListener(this);
                PolicyPreferences.getInstance().setLicenseActivationStarted(false);
                KPUUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, errorParams);
                break;
            }
            case 0: {
                KpuLog.infoFormatted("KPUFlowHandler", this.tag, "onFailure");
                WorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION);
                LicenseManager.getInstance().removeListener(this);
                PolicyPreferences.getInstance().setLicenseActivationStarted(false);
                KPUUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, errorParams);
                break;
            }
        }
    }
    
    @Override
    public final void onFailure() {
        // On timeout both modes only log and unregister; no work request is cancelled and the
        // activation-started flag is left as it was.
        switch (this.mode) {
            case 0: {
                KpuLog.infoFormatted("KPUFlowHandler", this.tag, "onTimeout");
                LicenseManager.getInstance().removeListener(this);
                break;
            }
            default: {
                KpuLog.infoFormatted("KPUFlowHandler", this.tag, "onTimeout");
                LicenseManager.getInstance().removeListener(this);
                break;
            }
        }
    }
    
    @Override
    public final void onSuccess() {
        switch (this.mode) {
            case 0: {
                KpuLog.infoFormatted("KPUFlowHandler", this.tag, "onSuccess");
                LicenseManager.getInstance().removeListener(this);
                WorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION);
                PolicyPreferences.getInstance().setUemLicenseCallbackSuccess(true);
                KPUUtils.savePremiumLicenseKeyInfoToReport();
                PolicyPreferences.getInstance().setLicenseActivationStarted(false);
                // The flag is written on both branches, so a value from an earlier activation is
                // overwritten. It is set before the choice below, which consults
                // isDualDarOrUcmLicenseActivated.
                if (KPUUtils.hasDualDarOrUcmPermission(this.licenseKey)) {
                    PolicyPreferences.getInstance().editor.putBoolean("DUAL_DAR_OR_UCM_LICENSE_ACTIVATED", true).apply();
                } else {
                    PolicyPreferences.getInstance().editor.putBoolean("DUAL_DAR_OR_UCM_LICENSE_ACTIVATED", false).apply();
                }
                // Example: profile-owner mode with the flag true goes straight to
                // CHECK_PREMIUM_CONTAINER; any other owner mode, or a false flag, goes on to
                // partner license activation.
                KPUUtils.handleEvent((DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO && PolicyPreferences.getInstance().isDualDarOrUcmLicenseActivated()) ? KPUEvent.CHECK_PREMIUM_CONTAINER : KPUEvent.ACTIVATE_PARTNER_LICENSE);
                break;
            }
            default: {
                KpuLog.infoFormatted("KPUFlowHandler", this.tag, "onSuccess");
                LicenseManager.getInstance().removeListener(this);
                WorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION_FOR_PARTNER);
                PolicyPreferences.getInstance().setPartnerLicenseCallbackSuccess(true);
                KPUUtils.savePartnerLicenseKeyInfoToReport();
                PolicyPreferences.getInstance().setLicenseActivationStarted(false);
                // Only a key other than the built-in partner key marks the activation as called
                if(!"KPE_PARTNER_LICENSE_KEY_PLACEHOLDER".equals(this.licenseKey)) {
                    PolicyPreferences.getInstance().setPartnerLicenseActivationCalled(true);
                }
                // Profile-owner mode goes on to the premium-container check; any other owner mode
                // applies the default KPU policy.
                KPUUtils.handleEvent((DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO) ? KPUEvent.CHECK_PREMIUM_CONTAINER : KPUEvent.APPLY_KPU_DEFAULT_POLICY);
                break;
            }
        }
    }
}
