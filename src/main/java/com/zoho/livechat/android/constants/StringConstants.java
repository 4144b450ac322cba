/*
 * Names of the SharedPreferences files and the SQLite database file used by the chat code.
 */
package com.zoho.livechat.android.constants;

public class StringConstants {
    public static final String SIQ_OPERATIONS_PREFS = "siq_session"; 
    public static final String SIQ_PERMISSION_PREFS = "siq_permission"; 
    public static final String SIQ_DBNAME = "siq_mobilisten.db";
}
