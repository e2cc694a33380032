/*
 * Sends log messages to the Android log under a tag made of a fixed prefix plus a caller name, and
 * can also copy them to FileLogManager with a level marker such as "[E] : ". Most public entry
 * points funnel into logDebug, logInfo, logError or errorWithTrace. logDebug and logInfo split
 * long messages into numbered chunks, and logError always copies to the file. errorWithTrace adds
 * the stack trace. logSensitive keeps the message text out of the Android log when Knox is
 * supported but its license is inactive.
 */
package app.kpu.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

import textutil.StringBuilderHelper;

public abstract class KpuLog {
    /**
     * Computed once when the class loads, from DeviceState.getOwnerMode(). Every tag built in this
     * class starts with it.
     */
    public static final String tagPrefix = "KPU-" + DeviceState.getOwnerMode() + ":";

    public static final String TAG = tagPrefix;

    public static void debug(String clazz, String msg) { logDebug(clazz, msg, false); }

    public static void debugFormatted(String clazz, String context, String msg) { logDebug(clazz, formatMessage(context, msg), false); }

    /**
     * Unlike debug and debugFormatted, this passes true, so the formatted message is also copied
     * to the file log.
     */
    public static void debugAndWrite(String clazz, String context, String msg) { logDebug(clazz, formatMessage(context, msg), true); }

    public static void error(String clazz, String msg) { logError(clazz, msg); }

    public static void error(String clazz, String msg, Throwable throwable) { errorWithTrace(clazz, msg, throwable); }

    /**
     * errorAndWrite and errorFormatted behave the same, because logError copies every error to the
     * file log anyway.
     */
    public static void errorAndWrite(String clazz, String context, String msg) { logError(clazz, formatMessage(context, msg)); }

    public static void errorFormatted(String clazz, String context, String msg) { logError(clazz, formatMessage(context, msg)); }

    public static void logError(String clazz, String msg, Throwable throwable) { errorWithTrace(clazz, msg, throwable); }

    public static void logException(String clazz, String msg, Throwable throwable) { errorWithTrace(clazz, msg, throwable); }

    /**
     * Warnings go only to the Android log, never to the file.
     */
    public static void logWarning(String clazz, String msg) { Log.w(tagPrefix + clazz, msg); }

    /**
     * Sends the error and its throwable to Log.e, then writes "[E] : msg", a newline and the stack
     * trace as one file entry.
     */
    public static void errorWithTrace(String clazz, String msg, Throwable throwable) {
        String tag = tagPrefix + clazz;
        Log.e(tag, msg, throwable);
        FileLogManager fileLogManager = FileLogManager.getInstance();
        StringBuilder sb = new StringBuilder("[E] : ").append(msg).append('\n');
        Throwable tempThrowable = throwable;
        String trace;
        // The stack trace is left out of the file log when any cause is an UnknownHostException
        while (true) {
            // Walks the cause chain. If it ends without meeting an UnknownHostException, the full
            // trace of the original throwable is printed, not the trace of the last cause.
            if (tempThrowable == null) {
                StringWriter sw = new StringWriter();
                throwable.printStackTrace(new PrintWriter(sw));
                trace = sw.toString();
                break;
            } else if (tempThrowable instanceof UnknownHostException) {
                trace = "";
                break;
            } else {
                tempThrowable = tempThrowable.getCause();
            }
        }
        // Calling getClass() on the instance throws NullPointerException if getInstance returned
        // null, before the static FileLogManager.logInfo runs.
        fileLogManager.getClass();
        FileLogManager.logInfo(tag, sb.append(trace).toString());
    }

    public static String formatMessage(String context, String msg) {
        if (!TextUtils.isEmpty(context)) {
            return TextUtils.isEmpty(msg) ?
                String.format("@%s", context) :
                String.format("@%s - %s", context, msg);
        } else {
            return msg;
        }
    }

    public static void info(String clazz, String msg) { logInfo(clazz, msg, false); }

    public static void infoFormatted(String clazz, String context, String msg) { logInfo(clazz, formatMessage(context, msg), false); }

    public static void infoAndWrite(String clazz, String context, String msg) { logInfo(clazz, formatMessage(context, msg), true); }

    public static void info(String clazz, String msg, boolean writeToFile) { logInfo(clazz, msg, writeToFile); }

    public static void log(String clazz, String msg) { logInfo(clazz, msg, false); }

    public static void logInfoFormatted(String clazz, String context, String msg) { infoFormatted(clazz, context, msg); }

    public static void logInfoAndWrite(String clazz, String context, String msg) { infoAndWrite(clazz, context, msg); }

    public static void logMethodInfo(String clazz, String method, String msg) { infoFormatted(clazz, method, msg); }

    public static void callMethod(String clazz, String method, String msg) { infoFormatted(clazz, method, msg); }

