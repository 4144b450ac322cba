/*
 * Static helpers that turn incoming chat events, passed as Hashtables, into rows of the local
 * ldchatmsg store through CursorUtility.insertMessage. Along the way they read and update
 * SharedPreferences (sender, attender, unread count) and the timestamp markers kept in
 * LDChatConfig. The info-message handlers then send a local "receivelivechat" broadcast so
 * listeners refresh and scroll to the last message. getPostDataString separately builds a
 * URL-encoded form body.
 */
package com.zoho.livechat.android.utils;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.wms.common.HttpDataWraper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class SalesIQUtil {

	/**
	 * Joins entries as key=value pairs separated by "&", each side URL-encoded as UTF-8, so
	 * {"a":"b c"} becomes "a=b+c". Entries follow HashMap iteration order, not insertion order. An
	 * empty map gives "", and a null key or value makes URLEncoder throw.
	 */
	public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{
		 StringBuilder result = new StringBuilder();
		  boolean first = true;
		  for(Map.Entry<String, String> entry : params.entrySet()){
		   if (first)
		    first = false;
		   else
		    result.append("&");

		   result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
		   result.append("=");
		   result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		  }

		  return result.toString();
	}
	
	public static void insertTextMessage(Hashtable paramsHash){
		final SharedPreferences pref = DeviceConfig.getPreferences();
		CursorUtility cursorUtility = CursorUtility.INSTANCE;
		String attname = "";

		// Resolves the sender name. Without a "sender" key, the stored "sender" is used. A
		// non-empty sender is saved for later messages. An empty one falls back to the stored
		// "attname".
		if(!paramsHash.containsKey("sender")){
			attname = pref.getString("sender", "");
		}
    	else
    	{
    		attname = (String) paramsHash.get("sender");
    		if(!attname.equals("")){
    			SharedPreferences.Editor editor = pref.edit();
        		editor.putString("sender", attname);
        		editor.commit();
    		}
    		else {
				attname = pref.getString("attname","");
			}
    	}
		paramsHash.put("sender", attname);
		paramsHash.put("nname",pref.getString("attender", ""));
		paramsHash.put("sid",pref.getString("sid", ""));
		
		
		ContentResolver cr = LDChatConfig.appinstance.getContentResolver();
		boolean isinsert = true;
		Long prevShownTime = LDChatConfig.getPrevShownTime();
		Long presentTime = LDChatConfig.getServerTime();
		Long daydiff = LDChatConfig.getPrevShownDay();
		
		// A time marker is due when none exists yet or at least three whole minutes have passed,
		// using integer division: 180,000 ms gives 3 (due), but 179,999 ms gives 2 (not due).
		if(prevShownTime == 0 || ((presentTime-prevShownTime)/60000) >= 3){
			isinsert = true;
		} else {
			isinsert = false;
		}
		// Seeds the day marker on first use. The local daydiff is still 0 when it is passed to
		// getDateDiff below.
		if(daydiff == 0){
			LDChatConfig.setPrevShownDay(presentTime);
		}
		// showdate decides the flag stored with the row. When set, it also resets both the day and
		// time markers to now.
		boolean showdate =  LDChatConfig.getDateDiff(daydiff,presentTime) == "" ? false : true ;
		if(showdate){
			LDChatConfig.setPrevShownDay(presentTime);
			LDChatConfig.setPrevShownTime(presentTime);
		} 
		if(isinsert){
			LDChatConfig.setPrevShownTime(presentTime);
		}
		
		int msgtype = ZohoLDContract.MSGTYPE.MESSAGE.ordinal();
		
		String msgTime = (String) paramsHash.get("t");
		if(msgTime ==null)
		msgTime = (String) paramsHash.get("time");
		// The type defaults to a plain message. An "om" payload is copied into "msg", and a "mode"
		// event tests the existing "msg". In both cases, content starting with "image" gives
		// ATTIMAGE and anything else gives ATTOTHER. "rmsg" is copied into "msg" and keeps the
		// MESSAGE type.
		if(paramsHash.containsKey("om")){
			paramsHash.put("msg", paramsHash.get("om"));
			msgtype = ((String)((Hashtable)paramsHash.get("om")).get("content")).startsWith("image") ? ZohoLDContract.MSGTYPE.ATTIMAGE.ordinal(): ZohoLDContract.MSGTYPE.ATTOTHER.ordinal();
		}
		else if(paramsHash.containsKey("mode"))
			msgtype = ((String)((Hashtable)paramsHash.get("msg")).get("content")).startsWith("image") ? ZohoLDContract.MSGTYPE.ATTIMAGE.ordinal(): ZohoLDContract.MSGTYPE.ATTOTHER.ordinal();
		else if(paramsHash.containsKey("rmsg")){
			paramsHash.put("msg", paramsHash.get("rmsg"));
		}
		// A missing time, or the literal text "null", skips storage entirely.
		if(msgTime != null && !msgTime.equalsIgnoreCase("null")) {
			Cursor c = null;
			try {
				// Deduplicates by timestamp: a DELIVERED row with the same DOM means this message
				// is already stored.
				c = cursorUtility.executeRawQuery("select * from ldchatmsg where DOM='" +Long.valueOf(msgTime)+ "' and STATUS='" + ZohoLDContract.MSGSTATUS.DELIVERED.value() +"'");

				if (!c.moveToNext()) {
					// A non-numeric time throws NumberFormatException here or in the query above.
					// The catch then drops the message without changing the unread count.
					cursorUtility.insertMessage(cr, pref.getString("chatid", "idunavailable"), Long.valueOf(msgTime), msgtype,
							HttpDataWraper.getString(paramsHash), ZohoLDContract.MSGSTATUS.DELIVERED.value(), 1, showdate ? 1 : 0);
					final SharedPreferences pref1 = DeviceConfig.getPreferences();
					// Only newly inserted messages raise the unread counter and update the
					// last-message time.
					int lunreadMessages = pref1.getInt("unreadMessages",0) + 1;
					final SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
					editor.putInt("unreadMessages", lunreadMessages);
					editor.putString("lmsgtime", msgTime);
					editor.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					c.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}
	
	public static void onAddRep(Hashtable paramsHash) {
		try{
			CursorUtility cursorUtility = CursorUtility.INSTANCE;
			ContentResolver cr = LDChatConfig.appinstance.getContentResolver();
			// Records an info message stamped with the current server time under the active chat
			// id, then asks the chat view to refresh and move to the end. Any failure is only
			// logged.
			cursorUtility.insertMessage(cr,LDChatConfig.getChatId(),LDChatConfig.getServerTime(),ZohoLDContract.MSGTYPE.INFOMSG.ordinal(),HttpDataWraper.getString(paramsHash),ZohoLDContract.MSGSTATUS.DELIVERED.value(),0,0);
			final Intent intent = new Intent("receivelivechat");
	        intent.putExtra("message","refresh");
	        intent.putExtra("movetolast","true");
	        LocalBroadcastManager.getInstance(LDChatConfig.appinstance).sendBroadcast(intent);
 
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static void onAcceptTransferChat(Hashtable paramsHash) {
		try{
			if(paramsHash.containsKey("msg")){
				Hashtable msgHash = (Hashtable) paramsHash.get("msg");
				if(msgHash.containsKey("opruser")){
					Hashtable oprUserHash = (Hashtable) msgHash.get("opruser");
					// Only when the transferred operator carries "lsuid" are its display name and
					// id saved as the current attender. A missing "dname" throws here, so the
					// outer catch skips the insert and the broadcast.
					if(oprUserHash.containsKey("lsuid")){
						SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
						editor.putString("attname",oprUserHash.get("dname").toString());
						editor.putString("attenderid",oprUserHash.get("lsuid").toString());
						editor.commit();
					}
				}
			}
			CursorUtility cursorUtility = CursorUtility.INSTANCE;
			ContentResolver cr = LDChatConfig.appinstance.getContentResolver();
			// The whole event hash is stored as an info message, just as onAddRep stores it.
			cursorUtility.insertMessage(cr,LDChatConfig.getChatId(),LDChatConfig.getServerTime(),ZohoLDContract.MSGTYPE.INFOMSG.ordinal(),HttpDataWraper.getString(paramsHash),ZohoLDContract.MSGSTATUS.DELIVERED.value(),0,0);
			final Intent intent = new Intent("receivelivechat");
	        intent.putExtra("message","refresh");
	        intent.putExtra("movetolast","true");
	        LocalBroadcastManager.getInstance(LDChatConfig.appinstance).sendBroadcast(intent);
 
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
