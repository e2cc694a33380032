/*
 * Turns the advanced restriction part of an owner policy into device or profile settings and
 * records one report entry per policy key. The target mode is set first and fixes which keys exist
 * and the remote control key. applyValues then stores the current and previous restriction policy
 * and builds the decision map, which holds an IDLE, APPLY, REVOKE or SKIP operation for each key.
 * isApplyRequired can raise IDLE keys to APPLY or REVOKE based on earlier reports and the platform
 * level. applyPolicy then walks the keys in a fixed order, calls the restriction helpers and saves
 * the category report. The static helpers read telephony state and turn off SIM subscriptions for
 * the dual SIM and eSIM branches.
 */
package app.policy.applier;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.SemSystemProperties;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.euicc.EuiccManager;
import android.text.TextUtils;

import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.AdvancedRestrictionPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.WIPSConfigItem;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.ucm.configurator.CredentialStorage;
import com.samsung.android.knox.ucm.configurator.UniversalCredentialManager;

import app.kpu.reflection.ReflectionHelper;
import app.kpu.support.ReflectionUtils;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy2.BasePolicyApplier;
import app.policy2.KnoxMdmBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The decision map, category report, status, resources and key arrays come from the base class and
 * are shared by all methods here. The decision map must be filled for every key that applyPolicy
 * reads.
 */
public final class AdvancedRestrictionPolicyApplier extends BasePolicyApplier {
   /**
    * Created on the first applyPolicy that passes the permission check, using the current
    * targetMode, and reused on later calls. If the target mode changes later, the helper keeps the
    * mode it was built with.
    */
   public RestrictionPolicyMdmUtils mdmUtils;
   /**
    * Replaced on every applyValues call and null when no policy was given. The APPLY branches in
    * applyPolicy read it without a null check, so they depend on the decision map only asking for
    * APPLY when a policy is present.
    */
   public AdvancedRestrictionPolicy advancedPolicy;
   /**
    * Set by setTargetMode to the remote control key for the current target, the device or the
    * profile variant.
    */
   public String remoteControlKey;
   /**
    * Previous policy's restriction part, used by the WIPS revoke branch to decide which sub-key
    * reports to revoke.
    */
   public AdvancedRestrictionPolicy previousAdvancedPolicy;

   /**
    * Registers the three permissions that checkOwnerPermissions tests as a group at the start of
    * applyPolicy.
    */
   public AdvancedRestrictionPolicyApplier() {
      this.advancedPolicy = null;
      this.previousAdvancedPolicy = null;
      this.categoryName = "RESTRICTION_CATEGORY";
      this.initializeReport();
      this.ownerPermissions.add("com.samsung.android.knox.permission.KNOX_ADVANCED_RESTRICTION");
      this.ownerPermissions.add("com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION");
      this.ownerPermissions.add("com.samsung.android.knox.permission.KNOX_CUSTOM_SETTING");
   }

   /**
    * Returns true only when a credential manager is available and reports an enforced credential
    * storage for the lock type. Security errors, missing classes or methods and any other
    * exception are logged and give false, as does a null manager. The CC mode code uses it to
    * choose between failure codes 42000 and 23000 and to decide whether a disable call can be
    * skipped.
    */
   public static boolean hasEnforcedCredentialStorage() {
      try {
         UniversalCredentialManager ucmManager = UniversalCredentialManager.getUCMManager(DeviceState.getContext());
         if (ucmManager != null) {
            CredentialStorage enforcedStorage = ucmManager.getEnforcedCredentialStorageForLockType();
            return enforcedStorage != null;
         }
      } catch (SecurityException e) {
         KpuLog.logError("AdvRestrictionPolicyApplier", "SecurityException : " + e.getMessage());
      } catch (NoClassDefFoundError e) {
         KpuLog.logError("AdvRestrictionPolicyApplier", "NoClassDefFoundError : " + e.getMessage());
      } catch (NoSuchMethodError e) {
         KpuLog.logError("AdvRestrictionPolicyApplier", "NoSuchMethodError : " + e.getMessage());
      } catch (Exception e) {
         KpuLog.logError("AdvRestrictionPolicyApplier", "Exception : " + e.getMessage());
      }

      return false;
   }

