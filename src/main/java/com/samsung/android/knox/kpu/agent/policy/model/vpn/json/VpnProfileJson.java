/*
 * Top-level wrapper that puts a whole KnoxVpnParameters object under the single
 * KNOX_VPN_PARAMETERS key.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import com.google.gson.annotations.SerializedName;

public class VpnProfileJson {

    @SerializedName("KNOX_VPN_PARAMETERS")
    private KnoxVpnParameters knoxVpnParameters;

    public VpnProfileJson(KnoxVpnParameters knoxVpnParameters) {
        this.knoxVpnParameters = knoxVpnParameters;
    }
}
