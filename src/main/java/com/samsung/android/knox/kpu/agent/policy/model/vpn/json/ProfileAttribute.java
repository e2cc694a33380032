/*
 * Holds the profile name, host, user-auth flag, VPN type and route type for the profile_attribute
 * block.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import com.google.gson.annotations.SerializedName;

public class ProfileAttribute {
    private String profileName;
    private String host;
    private Boolean isUserAuthEnabled;
    @SerializedName("vpn_type")
    private String vpnType;
    @SerializedName("vpn_route_type")
    private Integer VpnRouteType;


    public ProfileAttribute(String profileName, String host, Boolean isUserAuthEnabled, String vpnType, Integer vpnRouteType) {

        // Unlike the other classes here, this constructor stores every value as given, so empty
        // strings are written to JSON rather than dropped.
        this.profileName = profileName;
        this.host = host;
        this.isUserAuthEnabled = isUserAuthEnabled;
        this.vpnType = vpnType;
        this.VpnRouteType = vpnRouteType;
    }
}
