/*
 * Applies one group of Knox restriction settings and records a result for each key in the category
 * report. The constructor stores the operations map, policy values, helper and report in inherited
 * fields, which apply() reads. apply() branches on category and, key by key, reads APPLY, REVOKE
 * or SKIP, calls the matching Knox setter or helper, and records success, failure, revocation or
 * skip. Most keys turn a true return into 0 and a false return or any Throwable into -2. The
 * connection and USB/SD groups act only for a device owner; the common group picks do- or
 * po-prefixed keys by that check.
 */
package app.policy.applier;

import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.RestrictionPolicy;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import kpu.task.PolicyApplier;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Final applier that holds no state of its own apart from category. Everything apply() reads,
 * including operations, the policy values, the helper and the report, lives in fields inherited
 * from PolicyApplier and is filled in by the constructor. One instance handles one group of keys
 * and writes its results into the shared categoryReport, so the object is used only for its side
 * effects.
 */
public final class RestrictionCategoryApplier extends PolicyApplier {

    // 0: common restrictions, 1: connection restrictions, anything else: USB and SD card restrictions
    public final int category;

    /**
     * Builds an applier for one restriction category. The operations map gives, per report key,
     * whether to APPLY, REVOKE or SKIP that key.
     */
    public RestrictionCategoryApplier(
            HashMap<String, KPUConstants.OPERATION> operations,
            KPUConstants.KPU_STATUS status,
            CategoryReport categoryReport,
            KPUConstants.POLICY_TARGET_MODE targetMode,
            RestrictionPolicyMdmUtils mdmUtils,
            RestrictionPolicy restrictionPolicy,
            int category
    ) {
        super(10);
        // The fields assigned here are inherited and not declared in this class. The casts to
        // RestrictionPolicyMdmUtils and RestrictionPolicy inside apply() rely on the constructor
        // storing objects of exactly these parameter types.
        this.category = category;
        this.operations = operations;
        this.status = status;
        this.categoryReport = categoryReport;
        this.targetMode = targetMode;
        this.mdmUtils = mdmUtils;
        this.restrictionPolicy = restrictionPolicy;
        // The same name is set whatever the category, so all three groups carry the name
        // GENERAL_RESTRICTION_CATEGORY.
        this.name = "GENERAL_RESTRICTION_CATEGORY";
        // The same four permissions are added for every category, so even the common group lists
        // the Bluetooth, Wi-Fi and hardware-control permissions. This class only fills the
        // inherited list and never reads it back.
        this.permissions.add("com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT");
        this.permissions.add("com.samsung.android.knox.permission.KNOX_BLUETOOTH");
        this.permissions.add("com.samsung.android.knox.permission.KNOX_WIFI");
        this.permissions.add("com.samsung.android.knox.permission.KNOX_HW_CONTROL");
    }

    /**
     * Reports whether the device declares the UWB hardware feature, by asking the application
     * context's PackageManager for that feature name. Any exception, such as a failure to obtain
     * the context or the package manager, is logged and the method returns false, so callers treat
     * an unknown device as one without UWB. The UWB APPLY and REVOKE paths in apply() are the only
     * callers shown here.
     */
    public static boolean isUwbSupported() {
        boolean ret = false;
        try {
            PackageManager packageManager = DeviceState.getContext().getPackageManager();
            if (packageManager.hasSystemFeature("samsung.hardware.uwb")) {
                ret = true;
            }
        } catch (Exception e) {
            KpuLog.logError("ConnectionRestrictionPolicyApplier", e.getMessage());
        }
        return ret;
    }

