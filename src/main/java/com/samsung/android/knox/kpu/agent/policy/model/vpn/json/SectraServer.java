/*
 * Holds a server address and a port parsed to an integer.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import android.text.TextUtils;

public class SectraServer {

    String address;
    Integer port;

    public SectraServer(String address, String port) {
        if (!TextUtils.isEmpty(address)) {
            this.address = address;
        }
        if (!TextUtils.isEmpty(port)) {
            // For example, "443" becomes 443; a non-numeric port throws NumberFormatException.
            this.port = Integer.parseInt(port);
        }
    }
}
