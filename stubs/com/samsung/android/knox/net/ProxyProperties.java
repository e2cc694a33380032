// Stand-in for the Knox SDK's ProxyProperties: a PAC file URL with its proxy credentials.
package com.samsung.android.knox.net;

import java.util.List;

public class ProxyProperties {
    public String pacFileUrl;
    private List<AuthConfig> authConfigList;

    public void setPacFileUrl(String pacFileUrl) {
        this.pacFileUrl = pacFileUrl;
    }

    public String hostname;
    public int portNumber;
    public List<String> exclusionList;

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public void setExclusionList(List<String> exclusionList) {
        this.exclusionList = exclusionList;
    }

    public List<AuthConfig> getAuthConfigList() {
        return authConfigList;
    }

    public void setAuthConfigList(List<AuthConfig> authConfigList) {
        this.authConfigList = authConfigList;
    }

    @Override
    public String toString() {
        return pacFileUrl + " " + authConfigList;
    }
}
