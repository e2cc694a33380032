package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import java.util.ArrayList;

public class SectraParam {

    ArrayList<SectraServer> servers;
    SectraSsl ssl;

    /**
     * The server list and the SSL block are stored as given.
     */
    public SectraParam(ArrayList<SectraServer> servers, SectraSsl ssl) {
        this.servers = servers;
        this.ssl = ssl;
    }
}
