/*
 * Runnable that refreshes and, if needed, reapplies one policy type chosen by policyIndex. Indexes
 * 0 to 6 map to INPUT_METHOD, APP_AUTO_LAUNCH, APP_SPECIAL_PERMISSION, APP_AUTHORIZATION_ACCESS,
 * PERIPHERAL_PLUGIN, BATTERY_OPTIMIZATION_WHITELIST and FIREWALL_CATEGORY, and any other value
 * maps to UCM_BSI_CATEGORY. Each branch first calls updatePolicyState on the owner's service, then
 * checks the state handler by the type's name. Only if that policy is held does it queue the type
 * on policyHandler and trigger applyPolicies.
 */
package app.kpu.monitor;

import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;
import com.samsung.android.knox.kpu.common.KPUConstants;

public final class PolicyDispatchTask implements Runnable {
    /**
     * Fixed at construction; values outside 0 to 6, negatives included, select UCM_BSI_CATEGORY.
     */
    public final int policyIndex;
    public final ApplicationPolicyMDMUtils owner;

    public PolicyDispatchTask(ApplicationPolicyMDMUtils owner, int policyIndex) {
        this.policyIndex = policyIndex;
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The service is read from the owner when the task runs, not when it is built, so it
        // reflects the owner's field at execution time.
        KPUAppListenerService service = this.owner.service;
        switch (this.policyIndex) {
            case 0:
                KPUConstants.POLICY_TYPE inputMethod = KPUConstants.POLICY_TYPE.INPUT_METHOD;
                // State is updated before the presence check, so hasPolicy sees the refreshed
                // state for this type.
                KPUAppListenerService.updatePolicyState(service, inputMethod);
                if (service.stateHandler.hasPolicy(inputMethod.name())) {
                    // The type is queued before applyPolicies is called; reversing the two would
                    // apply without this type pending.
                    service.policyHandler.addPolicyType(inputMethod);
                    service.policyHandler.applyPolicies();
                    return;
                }
                // When the policy is absent nothing is queued or applied, though updatePolicyState
                // has already run.
                return;
            case 1:
                KPUConstants.POLICY_TYPE autoLaunch = KPUConstants.POLICY_TYPE.APP_AUTO_LAUNCH;
                KPUAppListenerService.updatePolicyState(service, autoLaunch);
                if (service.stateHandler.hasPolicy(autoLaunch.name())) {
                    service.policyHandler.addPolicyType(autoLaunch);
                    service.policyHandler.applyPolicies();
                    return;
                }
                return;
            case 2:
                KPUConstants.POLICY_TYPE specialPermission = KPUConstants.POLICY_TYPE.APP_SPECIAL_PERMISSION;
                KPUAppListenerService.updatePolicyState(service, specialPermission);
                if (service.stateHandler.hasPolicy(specialPermission.name())) {
                    service.policyHandler.addPolicyType(specialPermission);
                    service.policyHandler.applyPolicies();
                    return;
                }
                return;
            case 3:
                KPUConstants.POLICY_TYPE authorizationAccess = KPUConstants.POLICY_TYPE.APP_AUTHORIZATION_ACCESS;
                KPUAppListenerService.updatePolicyState(service, authorizationAccess);
                if (service.stateHandler.hasPolicy(authorizationAccess.name())) {
                    service.policyHandler.addPolicyType(authorizationAccess);
                    service.policyHandler.applyPolicies();
                    return;
                }
                return;
            case 4:
                KPUConstants.POLICY_TYPE peripheralPlugin = KPUConstants.POLICY_TYPE.PERIPHERAL_PLUGIN;
                KPUAppListenerService.updatePolicyState(service, peripheralPlugin);
                if (service.stateHandler.hasPolicy(peripheralPlugin.name())) {
                    service.policyHandler.addPolicyType(peripheralPlugin);
                    service.policyHandler.applyPolicies();
                    return;
                }
                return;
            case 5:
                KPUConstants.POLICY_TYPE batteryWhitelist = KPUConstants.POLICY_TYPE.BATTERY_OPTIMIZATION_WHITELIST;
                KPUAppListenerService.updatePolicyState(service, batteryWhitelist);
                if (service.stateHandler.hasPolicy(batteryWhitelist.name())) {
                    service.policyHandler.addPolicyType(batteryWhitelist);
                    service.policyHandler.applyPolicies();
                    return;
                }
                return;
            case 6:
                KPUConstants.POLICY_TYPE firewallCategory = KPUConstants.POLICY_TYPE.FIREWALL_CATEGORY;
                KPUAppListenerService.updatePolicyState(service, firewallCategory);
                if (service.stateHandler.hasPolicy(firewallCategory.name())) {
                    service.policyHandler.addPolicyType(firewallCategory);
                    service.policyHandler.applyPolicies();
                    return;
                }
                return;
            // Catches every index not handled above, e.g. 7 or -1, and treats it as
            // UCM_BSI_CATEGORY.
            default:
                KPUConstants.POLICY_TYPE ucmBsiCategory = KPUConstants.POLICY_TYPE.UCM_BSI_CATEGORY;
                KPUAppListenerService.updatePolicyState(service, ucmBsiCategory);
                if (service.stateHandler.hasPolicy(ucmBsiCategory.name())) {
                    service.policyHandler.addPolicyType(ucmBsiCategory);
                    service.policyHandler.applyPolicies();
                    return;
                }
                return;
        }
    }
}