   /**
    * Switches the eSIM on the given port away from its subscription. The result of the switch
    * comes back as a broadcast to this app's own package. A missing eUICC service only logs, and
    * every throwable from the switch is logged and swallowed, so callers get no result.
    */
   public static void disableEsim(int portIndex) {
      KpuLog.logInfo("AdvRestrictionPolicyApplier", "@disableEsim for port index " + portIndex, true);
      EuiccManager euiccManager = (EuiccManager)DeviceState.getContext().getSystemService("euicc");
      if (euiccManager == null) {
         KpuLog.logInfo("AdvRestrictionPolicyApplier", "Can't get euicc mgr", true);
         return;
      }

      try {
         Intent intent = (new Intent("com.android.settings.network.SWITCH_TO_SUBSCRIPTION")).setPackage(DeviceState.getContext().getPackageName());
         // FLAG_UPDATE_CURRENT makes repeated calls with the same request code reuse one pending
         // intent and refresh it rather than create a second. FLAG_IMMUTABLE keeps the receiver
         // from changing the intent.
         PendingIntent pendingIntent = PendingIntent.getBroadcast(DeviceState.getContext(), 356571, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
         EuiccSubscriptionSwitcher.switchSubscription(euiccManager, portIndex, pendingIntent);
      } catch (Throwable e) {
         KpuLog.logError("AdvRestrictionPolicyApplier", e.getMessage());
      }
   }

   /**
    * Lists subscriptions by reflection, logs each one and disables only the first embedded
    * subscription that has a port index other than -1. At most one eSIM port is switched per call.
    * Physical SIMs are logged but never acted on. All failures are logged and nothing is returned.
    */
   public static void disableEsimSubscriptions() {
      try {
         SubscriptionManager subscriptionManager = DeviceState.getContext().getSystemService(SubscriptionManager.class);
         ReflectionHelper reflectionHelper = ReflectionUtils.getReflectionHelper();
         Class[] noArgs = new Class[0];
         List subscriptionInfos = null;

         try {
            // A reflection failure leaves the list null, which the check below treats the same as
            // an empty list.
            subscriptionInfos = (List)reflectionHelper.invokeMethod(subscriptionManager, "getAllSubscriptionInfoList", null, noArgs);
         } catch (Throwable e) {
            e.printStackTrace();
         }

         if (subscriptionInfos != null && !subscriptionInfos.isEmpty()) {
            for (SubscriptionInfo info : (List<SubscriptionInfo>)subscriptionInfos) {
               StringBuilder builder = new StringBuilder("subInfo - subId : ");
               builder.append(info.getSubscriptionId());
               builder.append(", slotIndex : ");
               builder.append(info.getSimSlotIndex());
               builder.append(", displayName : ");
               builder.append(info.getDisplayName());
               builder.append(", isEsim : ");
               builder.append(info.isEmbedded());
               builder.append(", portIndex : ");
               builder.append(info.getPortIndex());
               KpuLog.logInfo("AdvRestrictionPolicyApplier", builder.toString(), true);
               if (info.isEmbedded()) {
                  int portIndex = info.getPortIndex();
                  if (portIndex != -1) {
                     disableEsim(portIndex);
                     return;
                  }
               }
            }
            // Reached when no embedded subscription with a usable port was found; the method
            // returns without doing anything further.
            return;
         }

         KpuLog.logInfo("AdvRestrictionPolicyApplier", "Empty subInfos", true);
      } catch (Throwable e) {
         KpuLog.logError("AdvRestrictionPolicyApplier", e.getMessage());
      }
   }

   /**
    * Asks the subscription manager by reflection to disable the given subscription. The result is
    * true only when the call returns Boolean TRUE. A thrown error or a null result, which fails
    * the unboxing inside the same try, counts as false. Both failure paths share one log message
    * at the end.
    */
   public static boolean disablePsim(int subscriptionId) {
      KpuLog.logInfo("AdvRestrictionPolicyApplier", "@disablePsim for subscription id : " + subscriptionId, true);
      SubscriptionManager subscriptionManager = DeviceState.getContext().getSystemService(SubscriptionManager.class);
      String message;
      if (subscriptionManager == null) {
         message = "Can't get subscription mgr";
      } else {
         ReflectionHelper reflectionHelper = ReflectionUtils.getReflectionHelper();
         Class[] parameterTypes = new Class[]{int.class, boolean.class};

         boolean disabled;
         try {
            disabled = (Boolean)reflectionHelper.invokeMethod(subscriptionManager, "setSubscriptionEnabled", parameterTypes, subscriptionId, Boolean.FALSE);
         } catch (Throwable e) {
            e.printStackTrace();
            disabled = false;
         }

         if (disabled) {
            return true;
         }

         message = "Can't turn off psim";
      }

      KpuLog.logInfo("AdvRestrictionPolicyApplier", message, true);
      return false;
   }

   /**
    * Checks each subscription's enabled state by reflection and disables the first enabled
    * physical SIM whose slot index is above zero, returning that call's result. Example: slot 0
    * physical and enabled, slot 1 physical and enabled, then slot 1's subscription is disabled. An
    * empty list, no matching entry or any error gives false.
    */
   public static boolean disablePsimSubscriptions() {
      try {
         SubscriptionManager subscriptionManager = DeviceState.getContext().getSystemService(SubscriptionManager.class);
         ReflectionHelper reflectionHelper = ReflectionUtils.getReflectionHelper();
         Class[] noArgs = new Class[0];
         List subscriptionInfos = null;

         try {
            subscriptionInfos = (List)reflectionHelper.invokeMethod(subscriptionManager, "getAllSubscriptionInfoList", null, noArgs);
         } catch (Throwable e) {
            e.printStackTrace();
         }

         if (subscriptionInfos == null || subscriptionInfos.isEmpty()) {
            KpuLog.logInfo("AdvRestrictionPolicyApplier", "Empty subInfos", true);
            return false;
         }

         for (SubscriptionInfo info : (List<SubscriptionInfo>)subscriptionInfos) {
            ReflectionHelper infoReflectionHelper = ReflectionUtils.getReflectionHelper();
            int subscriptionId = info.getSubscriptionId();
            Class[] parameterTypes = new Class[]{int.class};
            boolean enabled;

            try {
               // If the enabled check fails, the entry is treated as disabled, so it is logged but
               // never turned off.
               enabled = (Boolean)infoReflectionHelper.invokeMethod(subscriptionManager, "isSubscriptionEnabled", parameterTypes, subscriptionId);
            } catch (Throwable e) {
               e.printStackTrace();
               enabled = false;
            }

            StringBuilder builder = new StringBuilder("subInfo - subId : ");
            builder.append(info.getSubscriptionId());
            builder.append(", slotIndex : ");
            builder.append(info.getSimSlotIndex());
            builder.append(", displayName : ");
            builder.append(info.getDisplayName());
            builder.append(", isEsim : ");
            builder.append(info.isEmbedded());
            builder.append(", portIndex : ");
            builder.append(info.getPortIndex());
            builder.append(", isSubscriptionEnabled : ");
            builder.append(enabled);
            KpuLog.logInfo("AdvRestrictionPolicyApplier", builder.toString(), true);
            // Only a physical SIM in a secondary slot is turned off
            if (enabled && !info.isEmbedded() && info.getSimSlotIndex() > 0) {
               return disablePsim(info.getSubscriptionId());
            }
         }
      } catch (Throwable e) {
         KpuLog.logError("AdvRestrictionPolicyApplier", e.getMessage());
      }

      return false;
   }

   /**
    * True only when the system property equals "Enabled" exactly, with case counted. Any exception
    * while reading or comparing is logged and gives false, so an unreadable property reads as "not
    * supported".
    */
   public static boolean isCCModeSupportedByDevice() {
      try {
         String ccModeProperty = SemSystemProperties.get("ro.security.mdf.ux");
         StringBuilder builder = new StringBuilder("@isCCModeSupportedByDevice ccModeProperty : ");
         builder.append(ccModeProperty);
         KpuLog.logDebug("AdvRestrictionPolicyApplier", builder.toString(), true);
         return ccModeProperty.equals("Enabled");
      } catch (Exception e) {
         KpuLog.error("AdvRestrictionPolicyApplier", e.getMessage());
         return false;
      }
   }

   /**
    * Uses the maximum count of active subscriptions the device allows. A missing subscription
    * manager counts as 0. Example: a maximum of 2 gives true, and 1 or 0 gives false.
    */
   public static boolean isDualSimSupported() {
      SubscriptionManager subscriptionManager = (SubscriptionManager)DeviceState.getContext().getSystemService("telephony_subscription_service");
      int maxCount;
      if (subscriptionManager != null) {
         maxCount = subscriptionManager.getActiveSubscriptionInfoCountMax();
      } else {
         maxCount = 0;
      }

      boolean supported;
      if (maxCount > 1) {
         supported = true;
      } else {
         supported = false;
      }

      return supported;
   }

   /**
    * Reports eSIM support from the eUICC telephony feature flag. A null package manager gives
    * false.
    */
   public static boolean isEsimSupported() {
      PackageManager packageManager = DeviceState.getContext().getPackageManager();
      boolean supported;
      if (packageManager != null) {
         supported = packageManager.hasSystemFeature("android.hardware.telephony.euicc");
      } else {
         supported = false;
      }

      return supported;
   }

   /**
    * Needs the multi-SIM config to be exactly "dsda", "dsds" or "tsts", and returns false
    * otherwise. A device without the eUICC feature then counts as supported. A device with the
    * feature also needs a slot-switch floating feature that contains "tsds" and a slot-switch
    * property equal to "tsds2". Example: "dsds" with eUICC and property "tsds2" gives true, while
    * "dsds" with eUICC and property "tsds1" gives false.
    */
   public static boolean isDualPsimSupported() {
      String multiSimConfig = SemSystemProperties.get("persist.radio.multisim.config", "");
      StringBuilder builder = new StringBuilder("multiSimConfig : ");
      builder.append(multiSimConfig);
      KpuLog.info("AdvRestrictionPolicyApplier", builder.toString());
      boolean multiSim;
      if (!TextUtils.equals(multiSimConfig, "dsda") && !TextUtils.equals(multiSimConfig, "dsds") && !TextUtils.equals(multiSimConfig, "tsts")) {
         multiSim = false;
      } else {
         multiSim = true;
      }

      if (!multiSim) {
         return false;
      } else {
         // Stays true on the path where the feature check fails or reports no eUICC chipset.
         boolean supported = true;

         boolean hasEsimChipset;
         try {
            PackageManager packageManager = DeviceState.getContext().getPackageManager();
            StringBuilder chipsetBuilder = new StringBuilder("isEsimChipsetSupported : ");
            chipsetBuilder.append(packageManager.hasSystemFeature("android.hardware.telephony.euicc"));
            KpuLog.logInfo("AdvRestrictionPolicyApplier", chipsetBuilder.toString(), false);
            hasEsimChipset = packageManager.hasSystemFeature("android.hardware.telephony.euicc");
         } catch (Exception e) {
            e.printStackTrace();
            hasEsimChipset = false;
         }

         // With an eSIM chipset, a second physical SIM needs slot switching support
         if (hasEsimChipset) {
            String slotSwitch = SemFloatingFeature.getInstance().getString("SEC_FLOATING_FEATURE_COMMON_CONFIG_EMBEDDED_SIM_SLOTSWITCH");
            StringBuilder switchBuilder = new StringBuilder("isEsimSwitchingSupported : ");
            switchBuilder.append(slotSwitch);
            KpuLog.info("AdvRestrictionPolicyApplier", switchBuilder.toString());
            boolean switchingSupported;
            if (slotSwitch != null) {
               switchingSupported = slotSwitch.contains("tsds");
            } else {
               switchingSupported = false;
            }

            // Reset before the slot-switch checks, so any check that fails on a chipset device
            // leaves the answer false.
            supported = false;
            if (switchingSupported) {
               switchBuilder = new StringBuilder("isEsimSlotSwitchModel : ");
               switchBuilder.append(SemSystemProperties.get("persist.ril.esim.slotswitch", ""));
               KpuLog.info("AdvRestrictionPolicyApplier", switchBuilder.toString());
               supported = TextUtils.equals(SemSystemProperties.get("persist.ril.esim.slotswitch", ""), "tsds2");
            }
         }

         return supported;
      }
   }

   @Override
   public final boolean isApplyRequired() {
      boolean changed = super.isApplyRequired();
      if (this.isDeviceTarget) {
         Object dualSimOperation = this.decisionMap.get("doAdvancedRestrictionsDualSim");
         KPUConstants.OPERATION idle = KPUConstants.OPERATION.IDLE;
         // Only checked for an IDLE dual SIM key on platform 6.1 or later below API level 38. If
         // the last report contained "not support" in any case, the key is raised to APPLY once
         // the device now supports a second physical SIM. Otherwise, when dual SIM is disallowed
         // but the stored slot-1 control flag is missing, it is raised to APPLY so the control is
         // set up again.
         if (dualSimOperation == idle && KnoxMdmBase.getPlatformVersion() >= 6.1F && !KnoxUtils.isApiLevelAtLeast(38)) {
            KeyReport keyReport = this.categoryReport.getKeyReport("doAdvancedRestrictionsDualSim");
            if (keyReport != null && !TextUtils.isEmpty(keyReport.getMessage()) && keyReport.getMessage().toLowerCase().contains("not support")) {
               if (isDualPsimSupported()) {
                  KpuLog.logInfo("AdvRestrictionPolicyApplier", "Applying policy for dual sim control from previous not supported", true);
                  this.decisionMap.put("doAdvancedRestrictionsDualSim", KPUConstants.OPERATION.APPLY);
                  changed = true;
               }
            } else if (!this.advancedPolicy.isAllowDualSim() && !RestrictionPolicyMdmUtils.hasSimControlFlags(1)) {
               KpuLog.logInfo("AdvRestrictionPolicyApplier", "Applying policy for dual sim control due to ksp implementation changed", true);
               this.decisionMap.put("doAdvancedRestrictionsDualSim", KPUConstants.OPERATION.APPLY);
               changed = true;
            }

            // A disallowed dual SIM always marks the policy as changed on this path. applyPolicy
            // therefore runs each time, and its closing recovery step can reapply the physical SIM
            // change block.
            if (!this.advancedPolicy.isAllowDualSim()) {
               changed = true;
            }
         }

         // Same "not support" retry for the eSIM key, gated on the SDK level and on API level
         // below 38. It does not check support again before raising the key to APPLY.
         if (this.decisionMap.get("doAdvancedRestrictionsESim") == idle && KnoxUtils.isSdkAbove(Build.VERSION_CODES.TIRAMISU) && !KnoxUtils.isApiLevelAtLeast(38)) {
            KeyReport keyReport = this.categoryReport.getKeyReport("doAdvancedRestrictionsESim");
            if (keyReport != null && !TextUtils.isEmpty(keyReport.getMessage()) && keyReport.getMessage().toLowerCase().contains("not support")) {
               KpuLog.logInfo("AdvRestrictionPolicyApplier", "Applying policy for eSIM control from previous not supported", true);
               this.decisionMap.put("doAdvancedRestrictionsESim", KPUConstants.OPERATION.APPLY);
               changed = true;
            }
         }

         if (KnoxUtils.isApiLevelAtLeast(38)) {
            KpuLog.infoFormatted("AdvRestrictionPolicyApplier", "hasPolicyChanged", "Knox version is greater than or equal to KNOX_3_11");
            KPUConstants.OPERATION psimOperation = (KPUConstants.OPERATION)this.decisionMap.get("doAdvancedRestrictionsPhysicalSimControl");
            KPUConstants.OPERATION esimOperation = (KPUConstants.OPERATION)this.decisionMap.get("doAdvancedRestrictionsEsimControl");
            KPUConstants.OPERATION plmnOperation = (KPUConstants.OPERATION)this.decisionMap.get("doAdvancedRestrictionsSimLockWithPlmn");
            KPUConstants.OPERATION skip = KPUConstants.OPERATION.SKIP;
            // From API level 38 the three multi-SIM keys take over. If either older key is still
            // IDLE with a successful, non-empty report that does not say "not support", both older
            // keys are set to REVOKE. applyPolicy handles the older keys before the multi-SIM
            // block, so the older controls are undone first.
            if (psimOperation != skip || esimOperation != skip || plmnOperation != skip) {
               KeyReport dualSimReport = this.categoryReport.getKeyReport("doAdvancedRestrictionsDualSim");
               KeyReport eSimReport = this.categoryReport.getKeyReport("doAdvancedRestrictionsESim");
               boolean dualSimApplied = this.decisionMap.get("doAdvancedRestrictionsDualSim") == idle && dualSimReport != null && dualSimReport.getPolicyStatus() && !TextUtils.isEmpty(dualSimReport.getMessage()) && !dualSimReport.getMessage().toLowerCase().contains("not support");
               boolean eSimApplied = this.decisionMap.get("doAdvancedRestrictionsESim") == idle && eSimReport != null && eSimReport.getPolicyStatus() && !TextUtils.isEmpty(eSimReport.getMessage()) && !eSimReport.getMessage().toLowerCase().contains("not support");
               if (eSimApplied || dualSimApplied) {
                  KpuLog.logDebug("AdvRestrictionPolicyApplier", "The 'allow eSIM' and 'allow dual SIM' are revoked for the FOTA case", false);
                  this.decisionMap.put("doAdvancedRestrictionsDualSim", KPUConstants.OPERATION.REVOKE);
                  this.decisionMap.put("doAdvancedRestrictionsESim", KPUConstants.OPERATION.REVOKE);
                  changed = true;
               }
            }
         }

         // Bitwise OR instead of logical OR makes every helper run even when changed is already
         // true. Each helper may also move its own key from IDLE to APPLY, so a short-circuit
         // would skip those updates.
         changed = this.applyIfIdleAndApiLevelSupported(31, "doAdvancedRestrictionWIPS") | changed
               | this.applyIfIdleAndSdkSupported(34, "doAdvancedRestrictionsSosCallWithSideKey")
               | this.applyIfIdleAndApiLevelSupported(38, "doAdvancedRestrictionsPhysicalSimControl")
               | this.applyIfIdleAndApiLevelSupported(38, "doAdvancedRestrictionsEsimControl")
               | this.applyIfIdleAndApiLevelSupported(38, "doAdvancedRestrictionsSimLockWithPlmn");
      }

      // Runs for both targets. The AI keys use the do or po prefix to match the key arrays from
      // setTargetMode.
      return changed | this.applyIfIdleAndPlatformSupported(this.isDeviceTarget ? "doAdvancedRestrictionsOnDeviceAi" : "poAdvancedRestrictionsOnDeviceAi")
            | this.applyIfIdleAndApiLevelSupported(38, this.isDeviceTarget ? "doAdvancedRestrictionsAllGalaxyAi" : "poAdvancedRestrictionsAllGalaxyAi")
            | this.applyIfIdleAndApiLevelSupported(38, this.isDeviceTarget ? "doAdvancedRestrictionsGalaxyAiOperation" : "poAdvancedRestrictionsGalaxyAiOperation");
   }

   @Override
   public final void processSkippedDecisions() {
      super.processSkippedDecisions();
      String[] wipsKeys = new String[]{"doAdvancedRestrictionWIPSEnforcement", "doAdvancedRestrictionWIPSAdvanceProtection"};
      this.removeReports(wipsKeys);
      ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
   }

   @Override
   public final void setTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
      super.setTargetMode(mode);
      boolean deviceTarget = this.isDeviceTarget;
      if (deviceTarget) {
         this.remoteControlKey = "doAdvancedRestrictionsRemoteControl";
         this.deviceKeys = new String[]{"doAdvancedRestrictionsWifiScan", "doAdvancedRestrictionsBLEScan", "doAdvancedRestrictionsCCmode", "doAdvancedRestrictionsDualSim", "doAdvancedRestrictionsESim", "doAdvancedRestrictionWIPS", "doRestrictionUsbConnectionType", "doAdvancedRestrictionsCopycontacttoSim", "doAdvancedRestrictionsRemoteControl", "doAdvancedRestrictionsOnDeviceAi", "doAdvancedRestrictionsAllGalaxyAi", "doAdvancedRestrictionsGalaxyAiOperation", "doAdvancedRestrictionsSosCallWithSideKey", "doAdvancedRestrictionsPhysicalSimControl", "doAdvancedRestrictionsEsimControl", "doAdvancedRestrictionsSimLockWithPlmn"};
      } else {
         this.remoteControlKey = "poAdvancedRestrictionsRemoteControl";
         this.profileKeys = new String[]{"poAdvancedRestrictionsRemoteControl", "poAdvancedRestrictionsOnDeviceAi", "poAdvancedRestrictionsAllGalaxyAi", "poAdvancedRestrictionsGalaxyAiOperation"};
      }

      // Appends rather than replaces, so apiList gains the chosen key array on each call.
      Collections.addAll(this.apiList, deviceTarget ? this.deviceKeys : this.profileKeys);
   }

