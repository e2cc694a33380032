/*
 * Applies a network analytics monitor profile taken from an owner policy, and removes it again
 * when the policy is disabled or gone. applyValues stores the current and previous NPA policies,
 * isApplyRequired compares them, and applyPolicy checks WPCOD mode and permissions, registers a
 * local retry receiver, makes a first attempt through checkProfileConfig and schedules a retry
 * worker. An attempt checks the profile settings, checks that the vendor client app is installed,
 * unregisters every existing monitor profile and registers a new one built as JSON. The shared
 * fields errorCode and applyStatus carry the outcome to saveReport, which ends the run by writing
 * the category report and unregistering the receiver.
 */
package app.receiver;

import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.WorkHandler;
import app.policy2.BasePolicyApplier;

import com.google.gson.JsonParser;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.appliers.npa.NPARetryWorker;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.npa.NPAPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.npa.NPAProfile;
import com.samsung.android.knox.kpu.agent.report.AsyncPolicyCallBackTracker;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.ui.UIManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.net.nap.NetworkAnalytics;

import java.util.List;
import java.util.Objects;

import kpu.task.MdmPolicyWrapper;

import org.json.JSONObject;

public final class NPAPolicyApplier extends BasePolicyApplier {
  /**
   * Current NPA policy, set by applyValues; null when the owner policy has none.
   */
  public NPAPolicy policy;
  /**
   * Profile of the current policy; applyValues updates it only when the new policy is non-null.
   */
  public NPAProfile profile;
  public NPAPolicy previousPolicy;
  /**
   * Static, so each new applier replaces it with its own receiver; applyPolicy registers the
   * latest one and saveReport unregisters it.
   */
  public static ActionReceiver retryReceiver;
  /**
   * Created lazily in applyPolicy; its policy object is cast to NetworkAnalytics for every
   * register, list and unregister call.
   */
  public MdmPolicyWrapper analyticsHelper;

  public PackageManager packageManager;

  /**
   * Stays null until setTargetMode sets "doNPA" for a device target or "poNPA" otherwise, so
   * setTargetMode must run before any report call.
   */
  public String reportKey = null;
  // 2 once the policy is applied
  public int applyStatus = 0;
  // 0: none, 1: wrong profile config, 2: vendor app not installed, 3: profile registration failed
  public int errorCode = 0;

  /**
   * Errors while creating the receiver or reading the package manager are logged and swallowed, so
   * the category and permission set below are still configured.
   */
  public NPAPolicyApplier() {
    try {
      this.retryReceiver = new ActionReceiver(0, this);
      this.packageManager = DeviceState.getContext().getPackageManager();
    } catch (Exception e) {
      KpuLog.logError("NPAPolicyApplier", e.toString());
      e.printStackTrace();
    }

    categoryName = "KNOX_NPA_CATEGORY";
    initializeReport();
    ownerPermissions.add("com.samsung.android.knox.permission.KNOX_NPA");
  }

  @Override
  public final boolean isApplyRequired() {

    // True for an enabled-to-disabled or removed change, a disabled or absent-to-enabled change,
    // or two enabled policies that differ. Two equal enabled policies are re-applied only when the
    // saved report for reportKey shows a failure. Both null, or both disabled, gives false.
    boolean applyRequired = false;
    // Marks a real policy change; the retry-after-failed-report case sets applyRequired but leaves
    // this false, so the preferences change flag is not raised for it.
    boolean lAppliedFlag = false;

    if ((policy == null) && (previousPolicy != null)) {
      if (previousPolicy.isEnabled()) {
        KpuLog.logInfo(
            "NPAPolicyApplier", "Previous policy is enabled and current is null, so revoke", false);
        applyRequired = true;
        lAppliedFlag = true;
      }
    } else if ((policy != null) && (previousPolicy == null)) {
      if (policy.isEnabled()) {
        KpuLog.logInfo(
            "NPAPolicyApplier",
            "Current NPA policy is enabled and previous is null, so apply",
            false);
        applyRequired = true;
        lAppliedFlag = true;
      }
    } else if ((policy != null) && (previousPolicy != null)) {
      if (policy.isEnabled() && previousPolicy.isEnabled()) {
        if (!policy.equals(previousPolicy)) {
          KpuLog.logInfo(
              "NPAPolicyApplier",
              "Current NPA policy is not same as previous, so revoke and apply",
              false);
          applyRequired = true;
          lAppliedFlag = true;
        } else if (categoryReport != null && !categoryReport.isPolicyAppliedSuccess(reportKey)) {
          KpuLog.logInfo(
              "NPAPolicyApplier",
              "Current NPA policy is same as previous, but report failure, so revoke and apply",
              false);
          applyRequired = true;
        }

      } else if (policy.isEnabled() && !previousPolicy.isEnabled()) {
        KpuLog.logInfo(
            "NPAPolicyApplier",
            "Current NPA policy is enabled and prev NPA is not enabled, so apply",
            false);
        applyRequired = true;
        lAppliedFlag = true;
      } else if (!policy.isEnabled() && previousPolicy.isEnabled()) {
        KpuLog.logInfo(
            "NPAPolicyApplier", "Current NPA policy is disabled, and previous was enabled so revoke",
            false);
        applyRequired = true;
        lAppliedFlag = true;
      }
    }

    if (lAppliedFlag) {
     PolicyPreferences.getInstance().setRealPolicyChangeFlag(true);
    }

    return applyRequired;
  }

