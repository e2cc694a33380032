package androidx.activity;

import java.util.HashSet;

import app.kpu.util.KpuLog;

/**
 * The app's shared snippets: hash steps, one-key sets and the usual log lines for values and
 * exceptions.
 */
public final class b_2 {

    /**
     * One hashCode step for a Boolean field: (acc + (v ? 1 : 0)) * mul. A null v counts as false.
     */
    public static int hashBoolean(Boolean v, int acc, int mul) {
        return (acc + (Boolean.TRUE.equals(v) ? 1 : 0)) * mul;
    }

    public static HashSet<String> hashSetOf(String key) {
        HashSet<String> set = new HashSet<>();
        set.add(key);
        return set;
    }

    public static void logErrorMessage(Throwable e, StringBuilder sb, String tag) {
        sb.append(e.getMessage());
        KpuLog.logError(tag, sb.toString());
    }

    public static void g(String pre, int v, String tag, boolean toFile) {
        KpuLog.logInfo(tag, pre + v, toFile);
    }

    public static void logErrorWithThrowable(String pre, Throwable e, String tag) {
        KpuLog.logError(tag, pre + e);
    }

    public static void logInfoValue(String pre, String v, String tag, boolean toFile) {
        KpuLog.logInfo(tag, pre + v, toFile);
    }

    public static void logException(Throwable e, String tag) {
        KpuLog.errorWithTrace(tag, e.getMessage(), e);
    }

    public static void logInfoMessage(Throwable e, StringBuilder sb, String tag) {
        KpuLog.logInfo(tag, sb.append(e.getMessage()).toString(), false);
    }

    /**
     * The separation action named by s, stored as ordinal + 1: 1 activate, 2 deactivate. Like
     * Enum.valueOf, an unknown name throws IllegalArgumentException and null throws
     * NullPointerException.
     */
    public static int separationActionCode(String s) {
        if (s == null) {
            throw new NullPointerException("Name is null");
        }
        switch (s) {
            case "ACTIVATE":
                return 1;
            case "DEACTIVATE":
                return 2;
            default:
                throw new IllegalArgumentException("No separation action " + s);
        }
    }
}
