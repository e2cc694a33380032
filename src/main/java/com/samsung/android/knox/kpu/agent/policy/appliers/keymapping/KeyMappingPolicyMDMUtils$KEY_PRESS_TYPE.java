package com.samsung.android.knox.kpu.agent.policy.appliers.keymapping;

/**
 * Three kinds of hard-key press: short, long and double.
 */
public enum KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE {
    SHORT_PRESS,
    LONG_PRESS,
    DOUBLE_PRESS
}