    @Override
    public final void apply() {
        // Java matches a case by its value, not by where it sits, so category 0 reaches case 0
        // even though it is written after default. default runs only for values other than 0 and
        // 1. Branches 1 and default end with return; case 0 is last and simply ends the method.
        switch (category) {
            case 1:
                KpuLog.logInfo("ConnectionRestrictionPolicyApplier", "@apply", false);
                // If the caller is not the device owner, the connection branch does nothing
                // further and records no result for any of its keys.
                if (isDeviceOwner()) {
                    // Every key read from operations must be present. A switch on a null enum
                    // value throws NullPointerException, and that exception would leave apply()
                    // before any later key is processed.
                    KPUConstants.OPERATION operation = operations.get("doRestrictionWifi");
                    KnoxUtils.logOperation("ConnectionRestrictionPolicyApplier", "allowWifi", operation);
                    RestrictionPolicyMdmUtils restrictionPolicyMdmUtils;
                    // This switch has no default, so an operation other than APPLY, REVOKE or SKIP
                    // leaves the key with no recorded result. The same shape repeats for most keys
                    // below: APPLY sends the policy value, REVOKE sends the allowing value, and
                    // SKIP only marks the key.
                    switch (operation) {
                        case APPLY:
                            boolean allowWifi = ((RestrictionPolicy) restrictionPolicy).isAllowWifi();
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            int result;
                            try {
                                // A true return from the Knox call becomes 0 and false becomes -2.
                                // Catching Throwable means any exception or error from the call,
                                // and not only the declared ones, turns into the same -2 result.
                                result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowWiFi(allowWifi) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                result = -2;
                            }
                            if (result == 0) {
                                recordSuccess("doRestrictionWifi", null, allowWifi);
                            } else {
                                KpuLog.logInfoAndWrite("ConnectionRestrictionPolicyApplier", "allowWifi", "failed");
                                // In this block the failure branch is reached only with -2, so
                                // ERROR_MESSAGES is always looked up with -2 here. The failure is
                                // recorded under code 23000 together with the value that was
                                // requested.
                                recordFailure("doRestrictionWifi", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowWifi);
                            }
                            break;
                        case REVOKE:
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            try {
                                // Revoking does not use the policy value. It passes true, the
                                // allowing value, so Wi-Fi is opened up again whatever the policy
                                // had set.
                                result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowWiFi(true) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                result = -2;
                            }
                            androidx.activity.b_2.g("Revoke status -> ", result, "ConnectionRestrictionPolicyApplier", true);
                            if (result == 0) {
                                recordRevoked("doRestrictionWifi", null);
                            } else {
                                recordRevokeFailure("doRestrictionWifi", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                            }
                            break;
                        case SKIP:
                            // As the last case in the switch, SKIP needs no break. skipRestriction
                            // only marks the key, and no Knox call is made.
                            skipRestriction("doRestrictionWifi");
                    }
                    // The operation variable is reused for the next key. Each key's calls are
                    // wrapped in their own try blocks, so a failure on Wi-Fi does not stop Wi-Fi
                    // Direct or any later key from being processed.
                    operation = operations.get("doRestrictionWifiDirect");
                    KnoxUtils.logOperation("ConnectionRestrictionPolicyApplier", "allowWifiDirect", operation);
                    switch (operation) {
                        case APPLY:
                            boolean allowWifiDirect = ((RestrictionPolicy) restrictionPolicy).isAllowWifiDirect();
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            int result;
                            try {
                                result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowWifiDirect(allowWifiDirect) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                result = -2;
                            }
                            if (result == 0) {
                                recordSuccess("doRestrictionWifiDirect", null, allowWifiDirect);
                            } else {
                                recordFailure("doRestrictionWifiDirect", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowWifiDirect);
                            }

                            break;
                        case REVOKE:
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            try {
                                result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowWifiDirect(true) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                result = -2;
                            }
                            androidx.activity.b_2.g("Revoke status -> ", result, "ConnectionRestrictionPolicyApplier", true);
                            if (result == 0) {
                                recordRevoked("doRestrictionWifiDirect", null);
                            } else {
                                recordRevokeFailure("doRestrictionWifiDirect", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                            }
                            break;
                        case SKIP:
                            skipRestriction("doRestrictionWifiDirect");
                    }

                    // Cellular data goes through setCellularData. For REVOKE, as with the other
                    // keys, true is passed to allow it again.
                    operation = operations.get("doRestrictionCellular");
                    KnoxUtils.logOperation("ConnectionRestrictionPolicyApplier", "setCellularData", operation);
                    switch (operation) {
                        case APPLY:
                            boolean allowCellular = ((RestrictionPolicy) restrictionPolicy).isAllowCellular();
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            int result;
                            try {
                                result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setCellularData(allowCellular) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                result = -2;
                            }
                            if (result == 0) {
                                recordSuccess("doRestrictionCellular", null, allowCellular);
                            } else {
                                KpuLog.logInfoAndWrite("ConnectionRestrictionPolicyApplier", "setCellularData", "failed");
                                recordFailure("doRestrictionCellular", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowCellular);
                            }
                            break;
                        case REVOKE:
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            try {
                                result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setCellularData(true) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                result = -2;
                            }
                            androidx.activity.b_2.g("Revoke status -> ", result, "ConnectionRestrictionPolicyApplier", true);
                            if (result == 0) {
                                recordRevoked("doRestrictionCellular", null);
                            } else {
                                recordRevokeFailure("doRestrictionCellular", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                            }
                            break;
                        case SKIP:
                            skipRestriction("doRestrictionCellular");
                    }

                    // The tethering master key is handled in two ways. It gets its own per-key
                    // record, and its outcome also feeds the summary key doRestrictionTethering
                    // that is reported after the Wi-Fi, Bluetooth and USB tethering sub-keys.
                    operation = operations.get("doRestrictionTetheringAllow");
                    KnoxUtils.logOperation("ConnectionRestrictionPolicyApplier", "setTethering", operation);
                    // Declared outside the switch because its value is read after the switch.
                    // Java's definite-assignment rule requires every path to assign it, which is
                    // what the default branch does.
                    int tetheringResult;
                    switch (operation) {
                        case APPLY:
                            boolean allowTethering = ((RestrictionPolicy) restrictionPolicy).isAllowTethering();
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            try {
                                tetheringResult = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setTethering(allowTethering) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                tetheringResult = -2;
                            }
                            if (tetheringResult == 0) {
                                recordSuccess("doRestrictionTetheringAllow", null, allowTethering);
                            } else {
                                KpuLog.logInfoAndWrite("ConnectionRestrictionPolicyApplier", "setTethering", "failed");
                                recordFailure("doRestrictionTetheringAllow", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(tetheringResult), allowTethering);
                            }
                            break;
                        case REVOKE:
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            try {
                                tetheringResult = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setTethering(true) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                tetheringResult = -2;
                            }
                            androidx.activity.b_2.g("Revoke status -> ", tetheringResult, "ConnectionRestrictionPolicyApplier", true);
                            if (tetheringResult == 0) {
                                recordRevoked("doRestrictionTetheringAllow", null);
                            } else {
                                recordRevokeFailure("doRestrictionTetheringAllow", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(tetheringResult));
                            }
                            break;
                        case SKIP:
                            skipRestriction("doRestrictionTetheringAllow");
                            // falls through: a skipped key counts as no failure
                        default:
                            // Any operation other than APPLY or REVOKE leaves the result at 0.
                            // Such a key never marks the tethering summary as failed.
                            tetheringResult = 0;
                            break;
                    }

                    // the overall tethering key fails if any of its parts failed
                    String note = "";
                    // Tracks whether the master key and the sub-keys that were attempted all
                    // succeeded. It decides whether the summary key is reported as a success or a
                    // failure.
                    boolean allSucceeded;
                    if (tetheringResult != 0) {
                        // Reads back the message the report now holds for this key and appends it
                        // to the note, with no separator. For example, if the master key and the
                        // USB sub-key both fail, the note is the master message followed directly
                        // by the USB message.
                        note = note + this.categoryReport.getKeyReport("doRestrictionTetheringAllow").getMessage();
                        allSucceeded = false;
                    } else {
                        allSucceeded = true;
                    }

                    restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                    boolean isAllowTethering;
                    try {
                        // Asks for the current tethering state after the master key has been
                        // handled, so the answer reflects that call. If the query throws, the
                        // state is taken as enabled, so the sub-keys are still attempted rather
                        // than silently left out.
                        isAllowTethering = restrictionPolicyMdmUtils.knoxRestrictionPolicy.isTetheringEnabled();
                    } catch (Throwable e) {
                        KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                        isAllowTethering = true;
                    }
                    // When APPLY has just turned tethering off successfully, this is false, and
                    // none of the three sub-keys is applied, revoked, skipped or recorded.
                    if (isAllowTethering) {
                        operation = operations.get("doRestrictionTetheringAllowWifi");
                        KnoxUtils.logOperation("ConnectionRestrictionPolicyApplier", "setWifiTethering", operation);
                        int wifiTetheringResult;
                        // Has the same shape as the master key's switch. SKIP falls through to
                        // default, which sets the result to 0, so a skipped sub-key never marks
                        // the summary as failed.
                        switch (operation) {
                            case APPLY:
                                boolean allowWifiTethering = ((RestrictionPolicy) restrictionPolicy).isAllowWifiTethering();
                                restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                                try {
                                    // The requested Wi-Fi tethering value is sent only when
                                    // tethering as a whole is enabled, because this whole block is
                                    // guarded by the isAllowTethering check above.
                                    wifiTetheringResult = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setWifiTethering(allowWifiTethering) ? 0 : -2;
                                } catch (Throwable e) {
                                    KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                    wifiTetheringResult = -2;
                                }
                                if (wifiTetheringResult == 0) {
                                    recordSuccess("doRestrictionTetheringAllowWifi", null, allowWifiTethering);
                                } else {
                                    KpuLog.logInfoAndWrite("ConnectionRestrictionPolicyApplier", "setWifiTethering", "failed");
                                    recordFailure("doRestrictionTetheringAllowWifi", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(wifiTetheringResult), allowWifiTethering);
                                }
                                break;
                            case REVOKE:
                                restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                                try {
                                    wifiTetheringResult = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setWifiTethering(true) ? 0 : -2;
                                } catch (Throwable e) {
                                    KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                    wifiTetheringResult = -2;
                                }
                                androidx.activity.b_2.g("Revoke status -> ", wifiTetheringResult, "ConnectionRestrictionPolicyApplier", true);
                                if (wifiTetheringResult == 0) {
                                    recordRevoked("doRestrictionTetheringAllowWifi", null);
                                } else {
                                    recordRevokeFailure("doRestrictionTetheringAllowWifi", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(wifiTetheringResult));
                                }
                                break;
                            case SKIP:
                                skipRestriction("doRestrictionTetheringAllowWifi");
                            default:
                                wifiTetheringResult = 0;
                                break;
                        }

                        // A failed Wi-Fi tethering call, whether APPLY or REVOKE, adds that key's
                        // report message to the note and fails the summary. The Bluetooth and USB
                        // sub-keys below are still processed afterwards.
                        if (wifiTetheringResult != 0) {
                            note = note + this.categoryReport.getKeyReport("doRestrictionTetheringAllowWifi").getMessage();
                            allSucceeded = false;
                        }

                        // The Bluetooth tethering sub-key works in the same way as the Wi-Fi
                        // sub-key, using setBluetoothTethering and reading its value from
                        // isAllowBluetoothTethering.
                        operation = operations.get("doRestrictionTetheringAllowBt");
                        KnoxUtils.logOperation("ConnectionRestrictionPolicyApplier", "setBluetoothTethering", operation);
                        int bluetoothTetheringResult;
                        switch (operation) {
                            case APPLY:
                                boolean allowBluetoothTethering = ((RestrictionPolicy) restrictionPolicy).isAllowBluetoothTethering();
                                restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                                try {
                                    bluetoothTetheringResult = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setBluetoothTethering(allowBluetoothTethering) ? 0 : -2;
                                } catch (Throwable e) {
                                    KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                    bluetoothTetheringResult = -2;
                                }
                                if (bluetoothTetheringResult == 0) {
                                    recordSuccess("doRestrictionTetheringAllowBt", null, allowBluetoothTethering);
                                } else {
                                    KpuLog.logInfoAndWrite("ConnectionRestrictionPolicyApplier", "setBluetoothTethering", "failed");
                                    recordFailure("doRestrictionTetheringAllowBt", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(bluetoothTetheringResult), allowBluetoothTethering);
                                }
                                break;
                            case REVOKE:
                                restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                                try {
                                    bluetoothTetheringResult = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setBluetoothTethering(true) ? 0 : -2;
                                } catch (Throwable e) {
                                    KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                    bluetoothTetheringResult = -2;
                                }
                                androidx.activity.b_2.g("Revoke status -> ", bluetoothTetheringResult, "ConnectionRestrictionPolicyApplier", true);
                                if (bluetoothTetheringResult == 0) {
                                    recordRevoked("doRestrictionTetheringAllowBt", null);
                                } else {
                                    recordRevokeFailure("doRestrictionTetheringAllowBt", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(bluetoothTetheringResult));
                                }
                                break;
                            case SKIP:
                                skipRestriction("doRestrictionTetheringAllowBt");
                            default:
                                bluetoothTetheringResult = 0;
                                break;
                        }

                        // A Bluetooth failure adds its report message after any message already in
                        // the note. The note therefore lists failures in the order master, Wi-Fi,
                        // Bluetooth, USB.
                        if (bluetoothTetheringResult != 0) {
                            note = note + this.categoryReport.getKeyReport("doRestrictionTetheringAllowBt").getMessage();
                            allSucceeded = false;
                        }

                        // The USB tethering sub-key is the last one inside the enabled-tethering
                        // block, and it follows the same pattern as the two before it.
                        operation = operations.get("doRestrictionTetheringAllowUsb");
                        KnoxUtils.logOperation("ConnectionRestrictionPolicyApplier", "setUsbTethering", operation);
                        int usbTetheringResult;
                        switch (operation) {
                            case APPLY:
                                boolean allowUsbTethering = ((RestrictionPolicy) restrictionPolicy).isAllowUsbTethering();
                                restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                                try {
                                    usbTetheringResult = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setUsbTethering(allowUsbTethering) ? 0 : -2;
                                } catch (Throwable e) {
                                    KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                    usbTetheringResult = -2;
                                }
                                if (usbTetheringResult == 0) {
                                    recordSuccess("doRestrictionTetheringAllowUsb", null, allowUsbTethering);
                                } else {
                                    KpuLog.logInfoAndWrite("ConnectionRestrictionPolicyApplier", "setUsbTethering", "failed");
                                    recordFailure("doRestrictionTetheringAllowUsb", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(usbTetheringResult), allowUsbTethering);
                                }
                                break;
                            case REVOKE:
                                restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                                try {
                                    usbTetheringResult = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setUsbTethering(true) ? 0 : -2;
                                } catch (Throwable e) {
                                    KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                    usbTetheringResult = -2;
                                }
                                androidx.activity.b_2.g("Revoke status -> ", usbTetheringResult, "ConnectionRestrictionPolicyApplier", true);
                                if (usbTetheringResult == 0) {
                                    recordRevoked("doRestrictionTetheringAllowUsb", null);
                                } else {
                                    recordRevokeFailure("doRestrictionTetheringAllowUsb", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(usbTetheringResult));
                                }
                                break;
                            case SKIP:
                                skipRestriction("doRestrictionTetheringAllowUsb");
                            default:
                                usbTetheringResult = 0;
                                break;
                        }

                        if (usbTetheringResult != 0) {
                            note = note + this.categoryReport.getKeyReport("doRestrictionTetheringAllowUsb").getMessage();
                            allSucceeded = false;
                        }
                    } else {
                        // On this path the summary depends only on the master key. For example, if
                        // the master APPLY succeeded in disabling tethering, the summary is
                        // reported as a success with no sub-key entries.
                        KpuLog.logInfo("ConnectionRestrictionPolicyApplier", "allowTethering is false. SKIP to apply tethering related apis", true);
                    }

                    // The summary key is written with reportSuccess or reportFailure, not with the
                    // record methods used for single keys. If every tethering operation was SKIP,
                    // allSucceeded stays true and the summary is still reported as a success.
                    if (allSucceeded) {
                        reportSuccess("doRestrictionTethering", 0, null, null);
                    } else {
                        // The summary failure uses code 23000 and the combined note as its
                        // message. For example, if the master key succeeds but the Bluetooth
                        // sub-key fails, the note is just the Bluetooth message.
                        reportFailure("doRestrictionTethering", 23000, note, null);
                    }

                    // VPN goes through allowVpn. vpnResult is declared at this level and is reused
                    // as the scratch result for the Android Beam and UWB keys that follow.
                    operation = operations.get("doRestrictionVPN");
                    KnoxUtils.logOperation("ConnectionRestrictionPolicyApplier", "allowVpn", operation);
                    int vpnResult;
                    switch (operation) {
                        case APPLY:
                            boolean allowVpn = ((RestrictionPolicy) restrictionPolicy).isAllowVPN();
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            try {
                                vpnResult = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowVpn(allowVpn) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                vpnResult = -2;
                            }
                            if (vpnResult == 0) {
                                recordSuccess("doRestrictionVPN", null, allowVpn);
                            } else {
                                KpuLog.logInfoAndWrite("ConnectionRestrictionPolicyApplier", "allowVpn", "failed");
                                recordFailure("doRestrictionVPN", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(vpnResult), allowVpn);
                            }
                            break;
                        case REVOKE:
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            try {
                                vpnResult = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowVpn(true) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                vpnResult = -2;
                            }
                            androidx.activity.b_2.g("Revoke status -> ", vpnResult, "ConnectionRestrictionPolicyApplier", true);
                            if (vpnResult == 0) {
                                recordRevoked("doRestrictionVPN", null);
                            } else {
                                recordRevokeFailure("doRestrictionVPN", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(vpnResult));
                            }
                            break;
                        case SKIP:
                            skipRestriction("doRestrictionVPN");
                    }

                    // The Android Beam key gets a Knox API level check before any call is made.
                    // The resources and title lookups just below discard their results.
                    operation = operations.get("doRestrictionAndroidBeam");
                    DeviceState.getContext().getResources();
                    ReportManager.getInstance().getTitleForApiKey("doRestrictionAndroidBeam");
                    KnoxUtils.logOperation("ConnectionRestrictionPolicyApplier", "allowAndroidBeam", operation);
                    switch (operation) {
                        case APPLY:
                            boolean allowAndroidBeam = ((RestrictionPolicy) restrictionPolicy).isAllowAndroidBeam();
                            // From Knox API level 35 upward, APPLY does not call allowAndroidBeam.
                            // It records the key as not supported with code 90000, along with the
                            // value that was requested.
                            if (EnterpriseDeviceManager.getAPILevel() >= 35) {
                                KpuLog.logInfoFormatted("ConnectionRestrictionPolicyApplier", "allowAndroidBeam", "API not supported by current Knox sdk version");
                                recordNotSupported("doRestrictionAndroidBeam", 90000, null, allowAndroidBeam);
                            } else {
                                restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                                try {
                                    vpnResult = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowAndroidBeam(allowAndroidBeam) ? 0 : -2;
                                } catch (Throwable e) {
                                    KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                    vpnResult = -2;
                                }
                                if (vpnResult == 0) {
                                    recordSuccess("doRestrictionAndroidBeam", null, allowAndroidBeam);
                                } else {
                                    recordFailure("doRestrictionAndroidBeam", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(vpnResult), allowAndroidBeam);
                                }
                            }

                            break;
                        case REVOKE:
                            // At level 35 or above, REVOKE only logs. It then falls through to
                            // recordRevoked below, so an unsupported device reports the key as
                            // revoked rather than as failed.
                            if (EnterpriseDeviceManager.getAPILevel() >= 35) {
                                KpuLog.logInfoFormatted("ConnectionRestrictionPolicyApplier", "allowAndroidBeam", "API not supported by current Knox sdk version");
                            } else {
                                restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                                try {
                                    vpnResult = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowAndroidBeam(true) ? 0 : -2;
                                } catch (Throwable e) {
                                    KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                    vpnResult = -2;
                                }
                                androidx.activity.b_2.g("Revoke status -> ", vpnResult, "ConnectionRestrictionPolicyApplier", true);
                                // The break on failure skips the shared recordRevoked line. A
                                // successful call leaves the if block and reaches recordRevoked.
                                if (vpnResult != 0) {
                                    recordRevokeFailure(
                                            "doRestrictionAndroidBeam",
                                            23000,
                                            (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(vpnResult)
                                    );
                                    break;
                                }
                            }

                            recordRevoked("doRestrictionAndroidBeam", null);
                            break;
                        case SKIP:
                            skipRestriction("doRestrictionAndroidBeam");
                    }

                    operation = operations.get("doRestrictionUWB");
                    // The resources obtained here are used only when UWB is not supported by the
                    // device, to load the localized message recorded with code 90010.
                    Resources resources = DeviceState.getContext().getResources();
                    ReportManager.getInstance().getTitleForApiKey("doRestrictionUWB");
                    KnoxUtils.logOperation("ConnectionRestrictionPolicyApplier", "allowUWB", operation);
                    switch (operation) {
                        case APPLY:
                            boolean allowUWB = ((RestrictionPolicy) restrictionPolicy).isAllowUwb();
                            // The UWB API is used only for Knox API levels 33 to 36 inclusive. For
                            // example, level 32 or 37 goes to the else branch and is recorded as
                            // not supported with code 90000.
                            if (EnterpriseDeviceManager.getAPILevel() >= 33 && EnterpriseDeviceManager.getAPILevel() <= 36) {
                                // Within the supported levels, the device must also report the UWB
                                // hardware feature. Without it, the key is recorded as not
                                // supported with code 90010 and the device_not_support_uwb string.
                                if (isUwbSupported()) {
                                    restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                                    try {
                                        vpnResult = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowUWB(allowUWB) ? 0 : -2;
                                    } catch (Throwable e) {
                                        KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                        vpnResult = -2;
                                    }
                                    if (vpnResult == 0) {
                                        recordSuccess("doRestrictionUWB", null, allowUWB);
                                    } else {
                                        KpuLog.logInfoFormatted("ConnectionRestrictionPolicyApplier", "allowUWB", "failed");
                                        recordFailure("doRestrictionUWB", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(vpnResult), allowUWB);
                                    }

                                } else {
                                    KpuLog.logInfoAndWrite("ConnectionRestrictionPolicyApplier", "allowUWB", "API not supported by current device");
                                    recordNotSupported("doRestrictionUWB", 90010, resources.getString(R.string.device_not_support_uwb), allowUWB);
                                }
                            } else {
                                KpuLog.logInfoFormatted("ConnectionRestrictionPolicyApplier", "allowUWB", "API not supported by current Knox sdk version");
                                recordNotSupported("doRestrictionUWB", 90000, null, allowUWB);
                            }
                            break;
                        case REVOKE:
                            // REVOKE uses the same level and feature checks as APPLY. Both
                            // unsupported paths only log and then reach recordRevoked, so they
                            // report the key as revoked.
                            if (EnterpriseDeviceManager.getAPILevel() >= 33 && EnterpriseDeviceManager.getAPILevel() <= 36) {
                                if (isUwbSupported()) {
                                    restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                                    try {
                                        vpnResult = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowUWB(true) ? 0 : -2;
                                    } catch (Throwable e) {
                                        KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                        vpnResult = -2;
                                    }
                                    // Only a failed allowUWB(true) call skips recordRevoked, by
                                    // breaking out after recording the revoke failure. A
                                    // successful call falls through to recordRevoked.
                                    if (vpnResult != 0) {
                                        recordRevokeFailure(
                                                "doRestrictionUWB",
                                                23000,
                                                (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(vpnResult)
                                        );
                                        break;
                                    }
                                } else {
                                    KpuLog.logInfoFormatted("ConnectionRestrictionPolicyApplier", "allowUWB", "API not supported by current device");
                                }
                            } else {
                                KpuLog.logInfoFormatted("ConnectionRestrictionPolicyApplier", "allowUWB", "API not supported by current Knox sdk version");
                            }

                            recordRevoked("doRestrictionUWB", null);
                            break;
                        case SKIP:
                            skipRestriction("doRestrictionUWB");
                    }
                }
                // Ends apply() for the connection group, so none of the other branches run after
                // it.
                return;
            // Handles every category other than 0 and 1, meaning USB and SD card restrictions.
            // Like the connection group, it acts only when the caller is the device owner.
            default:
                KpuLog.logInfo("UsbAndSdCardRestrictionPolicyApplier", "@apply", false);
                if (isDeviceOwner()) {
                    KPUConstants.OPERATION operation = operations.get("doRestrictionUsbMediaPlayer");
                    KnoxUtils.logOperation("UsbAndSdCardRestrictionPolicyApplier", "setUsbMediaPlayerAvailability", operation);
                    RestrictionPolicyMdmUtils restrictionPolicyMdmUtils;
                    // The USB media player key follows the common pattern. REVOKE sends true to
                    // make the player available again.
                    switch (operation) {
                        case APPLY:
                            boolean allowUsbMediaPlayer = ((RestrictionPolicy) restrictionPolicy).isAllowUsbMediaPlayer();
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            int result;
                            try {
                                result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setUsbMediaPlayerAvailability(allowUsbMediaPlayer) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                result = -2;
                            }
                            if (result == 0) {
                                recordSuccess("doRestrictionUsbMediaPlayer", null, allowUsbMediaPlayer);
                            } else {
                                KpuLog.logInfoAndWrite("UsbAndSdCardRestrictionPolicyApplier", "setUsbMediaPlayerAvailability", "failed");
                                recordFailure("doRestrictionUsbMediaPlayer", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowUsbMediaPlayer);
                            }
                            break;
                        case REVOKE:
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            try {
                                result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setUsbMediaPlayerAvailability(true) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                result = -2;
                            }
                            if (result == 0) {
                                recordRevoked("doRestrictionUsbMediaPlayer", null);
                            } else {
                                recordRevokeFailure("doRestrictionUsbMediaPlayer", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                            }
                            break;
                        case SKIP:
                            skipRestriction("doRestrictionUsbMediaPlayer");
                    }

                    // The USB host storage key uses allowUsbHostStorage. For REVOKE, true is
                    // passed so host storage is allowed again.
                    operation = operations.get("doRestrictionUsbHostStorage");
                    KnoxUtils.logOperation("UsbAndSdCardRestrictionPolicyApplier", "allowUsbHostStorage", operation);
                    switch (operation) {
                        case APPLY:
                            boolean allowUsbHostStorage = ((RestrictionPolicy) restrictionPolicy).isAllowUsbHostStorage();
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            int result;
                            try {
                                result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowUsbHostStorage(allowUsbHostStorage) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                result = -2;
                            }
                            if (result == 0) {
                                recordSuccess("doRestrictionUsbHostStorage", null, allowUsbHostStorage);
                            } else {
                                KpuLog.logInfoAndWrite("UsbAndSdCardRestrictionPolicyApplier", "allowUsbHostStorage", "failed");
                                recordFailure("doRestrictionUsbHostStorage", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowUsbHostStorage);
                            }
                            break;
                        case REVOKE:
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            try {
                                result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowUsbHostStorage(true) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                result = -2;
                            }
                            if (result == 0) {
                                recordRevoked("doRestrictionUsbHostStorage", null);
                            } else {
                                recordRevokeFailure("doRestrictionUsbHostStorage", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                            }
                            break;
                        case SKIP:
                            skipRestriction("doRestrictionUsbHostStorage");
                    }

                    operation = operations.get("doRestrictionUsbExceptionList");
                    KnoxUtils.logOperation("UsbAndSdCardRestrictionPolicyApplier", "setUsbExceptionList", operation);
                    // Declared at this level and shared by the exception-list and USB debugging
                    // keys, along with the APPLY branch of the SD encryption key.
                    int result;
                    switch (operation) {
                        case APPLY:
                            // Starting from -1 means that if the Knox call is never made, the key
                            // is still reported as a failure, with the message stored under -1.
                            result = -1;
                            String[] usbExceptionList = ((RestrictionPolicy) restrictionPolicy).getUsbExceptionList();

                            // Combines the listed USB interfaces into one bitwise OR mask. For
                            // example, two entries whose values are 1 and 2 give 3. An empty list
                            // leaves the mask at 0, which is still sent to setUsbExceptionList.
                            int usbExcetion;
                            try {
                                usbExcetion = 0;
                                for(String interfaze : usbExceptionList) {
                                    // Enum valueOf is case-sensitive and throws
                                    // IllegalArgumentException for a name that matches no
                                    // constant. A null entry instead makes valueOf throw
                                    // NullPointerException, and a null array fails in the for-each
                                    // loop; neither is caught here.
                                    usbExcetion |= com.samsung.android.knox.restriction.RestrictionPolicy.USBInterface.valueOf(interfaze).getValue();
                                }
                            } catch (IllegalArgumentException e) {
                                KpuLog.logError("UsbAndSdCardRestrictionPolicyApplier", e.getMessage());
                                KpuLog.logError("UsbAndSdCardRestrictionPolicyApplier", "Non permitted value are transferred. Please check the configuration");
                                // One unknown name discards the whole list rather than only the
                                // bad entry, so no partial mask is ever sent.
                                usbExcetion = -1;
                            }

                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            // -1 marks an invalid interface list; the policy is then not set
                            if (usbExcetion != -1) {
                                try {
                                    result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setUsbExceptionList(usbExcetion) ? 0 : -2;
                                } catch (Throwable e) {
                                    KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                    result = -2;
                                }
                            }
                            if (result == 0) {
                                // The recorded value is the list of names as given, for example
                                // "[A, B]", and not the numeric mask that was sent.
                                recordSuccess("doRestrictionUsbExceptionList", null, Arrays.toString(usbExceptionList));
                            } else {
                                KpuLog.logInfoFormatted("UsbAndSdCardRestrictionPolicyApplier", "setUsbExceptionList", "failed");
                                recordFailure("doRestrictionUsbExceptionList", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), Arrays.toString(usbExceptionList));
                            }
                            break;
                        case REVOKE:
                            result = -1;
                            // Revoking sends the value of the OFF constant as the exception list.
                            // If that value is -1, no call is made and result stays -1, so the
                            // revoke is recorded as a failure.
                            int usbOff = com.samsung.android.knox.restriction.RestrictionPolicy.USBInterface.valueOf("OFF").getValue();
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            if (usbOff != -1) {
                                try {
                                    result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setUsbExceptionList(usbOff) ? 0 : -2;
                                } catch (Throwable e) {
                                    KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                    result = -2;
                                }
                            }
                            if (result == 0) {
                                recordRevoked("doRestrictionUsbExceptionList", null);
                            } else {
                                recordRevokeFailure("doRestrictionUsbExceptionList", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                            }
                            break;
                        case SKIP:
                            skipRestriction("doRestrictionUsbExceptionList");
                    }

                    // USB debugging reuses the shared result variable. APPLY sends the policy's
                    // isAllowUsbDebug value, and REVOKE sends true.
                    operation = operations.get("doRestrictionUsbDebug");
                    KnoxUtils.logOperation("UsbAndSdCardRestrictionPolicyApplier", "setUsbDebuggingEnabled", operation);
                    switch (operation) {
                        case APPLY:
                            boolean allowUsbDebugPropertyValue = ((RestrictionPolicy) restrictionPolicy).isAllowUsbDebug();
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            try {
                                result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setUsbDebuggingEnabled(allowUsbDebugPropertyValue) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                result = -2;
                            }
                            if (result == 0) {
                                recordSuccess("doRestrictionUsbDebug", null, allowUsbDebugPropertyValue);
                            } else {
                                KpuLog.logInfoAndWrite("UsbAndSdCardRestrictionPolicyApplier", "setUsbDebuggingEnabled", "failed");
                                recordFailure("doRestrictionUsbDebug", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowUsbDebugPropertyValue);
                            }
                            break;
                        case REVOKE:
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            try {
                                result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setUsbDebuggingEnabled(true) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                result = -2;
                            }
                            if (result == 0) {
                                recordRevoked("doRestrictionUsbDebug", null);
                            } else {
                                recordRevokeFailure("doRestrictionUsbDebug", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                            }
                            break;
                        case SKIP:
                            skipRestriction("doRestrictionUsbDebug");
                    }

                    operation = operations.get("doRestrictionEncryptSdcard");
                    KnoxUtils.logOperation("UsbAndSdCardRestrictionPolicyApplier", "allowEncryptSdcard", operation);
                    int resultEncryption;
                    switch (operation) {
                        case APPLY:
                            boolean allowSDEncryption = ((RestrictionPolicy) restrictionPolicy).isExternalStorageEncryption();
                            // The helper call runs first and returns its own status code, with no
                            // conversion to 0 or -2. The securityPolicy call below runs whether or
                            // not the helper succeeded.
                            resultEncryption = ((RestrictionPolicyMdmUtils) this.mdmUtils).setStorageCardEncryption(allowSDEncryption);
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            try {
                                // setExternalStorageEncryption returns nothing that is checked
                                // here. Success means only that it did not throw, and a throw sets
                                // result to -2.
                                restrictionPolicyMdmUtils.securityPolicy.setExternalStorageEncryption(allowSDEncryption);
                                result = 0;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                result = -2;
                            }
                            // Both steps must succeed. For example, if the helper returns 0 but
                            // the securityPolicy call throws, result is -2 and the failure message
                            // is the one stored under -2.
                            if (resultEncryption == 0 && result == 0) {
                                recordSuccess("doRestrictionEncryptSdcard", null, allowSDEncryption);
                            } else {
                                KpuLog.logInfoAndWrite("UsbAndSdCardRestrictionPolicyApplier", "allowEncryptSdcard", "failed");
                                // This key reports code 22000 where the other keys report 23000.
                                // The message is looked up from the helper's code, or from the
                                // security-policy code when the helper call succeeded.
                                recordFailure("doRestrictionEncryptSdcard", 22000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(resultEncryption != 0 ? resultEncryption : result), allowSDEncryption);
                            }
                            break;
                        case REVOKE:
                            // Unlike the other keys, revoking passes false, which turns encryption
                            // off rather than allowing something. Here resultEncryption holds the
                            // securityPolicy outcome, while helperResult holds the helper's code.
                            int helperResult = ((RestrictionPolicyMdmUtils) this.mdmUtils).setStorageCardEncryption(false);
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            try {
                                restrictionPolicyMdmUtils.securityPolicy.setExternalStorageEncryption(false);
                                resultEncryption = 0;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                resultEncryption = -2;
                            }
                            if (helperResult == 0 && resultEncryption == 0) {
                                recordRevoked("doRestrictionEncryptSdcard", null);
                            } else {
                                // When both steps fail, the helper's code chooses the message. The
                                // securityPolicy code is used only when the helper returned 0.
                                recordRevokeFailure("doRestrictionEncryptSdcard", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(helperResult != 0 ? helperResult : resultEncryption));
                            }
                            break;
                        case SKIP:
                            skipRestriction("doRestrictionEncryptSdcard");
                    }

                    // SD card access goes through setSdCardState. REVOKE passes true, which
                    // enables the card again.
                    operation = operations.get("doRestrictionSDCardAccess");
                    KnoxUtils.logOperation("UsbAndSdCardRestrictionPolicyApplier", "allowSdcardAccess", operation);
                    switch (operation) {
                        case APPLY:
                            boolean allowSdCardAccess = ((RestrictionPolicy) restrictionPolicy).isAllowSdcardAccess();
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            int isSDEnabled;
                            try {
                                isSDEnabled = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setSdCardState(allowSdCardAccess) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                isSDEnabled = -2;
                            }
                            if (isSDEnabled == 0) {
                                recordSuccess("doRestrictionSDCardAccess", null, allowSdCardAccess);
                            } else {
                                KpuLog.logInfoAndWrite("UsbAndSdCardRestrictionPolicyApplier", "allowSdcardAccess", "failed");
                                recordFailure("doRestrictionSDCardAccess", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(isSDEnabled), allowSdCardAccess);
                            }
                            break;
                        case REVOKE:
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            int restoreResult;
                            try {
                                restoreResult = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setSdCardState(true) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                restoreResult = -2;
                            }
                            if (restoreResult == 0) {
                                recordRevoked("doRestrictionSDCardAccess", null);
                            } else {
                                recordRevokeFailure("doRestrictionSDCardAccess", 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(restoreResult));
                            }
                            break;
                        case SKIP:
                            skipRestriction("doRestrictionSDCardAccess");
                    }

                }
                // Ends apply() for the USB and SD card group.
                return;
            // The common group runs for device owners and for everyone else. Each key is chosen
            // per section from isDeviceOwner(), giving a do-prefixed key for a device owner and a
            // po-prefixed key otherwise.
            case 0:
                KpuLog.logInfo("CommonRestrictionPolicyApplier", "@apply", false);
                String key = isDeviceOwner() ? "doRestrictionBt" : "poRestrictionBluetooth";
                KPUConstants.OPERATION operation = operations.get(key);
                KnoxUtils.logOperation("CommonRestrictionPolicyApplier", "allowBluetooth", operation);
                RestrictionPolicyMdmUtils restrictionPolicyMdmUtils;
                int result;
                switch (operation) {
                    case APPLY:
                        boolean allowBluetooth = ((RestrictionPolicy) restrictionPolicy).isAllowBluetooth();
                        // A device owner calls Knox allowBluetooth directly and turns its boolean
                        // into 0 or -2. Anyone else goes through the helper's allowBluetooth,
                        // whose int code is used as it is and may be a value other than 0 or -2.
                        if (isDeviceOwner()) {
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            try {
                                result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowBluetooth(allowBluetooth) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                result = -2;
                            }
                        } else {
                            result = ((RestrictionPolicyMdmUtils) this.mdmUtils).allowBluetooth(allowBluetooth);
                        }

                        if (result == 0) {
                            recordSuccess(key, null, allowBluetooth);
                        } else {
                            KpuLog.logInfoAndWrite("CommonRestrictionPolicyApplier", "allowBluetooth", "failed");
                            recordFailure(key, 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowBluetooth);
                        }
                        break;
                    case REVOKE:
                        restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                        // REVOKE splits the same way as APPLY. The Knox call and the helper both
                        // receive true so that Bluetooth is allowed again.
                        if (isDeviceOwner()) {
                            try {
                                result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowBluetooth(true) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                result = -2;
                            }
                        } else {
                            result = restrictionPolicyMdmUtils.allowBluetooth(true);
                        }
                        if (result == 0) {
                            recordRevoked(key, null);
                        } else {
                            recordRevokeFailure(key, 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                        }
                        break;
                    case SKIP:
                        skipRestriction(key);
                }

                // For the microphone, both owner types use the same Knox setMicrophoneState call.
                // Only the report key differs between them.
                key = isDeviceOwner() ? "doRestrictionMic" : "poRestrictionMic";
                operation = operations.get(key);
                KnoxUtils.logOperation("CommonRestrictionPolicyApplier", "setMicrophoneState", operation);
                switch (operation) {
                    case APPLY:
                        boolean allowMicrophone = ((RestrictionPolicy) restrictionPolicy).isAllowMicrophone();
                        restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                        try {
                            result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setMicrophoneState(allowMicrophone) ? 0 : -2;
                        } catch (Throwable e) {
                            KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                            result = -2;
                        }
                        if (result == 0) {
                            recordSuccess(key, null, allowMicrophone);
                        } else {
                            KpuLog.logInfoAndWrite("CommonRestrictionPolicyApplier", "setMicrophoneState", "failed");
                            recordFailure(key, 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowMicrophone);
                        }
                        break;
                    case REVOKE:
                        restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                        try {
                            result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setMicrophoneState(true) ? 0 : -2;
                        } catch (Throwable e) {
                            KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                            result = -2;
                        }
                        if (result == 0) {
                            recordRevoked(key, null);
                        } else {
                            recordRevokeFailure(key, 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                        }
                        break;
                    case SKIP:
                        skipRestriction(key);
                }

                // Share-via uses allowShareList for both owner types. The key prefix again depends
                // on isDeviceOwner().
                key = isDeviceOwner() ? "doRestrictionShareVia" : "poRestrictionShareVia";
                operation = operations.get(key);
                KnoxUtils.logOperation("CommonRestrictionPolicyApplier", "allowShareList", operation);
                switch (operation) {
                    case APPLY:
                        boolean allowShareVia = ((RestrictionPolicy) restrictionPolicy).isAllowShareVia();
                        restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                        try {
                            result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowShareList(allowShareVia) ? 0 : -2;
                        } catch (Throwable e) {
                            KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                            result = -2;
                        }
                        if (result == 0) {
                            recordSuccess(key, null, allowShareVia);
                        } else {
                            KpuLog.logInfoAndWrite("CommonRestrictionPolicyApplier", "allowShareList", "failed");
                            recordFailure(key, 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowShareVia);
                        }
                        break;
                    case REVOKE:
                        restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                        try {
                            result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowShareList(true) ? 0 : -2;
                        } catch (Throwable e) {
                            KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                            result = -2;
                        }
                        if (result == 0) {
                            recordRevoked(key, null);
                        } else {
                            recordRevokeFailure(key, 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                        }
                        break;
                    case SKIP:
                        skipRestriction(key);
                }

                // Camera uses setCameraState. For REVOKE, true is passed so the camera is enabled
                // again.
                key = isDeviceOwner() ? "doRestrictionCamera" : "poRestrictionCamera";
                operation = operations.get(key);
                KnoxUtils.logOperation("CommonRestrictionPolicyApplier", "setCameraState", operation);
                switch (operation) {
                    case APPLY:
                        boolean allowCamera = ((RestrictionPolicy) restrictionPolicy).isAllowCamera();
                        restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                        try {
                            result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setCameraState(allowCamera) ? 0 : -2;
                        } catch (Throwable e) {
                            KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                            result = -2;
                        }
                        if (result == 0) {
                            recordSuccess(key, null, allowCamera);
                        } else {
                            KpuLog.logInfoAndWrite("CommonRestrictionPolicyApplier", "setCameraState", "failed");
                            recordFailure(key, 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowCamera);
                        }
                        break;
                    case REVOKE:
                        restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                        try {
                            result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setCameraState(true) ? 0 : -2;
                        } catch (Throwable e) {
                            KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                            result = -2;
                        }
                        if (result == 0) {
                            recordRevoked(key, null);
                        } else {
                            recordRevokeFailure(key, 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                        }
                        break;
                    case SKIP:
                        skipRestriction(key);
                }

                // Video recording uses allowVideoRecord. As with the keys above, the report key
                // follows the owner check.
                key = isDeviceOwner() ? "doRestrictionVideoRecording" : "poRestrictionVideoRecording";
                operation = operations.get(key);
                KnoxUtils.logOperation("CommonRestrictionPolicyApplier", "allowVideoRecord", operation);
                switch (operation) {
                    case APPLY:
                        boolean allowVideoRecord = ((RestrictionPolicy) restrictionPolicy).isAllowVideoRecord();
                        restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                        try {
                            result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowVideoRecord(allowVideoRecord) ? 0 : -2;
                        } catch (Throwable e) {
                            KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                            result = -2;
                        }
                        if (result == 0) {
                            recordSuccess(key, null, allowVideoRecord);
                        } else {
                            KpuLog.logInfoAndWrite("CommonRestrictionPolicyApplier", "allowVideoRecord", "failed");
                            recordFailure(key, 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowVideoRecord);
                        }
                        break;
                    case REVOKE:
                        restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                        try {
                            result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.allowVideoRecord(true) ? 0 : -2;
                        } catch (Throwable e) {
                            KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                            result = -2;
                        }
                        if (result == 0) {
                            recordRevoked(key, null);
                        } else {
                            recordRevokeFailure(key, 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                        }
                        break;
                    case SKIP:
                        skipRestriction(key);
                }

                key = isDeviceOwner() ? "doRestrictionClipboard" : "poRestrictionClipboard";
                operation = operations.get(key);
                KnoxUtils.logOperation("CommonRestrictionPolicyApplier", "allowClipboardAccess", operation);
                switch (operation) {
                    case APPLY:
                        boolean allowClipboard = ((RestrictionPolicy) restrictionPolicy).isAllowClipboard();
                        // In WPCOD_POLICY target mode, APPLY does not touch the clipboard. It
                        // records the key as not supported with code 90022.
                        if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                            KpuLog.logInfoFormatted("CommonRestrictionPolicyApplier", "allowClipboardAccess", "WPCOD not supported");
                            recordNotSupported(key, 90022, null, allowClipboard);
                        } else {
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            try {
                                result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setClipboardEnabled(allowClipboard) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                result = -2;
                            }
                            if (result == 0) {
                                recordSuccess(key, null, allowClipboard);
                            } else {
                                KpuLog.logInfoAndWrite("CommonRestrictionPolicyApplier", "allowClipboardAccess", "failed");
                                recordFailure(key, 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result), allowClipboard);
                            }
                        }
                        break;
                    case REVOKE:
                        // In WPCOD_POLICY mode, REVOKE only logs and then falls through to
                        // recordRevoked, so the key is reported as revoked without any call being
                        // made.
                        if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                            KpuLog.logInfoFormatted("CommonRestrictionPolicyApplier", "allowClipboardAccess", "WPCOD not supported");
                        } else {
                            restrictionPolicyMdmUtils = (RestrictionPolicyMdmUtils) this.mdmUtils;
                            try {
                                result = restrictionPolicyMdmUtils.knoxRestrictionPolicy.setClipboardEnabled(true) ? 0 : -2;
                            } catch (Throwable e) {
                                KpuLog.logException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                result = -2;
                            }
                            // Only a failed setClipboardEnabled(true) call breaks before
                            // recordRevoked. A successful call falls through and records the key
                            // as revoked.
                            if (result != 0) {
                                recordRevokeFailure(key, 23000, (String) RestrictionPolicyMdmUtils.ERROR_MESSAGES.get(result));
                                break;
                            }
                        }

                        recordRevoked(key, null);
                        break;
                    case SKIP:
                        skipRestriction(key);
                }
        }
    }

}
