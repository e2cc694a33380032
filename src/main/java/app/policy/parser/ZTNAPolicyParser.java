/*
 * Turns a managed-configuration Bundle into a ZTNAPolicy whose profile holds a registered package
 * name and signature. Only the IsControlled key for the chosen owner prefix is mandatory, but keys
 * of either prefix are accepted. Any other key is recorded as an unknown-key error on
 * ManagedConfigParser, which stops the loop at the next key.
 */
package app.policy.parser;

import android.os.Bundle;

import com.samsung.android.knox.kpu.agent.policy.model.ztna.ZTNAPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ztna.ZTNAProfile;

import java.util.HashSet;
import java.util.Set;

import app.kpu.util.KpuLog;

public abstract class ZTNAPolicyParser {

    private static final String TAG = "ZTNAPolicyParser";

    public static ZTNAPolicy extractZTNAPolicy(Bundle bundle, boolean isDeviceOwnerProfile) {
        KpuLog.logInfo(TAG, "@extractZTNABundle", false);
        if (bundle == null) {
            KpuLog.logInfo(TAG, "@extractZTNABundle - null bundle!", false);
            return null;
        }
        ZTNAPolicy ztnaPolicy = new ZTNAPolicy();
        ZTNAProfile.Builder ztnaProfileBuilder = new ZTNAProfile.Builder();

        Set<String> keys = bundle.keySet();

        Set<String> mandatoryKeys = new HashSet<>();
        if (isDeviceOwnerProfile) {
            mandatoryKeys.add("doZTNAIsControlled");
        } else {
            mandatoryKeys.add("poZTNAIsControlled");
        }


        // A missing mandatory key returns null, as a null bundle does above.
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return null;
        }

        for (String key : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            KpuLog.logInfo(TAG, "@extractZTNABundle - parsing key : " + key, false);
            // Bundle getters give false or null for a value of the wrong type, so such a value
            // becomes a default rather than an error.
            switch (key) {
                case "poZTNAIsControlled":
                case "doZTNAIsControlled":
                    ztnaPolicy.setPolicyEnabled(bundle.getBoolean(key));
                    break;
                case "doZTNARegisterApplicationPackageName":
                case "poZTNARegisterApplicationPackageName":
                    ztnaProfileBuilder.packageName(bundle.getString(key));
                    break;
                case "poZTNARegisterApplicationPackageSignature":
                case "doZTNARegisterApplicationPackageSignature":
                    ztnaProfileBuilder.packageSignature(bundle.getString(key));
                    break;

                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }
        // The profile is built and attached on every non-null return, even when no package key was
        // present or the loop stopped early, and it holds only the fields the loop set.
        ztnaPolicy.setZTNAProfile(ztnaProfileBuilder.build());
        return ztnaPolicy;
    }


}
