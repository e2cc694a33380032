/*
 * Holds the IPsec authentication details for one auth type: a pre-shared key, local and remote
 * identifiers, user, server and CA certificate aliases, and an OCSP address. Gson writes them
 * under the snake_case keys shown, and identifier keeps its field name.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class BuiltInAuthTypeParam {

    @SerializedName("pre_shared_key")
    private String preSharedKey;
    private String identifier;
    @SerializedName("remote_identifier")
    private String remoteIdentifier;
    @SerializedName("user_cert_alias")
    private String userCertAlias;
    @SerializedName("server_cert_alias")
    private String serverCertAlias;
    @SerializedName("ca_cert_alias")
    private String caCertAlias;
    @SerializedName("ocsp_url")
    private String ocspUrl;


    public BuiltInAuthTypeParam(String preSharedKey, String identifier, String remoteIdentifier, String userCertAlias,
                                String serverCertAlias, String caCertAlias, String ocspUrl) {
        // Each argument is kept only if it is non-null and non-empty; otherwise the field stays
        // null, which default Gson leaves out. An empty string and a missing value therefore
        // serialize the same way.
        if (!TextUtils.isEmpty(preSharedKey)) {
            this.preSharedKey = preSharedKey;
        }
        if (!TextUtils.isEmpty(identifier)) {
            this.identifier = identifier;
        }
        if (!TextUtils.isEmpty(remoteIdentifier)) {
            this.remoteIdentifier = remoteIdentifier;
        }
        if (!TextUtils.isEmpty(userCertAlias)) {
            this.userCertAlias = userCertAlias;
        }
        if (!TextUtils.isEmpty(serverCertAlias)) {
            this.serverCertAlias = serverCertAlias;
        }
        if (!TextUtils.isEmpty(caCertAlias)) {
            this.caCertAlias = caCertAlias;
        }
        if (!TextUtils.isEmpty(ocspUrl)) {
            this.ocspUrl = ocspUrl;
        }
    }
}
