/*
 * Wraps Knox Universal Credential Manager calls used when applying UCM policy: allow-listing apps
 * for a credential storage, finding and managing storages, polling the storage plugin until it
 * answers without error, and building certificate provisioning profiles from policy config. PIN
 * policy progress is kept as a bitmask in device-protected shared preferences, where
 * markPinPolicyDone sets bits and hasPinPolicyFlags and checkAllPinPoliciesApplied test them. Most
 * manager calls share one manager and turn a SecurityException into a failure value (-1, false or
 * null) instead of letting it propagate.
 */
package app.ucm.cert;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.SemSystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.CertProvisionConfig;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.UcmPolicy;
import com.samsung.android.knox.ucm.configurator.CredentialStorage;
import com.samsung.android.knox.ucm.configurator.UniversalCredentialManager;
import com.samsung.android.knox.zt.devicetrust.cert.CertProvisionProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;

public abstract class UcmPolicyUtils {

    /**
     * Created once when the class loads, so DeviceState must already hold a context before any
     * member of this class is first touched; every method except isUcmDarConfigured uses this
     * instance.
     */
    public static final UniversalCredentialManager ucmManager =
            UniversalCredentialManager.getUCMManager(DeviceState.getContext());

    /**
     * Maps numeric result codes to readable names for logging; negative keys are manager result
     * codes and positive keys are plugin and applet codes, and a later put with an equal key
     * replaces the earlier name.
     */
    public static final HashMap<Integer, String> errorNames = new HashMap<>();
    static {
        errorNames.put(-1, "ERROR_UCM_FAILURE");
        errorNames.put(-11, "ERROR_UCM_MISSING_ARGUMENT");
        errorNames.put(-10, "ERROR_UCM_STORAGE_ALREADY_CONFIGURED");
        errorNames.put(-24, "ERROR_UCM_CALLER_NOT_CONTAINER_OWNER");
        errorNames.put(-27, "ERROR_UCM_PASSWORD_UNSUPPORTED_STORAGE");
        errorNames.put(-12, "ERROR_UCM_STORAGE_NOT_ENABLED");
        errorNames.put(-21, "ERROR_UCM_INVALID_EXEMPT_TYPE");
        errorNames.put(-15, "ERROR_UCM_INVALID_ACCESS_TYPE");
        errorNames.put(-16, "ERROR_UCM_ALIAS_EMPTY");
        errorNames.put(-14, "ERROR_UCM_ALIAS_NOT_EXIST");
        errorNames.put(-23, "ERROR_UCM_CALLER_NOT_ALLOWED_TO_MANAGE_STORAGE");
        errorNames.put(-22, "ERROR_UCM_STORAGE_NOT_MANAGEABLE");
        errorNames.put(-13, "ERROR_UCM_STORAGE_NOT_VALID");
        errorNames.put(-18, "ERROR_UCM_APP_SIGNATURE_INVALID");
        errorNames.put(-20, "ERROR_UCM_ALIAS_ALREADY_EXIST");
        errorNames.put(-29, "ERROR_UCM_INSTALL_DELEGATION_NOT_ALLOWED");
        errorNames.put(-17, "ERROR_UCM_INVALID_AUTH_TYPE");
        errorNames.put(-25, "ERROR_UCM_INVALID_CERTIFICATE");
        errorNames.put(-19, "ERROR_UCM_INVALID_STORAGE_OPTION");
        errorNames.put(-26, "ERROR_UCM_KEYGUARD_CONFIGURED");
        errorNames.put(-28, "ERROR_UCM_PASSWORD_QUALITY_NOT_UNSPECIFIED");
        errorNames.put(-30, "ERROR_UCM_STORAGE_DELEGATION_NOT_ALLOWED");
        errorNames.put(UcmPolicy.ERROR_UCM_KEYGUARD_PIN_PROPERTY_CONFIG, "ERROR_UCM_KEYGUARD_PIN_PROPERTY_CONFIG");
        errorNames.put(UcmPolicy.ERROR_UCM_KEYGUARD_PIN_PROPERTY_CONFIG_2, "ERROR_UCM_KEYGUARD_PIN_PROPERTY_CONFIG_2");
        errorNames.put(UcmPolicy.ERROR_UCM_PLUGIN_ESE_APPLET_INSTALL_FAIL, "ERROR_UCM_PLUGIN_ESE_APPLET_INSTALL_FAIL");

        errorNames.put(25, "ERROR_APPLET_INSTALL_LOCATION");
        errorNames.put(0x8000000, "ERROR_APPLET_UNKNOWN");
        errorNames.put(0x1000200, "ERROR_BAD_APPLET_RESPONSE");
        errorNames.put(0x17, "ERROR_CORRUPTED_CS_RESPONSE");
        errorNames.put(0x10, "ERROR_EMPTY_PARAMETER");
        errorNames.put(0x24, "ERROR_INCORRECT_CARD");
        errorNames.put(0x10D, "ERROR_IO_EXCEPTION");
        errorNames.put(0xe, "ERROR_NO_PLUGIN_AGENT_FOUND");
        errorNames.put(0xd, "ERROR_NO_PLUGIN_RESPONSE");
        errorNames.put(0x2000501, "ERROR_NO_SESSION_AVAILABLE");
        errorNames.put(0x10F, "ERROR_UNDEFINED_EXCEPTION");
        errorNames.put(0x12, "ERROR_UNKNOWN");
        errorNames.put(0x3, "ERROR_UNSUPPORTED_OPERATION");
        errorNames.put(0x1, "ERROR_UNSUPPORTED_PARAMETER");

    }

