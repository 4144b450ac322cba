/*
 * Keeps the app's session as one JSON string in row 0 of the SQLite table "session", with columns
 * id and data. createSession inserts that row, updateSession rewrites its data, getSession decodes
 * the first row with SessionDescriptor, and deleteSession empties the table; updateSession changes
 * nothing until createSession has inserted row 0. The create, update and delete methods close the
 * database when done.
 */
package utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import communication.descriptors.JSONDecoder;
import communication.descriptors.SessionDescriptor;
import communication.models.Session;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Logcat tag
    private static final String LOG = "DatabaseHelper";

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "oneonone";

    // Table Names
    private static final String SESSION_TABLE = "session";

    // Common column names
    private static final String KEY_ID = "id";

    // Session table - column names
    private static final String DATA = "data";

    // Session table create statement
    private static final String CREATE_SESSION_TABLE = "CREATE TABLE "
            + SESSION_TABLE + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + DATA + " TEXT" + ")";



    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // creating required tables
        db.execSQL(CREATE_SESSION_TABLE);
    }

    /**
     * Runs only when DATABASE_VERSION rises above the stored version; dropping the table discards
     * the saved session.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + SESSION_TABLE);

        // create new tables
        onCreate(db);
    }


    // ------------------------ "session" table methods ----------------//

    /**
     * Creating a session
     */
    public long createSession(String session) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The ID is always 0, so a second insert breaks the primary key; insertOrThrow then
        // throws, the error is logged and -1 is returned.
        values.put(KEY_ID, 0);

        values.put(DATA, session);

        // insert row
        long session_id = -1l;
        try {
            session_id = db.insertOrThrow(SESSION_TABLE, null, values);
        } catch (SQLException exception) {
            Log.e("Exception", "SQLException" + exception.getMessage());
            exception.printStackTrace();
        }


        closeDB();

        return session_id;
    }

    /**
     * get the session
     */

    public Session getSession() {
        Session session = null;
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + SESSION_TABLE;

        // No WHERE clause; only the first row is read below.
        Cursor c = db.rawQuery(selectQuery, null);

        // On an empty table, session stays null.
        if (c.moveToFirst()) {
            session = JSONDecoder.getObject(new SessionDescriptor(),c.getString(c.getColumnIndex(DATA)));
        }
        c.close();
        return session;
    }

    public void viewAll() {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + SESSION_TABLE;

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                // Logs each row with its id as the tag and its data as the message.
                Log.e(c.getString(0), c.getString(1));
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Deleting a session
     */
    public void deleteSession() {
        SQLiteDatabase db = this.getReadableDatabase();
        // A null where clause deletes every row.
        db.delete(SESSION_TABLE, null, null);

        closeDB();
    }

    /**
     * Rewrites only row 0 and returns the count changed: 1 if row 0 exists, 0 otherwise, in which
     * case nothing is stored.
     */
    public int updateSession(String session) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DATA, session);

        // updating row
        int updatedRows = db.update(SESSION_TABLE, values, KEY_ID + " = ?",
                new String[] { String.valueOf(0) });

        closeDB();

        return updatedRows;
    }


    // closing database
    public void closeDB() {
        // getReadableDatabase returns the helper's open database, opening one if none is, and that
        // instance is closed.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }
}
