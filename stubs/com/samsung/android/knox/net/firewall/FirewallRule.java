// Stand-in for the Knox SDK's FirewallRule: keeps the fields it is set to.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

public class FirewallRule {
    private final RuleType ruleType;
    private final Firewall.AddressType addressType;
    private String ipAddress;
    private String portNumber;
    private Firewall.NetworkInterface networkInterface = Firewall.NetworkInterface.ALL_NETWORKS;
    private Firewall.PortLocation portLocation = Firewall.PortLocation.ALL;
    private String targetIpAddress;
    private String targetPortNumber;
    private AppIdentity application;

    public enum RuleType { ALLOW, DENY, REDIRECT, REDIRECT_EXCEPTION }

    public FirewallRule(RuleType ruleType, Firewall.AddressType addressType) {
        this.ruleType = ruleType;
        this.addressType = addressType;
    }

    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public void setPortNumber(String portNumber) { this.portNumber = portNumber; }
    public void setNetworkInterface(Firewall.NetworkInterface networkInterface) { this.networkInterface = networkInterface; }
    public void setPortLocation(Firewall.PortLocation portLocation) { this.portLocation = portLocation; }
    public void setTargetIpAddress(String targetIpAddress) { this.targetIpAddress = targetIpAddress; }
    public void setTargetPortNumber(String targetPortNumber) { this.targetPortNumber = targetPortNumber; }
    public void setApplication(AppIdentity application) { this.application = application; }

    @Override
    public String toString() {
        return ruleType + " " + addressType + " " + ipAddress + ":" + portNumber + " " + networkInterface + " " + portLocation
                + " -> " + targetIpAddress + ":" + targetPortNumber + " " + application;
    }
}
