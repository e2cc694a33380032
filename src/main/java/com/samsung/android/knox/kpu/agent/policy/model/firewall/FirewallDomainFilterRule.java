/*
 * Describes one domain filter as four values: blocked and allowed domain strings, a scope enum and
 * a package-name string. A chained Builder sets the domains as a pair and the others singly, and
 * build() copies them into a new rule whose fields stay public and mutable. maskFields swaps each
 * non-empty string for a fixed marker in place and leaves the scope alone. equals and hashCode
 * cover all four values, so results change after masking.
 */
package com.samsung.android.knox.kpu.agent.policy.model.firewall;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * One domain filter: comma-separated blocked and allowed domains, applied to all applications or
 * to the listed packages.
 */
public class FirewallDomainFilterRule implements Maskable {

    public enum DOMAIN_SCOPE {
        ALL_APPLICATIONS,
        SELECTED_APPLICATIONS
    }

    public String mBlockedDomains;
    public String mAllowedDomains;
    public DOMAIN_SCOPE mDomainScope;
    public String mPackageNames;

    private FirewallDomainFilterRule(FirewallDomainFilterRule.Builder builder) {
        mBlockedDomains = builder.mBlockedDomains;
        mAllowedDomains = builder.mAllowedDomains;
        mDomainScope = builder.mDomainScope;
        mPackageNames = builder.mPackageNames;
    }

    public static class Builder {
        private String mBlockedDomains;
        private String mAllowedDomains;
        private DOMAIN_SCOPE mDomainScope;
        private String mPackageNames;

        /**
         * Sets both domain strings in one call, so a null argument clears that string.
         */
        public FirewallDomainFilterRule.Builder domains(String blockedDomains, String allowedDomains) {
            mBlockedDomains = blockedDomains;
            mAllowedDomains = allowedDomains;
            return this;
        }

        public FirewallDomainFilterRule.Builder scope(DOMAIN_SCOPE domainScope) {
            mDomainScope = domainScope;
            return this;
        }

        public FirewallDomainFilterRule.Builder applications(String packageNames) {
            mPackageNames = packageNames;
            return this;
        }

        /**
         * Fields never set on the Builder stay null, the scope included.
         */
        public FirewallDomainFilterRule build() {
            return new FirewallDomainFilterRule(this);
        }
    }

    @Override
    public void maskFields() {
        // Each string is checked on its own, so a rule with only allowed domains keeps null
        // blocked domains and null packages after masking.
        if (!TextUtils.isEmpty(mBlockedDomains)) {
            mBlockedDomains = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mAllowedDomains)) {
            mAllowedDomains = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mPackageNames)) {
            mPackageNames = "STRING_USED";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FirewallDomainFilterRule)) {
            return false;
        }
        FirewallDomainFilterRule other = (FirewallDomainFilterRule) obj;
        return Objects.equals(other.mBlockedDomains, mBlockedDomains)
                && Objects.equals(other.mAllowedDomains, mAllowedDomains) && other.mDomainScope == mDomainScope
                && Objects.equals(other.mPackageNames, mPackageNames);
    }

    @Override
    public int hashCode() {
        // Objects.hash counts null as 0. The enum's hash is identity-based, so the value can
        // differ between runs and is not fit for storing.
        return Objects.hash(mBlockedDomains, mAllowedDomains, mDomainScope, mPackageNames);
    }
}
