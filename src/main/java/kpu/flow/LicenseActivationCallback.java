/*
 * Listens for the result of the license activation. On success or error it cancels the
 * LICENSE_ACTIVATION work request, unregisters itself from LicenseManager and clears the
 * activation-started flag, then sends the next flow event.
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
import app.policy2.KnoxMdmBase;

public final class LicenseActivationCallback implements LicenseCallback {
    @Override
    public final void onError(final ErrorParams errorParams) {
        KpuLog.logInfo("KPUFlowHandler", "@activateKPULicenses - onFailure", false);
        WorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION);
        LicenseManager.getInstance().removeListener(this);
        PolicyPreferences.getInstance().setLicenseActivationStarted(false);
        // Rebuilds the error under the fixed name "profileName", carrying over the description,
        // code and extra message, and hands it to the error-report event.
        KPUUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("profileName", errorParams.mDescription).code(errorParams.mCode).extraMessage(errorParams.mExtraMessage).build());
    }
    
    @Override
    public final void onFailure() {
    
    }
    
    @Override
    public final void onSuccess() {
        KpuLog.logInfo("KPUFlowHandler", "@activateKPULicenses - onSuccess", false);
        WorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION);
        LicenseManager.getInstance().removeListener(this);
        PolicyPreferences.getInstance().setLicenseActivationStarted(false);
        // With a device admin already active the flow skips to obtaining app restrictions;
        // otherwise it asks for admin activation first.
        KPUUtils.handleEvent(KnoxMdmBase.isAdminActive(DeviceState.getContext()) ? KPUEvent.OBTAIN_APP_RESTRICTION : KPUEvent.ACTIVATE_ADMIN);
    }
}
