package com.samsung.android.knox.kpu.agent.policy.model;

/**
 * A policy area model: its enabled flag, and the value behind each report key, which the appliers
 * compare between the current and the previous configuration.
 */
public interface IPolicyModel {
    boolean isPolicyEnabled();

    Object getAPIValue(String key);
}
