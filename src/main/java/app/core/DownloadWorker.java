package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import app.kpu.util.KpuLog;
import app.license.LicenseManager;
import app.update.AppUpdateCallback;

import kpu.flow.FlowHandler;

/**
 * Kind 12: the flow's worker thread with its FlowHandler (KPUService). Kind 17: the thread a PCT
 * policy download runs on (PctPolicyTransferActivity). Kind 14: the result of the KES update that
 * LicenseManager starts before binding the KES handler.
 */
public final class DownloadWorker implements AppUpdateCallback {
    public static final String KES_PACKAGE = "com.sec.enterprise.knox.cloudmdm.smdms";

    public final int kind;
    public HandlerThread handlerThread;
    public Handler handler;
    public HandlerThread thread;
    public Object target;
    public String packageName;

    public DownloadWorker(int kind) {
        this.kind = kind;
        if (kind == 12) {
            KpuLog.logInfo("KPUWorkerThread", "@start", false);
            handlerThread = new HandlerThread("KPUWorkerThread");
            handlerThread.start();
            handler = new FlowHandler(handlerThread.getLooper());
        } else {
            thread = new HandlerThread("PolicyDownloadManager");
            thread.start();
        }
    }

    public DownloadWorker(int kind, Object target, String packageName) {
        this.kind = kind;
        this.target = target;
        this.packageName = packageName;
    }

    @Override
    public final void onSuccess() {
        KpuLog.logInfo("LicenseManager", "KES update done, binding KES", false);
        ((LicenseManager) target).bindKesHandler(packageName);
    }

    @Override
    public final void onFailure(int errorCode) {
        KpuLog.logError("LicenseManager", "KES update failed : " + errorCode);
        ((LicenseManager) target).notifyLicenseActivation(errorCode);
    }

    /** True when KES is installed for this user at the given version code or later. */
    public static boolean isAvailable(Context context, int minVersion) {
        return getKesVersion(context, 0) >= minVersion;
    }

    /**
     * True when KES is on the device, for any user, at the given version code or later, so that
     * installing the existing package only needs time to finish.
     */
    public static boolean isInstallDelayRequired(Context context, int minVersion) {
        return getKesVersion(context, PackageManager.MATCH_UNINSTALLED_PACKAGES) >= minVersion;
    }

    private static long getKesVersion(Context context, int flags) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(KES_PACKAGE, flags);
            return info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            KpuLog.logInfo("Utils", "KES not installed", false);
            return -1;
        }
    }
}
