/*
 * Holds one owner's firewall settings, plus the profile and proxy data attached to them, as a
 * mutable bean. Getters return the raw fields, except isPolicyEnabled, getProxy and
 * getDomainFilterPriority, which turn null into false, NONE and false. getAPIValue maps each
 * policy key string to the field it reads. maskFields replaces the two name strings and then asks
 * each nested rule and proxy configuration to mask itself. equals and hashCode cover every field.
 */
package com.samsung.android.knox.kpu.agent.policy.model.firewall;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.List;
import java.util.Objects;

/**
 * Firewall policy of an owner, and the firewall profile it names. The owner policy carries the
 * enabled flag, the profile name and the proxy type; the rules, domain filters and proxies come
 * from the profile and the proxy configurations once they are wired in.
 */
public class FirewallPolicy implements IPolicyModel, Maskable {
    /**
     * In getAPIValue, both owner keys read the same field, the configuration name.
     */
    public static final String DO_FIREWALL_POLICY_KEY = "doFirewallPolicy";
    public static final String PO_FIREWALL_POLICY_KEY = "poFirewallPolicy";
    public static final String FIREWALL_RULE_KEY = "profileFirewallRule";
    public static final String FIREWALL_DOMAIN_FILTERS_KEY = "profileFirewallDomainFilters";
    public static final String FIREWALL_DOMAIN_FILTER_PRIORITY_KEY = "profileFirewallDomainFilterPriority";
    public static final String STATIC_PROXY_KEY = "configStaticProxy";
    public static final String PAC_PROXY_KEY = "configPacProxy";

    public enum PROXY_TYPE {
        NONE,
        STATIC,
        DYNAMIC
    }

    /**
     * Boxed so that an unset value stays null; isPolicyEnabled reads null as false.
     */
    private Boolean mIsEnabled;
    private String mConfigurationName;
    private String mConfiguration2Name;
    private PROXY_TYPE mProxy;
    private List<Rule> mFirewallRules;
    private List<FirewallDomainFilterRule> mDomainFilterRules;
    /**
     * Boxed like mIsEnabled. The getter reads null as false, while getAPIValue returns the raw
     * value.
     */
    private Boolean mDomainFilterPriority;
    private StaticProxyConfiguration mStaticProxyConfiguration;
    private DynamicProxyConfiguration mDynamicProxyConfiguration;

    @Override
    public boolean isPolicyEnabled() {
        return mIsEnabled == null ? false : mIsEnabled;
    }

    public void setEnabled(Boolean enabled) {
        mIsEnabled = enabled;
    }

    public String getConfigurationName() {
        return mConfigurationName;
    }

    public void setConfigurationName(String configurationName) {
        mConfigurationName = configurationName;
    }

    public String getConfiguration2Name() {
        return mConfiguration2Name;
    }

    public void setConfiguration2Name(String configuration2Name) {
        mConfiguration2Name = configuration2Name;
    }

    /**
     * An unset proxy reads as NONE.
     */
    public PROXY_TYPE getProxy() {
        return mProxy == null ? PROXY_TYPE.NONE : mProxy;
    }

    public void setProxy(PROXY_TYPE proxy) {
        mProxy = proxy;
    }

    /**
     * Returns the stored list itself, so changes made through it reach this policy.
     */
    public List<Rule> getFirewallRules() {
        return mFirewallRules;
    }

    /**
     * The list is kept by reference, not copied, so later changes by the caller show up here.
     */
    public void setFirewallRules(List<Rule> firewallRules) {
        mFirewallRules = firewallRules;
    }

    public List<FirewallDomainFilterRule> getDomainFilterRules() {
        return mDomainFilterRules;
    }

    public void setDomainFilterRules(List<FirewallDomainFilterRule> domainFilterRules) {
        mDomainFilterRules = domainFilterRules;
    }

    public boolean getDomainFilterPriority() {
        return mDomainFilterPriority == null ? false : mDomainFilterPriority;
    }

