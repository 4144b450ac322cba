/*
 * Reads go straight to SQLite through the shared helper, so they raise no change notice. Deletes
 * and inserts go through a ContentResolver, so the provider notifies observers of the table URI.
 * Cursors returned here are the caller's to close.
 */
package com.zoho.livechat.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zoho.livechat.android.config.DeviceConfig;

/**
 * Reads the chat store directly and writes it through the ContentResolver, so observers of the
 * provider's URIs hear about the change.
 */
public enum CursorUtility {
    INSTANCE;

    /**
     * Each call asks the singleton helper again; SQLiteOpenHelper hands back the database it
     * already opened rather than opening a new one.
     */
    private SQLiteDatabase db() {
        return ZohoLDDatabase.getInstance(DeviceConfig.getContext()).getWritableDatabase();
    }

    public Cursor executeRawQuery(String sql) {
        return db().rawQuery(sql, null);
    }

    public Cursor executeQuery(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit) {
        return db().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public int delete(ContentResolver resolver, Uri uri, String where, String[] args) {
        return resolver.delete(uri, where, args);
    }

    /**
     * Returns "&lt;_id&gt;_&lt;dom&gt;", the message id the send and upload code splits on "_".
     */
    public String insertMessage(ContentResolver resolver, String chatid, Long dom, int type, String message, int status,
            int showtime, int showday) {
        ContentValues values = new ContentValues();
        values.put("CHATID", chatid);
        values.put("DOM", dom);
        // DOMC starts equal to DOM; nothing in this insert sets them apart.
        values.put("DOMC", dom);
        values.put("TYPE", type);
        values.put("MESSAGE", message);
        values.put("STATUS", status);
        values.put("SHOWTIME", showtime);
        values.put("SHOWDAY", showday);
        Uri row = resolver.insert(ZohoLDContract.ChatMessage.contenturi, values);
        // The provider returns the table URI with the new row id appended, so row 42 with dom 5000
        // yields "42_5000"; a failed insert gives SQLite's -1 as the prefix.
        return ContentUris.parseId(row) + "_" + dom;
    }

    public void insertTranscript(ContentResolver resolver, String chatid, String visitorid, String attender, Long doc,
            int trstatus, String visid, String deptid) {
        ContentValues values = new ContentValues();
        values.put("CHATID", chatid);
        values.put("VISITORID", visitorid);
        values.put("ATTENDER", attender);
        values.put("DOC", doc);
        values.put("TRSTATUS", trstatus);
        values.put("VISID", visid);
        values.put("DEPTID", deptid);
        // The new row id is not passed back to the caller.
        resolver.insert(ZohoLDContract.ChatTranscript.contenturi, values);
    }
}
