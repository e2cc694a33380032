package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import android.text.TextUtils;

/**
 * Basic connection settings of a Sectra Mobile profile. The numeric settings arrive as text and
 * are kept as numbers; empty text leaves them null.
 */
public class SectraBasic {

    String url;
    Integer mtu;
    Boolean dtls;
    Integer diffServ;
    Integer keepAlive;
    Integer dtlsTimeout;

    /**
     * Non-numeric text throws NumberFormatException; the applier validates the values before the
     * JSON is built.
     */
    public SectraBasic(String url, String mtu, Boolean dtls, String diffServ, String keepAlive, String dtlsTimeout) {
        if (!TextUtils.isEmpty(url)) {
            this.url = url;
        }
        this.mtu = toInteger(mtu);
        this.dtls = dtls;
        this.diffServ = toInteger(diffServ);
        this.keepAlive = toInteger(keepAlive);
        this.dtlsTimeout = toInteger(dtlsTimeout);
    }

    private static Integer toInteger(String value) {
        return TextUtils.isEmpty(value) ? null : Integer.parseInt(value);
    }
}
