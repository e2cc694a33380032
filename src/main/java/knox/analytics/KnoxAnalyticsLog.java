/*
 * Writes error logs under a fixed tag only when ro.product_ship reads false; a missing property
 * counts as a ship build, so nothing is written.
 */
package knox.analytics;

import android.os.SemSystemProperties;
import android.util.Log;

public abstract class KnoxAnalyticsLog {
    public static final boolean isDebugBuild = !SemSystemProperties.getBoolean("ro.product_ship", true);

    public static void logError(String message, Exception e) {
        if (isDebugBuild) {
            Log.e("[KnoxAnalyticsSDK]", message, e);
        }
    }
}
