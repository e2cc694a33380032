package callback;

import com.samsung.android.knox.kpu.common.KPUEvent;

import app.event.KPUUtils;
import app.kpu.util.KpuLog;
import app.update.AppUpdateCallback;

/**
 * Kind 14: result of the KES update started by PolicyManager.installKes. Once KES is installed the
 * KSP install request goes to the other profile again.
 */
public final class CallbackAdapter implements AppUpdateCallback {
    public final int kind;
    public final Object target;

    public CallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onSuccess() {
        KpuLog.logInfo("InstallManager", "KES installed", false);
        KPUUtils.handleEvent(KPUEvent.INSTALL_KSP_CROSS_PROFILE);
    }

    @Override
    public final void onFailure(int errorCode) {
        KpuLog.logError("InstallManager", "KES install failure : " + errorCode);
    }
}
