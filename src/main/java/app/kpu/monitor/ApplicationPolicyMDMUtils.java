package app.kpu.monitor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;
import com.samsung.android.knox.kpu.common.KPUConstants;

/**
 * The app listener service's policy handler. Message "what" codes are
 * KPUAppListenerService.PolicyMessageType ordinals.
 */
public abstract class ApplicationPolicyMDMUtils extends Handler {
    // The code of the message the package-install receivers send
    public static int messageType = KPUAppListenerService.PolicyMessageType.PACKAGE_INSTALLED.ordinal();

    public final KPUAppListenerService service;

    public ApplicationPolicyMDMUtils(KPUAppListenerService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    /**
     * Queues an APPLY_POLICY message for the policy type on the handler
     */
    public static void schedulePolicyApply(Handler handler, KPUConstants.POLICY_TYPE type) {
        handler.sendMessage(Message.obtain(handler, KPUAppListenerService.PolicyMessageType.APPLY_POLICY.ordinal(), type));
    }

    public abstract void removePolicyBufferItem(KPUConstants.POLICY_TYPE type);

    public abstract void sendTypedMessage(KPUAppListenerService.PolicyMessageType policyMessageType);
}
