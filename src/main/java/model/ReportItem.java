package model;

/**
 * One row of the verbose report screen: a policy key's title, message and result.
 */
public class ReportItem {
    public final String title;
    public final String message;
    public final int reportStatus;
    public final boolean policyStatus;

    public ReportItem(ReportItemBuilder builder) {
        this.title = builder.title;
        this.message = builder.message;
        this.reportStatus = builder.reportStatus;
        this.policyStatus = builder.policyStatus;
    }
}
