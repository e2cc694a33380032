// Stand-in for the Knox SDK's DomainFilterRule: an application with its allowed and denied domains.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.List;

public class DomainFilterRule {
    public static final List<DomainFilterRule> CLEAR_ALL = new ArrayList<>();

    private final AppIdentity application;
    private List<String> allowDomains;
    private List<String> denyDomains;

    public DomainFilterRule(AppIdentity application) {
        this.application = application;
    }

    public void setAllowDomains(List<String> allowDomains) { this.allowDomains = allowDomains; }
    public void setDenyDomains(List<String> denyDomains) { this.denyDomains = denyDomains; }

    @Override
    public String toString() {
        return application + " allow " + allowDomains + " deny " + denyDomains;
    }
}
