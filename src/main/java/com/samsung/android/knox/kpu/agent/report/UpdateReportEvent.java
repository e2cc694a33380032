package com.samsung.android.knox.kpu.agent.report;

/**
 * This class will be helpful for to send report with updated status.
 */
public class UpdateReportEvent {
}
