/*
 * Holds the host, authentication, IKE identity, user group and certificate alias that Vendor
 * writes under the AnyConnectVPNConnection key. host, authentication and usergroup use their field
 * names as JSON keys.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class CiscoParam {

    private String host;
    private String authentication;
    @SerializedName("ike-identity")
    private String ikeIdentity;
    private String usergroup;
    @SerializedName("certalias")
    private String certAlias;


    public CiscoParam(String host, String authentication, String ikeIdentity, String usergroup, String certAlias) {
        // Null or empty arguments are skipped, which leaves those keys out of default Gson output.
        if (!TextUtils.isEmpty(host)) {
            this.host = host;
        }
        if (!TextUtils.isEmpty(authentication)) {
            this.authentication = authentication;
        }
        if (!TextUtils.isEmpty(ikeIdentity)) {
            this.ikeIdentity = ikeIdentity;
        }
        if (!TextUtils.isEmpty(usergroup)) {
            this.usergroup = usergroup;
        }
        if (!TextUtils.isEmpty(certAlias)) {
            this.certAlias = certAlias;
        }
    }
}
