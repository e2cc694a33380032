/*
 * Turns managed-configuration Bundles into NPA policy and profile objects, checking mandatory and
 * unknown keys through the shared ManagedConfigParser singleton. Both public methods return null
 * on a null bundle or a missing mandatory key. Otherwise they walk the bundle's keys and stop as
 * soon as the parser reports an error, so an error recorded before the call stops the loop at its
 * first key. extractNPAProfile hands the nested data-point bundle to extractNPADataPointsBundle
 * and builds a profile only when that succeeds. Errors found inside the loop are recorded on the
 * parser rather than returned, so a non-null result can still come with a parse error.
 */
package app.policy.parser;

import android.os.Bundle;

import com.samsung.android.knox.kpu.agent.policy.model.npa.NPAPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.npa.NPAProfile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.kpu.util.KpuLog;

public abstract class NPAPolicyParser {

    private static final String TAG = "NPAPolicyParser";


    /**
     * The flag only picks which prefix's keys are mandatory (do for device owner, po otherwise);
     * the switch accepts either prefix in both cases. Example: a device-owner bundle with
     * doNPAIsControlled=true and doNPADataPointsProfile="p1" yields an enabled policy with profile
     * name "p1".
     */
    public static NPAPolicy extractNPAPolicy(Bundle bundle, boolean isDeviceOwnerProfile) {
        KpuLog.logInfo(TAG, "@extractNPAPolicyBundle", false);
        if (bundle == null) {
            KpuLog.logInfo(TAG, "@extractNPAPolicyBundle - null bundle!", false);
            return null;
        }
        NPAPolicy npaPolicy = new NPAPolicy();

        Set<String> keys = bundle.keySet();

        Set<String> mandatoryKeys = new HashSet<>();
        if (isDeviceOwnerProfile) {
            mandatoryKeys.add("doNPAIsControlled");
            mandatoryKeys.add("doNPADataPointsProfile");
        } else {
            mandatoryKeys.add("poNPAIsControlled");
            mandatoryKeys.add("poNPADataPointsProfile");
        }
        // A missing IsControlled or DataPointsProfile key returns null before any field is set.
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return null;
        }

        for (String key : keys) {
            // Checked before each key, so once an unknown key or an earlier parser has flagged an
            // error, the remaining keys are skipped and the partly filled policy is still
            // returned.
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            KpuLog.logInfo(TAG, "@extractNPAPolicyBundle - parsing key : " + key, false);

            switch (key) {
                case "poNPAIsControlled":
                case "doNPAIsControlled":
                    // Bundle getters return false or null when a key holds a different type, so a
                    // wrongly typed value yields a default here rather than an error.
                    npaPolicy.setEnabled(bundle.getBoolean(key));
                    break;

                case "poNPAClient":
                case "doNPAClient":
                    npaPolicy.setNPAClient(bundle.getString(key));
                    break;

                case "poNPADataPointsProfile":
                case "doNPADataPointsProfile":
                    npaPolicy.setProfileName(bundle.getString(key));
                    break;

                default:
                    // Any key outside the six listed is recorded as an error, which also ends the
                    // loop on the next iteration.
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }

        return npaPolicy;
    }

    /**
     * Needs profileNPADataPointsName plus a nested profileNPADataPoints bundle, and returns null
     * when the data points are absent, not a Bundle, or rejected, even if the name parsed.
     * Example: {profileNPADataPointsName:"p1",
     * profileNPADataPoints:{profileNPADataPointsSelectAll:true}} builds profile "p1" with every
     * data point enabled.
     */
    public static NPAProfile extractNPAProfile(Bundle bundle) {
        KpuLog.logInfo(TAG, "@extractNPAProfileBundle", false);
        if (bundle == null) {
            return null;
        }

        // Stays false unless the nested key is seen, so a profile with only a name returns null
        // without this method recording an error.
        boolean isDataPointExracted = false;

        Set<String> keys = bundle.keySet();

        Set<String> mandatoryKeys = new HashSet<>();
        mandatoryKeys.add("profileNPADataPointsName");
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return null;
        }

