/*
 * Runs license activation for this app or for a named package, then turns the result into listener
 * callbacks, error reports or follow-up events. Both activation methods store the key in
 * licenseKey and mark the attempt in PolicyPreferences before calling
 * KnoxEnterpriseLicenseManager. Below Android P, activation for a package goes instead through a
 * LicenseHandler on a private HandlerThread, or first through an AppUpdateHandler.
 * notifyLicenseActivation hands a result code to registered LicenseCallback listeners, or stores
 * it in preferences when there are none. handleActivationResponse then polls for that stored code,
 * and createErrorParams maps codes to report fields.
 */
package app.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import app.policy.parser.ManagedConfigManager;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.WorkHandler;
import app.event.KPUUtils;
import app.update.AppUpdateHandler;
import app.kpu.util2.KnoxUtils;
import app.core.DownloadWorker;

import java.util.concurrent.CopyOnWriteArrayList;

public final class LicenseManager {

    private static final String TAG = "LicenseManager";

    /**
     * Created lazily by getInstance while LOCK is held, so calls through getInstance share one
     * object.
     */
    public static LicenseManager instance;
    public static final Object LOCK = new Object();
    /**
     * Picked once, at class load, from KnoxUtils.isDebuggable(), so it cannot change while the
     * process runs.
     */
    public static final String defaultLicenseKey = KnoxUtils.isDebuggable() ?
            "<DEBUG_KLM_LICENSE_KEY>" : "<RELEASE_KLM_LICENSE_KEY>";

    /**
     * Holds the key from the latest activation call; bindKesHandler passes it to LicenseHandler,
     * so it must be assigned before binding.
     */
    public String licenseKey;
    /**
     * Set by bindKesHandler and quit and cleared by notifyLicenseActivation, so it is null again
     * once a result has been delivered.
     */
    public HandlerThread handlerThread;

    /**
     * Iteration runs over a snapshot of the list, so a listener added or removed during a
     * notification does not disturb the loop in progress.
     */
    public final CopyOnWriteArrayList<LicenseCallback> listeners = new CopyOnWriteArrayList<>();