  @Override
  public final boolean hasNonSkipDecisions() {
    // True if the current or the previous policy is enabled; otherwise the report entry for
    // reportKey is removed and the category saved, so no old NPA entry stays in the report.
    boolean hasDecisions = false;

    if (policy != null && policy.isEnabled()) {
      hasDecisions = true;
    } else if (previousPolicy != null && previousPolicy.isEnabled()) {
      hasDecisions = true;
    }

    if (!hasDecisions) {
      removeReports(new String[] {reportKey});
      ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    return hasDecisions;
  }

  @Override
  public final void setTargetMode(KPUConstants.POLICY_TARGET_MODE policyTargetMode) {
    // Only one of deviceKeys or profileKeys is assigned, matching the chosen target.
    super.setTargetMode(policyTargetMode);
    if (this.isDeviceTarget) {
      reportKey = "doNPA";
      deviceKeys = new String[] {reportKey};
    } else {
      reportKey = "poNPA";
      profileKeys = new String[] {reportKey};
    }
  }

  @Override
  public final void applyValues(Object currPolicy, Object prevPolicy) {

    // A null argument leaves the matching field unchanged from any earlier call.
    if (currPolicy != null) {
      BaseOwnerPolicy basePolicy = (BaseOwnerPolicy) currPolicy;
      this.policy = basePolicy.getNPAPolicy();
      if (this.policy != null) {
        this.profile = this.policy.getNPAProfile();
      }
    }

    if (prevPolicy != null) {
      this.previousPolicy = ((BaseOwnerPolicy) prevPolicy).getNPAPolicy();
    }
  }

  /**
   * Moves on only when the profile has a non-empty name equal to the policy's profile name. For
   * example, names "A" and "A" call applyPolicies, while an empty profile name sets errorCode 1
   * and reports. An exception here is only logged, and no report is saved.
   */
  public final void checkProfileConfig() {
    KpuLog.logInfo("NPAPolicyApplier", "@checkNPAProfileConfig", true);
    if (policy != null && policy.isEnabled()) {
      try {
        if (profile != null
            && profile.mProfileName != null
            && !profile.mProfileName.isEmpty()
            && Objects.equals(policy.getProfileName(), profile.mProfileName)) {
          applyPolicies();
        } else {
          errorCode = 1; // Wrong NPA Profile Config.
          saveReport();
        }
      } catch (Exception e) {
        KpuLog.logError("NPAPolicyApplier", e.toString());
        e.printStackTrace();
      }
    } else {
      // A removed or disabled policy: the registered profiles are removed.
      revertExistingProfiles();
      saveReport();
    }
  }

  public final void applyPolicies() {
    if (policy == null) {
      return;
    }

    // Only client value "0" maps to a vendor package; any other value leaves vendorPackage null.
    String npaClient = policy.getNPAClient();
    String vendorPackage = null;
    boolean isInsalled = false;

    switch (npaClient) {
      case "0":
        vendorPackage = "com.cisco.anyconnect.vpn.android.avf";
        break;
      default:
        break;
    }

    try {
      // Throws when the package is not found, which the catch turns into the not-installed case.
      packageManager.getApplicationInfo(vendorPackage, 0);
      isInsalled = true;
      KpuLog.logError("NPAPolicyApplier", "npa client " + vendorPackage + " is installed");
    } catch (Exception e) {
      isInsalled = false;
      KpuLog.logError("NPAPolicyApplier", "npa client " + vendorPackage + " is not installed");
    }

    if (!isInsalled) {
      // NPA Vendor (Cisco) Not Installed.
      KpuLog.logInfo(
          "NPAPolicyApplier", "NPA client " + vendorPackage + " is not installed", true);
      errorCode = 2;
      // If an earlier attempt in this run already reached status 2, the failure is reported now;
      // otherwise the UI shows retrying and the outcome waits for a later attempt.
      if (applyStatus == 2) {
        saveReport();
      } else {
        UIManager.getInstance().setState(KPUConstants.KPU_STATE.RETRYING_POLICIES);
        UIManager.getInstance().refreshFlow();
      }
    } else {
      try {
        errorCode = 0;
        // Every registered monitor profile is removed first, so after a successful registration
        // only the new profile remains.
        revertExistingProfiles();

        if (policy != null && policy.isEnabled()) {
          registerMonitorProfile();
          // registerMonitorProfile signals failure only by setting errorCode to 3.
          if (errorCode == 0) {
            KpuLog.logInfo("NPAPolicyApplier", "@applyNPAPolicies - success", true);
            applyStatus = 2;
          } else {
            KpuLog.logInfo("NPAPolicyApplier", "@applyNPAPolicies - fail", true);
          }
        } else {
          applyStatus = 2;
        }
      } catch (Exception e) {
        KpuLog.logError("NPAPolicyApplier", e.toString());
        e.printStackTrace();
      } finally {
        // Runs even after an exception, so a run that never reached status 2 always leaves the UI
        // in the retrying state instead of saving a report.
        if (applyStatus == 2) {
          saveReport();
        } else {
          UIManager.getInstance().setState(KPUConstants.KPU_STATE.RETRYING_POLICIES);
          UIManager.getInstance().refreshFlow();
        }
      }
    }
  }

  public final void saveReport() {

    // The outcome is final, so the pending retry is cancelled.
    WorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.NPA_RETRY);

    KpuLog.logInfo("NPAPolicyApplier", "@saveNPAReport", true);
    // Local variable that shadows the field: the field picks the error case, the local holds the
    // report code. For example, field 2 gives code 51000 with the vendor-not-installed text, while
    // 1 and 3 both give 25000.
    int errorCode = 0;

    try {
      String errorDesc = null;
      errorCode = this.errorCode;
      switch (errorCode) {
        case 1:
          errorCode = 25000;
          errorDesc = resources.getString(R.string.error_npa_wrong_config);
          break;
        case 2:
          errorCode = 51000;
          errorDesc = resources.getString(R.string.error_npa_vendor_not_intalled);
          break;
        case 3:
          errorCode = 25000;
          errorDesc = resources.getString(R.string.error_npa_register_profile);
          break;
        default:
          errorCode = 0;
          break;
      }

      // A null or disabled policy is reported as a revoke success whatever errorCode holds.
      if (policy == null || !policy.isEnabled()) {
        reportRevokeSuccess(reportKey, null);
      } else if (this.errorCode == 0) {
        reportSuccess(reportKey, null, "****");
      } else {
        reportFailureWithValue(reportKey, errorCode, errorDesc, "****");
        // On failure the profiles are removed, so a partly applied state does not stay registered.
        revertExistingProfiles();
      }

      ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);

    } catch (Exception e) {
      KpuLog.logError("NPAPolicyApplier", e.toString());
      e.printStackTrace();
    }

