/*
 * A report screen with a spinner that switches between configuration results and received
 * policies, plus a menu that exports results, policies or historical events to text files. On
 * Android Q and later each export opens the system document picker, and onActivityResult posts a
 * SaveReportRunnable with the chosen URI. Below Q, configuration and policy exports post an
 * ExportRunnable directly, and granted storage-permission requests post further ExportRunnable
 * codes. All file work goes to mHandler, whose looper runs on a HandlerThread started in onCreate
 * and stopped in onDestroy. Between onStart and onStop the activity is registered with UIManager
 * and subscribed to UpdateReportEvent on RxBus.
 */
package com.samsung.android.knox.kpu.agent.ui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Spinner;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.report.RxBus;
import com.samsung.android.knox.kpu.agent.report.UpdateReportEvent;
import com.samsung.android.knox.kpu.common.KPUConstants;

import callbacks.CallbackAdapter;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import compat.ItemAdapter;
import io.reactivex.disposables.Disposable;
import app.ui.PolicyReceivedFragment;
import app.ui.ReportDetailFragment;
import app.kpu.util2.KnoxUtils;
import listeners.SpinnerSelectionListener;
import permissions.PermissionRequester;
import io.reactivex.Observable;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

public class KPUReportActivity extends AppCompatActivity implements UiCallback {
    private static final String HISTORICAL_EVENTS_FILE_NAME = "HistoricalEvents_";
    private static final String POLICICES_FILE_NAME = "ReceivedPolicies_";
    private static final String REPORT_FILE_NAME = "ConfigurationResults_";
    /**
     * These request codes map each picker launch to a SaveReportRunnable code in onActivityResult:
     * 2 to 0, 3 to 1 and 4 to 2.
     */
    private static final int REQUEST_KSP_HISTORICAL_EVENTS_CODE = 4;
    private static final int REQUEST_KSP_POLICY_CODE = 3;
    private static final int REQUEST_KSP_REPORT_CODE = 2;
    public static String TAG = "KPUReportActivity";
    private static final String VERBOSE_TITLE = "VERBOSE TITLE";
    public Context mContext;
    private Handler mHandler;
    Spinner mSpinner;
    /**
     * Built once by initArray and null until then.
     */
    String[] spinnerItems = null;
    public int currentItem = 0;
    private HandlerThread mHandlerThread = null;
    private ExportResultNotifier mExportCallback = null;
    /**
     * Guards the lazy creation of mExportCallback in getCallbackInstance.
     */
    private final Object lock = new Object();
    private Disposable disposable = null;

