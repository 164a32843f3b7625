/*
 * Opens a read-only SQLite database that ships as an app asset, working from a copy in the app's
 * files directory. open hashes that copy and compares it with an MD5 stored in a string resource.
 * When the copy is missing or the hash differs, open copies the asset again, retrying once after a
 * pause. If opening still fails, open recopies once more. The result is null when none of this
 * succeeds.
 */
package com.zenralix.security.service.provider;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenralix.security.service.R;
import org.apache.commons.codec.digest.DigestUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import miui.util.IOUtils;

public class StaticCacheDatabase {

    private static final boolean DEBUG = false;

    private static final String STATIC_CACHE_DB = "static_cache.db";

    /**
     * The copy may return null on an IOException. openDatabase then fails on the null file,
     * catches that exception and returns null, so callers must handle a null result.
     */
    public static SQLiteDatabase open(Context context) {
        File file = context.getFileStreamPath(STATIC_CACHE_DB);

        if (needCopy(context)) {
            file = copyDatabaseFile(context);
            if (needCopy(context)) {
                // Copy still doesn't match; wait briefly and copy once more
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                file = copyDatabaseFile(context);
            }
        }

        SQLiteDatabase db = openDatabase(file);
        // This runs even when the hash matched, covering a file that hashes correctly but does not
        // open.
        if (db == null) {
            file = copyDatabaseFile(context);
            db = openDatabase(file);
        }

        return db;
    }

    private static SQLiteDatabase openDatabase(File file) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return db;
    }

    /**
     * Returns true when the file is missing, when its hash differs, or when any exception occurs
     * while reading it. Each call reads the whole file to hash it.
     */
    private static boolean needCopy(Context context) {
        FileInputStream fis = null;
        try {
            File file = context.getFileStreamPath(STATIC_CACHE_DB);
            if (!file.exists()) {
                return true;
            }

            fis = new FileInputStream(file);
            // The expected hash lives in resources, so replacing the asset without updating this
            // string makes every open recopy.
            String md5Meta = context.getResources().getString(R.string.static_cache_db_md5);
            String md5Local = DigestUtils.md5Hex(fis);
            if (!TextUtils.equals(md5Local, md5Meta)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            IOUtils.closeQuietly(fis);
        }

        return false;
    }

    /**
     * Deletes any old copy, then streams the asset over it in 2048-byte chunks. On IOException it
     * returns null and may leave a partial file, which the next needCopy rejects by hash.
     */
    private static File copyDatabaseFile(Context context) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            AssetManager am = context.getResources().getAssets();
            bis = new BufferedInputStream(am.open(STATIC_CACHE_DB));

            File dbFile = context.getFileStreamPath(STATIC_CACHE_DB);
            if (dbFile.exists()) {
                dbFile.delete();
            }

            final byte[] buffer = new byte[2048];
            int length;
            FileOutputStream fos = new FileOutputStream(dbFile);
            bos = new BufferedOutputStream(fos);
            while ((length = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, length);
            }
            return dbFile;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(bis);
            // The finally block runs before the return value reaches open, so closing bos flushes
            // the last buffered bytes before the file is opened.
            IOUtils.closeQuietly(bos);
        }
        return null;
    }

}