    /**
     * Returns the manager's result code, -18 when package and hash lists differ in length, or -1
     * on SecurityException.
     */
    public static int whitelistPackages(CredentialStorage credentialStorage, LinkedList<String> packages, LinkedList<String> certHash, String alias) {
        int result;
        try {
            List<AppIdentity> appList = new ArrayList<>();
            // A null hash list, or a lone "*" entry, allow-lists by package name only and attaches
            // no signature.
            if (certHash == null || (packages.size() == 1 && packages.get(0).equals("*"))) {
                for (String item : packages) {
                    AppIdentity identity = new AppIdentity();
                    identity.setPackageName(item);
                    appList.add(identity);
                }
            } else {
                HashMap<String, String> packageWithHash = new HashMap<>();
                // With an empty package list and non-null hashes, an empty identity list is still
                // sent to the manager.
                if (packages.size() > 0) {
                    if (packages.size() != certHash.size()) {
                        // Packages are paired with hashes by index, so the lists must line up one
                        // to one; -18 is the code errorNames calls
                        // ERROR_UCM_APP_SIGNATURE_INVALID.
                        return -18;
                    }

                    for (int i = 0; i < packages.size(); i++) {
                        // A package listed twice keeps only the hash at its later index, since the
                        // map overwrites; e.g. packages [a, a] with hashes [h1, h2] yields a
                        // single identity a/h2.
                        packageWithHash.put(packages.get(i), certHash.get(i));
                    }

                    for (Map.Entry<String, String> entry : packageWithHash.entrySet()) {
                        AppIdentity identity = new AppIdentity();
                        identity.setPackageName(entry.getKey());
                        identity.setSignature(entry.getValue());
                        appList.add(identity);
                    }
                }
            }

            Bundle optionParams = new Bundle();
            optionParams.putInt("access_type", 104);
            optionParams.putString("alias", alias);
            result = ucmManager.addPackagesToWhiteList(credentialStorage, appList, optionParams);
        } catch (SecurityException e) {
            KpuLog.logError("UCMPolicyMDMUtils", e.getMessage());
            result = -1;
        }
        return result;
    }

