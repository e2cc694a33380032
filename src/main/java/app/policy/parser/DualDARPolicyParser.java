/*
 * Turns a restrictions bundle into a DualDAR policy, reading either the device-owner or
 * profile-owner variant of each key. Enabled state, inner password and minimum password length are
 * set on the policy as their keys are met. Timeout type, timeout value and inner-layer restriction
 * values are gathered in locals and combined into one config after the loop, so the order of keys
 * in the bundle does not matter. The mandatory-key check, the error check and the reporting of
 * unknown keys all go through the shared ManagedConfigParser instance.
 */
package app.policy.parser;

import android.os.Bundle;
import android.text.TextUtils;

import app.kpu.util.KpuLog;

import com.samsung.android.knox.kpu.agent.policy.model.dualdar.DualDARConfig;
import com.samsung.android.knox.kpu.agent.policy.model.dualdar.DualDARPolicy;

import java.util.HashSet;
import java.util.Set;

/** This class parses the DualDAR policy from the app restrictions*/
public abstract class DualDARPolicyParser {

    private static final String TAG = "DualDARPolicyParser";

    private static final String DO_DUALDAR_IS_ENABLED = "doDualDarIsEnabled";
    private static final String PO_DUALDAR_IS_ENABLED = "poDualDarIsEnabled";
    private static final String DO_DUALDAR_TIMEOUT_TYPE = "doDualDarTimeoutType";
    private static final String PO_DUALDAR_TIMEOUT_TYPE = "poDualDarTimeoutType";
    private static final String DO_DUALDAR_TIMEOUT_VALUE = "doDualDarTimeoutValue";
    private static final String PO_DUALDAR_TIMEOUT_VALUE = "poDualDarTimeoutValue";
    private static final String DO_DUALDAR_RESTRICT_DE = "doDualDarRestrictDe";
    private static final String PO_DUALDAR_RESTRICT_DE = "poDualDarRestrictDe";
    private static final String DO_DUALDAR_RESTRICT_DE_APPS = "doDualDarRestrictDeApps";
    private static final String PO_DUALDAR_RESTRICT_DE_APPS = "poDualDarRestrictDeApps";
    private static final String DO_DUALDAR_SET_NEW_PASSWORD_FOR_INNER = "doDualDarSetNewPasswordInnerLayer";
    private static final String DO_DUALDAR_PASSWORD_MIN_LENGTH = "doDualDarPasswordMinLength";

    /**
     * Returns null for a null bundle or when the enabled key for the chosen owner mode is absent.
     * The flag only picks that mandatory key, since the cases below accept both the do- and
     * po-prefixed names either way.
     */
    public static DualDARPolicy parseDualDARPolicy(Bundle bundle, boolean isDoRestrictions) {
        KpuLog.logInfo(TAG, "@DualDARPolicyParser", false);

        Integer minInnerAuthPasswordLength;
        // This -1 is kept when the timeout value key is absent or its text cannot be parsed.
        long timeoutValue = -1;
        // Without a restrict-DE key the inner layer stays restricted.
        boolean restrictInnerLayer = true;
        String innerLayerPackages = null;
        String timeoutType = DualDARConfig.TIMEOUT_TYPE.NO_LOCKOUT.name();
        String poRestrictionTimeoutValue;

        if (bundle == null) {
            KpuLog.logInfo(TAG, "@DualDARPolicyParser - null bundle!", false);
            return null;
        }
        DualDARPolicy dualDARPolicy = new DualDARPolicy();

        Set<String> restrictions = bundle.keySet();
        Set<String> mandatoryKey = new HashSet<>();

        if (isDoRestrictions) {
            mandatoryKey.add(DO_DUALDAR_IS_ENABLED);
        } else {
            mandatoryKey.add(PO_DUALDAR_IS_ENABLED);
        }

        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(restrictions, mandatoryKey)) {
            return null;
        }

        // The bundle's key set has no defined order, so most cases only store values, and nothing
        // depends on one key being read before another.
        for (final String restriction : restrictions) {
            // Checked before each key, so once the shared parser reports an error the remaining
            // keys are skipped, though the partly filled policy is still built and returned below.
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }

