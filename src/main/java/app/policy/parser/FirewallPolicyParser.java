/*
 * Builds a firewall policy from a restrictions bundle: it checks for the owner-specific mandatory
 * key, then walks every key and sets the matching field directly on the policy. The mandatory-key
 * test, the error check that halts the loop and the reporting of unknown keys all go through the
 * shared ManagedConfigParser instance.
 */
package app.policy.parser;

import android.os.Bundle;

import app.kpu.util.KpuLog;

import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallPolicy;

import java.util.HashSet;
import java.util.Set;

/** This class parses the Firewall policy from the app restrictions.*/
public abstract class FirewallPolicyParser {

    private static final String TAG = "FirewallPolicyParser";

    private static final String DO_FIREWALL_IS_CONTROLLED = "doFirewallIsControlled";
    private static final String PO_FIREWALL_IS_CONTROLLED = "poFirewallIsControlled";
    private static final String DO_FIREWALL_CONFIG_NAME = "doFirewallConfigName";
    private static final String PO_FIREWALL_CONFIG_NAME = "poFirewallConfigName";
    private static final String DO_FIREWALL_PROXY = "doFirewallProxy";

    /** Extracts Firewall policy from the bundle.
     * @param bundle A bundle contain restrictions set by the app.
     * @return the {@link FirewallPolicy} object contains the Firewall policy received from MDM.
     */
    public static FirewallPolicy parseFirewallPolicy(Bundle bundle, boolean isDoRestrictions) {

        KpuLog.infoFormatted(TAG, "extractFirewallPolicyBundle", "");

        if (bundle == null) {
            KpuLog.infoFormatted(TAG, "extractFirewallPolicyBundle", "null bundle!");
            return null;
        }

        FirewallPolicy firewallPolicy = new FirewallPolicy();

        Set<String> restrictions = bundle.keySet();
        Set<String> mandatoryKey = new HashSet<>();

        // isDoRestrictions only decides which controlled key is mandatory; the controlled and
        // config-name cases accept both prefixes either way.
        if (isDoRestrictions) {
            mandatoryKey.add(DO_FIREWALL_IS_CONTROLLED);
        } else {
            mandatoryKey.add(PO_FIREWALL_IS_CONTROLLED);
        }

        // A missing mandatory key returns null, the same result as a null bundle.
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(restrictions, mandatoryKey)) {
            return null;
        }

        for (final String restriction : restrictions) {
            // Checked before each key, so the walk stops once the shared parser reports an error,
            // yet the policy filled so far is still returned.
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            KpuLog.infoFormatted(TAG, "extractFirewallPolicyBundle", "parsing key : " + restriction);

            switch (restriction) {
                case DO_FIREWALL_IS_CONTROLLED:
                case PO_FIREWALL_IS_CONTROLLED:
                    firewallPolicy.setEnabled(bundle.getBoolean(restriction));
                    break;
                case PO_FIREWALL_CONFIG_NAME:
                case DO_FIREWALL_CONFIG_NAME:
                    firewallPolicy.setConfigurationName(bundle.getString(restriction));
                    break;
                // Only a device-owner proxy key exists; a po-prefixed proxy key falls to the
                // default case.
                case DO_FIREWALL_PROXY:
                    String proxyTypeStr = bundle.getString(restriction);
                    FirewallPolicy.PROXY_TYPE proxyType = FirewallPolicy.PROXY_TYPE.NONE;
                    try {
                        // A missing key gives null, which valueOf rejects, and a name that is not
                        // an exact enum constant throws as well; both leave the proxy as NONE
                        // instead of failing the parse.
                        proxyType = FirewallPolicy.PROXY_TYPE.valueOf(proxyTypeStr);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        KpuLog.logError(TAG, "Unrecognized value");
                    }
                    firewallPolicy.setProxy(proxyType);
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(restriction);
                    break;
            }
        }
        return firewallPolicy;
    }
}
