package com.samsung.android.knox.kpu.agent.policy.model;

/**
 * A model whose user-given values can be replaced in place with "STRING_USED" before it is logged
 * or reported.
 */
public interface Maskable {
    void maskFields();
}
