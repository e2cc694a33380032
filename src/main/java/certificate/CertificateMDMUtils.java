/*
 * Wraps calls on the Knox CertificatePolicy so that each logs its call or its result and turns
 * caught exceptions into failure values instead of throwing. The boolean methods return false when
 * they catch an exception. The two revocation toggles return 0 on success and -2 otherwise. Both
 * policy objects are fetched once per instance from managers inherited from KnoxMdmBase.
 */
package certificate;

import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.keystore.PermissionApplicationPrivateKey;

import app.kpu.util.KpuLog;

import app.policy2.KnoxMdmBase;

public final class CertificateMDMUtils extends KnoxMdmBase {

    /**
     * Field initializers run after the KnoxMdmBase constructor, so knoxManager must already be set
     * by then or this throws at construction.
     */
    public final CertificatePolicy certificatePolicy = knoxManager.getCertificatePolicy();

    public final CertificateProvisioning certificateProvisioning = deviceManager.getCertificateProvisioning();

    /**
     * Catches only SecurityException and IllegalArgumentException; any other runtime exception
     * reaches the caller.
     */
    public final boolean addPermissionApplicationPrivateKey(PermissionApplicationPrivateKey permissionApplicationPrivateKey) {
        boolean added;
        try {
            KpuLog.logInfo("CertificateManagementPolicyMDMUtils", "@addPermissionApplicationPrivateKey", false);
            added = this.certificatePolicy.addPermissionApplicationPrivateKey(permissionApplicationPrivateKey);
            StringBuilder message = new StringBuilder("@addPermissionApplicationPrivateKey - result -> ");
            message.append(added);
            KpuLog.logInfo("CertificateManagementPolicyMDMUtils", message.toString(), false);
        } catch (SecurityException | IllegalArgumentException e) {
            StringBuilder message = new StringBuilder("@addPermissionApplicationPrivateKey - exception : ");
            message.append(e.getMessage());
            KpuLog.logError("CertificateManagementPolicyMDMUtils", message.toString());
            return false;
        }

        return added;
    }

    /**
     * Catches only SecurityException here, so an IllegalArgumentException would propagate, unlike
     * in the method above.
     */
    public final boolean allowUserRemoveCertificates(boolean allow) {
        try {
            StringBuilder message = new StringBuilder("@allowUserRemoveCertificates(");
            message.append(allow);
            message.append(")");
            KpuLog.logInfo("CertificateManagementPolicyMDMUtils", message.toString(), false);
            boolean allowed = this.certificatePolicy.allowUserRemoveCertificates(allow);
            StringBuilder resultMessage = new StringBuilder("@allowUserRemoveCertificates - result -> ");
            resultMessage.append(allowed);
            KpuLog.logInfo("CertificateManagementPolicyMDMUtils", resultMessage.toString(), false);
            return allowed;
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorMessage(e, new StringBuilder("@allowUserRemoveCertificates - exception : "),
                    "CertificateManagementPolicyMDMUtils");
            return false;
        }
    }

    /**
     * The result is only logged, so callers cannot learn whether the list was cleared.
     */
    public final void clearPermissionApplicationPrivateKey() {
        try {
            boolean cleared = this.certificatePolicy.clearPermissionApplicationPrivateKey();
            StringBuilder message = new StringBuilder("@clearPermissionApplicationPrivateKey - result -> ");
            message.append(cleared);
            KpuLog.logInfo("CertificateManagementPolicyMDMUtils", message.toString(), false);
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorMessage(e, new StringBuilder("@clearPermissionApplicationPrivateKey - exception : "),
                    "CertificateManagementPolicyMDMUtils");
        }

    }

    /**
     * A false result from the policy and a caught SecurityException both yield false.
     */
    public final boolean clearTrustedCaCertificateList() {
        boolean cleared;
        try {
            cleared = this.certificatePolicy.clearTrustedCaCertificateList();
            StringBuilder message = new StringBuilder("@clearTrustedCaCertificateList - result -> ");
            message.append(cleared);
            KpuLog.logInfo("CertificateManagementPolicyMDMUtils", message.toString(), false);
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorMessage(e, new StringBuilder("@clearTrustedCaCertificateList - exception : "),
                    "CertificateManagementPolicyMDMUtils");
            cleared = false;
        }

        return cleared;
    }

    /**
     * Returns 0 only when the policy reports true. A false result and any Throwable both fall
     * through to -2, so enableOcspCheck("a", true) yields -2 whether the policy declined or threw.
     */
    public final int enableOcspCheck(String alias, boolean enable) {
        try {
            if (this.certificatePolicy.enableOcspCheck(alias, enable)) {
                return 0;
            }
        } catch (Throwable e) {
            KpuLog.errorWithTrace("CertificateManagementPolicyMDMUtils", e.getMessage(), e);
        }

        return -2;
    }

    /**
     * Same result scheme as enableOcspCheck: 0 on true, -2 on false or any Throwable.
     */
    public final int enableRevocationCheck(String alias, boolean enable) {
        try {
            if (this.certificatePolicy.enableRevocationCheck(alias, enable)) {
                return 0;
            }
        } catch (Throwable e) {
            KpuLog.errorWithTrace("CertificateManagementPolicyMDMUtils", e.getMessage(), e);
        }

        return -2;
    }
}
