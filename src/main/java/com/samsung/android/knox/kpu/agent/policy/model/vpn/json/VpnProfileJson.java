package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import i1.b_2;

public class VpnProfileJson {

    @b_2("KNOX_VPN_PARAMETERS")
    private KnoxVpnParameters knoxVpnParameters;

    /**
     * Wraps one parameter set, stored as given even when null.
     */
    public VpnProfileJson(KnoxVpnParameters knoxVpnParameters) {
        this.knoxVpnParameters = knoxVpnParameters;
    }
}
