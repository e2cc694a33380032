// Stand-in for the Knox SDK's ApnSettings (one APN handed to ApnSettingsPolicy.createApnSettings): keeps what it is set to.
package com.samsung.android.knox.net.apn;

public class ApnSettings {
    public long id = -1;
    public String name;
    public String apn;
    public String mcc;
    public String mnc;
    public String type;
    public String protocol;
    public String roamingProtocol;
    public String mmsc;
    public String mmsProxy;
    public String mmsPort;
    public String server;
    public String proxy;
    public int port = -1;
    public String user;
    public String password;
    public int authType;
    public String mvnoType;
    public String mvnoValue;

    public void setName(String name) { this.name = name; }
    public void setApn(String apn) { this.apn = apn; }
    public void setMcc(String mcc) { this.mcc = mcc; }
    public void setMnc(String mnc) { this.mnc = mnc; }
    public void setType(String type) { this.type = type; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public void setRoamingProtocol(String roamingProtocol) { this.roamingProtocol = roamingProtocol; }
    public void setMmsc(String mmsc) { this.mmsc = mmsc; }
    public void setMmsProxy(String mmsProxy) { this.mmsProxy = mmsProxy; }
    public void setMmsPort(String mmsPort) { this.mmsPort = mmsPort; }
    public void setServer(String server) { this.server = server; }
    public void setProxy(String proxy) { this.proxy = proxy; }
    public void setPort(int port) { this.port = port; }
    public void setUser(String user) { this.user = user; }
    public void setPassword(String password) { this.password = password; }
    public void setAuthType(int authType) { this.authType = authType; }
    public void setMvnoType(String mvnoType) { this.mvnoType = mvnoType; }
    public void setMvnoValue(String mvnoValue) { this.mvnoValue = mvnoValue; }
}