    /**
     * Lazy singleton; the check and the creation both run under LOCK, so two threads calling at
     * once still get the same instance.
     */
    public static LicenseManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new LicenseManager();
            }
            return instance;
        }
    }

    /**
     * Keeps only the last four characters for logs: "ABCDEFGH" gives "...EFGH", a key of four or
     * fewer characters gives "...", and null stays null.
     */
    private static String maskLicenseKey(String key) {
        if (key == null) {
            return null;
        }
        return key.length() > 4 ? "..." + key.substring(key.length() - 4) : "...";
    }

    /**
     * Activates the given key for this app's own package name, with only the masked key written to
     * the log.
     */
    public final void activateLicense(String key) {
        KpuLog.logSensitive(TAG, "@activateLicense, ksp license key : " + maskLicenseKey(key), false);
        PolicyPreferences.getInstance().setLicenseActivationForKsp(true);
        this.licenseKey = key;
        // The preferences are written before the activation call so that
        // handleActivationResponse can match the response to this key.
        PolicyPreferences.getInstance().setLicenseActivationStarted(true);
        PolicyPreferences.getInstance().setOngoingLicenseKey(licenseKey);
        KpuLog.logInfo(TAG, "@activateLicense - activating ksp license first", true);
        KnoxEnterpriseLicenseManager.getInstance(DeviceState.getContext())
                .activateLicense(
                        licenseKey,
                        DeviceState.getContext().getPackageName()
                );
    }

    /**
     * Activates a key for another package; an empty package name fails at once, and the SDK level
     * picks the binding path or the direct service call.
     */
    public final void activateLicenseForPackage(
            final String inputLicenceKey,
            final String packageName
    ) {
        KpuLog.callMethod(TAG, "activateLicenseForPackage", "packageName : " + packageName);
        PolicyPreferences.getInstance().setLicenseActivationForKsp(false);
        // Listeners receive createErrorParams(1001), which maps to code 21000. The method returns
        // before licenseKey changes or any activation starts.
        if (TextUtils.isEmpty(packageName)) {
            KpuLog.errorAndWrite(TAG, "activateLicenseForPackage", "empty package name");
            for (LicenseCallback listener : listeners) {
                listener.onError(createErrorParams(1001));
            }
            return;
        }

        // Stored before the version branch because bindKesHandler, reached on the older path,
        // reads this field rather than the parameter.
        this.licenseKey = inputLicenceKey;
        // A key longer than 35 characters is only logged; activation still goes ahead with it.
        if (inputLicenceKey.length() > 35) {
            KpuLog.errorAndWrite(TAG, "activateLicenseForPackage",
                    "Input license key length is longer than 35");
        }
        KpuLog.errorAndWrite(TAG, "activateLicenseForPackage",
                "activating license first");

        // Below Android P nothing is written to the activation preferences; the result comes back
        // through the handler or download path instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            DownloadWorker downloadCallback = new DownloadWorker(
                14,
                LicenseManager.this,
                packageName
            );
            // When DownloadWorker reports availability for this context, the handler is bound
            // straight away; otherwise the update handler below runs first with downloadCallback.
            if (DownloadWorker.isAvailable(
                DeviceState.getContext(),
                1
            )) {
                bindKesHandler(packageName);
            } else {
                Context context = DeviceState.getContext();
                // Message what 0 carries a fixed package name as its obj; the DownloadWorker made
                // above with code 14 is passed as the callback.
                Handler downloader = new AppUpdateHandler(
                        context,
                        downloadCallback
                );
                downloader.sendMessage(
                    Message.obtain(
                            downloader,
                            0,
                            "com.sec.enterprise.knox.cloudmdm.smdms"
                    )
                );
            }
            return;
        }
        // On P and later, the same preference order as activateLicense is kept, so
        // handleActivationResponse can match the stored key.
        PolicyPreferences.getInstance().setLicenseActivationStarted(true);
        PolicyPreferences.getInstance().setOngoingLicenseKey(licenseKey);
        KnoxEnterpriseLicenseManager
                .getInstance(DeviceState.getContext())
                .activateLicense(
                        licenseKey,
                        packageName
                );
    }

    /**
     * Polls for a result stored by notifyLicenseActivation. It acts only when a code is present
     * and the ongoing key equals key; otherwise it posts a retry to run 5000 ms later.
     */
    public final void handleActivationResponse(String key) {
        // -1 is the empty marker; the same value is written back after each handled response.
        int response = PolicyPreferences.getInstance().preferences
                .getInt("KPU_FLOW_LICENSE_ACTIVATION_RESPONSE", -1);
        // A stored code for a different key is left untouched and leads to another delayed check,
        // just like a missing code.
        if (response != -1 && TextUtils.equals(PolicyPreferences.getInstance().getOngoingLicenseKey(), key)) {
            // Any nonzero code counts as failure; for example 701 becomes an ErrorParams with code
            // 13002 in the error report.
            if (response != 0) {
                KpuLog.logInfo(TAG, "Setting license activation failure response", false);
                KPUConstants.WORK_REQUEST request;
                if (PolicyPreferences.getInstance().preferences
                        .getBoolean("KPU_FLOW_LICENSE_ACTIVATION_FOR_PARTNER", false)) {
                    request = KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION_FOR_PARTNER;
                } else {
                    request = KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION;
                }
                // The partner flag decides which pending work request is cancelled, so the
                // activation work of the other kind keeps running.
                WorkHandler.getInstance().cancelWork(request);
                // Clearing the started flag and resetting the code to -1 keeps a later call from
                // handling the same response twice.
                PolicyPreferences.getInstance().setLicenseActivationStarted(false);
                SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
                editor.putInt("KPU_FLOW_LICENSE_ACTIVATION_RESPONSE", -1);
                editor.apply();
                KPUUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, createErrorParams(response));
                return;
            }
            KpuLog.logInfo(TAG, "Setting license activation success response", false);
            // Success does the same cleanup as failure before choosing the next event.
            WorkHandler.getInstance().cancelWork(PolicyPreferences.getInstance().preferences.getBoolean("KPU_FLOW_LICENSE_ACTIVATION_FOR_PARTNER", false) ? KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION_FOR_PARTNER : KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION);
            PolicyPreferences.getInstance().setLicenseActivationStarted(false);
            SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
            editor.putInt("KPU_FLOW_LICENSE_ACTIVATION_RESPONSE", -1);
            editor.apply();
            KPUEvent event;
            // Partner activation saves partner key info to the report. Outside PO mode the default
            // policy is applied next; in PO mode the premium container is checked.
            if (PolicyPreferences.getInstance().preferences
                    .getBoolean("KPU_FLOW_LICENSE_ACTIVATION_FOR_PARTNER", false)) {
                KPUUtils.savePartnerLicenseKeyInfoToReport();
                if (DeviceState.getOwnerMode() != KPUConstants.OWNER_MODE.PO) {
                    event = KPUEvent.APPLY_KPU_DEFAULT_POLICY;
                } else {
                    event = KPUEvent.CHECK_PREMIUM_CONTAINER;
                }
            } else {
                KPUUtils.savePremiumLicenseKeyInfoToReport();
                // Premium activation saves premium key info to the report. Example: in PO mode
                // with a DualDAR or UCM license already active, the partner step is skipped and
                // CHECK_PREMIUM_CONTAINER follows; otherwise ACTIVATE_PARTNER_LICENSE follows.
                if (DeviceState.getOwnerMode() != KPUConstants.OWNER_MODE.PO
                        || !PolicyPreferences.getInstance().isDualDarOrUcmLicenseActivated()) {
                    event = KPUEvent.ACTIVATE_PARTNER_LICENSE;
                } else {
                    event = KPUEvent.CHECK_PREMIUM_CONTAINER;
                }
            }
            KPUUtils.handleEvent(event);
            return;
        }
        // No response stored for this key yet: check again later
        new Handler().postDelayed(new androidx.activity.c_2(14, this), 5000L);
    }

    /**
     * Each call starts a new HandlerThread named LicenseManager and builds a LicenseHandler on its
     * looper with the current licenseKey and packageName.
     */
    public final void bindKesHandler(String packageName) {
        handlerThread = new HandlerThread("LicenseManager");
        handlerThread.start();
        Handler licenseHandler = new LicenseHandler(
                handlerThread.getLooper(),
                this.licenseKey,
                packageName
        );
        // Only the ordinal of BIND_KES is sent as the message what, so LicenseHandler must decode
        // it by the same enum order.
        licenseHandler.sendMessage(
                Message.obtain(
                        licenseHandler,
                        KESLicenseEvent.BIND_KES.ordinal()
                )
        );

    }

    /**
     * Listeners added here take precedence over the preference route in notifyLicenseActivation.
     */
    public final void addListener(LicenseCallback listener) {
        listeners.add(listener);
    }

    public final void removeListener(LicenseCallback listener) {
        listeners.remove(listener);
    }

    /**
     * Delivers a result code in which 0 means success; any other value is turned into an
     * ErrorParams through createErrorParams.
     */
    public final void notifyLicenseActivation(int error) {
        // Ends the binding thread once the result has arrived; quitSafely lets messages already
        // due still run.
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
        // With registered listeners the result goes to them directly. Without any, it is persisted
        // instead, for handleActivationResponse to pick up.
        if (listeners != null && !listeners.isEmpty()) {
            // Each listener gets its own ErrorParams, built by a separate createErrorParams call.
            if (error != 0) {
                for (LicenseCallback listener : listeners) {
                    listener.onError(createErrorParams(error));
                }
            } else {
                KpuLog.logInfo(TAG, "@notifyLicenseActivation - license activation is successful.", false);
                for (LicenseCallback listener : listeners) {
                    listener.onSuccess();
                }
            }
        } else {
            // With no listeners, the code is persisted only if an activation is marked as started;
            // otherwise the result is dropped.
            if (PolicyPreferences.getInstance().isLicenseActivationStarted()) {
                KpuLog.logDebug(TAG, "Setting activation response in shared preferences", false);
                SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
                editor.putInt("KPU_FLOW_LICENSE_ACTIVATION_RESPONSE", error);
                editor.apply();
            }
        }
    }


    /**
     * Builds the report entry for a result code. The key field and its value come from the partner
     * flag, and the code, message and description come from the switch below.
     */
    public static ErrorParams createErrorParams(int error) {
        int errorCode;
        String errorMessage;
        final String errorDescription;
        ErrorParams.Builder errorBuilder;

        // The value is "..." plus KnoxUtils.lastFourChars of the owner name for partner
        // activation, or of the label for premium activation.
        if (PolicyPreferences.getInstance().preferences.getBoolean(
                "KPU_FLOW_LICENSE_ACTIVATION_FOR_PARTNER",
                false
        )) {
            errorBuilder = new ErrorParams.Builder("kpePartnerLicenseKey");
            errorBuilder.value("..." + KnoxUtils.lastFourChars(
                    ManagedConfigManager.getInstance().getOwnerNameOrEmpty()));
        } else {
            errorBuilder = new ErrorParams.Builder("kpePremiumLicenseKey");
            errorBuilder.value("..." + KnoxUtils.lastFourChars(ManagedConfigManager
                    .getInstance().getLabelOrEmpty()));
        }

        final Resources resources = DeviceState.getContext().getResources();
        // Known codes get their own report codes; for example 201 gives 13001 with
        // ERROR_INVALID_LICENSE and 702 gives 13003.
        switch (error) {
            case 201:
                errorCode = 13001;
                errorMessage = "ERROR_INVALID_LICENSE";
                errorDescription = resources.getString(R.string.error_license_invalid_key);
                break;
            case 701:
                errorCode = 13002;
                errorMessage = "ERROR_LICENSE_EXPIRED";
                errorDescription = resources.getString(R.string.error_license_expire);
                break;
            case 702:
                errorCode = 13003;
                errorMessage = "ERROR_LICENSE_QUANTITY_EXHAUSTED";
                errorDescription = resources.getString(R.string.error_license_quantity_exhausted);
                break;
            case 203:
                errorCode = 13004;
                errorMessage = "ERROR_LICENSE_TERMINATED";
                errorDescription = resources.getString(R.string.error_license_terminated);
                break;
            case 501:
                errorCode = 13005;
                errorMessage = "ERROR_NETWORK_DISCONNECTED";
                errorDescription = resources.getString(R.string.error_license_network_disconnected);
                break;
            case 205:
                errorCode = 13006;
                errorMessage = "ERROR_NOT_CURRENT_DATE";
                errorDescription = resources.getString(R.string.error_license_not_current_date);
                break;
            case 208:
                errorCode = 13007;
                errorMessage = "ERROR_INVALID_BINDING";
                // The description is formatted with the package name from
                // KnoxUtils.getPoPackageName.
                errorDescription = resources.getString(R.string.error_license_invalid_binding,
                        KnoxUtils.getPoPackageName(DeviceState.getContext()));
                break;
            case 99:
                errorCode = 13010;
                errorMessage = "LICENSE_ERROR_ANOTHER_LICENSE_KEY_ACTIVATED";
                errorDescription = resources.getString(R.string.error_another_license_key_activated);
                break;
            // The codes 1000 to 1002 come from this app's own checks, and their message text comes
            // from string resources rather than constants.
            case 1001:
                errorCode = 21000;
                errorMessage = resources.getString(R.string.error_license_owner_package_name_empty);
                errorDescription = resources.getString(R.string.error_license_owner_package_name_empty_desc);
                break;

            case 1000:
                errorCode = 13010;
                errorMessage = resources.getString(R.string.error_license_key_empty);
                errorDescription = resources.getString(R.string.error_license_key_empty_desc);
                break;

            case 1002:
                errorCode = 21000;
                errorMessage = resources.getString(R.string.error_license_bind_kes_return_null);
                errorDescription = resources.getString(R.string.error_license_bind_kes_return_null_desc);
                break;

            // Every other code shares report code 13008 and one generic description; only the
            // message names the code, for example 502 gives ERROR_NETWORK_GENERAL.
            default:
                errorCode = 13008;
                String reason;
                switch(error) {
                    case 0: {
                        reason = "ERROR_NONE";
                        break;
                    }
                    case 1:
                        reason = "STATUS_NOT_ATTESTED";
                        break;

                    case 2:
                        reason = "STATUS_DEVICE_NOT_SUPPORTED";
                        break;

                    case 3:
                        reason = "STATUS_UNKNOWN_ERROR";
                        break;

                    case 101: {
                        reason = "ERROR_NULL_PARAMS";
                        break;
                    }
                    case 204: {
                        reason = "ERROR_INVALID_PACKAGE_NAME";
                        break;
                    }
                    case 301: {
                        reason = "ERROR_INTERNAL";
                        break;
                    }
                    case 401: {
                        reason = "ERROR_INTERNAL_SERVER";
                        break;
                    }
                    case 502: {
                        reason = "ERROR_NETWORK_GENERAL";
                        break;
                    }
                    case 601: {
                        reason = "ERROR_USER_DISAGREES_LICENSE_AGREEMENT";
                        break;
                    }
                    case 700: {
                        reason = "ERROR_LICENSE_DEACTIVATED";
                        break;
                    }
                    case 703: {
                        reason = "ERROR_LICENSE_ACTIVATION_NOT_FOUND";
                        break;
                    }
                    case 206: {
                        reason = "ERROR_SIGNATURE_MISMATCH";
                        break;
                    }
                    case 207: {
                        reason = "ERROR_VERSION_CODE_MISMATCH";
                        break;
                    }
                    case 800: {
                        reason = "LICENSE_RESULT_TYPE_ACTIVATION";
                        break;
                    }
                    case 801: {
                        reason = "LICENSE_RESULT_TYPE_VALIDATION";
                        break;
                    }
                    case 802: {
                        reason = "LICENSE_RESULT_TYPE_DEACTIVATION";
                        break;
                    }
                    // A code missing from both switches, such as 999, is reported as
                    // ERROR_UNKNOWN.
                    default: {
                        reason = "ERROR_UNKNOWN";
                        break;
                    }
                }
                errorMessage = reason;
                errorDescription = resources.getString(R.string.error_license_unknown_error);
                break;
        }

        errorBuilder.description(errorDescription);
        errorBuilder.code(errorCode);
        // The message from the switch is wrapped in the error_license_err_message format string
        // before the entry is built.
        errorBuilder.extraMessage(resources.getString(R.string.error_license_err_message,
                errorMessage));
        return errorBuilder.build();
    }

}
