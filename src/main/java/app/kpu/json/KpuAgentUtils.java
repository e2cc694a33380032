/*
 * Holds two static helpers. One builds and sends an analytics record describing the agent and
 * device; the other re-serializes a configuration JSON with sensitive fields masked. The analytics
 * path reads device data from DeviceState and KnoxUtils. The masking path parses with
 * GsonProvider's shared Gson, then writes with a separately built one.
 */
package app.kpu.json;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.GsonProvider;
import app.kpu.util2.KnoxUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.analytics.KnoxAnalyticsData;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.common.KPUConstants;

import com.google.gson.GsonBuilder;

public abstract class KpuAgentUtils {

    public static final int apiLevel;

    static {
        // Enterprise API levels below 28 report analytics version 1, and all others version 2. The
        // value is passed to each KnoxAnalyticsData record.
        apiLevel = (EnterpriseDeviceManager.getAPILevel() < 28) ? 1 : 2;
    }

    /**
     * Catches every Throwable and only logs it, so an analytics failure never reaches the caller.
     * Nothing is sent when the Knox platform is unsupported or the owner mode is UNKNOWN.
     */
    public static void logAgentInfo(String agentVersion, KPUConstants.OWNER_MODE ownerMode) {
        try {
            if (!KnoxUtils.isKnoxPlatformSupported()) {
                return;
            }
            if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.UNKNOWN) {
                return;
            }
            KpuLog.logInfo("KPUAnalytics", "@logKpuAgentInfo", false);
            KnoxAnalyticsData logData = new KnoxAnalyticsData("KSP", apiLevel, "kspAgentInfo");

            logData.setProperty("aV", agentVersion);

            // A PO owner with DeviceState.isFlagISet() true is reported as WPCOD; any other mode
            // uses its enum name.
            final String logMode = (ownerMode == KPUConstants.OWNER_MODE.PO && DeviceState.isFlagISet()) ? "WPCOD" : ownerMode.toString();
            logData.setProperty("oM", logMode);

            String ownerpackagename = KnoxUtils.getPoPackageName(DeviceState.getContext());
            logData.setProperty("ownerpN", ownerpackagename);

            logData.setProperty("modelNumber", DeviceState.getDeviceModel());
            logData.setProperty("kV", DeviceState.getApiLevel());

            // MCC is the first three characters of the SIM operator, falling back to the network
            // operator. An operator code of three characters or fewer is ignored, leaving an empty
            // string. For "310260", mcc is "310".
            String mcc = "";
            Context context = DeviceState.getContext();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telephonyManager) {
                String simopr = telephonyManager.getSimOperator();
                if (null != simopr && simopr.length() > 3) {
                    mcc = simopr.substring(0, 3);
                }
            }

            if (mcc.isEmpty()) {
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (null != telephonyManager) {
                    String simopr = telephonyManager.getNetworkOperator();
                    if (null != simopr && simopr.length() > 3) {
                        mcc = simopr.substring(0, 3);
                    }
                }
            }
            logData.setProperty("mcc", mcc);

            // MNC is everything after the first three characters of the SIM operator and stays
            // "00" otherwise. It has no network-operator fallback. "310260" gives "260".
            String mnc = "00";
            telephonyManager = (TelephonyManager) DeviceState.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telephonyManager) {
                String simopr = telephonyManager.getSimOperator();
                if (null != simopr && simopr.length() > 3) {
                    mnc = simopr.substring(3);
                }
            }
            logData.setProperty("mnc", mnc);

            logData.setPackageNameProperty(DeviceState.getProcessId());
            KnoxUtils.logAnalytics(logData);
            KpuLog.logInfo("KPUAnalytics", "@logKpuAgentInfo - logged", false);
        } catch (Throwable e) {
            KpuLog.logInfo("KPUAnalytics", "@logKpuAgentInfo, exception : " + e.getMessage(), false);
            e.printStackTrace();
        }
    }

    /**
     * Fields are masked on the parsed model before writing. The output Gson does not serialize
     * nulls, so null fields drop out of the result. A configJson that parses to null throws
     * NullPointerException at maskFields.
     */
    public static String maskConfigJson(String configJson) {

        KPUConfigurations kpuConfigurations = GsonProvider.gson.fromJson(configJson, KPUConfigurations.class);
        kpuConfigurations.maskFields();

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Factory 0 binds to owner models and factory 1 to policy models, so both kinds go through
        // the tree-based adapter.
        gsonBuilder.registerTypeAdapterFactory(new ModelAdapterFactory(0));
        gsonBuilder.registerTypeAdapterFactory(new ModelAdapterFactory(1));
        gsonBuilder.setPrettyPrinting();
        gsonBuilder.disableHtmlEscaping();
        return gsonBuilder.create().toJson(kpuConfigurations);
    }
}