    /**
     * True only when the stored bitmask equals the four flags combined, so a missing bit or any
     * extra bit yields false; hasPinPolicyFlags tests a subset instead.
     */
    public static boolean checkAllPinPoliciesApplied() {
        KpuLog.logInfo("UCMPolicyMDMUtils", "@checkIfAllUCMPinPoliciesApplySuccess", false);

        // Device-protected storage keeps these preferences readable before the user first unlocks
        // the device.
        SharedPreferences prefs = DeviceState
                .getContext()
                .createDeviceProtectedStorageContext()
                .getSharedPreferences("UcmPreferences", Context.MODE_PRIVATE);

        int checkDoneFlag = prefs.getInt("KPU_UCM_PIN_POLICY_DONE_FLAG_KEY", 0);

        // all four PIN policy flag bits must be set
        return checkDoneFlag == (UcmPolicy.FLAG_INIT_PIN_DONE | UcmPolicy.FLAG_MAX_RETRY_COUNT_DONE | UcmPolicy.FLAG_MAXIMUM_LEN_DONE | UcmPolicy.FLAG_MINIMUM_LEN_DONE);
    }

    /**
     * Reports the applet installation flag from the plugin configuration's nested response bundle;
     * a null configuration, a missing nested bundle or any exception leaves the result false.
     */
    public static boolean isEseAppletInstalled(CredentialStorage credentialStorage) {
        KpuLog.logInfo("UCMPolicyMDMUtils", "@checkIfEseAppletInstalled()", false);

        boolean status = false;
        try {
            Bundle result = ucmManager.getCredentialStoragePluginConfiguration(credentialStorage);
            if (result != null) {
                Bundle response = result.getBundle("bundleresponse");
                if (response != null) {
                    status = response.getBoolean("applet_installation_status", false);
                    KpuLog.logInfo("UCMPolicyMDMUtils", "getEseAppletInfo Applet installation status -" + status, false);
                } else {
                    KpuLog.logInfo("UCMPolicyMDMUtils", "response is null", false);
                }
            }
            KpuLog.logInfo("UCMPolicyMDMUtils",  "getEseAppletInfo result is -" + ((result == null) ? "empty" : result), false);
        } catch (Exception e) {
            e.printStackTrace();
            KpuLog.logError("UCMPolicyMDMUtils", "Exception is calling getEseAppletInfo");
        }
        KpuLog.logInfo("UCMPolicyMDMUtils", "@checkIfEseAppletInstalled() -> status == " + status, false);
        return status;
    }

    /**
     * Subset test: with a stored mask of 7, asking for 6 gives 7 & 6 = 6, true; with a stored mask
     * of 5, 5 & 6 = 4, false. A missing key reads as 0, so only a flags argument of 0 passes then.
     */
    public static boolean hasPinPolicyFlags(int flags) {
        SharedPreferences prefs = DeviceState
                .getContext()
                .createDeviceProtectedStorageContext()
                .getSharedPreferences("UcmPreferences", Context.MODE_PRIVATE);
        int checkDoneFlag = prefs.getInt("KPU_UCM_PIN_POLICY_DONE_FLAG_KEY", 0);
        return (checkDoneFlag & flags) == flags;
    }

