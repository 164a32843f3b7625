/*
 * Answers content-provider calls with empty or no-op results: queries yield a cursor with no rows,
 * deletes and updates report zero rows changed, and inserts are refused for URIs matched under the
 * two contacts authorities.
 */
package com.zenralix.security.service.privacy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class DummyContentProvider extends ContentProvider
{
    private final static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        // Both authorities map any single-segment path to code 1; a deeper path such as a/b does
        // not match, since * covers one segment.
        uriMatcher.addURI("com.android.contacts", "*", 1);
        uriMatcher.addURI("contacts", "*", 1);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        return "";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // A matched contacts URI gets null, so no row is reported as inserted; any other URI is
        // echoed back as if stored.
        return uriMatcher.match(uri) != 1 ? uri : null;
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Columns echo the caller's projection, or just _id when none is given, so column names
        // can be read but no row ever comes back.
        return projection == null ? new MatrixCursor(new String[] { "_id" }) : new MatrixCursor(projection);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
