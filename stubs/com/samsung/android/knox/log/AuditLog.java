// Stand-in for the Knox SDK's AuditLog: keeps the enabled state and rules it is given; a dump writes nothing and reports success (DUMP_LOG_RESULT).
package com.samsung.android.knox.log;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import java.lang.ref.WeakReference;

public class AuditLog {
    private final WeakReference<Context> context;
    private volatile boolean enabled;
    private volatile AuditLogRulesInfo rules;

    public AuditLog(Context context) {
        this.context = new WeakReference<>(context);
    }

    public boolean enableAuditLog() {
        enabled = true;
        return true;
    }

    public boolean disableAuditLog() {
        enabled = false;
        return true;
    }

    public boolean isAuditLogEnabled() {
        return enabled;
    }

    public boolean setAuditLogRules(AuditLogRulesInfo rules) {
        this.rules = rules;
        return true;
    }

    public AuditLogRulesInfo getAuditLogRules() {
        return rules;
    }

    /**
     * The range, filter and output are ignored and nothing is written, yet a result of 0 is
     * broadcast, while Knox writes the log to the descriptor.
     */
    public boolean dumpLogFile(long begin, long end, String filter, ParcelFileDescriptor output) {
        Context context = this.context.get();
        if (context != null) {
            context.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT")
                    .setPackage(context.getPackageName())
                    .putExtra("com.samsung.android.knox.intent.extra.AUDIT_RESULT", 0));
        }
        return true;
    }
}