    /**
     * Builds the profile under the fixed name "default"; the key provider may be replaced by a
     * managed storage name, and a malformed subject string reaches the builder as null because
     * parseSubjectBundle returns null for it.
     */
    public static CertProvisionProfile constructCertProvisionProfile(CertProvisionConfig config, String packageName) {
        KpuLog.logInfo("UCMPolicyMDMUtils", "@constructCertProvisionProfile", false);
        String protocol = config.getProtocol();
        String protocolType = config.getProtocolType();
        String keyProvider = convertKeyProviderForUcmKeyStore(config.getKeyProvider(), packageName);
        int keyOwner = config.getKeyOwner();
        String keyAlias = config.getKeyAlias();
        Bundle subject = parseSubjectBundle(config.getSubject());

        CertProvisionProfile.Builder clientKeyPair =
                new CertProvisionProfile.Builder("default", protocol, protocolType, keyProvider, keyOwner, keyAlias, subject);
        clientKeyPair.setServerHost(config.getServerHost());
        clientKeyPair.setServerPort(config.getServerPort());
        clientKeyPair.setServerPath(config.getServerPath());
        clientKeyPair.setSubjectAltName(parseSubjectBundle(config.getSubjectName()));
        if (config.getExtendedPurposes() != null) {
            // Splits on commas and drops whitespace around each one, e.g. " a , b " trims to "a ,
            // b" and splits to ["a", "b"]; a null setting becomes one empty string.
            clientKeyPair.setKeyExtendedPurposes(config.getExtendedPurposes().trim().split("\\s*,\\s*"));
        } else {
            clientKeyPair.setKeyExtendedPurposes(new String[]{""});
        }
        clientKeyPair.setChallengePassword(config.getChallengePassword());
        // Client identifiers are not taken from config: type -1 and a single empty identifier are
        // set for every profile.
        clientKeyPair.setClientIdentifierType(-1);
        clientKeyPair.setClientIdentifiers(new String[]{""});
        clientKeyPair.setSystemKeyType(config.getSystemKeyType());
        clientKeyPair.setSystemKeyPurposes(config.getSystemKeyPurposes());
        clientKeyPair.setSystemKeySize(config.getSystemKeySize());
        return clientKeyPair.build();
    }

    /**
     * Only the literal provider "UcmKeystore" is rewritten, and only when a storage for the
     * package exists and is managed; then the storage name is returned, otherwise the input is
     * returned unchanged.
     */
    private static String convertKeyProviderForUcmKeyStore(String keyProvider, String currentStoragePkgName) {
        KpuLog.logInfo("UCMPolicyMDMUtils", "@convertKeyProviderForUcmKeyStore", false);
        if ("UcmKeystore".equals(keyProvider)) {
            CredentialStorage currentStorage = findCredentialStorage(currentStoragePkgName);
            if(currentStorage != null) {
                if (isCredentialStorageManaged(currentStorage)) {
                    KpuLog.logInfo("UCMPolicyMDMUtils", "Current credential storage is: " + currentStorage.name, false);
                    return currentStorage.name;
                }
            }
        }
        return keyProvider;
    }
    
    /**
     * Parses a comma-separated key=value list; e.g. "CN=a, OU=x, OU=y" gives CN as the string "a"
     * and OU as the list ["x", "y"]. Null or empty input gives an empty bundle.
     */
    public static Bundle parseSubjectBundle(String subject) {
        Bundle subjectBundle = new Bundle();

        if (TextUtils.isEmpty(subject)) {
            return subjectBundle;
        }

        String[] attributes = subject.split("\\s*,\\s*");
        HashMap<String, ArrayList<String>> map = new HashMap<>();
        for (String attribute : attributes) {
            String[] components = attribute.split("=");
            // Any attribute that does not split into exactly two parts makes the whole result
            // null, not partial: "CN=a=b" has three parts, and "CN=" has one because split drops
            // the trailing empty string.
            if (components.length != 2) {
                Log.e("UCMPolicyMDMUtils", "Something wrong!");
                return null;
            }
            map.computeIfAbsent(components[0], k -> new ArrayList<>());
            map.get(components[0]).add(components[1]);
        }

        // A key seen once is stored as a plain string and a repeated key as a string list, so
        // readers must handle both types.
        for (String key : map.keySet()) {
            if (map.get(key).size() == 1) {
                subjectBundle.putString(key, map.get(key).get(0));
            } else {
                subjectBundle.putStringArrayList(key, map.get(key));
            }
        }

        return subjectBundle;
    }

