/*
 * Mutable holder of seven public string fields with no constructor logic, so each field stays null
 * until a caller sets it.
 */
package app.core;

/**
 * The policy data and result that ReportManager.checkAndSendKAIReport hands to the KAI provider.
 */
public class KaiReportData {
    public String resultReason;
    public String resultData;
    public String lastUpdate;
    public String policyData;
    public String appVersion;
    public String profileName;
    public String failurePolicies;

    @Override
    public String toString() {
        // String concatenation prints an unset field as the text null, e.g. resultReason=null,
        // rather than throwing.
        return "KaiReportData{"
                + "resultReason=" + resultReason
                + ", resultData=" + resultData
                + ", lastUpdate=" + lastUpdate
                + ", policyData=" + policyData
                + ", appVersion=" + appVersion
                + ", profileName=" + profileName
                + ", failurePolicies=" + failurePolicies
                + "}";
    }
}
