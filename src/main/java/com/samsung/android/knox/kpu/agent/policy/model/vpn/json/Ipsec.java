/*
 * Pairs a Basic and an Advanced block, serialized under the keys basic and advanced.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

public class Ipsec {

    Basic basic;
    Advanced advanced;

    public Ipsec(Basic basic, Advanced advanced) {
        this.basic = basic;
        this.advanced = advanced;
    }
}
