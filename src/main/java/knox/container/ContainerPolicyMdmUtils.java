/*
 * Wraps container configuration and profile policy calls so each call returns an int result code
 * instead of throwing. The policy handles are fetched once, when the object is built, through the
 * inherited knoxManager and deviceManager. Both operations catch any Throwable, log it, and turn
 * it into -2, which errorNames maps to ERROR_INTERNAL_ERROR. applyScreenCaptureRestriction can
 * also return -3, which has no entry in errorNames.
 */
package knox.container;

import android.os.Bundle;
import android.os.UserHandle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.RCPPolicy;
import com.samsung.android.knox.profile.ProfilePolicy;

import app.kpu.util.KpuLog;
import app.policy2.KnoxMdmBase;

import java.util.HashMap;

public final class ContainerPolicyMdmUtils extends KnoxMdmBase {
    public final ContainerConfigurationPolicy containerConfigurationPolicy = knoxManager.getKnoxContainerManager(UserHandle.myUserId()).getContainerConfigurationPolicy();
    public final RCPPolicy rcpPolicy = knoxManager.getKnoxContainerManager(UserHandle.myUserId()).getRCPPolicy();
    /**
     * Stays null below API level 36, and applyScreenCaptureRestriction then returns -3 without
     * touching any policy.
     */
    public final ProfilePolicy profilePolicy = EnterpriseDeviceManager.getAPILevel() >= 36 ? deviceManager.getProfilePolicy() : null;

    // Names of the result codes
    public static final HashMap<Integer, String> errorNames = new HashMap<>();

    static {
        errorNames.put(0, "ERROR_NONE");
        errorNames.put(-1, "ERROR_INVALID_KEY");
        errorNames.put(-2, "ERROR_INTERNAL_ERROR");
    }

    public final int setCustomResource(int resourceType, Bundle bundle){
        KpuLog.logInfo("ContainerConfigurationPolicyMDMUtils", "@setCustomResource", false);
        try {
            // The parameter is reused to hold the policy's own result code, so the input type is
            // returned only if the call itself echoes it back.
            resourceType = containerConfigurationPolicy.setCustomResource(resourceType, bundle);
        }catch (Throwable e){
            KpuLog.error("ContainerConfigurationPolicyMDMUtils", e.getMessage(), e);
            // Any failure, including a missing policy handle, becomes -2 rather than propagating
            // to the caller.
            resourceType = -2;
        }
        return  resourceType;
    }

    public final int applyScreenCaptureRestriction(boolean enabled){
        KpuLog.logInfo("ContainerConfigurationPolicyMDMUtils", "@setRestriction : " + enabled, false);
        ProfilePolicy profilePolicy = this.profilePolicy;
        int result = 0;
        if (profilePolicy != null) {
            boolean restriction = false;
            try {
                restriction = profilePolicy.setRestriction("restriction_property_screencapture_save_to_owner", enabled);
                // The read-back value is only logged and does not affect the returned code.
                boolean readBack = profilePolicy.getRestriction("restriction_property_screencapture_save_to_owner");
                KpuLog.logInfo("ContainerConfigurationPolicyMDMUtils", "@getRestriction : " + readBack, false);
            }catch (Throwable e){
                KpuLog.error("ContainerConfigurationPolicyMDMUtils", e.getMessage(), e);
            }
            // Only a true return from setRestriction gives 0. A false return or an exception
            // leaves restriction false and gives -2.
            result = restriction ? 0 : -2;
        } else {
            result = -3;
        }
        return  result;

    }

}
