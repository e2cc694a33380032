package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import i1.b_2;

public class Basic {

    @b_2("authentication_type")
    private Integer authType;

    /**
     * The authentication type is stored as given, null included.
     */
    public Basic(Integer authType) {
        this.authType = authType;
    }
}
