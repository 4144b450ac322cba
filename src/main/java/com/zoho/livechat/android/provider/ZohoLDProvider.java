/*
 * Maps each content URI to a chat table by its first path segment and runs the query, insert,
 * update or delete on the shared database. Every write calls notifyChange on the URI it was given,
 * and each cursor from query is registered on its URI, so lists over a table reload after any
 * write made through the resolver.
 */
package com.zoho.livechat.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Gives the chat tables to the ContentResolver: content://&lt;package&gt;.livechat/&lt;table&gt;.
 */
public class ZohoLDProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the database opens on the first call to db().
        return true;
    }

    private static String table(Uri uri) {
        // Only the first segment counts: .../ldchatmsg/42 names the whole ldchatmsg table and rows
        // are picked by the selection alone; any other table name throws.
        String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (ZohoLDContract.ChatMessage.TABLE.equals(table) || ZohoLDContract.ChatTranscript.TABLE.equals(table)
                || ZohoLDContract.PushNotification.TABLE.equals(table)) {
            return table;
        }
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    private SQLiteDatabase db() {
        return ZohoLDDatabase.getInstance(getContext()).getWritableDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db().insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // SQLite's row id is appended to the URI, -1 when the insert fails.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db().update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
