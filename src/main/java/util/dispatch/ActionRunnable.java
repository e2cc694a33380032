/*
 * Acts on its target according to kind: kind 0 takes a ForegroundServiceHolder target, and any
 * other kind takes a SystemForegroundService target along with the notification id.
 */
package util.dispatch;

import androidx.work.impl.foreground.SystemForegroundService;

import app.core.ForegroundServiceHolder;

public final class ActionRunnable implements Runnable {

    public final int kind;
    public final Object target;
    public final int notificationId;

    public ActionRunnable(int notificationId, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.notificationId = notificationId;
    }

    @Override
    public final void run() {
        // The target's type must match the kind, or the cast throws ClassCastException.
        switch (this.kind) {
            case 0:
                ((ForegroundServiceHolder) this.target).getClass();
                return;
            default:
                ((SystemForegroundService) this.target).i.cancel(this.notificationId);
                return;
        }
    }
}
