/*
 * The start screen. onCreate binds the views, attaches ClickAction listeners to the summary layout
 * (code 0) and the apply button (code 1), shows the app version, and adds the owner mode to the
 * app name. onResume starts a background thread running c_2 with this activity when no progress
 * dialog is open, and stopProgress starts it again after dismissing the dialog. The UiCallback
 * methods drive the dialog, toasts and closing, and UIManager holds the activity only between
 * onStart and onStop.
 */
package com.samsung.android.knox.kpu.agent.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.common.KPUConstants;

import androidx.activity.c_2;
import textutil.StringBuilderHelper;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

public class KPUStartActivity extends Activity implements UiCallback {
    public Button applyButton;
    public TextView appVersionText;
    public final String tag = "KPUStartActivity";

    public TextView customizedAppNameText;
    public View configDetailLayout;
    public TextView configDateText;
    /**
     * The creation time in milliseconds, which toString includes to tell instances apart.
     */
    public String createTime;
    public AlertDialog progressDialog;
    public TextView packageText;
    public TextView resultText;

    public TextView profileNameText;

    public static final int defaultValue = 0;

    @Override
    public final void hide() {
        KpuLog.logInfo(this.tag, "Closing activity", false);
        Dialog dialog = this.progressDialog;
        // The dialog is dismissed before finish so its window does not outlive the activity, and
        // cleared so a later updateProgress builds a new one.
        if (dialog != null && dialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        finish();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        KpuLog.logInfo(this.tag, "@onCreate", false);
        this.createTime = Long.toString(System.currentTimeMillis());
        setContentView(R.layout.kpu_start);
        ((LinearLayout) findViewById(R.id.summary_layout)).setOnClickListener(new ClickAction(this, 0));
        this.applyButton = (Button) findViewById(R.id.btn_apply_policy);
        this.appVersionText = (TextView) findViewById(R.id.app_version);
        this.configDetailLayout = findViewById(R.id.config_detail_layout);
        this.profileNameText = (TextView) findViewById(R.id.text_config_profile_name);
        this.configDateText = (TextView) findViewById(R.id.config_date);
        this.packageText = (TextView) findViewById(R.id.pkg);
        this.resultText = (TextView) findViewById(R.id.result);
        this.applyButton.setOnClickListener(new ClickAction(this, 1));
        String packageName = getPackageName();
        PackageManager packageManager = DeviceState.getContext().getPackageManager();
        String versionName;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            // The version text falls back to an empty string if the package info is null or the
            // package is not found, so the format string always gets an argument.
            if (packageInfo != null) {
                versionName = packageInfo.versionName;
            } else {
                versionName = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            KpuLog.logError("Utils", e.getMessage());
            versionName = "";
        }
        this.appVersionText.setText(getResources().getString(R.string.app_version, new Object[]{versionName}));
        this.customizedAppNameText = (TextView) findViewById(R.id.customized_app_name_do_po);
        // The suffix follows the owner mode: PO with the flag set gets " - WP-C", DO gets " - DO",
        // and every other case, including PO without the flag, gets " - PO". It is added to the
        // name already in the layout.
        if (DeviceState.isFlagISet() && DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
            TextView textView = this.customizedAppNameText;
            textView.setText(this.customizedAppNameText.getText() + " - WP-C");
        } else if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
            TextView textView = this.customizedAppNameText;
            textView.setText(this.customizedAppNameText.getText() + " - DO");
        } else {
            TextView textView = this.customizedAppNameText;
            textView.setText(this.customizedAppNameText.getText() + " - PO");
        }
    }

    @Override
    public final void onDestroy() {
        KpuLog.logInfo(this.tag, "@onDestroy", false);
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        KpuLog.logInfo(this.tag, "@onPause", false);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        KpuLog.logInfo(this.tag, "@onResume Flavor is prod", false);
        // The background thread is not started while a progress dialog is open.
        if (this.progressDialog == null) {
            new Thread(new c_2(15, this)).start();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        UIManager.getInstance().registerActivity(this);
    }

    @Override
    public final void onStop() {
        KpuLog.logInfo(this.tag, "@onStop", false);
        super.onStop();
        UIManager.getInstance().unregisterActivity(this);
    }

    @Override
    public final void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void stopProgress() {
        Dialog dialog = this.progressDialog;
        // The dialog is dismissed and cleared before the background thread restarts, so the next
        // updateProgress builds a fresh dialog.
        if (dialog != null && dialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        new Thread(new c_2(15, this)).start();
    }

    @Override
    public final String toString() {
        return StringBuilderHelper.build(new StringBuilder("KPUActivity("), this.createTime, ")");
    }

    @Override
    public final void updateProgress(String message) {
        // The dialog is built once and is not cancelable, so only stopProgress or hide can dismiss
        // it; later calls reuse it and only change its text.
        if (this.progressDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            builder.setCancelable(false);
            builder.setView(R.layout.layout_dialog);
            this.progressDialog = builder.create();
            this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams attributes = this.progressDialog.getWindow().getAttributes();
            attributes.gravity = 17;
            this.progressDialog.getWindow().setAttributes(attributes);
        }
        // The text is set after show(), because the AlertDialog installs its custom view when it
        // is first shown; before that, progress_dialog_text would not be found.
        this.progressDialog.show();
        ((TextView) this.progressDialog.findViewById(R.id.progress_dialog_text)).setText(message);
    }
}
