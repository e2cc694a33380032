/*
 * Exposes two fixed files from the app's private files directory through content URIs and serves
 * nothing else. A static UriMatcher maps each file name under the authority to a code. openFile
 * turns that code back into a File with getFileStreamPath and opens it read-only for mode "r" and
 * write-only with create and truncate for any other mode. query, insert, delete, update and
 * getType do no work.
 */
package com.samsung.android.knox.kpu.agent.policy.model.auditlog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

import app.kpu.util.KpuLog;

public class AuditLogContentProvider extends ContentProvider {
    private static final String TAG = "AuditLogContentProvider";

    public static final String AUDIT_LOG_AUTHORITY = "com.samsung.android.knox.kpu.ProvisioningContentProvider";
    public static final String URI_PREFIX = "content://";
    public static final String AUDIT_LOG_FILE_NAME_DEVICE = "/dump-device.gz";
    public static final String AUDIT_LOG_FILE_NAME_WORK_PROFILE = "/dump-workProfile.gz";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int AUDIT_LOG_CODE_DEVICE = 1;
    private static final int AUDIT_LOG_CODE_WORK_PROFILE = 2;

    static {
        // Paths are registered without the leading slash that the file-name constants carry,
        // because UriMatcher matches on path segments.
        MATCHER.addURI(
                AUDIT_LOG_AUTHORITY,
                "dump-device.gz",
                AUDIT_LOG_CODE_DEVICE);

        MATCHER.addURI(
                AUDIT_LOG_AUTHORITY,
                "dump-workProfile.gz",
                AUDIT_LOG_CODE_WORK_PROFILE);
    }

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; nothing needs to be set up here.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String fileName;
        File file = null;
        // Any path other than the two registered ones yields NO_MATCH, which leaves file null.
        int code = MATCHER.match(uri);
        Context context = getContext();

        switch (code) {
            case AUDIT_LOG_CODE_DEVICE:
                fileName = "dump-device.gz";
                file = context.getFileStreamPath(fileName);
                break;
            case AUDIT_LOG_CODE_WORK_PROFILE:
                fileName = "dump-workProfile.gz";
                file = context.getFileStreamPath(fileName);
                break;
            default:
                break;
        }
        int accessMode;
        // Only an exact "r" opens read-only; "w", "rw", "wt" or a null mode all get write-only
        // with create and truncate.
        if (TextUtils.equals(mode, "r")) {
            accessMode = ParcelFileDescriptor.MODE_READ_ONLY;
        } else {
            accessMode = ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        }
        // Opening requires an existing file in every mode. An unmatched URI and a missing file
        // both end in a FileNotFoundException carrying the URI path.
        if (file != null && file.exists()) {
            KpuLog.logInfo(TAG, "file exists", false);
            return ParcelFileDescriptor.open(file, accessMode);
        } else if (file != null) {
            KpuLog.logInfo(TAG, "file does not exist!", false);
        }
        throw new FileNotFoundException(uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Queries are not served and always return null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