    private void changeSpinner() {
        this.mSpinner.setDropDownHorizontalOffset(-300);
        this.mSpinner.setDropDownVerticalOffset(0);
        ItemAdapter itemAdapter = new ItemAdapter(this, this, this.spinnerItems);
        this.mSpinner.setAdapter(itemAdapter);
        this.mSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(2, this));
    }

    private void exportConfigurationResultToFile() {
        KpuLog.logInfo(TAG, "exportConfigurationResultToFile", false);
        // From Q onward the user picks the destination through the document picker, so no storage
        // permission is involved; the URI comes back in onActivityResult.
        if (KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("application/txt");
            // The suggested file name is the prefix, a timestamp and ".txt"; the user can edit it
            // in the picker.
            intent.putExtra("android.intent.extra.TITLE", REPORT_FILE_NAME + KnoxUtils.getTimestamp() + ".txt");
            startActivityForResult(intent, REQUEST_KSP_REPORT_CODE);
            return;
        }
        // Below Q the export runs on the handler thread with code 0 instead of opening a picker.
        this.mHandler.post(new ExportRunnable(this, 0));
    }

    private void exportHistoricalEventToFile() {
        KpuLog.logInfo(TAG, "exportHistoricalEventToFile", false);
        if (KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("application/txt");
            intent.putExtra("android.intent.extra.TITLE", HISTORICAL_EVENTS_FILE_NAME + KnoxUtils.getTimestamp() + ".txt");
            startActivityForResult(intent, REQUEST_KSP_HISTORICAL_EVENTS_CODE);
        }
    }

    private void exportReceivedPoliciesToFile() {
        KpuLog.logInfo(TAG, "exportReceivedPoliciesToFile", false);
        if (KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("application/txt");
            intent.putExtra("android.intent.extra.TITLE", POLICICES_FILE_NAME + KnoxUtils.getTimestamp() + ".txt");
            startActivityForResult(intent, REQUEST_KSP_POLICY_CODE);
            return;
        }
        this.mHandler.post(new ExportRunnable(this, 1));
    }

    /**
     * Creates one ExportResultNotifier under lock, so all callers share the same object; after
     * onDestroy clears it, the next call creates a new one.
     */
    final ExportResultNotifier getCallbackInstance() {
        synchronized (this.lock) {
            if (this.mExportCallback == null) {
                this.mExportCallback = new ExportResultNotifier(this);
            }
            return this.mExportCallback;
        }
    }

    private void initArray() {
        // Runs only once; a non-null spinnerItems is kept as it is.
        if (this.spinnerItems == null) {
            if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                // Three entries appear only in PO mode below Android R, with a stored
                // cross-profile policy whose transfer is not stopped. For example, PO on R, or PO
                // with transfer stopped, gets the two-entry list.
                if (!(KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R) || PolicyPreferences.getInstance().getCrossProfilePolicy() == null || PolicyPreferences.getInstance().isCrossProfileTransferStopped())) {
                    String[] items = new String[3];
                    this.spinnerItems = items;
                    items[0] = getApplicationContext().getResources().getString(R.string.configuration_results);
                    this.spinnerItems[1] = getApplicationContext().getResources().getString(R.string.po_policies_received);
                    this.spinnerItems[2] = getApplicationContext().getResources().getString(R.string.do_policies_received);
                    return;
                }
            }
            String[] items = new String[2];
            this.spinnerItems = items;
            items[0] = getApplicationContext().getResources().getString(R.string.configuration_results);
            this.spinnerItems[1] = getApplicationContext().getResources().getString(R.string.policies_received);
        }
    }

    /**
     * Returns true at once if write permission is held. Otherwise it starts a request and returns
     * false, and the outcome arrives later in onRequestPermissionsResult: code 0 for
     * CONFIGURATION_RESULT, code 1 for any other type.
     */
    final boolean isStoragePermissionGranted(KPUConstants.VERBOSE_EXPORT_TYPE exportType) {
        if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            KpuLog.logInfo(TAG, "Permission is granted", false);
            return true;
        }
        KpuLog.logInfo(TAG, "Permission is revoked", false);
        if (exportType == KPUConstants.VERBOSE_EXPORT_TYPE.CONFIGURATION_RESULT) {
            PermissionRequester.requestPermissions((Activity) this.mContext, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
        } else {
            PermissionRequester.requestPermissions((Activity) this.mContext, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        }
        return false;
    }

    /**
     * Index 1 shows PolicyReceivedFragment with isCrossProfileKey false, index 2 shows it with
     * true, and any other index, including 0, shows ReportDetailFragment; these match the spinner
     * positions built in initArray.
     */
    public final void refreshFragment(int index) {
        KpuLog.logDebug(TAG, "refreshFragment() - index:  " + index, false);
        FragmentTransaction beginTransaction = getFragmentManager().beginTransaction();
        if (index != 1) {
            if (index != 2) {
                ReportDetailFragment reportDetailFragment = new ReportDetailFragment(this.mContext);
                beginTransaction.replace(R.id.content, reportDetailFragment);
            } else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isCrossProfileKey", true);
                PolicyReceivedFragment policyReceivedFragment = new PolicyReceivedFragment();
                policyReceivedFragment.setArguments(bundle);
                beginTransaction.replace(R.id.content, policyReceivedFragment);
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isCrossProfileKey", false);
            PolicyReceivedFragment policyReceivedFragment = new PolicyReceivedFragment();
            policyReceivedFragment.setArguments(bundle);
            beginTransaction.replace(R.id.content, policyReceivedFragment);
        }
        beginTransaction.commit();
    }

    @Override
    public void hide() {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        KpuLog.logInfo(TAG, "Result code after saving file name = " + resultCode + " for req = " + requestCode, false);
        // A cancelled picker or a result without a URI is ignored.
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
            Uri data = intent.getData();
            // The request code chooses the SaveReportRunnable code for the picked URI; unknown
            // codes are ignored.
            if (requestCode == REQUEST_KSP_REPORT_CODE) {
                this.mHandler.post(new SaveReportRunnable(this, data, 0));
            } else if (requestCode == REQUEST_KSP_POLICY_CODE) {
                this.mHandler.post(new SaveReportRunnable(this, data, 1));
            } else if (requestCode == REQUEST_KSP_HISTORICAL_EVENTS_CODE) {
                this.mHandler.post(new SaveReportRunnable(this, data, 2));
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        KpuLog.logDebug(TAG, "onCreate()", false);
        super.onCreate(bundle);
        this.mContext = this;
        requestWindowFeature(8);
        setContentView(R.layout.activity_verbose_main_layout);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // initArray must run before changeSpinner, which builds its adapter from spinnerItems.
        initArray();
        this.mSpinner = (Spinner) findViewById(R.id.spinner_policy);
        changeSpinner();
        // mHandler is created only after start(), because getLooper() has no looper to return
        // before the thread runs.
        HandlerThread handlerThread = new HandlerThread("KPUReportActivity");
        this.mHandlerThread = handlerThread;
        handlerThread.start();
        this.mHandler = new Handler(this.mHandlerThread.getLooper());
        Intent intent = getIntent();
        if (intent != null) {
            String stringExtra = intent.getStringExtra(VERBOSE_TITLE);
            // An optional VERBOSE TITLE extra replaces the action bar title; a missing or empty
            // extra keeps the default.
            if (stringExtra != null && !TextUtils.isEmpty(stringExtra) && supportActionBar != null) {
                supportActionBar.setTitle(stringExtra);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        KpuLog.logDebug(TAG, "onCreateOptionsMenu()", false);
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.verbose_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        KpuLog.logDebug(TAG, "onDestroy", false);
        super.onDestroy();
        HandlerThread handlerThread = this.mHandlerThread;
        if (handlerThread != null) {
            // quitSafely lets messages that are already due finish before the looper stops, so a
            // just-posted export still runs.
            handlerThread.quitSafely();
        }
        // Clearing the cached callback makes the next getCallbackInstance call create a fresh one.
        if (this.mExportCallback != null) {
            this.mExportCallback = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        super.onOptionsItemSelected(menuItem);
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_export_historical_events) {
            exportHistoricalEventToFile();
        } else if (itemId == R.id.action_export_policy_received) {
            exportReceivedPoliciesToFile();
        } else if (itemId == R.id.action_export_result) {
            exportConfigurationResultToFile();
        }
        // Every item, including unknown ones, is reported as handled.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When granted, code 0 (a CONFIGURATION_RESULT request) posts ExportRunnable 2 and code 1
        // posts ExportRunnable 3. An empty grantResults array, as from a cancelled request, counts
        // as denied.
        if (requestCode != 0) {
            if (requestCode != 1) {
                return;
            }
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                KpuLog.logInfo(TAG, "Permission denied Do nothing", false);
            } else {
                this.mHandler.post(new ExportRunnable(this, 3));
            }
        } else if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            KpuLog.logInfo(TAG, "Permission denied Do nothing", false);
        } else {
            this.mHandler.post(new ExportRunnable(this, 2));
        }
    }

    @Override
    public void onStart() {
        KpuLog.logInfo(TAG, "@onStart", false);
        super.onStart();
        UIManager.getInstance().registerActivity(this);
        // RxBus emits only while someone is subscribed, so UpdateReportEvents posted while this
        // activity is stopped are never delivered to it.
        Observable<UpdateReportEvent> events = RxBus.getInstance().register(UpdateReportEvent.class);
        CallbackAdapter callbackAdapter = new CallbackAdapter(15, this);
        Disposable observer = events.subscribe(callbackAdapter);
        this.disposable = observer;
    }

    @Override
    public void onStop() {
        KpuLog.logInfo(TAG, "@onStop", false);
        super.onStop();
        UIManager.getInstance().unregisterActivity(this);
        // Disposing and clearing here pairs with the new subscription made in each onStart, so
        // repeated start and stop cycles do not stack subscriptions.
        Disposable disposable = this.disposable;
        if (disposable != null) {
            if (!disposable.isDisposed()) {
                this.disposable.dispose();
            }
            this.disposable = null;
        }
    }

    @Override
    public void showToast(String message) {
    }

    @Override
    public void stopProgress() {
    }

    /**
     * Any progress update closes this screen; showToast and stopProgress do nothing here.
     */
    @Override
    public void updateProgress(String message) {
        finish();
    }
}
