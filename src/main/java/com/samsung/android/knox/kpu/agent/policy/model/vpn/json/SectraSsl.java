package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

public class SectraSsl {

    SectraBasic basic;

    /**
     * The basic block is stored as given and may be null.
     */
    public SectraSsl(SectraBasic basic) {
        this.basic = basic;
    }
}
