/*
 * Carries one integer authentication type, written to JSON under the authentication_type key.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import com.google.gson.annotations.SerializedName;

public class Basic {

    @SerializedName("authentication_type")
    private Integer authType;

    public Basic(Integer authType) {
        this.authType = authType;
    }
}
