/*
 * Collects vendor-specific VPN settings, each field under its own JSON key, with one constructor
 * per settings shape. The shapes are: a built-in IPsec shape with a basic block plus one auth-type
 * block, a CiscoParam block, a connection block with traffic profiles, a server/user/domain shape,
 * and a realm/role/soft-token shape. Each constructor fills only its own fields and leaves the
 * rest null, so with default Gson an instance writes only the keys of the shape it was built with.
 * The no-argument constructor leaves every field null.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Vendor {

    @SerializedName("basic")
    private BuiltInParam strongSwanParam;

    @SerializedName("ipsec_xauth_rsa")
    private BuiltInAuthTypeParam strongSwanXauthRsa;

    @SerializedName("ipsec_xauth_psk")
    private BuiltInAuthTypeParam strongSwanXauthPsk;

    @SerializedName("ipsec_hybrid_rsa")
    private BuiltInAuthTypeParam strongSwanHybridRsa;

    @SerializedName("ipsec_ike2_rsa")
    private BuiltInAuthTypeParam strongSwanIke2Rsa;

    @SerializedName("ipsec_ike2_psk")
    private BuiltInAuthTypeParam strongSwanIke2Psk;

    @SerializedName("ipsec_ike2_eap_tls")
    private BuiltInAuthTypeParam strongSwanIke2EapTls;

    @SerializedName("AnyConnectVPNConnection")
    private CiscoParam ciscoParam;

    @SerializedName("connection")
    private SectraParam sectraParam;

    /**
     * This field has no annotation, so its key is trafficProfiles; realm, role and certAlias below
     * likewise keep their field names.
     */
    private List<String> trafficProfiles;

    @SerializedName("Server")
    private String server;

    @SerializedName("Username")
    private String username;

    @SerializedName("Password")
    private String password;

    @SerializedName("Domain")
    private String domain;

    @SerializedName("ValidateServer")
    private Boolean validateServer;

    @SerializedName("CertificateAlias")
    private String certificateAlias;

    @SerializedName("DeviceCertificateAlias")
    private String deviceCertificateAlias;

    @SerializedName("ServerSuffix")
    private String serverSuffix;

    @SerializedName("DeviceName")
    private String deviceName;

    private String realm;
    private String role;

    @SerializedName("RSASoftToken")
    private String rsaSoftToken;

    @SerializedName("SafeNetSoftToken")
    private String safeNetSoftToken;

    private String certAlias;

    @SerializedName("uiLess")
    private Boolean silentAuth;


    public Vendor() {
    }

    public Vendor(BuiltInParam strongSwanParam, BuiltInAuthTypeParam builtInAuthTypeParam, int authType) {
        this.strongSwanParam = strongSwanParam;

        // authType picks which of the six ipsec_* slots receives the parameter block: 0 xauth_rsa,
        // 1 xauth_psk, 2 hybrid_rsa, 3 ike2_rsa, 4 ike2_psk, 5 ike2_eap_tls. For example, authType
        // 3 sets only ipsec_ike2_rsa. A value outside 0 to 5 sets none of them and leaves only the
        // basic block.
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

    /**
     * The list is stored by reference, so later changes the caller makes to it appear when this
     * object is serialized.
     */
    public Vendor(SectraParam sectraParam, List<String> trafficProfiles) {
        this.sectraParam = sectraParam;
        this.trafficProfiles = trafficProfiles;
    }

    public Vendor(String server, String username, String password, String domain, Boolean validateServer,
                  String certificateAlias, String deviceCertificateAlias, String serverSuffix, String deviceNameMapping) {
        // Null or empty strings are skipped here and in the last constructor, but the Boolean
        // validateServer is stored even when it is null.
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
        // The deviceNameMapping argument is stored in deviceName and written under DeviceName.
        if (!TextUtils.isEmpty(deviceNameMapping)) {
            this.deviceName = deviceNameMapping;
        }
    }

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
        // The alias here goes to certAlias, written under the key certAlias, not to
        // certificateAlias, which the previous constructor writes as CertificateAlias. silentAuth
        // is stored as given and written as uiLess.
        if (!TextUtils.isEmpty(certificateAlias)) {
            this.certAlias = certificateAlias;
        }
        this.silentAuth = silentAuth;
    }
}
