package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import android.text.TextUtils;

import i1.b_2;

import java.util.List;

/**
 * Each constructor fills its own separate group of fields and leaves every other field null. The
 * no-argument constructor leaves all fields null.
 */
public class Vendor {

    @b_2("basic")
    private BuiltInParam strongSwanParam;

    @b_2("ipsec_xauth_rsa")
    private BuiltInAuthTypeParam strongSwanXauthRsa;

    @b_2("ipsec_xauth_psk")
    private BuiltInAuthTypeParam strongSwanXauthPsk;

    @b_2("ipsec_hybrid_rsa")
    private BuiltInAuthTypeParam strongSwanHybridRsa;

    @b_2("ipsec_ike2_rsa")
    private BuiltInAuthTypeParam strongSwanIke2Rsa;

    @b_2("ipsec_ike2_psk")
    private BuiltInAuthTypeParam strongSwanIke2Psk;

    @b_2("ipsec_ike2_eap_tls")
    private BuiltInAuthTypeParam strongSwanIke2EapTls;

    @b_2("AnyConnectVPNConnection")
    private CiscoParam ciscoParam;

    @b_2("connection")
    private SectraParam sectraParam;

    private List<String> trafficProfiles;

    @b_2("Server")
    private String server;

    @b_2("Username")
    private String username;

    @b_2("Password")
    private String password;

    @b_2("Domain")
    private String domain;

    @b_2("ValidateServer")
    private Boolean validateServer;

    @b_2("CertificateAlias")
    private String certificateAlias;

    @b_2("DeviceCertificateAlias")
    private String deviceCertificateAlias;

    @b_2("ServerSuffix")
    private String serverSuffix;

    @b_2("DeviceName")
    private String deviceName;

    private String realm;
    private String role;

    @b_2("RSASoftToken")
    private String rsaSoftToken;

    @b_2("SafeNetSoftToken")
    private String safeNetSoftToken;

    private String certAlias;

    @b_2("uiLess")
    private Boolean silentAuth;


    public Vendor() {
    }

    public Vendor(BuiltInParam strongSwanParam, BuiltInAuthTypeParam builtInAuthTypeParam, int authType) {
        this.strongSwanParam = strongSwanParam;

        // Only the slot picked by authType receives the auth parameters. The values 0 to 5 map to
        // the slots in declaration order. Any other value leaves all six slots null, while
        // strongSwanParam is still set.
        switch (authType) {
            case 0:
                this.strongSwanXauthRsa = builtInAuthTypeParam;
                break;
            case 1:
                this.strongSwanXauthPsk = builtInAuthTypeParam;
                break;
            case 2:
                this.strongSwanHybridRsa = builtInAuthTypeParam;
                break;
            case 3:
                this.strongSwanIke2Rsa = builtInAuthTypeParam;
                break;
            case 4:
                this.strongSwanIke2Psk = builtInAuthTypeParam;
                break;
            case 5:
                this.strongSwanIke2EapTls = builtInAuthTypeParam;
                break;
            default:
                break;
        }
    }

    public Vendor(CiscoParam ciscoParam) {
        this.ciscoParam = ciscoParam;
    }

    public Vendor(SectraParam sectraParam, List<String> trafficProfiles) {
        this.sectraParam = sectraParam;
        this.trafficProfiles = trafficProfiles;
    }

    public Vendor(String server, String username, String password, String domain, Boolean validateServer,
                  String certificateAlias, String deviceCertificateAlias, String serverSuffix, String deviceNameMapping) {
        if (!TextUtils.isEmpty(server)) {
            this.server = server;
        }
        if (!TextUtils.isEmpty(username)) {
            this.username = username;
        }
        if (!TextUtils.isEmpty(password)) {
            this.password = password;
        }
        if (!TextUtils.isEmpty(domain)) {
            this.domain = domain;
        }
        // validateServer is kept as given, null included. Only the string arguments skip empty
        // input.
        this.validateServer = validateServer;
        if (!TextUtils.isEmpty(certificateAlias)) {
            this.certificateAlias = certificateAlias;
        }
        if (!TextUtils.isEmpty(deviceCertificateAlias)) {
            this.deviceCertificateAlias = deviceCertificateAlias;
        }
        if (!TextUtils.isEmpty(serverSuffix)) {
            this.serverSuffix = serverSuffix;
        }
        if (!TextUtils.isEmpty(deviceNameMapping)) {
            this.deviceName = deviceNameMapping;
        }
    }

    /**
     * Here the alias goes into certAlias, not certificateAlias, which only the nine-argument
     * constructor fills.
     */
    public Vendor(String realm, String role, String rsaSoftToken, String safeNetSoftToken, String certificateAlias,
                  Boolean silentAuth) {
        if (!TextUtils.isEmpty(realm)) {
            this.realm = realm;
        }
        if (!TextUtils.isEmpty(role)) {
            this.role = role;
        }
        if (!TextUtils.isEmpty(rsaSoftToken)) {
            this.rsaSoftToken = rsaSoftToken;
        }
        if (!TextUtils.isEmpty(safeNetSoftToken)) {
            this.safeNetSoftToken = safeNetSoftToken;
        }
        if (!TextUtils.isEmpty(certificateAlias)) {
            this.certAlias = certificateAlias;
        }
        // silentAuth is stored even when it is null.
        this.silentAuth = silentAuth;
    }
}