    public void setDomainFilterPriority(Boolean domainFilterPriority) {
        mDomainFilterPriority = domainFilterPriority;
    }

    public StaticProxyConfiguration getStaticProxyConfiguration() {
        return mStaticProxyConfiguration;
    }

    public void setStaticProxyConfiguration(StaticProxyConfiguration staticProxyConfiguration) {
        mStaticProxyConfiguration = staticProxyConfiguration;
    }

    public DynamicProxyConfiguration getDynamicProxyConfiguration() {
        return mDynamicProxyConfiguration;
    }

    public void setDynamicProxyConfiguration(DynamicProxyConfiguration dynamicProxyConfiguration) {
        mDynamicProxyConfiguration = dynamicProxyConfiguration;
    }

    @Override
    public Object getAPIValue(String key) {
        // A null key throws NullPointerException, as switching on a null String does in Java.
        // Unknown keys return null, the same as a known key whose field is unset.
        switch (key) {
            case DO_FIREWALL_POLICY_KEY:
            case PO_FIREWALL_POLICY_KEY:
                return mConfigurationName;
            case FIREWALL_RULE_KEY:
                return mFirewallRules;
            case FIREWALL_DOMAIN_FILTERS_KEY:
                return mDomainFilterRules;
            case FIREWALL_DOMAIN_FILTER_PRIORITY_KEY:
                // Unlike getDomainFilterPriority, this returns the Boolean itself, so an unset
                // priority is null here.
                return mDomainFilterPriority;
            case STATIC_PROXY_KEY:
                return mStaticProxyConfiguration;
            case PAC_PROXY_KEY:
                return mDynamicProxyConfiguration;
            default:
                return null;
        }
    }

    @Override
    public void maskFields() {
        // Masking edits this object in place and also edits the nested lists and configurations
        // through their own maskFields.
        if (!TextUtils.isEmpty(mConfigurationName)) {
            mConfigurationName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mConfiguration2Name)) {
            mConfiguration2Name = "STRING_USED";
        }
        // Null lists and configurations are skipped, and each list element is masked one by one.
        if (mFirewallRules != null) {
            for (Rule rule : mFirewallRules) {
                rule.maskFields();
            }
        }
        if (mDomainFilterRules != null) {
            for (FirewallDomainFilterRule rule : mDomainFilterRules) {
                rule.maskFields();
            }
        }
        if (mStaticProxyConfiguration != null) {
            mStaticProxyConfiguration.maskFields();
        }
        if (mDynamicProxyConfiguration != null) {
            mDynamicProxyConfiguration.maskFields();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FirewallPolicy)) {
            return false;
        }
        FirewallPolicy other = (FirewallPolicy) obj;
        // mIsEnabled is compared raw, so null and false differ here even though isPolicyEnabled
        // reads both as false. The proxy goes through getProxy, so null and NONE count as equal.
        return Objects.equals(other.mIsEnabled, mIsEnabled)
                && Objects.equals(other.mConfigurationName, mConfigurationName)
                && Objects.equals(other.mConfiguration2Name, mConfiguration2Name)
                && other.getProxy() == getProxy()
                && Objects.equals(other.mFirewallRules, mFirewallRules)
                && Objects.equals(other.mDomainFilterRules, mDomainFilterRules)
                && Objects.equals(other.mDomainFilterPriority, mDomainFilterPriority)
                && Objects.equals(other.mStaticProxyConfiguration, mStaticProxyConfiguration)
                && Objects.equals(other.mDynamicProxyConfiguration, mDynamicProxyConfiguration);
    }

    @Override
    public int hashCode() {
        // Uses getProxy like equals does, so null and NONE hash alike. The list terms come from
        // each list's hashCode, which draws on the Rule and FirewallDomainFilterRule hashes. The
        // enum term is identity-based, so the result can vary between runs.
        return Objects.hash(mIsEnabled, mConfigurationName, mConfiguration2Name, getProxy(), mFirewallRules,
                mDomainFilterRules, mDomainFilterPriority, mStaticProxyConfiguration, mDynamicProxyConfiguration);
    }
}
