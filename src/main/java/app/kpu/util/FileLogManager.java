/*
 * Lazily builds one Logger that appends date-stamped lines to a rotating file in the app's files
 * directory, and writes INFO entries to it. The first logInfo call creates the singleton, and its
 * constructor needs DeviceState to hold a context already. If that setup throws, logger stays null
 * and logInfo writes nothing.
 */
package app.kpu.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FileLogManager
{
    public static FileLogManager instance;
    public static Logger logger;
    
    public FileLogManager() {
        KpuLog.logInfo("FileLogManager", "init", false);
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
        try {
            final String logPath = DeviceState.getContext().getFilesDir() + "/KspHistoricalEvents.log";
            // Each file is capped at 5242880 bytes (5 MiB), with 2 files in rotation. The final
            // true makes the handler append to existing content instead of truncating it.
            final Handler handler = new FileHandler(logPath, 5242880, 2, true);
            handler.setFormatter(new DateLogFormatter(dateFormat));
            FileLogManager.logger = Logger.getLogger(FileLogManager.class.getName());
            FileLogManager.logger.setLevel(Level.ALL);
            // Without this, records would also reach the root logger's handlers and not go only to
            // the file.
            FileLogManager.logger.setUseParentHandlers(false);
            FileLogManager.logger.addHandler(handler);
        }
        catch (Exception e) {
            Log.e("FileLogManager", e.getMessage());
        }
    }
    
    public static void logInfo(final String className, final String msg) {
        if (getInstance().logger != null) {
            // The leading space separates the message from the date the formatter prepends, and
            // the newline ends each entry because the formatter adds none.
            getInstance().logger.log(Level.INFO, String.format(" %s : %s\n", className, msg));
        }
    }
    
    public static FileLogManager getInstance() {
        if (FileLogManager.instance == null) {
            synchronized (FileLogManager.class) {
                if (FileLogManager.instance == null) {
                    FileLogManager.instance = new FileLogManager();
                }
            }
        }
        return FileLogManager.instance;
    }
}