            KpuLog.logInfo(TAG, "@DualDARPolicyParser - parsing key : " + restriction, false);

            switch(restriction) {
                case DO_DUALDAR_IS_ENABLED:
                case PO_DUALDAR_IS_ENABLED:
                    dualDARPolicy.setEnabled(bundle.getBoolean(restriction));
                    break;

                case DO_DUALDAR_TIMEOUT_TYPE:
                case PO_DUALDAR_TIMEOUT_TYPE:
                    timeoutType = bundle.getString(restriction);
                    // Fall back on no lockout
                    if (TextUtils.isEmpty(timeoutType)) {
                        timeoutType = DualDARConfig.TIMEOUT_TYPE.NO_LOCKOUT.name();
                    }
                    break;

                case DO_DUALDAR_TIMEOUT_VALUE:
                case PO_DUALDAR_TIMEOUT_VALUE:
                    try {
                        poRestrictionTimeoutValue = bundle.getString(restriction);
                        // Minutes become milliseconds: "5" gives 5 * 60 * 1000 = 300000. A missing
                        // string is null, which Long.parseLong rejects, so control lands in the
                        // catch.
                        timeoutValue = Long.parseLong(poRestrictionTimeoutValue) * 60 * 1000;  // Value is in minutes
                    } catch (NumberFormatException | NullPointerException e) {
                        KpuLog.logError(TAG, "Not a valid format, default to -1");
                        timeoutValue = -1;
                    }
                    break;

                case DO_DUALDAR_RESTRICT_DE:
                case PO_DUALDAR_RESTRICT_DE:
                    restrictInnerLayer = bundle.getBoolean(restriction);
                    break;

                case DO_DUALDAR_RESTRICT_DE_APPS:
                case PO_DUALDAR_RESTRICT_DE_APPS:
                    innerLayerPackages = bundle.getString(restriction);
                    break;

                // Only device-owner keys exist for the inner password and its minimum length, so a
                // po-prefixed form of either would fall to the default case.
                case DO_DUALDAR_SET_NEW_PASSWORD_FOR_INNER:
                    dualDARPolicy.setInnerPassword(bundle.getString(restriction));
                    break;

                case DO_DUALDAR_PASSWORD_MIN_LENGTH:
                    String lengthStr = bundle.getString(restriction);
                    try {
                        // A string such as "8" gives 8, while an empty or missing string gives
                        // null rather than zero, so the setter receives null when no usable length
                        // is present.
                        minInnerAuthPasswordLength = !TextUtils.isEmpty(lengthStr)
                                ? Integer.parseInt(lengthStr) : null;
                    } catch (NumberFormatException e) {
                        KpuLog.logError(TAG, "Invalid format" + e);
                        minInnerAuthPasswordLength = null;
                    }
                    dualDARPolicy.setPasswordMinLengthForInner(minInnerAuthPasswordLength);
                    break;

                default:
                    // Unrecognised keys are not ignored silently but reported to the shared
                    // parser.
                    ManagedConfigParser.getInstance().addUnknownKeyError(restriction);
                    break;
            }
        }

        DualDARConfig.Builder builder = new DualDARConfig.Builder();
        DualDARConfig.TIMEOUT_TYPE timeoutTypeValue = DualDARConfig.TIMEOUT_TYPE.NO_LOCKOUT;
        try {
            // valueOf needs the exact enum constant name, so a lowercase or misspelled type throws
            // and the NO_LOCKOUT default set just above is used.
            timeoutTypeValue = DualDARConfig.TIMEOUT_TYPE.valueOf(timeoutType);
        } catch (IllegalArgumentException exception) {
            KpuLog.logError(TAG, "Illegal argument found for dual dar" + timeoutType);
        }

        // Type and value are always passed together even if only one key appeared; for example, a
        // value of 300000 with no type key goes in paired with NO_LOCKOUT.
        builder
                .timeoutInfo(timeoutTypeValue, timeoutValue)
                .restrictDeInfo(restrictInnerLayer, innerLayerPackages);

        dualDARPolicy.setDualDARConfig(builder.build());
        return dualDARPolicy;
    }
}