        NPAProfile.Builder npaBuilder = new NPAProfile.Builder();

        for (String key : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            KpuLog.logInfo(TAG, "@extractNPAProfileBundle - parsing key : " + key, false);
            switch (key) {

                case "profileNPADataPointsName":
                    npaBuilder.profileName(bundle.getString(key));
                    break;

                case "profileNPADataPoints":
                    // getBundle gives null when the value is not a Bundle, which short-circuits
                    // the flag to false.
                    Bundle dataPointBundle = bundle.getBundle(key);
                    isDataPointExracted = dataPointBundle != null
                            && extractNPADataPointsBundle(dataPointBundle, npaBuilder);
                    break;

                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }
        // If the loop broke on an error before reaching profileNPADataPoints, the flag is still
        // false and null is returned.
        if (isDataPointExracted) {
            return npaBuilder.build();
        }
        return null;
    }

    /**
     * Reads the NPA data point flags from the bundle into the profile builder.
     *
     * @param bundle  bundle to consume
     * @param builder profile builder receiving the data points
     * @return true if the data points were set on the builder
     */
    private static boolean extractNPADataPointsBundle(Bundle bundle, NPAProfile.Builder builder) {
        KpuLog.logInfo(TAG, "@extractNPADataPointsBundle", false);

        // These 20 keys must match the accepted case labels below and the 20 flags passed to
        // dataPoints; adding a data point means changing all three places.
        final String[] DATA_POINTS_KEYS = {
                "profileNPADataPointsApplicationId",
                "profileNPADataPointsProcessId",
                "profileNPADataPointsParentApplicaitonId",
                "profileNPADataPointsParentProcess",
                "profileNPADataPointsApplicationIdDNSRequest",
                "profileNPADataPointsHostIPAddress",
                "profileNPADataPointsReceivingHostIPAddress",
                "profileNPADataPointsSourcePortNumber",
                "profileNPADataPointsDesitnationPortNumber",
                "profileNPADataPointsFQDNDestinationIPAddress",
                "profileNPADataPointsTransportLayerProtocol",
                "profileNPADataPointsProcessName",
                "profileNPADataPointsParentProcessName",
                "profileNPADataPointsEncryptionHashApplication",
                "profileNPADataPointsEncryptionHashParentApplication",
                "profileNPADataPointsNumberL4BytesSent",
                "profileNPADataPointsNumberL4BytesReceived",
                "profileNPADataPointsNetworkInterface",
                "profileNPADataPointsStartTime",
                "profileNPADataPointsEndTime"};

        // An error recorded before this call skips all parsing and falls through to return false.
        if (!ManagedConfigParser.getInstance().hasError()) {
            Set<String> keys = bundle.keySet();

            Set<String> mandatoryKeys = new HashSet<>();
            mandatoryKeys.add("profileNPADataPointsSelectAll");
            // Select-all is the one mandatory key; without it no flags are read.
            if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
                return false;
            }

            // When true, all 21 dataPoints arguments, including the select-all slot, are set to
            // TRUE, and any individual flags in the bundle are ignored.
            if (bundle.getBoolean("profileNPADataPointsSelectAll")) {
                Boolean all = Boolean.TRUE;
                builder.dataPoints(all, all, all, all, all, all, all, all, all, all, all, all, all, all, all,
                        all, all, all, all, all, all);
                return true;
            }

            // Without select-all, every single data point flag must be present
            if (keys == null || !keys.containsAll(Arrays.asList(DATA_POINTS_KEYS))) {
                // Reached when select-all is false and any of the 20 flags is missing. The scan
                // only records unknown keys; the missing flags add no error. Example:
                // {SelectAll:false, ApplicationId:true, Extra:true} records Extra as unknown and
                // returns false.
                if (keys != null) {
                    for (String key : keys) {

                        switch (key) {

                            case "profileNPADataPointsApplicationId":
                            case "profileNPADataPointsProcessId":
                            case "profileNPADataPointsParentApplicaitonId":
                            case "profileNPADataPointsParentProcess":
                            case "profileNPADataPointsApplicationIdDNSRequest":
                            case "profileNPADataPointsHostIPAddress":
                            case "profileNPADataPointsReceivingHostIPAddress":
                            case "profileNPADataPointsSourcePortNumber":
                            case "profileNPADataPointsDesitnationPortNumber":
                            case "profileNPADataPointsFQDNDestinationIPAddress":
                            case "profileNPADataPointsTransportLayerProtocol":
                            case "profileNPADataPointsProcessName":
                            case "profileNPADataPointsParentProcessName":
                            case "profileNPADataPointsEncryptionHashApplication":
                            case "profileNPADataPointsEncryptionHashParentApplication":
                            case "profileNPADataPointsNumberL4BytesSent":
                            case "profileNPADataPointsNumberL4BytesReceived":
                            case "profileNPADataPointsNetworkInterface":
                            case "profileNPADataPointsStartTime":
                            case "profileNPADataPointsEndTime":
                            // Select-all is listed so that it is not recorded as an unknown key.
                            case "profileNPADataPointsSelectAll":
                                break;
                            default:
                                ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        }
                    }
                }
                // Any incomplete flag set returns false, which makes extractNPAProfile return
                // null.
                return false;
            }

            // Each flag is read with getBoolean, so a present key holding a non-boolean value is
            // read as false.
            Boolean applicationId = bundle.getBoolean("profileNPADataPointsApplicationId");
            Boolean processId = bundle.getBoolean("profileNPADataPointsProcessId");
            Boolean parentApplicaitonId = bundle.getBoolean("profileNPADataPointsParentApplicaitonId");
            Boolean parentProcess = bundle.getBoolean("profileNPADataPointsParentProcess");
            Boolean applicationIdDnsRequest = bundle.getBoolean("profileNPADataPointsApplicationIdDNSRequest");
            Boolean hostIpAddress = bundle.getBoolean("profileNPADataPointsHostIPAddress");
            Boolean receivingHostIpAddress = bundle.getBoolean("profileNPADataPointsReceivingHostIPAddress");
            Boolean srcPortNumber = bundle.getBoolean("profileNPADataPointsSourcePortNumber");
            Boolean desitnationPortNumber = bundle.getBoolean("profileNPADataPointsDesitnationPortNumber");
            Boolean fQDNDestinationIpAddress = bundle.getBoolean("profileNPADataPointsFQDNDestinationIPAddress");
            Boolean transportLayerProtocol = bundle.getBoolean("profileNPADataPointsTransportLayerProtocol");
            Boolean processName = bundle.getBoolean("profileNPADataPointsProcessName");
            Boolean parentProcessName = bundle.getBoolean("profileNPADataPointsParentProcessName");
            Boolean encryptionHashApplication = bundle.getBoolean("profileNPADataPointsEncryptionHashApplication");
            Boolean encryptionHashparentApplication = bundle.getBoolean("profileNPADataPointsEncryptionHashParentApplication");
            Boolean numberL4BytesSent = bundle.getBoolean("profileNPADataPointsNumberL4BytesSent");
            Boolean numberL4BytesReceived = bundle.getBoolean("profileNPADataPointsNumberL4BytesReceived");
            Boolean networkInterface = bundle.getBoolean("profileNPADataPointsNetworkInterface");
            Boolean startTime = bundle.getBoolean("profileNPADataPointsStartTime");
            Boolean endTime = bundle.getBoolean("profileNPADataPointsEndTime");

            // The leading FALSE fills the select-all slot, keeping the 21-argument order of the
            // select-all branch, with the 20 flags in DATA_POINTS_KEYS order.
            builder.dataPoints(Boolean.FALSE, applicationId, processId, parentApplicaitonId, parentProcess,
                    applicationIdDnsRequest, hostIpAddress, receivingHostIpAddress, srcPortNumber,
                    desitnationPortNumber, fQDNDestinationIpAddress, transportLayerProtocol, processName,
                    parentProcessName, encryptionHashApplication, encryptionHashparentApplication,
                    numberL4BytesSent, numberL4BytesReceived, networkInterface, startTime, endTime);
            return true;
        }

        // Only reached when an error was already recorded at entry.
        return false;
    }
}