   /**
    * A null policy leaves the matching field null before generateDecisionMapping runs. A leftover
    * report under "doAdvancedRestrictions" or "poAdvancedRestrictions", the keys used when
    * permissions are missing, is removed and saved only if it is present.
    */
   @Override
   public final void applyValues(Object policy, Object previousPolicy) {
      KpuLog.logInfo("AdvRestrictionPolicyApplier", "@setPolicyData", false);
      // Both fields are cleared first, so a policy from an earlier call cannot survive when the
      // new argument is null.
      this.advancedPolicy = null;
      this.previousAdvancedPolicy = null;
      if (policy != null) {
         this.advancedPolicy = ((BaseOwnerPolicy)policy).getAdvancedRestrictionPolicy();
      }

      if (previousPolicy != null) {
         this.previousAdvancedPolicy = ((BaseOwnerPolicy)previousPolicy).getAdvancedRestrictionPolicy();
      }

      this.generateDecisionMapping(this.advancedPolicy, this.previousAdvancedPolicy, this.categoryReport);
      for (String missingKey : new String[] {"doAdvancedRestrictions", "poAdvancedRestrictions"}) {
         if (this.categoryReport.getKeyReport(missingKey) != null) {
            this.categoryReport.removeKeyFromReport(missingKey);
            ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
         }
      }

      KpuLog.logInfo("AdvRestrictionPolicyApplier", "@setPolicyData - set", false);
   }

   /**
    * Used for the AI keys from API level 38 after applyGalaxyAiBlock has already run. It only
    * writes reports: APPLY is reported as success with the value from getBlockValue, REVOKE as
    * revoke success, and SKIP changes nothing.
    */
   public final void applyOperation(KPUConstants.OPERATION operation, String key) {
      switch (operation) {
         case IDLE:
            this.refreshKeyReport(key);
            break;
         case APPLY:
            this.reportSuccess(key, null, this.getBlockValue(key));
            break;
         case REVOKE:
            this.reportRevokeSuccess(key, null);
            break;
         default:
            break;
      }
   }

   /**
    * Used for the AI keys below API level 38. APPLY is reported as unsupported with code 90000 and
    * the policy's block value, and REVOKE is reported as a plain success.
    */
   public final void applyOperationWithTimeout(KPUConstants.OPERATION operation, String key) {
      switch (operation) {
         case IDLE:
            this.refreshKeyReport(key);
            break;
         case APPLY:
            this.reportUnsupportedValue(key, 90000, null, this.getBlockValue(key));
            break;
         case REVOKE:
            this.reportRevokeSuccess(key, null);
            break;
         default:
            break;
      }
   }

   /**
    * Writes the report for one multi-SIM key after the single setMultiSimPolicy call, whose
    * outcome arrives as success. For APPLY, combinations the device cannot meet are checked first
    * and reported as unsupported with code 90010, whatever the success value. Only then is success
    * or failure code -2000 written. REVOKE reports only the shared flag.
    */
   public final void applySimOperation(KPUConstants.OPERATION operation, String key, boolean success) {
      switch (operation) {
         case IDLE:
            this.refreshKeyReport(key);
            break;
         case APPLY:
            String value = this.getSimControlValue(key);
            Resources resources = this.resources;
            // Example: the physical SIM value maps to "0", the device lacks eUICC, and the eSIM
            // value maps to "1". Allowing zero physical SIMs would then leave no usable SIM, so
            // the key is reported unsupported with value "0".
            if ("doAdvancedRestrictionsPhysicalSimControl".equals(key) && String.valueOf(0).equals(value) && !isEsimSupported() && !String.valueOf(0).equals(this.getSimControlValue("doAdvancedRestrictionsEsimControl"))) {
               KpuLog.infoAndWrite("AdvRestrictionPolicyApplier", "applyMultiSimPolicyReport", "Setting PSIM 0 is not allowed on devices that don't support eSIM.");
               this.reportUnsupportedValue(key, 90010, resources.getString(R.string.device_not_support_esim_and_physical_sim_set_to_zero), String.valueOf(0));
               return;
            }

            // A physical SIM value of "2" needs isDualPsimSupported. Without it the key is
            // reported unsupported with the value "2".
            if ("doAdvancedRestrictionsPhysicalSimControl".equals(key) && String.valueOf(2).equals(value) && !isDualPsimSupported()) {
               KpuLog.infoAndWrite("AdvRestrictionPolicyApplier", "applyMultiSimPolicyReport", "device does not support 2nd physical SIM");
               this.reportUnsupportedValue(key, 90010, resources.getString(R.string.device_not_support_dual_physical_sim), String.valueOf(2));
               return;
            }

            // Any eSIM control value is unsupported on a device without the eUICC feature, and the
            // report carries the requested value.
            if ("doAdvancedRestrictionsEsimControl".equals(key) && !isEsimSupported()) {
               KpuLog.infoAndWrite("AdvRestrictionPolicyApplier", "applyMultiSimPolicyReport", "device does not support eSIM");
               this.reportUnsupportedValue(key, 90010, resources.getString(R.string.device_not_support_esim), value);
               return;
            }

            // The PLMN lock key is rejected under the same zero-physical-SIM condition as above.
            // Its reported value is the masked "****" from getSimControlValue.
            if ("doAdvancedRestrictionsSimLockWithPlmn".equals(key) && String.valueOf(0).equals(this.getSimControlValue("doAdvancedRestrictionsPhysicalSimControl")) && !isEsimSupported() && !String.valueOf(0).equals(this.getSimControlValue("doAdvancedRestrictionsEsimControl"))) {
               KpuLog.infoAndWrite("AdvRestrictionPolicyApplier", "applyMultiSimPolicyReport", "SIM lock with PLMN is not supported because setting PSIM 0 is not allowed on devices that don't support eSIM.");
               this.reportUnsupportedValue(key, 90010, resources.getString(R.string.device_not_support_sim_lock_with_plmn), value);
               return;
            }

            // The same success flag serves all three keys, so one failed call marks every APPLY
            // key as failed.
            if (success) {
               this.reportSuccess(key, null, value);
               break;
            }

            this.reportFailureWithValue(key, -2000, null, value);
            break;
         case REVOKE:
            if (success) {
               this.reportRevokeSuccess(key, null);
               break;
            }

            this.reportRevokeFailure(key, -2000, null);
            break;
         default:
            break;
      }
   }