    // Closes the run opened in applyPolicy: receiver, timer log and async callback event.
    LocalBroadcastManager.getInstance(DeviceState.getContext()).unregisterReceiver(retryReceiver);
    KpuLog.logInfo("NPAPolicyApplier", "NPA Timer END", true);
    AsyncPolicyCallBackTracker.removeCallBackEvent("NPAPolicyApplier");
  }

  /**
   * Packs each enabled profile field into one bit, from 0x1 up to 0x80000, twenty bits in all. For
   * example, only bytes received and bytes sent gives 0x1 | 0x2 = 3. Any exception, such as a
   * NullPointerException from a null profile, returns -1.
   */
  public final int getProfileFlags() {
    int ret = -1;

    try {
      int flags = 0;

      if (profile.mNumL4BytesReceived) {
        flags |= 0x1;
      }
      if (profile.mNumL4BytesSent) {
        flags |= 0x2;
      }
      if (profile.mEndTime) {
        flags |= 0x4;
      }
      if (profile.mReceivingHostIpAddr) {
        flags |= 0x8;
      }
      if (profile.mDstPortNum) {
        flags |= 0x10;
      }
      if (profile.mFQDNDstIpAddr) {
        flags |= 0x20;
      }
      if (profile.mStartTime) {
        flags |= 0x40;
      }
      if (profile.mParentProcessName) {
        flags |= 0x80;
      }
      if (profile.mProcessId) {
        flags |= 0x100;
      }
      if (profile.mEncryptionHashApp) {
        flags |= 0x200;
      }
      if (profile.mProcessName) {
        flags |= 0x400;
      }
      if (profile.mTransportLayerProtocol) {
        flags |= 0x800;
      }
      if (profile.mParentAppId) {
        flags |= 0x1000;
      }
      if (profile.mHostIpAddr) {
        flags |= 0x2000;
      }
      if (profile.mSrcPortNum) {
        flags |= 0x4000;
      }
      if (profile.mAppId) {
        flags |= 0x8000;
      }
      if (profile.mAppIdDnsRequest) {
        flags |= 0x10000;
      }
      if (profile.mParentProcess) {
        flags |= 0x20000;
      }
      if (profile.mEncryptionHashParentApp) {
        flags |= 0x40000;
      }
      if (profile.mNetworkInterface) {
        flags |= 0x80000;
      }

      ret = flags;
    } catch (Exception e) {
      KpuLog.logError("NPAPolicyApplier", e.toString());
      e.printStackTrace();
    }
    return ret;
  }

  public final void registerMonitorProfile() {
    KpuLog.logInfo("NPAPolicyApplier", "@registerNetworkMonitorProfile", true);

    String result = null;

    try {

      // Builds {"NETWORK_ANALYTICS_PARAMETERS": {"profile_attribute": {profile_name, package_name,
      // package_signature, flags}}}.
      JSONObject monitorJson = new JSONObject();
      monitorJson.put("profile_name", profile.mProfileName);
      String npaClient = policy.getNPAClient();
      String vendorPackage = null;

      switch (npaClient) {
        case "0":
          vendorPackage = "com.cisco.anyconnect.vpn.android.avf";
          break;
        default:
          break;
      }
      monitorJson.put("package_name", vendorPackage);

      String npaVendorPacksageSignature = null;
      switch (npaClient) {
        case "0":
          try {
            // The first signing certificate of the vendor package, as a char string; any failure
            // leaves it null.
            npaVendorPacksageSignature =
                DeviceState.getContext()
                    .getPackageManager()
                    .getPackageInfo(
                        "com.cisco.anyconnect.vpn.android.avf", PackageManager.GET_SIGNATURES)
                    .signatures[0]
                    .toCharsString();
          } catch (Throwable e) {
            KpuLog.logException("NPAPolicyMDMUtils", e.getMessage(), e);
            npaVendorPacksageSignature = null;
          }
          break;
        default:
          break;
      }
      monitorJson.put("package_signature", npaVendorPacksageSignature);

      int flags = getProfileFlags();
      monitorJson.put("flags", flags);

      JSONObject profileJson = new JSONObject();
      profileJson.put("profile_attribute", monitorJson);

      JSONObject npsObject = new JSONObject();
      npsObject.put("NETWORK_ANALYTICS_PARAMETERS", profileJson);

      // If building the JSON throws, result stays null and that null is still passed to the
      // registration call below.
      result = npsObject.toString();

      KpuLog.logInfo("NPAPolicyApplier", "NPA profile Info Json \n" + result, true);
    } catch (Exception e) {
      KpuLog.logError("NPAPolicyApplier", e.toString());
      e.printStackTrace();
    }

    int ret;
    Object networkAnalytics = analyticsHelper.policy;
    try {
      ret = ((NetworkAnalytics) networkAnalytics).registerNetworkMonitorProfile(result);
    } catch (Throwable e) {
      KpuLog.logException("NPAPolicyMDMUtils", e.getMessage(), e);
      ret = -1;
    }
    // A non-zero return or a thrown error from registration sets errorCode 3.
    if (ret != 0) {
      KpuLog.logInfo("NPAPolicyApplier", "@registerNetworkMonitorProfile - failed", true);
      errorCode = 3;
    }
  }

  @Override
  public final void applyPolicy() {
    // WPCOD mode is reported as unsupported with code 90022, and nothing is applied or scheduled.
    if (isWpcodPolicy()) {
      KpuLog.logInfo("NPAPolicyApplier", "NPA policy not supported in WPCOD mode", false);
      reportUnsupportedValue(reportKey, 90022, null, "****");
      ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
      return;
    }

    // Missing permission is reported, but the category report is not saved on this path.
    if (!checkOwnerPermissions()) {
      KpuLog.logInfo("NPAPolicyApplier", "@apply - not enough permissions", false);
      reportPermissionDenied(reportKey, "com.samsung.android.knox.permission.KNOX_NPA");
      return;
    }

    if (analyticsHelper == null) {
      analyticsHelper = new MdmPolicyWrapper(6);
    }

    try {
      // Registered before the first attempt, because that attempt may already call saveReport,
      // which unregisters this receiver.
      LocalBroadcastManager.getInstance(DeviceState.getContext())
          .registerReceiver(
              retryReceiver, new IntentFilter("com.samsung.android.knox.kpu.intent.action.RETRY_NPA"));

      // Reset so that a status of 2 from an earlier run cannot make a missing-client attempt
      // report at once.
      applyStatus = 0;
      KpuLog.logInfo("NPAPolicyApplier", "NPA Timer START", true);
      AsyncPolicyCallBackTracker.addCallBackEventName("NPAPolicyApplier");
      KpuLog.logInfo("NPAPolicyApplier", "1st attempt to apply NPA policy", true);
      checkProfileConfig();

      // Retry worker delay of 30 * 2 * 1000 = 60000 ms, that is 60 seconds.
      WorkHandler.getInstance()
          .scheduleWork(
              30 * 2 * 1000,
              KPUConstants.WORK_REQUEST.NPA_RETRY,
              /* args= */ null,
              NPARetryWorker.class);
    } catch (Exception e) {
      KpuLog.logError("NPAPolicyApplier", e.toString());
      e.printStackTrace();
    }
  }

  public final void revertExistingProfiles() {

    // Removes every profile the analytics service returns, not only ones this applier registered.
    List<String> profileList;
    Object networkAnalytics = analyticsHelper.policy;
    try {
      // If listing fails, the list is null and nothing is unregistered.
      profileList = ((NetworkAnalytics) networkAnalytics).getNetworkMonitorProfiles();
    } catch (Throwable e) {
      KpuLog.logException("NPAPolicyMDMUtils", e.getMessage(), e);
      profileList = null;
    }
    if (profileList != null) {
      for (String profile : profileList) {
        String profileName = null;
        try {

          // Reads NETWORK_ANALYTICS_PARAMETERS.profile_attribute.profile_name from each stored
          // profile JSON string.
          profileName =
              JsonParser.parseString(profile)
                  .getAsJsonObject()
                  .get("NETWORK_ANALYTICS_PARAMETERS")
                  .getAsJsonObject()
                  .get("profile_attribute")
                  .getAsJsonObject()
                  .get("profile_name")
                  .toString();
          // Gson's toString keeps a string value in quotes, so they are stripped to get the bare
          // name.
          profileName = profileName.replaceAll("\"", "");

        } catch (Exception e) {
          // On a parse failure profileName stays null, and that null is still passed to
          // unregister.
          KpuLog.logError("NPAPolicyApplier", e.toString());
          e.printStackTrace();
        }

        KpuLog.logInfo(
            "NPAPolicyApplier", "revert existing npa profile : " + profileName, true);

        try {
          ((NetworkAnalytics) networkAnalytics).unregisterNetworkMonitorProfile(profileName);
        } catch (Throwable e) {
          // A failed unregister is only logged, and the loop goes on with the next profile.
          KpuLog.logException("NPAPolicyMDMUtils", e.getMessage(), e);
        }
      }
    }
  }
}
