/*
 * A result record for one policy key: a numeric report status, a policy success flag, a message
 * and optional data. ReportUtils reads these to filter reports and pull out error codes.
 */
package com.samsung.android.knox.kpu.agent.report;

import helper.SensitiveData;

public class KeyReport {
    private int mReportStatus;
    private String mMessage;
    private boolean mPolicyStatus;

    /**
     * ReportUtils reads this as an error code, where "0" means success.
     */
    @SensitiveData
    private String mData;

    /**
     * Despite the name, each call builds a new KeyReport rather than changing an existing one; in
     * this form the data stays null.
     */
    public static KeyReport setKeyReport(int reportResult, boolean policyResult, String message) {
        KeyReport reportDetail = new KeyReport();
        reportDetail.setReportStatus(reportResult);
        reportDetail.setPolicyStatus(policyResult);
        reportDetail.setMessage(message);
        return reportDetail;
    }

    public static KeyReport setKeyReport(int reportResult, boolean policyResult, String message, String data) {
        KeyReport reportDetail = new KeyReport();
        reportDetail.setReportStatus(reportResult);
        reportDetail.setPolicyStatus(policyResult);
        reportDetail.setMessage(message);
        reportDetail.setData(data);
        return reportDetail;
    }

    public String getData() {
        return mData;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean getPolicyStatus() {
        return mPolicyStatus;
    }

    public int getReportStatus() {
        return mReportStatus;
    }

    public void setData(String data) {
        mData = data;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setPolicyStatus(boolean policyStatus) {
        mPolicyStatus = policyStatus;
    }

    public void setReportStatus(int status) {
        mReportStatus = status;
    }
}