   /**
    * Used for the multi-SIM keys below API level 38. APPLY is reported as unsupported with code
    * 90000 and the mapped value, and REVOKE as success.
    */
   public final void applyOperationWithValue(KPUConstants.OPERATION operation, String key) {
      switch (operation) {
         case IDLE:
            this.refreshKeyReport(key);
            break;
         case APPLY:
            this.reportUnsupportedValue(key, 90000, null, this.getSimControlValue(key));
            break;
         case REVOKE:
            this.reportRevokeSuccess(key, null);
            break;
         default:
            break;
      }
   }

   /**
    * Owner permissions are checked first. If any is missing, one category key is reported as a
    * missing permission with all three permissions listed, and nothing is changed. The order is remote
    * control, on-device AI and Galaxy AI for both targets, then the device-only keys. The report
    * is saved once, at the end.
    */
   @Override
   public final void applyPolicy() {
      KpuLog.logInfo("AdvRestrictionPolicyApplier", "@apply", false);
      // If any of the three permissions is missing, nothing is applied and the report is not saved
      // by this method.
      if (!this.checkOwnerPermissions()) {
         this.reportPermissionDenied(this.isDeviceTarget ? "doAdvancedRestrictions" : "poAdvancedRestrictions", "com.samsung.android.knox.permission.KNOX_ADVANCED_RESTRICTION, com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION, com.samsung.android.knox.permission.KNOX_CUSTOM_SETTING");
         return;
      }

      if (this.mdmUtils == null) {
         this.mdmUtils = new RestrictionPolicyMdmUtils(this.targetMode);
      }

      String remoteControlKey = this.remoteControlKey;
      KPUConstants.OPERATION remoteControlOperation = (KPUConstants.OPERATION)this.decisionMap.get(remoteControlKey);
      KnoxUtils.logOperation("AdvRestrictionPolicyApplier", "allowRCControl", remoteControlOperation);
      switch (remoteControlOperation) {
         case IDLE:
            this.refreshKeyReport(remoteControlKey);
            break;
         case APPLY: {
            boolean allowRC = this.advancedPolicy.isAllowRC();
            // Local results follow the codes used by ERROR_MESSAGES. 0 means success and -3 covers
            // both a false return and a thrown error. Both failure kinds are reported with code
            // 23000.
            int result = 0;
            try {
               if (!this.mdmUtils.advancedRestrictionPolicy.allowRemoteControl(allowRC)) {
                  result = -3;
               }
            } catch (Throwable e) {
               KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
               result = -3;
            }

            if (result == 0) {
               this.reportSuccess(remoteControlKey, null, allowRC);
               break;
            }

            KpuLog.logInfo("AdvRestrictionPolicyApplier", "@allowRCControl - failed", true);
            this.reportFailureWithValue(remoteControlKey, 23000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowRC);
            break;
         }
         case REVOKE: {
            int result = 0;
            try {
               // Revoking means allowing remote control again, and its failure is mapped the same
               // way as APPLY.
               if (!this.mdmUtils.advancedRestrictionPolicy.allowRemoteControl(true)) {
                  result = -3;
               }
            } catch (Throwable e) {
               KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
               result = -3;
            }

            if (result == 0) {
               this.reportRevokeSuccess(remoteControlKey, null);
               break;
            }

            this.reportRevokeFailure(remoteControlKey, 23000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
            break;
         }
         default:
            break;
      }

      String onDeviceAiKey = this.isDeviceTarget ? "doAdvancedRestrictionsOnDeviceAi" : "poAdvancedRestrictionsOnDeviceAi";
      KPUConstants.OPERATION onDeviceAiOperation = (KPUConstants.OPERATION)this.decisionMap.get(onDeviceAiKey);
      KnoxUtils.logOperation("AdvRestrictionPolicyApplier", "allowProcessDataOnlyOnDevice", onDeviceAiOperation);
      switch (onDeviceAiOperation) {
         case IDLE:
            this.refreshKeyReport(onDeviceAiKey);
            break;
         case APPLY: {
            // The policy stores "process only on device", the API takes "allow online", so the
            // value is inverted for the call and inverted back for the report. Example: a policy
            // value of true calls the API with false and reports true.
            boolean allowOnlineProcessing = !this.advancedPolicy.getAllowProcessDataOnlyOnDevice();
            // Below platform 6.1 no call is made and the key goes straight to the unsupported
            // report with code 90010.
            if (!(KnoxMdmBase.getPlatformVersion() < 6.1F)) {
               // -3 means the API is missing on this device
               int result = -3;
               try {
                  if (this.mdmUtils.advancedRestrictionPolicy.allowIntelligenceOnlineProcessing(allowOnlineProcessing)) {
                     result = 0;
                  } else {
                     result = -2;
                  }
               } catch (NoSuchMethodError e) {
                  result = -3;
               } catch (SecurityException e) {
                  KpuLog.logError("RestrictionPolicyMDMUtils", e.getMessage());
                  result = -2;
               } catch (Throwable e) {
                  KpuLog.logError("RestrictionPolicyMDMUtils", e.getMessage());
                  result = -2;
               }

               if (result == 0) {
                  this.reportSuccess(onDeviceAiKey, null, !allowOnlineProcessing);
                  break;
               }

               // A -3 result means the method was missing, and it falls out of this block into the
               // unsupported report below rather than a failure.
               if (result != -3) {
                  KpuLog.infoAndWrite("AdvRestrictionPolicyApplier", "allowProcessDataOnlyOnDevice", "failed");
                  this.reportFailureWithValue(onDeviceAiKey, 23000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), !allowOnlineProcessing);
                  break;
               }
            }

            this.reportUnsupportedValue(onDeviceAiKey, 90010, null, !allowOnlineProcessing);
            break;
         }
         case REVOKE:
            // On revoke, a platform below 6.1 or a missing method counts as success. Only a real
            // call that returns false or throws is reported as a failure.
            if (!(KnoxMdmBase.getPlatformVersion() < 6.1F)) {
               int result = -3;
               try {
                  if (this.mdmUtils.advancedRestrictionPolicy.allowIntelligenceOnlineProcessing(true)) {
                     result = 0;
                  } else {
                     result = -2;
                  }
               } catch (NoSuchMethodError e) {
                  result = -3;
               } catch (SecurityException e) {
                  KpuLog.logError("RestrictionPolicyMDMUtils", e.getMessage());
                  result = -2;
               } catch (Throwable e) {
                  KpuLog.logError("RestrictionPolicyMDMUtils", e.getMessage());
                  result = -2;
               }

               if (result != 0 && result != -3) {
                  KpuLog.infoAndWrite("AdvRestrictionPolicyApplier", "allowProcessDataOnlyOnDevice", "failed");
                  this.reportRevokeFailure(onDeviceAiKey, 23000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                  break;
               }
            }

            this.reportRevokeSuccess(onDeviceAiKey, null);
            break;
         default:
            break;
      }

      boolean deviceTarget = this.isDeviceTarget;
      String allGalaxyAiKey;
      if (deviceTarget) {
         allGalaxyAiKey = "doAdvancedRestrictionsAllGalaxyAi";
      } else {
         allGalaxyAiKey = "poAdvancedRestrictionsAllGalaxyAi";
      }

      String galaxyAiOperationKey;
      if (deviceTarget) {
         galaxyAiOperationKey = "doAdvancedRestrictionsGalaxyAiOperation";
      } else {
         galaxyAiOperationKey = "poAdvancedRestrictionsGalaxyAiOperation";
      }

      KPUConstants.OPERATION allGalaxyAiOperation = (KPUConstants.OPERATION)this.decisionMap.get(allGalaxyAiKey);
      KPUConstants.OPERATION galaxyAiOperation = (KPUConstants.OPERATION)this.decisionMap.get(galaxyAiOperationKey);
      KnoxUtils.logOperation("AdvRestrictionPolicyApplier", "blockGalaxyAiOperation", allGalaxyAiOperation);
      KnoxUtils.logOperation("AdvRestrictionPolicyApplier", "blockGalaxyAiOperation", galaxyAiOperation);
      KPUConstants.OPERATION skip = KPUConstants.OPERATION.SKIP;
      // The AI block is skipped only when both keys are SKIP. Both keys feed one
      // applyGalaxyAiBlock call, so they are handled together.
      if (allGalaxyAiOperation != skip || galaxyAiOperation != skip) {
         KPUConstants.OPERATION idle = KPUConstants.OPERATION.IDLE;
         if (allGalaxyAiOperation == idle && galaxyAiOperation == idle) {
            this.refreshKeyReport(allGalaxyAiKey);
            this.refreshKeyReport(galaxyAiOperationKey);
         } else if (KnoxUtils.isApiLevelBelow(38)) {
            this.applyOperationWithTimeout(allGalaxyAiOperation, allGalaxyAiKey);
            this.applyOperationWithTimeout(galaxyAiOperation, galaxyAiOperationKey);
         } else {
            ArrayList<String> blockedOperations = new ArrayList<>();
            // IDLE is handled like APPLY so the unchanged operation list is still sent when only
            // the other key changed, since the block call receives the full set each time. REVOKE
            // and SKIP leave the list empty.
            switch (galaxyAiOperation) {
               case IDLE:
               case APPLY: {
                  String[] blockGalaxyAiOperations = this.advancedPolicy.getBlockGalaxyAiOperations();
                  ArrayList<String> requestedOperations = blockGalaxyAiOperations != null ? new ArrayList<>(Arrays.asList(blockGalaxyAiOperations)) : new ArrayList<>();
                  // "all_keys" replaces the whole request with the predefined set for the target,
                  // and any other listed entries are ignored.
                  if (requestedOperations.contains("all_keys")) {
                     Collections.addAll(blockedOperations, this.isDeviceTarget ? RestrictionPolicyMdmUtils.sharedAiKeys : RestrictionPolicyMdmUtils.keyboardAndAppKeys);
                     break;
                  }

                  blockedOperations = requestedOperations;
                  break;
               }
               default:
                  break;
            }

            boolean allowAllGalaxyAi;
            switch (allGalaxyAiOperation) {
               case IDLE:
               case APPLY:
                  // Example: operations ["a","b"] plus a block-all policy give
                  // ["a","b","top_level_galaxy_ai"] with allowAllGalaxyAi false. REVOKE gives
                  // true, and SKIP gives false without adding the marker.
                  if (this.advancedPolicy.getBlockAllGalaxyAiOperations()) {
                     blockedOperations.add("top_level_galaxy_ai");
                     allowAllGalaxyAi = false;
                     break;
                  }

                  allowAllGalaxyAi = true;
                  break;
               case REVOKE:
                  allowAllGalaxyAi = true;
                  break;
               default:
                  allowAllGalaxyAi = false;
                  break;
            }

            // The block is applied without checking a result. Both keys are then reported from
            // their operations through applyOperation, the operation key first.
            this.mdmUtils.applyGalaxyAiBlock(blockedOperations, this.isDeviceTarget, allowAllGalaxyAi);
            this.applyOperation(galaxyAiOperation, galaxyAiOperationKey);
            this.applyOperation(allGalaxyAiOperation, allGalaxyAiKey);
         }
      }

      // Every branch below runs only for the device target. A profile target goes straight to
      // saving the report.
      if (this.isDeviceTarget) {
         KPUConstants.OPERATION wifiScanOperation = (KPUConstants.OPERATION)this.decisionMap.get("doAdvancedRestrictionsWifiScan");
         KnoxUtils.logOperation("AdvRestrictionPolicyApplier", "allowWifiScanning", wifiScanOperation);
         switch (wifiScanOperation) {
            case IDLE:
               this.refreshKeyReport("doAdvancedRestrictionsWifiScan");
               break;
            case APPLY: {
               boolean allowWiFiScanning = this.advancedPolicy.isAllowWiFiScanning();
               // setWifiScanningAllowed returns 0 for success, -3 when the API is missing and
               // other codes for failure. The same three-way split is used for BLE and SOS below.
               int result = this.mdmUtils.setWifiScanningAllowed(allowWiFiScanning);
               if (result == 0) {
                  this.reportSuccess("doAdvancedRestrictionsWifiScan", null, allowWiFiScanning);
                  break;
               }

               if (result == -3) {
                  KpuLog.logInfo("AdvRestrictionPolicyApplier", "@allowWifiScanning - API not support, knox version is low", false);
                  this.reportUnsupportedValue("doAdvancedRestrictionsWifiScan", 90000, null, allowWiFiScanning);
                  break;
               }

               KpuLog.logInfo("AdvRestrictionPolicyApplier", "@allowWifiScanning - failed", true);
               this.reportFailureWithValue("doAdvancedRestrictionsWifiScan", 23000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowWiFiScanning);
               break;
            }
            case REVOKE: {
               int result = this.mdmUtils.setWifiScanningAllowed(true);
               // On revoke a missing API counts as success. Only a real failure code is reported
               // with 23000.
               if (result != 0 && result != -3) {
                  this.reportRevokeFailure("doAdvancedRestrictionsWifiScan", 23000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                  break;
               }

               this.reportRevokeSuccess("doAdvancedRestrictionsWifiScan", null);
               break;
            }
            default:
               break;
         }

         KPUConstants.OPERATION bleScanOperation = (KPUConstants.OPERATION)this.decisionMap.get("doAdvancedRestrictionsBLEScan");
         KnoxUtils.logOperation("AdvRestrictionPolicyApplier", "allowBLE", bleScanOperation);
         switch (bleScanOperation) {
            case IDLE:
               this.refreshKeyReport("doAdvancedRestrictionsBLEScan");
               break;
            case APPLY: {
               boolean allowBluetoothScanning = this.advancedPolicy.isAllowBluetoothScanning();
               int result = this.mdmUtils.setBleAllowed(allowBluetoothScanning);
               if (result == 0) {
                  this.reportSuccess("doAdvancedRestrictionsBLEScan", null, allowBluetoothScanning);
                  break;
               }

               if (result == -3) {
                  KpuLog.logInfo("AdvRestrictionPolicyApplier", "@allowBLE - API not support, knox version is low", false);
                  this.reportUnsupportedValue("doAdvancedRestrictionsBLEScan", 90000, null, allowBluetoothScanning);
                  break;
               }

               KpuLog.logInfo("AdvRestrictionPolicyApplier", "@allowBLE - failed", true);
               this.reportFailureWithValue("doAdvancedRestrictionsBLEScan", 23000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowBluetoothScanning);
               break;
            }
            case REVOKE: {
               int result = this.mdmUtils.setBleAllowed(true);
               if (result != 0 && result != -3) {
                  this.reportRevokeFailure("doAdvancedRestrictionsBLEScan", 23000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                  break;
               }

               this.reportRevokeSuccess("doAdvancedRestrictionsBLEScan", null);
               break;
            }
            default:
               break;
         }

         KPUConstants.OPERATION ccModeOperation = (KPUConstants.OPERATION)this.decisionMap.get("doAdvancedRestrictionsCCmode");
         KnoxUtils.logOperation("AdvRestrictionPolicyApplier", "allowCCMode", ccModeOperation);
         switch (ccModeOperation) {
            case IDLE:
               this.refreshKeyReport("doAdvancedRestrictionsCCmode");
               break;
            case APPLY: {
               // Starts at -3, so a throwing setCCMode keeps -3 and a false return gives -2. Both
               // end in the failure report.
               int ccModeResult = -3;
               boolean allowCCMode = this.advancedPolicy.isAllowCCMode();
               if (!isCCModeSupportedByDevice()) {
                  KpuLog.logInfo("AdvRestrictionPolicyApplier", "@allowCCMode - device does not support CC Mode", true);
                  this.reportUnsupportedValue("doAdvancedRestrictionsCCmode", 90010, DeviceState.getContext().getResources().getString(R.string.device_not_support_cc_mode), allowCCMode);
                  break;
               }

               // A disable can be skipped when an enforced credential storage exists and the CC
               // state is not 4. A skip counts as success.
               if (this.isSetCCModeCallRequired(allowCCMode)) {
                  try {
                     if (!this.mdmUtils.advancedRestrictionPolicy.setCCMode(allowCCMode)) {
                        ccModeResult = -2;
                     } else {
                        ccModeResult = 0;
                     }
                  } catch (Throwable e) {
                     KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
                  }
               } else {
                  KpuLog.logInfo("AdvRestrictionPolicyApplier", "@allowCCMode - skip", true);
                  ccModeResult = 0;
               }

               if (ccModeResult == 0) {
                  this.reportSuccess("doAdvancedRestrictionsCCmode", null, allowCCMode);
                  break;
               }

               // The failure code is 42000 when an enforced credential storage exists and 23000
               // otherwise.
               boolean enforcedStorage = hasEnforcedCredentialStorage();
               KpuLog.logInfo("AdvRestrictionPolicyApplier", "@allowCCMode - failed", true);
               this.reportFailureWithValue("doAdvancedRestrictionsCCmode", !enforcedStorage ? 23000 : 42000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(ccModeResult), allowCCMode);
               break;
            }
            case REVOKE: {
               int ccModeResult = -3;
               // On a device without CC mode support the revoke is reported as success without any
               // call.
               if (!isCCModeSupportedByDevice()) {
                  KpuLog.logInfo("AdvRestrictionPolicyApplier", "@allowCCMode - device does not support CC Mode", false);
               } else {
                  if (this.isSetCCModeCallRequired(false)) {
                     try {
                        if (!this.mdmUtils.advancedRestrictionPolicy.setCCMode(false)) {
                           ccModeResult = -2;
                        } else {
                           ccModeResult = 0;
                        }
                     } catch (Throwable e) {
                        KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
                     }
                  } else {
                     KpuLog.logInfo("AdvRestrictionPolicyApplier", "@allowCCMode - skip", true);
                     ccModeResult = 0;
                  }

                  if (ccModeResult != 0) {
                     this.reportRevokeFailure("doAdvancedRestrictionsCCmode", !hasEnforcedCredentialStorage() ? 23000 : 42000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(ccModeResult));
                     break;
                  }
               }

               this.reportRevokeSuccess("doAdvancedRestrictionsCCmode", null);
               break;
            }
            default:
               break;
         }

         KPUConstants.OPERATION dualSimOperation = (KPUConstants.OPERATION)this.decisionMap.get("doAdvancedRestrictionsDualSim");
         KnoxUtils.logOperation("AdvRestrictionPolicyApplier", "allowDualSim", dualSimOperation);
         Resources resources = this.resources;
         switch (dualSimOperation) {
            case IDLE:
               this.refreshKeyReport("doAdvancedRestrictionsDualSim");
               break;
            case APPLY: {
               String message = null;
               boolean allowDualSim = this.advancedPolicy.isAllowDualSim();
               int code;
               // From API level 38 the key is reported unsupported with code 90030 and no message,
               // since the multi-SIM keys replace it.
               if (!KnoxUtils.isApiLevelAtLeast(38)) {
                  // On platform 6.1 or later with a newer SDK, dual SIM is controlled through the
                  // stored slot-1 control flag. Disallowing sets the flag, turns on the SIM state
                  // receiver and disables a secondary physical SIM. Allowing clears the flag and
                  // re-allows physical SIM changes. Success is reported whatever
                  // disablePsimSubscriptions returns.
                  if (KnoxMdmBase.getPlatformVersion() >= 6.1F && KnoxUtils.isSdkAbove(Build.VERSION_CODES.TIRAMISU)) {
                     if (isDualPsimSupported()) {
                        if (!allowDualSim) {
                           RestrictionPolicyMdmUtils.setSimControlEnabled(1, true);
                           RestrictionPolicyMdmUtils.enableSimStateChangedReceiver(true);
                           disablePsimSubscriptions();
                        } else {
                           this.setSimEnabled(1);
                           RestrictionPolicyMdmUtils.setAllowPsimChange(true);
                        }

                        this.reportSuccess("doAdvancedRestrictionsDualSim", null, allowDualSim);
                        break;
                     }

                     KpuLog.infoAndWrite("AdvRestrictionPolicyApplier", "allowDualSim", "device does not support 2nd physical SIM");
                     // With no second physical SIM the slot-1 control is still cleared, so a flag
                     // left from an earlier policy does not keep the receiver running.
                     this.setSimEnabled(1);
                     message = resources.getString(R.string.device_not_support_dual_physical_sim);
                     code = 90010;
                  } else {
                     if (isDualSimSupported()) {
                        int result;
                        // From API level 31, SIM 1 communication is turned back on if needed, and
                        // the second SIM is then controlled through setSim2Grayout.
                        if (EnterpriseDeviceManager.getAPILevel() >= 31) {
                           if (!this.mdmUtils.isSim1CommunicationAllowed()) {
                              this.mdmUtils.setSim1Communication(true);
                           }

                           result = this.mdmUtils.setSim2Grayout(allowDualSim, false);
                        } else {
                           // Below API level 31 the policy value goes to setSim1Communication. A
                           // real failure keeps the slot-1 control flag and receiver on, while
                           // success or -3 clears them through setSimEnabled. Example:
                           // allowDualSim false and result -2 keep the flag and report failure
                           // 23000.
                           result = this.mdmUtils.setSim1Communication(allowDualSim);
                           if (result != 0 && result != -3) {
                              RestrictionPolicyMdmUtils.setSimControlEnabled(1, true);
                              RestrictionPolicyMdmUtils.enableSimStateChangedReceiver(true);
                           } else {
                              this.setSimEnabled(1);
                           }
                        }

                        if (result != 0) {
                           if (result == -3) {
                              KpuLog.infoFormatted("AdvRestrictionPolicyApplier", "allowDualSim", "API not support, knox version is low");
                              this.reportUnsupportedValue("doAdvancedRestrictionsDualSim", 90000, null, allowDualSim);
                              break;
                           }

                           KpuLog.infoAndWrite("AdvRestrictionPolicyApplier", "allowDualSim", "failed");
                           this.reportFailureWithValue("doAdvancedRestrictionsDualSim", 23000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowDualSim);
                           break;
                        }

                        this.reportSuccess("doAdvancedRestrictionsDualSim", null, allowDualSim);
                        break;
                     }

                     KpuLog.infoAndWrite("AdvRestrictionPolicyApplier", "allowDualSim", "device does not support 2nd SIM");
                     if (EnterpriseDeviceManager.getAPILevel() < 31) {
                        this.setSimEnabled(1);
                     }

                     message = resources.getString(R.string.device_not_support_dual_sim);
                     code = 90010;
                  }
               } else {
                  code = 90030;
               }

               this.reportUnsupportedValue("doAdvancedRestrictionsDualSim", code, message, allowDualSim);
               break;
            }
            case REVOKE:
               // The revoke follows the same branches as APPLY with everything allowed. A failure
               // is only reported from the older path, when the result is neither 0 nor -3.
               if (KnoxMdmBase.getPlatformVersion() >= 6.1F && KnoxUtils.isSdkAbove(Build.VERSION_CODES.TIRAMISU)) {
                  if (isDualPsimSupported()) {
                     this.setSimEnabled(1);
                     RestrictionPolicyMdmUtils.setAllowPsimChange(true);
                  } else {
                     KpuLog.infoFormatted("AdvRestrictionPolicyApplier", "allowDualSim", "device does not support 2nd physical SIM");
                     this.setSimEnabled(1);
                  }
               } else if (isDualSimSupported()) {
                  int result;
                  if (EnterpriseDeviceManager.getAPILevel() >= 31) {
                     if (!this.mdmUtils.isSim1CommunicationAllowed()) {
                        this.mdmUtils.setSim1Communication(true);
                     }

                     result = this.mdmUtils.setSim2Grayout(true, true);
                     KpuLog.logInfo("AdvRestrictionPolicyApplier", "Revoke status -> " + result, true);
                  } else {
                     result = this.mdmUtils.setSim1Communication(true);
                     if (result != 0 && result != -3) {
                        RestrictionPolicyMdmUtils.setSimControlEnabled(1, true);
                        RestrictionPolicyMdmUtils.enableSimStateChangedReceiver(true);
                     } else {
                        this.setSimEnabled(1);
                     }
                  }

                  if (result != 0 && result != -3) {
                     this.reportRevokeFailure("doAdvancedRestrictionsDualSim", 23000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                     break;
                  }
               } else {
                  KpuLog.infoFormatted("AdvRestrictionPolicyApplier", "allowDualSim", "device does not support 2nd SIM");
                  if (EnterpriseDeviceManager.getAPILevel() < 31) {
                     this.setSimEnabled(1);
                  }
               }

               this.reportRevokeSuccess("doAdvancedRestrictionsDualSim", null);
               break;
            default:
               break;
         }

         KPUConstants.OPERATION eSimOperation = (KPUConstants.OPERATION)this.decisionMap.get("doAdvancedRestrictionsESim");
         KnoxUtils.logOperation("AdvRestrictionPolicyApplier", "allowESim", eSimOperation);
         switch (eSimOperation) {
            case IDLE:
               this.refreshKeyReport("doAdvancedRestrictionsESim");
               break;
            case APPLY: {
               boolean allowESim = this.advancedPolicy.isAllowESim();
               String message;
               int code;
               // Checks run in this order: no eUICC gives 90010 with a message, API level 38 or
               // higher gives 90030, and the SDK gate below decides between real control and
               // 90000.
               if (!isEsimSupported()) {
                  KpuLog.infoAndWrite("AdvRestrictionPolicyApplier", "allowESim", "device does not support eSIM");
                  message = resources.getString(R.string.device_not_support_esim);
                  code = 90010;
               } else if (KnoxUtils.isApiLevelAtLeast(38)) {
                  message = null;
                  code = 90030;
               } else {
                  if (KnoxUtils.isSdkAbove(Build.VERSION_CODES.TIRAMISU)) {
                     // Disallowing sets the slot-2 control flag, turns on the receiver, blocks
                     // eSIM changes and switches off the first usable eSIM port. Allowing clears
                     // the flag and allows changes again. Success is reported without checking
                     // these calls.
                     if (!allowESim) {
                        RestrictionPolicyMdmUtils.setSimControlEnabled(2, true);
                        RestrictionPolicyMdmUtils.enableSimStateChangedReceiver(true);
                        this.mdmUtils.setEsimChangeAllowed(false);
                        disableEsimSubscriptions();
                     } else {
                        this.setSimEnabled(2);
                        this.mdmUtils.setEsimChangeAllowed(true);
                     }

                     this.reportSuccess("doAdvancedRestrictionsESim", null, allowESim);
                     break;
                  }

                  KpuLog.infoAndWrite("AdvRestrictionPolicyApplier", "allowESim", "API not support from OneUI 6.1");
                  message = null;
                  code = 90000;
               }

               this.reportUnsupportedValue("doAdvancedRestrictionsESim", code, message, allowESim);
               break;
            }
            case REVOKE:
               // Revoke always clears the slot-2 control, but only re-allows eSIM changes where
               // the SDK gate passes and eSIM exists.
               this.setSimEnabled(2);
               if (KnoxUtils.isSdkAbove(Build.VERSION_CODES.TIRAMISU) && isEsimSupported()) {
                  this.mdmUtils.setEsimChangeAllowed(true);
               }

               this.reportRevokeSuccess("doAdvancedRestrictionsESim", null);
               break;
            default:
               break;
         }

         KPUConstants.OPERATION wipsOperation = (KPUConstants.OPERATION)this.decisionMap.get("doAdvancedRestrictionWIPS");
         KnoxUtils.logOperation("AdvRestrictionPolicyApplier", "applyWIPSConfig", wipsOperation);
         switch (wipsOperation) {
            case IDLE:
               this.refreshKeyReport("doAdvancedRestrictionWIPS");
               break;
            case APPLY: {
               // The APPLY branch reads the WIPS item without a null check. Each enum name is
               // mapped through the entry and value resource arrays to the value shown in the
               // sub-key reports. The parent key's value is masked as "****".
               WIPSConfigItem wipsConfigItem = this.advancedPolicy.getWIPSConfigItem();
               WIPSConfigItem.OPERATION wipsEnforcement = wipsConfigItem.getWIPSEnforcement();
               WIPSConfigItem.OPERATION wipsAdvProtection = wipsConfigItem.getWIPSAdvProtection();
               String enforcementValue = wipsEnforcement == null ? null
                     : KnoxUtils.lookupEntryValue(resources.getStringArray(R.array.wips_enforcement_entries), resources.getStringArray(R.array.wips_enforcement_values), wipsEnforcement.name());
               String advProtectionValue = wipsAdvProtection == null ? null
                     : KnoxUtils.lookupEntryValue(resources.getStringArray(R.array.wips_advance_protection_entries), resources.getStringArray(R.array.wips_advance_protection_values), wipsAdvProtection.name());
               // Below API level 31 the parent key and each sub-key that is set are reported
               // unsupported, and nothing is written.
               if (EnterpriseDeviceManager.getAPILevel() < 31) {
                  KpuLog.infoFormatted("AdvRestrictionPolicyApplier", "applyWIPSConfig", "API not supported by current Knox sdk version");
                  this.reportUnsupportedWarning("doAdvancedRestrictionWIPS", 90000, null, "****");
                  if (wipsEnforcement != null) {
                     this.reportUnsupportedValue("doAdvancedRestrictionWIPSEnforcement", 90000, null, enforcementValue);
                  }

                  if (wipsAdvProtection != null) {
                     this.reportUnsupportedValue("doAdvancedRestrictionWIPSAdvanceProtection", 90000, null, advProtectionValue);
                  }
                  break;
               }

               int result;
               // If either setting is present and not OFF, a "MobileWIPS" bundle is merged into
               // the settings app's existing restrictions. Otherwise the WIPS restriction is
               // cleared. Example: enforcement on and advanced protection OFF write grayout true,
               // value "1", wips_enforcement "1" and wips_advanced_protection "0".
               if (wipsEnforcement != null && wipsEnforcement != WIPSConfigItem.OPERATION.OFF
                     || wipsAdvProtection != null && wipsAdvProtection != WIPSConfigItem.OPERATION.OFF) {
                  RestrictionPolicyMdmUtils utils = this.mdmUtils;
                  try {
                     Bundle restrictions = utils.getApplicationRestrictions("com.android.settings");
                     Bundle wipsBundle = new Bundle();
                     wipsBundle.putBoolean("grayout", true);
                     wipsBundle.putString("value", "1");
                     WIPSConfigItem.OPERATION off = WIPSConfigItem.OPERATION.OFF;
                     wipsBundle.putString("wips_enforcement", wipsEnforcement == off ? "0" : "1");
                     wipsBundle.putString("wips_advanced_protection", wipsAdvProtection == off ? "0" : "1");
                     restrictions.putBundle("MobileWIPS", wipsBundle);
                     utils.setApplicationRestrictions("com.android.settings", restrictions);
                     result = 0;
                  } catch (NoSuchMethodError e) {
                     KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
                     result = -3;
                  } catch (Throwable e) {
                     KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
                     result = -2;
                  }
               } else {
                  result = this.mdmUtils.clearMobileWips();
               }

               // The parent's outcome is copied to each sub-key that is set. A missing method maps
               // to unsupported 90000, and any other error maps to failure 22000.
               if (result == 0) {
                  this.reportSuccessWarning("doAdvancedRestrictionWIPS", 0, null, "****");
                  if (wipsEnforcement != null) {
                     this.reportSuccess("doAdvancedRestrictionWIPSEnforcement", null, enforcementValue);
                  }

                  if (wipsAdvProtection != null) {
                     this.reportSuccess("doAdvancedRestrictionWIPSAdvanceProtection", null, advProtectionValue);
                  }
                  break;
               }

               if (result == -3) {
                  KpuLog.infoFormatted("AdvRestrictionPolicyApplier", "applyWIPSConfig", "API not supported by current Knox sdk version");
                  this.reportUnsupportedWarning("doAdvancedRestrictionWIPS", 90000, null, "****");
                  if (wipsEnforcement != null) {
                     this.reportUnsupportedValue("doAdvancedRestrictionWIPSEnforcement", 90000, null, enforcementValue);
                  }

                  if (wipsAdvProtection != null) {
                     this.reportUnsupportedValue("doAdvancedRestrictionWIPSAdvanceProtection", 90000, null, advProtectionValue);
                  }
                  break;
               }

               this.reportFailureWarning("doAdvancedRestrictionWIPS", 22000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), "****");
               if (wipsEnforcement != null) {
                  this.reportFailureWithValue("doAdvancedRestrictionWIPSEnforcement", 22000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), enforcementValue);
               }

               if (wipsAdvProtection != null) {
                  this.reportFailureWithValue("doAdvancedRestrictionWIPSAdvanceProtection", 22000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), advProtectionValue);
               }
               break;
            }
            case REVOKE: {
               // The previous policy decides which sub-key reports are revoked, since the current
               // policy may no longer contain the WIPS item. The clear call's result is ignored,
               // and the revoke is always reported as success.
               WIPSConfigItem previousConfigItem = this.previousAdvancedPolicy.getWIPSConfigItem();
               WIPSConfigItem.OPERATION previousEnforcement;
               if (previousConfigItem == null) {
                  previousEnforcement = null;
               } else {
                  previousEnforcement = previousConfigItem.getWIPSEnforcement();
               }

               WIPSConfigItem.OPERATION previousAdvProtection;
               if (previousConfigItem == null) {
                  previousAdvProtection = null;
               } else {
                  previousAdvProtection = previousConfigItem.getWIPSAdvProtection();
               }

               if (EnterpriseDeviceManager.getAPILevel() < 31) {
                  KpuLog.infoFormatted("AdvRestrictionPolicyApplier", "applyWIPSConfig", "API not supported by current Knox sdk version");
               } else {
                  this.mdmUtils.clearMobileWips();
               }

               this.reportRevokeSuccessDefault("doAdvancedRestrictionWIPS");
               if (previousEnforcement != null) {
                  this.reportRevokeSuccess("doAdvancedRestrictionWIPSEnforcement", null);
               }

               if (previousAdvProtection != null) {
                  this.reportRevokeSuccess("doAdvancedRestrictionWIPSAdvanceProtection", null);
               }
               break;
            }
            default:
               break;
         }

         KPUConstants.OPERATION usbOperation = (KPUConstants.OPERATION)this.decisionMap.get("doRestrictionUsbConnectionType");
         KnoxUtils.logOperation("AdvRestrictionPolicyApplier", "setUsbConnectionType", usbOperation);
         switch (usbOperation) {
            case IDLE:
               this.refreshKeyReport("doRestrictionUsbConnectionType");
               break;
            case APPLY: {
               AdvancedRestrictionPolicy.USB_CONNECTION_TYPE usbConnectionType = this.advancedPolicy.getUsbConnectionType();
               // The enum ordinal is passed as the mode, so reordering USB_CONNECTION_TYPE changes
               // which mode is sent. A result of -43 gets the invalid-mode message with code
               // 31001, and other failures get code 23000.
               int result = RestrictionPolicyMdmUtils.applyUsbConnectionType(usbConnectionType.ordinal());
               if (result == 0) {
                  this.reportSuccess("doRestrictionUsbConnectionType", null, usbConnectionType.getInputValue());
                  break;
               }

               if (result == -3) {
                  KpuLog.infoFormatted("AdvRestrictionPolicyApplier", "setUsbConnectionType", "API not support by this device");
                  this.reportUnsupportedValue("doRestrictionUsbConnectionType", 90000, null, usbConnectionType.getInputValue());
                  break;
               }

               KpuLog.infoAndWrite("AdvRestrictionPolicyApplier", "setUsbConnectionType", "failed");
               String message;
               int code;
               if (result == -43) {
                  message = DeviceState.getContext().getResources().getString(R.string.error_invalid_mode_type);
                  code = 31001;
               } else {
                  message = (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result);
                  code = 23000;
               }

               this.reportFailureWithValue("doRestrictionUsbConnectionType", code, message, usbConnectionType.getInputValue());
               break;
            }
            case REVOKE: {
               // Revoke sends the DEFAULT constant's ordinal, and a missing API counts as success.
               int result = RestrictionPolicyMdmUtils.applyUsbConnectionType(AdvancedRestrictionPolicy.USB_CONNECTION_TYPE.DEFAULT.ordinal());
               if (result != 0 && result != -3) {
                  this.reportRevokeFailure("doRestrictionUsbConnectionType", 23000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                  break;
               }

               this.reportRevokeSuccess("doRestrictionUsbConnectionType", null);
               break;
            }
            default:
               break;
         }

         KPUConstants.OPERATION copyContactOperation = (KPUConstants.OPERATION)this.decisionMap.get("doAdvancedRestrictionsCopycontacttoSim");
         KnoxUtils.logOperation("AdvRestrictionPolicyApplier", "allowCopyContactToSim", copyContactOperation);
         switch (copyContactOperation) {
            case IDLE:
               this.refreshKeyReport("doAdvancedRestrictionsCopycontacttoSim");
               break;
            case APPLY: {
               boolean allowCopyContactToSim = this.advancedPolicy.getAllowCopyContactToSim();
               int result;
               // A false return and a thrown error both become -2. Unlike the other branches there
               // is no unsupported path, so a missing API shows up as failure 23000.
               try {
                  if (this.mdmUtils.phoneRestrictionPolicy.allowCopyContactToSim(allowCopyContactToSim)) {
                     result = 0;
                  } else {
                     result = -2;
                  }
               } catch (Throwable e) {
                  KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
                  result = -2;
               }

               if (result == 0) {
                  this.reportSuccess("doAdvancedRestrictionsCopycontacttoSim", null, allowCopyContactToSim);
                  break;
               }

               KpuLog.logInfo("AdvRestrictionPolicyApplier", "@allowCopyContactToSim - failed", true);
               this.reportFailureWithValue("doAdvancedRestrictionsCopycontacttoSim", 23000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowCopyContactToSim);
               break;
            }
            case REVOKE: {
               int result;
               try {
                  if (this.mdmUtils.phoneRestrictionPolicy.allowCopyContactToSim(true)) {
                     result = 0;
                  } else {
                     result = -2;
                  }
               } catch (Throwable e) {
                  KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
                  result = -2;
               }

               if (result == 0) {
                  this.reportRevokeSuccess("doAdvancedRestrictionsCopycontacttoSim", null);
                  break;
               }

               this.reportRevokeFailure("doAdvancedRestrictionsCopycontacttoSim", 23000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
               break;
            }
            default:
               break;
         }

         KpuLog.infoFormatted("AdvRestrictionPolicyApplier", "recoverPsimUIControl", "");
         // Below API level 38 on platform 6.1 or later, if the slot-1 control flag is still set,
         // physical SIM changes are blocked again after the steps above. The thread first sleeps
         // one second. An interrupt is only logged, and the block is still applied.
         if (!KnoxUtils.isApiLevelAtLeast(38) && !(KnoxMdmBase.getPlatformVersion() < 6.1F) && RestrictionPolicyMdmUtils.hasSimControlFlags(1)) {
            KpuLog.infoAndWrite("AdvRestrictionPolicyApplier", "recoverPsimUIControl", "reapply disallow psim change");

            try {
               Thread.sleep(1000L);
            } catch (InterruptedException e) {
               KpuLog.logError("AdvRestrictionPolicyApplier", e.toString());
               e.printStackTrace();
            }

            RestrictionPolicyMdmUtils.setAllowPsimChange(false);
         }

         KPUConstants.OPERATION sosCallOperation = (KPUConstants.OPERATION)this.decisionMap.get("doAdvancedRestrictionsSosCallWithSideKey");
         KnoxUtils.logOperation("AdvRestrictionPolicyApplier", "allowSosCall", sosCallOperation);
         switch (sosCallOperation) {
            case IDLE:
               this.refreshKeyReport("doAdvancedRestrictionsSosCallWithSideKey");
               break;
            case APPLY: {
               boolean allowSosCall = this.advancedPolicy.isAllowSosCall();
               int result = this.mdmUtils.setEmergencySosEnabled(allowSosCall);
               if (result == 0) {
                  this.reportSuccess("doAdvancedRestrictionsSosCallWithSideKey", null, allowSosCall);
                  break;
               }

               if (result == -3) {
                  KpuLog.infoFormatted("AdvRestrictionPolicyApplier", "allowSosCall", "API not support, knox version is low");
                  this.reportUnsupportedValue("doAdvancedRestrictionsSosCallWithSideKey", 90000, null, allowSosCall);
                  break;
               }

               KpuLog.infoAndWrite("AdvRestrictionPolicyApplier", "allowSosCall", "failed");
               this.reportFailureWithValue("doAdvancedRestrictionsSosCallWithSideKey", 23000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowSosCall);
               break;
            }
            case REVOKE: {
               int result = this.mdmUtils.setEmergencySosEnabled(true);
               if (result != 0 && result != -3) {
                  this.reportRevokeFailure("doAdvancedRestrictionsSosCallWithSideKey", 23000, (String)RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                  break;
               }

               this.reportRevokeSuccess("doAdvancedRestrictionsSosCallWithSideKey", null);
               break;
            }
            default:
               break;
         }

         KPUConstants.OPERATION psimOperation = (KPUConstants.OPERATION)this.decisionMap.get("doAdvancedRestrictionsPhysicalSimControl");
         KPUConstants.OPERATION esimOperation = (KPUConstants.OPERATION)this.decisionMap.get("doAdvancedRestrictionsEsimControl");
         KPUConstants.OPERATION plmnOperation = (KPUConstants.OPERATION)this.decisionMap.get("doAdvancedRestrictionsSimLockWithPlmn");
         KnoxUtils.logOperation("AdvRestrictionPolicyApplier", "applyMultiSimPolicy", psimOperation);
         KnoxUtils.logOperation("AdvRestrictionPolicyApplier", "applyMultiSimPolicy", esimOperation);
         KnoxUtils.logOperation("AdvRestrictionPolicyApplier", "applyMultiSimPolicy", plmnOperation);
         KPUConstants.OPERATION simSkip = KPUConstants.OPERATION.SKIP;
         if (psimOperation != simSkip || esimOperation != simSkip || plmnOperation != simSkip) {
            KPUConstants.OPERATION simIdle = KPUConstants.OPERATION.IDLE;
            if (psimOperation == simIdle && esimOperation == simIdle && plmnOperation == simIdle) {
               this.refreshKeyReport("doAdvancedRestrictionsPhysicalSimControl");
               this.refreshKeyReport("doAdvancedRestrictionsEsimControl");
               this.refreshKeyReport("doAdvancedRestrictionsSimLockWithPlmn");
            } else if (KnoxUtils.isApiLevelBelow(38)) {
               this.applyOperationWithValue(psimOperation, "doAdvancedRestrictionsPhysicalSimControl");
               this.applyOperationWithValue(esimOperation, "doAdvancedRestrictionsEsimControl");
               this.applyOperationWithValue(plmnOperation, "doAdvancedRestrictionsSimLockWithPlmn");
            } else {
               int psimCount;
               // The physical SIM count is parsed from the policy string, and unparsable text
               // gives 2. REVOKE and SKIP also use 2. Example: "1" gives 1, "x" gives 2. The eSIM
               // count follows the same rules.
               switch (psimOperation) {
                  case IDLE:
                  case APPLY:
                     try {
                        psimCount = Integer.parseInt(this.advancedPolicy.getSimManagementControlPSim());
                     } catch (NumberFormatException e) {
                        psimCount = 2;
                     }
                     break;
                  default:
                     psimCount = 2;
                     break;
               }

               int esimCount;
               switch (esimOperation) {
                  case IDLE:
                  case APPLY:
                     try {
                        esimCount = Integer.parseInt(this.advancedPolicy.getSimManagementControlESim());
                     } catch (Exception e) {
                        esimCount = 2;
                     }
                     break;
                  default:
                     esimCount = 2;
                     break;
               }

               // The PLMN list stays null unless the key is IDLE or APPLY. The policy string is
               // split into entries for the call.
               String[] plmnList = null;
               switch (plmnOperation) {
                  case IDLE:
                  case APPLY: {
                     ArrayList plmnEntries = KnoxUtils.splitToArrayList(this.advancedPolicy.getSimManagementSimLockWithPlmn());
                     plmnList = (String[])plmnEntries.toArray(new String[0]);
                     break;
                  }
                  default:
                     break;
               }

               boolean success = false;
               // Zero physical SIMs on a device without eSIM, with eSIM control not zero, makes no
               // call at all. success is still set true, so REVOKE keys report success and APPLY
               // keys go through the unsupported checks in applySimOperation.
               if (psimCount == 0 && !isEsimSupported() && esimCount != 0) {
                  success = true;
                  KpuLog.logInfo("AdvRestrictionPolicyApplier", "psim is 0, esim is not 0 and device does not support eSim", true);
               } else {
                  RestrictionPolicyMdmUtils utils = this.mdmUtils;
                  boolean psimDisabled = psimCount == 0;
                  boolean esimDisabled = esimCount == 0;
                  try {
                     // The grayout and the policy call share one try, so a failure in either
                     // leaves success false for all three keys.
                     utils.applyTelephonyGrayout(psimDisabled, esimDisabled);
                     utils.knoxRestrictionPolicy.setMultiSimPolicy(psimCount, esimCount, plmnList, null, null);
                     success = true;
                  } catch (Throwable e) {
                     KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
                  }
               }

               this.applySimOperation(psimOperation, "doAdvancedRestrictionsPhysicalSimControl", success);
               this.applySimOperation(esimOperation, "doAdvancedRestrictionsEsimControl", success);
               this.applySimOperation(plmnOperation, "doAdvancedRestrictionsSimLockWithPlmn", success);
            }
         }
      }

      // Saved once for both targets, after every branch has written its report.
      ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
   }

   /**
    * Clears the control flag for one slot, then reads SIM_CONTROL_ENABLE_KEY from device-protected
    * shared preferences. The SIM state receiver is switched off only when that stored value is 0
    * or missing. Example: a stored 2 keeps the receiver on, and a stored 0 turns it off.
    */
   public final void setSimEnabled(int simSlot) {
      RestrictionPolicyMdmUtils.setSimControlEnabled(simSlot, false);
      boolean simControlEnabled;
      if (DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("SimControlPreferences", Context.MODE_PRIVATE).getInt("SIM_CONTROL_ENABLE_KEY", 0) > 0) {
         simControlEnabled = true;
      } else {
         simControlEnabled = false;
      }

      if (!simControlEnabled) {
         RestrictionPolicyMdmUtils.enableSimStateChangedReceiver(false);
      }
   }

   /**
    * The block-all keys report the policy's boolean. The operation keys map the policy's operation
    * names through the target's entry and value arrays. Any other key gives null.
    */
   public final Object getBlockValue(String key) {
      Object value;
      if (!"doAdvancedRestrictionsAllGalaxyAi".equals(key) && !"poAdvancedRestrictionsAllGalaxyAi".equals(key)) {
         if ("doAdvancedRestrictionsGalaxyAiOperation".equals(key)) {
            value = KnoxUtils.mapEntriesToValues(this.resources.getStringArray(R.array.do_advanced_restrs_galaxy_ai_operation_entries), this.resources.getStringArray(R.array.do_advanced_restrs_galaxy_ai_operation_values), this.advancedPolicy.getBlockGalaxyAiOperations());
         } else if ("poAdvancedRestrictionsGalaxyAiOperation".equals(key)) {
            value = KnoxUtils.mapEntriesToValues(this.resources.getStringArray(R.array.po_advanced_restrs_galaxy_ai_operation_entries), this.resources.getStringArray(R.array.po_advanced_restrs_galaxy_ai_operation_values), this.advancedPolicy.getBlockGalaxyAiOperations());
         } else {
            value = null;
         }
      } else {
         value = this.advancedPolicy.getBlockAllGalaxyAiOperations();
      }

      return value;
   }

   /**
    * Maps the stored physical or eSIM count through the resource arrays to the report value that
    * applySimOperation compares with "0" and "2". The PLMN list is never shown and is masked as
    * "****". Other keys get an empty value.
    */
   public final String getSimControlValue(String key) {
      String value;
      if ("doAdvancedRestrictionsPhysicalSimControl".equals(key)) {
         value = KnoxUtils.lookupEntryValue(this.resources.getStringArray(R.array.do_advanced_restrs_sim_management_psim_control_entries), this.resources.getStringArray(R.array.do_advanced_restrs_sim_management_psim_control_values), this.advancedPolicy.getSimManagementControlPSim());
      } else if ("doAdvancedRestrictionsEsimControl".equals(key)) {
         value = KnoxUtils.lookupEntryValue(this.resources.getStringArray(R.array.do_advanced_restrs_sim_management_esim_control_entries), this.resources.getStringArray(R.array.do_advanced_restrs_sim_management_esim_control_values), this.advancedPolicy.getSimManagementControlESim());
      } else if ("doAdvancedRestrictionsSimLockWithPlmn".equals(key)) {
         value = "****";
      } else {
         value = "";
      }

      return value;
   }

   /**
    * Returns false only for a disable request when an enforced credential storage exists and the
    * CC state is not 4. Enabling always needs the call. A state that cannot be read becomes -2,
    * which does not equal 4. Example: disable, enforced storage, state -2 gives false, so the
    * caller skips setCCMode and reports success.
    */
   public final boolean isSetCCModeCallRequired(boolean enable) {
      boolean required = true;
      try {
         boolean enforcedStorage = hasEnforcedCredentialStorage();
         int ccModeState;
         try {
            ccModeState = this.mdmUtils.advancedRestrictionPolicy.getCCModeState();
         } catch (Throwable e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
            ccModeState = -2;
         }

         if (!enable && enforcedStorage && ccModeState != 4) {
            required = false;
         }
      } catch (Exception e) {
         KpuLog.logError("AdvRestrictionPolicyApplier", "Exception : isSetCCModeCallRequired : " + e.getMessage());
      }

      return required;
   }
}
