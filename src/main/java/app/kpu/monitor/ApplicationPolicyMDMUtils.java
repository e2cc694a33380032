package app.kpu.monitor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The app listener service's policy handler. Message "what" codes are
 * KPUAppListenerService.PolicyMessageType ordinals.
 */
public abstract class ApplicationPolicyMDMUtils extends Handler {
    // The code of the message the package-install receivers send
    public static int messageType = KPUAppListenerService.PolicyMessageType.PACKAGE_INSTALLED.ordinal();

    public final KPUAppListenerService service;
    // Policy types applied since the last applyPolicies pass
    private final Set<KPUConstants.POLICY_TYPE> appliedTypes = new LinkedHashSet<>();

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

    public void addPolicyType(KPUConstants.POLICY_TYPE type) {
        appliedTypes.add(type);
    }

    /**
     * Drops the buffer entry of each added type that no longer waits for a package, then
     * queues a stop check
     */
    public void applyPolicies() {
        for (KPUConstants.POLICY_TYPE type : appliedTypes) {
            if (service.stateHandler.canApply(type.name())) {
                removePolicyBufferItem(type);
            }
        }
        appliedTypes.clear();
        sendTypedMessage(KPUAppListenerService.PolicyMessageType.STATE_CHECKING);
    }

    public abstract void removePolicyBufferItem(KPUConstants.POLICY_TYPE type);

    public abstract void sendTypedMessage(KPUAppListenerService.PolicyMessageType policyMessageType);
}
