/*
 * Models one VPN policy: an enabled flag, a VpnConfig, a VpnAppControl, a set of VpnTethering
 * entries and a show-notification flag, along with the public key names tied to them. getAPIValue
 * maps a key to one of those parts, and the DO_ and PO_ variants of a key return the same field.
 * maskFields walks down into the config, the app control and every tethering entry so that each
 * masks its own values, while the two flags stay as set. The Boolean fields are nullable so the
 * getters can supply defaults: false for enabled and true for show-notification.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;
import java.util.Set;

public class VpnPolicy implements IPolicyModel, Maskable {

    public static final String VPN_CONFIGURATION_KEY = "profileVpnConfiguration";
    public static final String VPN_CONFIGURATIONS_KEY = "profileVpnConfigurations";

    public static final String VPN_PROFILE_NAME = "profileVpnName";
    public static final String VPN_PROFILE_VENDOR = "profileVpnVendor";
    public static final String VPN_PROFILE_VPN_HOST = "profileVpnHost";
    public static final String VPN_PROFILE_VPN_TYPE = "profileVpnVpntype";
    public static final String VPN_PROFILE_PROXY = "profileVpnProxy";
    public static final String VPN_PROFILE_PROXY_IS_ENABLED = "profileVpnProxyIsEnabled";
    public static final String VPN_PROFILE_PROXY_PORT = "profileVpnProxyPort";
    public static final String VPN_PROFILE_PROXY_PASSWORD = "profileVpnProxyPassword";
    public static final String VPN_PROFILE_PROXY_USERNAME = "profileVpnProxyUsername";
    public static final String VPN_PROFILE_PROXY_SERVER = "profileVpnProxyServer";
    public static final String VPN_PROFILE_PROXY_PAC = "profileVpnProxyPac";
    public static final String VPN_PROFILE_PROXY_AUTH_TYPE = "profileVpnProxyAuthtype";

    public static final String VPN_PROFILE_VPN_BUILTIN_OCSP_URL = "profileVpnBuiltinOcspUrl";
    public static final String VPN_PROFILE_VPN_BUILTIN_PSK = "profileVpnBuiltinPsk";
    public static final String VPN_PROFILE_VPN_BUILTIN_AUTO_RETRY = "profileVpnBuiltinAutoRetry";
    public static final String VPN_PROFILE_VPN_BUILTIN_CA_CERT = "profileVpnBuiltinCaCert";
    public static final String VPN_PROFILE_VPN_BUILTIN_USER_CERT = "profileVpnBuiltinUserCert";
    public static final String VPN_PROFILE_VPN_BUILTIN_IDENTIFIER = "profileVpnBuiltinIdentifier";
    public static final String VPN_PROFILE_VPN_BUILTIN_REMOTE_IDENTIFIER = "profileVpnBuiltinRemoteIdentifier";
    public static final String VPN_PROFILE_VPN_BUILTIN_SERVER_CERT = "profileVpnBuiltinServerCert";
    public static final String VPN_PROFILE_VPN_BUILTIN_AUTH_TYPE = "profileVpnBuiltinAuthType";
    public static final String VPN_PROFILE_VPN_BUILTIN = "profileVpnBuiltin";
    public static final String VPN_PROFILE_ADD_UID_PID = "profileVpnAddUidpid";

    public static final String VPN_PROFILE_USB_TETHERING_IS_ENABLED = "profileVpnUSBTetheringIsEnabled";
    public static final String VPN_PROFILE_USB_TETHERING_CACERT = "profileVpnUSBTetheringCACert";
    public static final String VPN_PROFILE_USB_TETHERING_USERCERT = "profileVpnUSBTetheringUserCert";
    public static final String VPN_PROFILE_USB_TETHERING_WHITELIST = "profileVpnUSBTetheringWhitelist";
    public static final String VPN_PROFILE_USB_TETHERING_USERCERT_PASSWORD = "profileVpnUSBTetheringUserCertPwd";
    public static final String VPN_PROFILE_USB_TETHERING = "profileVpnUSBTethering";

    public static final String VPN_PROFILE_SECTRA_MOBILE = "profileVpnSectraMobile";
    public static final String VPN_PROFILE_SECTRA_MOBILE_BASE_URL = "profileVpnSectraMobileBaseUrl";
    public static final String VPN_PROFILE_SECTRA_MOBILE_DTLS_TUNNEL = "profileVpnSectraMobileDTLSTunnel";
    public static final String VPN_PROFILE_SECTRA_MOBILE_DIFF_SERVICE = "profileVpnSectraMobileDiffService";
    public static final String VPN_PROFILE_SECTRA_MOBILE_DTLS_INACTIVITIY_TIMEOUT = "profileVpnSectraMobileDTLSInactivityTimeout";
    public static final String VPN_PROFILE_SECTRA_MOBILE_MTU_SIZE = "profileVpnSectraMobileMTUSize";
    public static final String VPN_PROFILE_SECTRA_MOBILE_TCP_KEEP_ALIVE = "profileVpnSectraMobileTCPKeepAlive";

    public static final String VPN_PROFILE_NETMOTION = "profileVpnNetMotion";
    public static final String VPN_PROFILE_NETMOTION_CERT_ALIAS = "profileVpnNetMotionCertAlias";
    public static final String VPN_PROFILE_NETMOTION_DOMAIN = "profileVpnNetMotionDomain";
    public static final String VPN_PROFILE_NETMOTION_SERVER_SUFFIX = "profileVpnNetMotionServerSuffix";
    public static final String VPN_PROFILE_NETMOTION_USER_NAME = "profileVpnNetMotionUserName";
    public static final String VPN_PROFILE_NETMOTION_DEVICE_NAME = "profileVpnNetMotionDeviceName";
    public static final String VPN_PROFILE_NETMOTION_DEV_CERT_ALIAS = "profileVpnNetMotionDevCertAlias";
    public static final String VPN_PROFILE_NETMOTION_PASSWORD = "profileVpnNetMotionPassword";
    public static final String VPN_PROFILE_NETMOTION_VALIDATE_SERVER = "profileVpnNetMotionValidateServer";
    public static final String VPN_PROFILE_PULSE_SECURE = "profileVpnPulseSec";
    public static final String VPN_PROFILE_PULSE_SECURE_CERT_ALIAS = "profileVpnPulseSecCertAlias";
    public static final String VPN_PROFILE_PULSE_SECURE_REALM = "profileVpnPulseSecRealm";
    public static final String VPN_PROFILE_PULSE_SECURE_ROLE = "profileVpnPulseSecRole";
    public static final String VPN_PROFILE_PULSE_SECURE_SNET_TOKEN = "profileVpnPulseSecSnetSToken";
    public static final String VPN_PROFILE_PULSE_SECURE_RSA_TOKEN = "profileVpnPulseSecRsaSToken";
    public static final String VPN_PROFILE_PULSE_SECURE_SILENT_AUTH = "profileVpnPulseSecSilentAuth";
    public static final String VPN_PROFILE_PULSE_SECURE_RETRY = "profileVpnPulseSecRetry";

    public static final String VPN_PROFILE_CISCO_PARAMS = "profileVpnCiscoParams";
    public static final String VPN_PROFILE_CISCO_AUTH = "profileVpnCiscoAuth";
    public static final String VPN_PROFILE_CISCO_CERT_ALIAS = "profileVpnCiscoCertAlias";
    public static final String VPN_PROFILE_CISCO_USER_GROUP = "profileVpnCiscoUsergroup";
    public static final String VPN_PROFILE_CISCO_IKE_IDENTITY = "profileVpnCiscoIkeIdentity";

    /**
     * Top-level policy keys, one per prefix. The DO_ and PO_ groups that follow mirror each other,
     * but only the DO_ group has keys for both the DoApps and PoApps lists, while the PO_ group
     * names only PoApps lists.
     */
    public static final String DO_VPN_POLICY = "doVpnPolicy";
    public static final String PO_VPN_POLICY = "poVpnPolicy";

    public static final String DO_VPN_TYPE = "doVpnType";
    public static final String DO_VPN_IS_CONTROLLED = "doVpnIsControlled";
    public static final String DO_VPN_ONDEMAND = "doVpnOnDemand";
    public static final String DO_VPN_PROFILE_NAME = "doVpnProfileName";
    public static final String DO_VPN_PROFILE2_NAME = "doVpnProfile2Name";
    public static final String DO_VPN_IS_CHAINING = "doVpnIsChaining";
    public static final String DO_VPN_PER_APP_PO_APPS = "doVpnPerAppPoApps";

    public static final String DO_VPN_PER_APP_LIST = "doVpnPerAppList";
    public static final String DO_VPN_PER_APP_DO_APPS = "doVpnPerAppDoApps";
    public static final String DO_VPN_BLACKLIST_PO_APPS = "doVpnBlacklistPoApps";
    public static final String DO_VPN_BLACKLIST_DO_APPS = "doVpnBlacklistDoApps";
    public static final String DO_VPN_BLACKLIST_APPS = "doVpnBlacklistApps";
    /**
     * These four DO_ keys and the four matching PO_ keys at the end of the PO_ group are the keys
     * getAPIValue answers; any other key yields null there.
     */
    public static final String DO_VPN_SHOW_NOTIFICATION = "doVpnShowNotification";
    public static final String DO_VPN_POLICY_CONFIG = "doVpnPolicyConfig";
    public static final String DO_VPN_POLICY_APP_CONTROL = "doVpnPolicyAppControl";
    public static final String DO_VPN_POLICY_USB_TETHERING = "doVpnPolicyUsbTethering";


    public static final String PO_VPN_TYPE = "poVpnType";
    public static final String PO_VPN_IS_CONTROLLED = "poVpnIsControlled";
    public static final String PO_VPN_ONDEMAND = "poVpnOnDemand";
    public static final String PO_VPN_PROFILE_NAME = "poVpnProfileName";
    public static final String PO_VPN_PROFILE2_NAME = "poVpnProfile2Name";
    public static final String PO_VPN_IS_CHAINING = "poVpnIsChaining";
    public static final String PO_VPN_BLACKLIST_PO_APPS = "poVpnBlacklistPoApps";
    public static final String PO_VPN_PER_APP_PO_APPS = "poVpnPerAppPoApps";
    public static final String PO_VPN_SHOW_NOTIFICATION = "poVpnShowNotification";
    public static final String PO_VPN_POLICY_CONFIG = "poVpnPolicyConfig";
    public static final String PO_VPN_POLICY_APP_CONTROL = "poVpnPolicyAppControl";
    public static final String PO_VPN_POLICY_USB_TETHERING = "poVpnPolicyUsbTethering";

    /**
     * Null means never set. isPolicyEnabled reads null as false, but equals compares the raw
     * value, so a null policy and a false policy are unequal.
     */
    private Boolean mIsEnabled;
    private VpnConfig mVpnConfig;
    private VpnAppControl mVpnAppControl;

    /**
     * Null means never set, and getShowNotification reads it as true. equals and hashCode both go
     * through that getter, so null and TRUE count as the same value.
     */
    private Boolean mShowNotification;

    /**
     * Compared and hashed as a whole set, so its equality rests on VpnTethering's own equals and
     * hashCode.
     */
    private Set<VpnTethering> mVpnTethering;

    /**
     * Uses instanceof, so a subclass instance can equal a VpnPolicy. The enabled flag is compared
     * raw, but show-notification is compared after its default is applied. For example, with
     * mShowNotification null on one side and TRUE on the other, both getters return true and the
     * policies can still be equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof  VpnPolicy)) {
            return false;
        }

        VpnPolicy other = (VpnPolicy)obj;

        return Objects.equals(mIsEnabled, other.mIsEnabled) &&
                Objects.equals(mVpnConfig, other.getVpnConfig()) &&
                (Objects.equals(mVpnAppControl, other.getVpnAppControl()) &&
                        Objects.equals(mVpnTethering, other.getVpnTethering())) &&
                getShowNotification() == other.getShowNotification();
    }

    public boolean getShowNotification() {
        return this.mShowNotification == null ? true : this.mShowNotification;
    }

    public VpnAppControl getVpnAppControl() {
        return mVpnAppControl;
    }

    public VpnConfig getVpnConfig() {
        return mVpnConfig;
    }

    public Set<VpnTethering> getVpnTethering() {
        return mVpnTethering;
    }

    /**
     * Folds the enabled flag (through isPolicyEnabled), the config, the app control and the
     * tethering set into result, multiplying by 31 between them. It then adds the notification
     * flag through the defaulted getter, so null and true hash alike, matching equals.
     */
    @Override
    public int hashCode() {
        int result = 31;
        result += (isPolicyEnabled() ? 1 : 0);
        result *= 31;

        result += (mVpnConfig == null ? 0 : mVpnConfig.hashCode());
        result *= 31;

        result += (mVpnAppControl == null ? 0 : mVpnAppControl.hashCode());
        result *= 31;

        result += (mVpnTethering == null ? 0 : mVpnTethering.hashCode());
        result += (getShowNotification() ? 1 : 0);
        result &= 31;
        return result;
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsEnabled == null ? false : mIsEnabled;
    }

    /**
     * Delegates to each child that is present; a null child and an empty tethering set are
     * skipped. Changes happen in place on the child objects, so any other holder of the same
     * VpnConfig, VpnAppControl or VpnTethering instances also sees the masked values.
     */
    @Override
    public void maskFields() {
        if(this.mVpnConfig != null) {
            this.mVpnConfig.maskFields();
        }

        if(this.mVpnAppControl != null) {
            this.mVpnAppControl.maskFields();
        }

        if(this.mVpnTethering != null && !this.mVpnTethering.isEmpty()) {
            for (VpnTethering instance : mVpnTethering) {
                instance.maskFields();
            }
        }

    }

    /**
     * Takes a Boolean, so null can be stored here and is later read as false by isPolicyEnabled.
     */
    public void setPolicyEnabled(Boolean isEnabled) {
        this.mIsEnabled = isEnabled;
    }

    public void setShowNotification(Boolean showNotification) {
        this.mShowNotification = showNotification;
    }

    public void setVpnAppControl(VpnAppControl vpnAppControl) {
        this.mVpnAppControl = vpnAppControl;
    }

    public void setVpnConfig(VpnConfig vpnConfig) {
        this.mVpnConfig = vpnConfig;
    }

    public void setVpnTethering(Set<VpnTethering> vpnTethering) {
        this.mVpnTethering = vpnTethering;
    }

    /**
     * Switches on the key string, so a null key throws NullPointerException before any case is
     * tried, and an unknown key returns null. The notification cases return the raw field rather
     * than getShowNotification, so a flag that was never set comes back as null rather than true.
     * The children returned are the objects held by this policy, so changes made through them
     * reach this policy.
     */
    @Override
    public Object getAPIValue(String key) {
        switch (key) {
            case PO_VPN_POLICY_CONFIG:
            case DO_VPN_POLICY_CONFIG:
                return mVpnConfig;
            case PO_VPN_POLICY_APP_CONTROL:
            case DO_VPN_POLICY_APP_CONTROL:
                return mVpnAppControl;
            case PO_VPN_POLICY_USB_TETHERING:
            case DO_VPN_POLICY_USB_TETHERING:
                return mVpnTethering;
            case DO_VPN_SHOW_NOTIFICATION:
            case PO_VPN_SHOW_NOTIFICATION:
                return mShowNotification;
            default:
                return null;
        }
    }
}
