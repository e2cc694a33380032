/*
 * Stores one configured firewall rule as eight public fields: a rule type, host and port strings,
 * two network enums, a destination host and port, and a package name. A chained Builder sets them
 * in groups, so a rule sets only the groups it needs, and build() copies the current values.
 * maskFields replaces the host, destination host and package name in place with a fixed marker,
 * leaving ports and enums as they are. equals and hashCode cover all eight fields.
 */
package com.samsung.android.knox.kpu.agent.policy.model.firewall;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.util.Objects;

/**
 * One firewall rule as configured: allow, deny, reroute or reroute exception. Fields that a rule
 * type does not use stay null.
 */
public class Rule implements Maskable {

    public FirewallRule.RuleType mRuleType;
    public String mHostName;
    public String mPortNumber;
    public Firewall.NetworkInterface mNetworkInterface;
    public Firewall.PortLocation mPortLocation;
    public String mDestHostName;
    public String mDestPortNumber;
    public String mPackageName;

    /**
     * Only the Builder creates rules, and any group not set on it leaves its fields null.
     */
    private Rule(Rule.Builder builder) {
        mRuleType = builder.mRuleType;
        mHostName = builder.mHostName;
        mPortNumber = builder.mPortNumber;
        mNetworkInterface = builder.mNetworkInterface;
        mPortLocation = builder.mPortLocation;
        mDestHostName = builder.mDestHostName;
        mDestPortNumber = builder.mDestPortNumber;
        mPackageName = builder.mPackageName;
    }

    public static class Builder {
        private FirewallRule.RuleType mRuleType;
        private String mHostName;
        private String mPortNumber;
        private Firewall.NetworkInterface mNetworkInterface;
        private Firewall.PortLocation mPortLocation;
        private String mDestHostName;
        private String mDestPortNumber;
        private String mPackageName;

        public Rule.Builder ruleType(FirewallRule.RuleType ruleType) {
            mRuleType = ruleType;
            return this;
        }

        /**
         * Host and port go in together, and the port stays a string that isn't checked here.
         */
        public Rule.Builder hostInfo(String hostName, String portNumber) {
            mHostName = hostName;
            mPortNumber = portNumber;
            return this;
        }

        /**
         * Sets the interface and port location together, both as enum values from the Knox
         * firewall API.
         */
        public Rule.Builder connectionInfo(Firewall.NetworkInterface networkInterface,
                                           Firewall.PortLocation portLocation) {
            mNetworkInterface = networkInterface;
            mPortLocation = portLocation;
            return this;
        }

        /**
         * The destination pair is set apart from hostInfo, so one rule can hold both a host and a
         * destination host.
         */
        public Rule.Builder destHostInfo(String destHostName, String destPortNumber) {
            mDestHostName = destHostName;
            mDestPortNumber = destPortNumber;
            return this;
        }

        public Rule.Builder application(String packageName) {
            mPackageName = packageName;
            return this;
        }

        public Rule build() {
            return new Rule(this);
        }
    }

    @Override
    public void maskFields() {
        // Each string is masked only when non-empty, so unset fields stay null and equals still
        // tells set fields from unset ones after masking.
        if (!TextUtils.isEmpty(mHostName)) {
            mHostName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mDestHostName)) {
            mDestHostName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mPackageName)) {
            mPackageName = "STRING_USED";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Rule)) {
            return false;
        }
        Rule other = (Rule) obj;
        // Enums are compared by identity and strings null-safely.
        return other.mRuleType == mRuleType && Objects.equals(other.mHostName, mHostName)
                && Objects.equals(other.mPortNumber, mPortNumber) && other.mNetworkInterface == mNetworkInterface
                && other.mPortLocation == mPortLocation && Objects.equals(other.mDestHostName, mDestHostName)
                && Objects.equals(other.mDestPortNumber, mDestPortNumber)
                && Objects.equals(other.mPackageName, mPackageName);
    }

    @Override
    public int hashCode() {
        // Objects.hash gives null fields 0, and the enum terms come from identity hashes, so the
        // result can differ between runs.
        return Objects.hash(mRuleType, mHostName, mPortNumber, mNetworkInterface, mPortLocation, mDestHostName,
                mDestPortNumber, mPackageName);
    }
}
