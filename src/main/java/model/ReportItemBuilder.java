package model;

/**
 * Fields of one row of the verbose report, filled by ReportManager.
 */
public class ReportItemBuilder {
    public String title;
    public String message;
    public int reportStatus;
    public boolean policyStatus;
}