    /**
     * Returns the first available storage whose package name matches; null for an empty name, a
     * null storage array, no match or a SecurityException.
     */
    public static CredentialStorage findCredentialStorage(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }

        try {
            CredentialStorage[] credentialStorages = ucmManager.getAvailableCredentialStorages();
            if (credentialStorages == null) {
                return null;
            }
            for (CredentialStorage storage : credentialStorages) {
                if (pkgName.equals(storage.packageName)) {
                    KpuLog.logInfo("UCMPolicyMDMUtils", "Found credential storage " + storage.name, false);
                    return storage;
                }
            }
            return null;
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "UCMPolicyMDMUtils");
            return null;
        }
    }

    /**
     * Returns the stored maximum PIN length, or 0 when none has been saved.
     */
    public static int getPinMaxLength() {
        SharedPreferences prefs = DeviceState
                .getContext()
                .createDeviceProtectedStorageContext()
                .getSharedPreferences("UcmPreferences", Context.MODE_PRIVATE);

        return prefs.getInt("CURRENT_VALID_UCM_PIN_MAX_LENGTH", 0);
    }

    /**
     * Returns the stored minimum PIN length, or 0 when none has been saved.
     */
    public static int getPinMinLength() {
        SharedPreferences prefs = DeviceState
                .getContext()
                .createDeviceProtectedStorageContext()
                .getSharedPreferences("UcmPreferences", Context.MODE_PRIVATE);

        return prefs.getInt("CURRENT_VALID_UCM_PIN_MIN_LENGTH", 0);
    }

    /**
     * Treats a SecurityException as not managed.
     */
    public static boolean isCredentialStorageManaged(CredentialStorage credentialStorage) {
        boolean result;
        try {
            result = ucmManager.isCredentialStorageManaged(credentialStorage);
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "UCMPolicyMDMUtils");
            result = false;
        }
        return result;
    }

    /**
     * True once the plugin reports error code 0; false when the configuration is null, the thread
     * is interrupted or the time budget runs out.
     */
    public static boolean waitForUcmBound(CredentialStorage credentialStorage) {
        KpuLog.logInfo("UCMPolicyMDMUtils", "@isUCMBound()", false);

        boolean isEseAppletInstalled = false;
        boolean isBounded = false;
        int errorCode = 18;
        // Sleeps run 1, 2, 4 … 128 s, reaching totals of 1, 3, 7 … 255 s; after the eighth failed
        // query the total equals 255000 ms and the loop ends, so at most eight queries are made.
        long sleepTime = 1000L;
        long totalTime = 0L;
        final long maxWaitTime = 255000;


        Bundle result;
        Bundle response;
        // poll the plugin, doubling the wait after each error, until the total wait reaches the limit
        while (totalTime < maxWaitTime) {
            try {
                result = ucmManager.getCredentialStoragePluginConfiguration(credentialStorage);
                if (result == null) {
                    KpuLog.logError("UCMPolicyMDMUtils", "result is null. maybe plugin is not installed");
                    // A null configuration ends polling at once without retrying.
                    return false;
                }
                response = result.getBundle("bundleresponse");
                if (response != null) {
                    // The applet flag only reaches the final log line; it does not affect the
                    // return value.
                    isEseAppletInstalled = response.getBoolean("applet_installation_status", false);
                }
                // Bundle.getInt returns 0 for a missing key, so a configuration without
                // "errorresponse" counts as bound.
                errorCode = result.getInt("errorresponse");
                if (errorCode != 0) {
                    KpuLog.logError("UCMPolicyMDMUtils", "errorCode = " + errorCode);
                    Thread.sleep(sleepTime);
                    totalTime += sleepTime;
                    sleepTime *= 2;
                    continue;
                } else {
                    isBounded = true;
                }
                break;
            } catch (InterruptedException e) {
                KpuLog.logError("UCMPolicyMDMUtils", "InterruptedException : " + e.getMessage());
                return false;
            }
        }
        KpuLog.logInfo("UCMPolicyMDMUtils", "@isUCMBound() -> errorCode = " + errorCode + ", appletStatus = " + isEseAppletInstalled + ", isBounded = " + isBounded, false );
        return isBounded;
    }

    /**
     * When isDo is true the answer is the "odeEnabled" flag of a freshly obtained manager's ODE
     * settings, false if those settings are null; otherwise the persist.sys.knox.UCM_WPC property
     * decides. The property is not read when isDo is true.
     */
    public static boolean isUcmDarConfigured(boolean isDo) {
        KpuLog.info("UCMPolicyMDMUtils", "@isUcmDarConfigured" + " : isDO = " + isDo);
        if (isDo) {
            UniversalCredentialManager ucm = UniversalCredentialManager.getUCMManager(DeviceState.getContext());
            BaseBundle odeSettings = ucm.getODESettingsConfiguration();
            return odeSettings != null && odeSettings.getBoolean("odeEnabled", false);
        } else if (SemSystemProperties.getBoolean("persist.sys.knox.UCM_WPC", false)) {
            return true;
        }
        return false;
    }

    /**
     * Reads the persist.keyguard.ucs property, treating a RuntimeException while reading as false.
     */
    public static boolean isKeyguardUcsEnabled() {
        boolean isKSUSEnabled = false;
        try {
            isKSUSEnabled = SemSystemProperties.getBoolean("persist.keyguard.ucs", false);
        } catch (RuntimeException e) {
            Log.e("UCMPolicyMDMUtils", "RuntimeException : " + e.getMessage());
        }
        return isKSUSEnabled;
    }

    /**
     * Returns the manager's result code for marking the storage managed or unmanaged, or -1 on
     * SecurityException.
     */
    public static int manageStorage(CredentialStorage credentialStorage, boolean isManaged) {
        int result;
        try {
            result = ucmManager.manageCredentialStorage(credentialStorage, isManaged);
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "UCMPolicyMDMUtils");
            result = -1;
        }
        return result;
    }

    /**
     * Sends the intent explicitly to the configurator's install-certificate receiver; a null
     * intent is only logged.
     */
    public static void sendKnsBroadcast(Intent intent) {
        if(intent == null) {
            KpuLog.logDebug("UCMPolicyMDMUtils", "@sendBroadcastToKNS : intent is null",false);
            return;
        }

        // Intent.FLAG_INCLUDE_STOPPED_PACKAGES, so the receiver is reached even in a stopped
        // app. setFlags replaces any flags the caller set.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setComponent(
                new ComponentName("com.samsung.android.ucm.knsconfigurator",
                        "com.samsung.android.ucm.knsconfigurator.receivers.KSPInstallCertReceiver"));
        // On debuggable builds only receivers holding the UCM management permission get the
        // broadcast; otherwise no permission is required.
        if(KnoxUtils.isDebuggable()) {
            DeviceState.getContext().sendBroadcast(intent, "com.samsung.android.knox.permission.KNOX_UCM_MGMT");
        }  else {
            DeviceState.getContext().sendBroadcast(intent);
        }
    }

    /**
     * Merges bits into the stored mask rather than replacing it, e.g. stored 5 with doneFlag 2
     * becomes 7; apply writes asynchronously, so a read right after returns the in-memory value.
     */
    public static void markPinPolicyDone(int doneFlag) {
        SharedPreferences prefs = DeviceState
                .getContext()
                .createDeviceProtectedStorageContext()
                .getSharedPreferences("UcmPreferences", Context.MODE_PRIVATE);
        int checkDoneFlag = prefs.getInt("KPU_UCM_PIN_POLICY_DONE_FLAG_KEY", 0);
        checkDoneFlag |= doneFlag;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("KPU_UCM_PIN_POLICY_DONE_FLAG_KEY", checkDoneFlag);
        editor.apply();
    }
}
