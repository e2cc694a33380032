package com.samsung.android.knox.kpu.agent.report;

import java.util.HashMap;

/**
 * The results of one policy category, one KeyReport per policy key. The key map stays null until
 * the first key is set.
 */
public class CategoryReport {

    private HashMap<String, KeyReport> mKeyMap;

    public HashMap<String, KeyReport> getKeyMap() {
        return mKeyMap;
    }

    public KeyReport getKeyReport(String key) {
        return mKeyMap != null ? mKeyMap.get(key) : null;
    }

    /**
     * Replaces any earlier result for the key.
     */
    public void setKeyReport(String key, KeyReport keyReport) {
        if (mKeyMap == null) {
            mKeyMap = new HashMap<>();
        }
        mKeyMap.put(key, keyReport);
    }

    public void removeKeyFromReport(String key) {
        if (mKeyMap != null) {
            mKeyMap.remove(key);
        }
    }

    /**
     * True when the key has a result and its policy status is success.
     */
    public boolean isPolicyAppliedSuccess(String key) {
        KeyReport keyReport = getKeyReport(key);
        return keyReport != null && keyReport.getPolicyStatus();
    }
}
