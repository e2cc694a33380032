/*
 * Builds a DynamicProxyConfiguration from a managed-configuration Bundle. The PAC URL is copied as
 * a string. The array of authentication bundles is turned into PacProxyAuth entries by
 * extractPacProxyAuths. Both loops check the shared ManagedConfigParser error state before each
 * item and report unrecognised keys through addUnknownKeyError. The top-level method returns the
 * partly filled configuration as soon as an error is flagged.
 */
package parser;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.firewall.DynamicProxyConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.PacProxyAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import app.kpu.util.KpuLog;
import app.policy.parser.ManagedConfigParser;

/**
 * Class responsible for parsing Managed Configuration bundle for DynamicProxyConfiguration.
 */
public abstract class DynamicProxyConfigParser {

    private static final String TAG = "DynamicProxyConfigParser";

    /**
     * Returns null for a null bundle. Otherwise the configuration holds whatever was parsed before
     * any error, so callers must check the error state to tell a complete result from a partial
     * one.
     */
    public static DynamicProxyConfiguration extractDynamicProxyConfiguration(Bundle dynamicProxyConfigurationBundle) {
        DynamicProxyConfiguration dynamicProxyConfiguration;
        KpuLog.logInfo(TAG, "@extractDynamicProxyConfigurationBundle", false);
        if (dynamicProxyConfigurationBundle == null) {
            KpuLog.logInfo(TAG, "@extractDynamicProxyConfigurationBundle - null bundle!", false);
            return null;
        }
        dynamicProxyConfiguration = new DynamicProxyConfiguration();
        Set<String> supportedDynamicProxyConfigKeys = dynamicProxyConfigurationBundle.keySet();

        // Collects auth entries and is passed to the setter whenever a non-empty array was read.
        // An array whose entries all fail validation therefore still sets an empty list, while an
        // absent or empty array leaves the setter uncalled.
        List<PacProxyAuth> combinedPacProxyAuths = new ArrayList<PacProxyAuth>();
        for (String key : supportedDynamicProxyConfigKeys) {
            // Check for error here
            if (ManagedConfigParser.getInstance().hasError()) {
                // We got error, so we don't continue further parsing
                return dynamicProxyConfiguration;
            }
            String logMsg = "@extractDynamicProxyConfigurationBundle - parsing key : " + key;
            KpuLog.logInfo(TAG, logMsg, false);
            switch (key) {
                case "configPacProxyPacUrl":
                    dynamicProxyConfiguration.setUrl(
                            dynamicProxyConfigurationBundle.getString(key));
                    break;
                case "configPacProxyAuthConfigurations":
                    Parcelable[] pacProxyAuthParcelableArr =
                            dynamicProxyConfigurationBundle.getParcelableArray(key);
                    if (pacProxyAuthParcelableArr != null && pacProxyAuthParcelableArr.length > 0) {
                        List<PacProxyAuth> inPacProxyAuthList = extractPacProxyAuths(
                                pacProxyAuthParcelableArr);
                        combinedPacProxyAuths.addAll(inPacProxyAuthList);
                        dynamicProxyConfiguration.setPacProxyAuths(combinedPacProxyAuths);
                    } else {
                        KpuLog.logInfo(TAG,
                                "@extractDynamicProxyConfigurationBundle - PacProxyAuth is empty",
                                false);
                    }
                    break;
                default:
                    // Any key other than the URL and the auth array is reported as unknown.
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
            }
        }

        return dynamicProxyConfiguration;
    }

    /**
     * An entry is accepted only if all its keys are among the four supported ones. It is then
     * added only when both username and password are non-empty, so an entry with host and port but
     * no credentials is dropped silently. An entry with any other key is skipped and each such key
     * reported. Host and port are read as strings and passed on without validation.
     */
    private static List<PacProxyAuth> extractPacProxyAuths(Parcelable[] pacProxyAuthParcelableArr) {
        List<PacProxyAuth> pacProxyAuthList = new ArrayList<>();

        // The order matters: indexes 0 to 3 below read host, port, username and password in that
        // sequence.
        String[] supportedPacProxyAuthKeys = {
                "configPacProxyAuthHost",
                "configPacProxyAuthPort",
                "configPacProxyAuthUsername",
                "configPacProxyAuthPassword"
        };
        for (int i = 0; i < pacProxyAuthParcelableArr.length
                && !ManagedConfigParser.getInstance().hasError(); i++) {
            String logMsgFormat = "@extractPacProxyAuths - #";
            KpuLog.logInfo(TAG, logMsgFormat + i, false);
            // The cast assumes every element is a Bundle.
            Bundle pacProxyAuthBundle = (Bundle) pacProxyAuthParcelableArr[i];
            Set<String> pacProxyAuthKeySet = pacProxyAuthBundle.keySet();
            // A subset test: an entry missing some supported keys still passes, and those values
            // read as null, which then fails the credential check if the username or password is
            // missing.
            if (Arrays.asList(supportedPacProxyAuthKeys).containsAll(pacProxyAuthKeySet)) {
                String pacProxyAuthHost = pacProxyAuthBundle.getString(
                        supportedPacProxyAuthKeys[0]);
                String pacProxyAuthPort = pacProxyAuthBundle.getString(
                        supportedPacProxyAuthKeys[1]);
                String pacProxyAuthUsername = pacProxyAuthBundle.getString(
                        supportedPacProxyAuthKeys[2]);
                String pacProxyAuthPassword = pacProxyAuthBundle.getString(
                        supportedPacProxyAuthKeys[3]);

                //We do a check on username and password if they exist
                if (!TextUtils.isEmpty(pacProxyAuthUsername) && !TextUtils.isEmpty(
                        pacProxyAuthPassword)) {
                    PacProxyAuth.Builder pacProxyAuthBuilder = new PacProxyAuth.Builder();
                    pacProxyAuthBuilder.setPacProxyAuth(pacProxyAuthHost, pacProxyAuthPort,
                            pacProxyAuthUsername, pacProxyAuthPassword);
                    pacProxyAuthList.add(pacProxyAuthBuilder.build());
                }
            } else {
                // Handle unknown key
                for (String key : pacProxyAuthKeySet) {
                    switch (key) {
                        case "configPacProxyAuthHost":
                        case "configPacProxyAuthPort":
                        case "configPacProxyAuthUsername":
                        case "configPacProxyAuthPassword":
                            break;
                        default:
                            ManagedConfigParser.getInstance().addUnknownKeyError(key);
                            break;
                    }
                }

            }
        }
        return pacProxyAuthList;
    }
}
