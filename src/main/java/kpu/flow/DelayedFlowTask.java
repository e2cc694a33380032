/*
 * Runnable that, when run, pushes one flow event through KPUUtils.handleEvent, chosen by the step
 * given at construction.
 */
package kpu.flow;

import com.samsung.android.knox.kpu.common.KPUEvent;

import app.event.KPUUtils;
import app.kpu.util.KpuLog;

public final class DelayedFlowTask implements Runnable {
    
    public final int step;
    
    public DelayedFlowTask(final int step) {
        this.step = step;
    }
    
    @Override
    public final void run() {
        // Step 0 logs and re-requests the premium-container check; any other step, negative
        // included, applies delayed policies.
        switch (this.step) {
            case 0: {
                KpuLog.logError("KPUFlowHandler", "Not yet upgraded to a premium container");
                KPUUtils.handleEvent(KPUEvent.CHECK_PREMIUM_CONTAINER);
                break;
            }
            default: {
                KPUUtils.handleEvent(KPUEvent.APPLY_DELAYED_POLICIES);
                break;
            }
        }
    }
}
