/*
 * Limits policy pushes to at most one per minute through a lazily created shared instance. The
 * first call always passes and records the time. Later calls pass only once 60 seconds have passed
 * since the last accepted push.
 */
package app.kpu.util;

public final class PolicyPushThrottle {
    public static final Object LOCK = new Object();
    public static PolicyPushThrottle sRecordDiff;
    public long startTime = 0;

    public static PolicyPushThrottle getInstance() {
        synchronized (LOCK) {
            if (sRecordDiff == null) {
                sRecordDiff = new PolicyPushThrottle();
            }
            return sRecordDiff;
        }
    }

    public final synchronized boolean shouldAllowPush() {
        KpuLog.logDebug("TimeLogger", "@allowPolicyPush", false);
        if (startTime == 0) {
            KpuLog.logDebug("TimeLogger", "mStartTime == 0", false);
            startTime = System.currentTimeMillis();
            return true;
        }
        // Counts whole seconds using integer division, so 59,999 ms gives 59 and the push is
        // refused. A refused call leaves startTime unchanged.
        long diff = (System.currentTimeMillis() - startTime) / 1000;
        KpuLog.logDebug("TimeLogger", "diff == " + diff, false);
        if (diff < 60) {
            KpuLog.logDebug("TimeLogger", "Difference is less than a minute", false);
            return false;
        }
        startTime = System.currentTimeMillis();
        KpuLog.logDebug("TimeLogger", "diff >= 60 seconds", false);
        return true;
    }
}
