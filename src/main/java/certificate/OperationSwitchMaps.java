/*
 * Holds two lookup tables that turn enum ordinals into small switch case numbers. One covers
 * CertificateManagementPolicy.REVOKE_TYPE and the other KPUConstants.OPERATION; in each, constants
 * are numbered 1 to 3 and unlisted ones stay 0.
 */
package certificate;

import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateManagementPolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;

public abstract class OperationSwitchMaps {
    /**
     * Maps DISABLE to 1, ALL_APPLICATIONS to 2 and SELECTED_APPLICATIONS to 3, and is sized from
     * the enum's current values().
     */
    public static final int[] $SwitchMap$com$samsung$android$knox$kpu$agent$policy$model$certificate$CertificateManagementPolicy$REVOKE_TYPE = new int[CertificateManagementPolicy.REVOKE_TYPE.values().length];
    public static final int[] $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION;

    static {
        // A NoSuchFieldError is swallowed so an absent constant leaves its slot 0 without aborting
        // class initialization.
        try {
            $SwitchMap$com$samsung$android$knox$kpu$agent$policy$model$certificate$CertificateManagementPolicy$REVOKE_TYPE[CertificateManagementPolicy.REVOKE_TYPE.DISABLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$samsung$android$knox$kpu$agent$policy$model$certificate$CertificateManagementPolicy$REVOKE_TYPE[CertificateManagementPolicy.REVOKE_TYPE.ALL_APPLICATIONS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$samsung$android$knox$kpu$agent$policy$model$certificate$CertificateManagementPolicy$REVOKE_TYPE[CertificateManagementPolicy.REVOKE_TYPE.SELECTED_APPLICATIONS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        // Allocated inside the static block, after the first table is filled, and sized from
        // OPERATION's values(): IDLE is 1, APPLY 2, REVOKE 3.
        $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION = new int[KPUConstants.OPERATION.values().length];

        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION[KPUConstants.OPERATION.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION[KPUConstants.OPERATION.APPLY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION[KPUConstants.OPERATION.REVOKE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
