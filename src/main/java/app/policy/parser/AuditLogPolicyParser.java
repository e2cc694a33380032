/*
 * Converts audit-log settings from a Bundle into an AuditLogPolicy, parsing a nested Bundle into
 * its configuration object. Both levels accept do and po key names alike, report unknown keys to
 * the shared ManagedConfigParser, and stop once it reports an error. Within the configuration, a
 * value that is missing or cannot be read is replaced by a fixed default rather than rejected.
 */
package app.policy.parser;

import android.os.Bundle;

import app.kpu.util.KpuLog;

import com.samsung.android.knox.kpu.agent.policy.model.auditlog.AuditLogConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.auditlog.AuditLogPolicy;

public abstract class AuditLogPolicyParser {

    /**
     * Takes no mode flag and makes no mandatory-key check, so either prefix is accepted. An absent
     * control key leaves the policy's own enabled default.
     */
    public static AuditLogPolicy extractAuditLogPolicy(final Bundle bundle) {
        KpuLog.logInfo(TAG, "@extractAuditLogPolicyBundle", false);
        AuditLogPolicy policy = new AuditLogPolicy();
        for (String key : bundle.keySet()) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            KpuLog.logInfo(TAG, "@extractAuditLogPolicyBundle - parsing key : " + key, false);
            switch (key) {
                case "doAuditLogIsControlled":
                case "poAuditLogIsControlled":
                    policy.setPolicyEnabled(bundle.getBoolean(key));
                    break;
                case "doAuditLogPolicyConfig":
                case "poAuditLogPolicyConfig":
                    Bundle nestedBundle = bundle.getBundle(key);
                    // When the config key holds no Bundle, the helper returns null and that null
                    // is stored as the configuration.
                    AuditLogConfiguration configuration = extractAuditLogPolicyConfiguration(nestedBundle);
                    policy.setAuditLogConfiguration(configuration);
                    break;
                default:
                    // unknown key, add error to Parser
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
            }
        }
        return policy;
    }
    /**
     * Returns null for a null bundle. Otherwise each recognized key is read with its own fallback,
     * and keys not present leave the configuration's own defaults.
     */
    private static AuditLogConfiguration extractAuditLogPolicyConfiguration(/* @Nullable */ final Bundle bundle) {
        KpuLog.logInfo(TAG, "@extractAuditLogPolicyConfigurationBundle", false);

        if (bundle == null) {
            return null;
        }

        AuditLogConfiguration configuration = new AuditLogConfiguration();
        for (String key : bundle.keySet()) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            switch (key) {
                case "doAuditLogFrequency":
                case "poAuditLogFrequency":
                    String frequency = bundle.getString(key);
                    if (frequency == null) {
                        // A missing or non-string frequency becomes the fixed string "6" instead
                        // of being left null.
                        frequency = "6";
                    }
                    configuration.setAuditLogFrequency(frequency);
                break;
                case "doAuditLogPolicies":
                case "poAuditLogPolicies":
                    String[] categoryList = bundle.getStringArray(key);
                    if (categoryList != null) {
                        configuration.setAuditLogPolicyGroup(categoryList);
                    } else {
                        // Without a readable string array, the group list falls back to the single
                        // entry "ALL".
                        configuration.setAuditLogPolicyGroup(new String[]{"ALL"});
                    }
                break;
                case "doAuditLogOutcome":
                case "poAuditLogOutcome":
                    String outcome = bundle.getString(key);
                    AuditLogConfiguration.AUDIT_LOG_OUTCOME AuditLogOutcome = AuditLogConfiguration.AUDIT_LOG_OUTCOME.ALL;
                    try {
                        // A null or unmatched name is caught, because valueOf is case-sensitive,
                        // and the outcome stays ALL. The severity case below follows the same
                        // pattern and keeps CRITICAL.
                        AuditLogOutcome = AuditLogConfiguration.AUDIT_LOG_OUTCOME.valueOf(outcome);
                    } catch (IllegalArgumentException | NullPointerException exception) {
                        KpuLog.logError(TAG, "Unrecognized value");
                    }
                    configuration.setAuditLogOutcome(AuditLogOutcome);
                break;
                 case "doAuditLogSeverityLevel":
                 case "poAuditLogSeverityLevel":
                     String serverity = bundle.getString(key);
                     AuditLogConfiguration.AUDIT_LOG_SEVERITY AuditLogSeverity = AuditLogConfiguration.AUDIT_LOG_SEVERITY.CRITICAL;
                     try {
                         AuditLogSeverity = AuditLogConfiguration.AUDIT_LOG_SEVERITY.valueOf(serverity);
                     } catch (IllegalArgumentException | NullPointerException exception) {
                         KpuLog.logError(TAG, "Unrecognized value");
                     }
                     configuration.setAuditLogSeverity(AuditLogSeverity);
                break;
                default:
                    // unknown key, add error to Parser
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
            }
        }
        return configuration;

    }
    private static final String TAG = "AuditLogPolicyParser";

}
