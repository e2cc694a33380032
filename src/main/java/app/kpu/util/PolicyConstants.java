/*
 * Holds the bundle key and response action names for policy exchange, plus a bundle version fixed
 * at class load: 3 on API level 29 (Q), otherwise 2.
 */
package app.kpu.util;

import android.os.Build;

public abstract class PolicyConstants
{
    public static final String POLICY_BUNDLE_KEY = "POLICY_BUNDLE";
    public static final int policyBundleVersion;
    public static final String POLICY_RESPONSE_ACTION = "com.samsung.android.knox.kpu.action.POLICY_RESPONSE";
    public static final String POLICY_RESPONSE_BUNDLE_KEY = "POLICY_RESPONSE_BUNDLE";
    
    static {
        policyBundleVersion = ((Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) ? 3 : 2);
    }
}