    /**
     * For a 7000-character message, chunkCount is 2. The entries are "0 of 2" with characters 0 to
     * 2999, "1 of 2" with 3000 to 5999, and "2 of 2" with the last 1000 characters.
     */
    public static void logDebug(String clazz, String msg, boolean writeToFile) {
        String tag = StringBuilderHelper.build(new StringBuilder(), tagPrefix, clazz);
        // A message of exactly 3000 characters still goes out as one entry; only longer messages
        // are split, after a line giving the total length.
        if (msg.length() > 3000) { 
            Log.d(tag, "msg.length = " + msg.length());
            int chunkCount = msg.length() / 3000;     // integer division
            // The loop runs chunkCount + 1 times. Each chunk is prefixed with "i of chunkCount ",
            // and when the file copy is on, each chunk gets its own "[D] : " file entry.
            for (int i = 0; i <= chunkCount; i++) {
                int max = 3000 * (i + 1);
                // Once the window end reaches the message length, the chunk takes everything left
                // with substring(start), so the last chunk can be shorter than 3000.
                if (max >= msg.length()) {
                    String chunk = i + " of " + chunkCount + " " + msg.substring(3000 * i);
                    Log.d(tag, chunk);
                    if (writeToFile) {
                        FileLogManager fileLogManager = FileLogManager.getInstance();
                        String info = "[D] : " + chunk;
                        fileLogManager.getClass();
                        FileLogManager.logInfo(tag, info);
                    }
                } else {
                    String chunk = i + " of " + chunkCount + " " + msg.substring(3000 * i, max);
                    Log.d(tag, chunk);
                    if (writeToFile) {
                        FileLogManager fileLogManager = FileLogManager.getInstance();
                        String info = "[D] : " + chunk;
                        fileLogManager.getClass();
                        FileLogManager.logInfo(tag, info);
                    }
                }
            }
        } else {
            Log.d(tag, msg);
            if (writeToFile) {
                FileLogManager fileLogManager = FileLogManager.getInstance();
                msg = "[D] : " + msg;
                fileLogManager.getClass();
                FileLogManager.logInfo(tag, msg);
            }
        }
    }

    /**
     * Every error goes both to Log.e and to the file log with an "[E] : " marker. No flag skips
     * the file copy.
     */
    public static void logError(String clazz, String msg) {
        String tag = tagPrefix + clazz;
        Log.e(tag, msg);
        FileLogManager fileLogManager = FileLogManager.getInstance();
        msg = "[E] : " + msg;
        fileLogManager.getClass();
        FileLogManager.logInfo(tag, msg);
    }

    /**
     * Uses the same chunking as logDebug, at info level with the marker "[I] : ". A null msg logs
     * nothing at all.
     */
    public static void logInfo(String clazz, String msg, boolean writeToFile) {
        String tag = StringBuilderHelper.build(new StringBuilder(), tagPrefix, clazz);
        if (msg != null) {
            if (msg.length() > 3000) { 
                Log.i(tag, "msg.length = " + msg.length());
                int chunkCount = msg.length() / 3000; // integer division
                for (int i = 0; i <= chunkCount; i++) {
                    int max = 3000 * (i + 1);
                    if (max >= msg.length()) {
                        String chunk = i + " of " + chunkCount + " " + msg.substring(3000 * i);
                        Log.i(tag, chunk);
                        if (writeToFile) {
                            FileLogManager fileLogManager = FileLogManager.getInstance();
                            String info = "[I] : " + chunk;
                            fileLogManager.getClass();
                            FileLogManager.logInfo(tag, info);
                        }
                    } else {
                        String chunk = i + " of " + chunkCount + " " + msg.substring(3000 * i, max);
                        Log.i(tag, chunk);
                        if (writeToFile) {
                            FileLogManager fileLogManager = FileLogManager.getInstance();
                            String info = "[I] : " + chunk;
                            fileLogManager.getClass();
                            FileLogManager.logInfo(tag, info);
                        }
                    }
                }
            } else {
                Log.i(tag, msg);
                if (writeToFile) {
                    FileLogManager fileLogManager = FileLogManager.getInstance();
                    String info = "[I] : " + msg;
                    fileLogManager.getClass();
                    FileLogManager.logInfo(tag, info);
                }
            }
        }
    }

    public static void sensitive(String clazz, String msg) { logSensitive(clazz, msg, false); }

    public static void sensitive(String clazz, String msg, boolean writeToFile) { logSensitive(clazz, msg, writeToFile); }

    public static void debugSensitive(String clazz, String msg) { logSensitive(clazz, msg, false); }

    /**
     * When Knox is supported but its license is inactive, only a placeholder line goes to the
     * Android log, under the prefixed tag. Otherwise the message is logged at info level with no
     * file copy from that call.
     */
    public static void logSensitive(String clazz, String msg, boolean writeToFile) {
        if (DeviceState.isKnoxSupported() && !DeviceState.isLicenseActive()) {
            clazz = tagPrefix + clazz;
            Log.i(clazz, "Sensitive. Not logging.");
        } else {
            logInfo(clazz, msg, false);
        }
        // The "[S] : " file copy happens in either branch whenever writeToFile is set. Its tag is
        // clazz as it stands after the branch, and the first branch has already prefixed it.
        if (writeToFile) {
            FileLogManager fileLogManager = FileLogManager.getInstance();
            String info = "[S] : " + msg;
            fileLogManager.getClass();
            FileLogManager.logInfo(clazz, info);
        }
    }
}
