/*
 * Runs one license activation against a remote bound service on the handler's looper thread,
 * driving each step through messages whose `what` is a KESLicenseEvent ordinal. A BIND_KES request
 * binds the service. The connection callback stores the stub and posts ACTIVATE_LICENSE. The
 * remote status listener then posts COMPLETE, which unbinds and reports the status to
 * StatusNotifier. `mService`, `mConnection` and the retry budget `mCountUnbinding` are shared
 * between the handler and the inner connection class. A null binding or a dead binding triggers a
 * rebind while budget remains; otherwise it completes with 1002.
 */
package com.samsung.android.knox.kpu.agent.license;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.KPUApplication;
import app.license.KESLicenseEvent;

import shared.kpu.agent.core.common.util.AppLogger;
import shared.kpu.agent.core.common.util.status.StatusNotifier;
import shared.kes.remote.service.license.api.aidl.KesCallbacks;
import shared.kes.remote.service.license.api.aidl.KesService;

public class KESLicenseHandler extends Handler {

    public static String TAG = "KESLicenseHandler";

    /**
     * Set only through setmService by the connection callbacks: the stub on connect, null on
     * disconnect, null binding or death.
     */
    public KesService mService = null;
    /**
     * Replaced with a new instance by every bindService call, so unbindService always unbinds the
     * most recent connection.
     */
    public KesServiceConnection mConnection = null;
    public String mPackageName;
    public String mPremiumKey;

    /**
     * Retry budget for failed bindings: set to 2 on BIND_KES, decremented per null binding or dead
     * binding, and reset to 0 on COMPLETE, so at most two rebinds follow one request.
     */
    public int mCountUnbinding = 0;

    public KESLicenseHandler(Looper looper, String premiumKey, String packageName) {
        super(looper);
        this.mPremiumKey = premiumKey;
        this.mPackageName = packageName;
    }

    @Override
    public void handleMessage(Message msg) {
        AppLogger.debug(TAG, "@handleMessage");
        // `msg.what` must be a valid KESLicenseEvent ordinal; any other value makes the array
        // lookup throw.
        KESLicenseEvent event = KESLicenseEvent.values()[msg.what];

        switch (event) {
            case BIND_KES:
            mCountUnbinding = 2;
            // A bind that returns false or throws never produces a connection callback, so
            // completion with 1002 is posted here instead.
            if(!bindService())
            {
                AppLogger.error(TAG, "Bind failure");
                sendCompletion(1002);
            }
            break;

            case ACTIVATE_LICENSE:
            AppLogger.debug(TAG, "@handleMessage msg: MSG_ACTIVATE_LICENSE");
            activateLicense(mPremiumKey, mPackageName);
            break;

            case RETRY_BINDING_KES:
            AppLogger.debug(TAG, "@handleMessage msg: MSG_RETRY_BINDING_KES");
            // Drops any held binding before binding again with a fresh connection object; the
            // result of the rebind is not checked.
            unbindService();
            bindService();
            break;

             case COMPLETE:
            mCountUnbinding = 0;
            unbindService();
            // `arg1` carries the status code that sendCompletion packed into the message.
            StatusNotifier.getInstance().notifyCompletion(msg.arg1);
            break;

           default:
            break;
        }
    }

    public static String getTAG() {
        return TAG;
    }

    /**
     * The static helpers give the inner connection class and the anonymous status listener access
     * to the handler's state and message methods.
     */
    public static KesService setmService(KESLicenseHandler handler, KesService service) {
        handler.mService = service;
        return service;
    }

    public static void callMethod(KESLicenseHandler handler, KESLicenseEvent event) {
        handler.sendEvent(event);
    }

    public static void finishLicensing(KESLicenseHandler handler, int statusCode) {
        handler.sendCompletion(statusCode);
    }

    public static int getmCountUnbinding(KESLicenseHandler handler) {
        return handler.mCountUnbinding;
    }

    public static int decMCountUnbinding(KESLicenseHandler handler) {
        // Returns the value from before the decrement; callers ignore it and rely only on the side
        // effect.
        return handler.mCountUnbinding--;
    }

