/*
 * Top-level report: an overall status (SUCCESS until set), a map of CategoryReport by feature
 * name, and a timestamp. ReportUtils walks the category map to filter the report or extract
 * errors.
 */
package com.samsung.android.knox.kpu.agent.report;

import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.HashMap;

public class Report {

    private KPUConstants.KPU_STATUS mStatus = KPUConstants.KPU_STATUS.SUCCESS;

    private HashMap<String, CategoryReport> mCategoryMap;

    private long mTimeStamp;

    public HashMap<String, CategoryReport> getCategoryMap() {
        return mCategoryMap;
    }

    /**
     * Requires setCategoryMap to have been called first; an unknown feature returns null.
     */
    public CategoryReport getCategoryReport(final String feature) {
        return (mCategoryMap.get(feature));
    }

    public KPUConstants.KPU_STATUS getStatus() {
        return mStatus;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setCategoryMap(HashMap<String, CategoryReport> categoryMap) {
        mCategoryMap = categoryMap;
    }

    public void setStatus(KPUConstants.KPU_STATUS status) {
        mStatus = status;
    }

    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }
}
