/*
 * Receives broadcasts for one of three owners, chosen by kind, and acts by changing the fields of
 * the target object directly. The target is cast to the owner type that kind selects, so the two
 * constructor arguments must agree or a ClassCastException follows. For an NPA retry it moves a
 * status counter forward, applies the policies again and may schedule a further retry five minutes
 * later. Key reports are turned into broadcasts to configured packages, or into press and release
 * handling that posts a delayed LongPressTask. VPN bind results are counted until every installed
 * client has answered, and then the one pending VPN operation that is flagged is run.
 */
package app.receiver;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.WorkHandler;
import app.vpn.VpnPolicyApplier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.samsung.android.knox.kpu.agent.policy.appliers.keymapping.KPUKeyMappingService;
import com.samsung.android.knox.kpu.agent.policy.appliers.npa.NPARetryWorker;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnProfile;
import com.samsung.android.knox.kpu.agent.ui.UIManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

import java.util.Iterator;

import keymapping.KeyMappingPolicy;
import task.LongPressTask;

// kind selects the component served: 0 NPA retry, 2 key mapping, otherwise VPN binding
public final class ActionReceiver extends BroadcastReceiver {
    /**
     * Public and not final, so a change after registration changes which branch runs and which
     * cast is applied to target.
     */
    public int kind;
    /**
     * Owner of the state this receiver changes; its runtime type must match the branch that kind
     * selects.
     */
    public final Object target;

    /**
     * General form: the caller pairs a kind value with the matching owner object.
     */
    public ActionReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Passes 3, which is neither 0 nor 2, so every broadcast goes to the default VPN bind-result
     * branch.
     */
    public ActionReceiver(VpnPolicyApplier vpnPolicyApplier) {
        this(3, vpnPolicyApplier);
    }

