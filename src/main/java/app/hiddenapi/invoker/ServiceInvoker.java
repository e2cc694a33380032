package app.hiddenapi.invoker;

import android.app.AppOpsManager;

import app.kpu.reflection.ReflectionHelper;

/**
 * Hidden-API invoker for one system service; kind 0 serves AppOpsManager, kind 2 the
 * NotificationManager. The AppOps calls go through the hidden setUidMode/setMode members.
 */
public final class ServiceInvoker extends ReflectionHelper {
    public final int kind;

    public ServiceInvoker(int kind) {
        this.kind = kind;
    }

    public final void setUidMode(AppOpsManager appOpsManager, int opCode, int uid, int mode) throws Exception {
        invokeMethod(appOpsManager, "setUidMode", new Class[]{int.class, int.class, int.class}, opCode, uid, mode);
    }

    // Op 107 is set per uid only; the caller passes no op code.
    public final void setUidModeForFullLayer(AppOpsManager appOpsManager, int uid, int mode) throws Exception {
        setUidMode(appOpsManager, 107, uid, mode);
    }

    public final void setMode(AppOpsManager appOpsManager, int opCode, int uid, String packageName, int mode) throws Exception {
        invokeMethod(appOpsManager, "setMode", new Class[]{int.class, int.class, String.class, int.class}, opCode, uid, packageName, mode);
    }
}
