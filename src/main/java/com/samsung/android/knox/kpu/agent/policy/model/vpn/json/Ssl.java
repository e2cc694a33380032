package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

public class Ssl {

    Basic basic;
    Advanced advanced;

    /**
     * Both parts are stored as given, and either may be null.
     */
    public Ssl(Basic basic, Advanced advanced) {
        this.basic = basic;
        this.advanced = advanced;
    }
}