    /**
     * Handles one broadcast on the thread that delivers it. Each branch returns without a result,
     * and its only effects are writes to the target, UI updates, sent broadcasts and scheduled
     * work.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Used only in the VPN branch. It is true when configuration may go ahead: every client
        // has bound, or a bind failure has been recorded.
        boolean contains;
        switch (kind) {
            case 0:
                // Only the retry action is handled here; any other action returns without touching
                // the applier.
                if (intent.getAction().equalsIgnoreCase("com.samsung.android.knox.kpu.intent.action.RETRY_NPA")) {
                    NPAPolicyApplier nPAPolicyApplier = (NPAPolicyApplier) target;
                    // applyStatus advances once per retry: 0 becomes 1 (second attempt) and 1
                    // becomes 2 (final attempt). Any other value is left as it is, but the
                    // policies are still applied again below.
                    int applyStatus = nPAPolicyApplier.applyStatus;
                    if (applyStatus != 0) {
                        if (applyStatus == 1) {
                            KpuLog.logInfo("NPAPolicyApplier", "final attempt to apply NPA policy", true);
                            nPAPolicyApplier.applyStatus = 2;
                        }
                    } else {
                        KpuLog.logInfo("NPAPolicyApplier", "2nd attempt to apply NPA policy", true);
                        nPAPolicyApplier.applyStatus = 1;
                    }
                    // The UI is put into the applying state before applyPolicies so the flow shows
                    // progress while the work runs.
                    UIManager.getInstance().setState(KPUConstants.KPU_STATE.APPLYING_POLICIES);
                    UIManager.getInstance().refreshFlow();
                    nPAPolicyApplier.applyPolicies();
                    // Another retry is scheduled only when the status is 1 after the apply, i.e.
                    // after the second attempt; 300000 ms is five minutes. With status 2 nothing
                    // is scheduled from here.
                    if (nPAPolicyApplier.applyStatus == 1) {
                        WorkHandler.getInstance().scheduleWork(300000L, KPUConstants.WORK_REQUEST.NPA_RETRY, null, NPARetryWorker.class);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                KPUKeyMappingService kPUKeyMappingService = (KPUKeyMappingService) target;
                // Logged before the null checks, so a null intent or a missing action is still
                // recorded and then ignored.
                KpuLog.logInfo(kPUKeyMappingService.tag, "@onReceive", false);
                if (intent != null && intent.getAction() != null) {
                    String action = intent.getAction();
                    if (action.equals("com.samsung.android.knox.intent.action.HARD_KEY_REPORT")) {
                        KpuLog.logInfo(kPUKeyMappingService.tag, "@onReceive -> ACTION_HARD_KEY_REPORT", false);
                        // A missing key code gives 0, which matches none of the codes handled
                        // below (1015, 1079, 26), so the report is dropped.
                        int keyCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 0);
                        int reportType = 0;
                        // Above API level 33 the newer report-type extra is read first, and the
                        // older extra is used only when the newer one is missing or 0. At level 33
                        // or below, short-circuit evaluation skips the newer extra. Example: level
                        // 34 with a newer extra of 2 gives reportType 2; level 33 reads only the
                        // older extra.
                        if (DeviceState.getApiLevel() <= 33 || (reportType = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW", 0)) == 0) {
                            reportType = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", 0);
                        }
                        // For key 1015 full key mapping takes precedence over forwarding. If
                        // neither key mapping nor forwarding is enabled, control falls through to
                        // the press and release handling further down.
                        if (keyCode == 1015) {
                            if (kPUKeyMappingService.keyMappingEnabled) {
                                KPUKeyMappingService.sendHardKeyBroadcast(kPUKeyMappingService, context, reportType);
                                return;
                            }
                            if (kPUKeyMappingService.pttEnabled) {
                                String tag = kPUKeyMappingService.tag;
                                KpuLog.logInfo(tag, "@handleGenericPTTHardKeyPress", false);
                                Intent pttIntent = new Intent();
                                pttIntent.setPackage(kPUKeyMappingService.pttPackage);
                                // Intent.FLAG_INCLUDE_STOPPED_PACKAGES, so the target
                                // package gets the broadcast even while stopped.
                                pttIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                                pttIntent.putExtra("com.samsung.android.knox.extra.EVENT_TIMESTAMP", System.currentTimeMillis());
                                // Report type 1 is sent as a down event with the press action and
                                // 2 as an up event with the release action. Any other type sends
                                // an intent that carries only the package, the flag and the
                                // timestamp.
                                if (reportType == 1) {
                                    pttIntent.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(0, 1015));
                                    pttIntent.setAction(kPUKeyMappingService.pttPressIntent);
                                    KpuLog.logSensitive(tag, "@handleGenericPTTHardKeyPress: [Package name : " + kPUKeyMappingService.pttPackage + "][Press intent : " + kPUKeyMappingService.pttPressIntent + "]", false);
                                } else if (reportType == 2) {
                                    pttIntent.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(1, 1015));
                                    pttIntent.setAction(kPUKeyMappingService.pttReleaseIntent);
                                    KpuLog.logSensitive(tag, "@handleGenericPTTHardKeyPress: [Package name : " + kPUKeyMappingService.pttPackage + "][Release intent : " + kPUKeyMappingService.pttReleaseIntent + "]", false);
                                }
                                // Sent through the application context, so the broadcast does not
                                // depend on the lifetime of the context passed in.
                                context.getApplicationContext().sendBroadcast(pttIntent);
                                return;
                            }
                        } else {
                            // Keys other than 1079 and 26 end here with no action.
                            if (keyCode != 1079) {
                                // Key 26 (KeyEvent.KEYCODE_POWER) is forwarded to the side package
                                // without checking any enabled flag, and it never reaches the
                                // press and release handling below.
                                if (keyCode == 26) {
                                    String tag = kPUKeyMappingService.tag;
                                    KpuLog.logInfo(tag, "@handleGenericSideHardKeyPress", false);
                                    Intent sideIntent = new Intent();
                                    sideIntent.setPackage(kPUKeyMappingService.sidePackage);
                                    sideIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                                    sideIntent.putExtra("com.samsung.android.knox.extra.EVENT_TIMESTAMP", System.currentTimeMillis());
                                    // Unlike the other forwarded keys, a report type other than 1
                                    // or 2 sends nothing for this key.
                                    if (reportType != 1) {
                                        if (reportType != 2) {
                                            return;
                                        }
                                        sideIntent.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(1, 26));
                                        sideIntent.setAction(kPUKeyMappingService.sideReleaseIntent);
                                        KpuLog.logSensitive(tag, "@handleGenericSideHardKeyPress: [Package name : " + kPUKeyMappingService.sidePackage + "][Release intent : " + kPUKeyMappingService.sideReleaseIntent + "]", false);
                                        context.getApplicationContext().sendBroadcast(sideIntent);
                                        return;
                                    }
                                    // KeyEvent action 0 is ACTION_DOWN, paired here with the press
                                    // intent action.
                                    sideIntent.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(0, 26));
                                    sideIntent.setAction(kPUKeyMappingService.sidePressIntent);
                                    KpuLog.logSensitive(tag, "@handleGenericSideHardKeyPress: [Package name : " + kPUKeyMappingService.sidePackage + "][Press intent : " + kPUKeyMappingService.sidePressIntent + "]", false);
                                    context.getApplicationContext().sendBroadcast(sideIntent);
                                    return;
                                }
                                return;
                            }
                            // Key 1079 is forwarded only when the top key is enabled; otherwise it
                            // falls through to the press and release handling below.
                            if (kPUKeyMappingService.topKeyEnabled) {
                                String tag = kPUKeyMappingService.tag;
                                KpuLog.logInfo(tag, "@handleGenericTopHardKeyPress", false);
                                Intent topIntent = new Intent();
                                topIntent.setPackage(kPUKeyMappingService.topPackage);
                                topIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                                topIntent.putExtra("com.samsung.android.knox.extra.EVENT_TIMESTAMP", System.currentTimeMillis());
                                if (reportType == 1) {
                                    topIntent.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(0, 1079));
                                    topIntent.setAction(kPUKeyMappingService.topPressIntent);
                                    KpuLog.logSensitive(tag, "@handleGenericTopHardKeyPress: [Package name : " + kPUKeyMappingService.topPackage + "][Press intent : " + kPUKeyMappingService.topPressIntent + "]", false);
                                } else if (reportType == 2) {
                                    topIntent.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(1, 1079));
                                    topIntent.setAction(kPUKeyMappingService.topReleaseIntent);
                                    KpuLog.logSensitive(tag, "@handleGenericTopHardKeyPress: [Package name : " + kPUKeyMappingService.topPackage + "][Release intent : " + kPUKeyMappingService.topReleaseIntent + "]", false);
                                }
                                context.getApplicationContext().sendBroadcast(topIntent);
                                return;
                            }
                        }
                        // Reached only for key 1015 with both key mapping and forwarding off, or
                        // for key 1079 with the top key disabled.
                        KpuLog.logInfo(kPUKeyMappingService.tag, "@handleXCoverHardKeyPress", false);
                        if (reportType == 1) {
                            KpuLog.logInfo(kPUKeyMappingService.tag, "@onReceive -> KEY_ACTION_DOWN ", false);
                            // A down report sets stopped to true and receiverRegistered to false,
                            // then posts a LongPressTask to run after 1000 ms with the key code,
                            // the context and the argument 4. On release the short-press path runs
                            // only if both values are still as set here.
                            kPUKeyMappingService.stopped = true;
                            kPUKeyMappingService.receiverRegistered = false;
                            kPUKeyMappingService.handler.postDelayed(new LongPressTask(kPUKeyMappingService, keyCode, context, 4), 1000L);
                            return;
                        } else if (reportType == 2) {
                            KpuLog.logInfo(kPUKeyMappingService.tag, "@onReceive -> KEY_ACTION_UP ", false);
                            // Nothing happens on release unless a down set stopped and
                            // receiverRegistered is still false. An up with no earlier down is
                            // ignored this way.
                            if (!kPUKeyMappingService.stopped || kPUKeyMappingService.receiverRegistered) {
                                return;
                            }
                            KpuLog.logInfo(kPUKeyMappingService.tag, "keyPressType == KEY_ACTION_UP, NON-Long press", false);
                            // Passing null removes every pending callback and message on the
                            // service's handler, which includes the LongPressTask posted on the
                            // down report.
                            kPUKeyMappingService.handler.removeCallbacksAndMessages(null);
                            if (keyCode != 1079) {
                                if (keyCode == 1015) {
                                    KpuLog.logInfo(kPUKeyMappingService.tag, "@onReceive -> KEY_ACTION_UP -> KEYCODE_PTT", false);
                                    // On a short press of key 1015 the app in
                                    // topLongPressKeyMapping is launched, and on key 1079 the app
                                    // in topPressKey. Each value is split at "/" and the first
                                    // part is compared with the top activity: "com.example/.Main"
                                    // gives "com.example". The launch is skipped when that package
                                    // is already on top or the value is empty.
                                    if (!TextUtils.isEmpty(kPUKeyMappingService.topLongPressKeyMapping) && !KeyMappingPolicy.isTopActivity(kPUKeyMappingService.topLongPressKeyMapping.split("/")[0])) {
                                        kPUKeyMappingService.launchApplication(context, kPUKeyMappingService.topLongPressKeyMapping);
                                    }
                                }
                            } else {
                                KpuLog.logInfo(kPUKeyMappingService.tag, "@onReceive -> KEY_ACTION_UP -> KEYCODE_EMERGENCY", false);
                                if (!TextUtils.isEmpty(kPUKeyMappingService.topPressKey) && !KeyMappingPolicy.isTopActivity(kPUKeyMappingService.topPressKey.split("/")[0])) {
                                    kPUKeyMappingService.launchApplication(context, kPUKeyMappingService.topPressKey);
                                }
                            }
                            // Cleared so that a later up report with no new down report is ignored
                            // by the check above.
                            kPUKeyMappingService.stopped = false;
                            return;
                        } else {
                            return;
                        }
                    } else if (action.equals("com.samsung.android.knox.intent.action.HARD_KEY_PRESS")) {
                        // HARD_KEY_PRESS reads only the older report-type extra, with no API-level
                        // check, and forwards only key 26, and only when key mapping is enabled.
                        int keyCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 0);
                        int reportType = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", 0);
                        if (keyCode != 26 || !kPUKeyMappingService.keyMappingEnabled) {
                            return;
                        }
                        KPUKeyMappingService.sendHardKeyBroadcast(kPUKeyMappingService, context, reportType);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            default:
                // Only VPN bind results are handled here; a null intent, a missing action or any
                // other action is ignored.
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("com.samsung.android.knox.intent.action.VPN_BIND_RESULT")) {
                    String stringExtra = intent.getStringExtra("com.samsung.android.knox.intent.extra.VPN_BIND_VENDOR");
                    // A missing user extra gives -1, which passes the user check below only if the
                    // applier's userId is also -1.
                    int bindUserId = intent.getIntExtra("com.samsung.android.knox.intent.extra.VPN_BIND_CID", -1);
                    boolean booleanExtra = intent.getBooleanExtra("com.samsung.android.knox.intent.extra.VPN_BIND_STATUS", false);
                    VpnPolicyApplier vpnPolicyApplier = (VpnPolicyApplier) target;
                    // Results are ignored once a vendor has been bound in this round, and when
                    // they are for another user.
                    if (vpnPolicyApplier.vendorBound || bindUserId != vpnPolicyApplier.userId) {
                        return;
                    }
                    // installedClients maps each vendor to its bind status. An empty map, or a
                    // vendor that is not in it, leaves contains false, so the result is logged as
                    // not ready and dropped.
                    if (!vpnPolicyApplier.installedClients.isEmpty() && vpnPolicyApplier.installedClients.get(stringExtra) != null) {
                        vpnPolicyApplier.installedClients.put(stringExtra, booleanExtra);
                        // After a successful bind the result is ready only when every stored
                        // status is true. Example: {A: true, B: false} stays not ready until a
                        // true result arrives for B.
                        if (booleanExtra) {
                            Iterator installedIterator = vpnPolicyApplier.installedClients.values().iterator();
                            while (true) {
                                if (installedIterator.hasNext()) {
                                    if (!((Boolean) installedIterator.next()).booleanValue()) {
                                        contains = false;
                                        break;
                                    }
                                } else {
                                    contains = true;
                                    break;
                                }
                            }
                        } else {
                            // A failed bind records error code 4 and still counts as ready, so the
                            // checks below decide whether to go on.
                            KpuLog.logInfo("VpnPolicyApplier", "Fail to bind vpn client - " + stringExtra, true);
                            vpnPolicyApplier.errorCode = 4;
                            contains = true;
                        }
                    } else {
                        contains = false;
                    }
                    if (!contains) {
                        KpuLog.logInfo("VpnPolicyApplier", "Some vpn vendors are not ready to configure", true);
                        return;
                    } else if (vpnPolicyApplier.errorCode == 4 && vpnPolicyApplier.retryCount != 2) {
                        return;
                    } else {
                        KpuLog.logInfo("VpnPolicyApplier", "Start to configure vpn policy", true);
                        // Cleared before any operation runs, so the next round has to register its
                        // clients again.
                        vpnPolicyApplier.installedClients.clear();
                        // The pending operation is picked in this order: full policy, package
                        // list, tethering, notification. Only the first one flagged runs. If none
                        // is flagged, only the clear above takes effect and vendorBound stays
                        // false.
                        if (vpnPolicyApplier.applyingVpnPolicy) {
                            KpuLog.infoAndWrite("VpnPolicyApplier", "applyGenericVpnPolicies", "");
                            // Marks the vendor bound, so the check at the top drops every later
                            // bind result.
                            vpnPolicyApplier.vendorBound = true;
                            // A non-zero error code skips configuration and sets retryCount to 2,
                            // which sends the flow to finishVpnPolicy.
                            if (vpnPolicyApplier.errorCode == 0) {
                                KpuLog.infoAndWrite("VpnPolicyApplier", "applyGenericVpnPoliciesInternal", "");
                                // Existing profiles are reverted before any new profile is
                                // configured.
                                vpnPolicyApplier.revertExistingProfiles();
                                VpnPolicy vpnPolicy = vpnPolicyApplier.currentPolicy;
                                if (vpnPolicy != null && vpnPolicy.isPolicyEnabled()) {
                                    // A failed chained profile leaves retryCount unchanged so the policy is retried
                                    configure:
                                    {
                                        // Stays -1 when there is no chaining and becomes 1 once
                                        // the chained profile is configured; it is passed to the
                                        // primary profile's configuration.
                                        int chainMode = -1;
                                        if (vpnPolicyApplier.vpnConfig.isChaining()) {
                                            KpuLog.infoAndWrite("VpnPolicyApplier", "applyGenericVpnPoliciesInternal", "Configure chaining vpn profile");
                                            GenericVpnPolicy vendorPolicy = vpnPolicyApplier.getVendorPolicy(vpnPolicyApplier.chainedProfile.getVendor());
                                            VpnProfile vpnProfile = vpnPolicyApplier.chainedProfile;
                                            String profile2Name = vpnPolicyApplier.vpnConfig.getProfile2Name();
                                            String vendor = vpnPolicyApplier.primaryProfile.getVendor();
                                            // The chained profile is set up with the second
                                            // profile name, the "keepon" mode, the value 0 and the
                                            // primary profile's vendor as the last argument.
                                            if (!vpnPolicyApplier.configureVpnProfile(vendorPolicy, vpnProfile, profile2Name, "keepon", 0, vendor)) {
                                                break configure;
                                            }
                                            chainMode = 1;
                                        }
                                        KpuLog.infoAndWrite("VpnPolicyApplier", "applyGenericVpnPoliciesInternal", "Configure vpn profile");
                                        GenericVpnPolicy vendorPolicy = vpnPolicyApplier.getVendorPolicy(vpnPolicyApplier.primaryProfile.getVendor());
                                        VpnProfile vpnProfile = vpnPolicyApplier.primaryProfile;
                                        String profileName = vpnPolicyApplier.vpnConfig.getProfileName();
                                        // An on-demand setting selects "ondemand"; otherwise the
                                        // profile stays "keepon".
                                        String connectionMode = vpnPolicyApplier.vpnConfig.isOnDemand() ? "ondemand" : "keepon";
                                        if (vpnPolicyApplier.configureVpnProfile(vendorPolicy, vpnProfile, profileName, connectionMode, chainMode, null)) {
                                            vpnPolicyApplier.allowUsbTethering(vpnPolicyApplier.getVendorPolicy(vpnPolicyApplier.primaryProfile.getVendor()), vpnPolicyApplier.primaryProfile);
                                            // The notification is shown unless its decision is
                                            // SKIP. A missing key returns null, which is not SKIP,
                                            // so the notification is still shown.
                                            if (((KPUConstants.OPERATION) vpnPolicyApplier.decisionMap.get(vpnPolicyApplier.notificationKey)) != KPUConstants.OPERATION.SKIP) {
                                                vpnPolicyApplier.showNotificationInternal(vpnPolicyApplier.isRevokeFor(vpnPolicyApplier.notificationKey));
                                            }
                                            // Setting retryCount to 2 marks the policy as done,
                                            // which leads to finishVpnPolicy below.
                                            vpnPolicyApplier.retryCount = 2;
                                        }
                                    }
                                } else {
                                    vpnPolicyApplier.retryCount = 2;
                                }
                            } else {
                                vpnPolicyApplier.retryCount = 2;
                            }
                            // If retryCount is 2 the policy is finished. Otherwise the UI is set
                            // to the retrying state, for example when the primary profile failed
                            // to configure, and finishVpnPolicy is not called here.
                            if (vpnPolicyApplier.retryCount == 2) {
                                vpnPolicyApplier.finishVpnPolicy();
                                return;
                            } else {
                                UIManager.getInstance().setState(KPUConstants.KPU_STATE.RETRYING_POLICIES);
                                UIManager.getInstance().refreshFlow();
                                return;
                            }
                        } else if (vpnPolicyApplier.addingPackages) {
                            KpuLog.logInfo("VpnPolicyApplier", "@controlAppList", true);
                            vpnPolicyApplier.vendorBound = true;
                            if (vpnPolicyApplier.errorCode == 0) {
                                KpuLog.infoAndWrite("VpnPolicyApplier", "controlAppListInternal", "");
                                // The profile that is found replaces primaryProfile. When it is
                                // null, package handling is skipped and the flow goes straight to
                                // finishVpnPolicy.
                                VpnProfile primaryProfile = vpnPolicyApplier.findVpnProfile(false);
                                vpnPolicyApplier.primaryProfile = primaryProfile;
                                if (primaryProfile != null) {
                                    GenericVpnPolicy vendorPolicy = vpnPolicyApplier.getVendorPolicy(primaryProfile.getVendor());
                                    KpuLog.infoFormatted("VpnPolicyApplier", "addRemovePackages", "");
                                    boolean packagesUpdated;
                                    // A missing vendor policy is recorded as error code 4 and
                                    // counts as a failed package update.
                                    if (vendorPolicy == null) {
                                        KpuLog.infoAndWrite("VpnPolicyApplier", "addRemovePackages", "vpn vendor binding error");
                                        vpnPolicyApplier.errorCode = 4;
                                        packagesUpdated = false;
                                    } else {
                                        String profileName = vpnPolicyApplier.vpnConfig.getProfileName();
                                        KpuLog.infoAndWrite("VpnPolicyApplier", "isActivationNeeded", "");
                                        String vpnType = vpnPolicyApplier.vpnAppControl.getVpnType();
                                        int vpnTypeIndex = -1;
                                        // Maps the type string to an index; any value other than
                                        // "0", "1" or "2" gives -1, which means no activation is
                                        // needed.
                                        switch (vpnType) {
                                            case "0":
                                                vpnTypeIndex = 0;
                                                break;
                                            case "1":
                                                vpnTypeIndex = 1;
                                                break;
                                            case "2":
                                                vpnTypeIndex = 2;
                                                break;
                                            default:
                                                break;
                                        }
                                        boolean activationNeeded;
                                        // Type 0 needs activation when either blacklist is
                                        // non-empty, and type 1 when the PO blacklist is. Type 2
                                        // needs both per-app lists to be empty plus a non-empty
                                        // blacklist: only the PO list in PO owner mode, and either
                                        // list otherwise, since || binds tighter than ?:.
                                        switch (vpnTypeIndex) {
                                            case 0:
                                                activationNeeded = !TextUtils.isEmpty(vpnPolicyApplier.vpnAppControl.getBlackListDOApps())
                                                        || !TextUtils.isEmpty(vpnPolicyApplier.vpnAppControl.getBlackListPOApps());
                                                break;
                                            case 1:
                                                activationNeeded = !TextUtils.isEmpty(vpnPolicyApplier.vpnAppControl.getBlackListPOApps());
                                                break;
                                            case 2:
                                                activationNeeded = TextUtils.isEmpty(vpnPolicyApplier.vpnAppControl.getPerAppDOApps())
                                                        && TextUtils.isEmpty(vpnPolicyApplier.vpnAppControl.getPerAppPOApps())
                                                        && (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO
                                                        ? !TextUtils.isEmpty(vpnPolicyApplier.vpnAppControl.getBlackListPOApps())
                                                        : !TextUtils.isEmpty(vpnPolicyApplier.vpnAppControl.getBlackListDOApps())
                                                        || !TextUtils.isEmpty(vpnPolicyApplier.vpnAppControl.getBlackListPOApps()));
                                                break;
                                            default:
                                                activationNeeded = false;
                                                break;
                                        }
                                        // With activation the steps are deactivate, remove all
                                        // packages, add packages, reactivate; without it only the
                                        // remove and add steps run. In both cases && stops at the
                                        // first step that returns false, and the result is false.
                                        packagesUpdated = activationNeeded
                                                ? vpnPolicyApplier.activateProfile(vendorPolicy, profileName, false) && vpnPolicyApplier.removeAllPackages(vendorPolicy, profileName) && vpnPolicyApplier.addPackagesToProfile(vendorPolicy, profileName, null) && vpnPolicyApplier.activateProfile(vendorPolicy, profileName, true)
                                                : vpnPolicyApplier.removeAllPackages(vendorPolicy, profileName) && vpnPolicyApplier.addPackagesToProfile(vendorPolicy, profileName, null);
                                    }
                                    // After a successful update, tethering and the notification
                                    // are handled again only when their decision is apply or
                                    // revoke.
                                    if (packagesUpdated) {
                                        if (vpnPolicyApplier.isApplyOrRevokeFor(vpnPolicyApplier.tetheringKey)) {
                                            vpnPolicyApplier.allowUsbTethering(vpnPolicyApplier.getVendorPolicy(vpnPolicyApplier.primaryProfile.getVendor()), vpnPolicyApplier.primaryProfile);
                                        }
                                        if (vpnPolicyApplier.isApplyOrRevokeFor(vpnPolicyApplier.notificationKey)) {
                                            vpnPolicyApplier.showNotificationInternal(vpnPolicyApplier.isRevokeFor(vpnPolicyApplier.notificationKey));
                                        }
                                    }
                                }
                            }
                            // Called whatever the result of the package update or the error code.
                            vpnPolicyApplier.finishVpnPolicy();
                        } else if (vpnPolicyApplier.applyingTethering) {
                            KpuLog.logInfo("VpnPolicyApplier", "@allowUsbTethering", true);
                            vpnPolicyApplier.vendorBound = true;
                            KpuLog.infoAndWrite("VpnPolicyApplier", "allowUsbTetheringInternal", "");
                            // With a non-zero error code tethering is skipped, but finishVpnPolicy
                            // still runs.
                            if (vpnPolicyApplier.errorCode == 0) {
                                VpnProfile primaryProfile = vpnPolicyApplier.findVpnProfile(false);
                                vpnPolicyApplier.primaryProfile = primaryProfile;
                                if (primaryProfile != null) {
                                    vpnPolicyApplier.allowUsbTethering(vpnPolicyApplier.getVendorPolicy(primaryProfile.getVendor()), vpnPolicyApplier.primaryProfile);
                                }
                            }
                            vpnPolicyApplier.finishVpnPolicy();
                        } else if (vpnPolicyApplier.applyingNotification) {
                            KpuLog.logInfo("VpnPolicyApplier", "@showNotification", true);
                            vpnPolicyApplier.vendorBound = true;
                            // Shows or revokes the notification according to its decision, with no
                            // error-code check, then finishes.
                            vpnPolicyApplier.showNotificationInternal(vpnPolicyApplier.isRevokeFor(vpnPolicyApplier.notificationKey));
                            vpnPolicyApplier.finishVpnPolicy();
                        }
                    }
                }
                return;
        }
    }
}