    public final void sendCompletion(int statusCode) {
        // The status travels in `arg1`, with `arg2` unused, and is read back in the COMPLETE
        // branch.
        sendMessage(obtainMessage(KESLicenseEvent.COMPLETE.ordinal(), statusCode, 0));
    }

    public final void sendEvent(KESLicenseEvent event) {
        sendMessage(obtainMessage(event.ordinal()));
    }

    public void requestBinding() {
        // Entry point: posting rather than binding directly keeps the whole flow on the handler's
        // looper.
        sendMessage(obtainMessage(KESLicenseEvent.BIND_KES.ordinal()));
    }

    public final void unbindService() {
        AppLogger.debug(TAG, "unbindFromService");
        // Unbinding happens only while a stub is held; fields are cleared only after unbindService
        // returns without throwing.
        if (mService != null) {
            try {
                KPUApplication.getAppContext().unbindService(mConnection);
                mService = null;
                mConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final boolean bindService() {
        AppLogger.debug(TAG, "bindService");
        mConnection = new KesServiceConnection();
        Intent intentService = new Intent();
        intentService.setAction("com.sec.enterprise.knox.cloudmdm.smdms.intent.action.AGENT_SERVICE");
        // Setting the package makes the intent explicit, which Android requires for binding a
        // service by action.
        intentService.setPackage("com.sec.enterprise.knox.cloudmdm.smdms");
        boolean result = false;
        try {
            result = KPUApplication.getAppContext().bindService(intentService, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
        }
        return result;
    }

    public final void activateLicense(String premiumKey, String packageName) {

        AppLogger.verbose(TAG, "activateLicense: mPackageName " + packageName);
        // An empty or null package name ends the flow with status 1001 before any remote call.
        if (TextUtils.isEmpty(packageName)) {
            AppLogger.debug(TAG, "@activateLicense - empty package name.");
            sendCompletion(1001);
            return;
        }
        // Without a stub, this returns without posting any completion.
        if (mService == null) {
            return;
        }
        try {
            mService.activateLicense(premiumKey, packageName, new KesCallbacks.StatusListener() {
                @Override
                public void onActivationStatus(int status) {
                    AppLogger.debug(getTAG(), "License activation status received from KES" + status);
                    // The listener may run on another thread; finishLicensing posts COMPLETE, so
                    // unbinding and notification still happen on the looper.
                    finishLicensing(KESLicenseHandler.this, status);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            sendCompletion(1002);
        }
    }

    public class KesServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLogger.debug(getTAG(), "onServiceConnected");
            // The stub is stored before ACTIVATE_LICENSE is posted, so activateLicense finds
            // `mService` set when it runs.
            setmService(KESLicenseHandler.this, KesService.Stub.asInterface(service));
            callMethod(KESLicenseHandler.this, KESLicenseEvent.ACTIVATE_LICENSE);
        }

        @Override
        public void onNullBinding(ComponentName componentName) {
            AppLogger.debug(getTAG(), "onNullBinding");
            setmService(KESLicenseHandler.this, null);
            // With the budget at 2, the first failure rebinds and leaves 1. A second failure
            // rebinds and leaves 0. A third completes with 1002.
            if (getmCountUnbinding(KESLicenseHandler.this) > 0) {
                decMCountUnbinding(KESLicenseHandler.this);
                callMethod(KESLicenseHandler.this, KESLicenseEvent.RETRY_BINDING_KES);
            } else {
                finishLicensing(KESLicenseHandler.this, 1002);
            }
        }

        @Override
        public void onBindingDied(ComponentName componentName) {
            AppLogger.debug(getTAG(), "onBindingDied");
            setmService(KESLicenseHandler.this, null);
            if (getmCountUnbinding(KESLicenseHandler.this) > 0) {
                decMCountUnbinding(KESLicenseHandler.this);
                callMethod(KESLicenseHandler.this, KESLicenseEvent.RETRY_BINDING_KES);
            } else {
                finishLicensing(KESLicenseHandler.this, 1002);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLogger.debug(getTAG(), "onServiceDisconnected");
            // Only the stub is cleared here; no retry or completion is posted.
            setmService(KESLicenseHandler.this, null);
        }
    }

}
