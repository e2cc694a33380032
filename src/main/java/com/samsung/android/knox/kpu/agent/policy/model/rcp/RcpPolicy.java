/*
 * Holds a policy made of an enabled flag, three allow flags for moving files and sharing the
 * clipboard, a data sync flag and a list of data sync profiles. Each flag is a nullable Boolean,
 * and its getter turns an unset value into a default: moving files from personal to work defaults
 * to true and every other flag to false. getAPIValue maps four string keys to the raw stored
 * values, without those defaults. maskFields hands masking on to each data sync profile. No equals
 * or hashCode is defined here, so the Object versions apply.
 */
package com.samsung.android.knox.kpu.agent.policy.model.rcp;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RcpPolicy implements IPolicyModel, Maskable {
   public static final String PO_RCP_DATA_SYNC_POLICY = "poRCPDataSyncPolicy";
   public static final String PO_RCP_IS_CONTROLLED = "poRCPIsControlled";
   public static final String PO_RCP_MOVE_FILES_PERSONAL_TO_WORK = "poRCPMoveFilesFromPersonalToWorkProfile";
   public static final String PO_RCP_MOVE_FILES_WORK_TO_PERSONAL = "poRCPMoveFilesFromWorkProfileToPersonal";
   public static final String PO_RCP_POLICY = "poRCPPolicy";
   public static final String PO_RCP_SHARE_CLIPBOARD_DATA_TO_OWNER = "poRCPShareClipboardToData";
   public static final String RCP_DATA_SYNC_ALLOW_CHANGE_SYNC_POLICY = "profileRCPAllowChangeSyncPolicy";
   public static final String RCP_DATA_SYNC_APPLICATIONS_BUNDLE = "profileRCPApplications";
   public static final String RCP_DATA_SYNC_APPLICATION_NAMES = "profileRCPApplicationNames";
   public static final String RCP_DATA_SYNC_CONFIGURATIONS_BUNDLE_ARR_KEY = "profileRCPDataSyncConfigurations";
   public static final String RCP_DATA_SYNC_CONFIGURATION_KEY = "profileRCPDataSyncConfiguration";
   public static final String RCP_DATA_SYNC_CUSTOM_APP_NAME = "profileRCPCustomAppName";
   public static final String RCP_DATA_SYNC_CUSTOM_PROPERTY_NAME = "profileRCPCustomPropertyName";
   public static final String RCP_DATA_SYNC_PROPERTY_BUNDLE = "profileRCPDataSyncProperty";
   public static final String RCP_DATA_SYNC_PROPERTY_NAME = "profileRCPDataSyncPropertyName";
   private Boolean mAllowMoveFilesFromPersonalToWork;
   private Boolean mAllowMoveFilesFromWorkToPersonal;
   private Boolean mAllowShareClipboardToDataOwner;
   private Boolean mDataSyncEnabled;
   private Boolean mIsEnabled;
   /**
    * Starts as an empty list, but setRcpProfiles can replace it with null, and maskFields checks
    * for that.
    */
   private List<RcpDataSyncProfile> mRcpProfiles = new ArrayList<>();

   /**
    * Keys are matched against literal text equal to the PO_RCP_ constants. PO_RCP_DATA_SYNC_POLICY
    * returns the live profile list, and the three flag keys return the stored Boolean, which may
    * be null. Any other key, including PO_RCP_IS_CONTROLLED and PO_RCP_POLICY, returns null, and a
    * null key throws NullPointerException.
    */
   public Object getAPIValue(final String key) {
      Object value = null;
      switch(key) {
      case "poRCPShareClipboardToData":
         value = this.mAllowShareClipboardToDataOwner;
         break;
      case "poRCPMoveFilesFromPersonalToWorkProfile":
         value = this.mAllowMoveFilesFromPersonalToWork;
         break;
      case "poRCPDataSyncPolicy":
         value = this.mRcpProfiles;
         break;
      case "poRCPMoveFilesFromWorkProfileToPersonal":
         value = this.mAllowMoveFilesFromWorkToPersonal;
         break;
      }

      return value;
   }

   /**
    * An unset value defaults to true, unlike the other getters below, which default to false.
    */
   public boolean getAllowMoveFilesFromPersonalToWork() {
      Boolean allow = this.mAllowMoveFilesFromPersonalToWork;
      boolean result;
      if(allow == null) {
         result = true;
      } else {
         result = allow.booleanValue();
      }

      return result;
   }

   public boolean getAllowMoveFilesFromWorkToPersonal() {
      Boolean allow = this.mAllowMoveFilesFromWorkToPersonal;
      boolean result;
      if(allow == null) {
         result = false;
      } else {
         result = allow.booleanValue();
      }

      return result;
   }

   public boolean getAllowShareClipboardToDataOwner() {
      Boolean allow = this.mAllowShareClipboardToDataOwner;
      boolean result;
      if(allow == null) {
         result = false;
      } else {
         result = allow.booleanValue();
      }

      return result;
   }

   public boolean getDataSyncEnabled() {
      Boolean enabled = this.mDataSyncEnabled;
      boolean result;
      if(enabled == null) {
         result = false;
      } else {
         result = enabled.booleanValue();
      }

      return result;
   }

   public List<RcpDataSyncProfile> getRcpProfiles() {
      return this.mRcpProfiles;
   }

   /**
    * Returns the raw flag, which is null when unset; isPolicyEnabled gives the defaulted value.
    */
   public Boolean isEnabled() {
      return this.mIsEnabled;
   }

   /**
    * A null flag counts as disabled.
    */
   public boolean isPolicyEnabled() {
      Boolean enabled = this.mIsEnabled;
      boolean result;
      if(enabled == null) {
         result = false;
      } else {
         result = enabled.booleanValue();
      }

      return result;
   }

   public void maskFields() {
      // A null list left by setRcpProfiles and an empty list both mean nothing is masked.
      if(this.mRcpProfiles != null && !this.mRcpProfiles.isEmpty()) {
         Iterator<RcpDataSyncProfile> iterator = this.mRcpProfiles.iterator();

         while(iterator.hasNext()) {
            iterator.next().maskFields();
         }

      }
   }

   public void setAllowMoveFilesFromPersonalToWork(Boolean allowMoveFilesFromPersonalToWork) {
      this.mAllowMoveFilesFromPersonalToWork = allowMoveFilesFromPersonalToWork;
   }

   public void setAllowMoveFilesFromWorkToPersonal(Boolean allowMoveFilesFromWorkToPersonal) {
      this.mAllowMoveFilesFromWorkToPersonal = allowMoveFilesFromWorkToPersonal;
   }

   public void setAllowShareClipboardToDataOwner(Boolean allowShareClipboardToDataOwner) {
      this.mAllowShareClipboardToDataOwner = allowShareClipboardToDataOwner;
   }

   public void setDataSyncEnabled(Boolean dataSyncEnabled) {
      this.mDataSyncEnabled = dataSyncEnabled;
   }

   public void setEnabled(Boolean isEnabled) {
      this.mIsEnabled = isEnabled;
   }

   /**
    * Stores the given list itself, so later changes the caller makes to it are seen here; null is
    * accepted.
    */
   public void setRcpProfiles(List<RcpDataSyncProfile> rcpProfiles) {
      this.mRcpProfiles = rcpProfiles;
   }
}
