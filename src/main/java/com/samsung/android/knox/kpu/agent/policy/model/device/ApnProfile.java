/*
 * Models one APN configuration as nullable string fields plus a preferred flag, a port and an auth
 * type, filled by setters that parse the numeric values from strings. String getters turn null
 * into an empty string, while the port getter returns -1 when unset. equals compares every stored
 * field as stored, and hashCode mixes in all but the type field. maskFields overwrites non-empty
 * strings in place, which changes what later equals and hashCode calls see.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class ApnProfile implements Maskable {
    private String mApnName;
    private String mApnApn;
    /**
     * Nullable, so equals tells an unset flag from an explicit false, while getApnPreferred
     * reports both as false.
     */
    private Boolean mApnPreferred;
    private String mApnMcc;
    private String mApnMnc;
    private String mApnType;
    private String mApnProtocol;
    private String mApnRoamProtocol;
    private String mApnMmsc;
    private String mApnMmsProxy;
    private String mApnMmsPort;
    private String mApnServer;
    private String mApnProxy;
    /**
     * -1 marks no port; setConfigAdvPort restores it for a null or empty input.
     */
    private int mApnPort = -1;
    private String mApnUser;
    private String mApnPassword;
    /**
     * Defaults to 0, which setConfigAuthType also stores for null or empty input.
     */
    private int mApnAuthType;
    private String mMvnoType;
    private String mMvnoValue;


    /**
     * Like each string getter here, returns "" in place of null, so callers never get null; the
     * raw field may still be null when equals compares it.
     */
    public String getApnName() {
        return (this.mApnName == null) ? "" : this.mApnName;
    }

    public void setApnName(String ApnName) {
        this.mApnName = ApnName;
    }

    /**
     * Null counts as not preferred.
     */
    public boolean getApnPreferred() {
        return this.mApnPreferred != null && this.mApnPreferred.booleanValue();
    }

    public void setApnPreferred(Boolean ApnPreferred) {
        this.mApnPreferred = ApnPreferred;
    }

    public String getConfigApnApn() {
        return (this.mApnApn == null) ? "" : this.mApnApn;
    }

    public void setConfigApnApn(String ConfigApnApn) {
        this.mApnApn = ConfigApnApn;
    }

    public String getConfigApnMcc() {
        return (this.mApnMcc == null) ? "" : this.mApnMcc;
    }

    public void setConfigApnMcc(String ConfigApnMcc) {
        this.mApnMcc = ConfigApnMcc;
    }

    public String getConfigApnMnc() {
        return (this.mApnMnc == null) ? "" : this.mApnMnc;
    }

    public void setConfigApnMnc(String ConfigApnMnc) {
        this.mApnMnc = ConfigApnMnc;
    }

    public String getConfigApnType() {
        return (this.mApnType == null) ? "" : this.mApnType;
    }

    public void setConfigApnType(String ConfigApnType) {
        this.mApnType = ConfigApnType;
    }

    public String getConfigApnProtocol() {
        return (this.mApnProtocol == null) ? "" : this.mApnProtocol;
    }

    public void setConfigApnProtocol(String ConfigApnProtocol) {
        this.mApnProtocol = ConfigApnProtocol;
    }

    public String getConfigRoamingProtocol() {
        return (this.mApnRoamProtocol == null) ? "" : this.mApnRoamProtocol;
    }

    public void setConfigRoamingProtocol(String ConfigRoamingProtocol) {
        this.mApnRoamProtocol = ConfigRoamingProtocol;
    }

    public String getConfigApnMmsc() {
        return (this.mApnMmsc == null) ? "" : this.mApnMmsc;
    }

    public void setConfigApnMmsc(String ConfigApnMmsc) {
        this.mApnMmsc = ConfigApnMmsc;
    }

    public String getConfigMmsProxy() {
        return (this.mApnMmsProxy == null) ? "" : this.mApnMmsProxy;
    }

    public void setConfigMmsProxy(String ConfigMmsProxy) {
        this.mApnMmsProxy = ConfigMmsProxy;
    }

    public String getConfigMmsPort() {
        return (this.mApnMmsPort == null) ? "" : this.mApnMmsPort;
    }

    public void setConfigMmsPort(String ConfigMmsPort) {
        this.mApnMmsPort = ConfigMmsPort;
    }

    public String getConfigAdvServer() {
        return (this.mApnServer == null) ? "" : this.mApnServer;
    }

    public void setConfigAdvServer(String ConfigApnInetAddress) {
        this.mApnServer = ConfigApnInetAddress;
    }

    public String getConfigAdvProxy() {
        return (this.mApnProxy == null) ? "" : this.mApnProxy;
    }

    public void setConfigAdvProxy(String ConfigApnProxyAddress) {
        this.mApnProxy = ConfigApnProxyAddress;
    }

    public int getConfigAdvPort() {
        return mApnPort;
    }

    /**
     * Null or empty resets the port to -1; otherwise the text is parsed as a decimal int, e.g.
     * "8080" gives 8080. A non-numeric value such as "80a" throws NumberFormatException and leaves
     * the previous port in place.
     */
    public void setConfigAdvPort(String ConfigAdvPort) {
        if (TextUtils.isEmpty(ConfigAdvPort)) {
            this.mApnPort = -1;
        } else {
            mApnPort = Integer.parseInt(ConfigAdvPort);
        }
    }

    public String getConfigAdvUname() {
        return (this.mApnUser == null) ? "" : this.mApnUser;
    }

    public void setConfigAdvUname(String ConfigAdvUname) {
        this.mApnUser = ConfigAdvUname;
    }

    public String getConfigAdvPassword() {
        return (this.mApnPassword == null) ? "" : this.mApnPassword;
    }

    public void setConfigAdvPassword(String ConfigAdvPassword) {
        this.mApnPassword = ConfigAdvPassword;
    }

    public int getConfigAuthType() {
        return this.mApnAuthType;
    }

    /**
     * Same scheme as setConfigAdvPort but with 0 for empty input: "1" stores 1, and a non-numeric
     * value throws NumberFormatException without changing the field.
     */
    public void setConfigAuthType(String ConfigAuthType) {
        if (TextUtils.isEmpty(ConfigAuthType)) {
            this.mApnAuthType = 0;
        } else {
            mApnAuthType = Integer.parseInt(ConfigAuthType);
        }
    }

    public String getMvnoType() {
        return (this.mMvnoType == null) ? "" : this.mMvnoType;
    }

    public void setMvnoType(String mvnpType) {
        this.mMvnoType = mvnpType;
    }

    public String getMvnoValue() {
        return (this.mMvnoValue == null) ? "" : this.mMvnoValue;
    }

    public void setMvnoValue(String mvnpValue) {
        this.mMvnoValue = mvnpValue;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity and null/type checks come first; then the profiles are equal only if none of
        // the field comparisons differs. Objects.equals is null-safe but tells null from "", so a
        // profile with a null name differs from one with an empty name even though getApnName
        // returns "" for both.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof ApnProfile))
            return false;
        ApnProfile other = (ApnProfile) obj;
        // mApnPort is boxed for Objects.equals and compared by value; the auth type is compared
        // directly as an int.
        return (
                !Objects.equals(other.mApnName, this.mApnName) ||
                        !Objects.equals(other.mApnApn, this.mApnApn) ||
                        !Objects.equals(other.mApnPreferred, this.mApnPreferred) ||
                        !Objects.equals(other.mApnMcc, this.mApnMcc) ||
                        !Objects.equals(other.mApnMnc, this.mApnMnc) ||
                        !Objects.equals(other.mApnType, this.mApnType) ||
                        !Objects.equals(other.mApnProtocol, this.mApnProtocol) ||
                        !Objects.equals(other.mApnRoamProtocol, this.mApnRoamProtocol) ||
                        !Objects.equals(other.mApnMmsc, this.mApnMmsc) ||
                        !Objects.equals(other.mApnMmsProxy, this.mApnMmsProxy) ||
                        !Objects.equals(other.mApnMmsPort, this.mApnMmsPort) ||
                        !Objects.equals(other.mApnServer, this.mApnServer) ||
                        !Objects.equals(other.mApnProxy, this.mApnProxy) ||
                        !Objects.equals(other.mApnPort, this.mApnPort) ||
                        !Objects.equals(other.mApnUser, this.mApnUser) ||
                        !Objects.equals(other.mApnPassword, this.mApnPassword) ||
                        other.mApnAuthType != this.mApnAuthType ||
                        !Objects.equals(other.mMvnoType, this.mMvnoType) ||
                        !Objects.equals(other.mMvnoValue, this.mMvnoValue)) ? false : true;
    }

    /**
     * Folds fields in with the usual multiply-by-31 scheme, counting null and empty strings alike
     * as 0 and leaving out mApnType. Because of that, profiles that equals accepts always hash
     * alike, while some unequal ones collide.
     */
    @Override
    public int hashCode() {
        // The first two fields are combined with a seed of 31: with both name and APN empty this
        // gives (0 + 31) * 31 + 0 = 961. Int overflow in later steps wraps around, which Java
        // defines and which is harmless for a hash.
        int hash = (((TextUtils.isEmpty(mApnName) ? 0 : mApnName.hashCode()) + 31) * 31
                + (TextUtils.isEmpty(mApnApn) ? 0 : mApnApn.hashCode()));
        hash = hash * 31 + Objects.hashCode(mApnPreferred);
        hash = hash * 31 + (TextUtils.isEmpty(mApnMcc) ? 0 : mApnMcc.hashCode());
        hash = hash * 31 + (TextUtils.isEmpty(mApnMnc) ? 0 : mApnMnc.hashCode());
        // The auth type enters at this position, between MNC and protocol; reordering these steps
        // changes every resulting hash value.
        hash = hash * 31 + mApnAuthType;
        hash = hash * 31 + (TextUtils.isEmpty(mApnProtocol) ? 0 : mApnProtocol.hashCode());
        hash = hash * 31 + (TextUtils.isEmpty(mApnRoamProtocol) ? 0 : mApnRoamProtocol.hashCode());
        hash = hash * 31 + (TextUtils.isEmpty(mApnMmsc) ? 0 : mApnMmsc.hashCode());
        hash = hash * 31 + (TextUtils.isEmpty(mApnMmsProxy) ? 0 : mApnMmsProxy.hashCode());
        hash = hash * 31 + (TextUtils.isEmpty(mApnMmsPort) ? 0 : mApnMmsPort.hashCode());
        hash = hash * 31 + (TextUtils.isEmpty(mApnServer) ? 0 : mApnServer.hashCode());
        hash = hash * 31 + (TextUtils.isEmpty(mApnProxy) ? 0 : mApnProxy.hashCode());
        // The unset port contributes -1, not 0, so an unset port and port 0 hash differently.
        hash = hash * 31 + mApnPort;
        hash = hash * 31 + (TextUtils.isEmpty(mApnUser) ? 0 : mApnUser.hashCode());
        hash = hash * 31 + (TextUtils.isEmpty(mApnPassword) ? 0 : mApnPassword.hashCode());
        hash = hash * 31 + (TextUtils.isEmpty(mMvnoType) ? 0 : mMvnoType.hashCode());
        hash = hash * 31 + (TextUtils.isEmpty(mMvnoValue) ? 0 : mMvnoValue.hashCode());
        return hash;
    }

    /**
     * Each non-empty string, mApnType included, becomes the fixed marker; null and "" stay as they
     * are, and the preferred flag, port and auth type are left alone. Masking changes state in
     * place, so two profiles that differed only in masked strings compare equal afterwards and
     * share a hash.
     */
    @Override
    public void maskFields() {
        if(!TextUtils.isEmpty(mApnName)){
            mApnName = "STRING_USED";
        }
        if(!TextUtils.isEmpty(mApnApn)){
            mApnApn = "STRING_USED";
        }
        if(!TextUtils.isEmpty(mApnMcc)){
            mApnMcc = "STRING_USED";
        }
        if(!TextUtils.isEmpty(mApnMnc)){
            mApnMnc = "STRING_USED";
        }
        if(!TextUtils.isEmpty(mApnType)){
            mApnType = "STRING_USED";
        }
        if(!TextUtils.isEmpty(mApnProtocol)){
            mApnProtocol = "STRING_USED";
        }
        if(!TextUtils.isEmpty(mApnRoamProtocol)){
            mApnRoamProtocol = "STRING_USED";
        }
        if(!TextUtils.isEmpty(mApnMmsc)){
            mApnMmsc = "STRING_USED";
        }
        if(!TextUtils.isEmpty(mApnMmsProxy)){
            mApnMmsProxy = "STRING_USED";
        }
        if(!TextUtils.isEmpty(mApnMmsPort)){
            mApnMmsPort = "STRING_USED";
        }
        if(!TextUtils.isEmpty(mApnServer)){
            mApnServer = "STRING_USED";
        }
        if(!TextUtils.isEmpty(mApnProxy)){
            mApnProxy = "STRING_USED";
        }
        if(!TextUtils.isEmpty(mApnUser)){
            mApnUser = "STRING_USED";
        }
        if(!TextUtils.isEmpty(mApnPassword)){
            mApnPassword = "STRING_USED";
        }
        if(!TextUtils.isEmpty(mMvnoType)){
            mMvnoType = "STRING_USED";
        }
        if(!TextUtils.isEmpty(mMvnoValue)){
            mMvnoValue = "STRING_USED";
        }
    }
}
