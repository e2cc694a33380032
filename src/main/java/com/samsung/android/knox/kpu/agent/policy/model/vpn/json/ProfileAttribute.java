package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import i1.b_2;

public class ProfileAttribute {
    private String profileName;
    private String host;
    private Boolean isUserAuthEnabled;
    @b_2("vpn_type")
    private String vpnType;
    @b_2("vpn_route_type")
    private Integer VpnRouteType;


    /**
     * Unlike the parameter classes, values are stored as given, so empty strings are kept and not
     * turned into null.
     */
    public ProfileAttribute(String profileName, String host, Boolean isUserAuthEnabled, String vpnType, Integer vpnRouteType) {

        this.profileName = profileName;
        this.host = host;
        this.isUserAuthEnabled = isUserAuthEnabled;
        this.vpnType = vpnType;
        this.VpnRouteType = vpnRouteType;
    }
}
