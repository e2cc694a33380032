/*
 * Turns a Report into JSON in two ways and checks it for remaining failures.
 * generateFilteredReport prunes each category's key map in place, dropping successes and clearing
 * uninformative messages, then serializes the whole report. generateFailurePoliciesReport instead
 * collects a code and title pair for each failed key into an "errors" list.
 * checkIfFailureStillExistAfterReapply reports whether any key still has report status 2, and
 * maskKspConfigForKAI reparses a configuration string, optionally masks its partner license key,
 * and pretty-prints it. Filtering changes the caller's Report, so a later call on the same Report
 * sees the pruned maps.
 */
package com.samsung.android.knox.kpu.agent.report;

import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;

import app.kpu.json.ModelAdapterFactory;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.kpu.util.KpuLog;

import app.kpu.util2.GsonProvider;
import app.kpu.util2.KnoxUtils;

public class ReportUtils {

    private static final String TAG = "ReportUtils";

    /**
     * These are matched as lowercase substrings, so "fail" also matches "failed" and "failure"; a
     * status 1 message that contains any of them keeps its text.
     */
    private static final String REPORT_FILTER_NEGATIVE_WORDING_ERROR = "error";
    private static final String REPORT_FILTER_NEGATIVE_WORDING_MISSING = "missing";
    private static final String REPORT_FILTER_NEGATIVE_WORDING_FAIL = "fail";
    private static final String REPORT_FILTER_NEGATIVE_WORDING_NOT_SUPPORT = "not support";
    private static final String REPORT_FILTER_NEGATIVE_WORDING_NOT_PROCESS = "not processed";

    /**
     * Adds one entry for each key whose policy status is false, whose data is a code other than
     * "0", and for which ReportManager has a title; keys without a title are skipped without any
     * log. Example: key "poZTNAIsControlled" with data "-5" and title T adds {code: "-5", title:
     * "T (Profile Owner)"}.
     */
    private static void filterErrorCode(final Map<String, KeyReport> keyMap, final LinkedList<HashMap<String, String>> errors) {
        KpuLog.logInfo(TAG, "@filterErrorCode", false);

        for (Map.Entry<String, KeyReport> keyReport : keyMap.entrySet()) {
            final KeyReport report = keyReport.getValue();

            // error case
            if ((report != null) && !report.getPolicyStatus() && (report.getData() != null)) {
                // error code 0 is success case
                if ("0".equals(report.getData())) {
                    continue;
                }

                final String key = keyReport.getKey();
                if (key == null) continue;

                String title = ReportManager.getInstance().getTitleForApiKey(key);

                if (title == null) continue;
                // The length check keeps substring from throwing on keys shorter than two
                // characters; keys without the "po" prefix keep their title unchanged.
                if (key.length() >= 2 && "po".equals(key.substring(0, 2))) {
                    title = title.concat(" (Profile Owner)");
                }

                final HashMap<String, String> error = new HashMap<>();
                error.put("code", report.getData());
                error.put("title", title);

                // add error structure to list : via Map object
                errors.add(error);
            }
        }
    }

    /**
     * Checks whether any policy inside the category map is still reported as failed
     *
     * @param categoryMap KPU Policy APIs details
     * @return true if any policy is failing inside categoryMap
     */
    public static boolean checkIfFailureStillExistAfterReapply(final HashMap<String, CategoryReport> categoryMap) {
        // Keeps scanning every category after a hit, ORing each result. Null categories and empty
        // key maps count as no failure, and a null or empty map returns false.
        KpuLog.logInfo(TAG, "@checkIfFailureStillExistAfterReapply()", false);
        boolean failureDetected = false;
        try {
            if ((categoryMap != null) && (categoryMap.size() > 0)) {
                for (Map.Entry<String, CategoryReport> categoryReportEntry : categoryMap.entrySet()) {
                    final CategoryReport categoryReport = categoryReportEntry.getValue();
                    if (categoryReport != null) {
                        final Map<String, KeyReport> keyMap = categoryReport.getKeyMap();
                        if ((keyMap == null) || (keyMap.size() <= 0)) {
                            continue;
                        }
                        failureDetected |= checkFailureReport(keyMap);
                    }
                }
            }
        } catch (JsonParseException e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
        }
        return failureDetected;
    }

    /**
     * Here status 2 marks a failure; the scan stops at the first such key and skips null entries.
     */
    private static boolean checkFailureReport(final Map<String, KeyReport> keyMap) {
        boolean failure = false;
        KpuLog.logInfo(TAG, "@checkFailureReport", false);
        for (Map.Entry<String, KeyReport> keyReportEntry : keyMap.entrySet()) {
            final KeyReport reportDetails = keyReportEntry.getValue();
            if ((reportDetails != null) && (reportDetails.getReportStatus() == 2)) {
                failure = true;
                break;
            }
        }
        return failure;
    }

