package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import android.text.TextUtils;

import i1.b_2;

public class BuiltInAuthTypeParam {

    @b_2("pre_shared_key")
    private String preSharedKey;
    private String identifier;
    @b_2("remote_identifier")
    private String remoteIdentifier;
    @b_2("user_cert_alias")
    private String userCertAlias;
    @b_2("server_cert_alias")
    private String serverCertAlias;
    @b_2("ca_cert_alias")
    private String caCertAlias;
    @b_2("ocsp_url")
    private String ocspUrl;


    /**
     * Each empty or null argument leaves its field null, so an empty string and null end in the
     * same state. No combination of values is checked, and any subset may be set.
     */
    public BuiltInAuthTypeParam(String preSharedKey, String identifier, String remoteIdentifier, String userCertAlias,
                                String serverCertAlias, String caCertAlias, String ocspUrl) {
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
