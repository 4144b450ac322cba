/*
 * Holds one process-wide SQLiteOpenHelper that creates the three chat tables the first time the
 * database file is opened.
 */
package com.zoho.livechat.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zoho.livechat.android.constants.StringConstants;

/**
 * The chat store: messages, chat transcripts and stored push notifications.
 */
public class ZohoLDDatabase extends SQLiteOpenHelper {
    private static final int VERSION = 1;
    private static ZohoLDDatabase instance;

    public static synchronized ZohoLDDatabase getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context stops the singleton from holding on to an Activity;
            // the passed context is used only when that is null.
            instance = new ZohoLDDatabase(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    private ZohoLDDatabase(Context context) {
        super(context, StringConstants.SIQ_DBNAME, null, VERSION);
    }

    /**
     * Runs once, when the database file does not yet exist; the column names here are the keys
     * that the ContentValues in CursorUtility and LiveChatUtil use.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps row ids from being reused after deletes, so an id handed out as part
        // of a message id stays unique.
        db.execSQL("CREATE TABLE " + ZohoLDContract.ChatMessage.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, CHATID TEXT, "
                + "DOM INTEGER, DOMC INTEGER, TYPE INTEGER, MESSAGE TEXT, STATUS INTEGER, SHOWTIME INTEGER, SHOWDAY INTEGER)");
        db.execSQL("CREATE TABLE " + ZohoLDContract.ChatTranscript.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, CHATID TEXT, "
                + "VISITORID TEXT, ATTENDER TEXT, DOC INTEGER, TRSTATUS INTEGER, VISID TEXT, DEPTID TEXT)");
        db.execSQL("CREATE TABLE " + ZohoLDContract.PushNotification.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, CHATID TEXT, "
                + "MESSAGE TEXT, DOM INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
