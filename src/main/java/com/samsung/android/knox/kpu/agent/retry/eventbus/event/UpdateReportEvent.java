package com.samsung.android.knox.kpu.agent.retry.eventbus.event;

/**
 * This class will be helpful for to send report with updated status.
 */
public class UpdateReportEvent {
}
