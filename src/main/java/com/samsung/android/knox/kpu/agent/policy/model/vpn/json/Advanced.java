package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

/**
 * The "advanced" part of an IPsec or SSL section. The app sends no advanced settings, so the
 * sections always carry null here.
 */
public class Advanced {
}
