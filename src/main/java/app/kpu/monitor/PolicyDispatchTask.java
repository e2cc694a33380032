package app.kpu.monitor;

import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;
import com.samsung.android.knox.kpu.common.KPUConstants;

/**
 * Re-evaluates one policy type chosen by policyIndex. 0 is INPUT_METHOD, 1 APP_AUTO_LAUNCH, 2
 * APP_SPECIAL_PERMISSION, 3 APP_AUTHORIZATION_ACCESS, 4 PERIPHERAL_PLUGIN, 5
 * BATTERY_OPTIMIZATION_WHITELIST and 6 FIREWALL_CATEGORY. Any other value, negative included,
 * selects UCM_BSI_CATEGORY.
 */
public final class PolicyDispatchTask implements Runnable {
    public final int policyIndex;
    public final ApplicationPolicyMDMUtils owner;

    public PolicyDispatchTask(ApplicationPolicyMDMUtils owner, int i) {
        this.policyIndex = i;
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every case follows the same order: update the policy state, then queue and apply only if
        // the state handler still holds that policy. The hasPolicy check runs after
        // updatePolicyState, so it sees whatever that call changed.
        switch (this.policyIndex) {
            case 0:
                KPUAppListenerService kPUAppListenerService = this.owner.service;
                KPUConstants.POLICY_TYPE policy_type = KPUConstants.POLICY_TYPE.INPUT_METHOD;
                KPUAppListenerService.updatePolicyState(kPUAppListenerService, policy_type);
                KPUAppListenerService kPUAppListenerService2 = this.owner.service;
                if (kPUAppListenerService2.stateHandler.hasPolicy(policy_type.name())) {
                    kPUAppListenerService2.policyHandler.addPolicyType(policy_type);
                    // applyPolicies runs right after a single addPolicyType, so each task triggers
                    // its own apply pass.
                    kPUAppListenerService2.policyHandler.applyPolicies();
                    return;
                }
                return;
            case 1:
                KPUAppListenerService kPUAppListenerService3 = this.owner.service;
                KPUConstants.POLICY_TYPE policy_type2 = KPUConstants.POLICY_TYPE.APP_AUTO_LAUNCH;
                KPUAppListenerService.updatePolicyState(kPUAppListenerService3, policy_type2);
                KPUAppListenerService kPUAppListenerService4 = this.owner.service;
                if (kPUAppListenerService4.stateHandler.hasPolicy(policy_type2.name())) {
                    kPUAppListenerService4.policyHandler.addPolicyType(policy_type2);
                    kPUAppListenerService4.policyHandler.applyPolicies();
                    return;
                }
                return;
            case 2:
                KPUAppListenerService kPUAppListenerService5 = this.owner.service;
                KPUConstants.POLICY_TYPE policy_type3 = KPUConstants.POLICY_TYPE.APP_SPECIAL_PERMISSION;
                KPUAppListenerService.updatePolicyState(kPUAppListenerService5, policy_type3);
                KPUAppListenerService kPUAppListenerService6 = this.owner.service;
                if (kPUAppListenerService6.stateHandler.hasPolicy(policy_type3.name())) {
                    kPUAppListenerService6.policyHandler.addPolicyType(policy_type3);
                    kPUAppListenerService6.policyHandler.applyPolicies();
                    return;
                }
                return;
            case 3:
                KPUAppListenerService kPUAppListenerService7 = this.owner.service;
                KPUConstants.POLICY_TYPE policy_type4 = KPUConstants.POLICY_TYPE.APP_AUTHORIZATION_ACCESS;
                KPUAppListenerService.updatePolicyState(kPUAppListenerService7, policy_type4);
                KPUAppListenerService kPUAppListenerService8 = this.owner.service;
                if (kPUAppListenerService8.stateHandler.hasPolicy(policy_type4.name())) {
                    kPUAppListenerService8.policyHandler.addPolicyType(policy_type4);
                    kPUAppListenerService8.policyHandler.applyPolicies();
                    return;
                }
                return;
            case 4:
                KPUAppListenerService kPUAppListenerService9 = this.owner.service;
                KPUConstants.POLICY_TYPE policy_type5 = KPUConstants.POLICY_TYPE.PERIPHERAL_PLUGIN;
                KPUAppListenerService.updatePolicyState(kPUAppListenerService9, policy_type5);
                KPUAppListenerService kPUAppListenerService10 = this.owner.service;
                if (kPUAppListenerService10.stateHandler.hasPolicy(policy_type5.name())) {
                    kPUAppListenerService10.policyHandler.addPolicyType(policy_type5);
                    kPUAppListenerService10.policyHandler.applyPolicies();
                    return;
                }
                return;
            case 5:
                KPUAppListenerService kPUAppListenerService11 = this.owner.service;
                KPUConstants.POLICY_TYPE policy_type6 = KPUConstants.POLICY_TYPE.BATTERY_OPTIMIZATION_WHITELIST;
                KPUAppListenerService.updatePolicyState(kPUAppListenerService11, policy_type6);
                KPUAppListenerService kPUAppListenerService12 = this.owner.service;
                if (kPUAppListenerService12.stateHandler.hasPolicy(policy_type6.name())) {
                    kPUAppListenerService12.policyHandler.addPolicyType(policy_type6);
                    kPUAppListenerService12.policyHandler.applyPolicies();
                    return;
                }
                return;
            case 6:
                KPUAppListenerService kPUAppListenerService13 = this.owner.service;
                KPUConstants.POLICY_TYPE policy_type7 = KPUConstants.POLICY_TYPE.FIREWALL_CATEGORY;
                KPUAppListenerService.updatePolicyState(kPUAppListenerService13, policy_type7);
                KPUAppListenerService kPUAppListenerService14 = this.owner.service;
                if (kPUAppListenerService14.stateHandler.hasPolicy(policy_type7.name())) {
                    kPUAppListenerService14.policyHandler.addPolicyType(policy_type7);
                    kPUAppListenerService14.policyHandler.applyPolicies();
                    return;
                }
                return;
            // Any index other than 0..6 ends up here, so an out-of-range index silently reapplies
            // UCM_BSI_CATEGORY.
            default:
                KPUAppListenerService kPUAppListenerService15 = this.owner.service;
                KPUConstants.POLICY_TYPE policy_type8 = KPUConstants.POLICY_TYPE.UCM_BSI_CATEGORY;
                KPUAppListenerService.updatePolicyState(kPUAppListenerService15, policy_type8);
                KPUAppListenerService kPUAppListenerService16 = this.owner.service;
                if (kPUAppListenerService16.stateHandler.hasPolicy(policy_type8.name())) {
                    kPUAppListenerService16.policyHandler.addPolicyType(policy_type8);
                    kPUAppListenerService16.policyHandler.applyPolicies();
                    return;
                }
                return;
        }
    }
}
