/*
 * Groups the five parts of a Knox VPN profile into one JSON object: profile attributes, SSL,
 * IPsec, Knox and vendor settings. profile_attribute is the only key that is renamed.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import com.google.gson.annotations.SerializedName;

public class KnoxVpnParameters {

    @SerializedName("profile_attribute")
    private ProfileAttribute profileAttribute;
    private Ssl ssl;
    private Ipsec ipsec;
    private Knox knox;
    private Vendor vendor;


    /**
     * The fifth argument is stored in vendor and serialized under that name.
     */
    public KnoxVpnParameters(ProfileAttribute profileAttribute, Ssl ssl, Ipsec ipsec, Knox knox,
                             Vendor strongSwanConfig) {
        this.profileAttribute = profileAttribute;
        this.ssl = ssl;
        this.ipsec = ipsec;
        this.knox = knox;
        this.vendor = strongSwanConfig;
    }

}
