/*
 * One broadcast receiver class whose behaviour is fixed at construction by eventKind. Kind 0
 * handles the system PACKAGE_ADDED broadcast, kind 1 handles the UCM refresh-done action, and any
 * other kind handles a local PACKAGE_ADDED action. Both package paths post a Message to the
 * service's policyHandler with the same what value and the package name or names as obj. The
 * refresh path schedules a UCM_CATEGORY apply only when the service's state handler already holds
 * that policy.
 */
package app.kpu.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.Objects;

import textutil.StringBuilderHelper;
import app.kpu.util.KpuLog;
import app.kpu.util.PolicyConstants;

public final class PackageInstallReceiver extends BroadcastReceiver {
    /**
     * Selects the branch in onReceive; any value other than 0 or 1 falls to the local-broadcast
     * branch.
     */
    public final int eventKind;
    public final KPUAppListenerService service;

    public PackageInstallReceiver(KPUAppListenerService service, int eventKind) {
        this.eventKind = eventKind;
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.eventKind) {
            case 0:
                KpuLog.logInfo("KPUAppListenerService", "PackageInstallMonitorBroadcastReceiver @onReceive()", false);
                if (intent != null && "android.intent.action.PACKAGE_ADDED".equals(intent.getAction())) {
                    Uri data = intent.getData();
                    // A PACKAGE_ADDED intent without a data URI throws NullPointerException here
                    // instead of posting a message.
                    Objects.requireNonNull(data);
                    // For a URI "package:com.example.app" the encoded scheme-specific part is
                    // "com.example.app", the package name alone.
                    String encodedSchemeSpecificPart = data.getEncodedSchemeSpecificPart();
                    Handler handler = this.service.policyHandler;
                    int messageType = ApplicationPolicyMDMUtils.messageType;
                    // The same what value is used in the default branch, so the handler treats
                    // system and local package-added events alike.
                    Message message = Message.obtain(handler, StringBuilderHelper.ordinalOf(3), encodedSchemeSpecificPart);
                    handler.sendMessage(message);
                    return;
                }
                return;
            case 1:
                KpuLog.logDebug("KPUAppListenerService", "Received : " + intent.getAction(), false);
                if ("com.samsung.android.knox.intent.action.UCM_REFRESH_AGENT_DONE".equals(intent.getAction())) {
                    KpuLog.logDebug("KPUAppListenerService", "Plugin refresh is done", false);
                    ApplyPolicyBuffer kpuStateHandler = this.service.stateHandler;
                    KPUConstants.POLICY_TYPE policy_type = KPUConstants.POLICY_TYPE.UCM_CATEGORY;
                    // The state handler is queried by the enum constant's name string,
                    // "UCM_CATEGORY".
                    if (kpuStateHandler.hasPolicy(policy_type.name())) {
                        ApplicationPolicyMDMUtils.schedulePolicyApply(this.service.policyHandler, policy_type);
                        return;
                    }
                    return;
                }
                return;
            default:
                KpuLog.logInfo("KPUAppListenerService", "PackageInstallMonitorLocalBroadcastReceiver @onReceive()", false);
                if (intent != null) {
                    int bundleVersion = PolicyConstants.policyBundleVersion;
                    if ("com.samsung.android.knox.kpu.action.PACKAGE_ADDED".equals(intent.getAction())) {
                        // The extra may be absent, in which case a null obj is still posted to the
                        // handler.
                        String packageNames = intent.getStringExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES");
                        Handler handler = this.service.policyHandler;
                        int messageType = ApplicationPolicyMDMUtils.messageType;
                        Message message = Message.obtain(handler, StringBuilderHelper.ordinalOf(3), packageNames);
                        handler.sendMessage(message);
                        return;
                    }
                }
                return;
        }
    }
}
