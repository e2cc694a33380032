/*
 * Calls the Knox RCPPolicy setting that allows or blocks moving files into the current user's
 * container, and turns any failure into a logged false result.
 */
package app.knox.rcp;

import android.os.UserHandle;

import com.samsung.android.knox.container.RCPPolicy;

import app.kpu.util.KpuLog;
import app.policy2.KnoxMdmBase;

/**
 * Provides wrappers around the Knox RCPPolicy API.
 */
public final class RcpPolicyMdmUtils extends KnoxMdmBase
{
    /**
     * Fetched once per instance through the knoxManager inherited from KnoxMdmBase, for the user
     * id of this process.
     */
    public final RCPPolicy rcpPolicy = knoxManager.getKnoxContainerManager(UserHandle.myUserId()).getRCPPolicy();

    
    public final boolean canMoveFilesToContainer(boolean isAllowed)
    {
        boolean result = false;
        
        // Any Throwable is logged with its trace and yields false, so callers cannot tell a
        // failure from a refused setting.
        try  {
            result = rcpPolicy.allowMoveFilesToContainer(isAllowed);

        } catch (Throwable ex) {
            KpuLog.errorWithTrace("RcpPolicyMDMUtils", ex.getMessage(), ex);
        }

        return result;
    }
}