    /**
     * Edits the caller's map in place, removing through the iterator so the loop does not hit
     * ConcurrentModificationException. Status 0 entries are removed, while status 2 entries and
     * null values are left untouched.
     */
    private static void filterReport(final Map<String, KeyReport> keyMap) {
        KpuLog.logInfo(TAG, "@filterReport", false);
        for (Iterator<Map.Entry<String, KeyReport>> iterator = keyMap.entrySet().iterator(); iterator.hasNext(); ) {
            final KeyReport keyReport = iterator.next().getValue();
            // clear success case
            if ((keyReport != null) && (keyReport.getReportStatus() == 0)) {
                iterator.remove();
                continue;
            }

            // clear some fail case
            if ((keyReport != null) && (keyReport.getReportStatus() != 2)) {
                final String message = (keyReport.getMessage() == null) ? "" : keyReport.getMessage().toLowerCase();
                // A status 1 report keeps its message when the lowercased text contains a negative
                // word or its policy status is false; any status other than 0, 1 and 2 always
                // loses its message. Example: status 1, "Not supported here", true keeps its text
                // through "not support", while status 1, "Applied", true has its message set to
                // null.
                if ((keyReport.getReportStatus() == 1)
                        && (message.contains(REPORT_FILTER_NEGATIVE_WORDING_ERROR)
                        || message.contains(REPORT_FILTER_NEGATIVE_WORDING_FAIL)
                        || message.contains(REPORT_FILTER_NEGATIVE_WORDING_NOT_SUPPORT)
                        || message.contains(REPORT_FILTER_NEGATIVE_WORDING_MISSING)
                        || message.contains(REPORT_FILTER_NEGATIVE_WORDING_NOT_PROCESS)
                        || !keyReport.getPolicyStatus())) {
                    continue;
                }
                keyReport.setMessage(null);
            }
        }
    }

    /**
     * Returns "" for a null or empty map, or when no key yields an error code. Otherwise the list
     * is serialized under the key "errors". If that call throws JsonParseException, the result stays "".
     */
    public static String generateFailurePoliciesReport(final Report report) {
        // The report itself must be non-null. Example output:
        // {"errors":[{"code":"-5","title":"T"}]}; inside each error the keys follow HashMap order,
        // so that order is not fixed.
        KpuLog.logInfo(TAG, "@generateFailurePoliciesReport", false);
        String jsonInString = "";
        final LinkedList<HashMap<String, String>> errorCodes = new LinkedList<>();
        final HashMap<String, CategoryReport> categoryMap = report.getCategoryMap();
        if ((categoryMap != null) && (categoryMap.size() != 0)) {
            for (Map.Entry<String, CategoryReport> entry : categoryMap.entrySet()) {
                final CategoryReport categoryReport = entry.getValue();
                if (categoryReport == null) {
                    continue;
                }
                final Map<String, KeyReport> keyMap = categoryReport.getKeyMap();

                // keyReport is empty, then we skip parsing
                if ((keyMap == null) || (keyMap.size() == 0)) {
                    continue;
                }

                // filter error code fields
                filterErrorCode(keyMap, errorCodes);
            }

            // remove if no error code
            if (errorCodes.size() == 0) {
                jsonInString = "";
            } else {
                final ConcurrentHashMap<String, Object> kaiErrorCodes = new ConcurrentHashMap<>();
                kaiErrorCodes.put("errors", errorCodes);
                try {
                    jsonInString = GsonProvider.gson.toJson(kaiErrorCodes);
                } catch (JsonParseException e) {
                    KpuLog.errorWithTrace(TAG, e.getMessage(), e);
                }
            }
        }
        return jsonInString;

    }

    /**
     * Filtering runs in place before serialization. The result is null if the try block throws
     * JsonParseException.
     */
    public static String generateFilteredReport(final Report report) {
        KpuLog.logInfo(TAG, "@generateFilteredReport()", false);
        // A null or empty category map skips filtering, but the report is still serialized.
        String updatedReport = null;
        try {
            // filter reports
            final HashMap<String, CategoryReport> categoryMap = report.getCategoryMap();
            if ((categoryMap != null) && (categoryMap.size() > 0)) {
                for (Map.Entry<String, CategoryReport> entry : categoryMap.entrySet()) {
                    final CategoryReport categoryReport = entry.getValue();
                    if (categoryReport == null) {
                        continue;
                    }
                    final Map<String, KeyReport> keyMap = categoryReport.getKeyMap();

                    // keyReport is empty, then we skip parsing
                    if ((keyMap == null) || (keyMap.size() <= 0)) {
                        continue;
                    }

                    // filter negative fields
                    filterReport(keyMap);
                }
            }
            // Serializes with GsonProvider's adapter-equipped Gson after filtering, so removed
            // keys do not appear in the output.
            updatedReport = GsonProvider.gsonWithAdapter.toJson(report);
        } catch (JsonParseException e) {
            KpuLog.errorWithTrace(TAG, e.getMessage(), e);
        }
        return updatedReport;
    }

    /**
     * There are three outcomes: "" when the input parses to null (Gson returns null for null or
     * empty input), the re-serialized JSON on success, and null if anything is thrown, such as a
     * JSON syntax error.
     */
    public static String maskKspConfigForKAI(final String kspUpdatedConfig, final boolean isFirstStageCompleted) {
        try {
            KPUConfigurations configurations = GsonProvider.gson.fromJson(kspUpdatedConfig, KPUConfigurations.class);
            if (null == configurations) return "";
            if (isFirstStageCompleted) { // mask only if first-stage has been completed
                configurations.setKpePartnerLicenseKey(KnoxUtils.maskLicenseKey(configurations.getKpePartnerLicenseKey()));
            }
            final GsonBuilder builder = new GsonBuilder();
            // Registers both adapter factories on a new builder; HTML escaping is turned off, so
            // characters such as < and = stay literal in the output.
            builder.registerTypeAdapterFactory(new ModelAdapterFactory(0));
            builder.registerTypeAdapterFactory(new ModelAdapterFactory(1));
            builder.setPrettyPrinting();
            builder.disableHtmlEscaping();

            return builder.create().toJson(configurations);
        } catch (Throwable th) {
            KpuLog.logError(TAG, th.getMessage());
        }
        return null;
    }
}
