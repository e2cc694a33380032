/*
 * Keeps the policy-application report as JSON in PolicyPreferences and turns it into every outward
 * form: per-category updates, text exports, a list of items for the UI, keyed app states for the
 * enterprise feedback channel, and a record inserted into a content provider. A lazily created
 * singleton sets up the restrictions manager and the feedback reporter, and loads static maps of
 * titles and default values from the app's manifest restrictions. Each mutator follows the same
 * order: read the stored JSON through getReport, change the category map, set timestamp and
 * status, then serialize and write it back. The mStatus field carries a failure from one save to
 * the next until resetStatus clears it. Below SDK 30, and only while cross-profile transfer has
 * not stopped, the cross-profile report is merged into exports, UI items and sent states.
 */
package com.samsung.android.knox.kpu.agent.report;

import android.content.ContentValues;
import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.enterprise.feedback.KeyedAppState;
import androidx.enterprise.feedback.KeyedAppStatesCallback;
import androidx.enterprise.feedback.KeyedAppStatesReporter;

import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.ui.ExportResultNotifier;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUConstants.KPU_STATUS;

import app.core.KaiReportData;

import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.ReportItem;
import model.ReportItemBuilder;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

import app.kpu.util2.GsonProvider;
import app.kpu.util2.KnoxUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportManager {

    private static final String TAG = "ReportManager";

    /**
     * Chunk size, in bytes, for each read and write pass in copyFile.
     */
    public static final int BUFFER_SIZE = 1024;

    /**
     * Title of each manifest restriction key, nested keys included. Static, so building the
     * singleton clears and refills it; lookups fall back to hard-coded resource titles when a key
     * is absent.
     */
    private static Map<String, String> appRestrictionsTitleMap = new HashMap<>();
    /**
     * Default value per manifest restriction key. Bundle and bundle-array entries get no entry
     * here, so lookups for them return null.
     */
    private static Map<String, Object> appRestrictionsDefaultValueMap = new HashMap<>();
    /**
     * Assigned in the constructor and read by initKeyTitlePair, so it must be set before the maps
     * are loaded.
     */
    private static RestrictionsManager mRestrictionsManager;
    /**
     * Singleton created under MSYNCH by getInstance.
     */
    private static ReportManager sInstance;

    /**
     * Guards singleton creation and the whole typed export. The synchronized instance methods lock
     * on the instance itself, which is a separate lock from this one.
     */
    private static final Object MSYNCH = new Object();

    /**
     * Status carried between saves. Once it holds POLICY_FAILURE or FAILURE,
     * saveReportWithCategory keeps it until resetStatus sets it back to SUCCESS.
     */
    private KPU_STATUS mStatus = KPU_STATUS.SUCCESS;

    /**
     * Sends keyed app states. Created in the constructor and created again in sendReport if it is
     * null.
     */
    private static KeyedAppStatesReporter keyedAppStatesReporter;

    /**
     * Writes content to a caller-chosen document URI opened in "w" mode. If content is null, a
     * placeholder line is written instead. Exceptions are logged, not thrown, and a null
     * descriptor leaves exportDone false, so the caller always gets exactly one success or error
     * callback. Its label is ConfigurationResults for CONFIGURATION_RESULT and ReceivedPolicies
     * for any other type.
     */
    public void exportFile(KPUConstants.VERBOSE_EXPORT_TYPE TYPE, Uri uri, String content, ExportResultNotifier notifier) {
        boolean exportDone = false;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = DeviceState.getContext().getContentResolver().
                    openFileDescriptor(uri, "w");
            if (pfd != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                String text = content;
                if (content == null) {
                    text = "No policies received";
                }
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                fileOutputStream.write((text).getBytes());
                fileOutputStream.flush();
                fileOutputStream.close();
                exportDone = true;
            }
        } catch (Exception e) {
            KpuLog.logError(TAG, e.getMessage());
        } finally {
            // Closing the descriptor in finally releases it even when the write throws.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The notifier is called only after the finally block, so the descriptor is already closed
        // when the user sees the result.
        if (exportDone) {
            if(TYPE == KPUConstants.VERBOSE_EXPORT_TYPE.CONFIGURATION_RESULT) {
                notifier.showExportSuccess("ConfigurationResults");
            } else {
                notifier.showExportSuccess("ReceivedPolicies");
            }
        } else {
            if(TYPE == KPUConstants.VERBOSE_EXPORT_TYPE.CONFIGURATION_RESULT) {
                notifier.showExportError("ConfigurationResults");
            } else {
                notifier.showExportError("ReceivedPolicies");
            }
        }
    }

    /**
     * Picks the text and a timestamped file name by export type, then writes the file through the
     * private overload. Everything happens under MSYNCH, so two exports never interleave their
     * reads of preferences with their writes.
     */
    public void exportFile(KPUConstants.VERBOSE_EXPORT_TYPE TYPE, ExportResultNotifier notifier) {

        KpuLog.logDebug(TAG, "exportFile(): type =  " + (TYPE == KPUConstants.VERBOSE_EXPORT_TYPE.CONFIGURATION_RESULT ?
                "CONFIGURATION_RESULT" : "RECEIVED_POLICIES"), false);

        String text;
        String fileName;

        synchronized(MSYNCH) {
            switch (TYPE) {
                case CONFIGURATION_RESULT: {
                    fileName = "ConfigurationResults" + KnoxUtils.getTimestamp() + ".txt";
                    // From SDK 30 on, or once cross-profile transfer has stopped, only this
                    // profile's report is exported. Otherwise the cross-profile report string is
                    // concatenated straight after it, with no separator.
                    if(PolicyPreferences.getInstance().isCrossProfileTransferStopped() || KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
                        text = PolicyPreferences.getInstance().getReport();
                    } else {
                        text = PolicyPreferences.getInstance().getReport() + PolicyPreferences.getInstance().getCrossProfileReport();
                    }
                    break;
                }
                case RECEIVED_POLICIES: {
                    fileName = "ReceivedPolicies" + KnoxUtils.getTimestamp() + ".txt";
                    // The masked policy is exported. The cross-profile policy follows after a
                    // header line only when it is non-null and the SDK is below 30.
                    text = PolicyPreferences.getInstance().getMaskedCurrentPolicy();
                    String crossProfilePolicy = PolicyPreferences.getInstance().getCrossProfilePolicy();
                    if(crossProfilePolicy != null && !KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
                        text += "\n" + "------Cross Profile Policy-----" + "\n" + crossProfilePolicy;
                    }
                    break;
                }

                // An unexpected type shows a short toast through the notifier's activity and
                // returns without writing a file or calling the notifier.
                default: {
                    Toast.makeText(notifier.activity.mContext,
                            notifier.activity.getResources().getString(R.string.export_type_error),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

            }

            // Still inside the MSYNCH block, so the file write is serialized as well.
            exportFile(fileName, text, notifier);
        }
    }
    /**
     * Writes text to a new file under a Downloads folder, but only when external storage is
     * mounted. In any other storage state nothing is written and the notifier is not called.
     */
    private void exportFile(String fileName, String text, ExportResultNotifier notifier) {
        File destFile = null;
        FileOutputStream outFile = null;
        boolean exportDone = false;

        String state = Environment.getExternalStorageState();
        KpuLog.logInfo(TAG, "Storage state = " + state, false);

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // Below Q (API 29) the shared public Downloads folder is used. From Q on, the file
            // goes into the app-specific external Downloads folder.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                destFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
            } else {
                destFile = new File(DeviceState.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
            }
            // The path shown to the user is cut to start at the Downloads folder name. For
            // example, ".../files/Download/ReceivedPolicies<ts>.txt" becomes
            // "Download/ReceivedPolicies<ts>.txt". indexOf takes the first occurrence of that
            // name.
            String filePath = destFile.getAbsolutePath();
            int downloadsIndex = filePath.indexOf(Environment.DIRECTORY_DOWNLOADS);
            filePath = filePath.substring(downloadsIndex);
            KpuLog.logDebug(TAG, "filepath="+filePath, false);

            try {
                // createNewFile returns false when the file already exists. That case is only
                // logged, and writing continues.
                if(!destFile.createNewFile()) {
                    KpuLog.logInfo(TAG, "Failed to create new file", false);
                }
                // Opened in append mode, so a file that already exists under the same name gets
                // the text added at its end.
                outFile = new FileOutputStream(destFile, true);
                outFile.write(text.getBytes());
                outFile.flush();
                outFile.close();
                exportDone = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (outFile != null) {
                    try {
                        outFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Success and error are both reported with the shortened path.
            if (exportDone) {
                notifier.showExportSuccess(filePath);
            } else {
                notifier.showExportError(filePath);
            }
        }
    }
    /**
     * Order matters: the restrictions manager must exist before initKeyTitlePair reads manifest
     * restrictions through it. The constructor is private, so instances come only from
     * getInstance.
     */
    private ReportManager() {
        mRestrictionsManager = (RestrictionsManager) DeviceState.getContext()
                .getSystemService(Context.RESTRICTIONS_SERVICE);
        // Load keys, titles and default values of the manifest restrictions into hash maps

        initKeyTitlePair();

        keyedAppStatesReporter = KeyedAppStatesReporter.create(DeviceState.getContext());
    }

    /**
     * Every call takes MSYNCH, so at most one instance is created even if threads race here.
     */
    public static ReportManager getInstance() {
        synchronized(MSYNCH) {
            if (sInstance == null) {
                sInstance = new ReportManager();
            }
            return sInstance;
        }
    }

    /**
     * Stamps the stored report with the current time and the given status. A SUCCESS is lowered to
     * POLICY_FAILURE when ReportUtils still finds failures in the stored categories. The report is
     * written back and mStatus is then reset to SUCCESS. Categories are not changed. With no
     * readable stored report, nothing is written and mStatus is left as it was.
     */
    public synchronized void updateReportWithCategoryForReapply(KPU_STATUS status) {
        KpuLog.logInfo(TAG, "@updateReportWithCategoryForReapply -> " + status.name(), false);

        Report report = getReport();

        if(report != null) {
            HashMap<String, CategoryReport> categoryReportMap = report.getCategoryMap();

            report.setTimeStamp(System.currentTimeMillis());

            mStatus = status;
            if(status == KPU_STATUS.SUCCESS && ReportUtils.checkIfFailureStillExistAfterReapply(categoryReportMap)) {
                mStatus = KPU_STATUS.POLICY_FAILURE;
            }
            report.setStatus(mStatus);

            String reportJson = GsonProvider.gson.toJson(report);

            PolicyPreferences.getInstance().setReport(reportJson);

            resetStatus();
        }
    }

    /**
     * saves the report result in json format
     * @param categoryName name of category
     * @param categoryReport report of category
     */
    public synchronized void saveReportWithCategory(String categoryName, CategoryReport categoryReport, KPU_STATUS status) {
        // Creates a new Report when none can be read. An unparsable stored report is therefore
        // replaced by one that holds only this category.
        KpuLog.logInfo(TAG, "@saveReportWithCategory -> " + categoryName, false);

        Report report = getReport();
        HashMap<String, CategoryReport> categoryReportMap = null;

        if (report != null) {
            categoryReportMap = report.getCategoryMap();
        } else {
            report = new Report();
        }

        // Covers a stored report that exists but has no category map.
        if (categoryReportMap == null) {
            categoryReportMap = new HashMap<>();
        }

        // put replaces any earlier report for the same category, so saving a category again
        // overwrites it rather than merging keys.
        categoryReportMap.put(categoryName, categoryReport);

        report.setTimeStamp(System.currentTimeMillis());
        // Failure is sticky. For example, after a save with POLICY_FAILURE, a later save with
        // SUCCESS keeps POLICY_FAILURE until resetStatus runs.
        if(mStatus != KPU_STATUS.POLICY_FAILURE && mStatus != KPU_STATUS.FAILURE){
            mStatus = status;
        }
        // A re-apply that the framework requested sends the report only if this changed its status.
        if (report.getStatus() != mStatus) {
            // The flag is only ever set to true here. It compares against the status read from
            // storage, before setStatus overwrites it.
            PolicyPreferences.getInstance().editor.putBoolean("REPORT_STATUS_CHANGED_KEY", true).apply();
        }
        report.setStatus(mStatus);
        report.setCategoryMap(categoryReportMap);
        
        String reportJson = GsonProvider.gson.toJson(report);

        // The whole report is serialized and replaces the stored JSON.
        PolicyPreferences.getInstance().setReport(reportJson);
    }

    /**
     * Clears the carried failure, so the next saveReportWithCategory takes its status argument
     * again.
     */
    public synchronized void resetStatus() {
        mStatus = KPU_STATUS.SUCCESS;
    }

    /**
     * remove report item with category name from the result
     * @param categoryName name of category
     */
    public synchronized void removeReport(String categoryName) {
        // Drops one category from the stored report. Status and timestamp are left as they are. An
        // empty name, or no readable stored report, returns without writing anything.
        KpuLog.logInfo(TAG, "@removeReport -> " + categoryName, false);

        if(TextUtils.isEmpty(categoryName)){
            return;
        }

        Report report = getReport();

        if (report == null) {
            return;
        }

        HashMap<String, CategoryReport> categoryReportMap = report.getCategoryMap();

        if (categoryReportMap != null) {
            categoryReportMap.remove(categoryName);
        }

        // A missing map stays null, and the report is still written back.
        report.setCategoryMap(categoryReportMap);

        String reportJson = GsonProvider.gson.toJson(report);

        KpuLog.logInfo(TAG, "@removeReport - removed!", false);

        PolicyPreferences.getInstance().setReport(reportJson);
    }

    /**
     *
     * @param categoryName name of category
     * @return the report of the category, or null
     */
    public CategoryReport getReportWithCategory(String categoryName) {
        // Parses the stored JSON again on each call and returns that category's report. An empty
        // stored string, an unknown category, or any parsing exception (logged) gives null. This
        // method is not synchronized, unlike the mutators.
        KpuLog.logInfo(TAG, "@getReportWithCategory -> " + categoryName, false);

        String categoryReportServerJsonString = PolicyPreferences.getInstance().getReport();

        CategoryReport categoryReport = null;

        if (!TextUtils.isEmpty(categoryReportServerJsonString)) {
            try {
                Report report = GsonProvider.gson.fromJson(categoryReportServerJsonString, Report.class);
                if (report != null && report.getCategoryReport(categoryName) != null) {
                    categoryReport = report.getCategoryReport(categoryName);
                }
            } catch (Exception e) {
                KpuLog.errorWithTrace(TAG, e.getMessage(), e);
            }
        }

        return categoryReport;
    }

    /**
     * Treats content as a base path and copies content + ".1" and then content + ".0", in that
     * order, into the URI. A missing or unreadable source is logged and skipped, so the export
     * still counts as done when neither file exists and the output is empty.
     */
    public void copyFile(KPUConstants.VERBOSE_EXPORT_TYPE TYPE, Uri uri, String content, ExportResultNotifier notifier) {
        int bytesRead;
        byte[] buffer = new byte[BUFFER_SIZE];

        KpuLog.infoFormatted(TAG, "copyFile", "");
        boolean exportDone = false;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = DeviceState.getContext().getContentResolver().
                    openFileDescriptor(uri, "w");
            if (pfd != null) {
                FileOutputStream outFileStream = new FileOutputStream(pfd.getFileDescriptor());

                FileInputStream inFileStream = null;
                try {
                    inFileStream = new FileInputStream(content + ".1");
                    // read returns -1 at end of file, and the loop stops on any result that is not
                    // positive. Each pass copies at most BUFFER_SIZE bytes.
                    while ((bytesRead = inFileStream.read(buffer,0,BUFFER_SIZE)) > 0){
                        outFileStream.write(buffer, 0, bytesRead);
                    }
                } catch (Exception e) {
                    KpuLog.infoFormatted(TAG, "copyFile", "KSP historical events file(1) not existed");
                } finally {
                    if (inFileStream != null) {
                        try {
                            inFileStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    // The same variable is reused for the second file. The first stream was
                    // already closed in the finally block above.
                    inFileStream = new FileInputStream(content + ".0");
                    while ((bytesRead = inFileStream.read(buffer,0,BUFFER_SIZE)) > 0){
                        outFileStream.write(buffer, 0, bytesRead);
                    }
                } catch (Exception e) {
                    KpuLog.infoFormatted(TAG, "copyFile", "KSP historical events file(0) not existed");
                } finally {
                    if (inFileStream != null) {
                        try {
                            inFileStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // exportDone is set once the output stream is flushed and closed, whether or not
                // any source file was copied.
                outFileStream.flush();
                outFileStream.close();
                exportDone = true;
            }
        } catch (Exception e) {
            KpuLog.logError(TAG, e.getMessage());
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (exportDone) {
            notifier.showExportSuccess("HistoricalEvents");
        } else {
            notifier.showExportError("HistoricalEvents");
        }
    }

    /**
     * Returns the stored report as JSON with KPU_CATEGORY's "profileName" entry removed. When that
     * entry's policy status is false, it is first copied under "doPoliciesIsControlled". Only the
     * returned string changes; the stored report is not rewritten. With no stored report, Gson
     * serializes null as the text "null".
     */
    public String updateCrossProfileReport() {
        KpuLog.logInfo(TAG, "@updateCrossProfileReport", false);

        Report report = getReport();
        if (report != null) {
            HashMap<String, CategoryReport> categoryReportMap = report.getCategoryMap();
            if (categoryReportMap != null) {
                CategoryReport captureCategoryReport = categoryReportMap.get("KPU_CATEGORY");
                if (captureCategoryReport != null && captureCategoryReport.getKeyReport("profileName") != null) {
                    KeyReport keyReport = captureCategoryReport.getKeyReport("profileName");
                    if(!keyReport.getPolicyStatus()) { //if not success
                        captureCategoryReport.setKeyReport("doPoliciesIsControlled", keyReport);
                    }
                    captureCategoryReport.removeKeyFromReport("profileName");
                    categoryReportMap.put("KPU_CATEGORY", captureCategoryReport);
                    report.setCategoryMap(categoryReportMap);
                }
            }
        }

        return GsonProvider.gson.toJson(report);
    }

    /**
     * Records a failing entry saying the cross-profile response expired. The stored KPU_CATEGORY
     * is reused, so its other keys survive. Saving through saveReportWithCategory with
     * POLICY_FAILURE also makes the carried status a failure.
     */
    public void saveCrossProfileResponseExpired(boolean isDpNotCare) {
        KpuLog.logInfo(TAG, "@saveCrossProfileResponseExpired", false);

        Report report = getInstance().getReport();
        CategoryReport capturedCategoryReport = null;

        if (report != null) {
            capturedCategoryReport = report.getCategoryMap()
                    .get("KPU_CATEGORY");
        }

        CategoryReport categoryReport = capturedCategoryReport;
        if (categoryReport == null) {
            categoryReport = new CategoryReport();
        }

        // true writes to the "do" key, false to the "po" key.
        String keyInCategoryReport = isDpNotCare
                ? "doPoliciesIsControlled"
                : "poPoliciesIsControlled";

        KeyReport keyReport = new KeyReport();
        // A report status of 2 matches KeyedAppState.SEVERITY_ERROR, so this entry is sent as an
        // error. Entries with status 0 are skipped when building states and UI items.
        keyReport.setReportStatus(2);
        keyReport.setPolicyStatus(false);
        keyReport.setMessage(KnoxUtils.formatTagged(DeviceState.getContext().getResources().getString(R.string.error_comp_wait_report_expire),
                0, null));
        categoryReport.setKeyReport(keyInCategoryReport, keyReport);

        getInstance().saveReportWithCategory("KPU_CATEGORY", categoryReport, KPU_STATUS.POLICY_FAILURE);
    }

    /**
     * Same flow as saveCrossProfileResponseExpired, but the message is the retry-expired text.
     */
    public void saveCrossProfileRetryExpired(boolean isDpNotCare) {
        KpuLog.logInfo(TAG, "@saveCrossProfileRetryExpired", false);
        Resources resources = DeviceState.getContext().getResources();

        Report report = getInstance().getReport();
        CategoryReport capturedCategoryReport = null;

        if (report != null) {
            capturedCategoryReport = report.getCategoryMap()
                    .get("KPU_CATEGORY");
        }

        CategoryReport categoryReport = capturedCategoryReport;
        if (categoryReport == null) {
            categoryReport = new CategoryReport();
        }

        String keyInCategoryReport = isDpNotCare
                ? "doPoliciesIsControlled"
                : "poPoliciesIsControlled";

        KeyReport keyReport = new KeyReport();
        keyReport.setReportStatus(2);
        keyReport.setPolicyStatus(false);
        // The two owner titles fill the message in an order set by the flag. With isDpNotCare
        // true, the profile owner title comes first and the device owner title second; with false,
        // the order is reversed.
        keyReport.setMessage(KnoxUtils.formatTagged(DeviceState.getContext().getResources().getString(R.string.error_cross_profile_retry_expire,
                (isDpNotCare ? resources.getString(R.string.profile_owner_title) : resources.getString(R.string.device_owner_title)),
                (isDpNotCare ? resources.getString(R.string.device_owner_title) : resources.getString(R.string.profile_owner_title))),
                15007, null));
        categoryReport.setKeyReport(keyInCategoryReport, keyReport);

        getInstance().saveReportWithCategory("KPU_CATEGORY", categoryReport, KPU_STATUS.POLICY_FAILURE);
    }

    /**
     * Overwrites the stored report as it is given. mStatus, the timestamp and the status-changed
     * flag are not touched.
     */
    public void saveReport(Report report) {
        String reportJson = GsonProvider.gson.toJson(report);

        PolicyPreferences.getInstance().setReport(reportJson);
    }

    /**
     * logs the stored report
     */
    public void printCurrentReport() {
        // Logs the raw stored JSON. The "" + prefix makes a missing report print as "null".
        String combinedResult = PolicyPreferences.getInstance().getReport();

        KpuLog.logInfo(TAG, "@printCurrentReport : ", false);
        KpuLog.logInfo(TAG, "" + combinedResult, false);
    }

    /**
     * Logs this profile's report and then the cross-profile report, both raw.
     */
    public void printCurrentCompReport() {
        String ownerResult = PolicyPreferences.getInstance().getReport();

        KpuLog.logInfo(TAG, "@printCurrentCompReport : ", false);
        KpuLog.logInfo(TAG, "" + ownerResult, false);
        KpuLog.logInfo(TAG, "" + PolicyPreferences.getInstance().getCrossProfileReport(), false);
    }

    /**
     * Returns null for keys absent from the manifest and for bundle types.
     */
    public Object getAppRestrictionsDefaultValue(String key) {
        return appRestrictionsDefaultValueMap.get(key);
    }

    /**
     *
     * @return the whole report result as an object of Report class
     */
    public Report getReport() {
        // Parses the stored JSON on every call. A missing string gives null through Gson, and any
        // Throwable during parsing is logged and also gives null. Every mutator builds on this, so
        // unreadable JSON is treated the same as no report.
        String categoryReportServerJsonString = PolicyPreferences.getInstance().getReport();

        Report report = null;

        try {
            report = GsonProvider.gson.fromJson(categoryReportServerJsonString, Report.class);
        } catch (Throwable throwable) {
            KpuLog.logInfo(TAG, "@getReport - exception reading current report : " + throwable.getMessage(), false);
            throwable.printStackTrace();
        }

        return report;
    }

    /**
     * Same parsing as getReport, applied to the cross-profile report string.
     */
    public Report getCrossProfileReport() {
        String categoryReportServerJsonString = PolicyPreferences.getInstance().getCrossProfileReport();

        Report report = null;
        try {
            report = GsonProvider.gson.fromJson(categoryReportServerJsonString, Report.class);
        } catch (Throwable throwable) {
            KpuLog.logInfo(TAG, "@getCrossProfileReport - exception reading current report : " + throwable.getMessage(), false);
            throwable.printStackTrace();
        }
        return report;
    }

    //Titles are returned from this function
    public String getTitleForApiKey(String key) {
        // A title that is absent or empty falls back to generateDynamicKeyTitleV2. For an empty
        // title, that method finds "" in the map and returns "". Only an absent key reaches its
        // hard-coded cases, and an unknown key yields null.
        String title = appRestrictionsTitleMap.get(key);
        return TextUtils.isEmpty(title) ? generateDynamicKeyTitleV2(key) : title;
    }

    /**
     * Builds the UI list: this profile's items first, then the cross-profile items appended after
     * them. Below SDK 30 only, and only while transfer has not stopped. Order within each part
     * follows HashMap iteration. Only JsonParseException is caught here.
     */
    public List<ReportItem> generateVerboseReportModelV2() {
        KpuLog.logInfo(TAG, "@generateVerboseReportModel", false);

        List<ReportItem> reportItems = new ArrayList<>();
        HashMap<String, CategoryReport> dpReportMap;

        //parse report json
        String reportJson = PolicyPreferences.getInstance().getReport();

        // A missing report string skips straight to the cross-profile part.
        if (reportJson != null) {
            try {
                dpReportMap = GsonProvider.gson.fromJson(reportJson, Report.class).getCategoryMap();
                // Each category's key map is flattened into the same list; category names do not
                // appear in the items.
                if (dpReportMap != null && dpReportMap.size() > 0) {
                    Set<Map.Entry<String, CategoryReport>> catSet = dpReportMap.entrySet();
                    for (Map.Entry<String, CategoryReport> catEntry : catSet) {
                        CategoryReport categoryReport = catEntry.getValue();
                        if (categoryReport != null) {
                            Map<String, KeyReport> keyReportMap
                                    = categoryReport.getKeyMap();
                            if (keyReportMap != null && keyReportMap.size() > 0) {
                                addReportToModel(reportItems, keyReportMap);
                            }
                        }
                    }
                }
            } catch (JsonParseException e) {
                KpuLog.errorWithTrace(TAG, e.getMessage(), e);
            }
        }

        // Cross-profile items are collected in their own list and appended as a block, so all of
        // them follow this profile's items.
        if(!PolicyPreferences.getInstance().isCrossProfileTransferStopped() && !KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
            //Check for CrossProfile
            ArrayList<ReportItem> poReportItems = new ArrayList<>();
            HashMap<String, CategoryReport> poReportMap;

            String reportJsonForCross = PolicyPreferences.getInstance().getCrossProfileReport();
            if (reportJsonForCross != null) {
                try {
                    poReportMap = GsonProvider.gson.fromJson(reportJsonForCross, Report.class).getCategoryMap();
                    if (poReportMap != null && poReportMap.size() > 0) {
                        Set<Map.Entry<String, CategoryReport>> catSet = poReportMap.entrySet();
                        for (Map.Entry<String, CategoryReport> catEntry : catSet) {
                            CategoryReport categoryReport = catEntry.getValue();
                            if (categoryReport != null) {
                                Map<String, KeyReport> keyReportMap
                                        = categoryReport.getKeyMap();
                                if (keyReportMap != null && keyReportMap.size() > 0) {
                                    addReportToModel(poReportItems, keyReportMap);
                                }
                            }
                        }
                    }
                } catch (JsonParseException e) {
                    KpuLog.errorWithTrace(TAG, e.getMessage(), e);
                }
            }
            reportItems.addAll(poReportItems);
        }
        return reportItems;
    }

    /**
     * generate a collection of KeyedAppState from the stored report and,
     * where applicable, the cross profile report
     *
     * @return generated key reports
     */
    private Collection<KeyedAppState> generateReport() {
        // Flattens every category of this profile's report and, under the same SDK and transfer
        // condition as the UI list, of the cross-profile report into one HashSet. sendReport casts
        // the result back to HashSet, so the concrete type must stay.
        KpuLog.logInfo(TAG, "@generateReport", false);

        HashSet<KeyedAppState> keyedAppStates = new HashSet<>();
        Report report = getReport();
        HashMap<String, CategoryReport> categoryReportMap;

        if (report != null) {
            categoryReportMap = report.getCategoryMap();
            if (categoryReportMap != null && categoryReportMap.size() > 0) {
                Set<Map.Entry<String, CategoryReport>> catSet = categoryReportMap.entrySet();
                for (Map.Entry<String, CategoryReport> catEntry : catSet) {
                    CategoryReport categoryReport = catEntry.getValue();
                    if (categoryReport != null) {
                        Map<String, KeyReport> keyReportMap = categoryReport.getKeyMap();
                        if (keyReportMap != null && keyReportMap.size() > 0) {
                            addKeyToEnterpriseReport(keyedAppStates, keyReportMap);
                        }
                    }
                }
            }
        }
        // Parse failures in either report come back as null from the getters, and that part is
        // then simply skipped.
        if(!PolicyPreferences.getInstance().isCrossProfileTransferStopped() && !KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
            Report captureReport = getCrossProfileReport();
            if (captureReport != null) {
                categoryReportMap = captureReport.getCategoryMap();
                if (categoryReportMap != null && categoryReportMap.size() > 0) {
                    Set<Map.Entry<String, CategoryReport>> catSet = categoryReportMap.entrySet();
                    for (Map.Entry<String, CategoryReport> catEntry : catSet) {
                        CategoryReport categoryReport = catEntry.getValue();
                        if (categoryReport != null) {
                            Map<String, KeyReport> keyReportMap = categoryReport.getKeyMap();
                            if (keyReportMap != null && keyReportMap.size() > 0) {
                                addKeyToEnterpriseReport(keyedAppStates, keyReportMap);
                            }
                        }
                    }
                }
            }
        }

        return keyedAppStates;
    }

    /**
     * iterate the KeyReport Map that are transformed from a CategoryReport Map then add it to
     * the KeyedAppState collection.
     *
     * @param keyReportStates KeyedAppState collection to be updated
     * @param keyReportMap KeyReports that need to be put into model
     */
    private void addKeyToEnterpriseReport(Collection<KeyedAppState> keyReportStates, Map<String, KeyReport> keyReportMap) {
        // Turns each non-null key report into a KeyedAppState named by its map key. A report
        // status of 0 means nothing to send and is skipped. Any other status is passed as the
        // severity, matching KeyedAppState's SEVERITY_INFO (1) and SEVERITY_ERROR (2).
        KpuLog.logInfo(TAG, "@addKeyToEnterpriseReport", false);

        Set<Map.Entry<String, KeyReport>> keySet = keyReportMap.entrySet();

        for (Map.Entry<String, KeyReport> keyEntry : keySet) {
            KeyReport keyReport = keyEntry.getValue();
            if (keyReport != null) {
                if (keyReport.getReportStatus() == 0) {
                    continue;
                }

                KeyedAppState.KeyedAppStateBuilder builder = KeyedAppState.builder();

                builder.setKey(keyEntry.getKey());
                builder.setSeverity(keyReport.getReportStatus());

                // Message and data are optional; each is set only when present.
                if (keyReport.getMessage() != null) {
                    builder.setMessage(keyReport.getMessage());
                }

                if (keyReport.getData() != null) {
                    builder.setData(keyReport.getData());
                }

                keyReportStates.add(builder.build());
            }
        }
    }

    /**
     * iterate the KeyReport Map that are transformed from a CategoryReport Map then add it to
     * the report item list.
     *
     * @param reportItems report items to be updated
     * @param keyReportMap KeyReports that need to be put into model
     */
    private void addReportToModel(List<ReportItem> reportItems, Map<String, KeyReport> keyReportMap) {
        // Builds one UI item per key report whose status is not 0. It copies the message, report
        // status and policy status.
        KpuLog.logInfo(TAG, "@addReportToModel", false);

        Set<Map.Entry<String, KeyReport>> entries = keyReportMap.entrySet();

        for (Map.Entry<String, KeyReport> keyEntry : entries) {
            KeyReport keyReport = keyEntry.getValue();
            if (keyReport != null) {
                if (keyReport.getReportStatus() == 0) {
                    continue;
                }

                ReportItemBuilder builder = new ReportItemBuilder();

                String key = keyEntry.getKey();
                // Uses the dynamic title directly, without getTitleForApiKey's empty check, so
                // keys unknown to both the manifest and the hard-coded cases get a null title.
                builder.title = generateDynamicKeyTitleV2(key);

                if (keyReport.getMessage() != null) {
                    builder.message = keyReport.getMessage();
                }
                if (keyReport.getData() != null) {
                    keyReport.getData();
                }

                // The raw report status is kept, so the UI can tell severities apart.
                builder.reportStatus = keyReport.getReportStatus();
                builder.policyStatus = keyReport.getPolicyStatus();

                reportItems.add(new ReportItem(builder));
            }
        }
    }

    /**
     * Looks the key up in the manifest title map first, then checks four hard-coded keys whose
     * titles come from string resources. Any other key returns null.
     */
    private String generateDynamicKeyTitleV2(String key) {
        KpuLog.logInfo(TAG, "@generateDynamicKeyTitleV2: apiKey == " + key, false);
        String title = appRestrictionsTitleMap.get(key);
        if(title != null) {
            return title;
        }
        Resources res = DeviceState.getContext().getResources();
        switch (key) {
            case "doSettingsScreenBrightness":
                return res.getString(R.string.device_settings_screen_brightness_level_title);
            case "poCMFA":
                return res.getString(R.string.PO_CMFA_title);
            case "poCMFAMethod":
                return res.getString(R.string.PO_CMFA_choice_title);
            case "doSettingsLockScreenShortcut":
                return res.getString(R.string.device_settings_lockscreen_shortcut_title);
        }

        return null;
    }

    /**
     * Fetches this package's manifest restrictions, clears both static maps and refills them, so
     * each run reflects only the current manifest.
     */
    private void initKeyTitlePair() {
        KpuLog.logDebug(TAG, "initKeyTitlePair()", false);

        List<RestrictionEntry> appRestrictions
                = mRestrictionsManager.getManifestRestrictions(DeviceState.getContext().getPackageName());

        appRestrictionsTitleMap.clear();
        appRestrictionsDefaultValueMap.clear();

        // The list is converted to an array because retrieveValue also recurses on the arrays
        // returned by getRestrictions.
        retrieveValue(appRestrictions.toArray(new RestrictionEntry[0]));
    }

    /**
     * Logs key and severity of each state about to be sent; messages and data are not logged.
     */
    private void printReport(HashSet<KeyedAppState> appStateHashSet) {

        KpuLog.logInfo(TAG, "KeyReport", false);

        for (KeyedAppState appState : appStateHashSet) {
            KpuLog.logInfo(TAG, appState.getKey() + ": severity -> " + appState.getSeverity(), false);
        }
    }

    /**
     * Walks restriction entries depth first. It records every entry's title and, for value types,
     * its selected value, then recurses into nested restrictions so that bundle children get
     * titles and defaults too.
     */
    private void retrieveValue(RestrictionEntry[] entries) {
        if (entries != null && entries.length > 0) {
            for (RestrictionEntry entry : entries) {
                // A key that appears more than once is overwritten, so the last entry visited
                // wins.
                appRestrictionsTitleMap.put(entry.getKey(), entry.getTitle());
                switch (entry.getType()) {
                    case RestrictionEntry.TYPE_STRING:
                        appRestrictionsDefaultValueMap.put(entry.getKey(), entry.getSelectedString());
                        break;
                    // Bundle types hold only children, which are reached by the recursion at the
                    // end of the loop.
                    case RestrictionEntry.TYPE_BUNDLE:
                        break;
                    case RestrictionEntry.TYPE_BUNDLE_ARRAY:
                        break;
                    case RestrictionEntry.TYPE_BOOLEAN:
                        appRestrictionsDefaultValueMap.put(entry.getKey(), entry.getSelectedState());
                        break;
                    case RestrictionEntry.TYPE_CHOICE:
                        appRestrictionsDefaultValueMap.put(entry.getKey(), entry.getSelectedString());
                        break;
                    case RestrictionEntry.TYPE_MULTI_SELECT:
                        // Multi-select defaults are stored as the String array of selected values.
                        appRestrictionsDefaultValueMap.put(entry.getKey(), entry.getAllSelectedStrings());
                        break;
                    case RestrictionEntry.TYPE_INTEGER:
                        appRestrictionsDefaultValueMap.put(entry.getKey(), entry.getIntValue());
                        break;
                    default:
                        /* Nothing to do */
                        break;
                }

                // For entries with no children, getRestrictions gives null or nothing, and the
                // guard at the top ends the recursion.
                retrieveValue(entry.getRestrictions());
            }
        }
    }

    /**
     * Builds the states from storage and hands them to the reporter in one immediate call. The
     * result arrives later in the callback and is only logged. Any exception while building or
     * sending is logged, and nothing is retried.
     */
    public void sendReport(Context context) {
        KpuLog.logInfo(TAG, "@sendReport", false);

        KeyedAppStatesCallback callback = new KeyedAppStatesCallback() {
            @Override
            public void onResult(int i, Throwable throwable) {
                KpuLog.logInfo(TAG, "@KeyedAppStatesCallback -> onResult: state == " + i, false);
                // Success and the three known error codes are logged; any other code falls through
                // silently.
                switch (i) {
                    case STATUS_SUCCESS:
                        KpuLog.logInfo(TAG, "@KeyedAppStatesCallback -> success", false);
                        break;
                    case STATUS_UNKNOWN_ERROR:
                    case STATUS_TRANSACTION_TOO_LARGE_ERROR:
                    case STATUS_EXCEEDED_BUFFER_ERROR:
                        KpuLog.logError(TAG, "@KeyedAppStatesCallback -> " + getErrorString(i)
                                + ((throwable != null) ?
                                " : exception == " + throwable.getMessage() : ""));
                        break;
                }
            }
        };


        try {
            // Recreates the reporter with the app context if it is null.
            if(keyedAppStatesReporter == null) {
                KpuLog.logDebug(TAG, "keyedAppStatesReporter null", true);
                keyedAppStatesReporter = KeyedAppStatesReporter.create(DeviceState.getContext());
            }

            //Get Reports from storage
            Collection<KeyedAppState> enterpriseStates = generateReport();
            // Safe only because generateReport builds a HashSet.
            printReport((HashSet<KeyedAppState>) enterpriseStates);

            //Set states immediately
            keyedAppStatesReporter.setStatesImmediate(enterpriseStates, callback);

        } catch (Exception e) {
            KpuLog.logError(TAG, "Sending report exception");
            e.printStackTrace();
        }
    }

    /**
     * map a KeyedAppStatesCallback error code to its name
     * @param state error code
     * @return string of state
     */
    private String getErrorString(int state) {
        // Returns "" for any code other than the three error codes listed.
        KpuLog.logInfo(TAG,"@getErrorString: errorId == " + state, false);
        switch (state) {
            case KeyedAppStatesCallback.STATUS_UNKNOWN_ERROR: {
                return "STATUS_UNKNOWN_ERROR";
            }
            case KeyedAppStatesCallback.STATUS_TRANSACTION_TOO_LARGE_ERROR: {
                return "STATUS_TRANSACTION_TOO_LARGE_ERROR";
            }
            case KeyedAppStatesCallback.STATUS_EXCEEDED_BUFFER_ERROR: {
                return "STATUS_EXCEEDED_BUFFER_ERROR";
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Builds a report record from the failure report and the policy config, packs it into four
     * JSON-string columns, and inserts it into a content provider. KAI_REPORT_SENT is set only
     * when the insert returns a URI. With a null kspFailureReport, the result fields stay unset;
     * org.json drops keys whose value is null, so those keys are missing from their JSON sections.
     */
    public void checkAndSendKAIReport(String policyConfig, Report kspFailureReport) {
        KpuLog.logInfo(TAG, "@checkAndSendKAIReport()", false);

        Context context = DeviceState.getContext();
        KaiReportData kaiReport = new KaiReportData();
        String sKspFailurePolicies = "";

        if (kspFailureReport != null)
        {
            kaiReport.resultReason = kspFailureReport.getStatus().toString();
            // The failure list is generated only when the status is not SUCCESS; otherwise it
            // stays "".
            if (!KPU_STATUS.SUCCESS.toString().equals(kaiReport.resultReason)) {
                sKspFailurePolicies = ReportUtils.generateFailurePoliciesReport(kspFailureReport);
            }

            // resultData and lastUpdate come from the same report; lastUpdate is its timestamp in
            // milliseconds, as text.
            kaiReport.resultData = ReportUtils.generateFilteredReport(kspFailureReport);
            kaiReport.lastUpdate = String.valueOf(kspFailureReport.getTimeStamp());
        }

        // The masking flag is true only when the platform check passes and no license is active.
        if (DeviceState.isKnoxSupported() && !DeviceState.isLicenseActive()) { //unlicensed
            kaiReport.policyData = ReportUtils.maskKspConfigForKAI(policyConfig, true);
        } else {
            kaiReport.policyData = ReportUtils.maskKspConfigForKAI(policyConfig, false);
        }

        kaiReport.appVersion = DeviceState.getAppVersion();

        // A missing profile name is sent as "".
        String profileName = PolicyPreferences.getInstance().preferences.getString("PROFILE_NAME_KEY", null);
        kaiReport.profileName = profileName != null ? profileName : "";
        kaiReport.failurePolicies = sKspFailurePolicies;
        boolean kaiStatus = true;
        ContentValues contentValues = new ContentValues();
        try {
            // Logged through the sensitive-data logger, because the record includes policy data.
            KpuLog.logSensitive("KAIReportProvider", "Output of KSP kaiReport to KAI: \n" + kaiReport.toString(), false);

            JSONObject policyInfo = new JSONObject();
            policyInfo.put("KEY_KSP_POLICY_INFO_NAME", kaiReport.profileName);
            policyInfo.put("KEY_KSP_POLICY_INFO_LAST_UPDATE", kaiReport.lastUpdate);
            policyInfo.put("KEY_KSP_VERSION", kaiReport.appVersion);
            contentValues.put("KEY_KSP_POLICY_INFO", policyInfo.toString());

            JSONObject policy = new JSONObject();
            policy.put("KEY_KSP_POLICY_DATA", kaiReport.policyData);
            contentValues.put("KEY_KSP_POLICY", policy.toString());

            JSONObject policyResult = new JSONObject();
            policyResult.put("KEY_KSP_POLICY_RESULT_DATA", kaiReport.resultData);
            policyResult.put("KEY_KSP_POLICY_RESULT_REASON", kaiReport.resultReason);
            contentValues.put("KEY_KSP_POLICY_RESULT", policyResult.toString());

            JSONObject failedPolicy = new JSONObject();
            failedPolicy.put("KEY_KSP_FAILURE_POLICY", kaiReport.failurePolicies);
            contentValues.put("KEY_KSP_FAILURE_POLICY_RESULT", failedPolicy.toString());
        } catch (JSONException e) {
            kaiStatus = false;
        }

        if (kaiStatus) {
            try {
                Uri uri = context.getContentResolver().insert(
                        Uri.parse("content://com.samsung.android.knox.dai.framework.providers.DaiContentProvider/KSPReport"),
                        contentValues);
                // A null URI from insert is treated as failure, the same as an exception thrown by
                // the provider.
                if (uri == null) {
                    KpuLog.logError("KAIReportProvider", "Failed to insert data in KAI");
                    kaiStatus = false;
                }
            } catch (Throwable e) {
                KpuLog.logError("KAIReportProvider", e.getMessage());
                kaiStatus = false;
            }
        }

        // On failure KAI_REPORT_SENT is not written, so any value it already had is kept.
        if (kaiStatus) {
            KpuLog.logInfo(TAG, "@checkAndSendKAIReport() -> reportProvider.insertReport(kaiReport) succeed", false);
            SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
            editor.putBoolean("KAI_REPORT_SENT", true);
            editor.apply();
        } else {
            KpuLog.logInfo(TAG, "@checkAndSendKAIReport() -> reportProvider.insertReport(kaiReport) fail", false);
        }
    }
}
