/*
 * Applies a status and response pair to local chat state held in LDChatConfig statics and
 * DeviceConfig preferences. The response table's name is stored first; then, if it carries chid
 * but not groupid, the chat is opened by saving attender details, reopening or creating the
 * ldchathistory transcript and broadcasting a receiveuts refresh. Otherwise, for status 0 or 1,
 * stored chat and visitor ids are reconciled, which may close the transcript and reset chat state,
 * and any triggers entry is forwarded to the callback.
 */
package com.zoho.salesiqembed.android.handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.comm.LiveChatAdapter;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.operation.LDOperationCallback;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.wms.common.HttpDataWraper;

import java.util.Hashtable;

/**
 * Hashtable is used raw throughout, hence the suppressed rawtypes warning.
 */
@SuppressWarnings("rawtypes")
public class MyUTSMessageHandler extends UTSMessageHandler {

    /**
     * May be null, as NotificationService passes null; it is only used for triggers and is
     * null-checked there.
     */
    private LDOperationCallback callback;

    public MyUTSMessageHandler(LDOperationCallback callback){
        super();
        this.callback = callback;
    }


    /**
     * Every exception is caught at the end, so a failure partway through leaves earlier preference
     * and database writes in place.
     */
    @Override
    public void onMessage(int status, Object response) {
        try {
            // The response must be a Hashtable; anything else throws here and nothing else in the
            // method runs.
            Hashtable ht = (Hashtable) response;
            // Runs before the branch, so the visitor name is saved on both paths.
            updateName(ht);
            if (ht.containsKey("chid") && !ht.containsKey("groupid"))   //Handle notification tap scenario.
            {
                LDChatConfig.isproactiveenabled = true;
                String chatid = (String) ht.get("chid");
                String deptid = null;
                if (ht.containsKey("department")) {
                    deptid = (String) ht.get("department");
                }
                String attenderid = null;
                if (ht.containsKey("attender")) {
                    attenderid = (String) ht.get("attender");
                    // Each preference is written with its own commit, which writes synchronously
                    // before the next step.
                    SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
                    editor.putString("attenderid", attenderid);
                    editor.commit();
                }
                if (ht.containsKey("attendername")) {
                    attenderid = (String) ht.get("attendername");
                    SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
                    editor.putString("attname", attenderid);
                    editor.commit();
                }
                if (ht.containsKey("attenderemail")) {
                    String attemail = (String) ht.get("attenderemail");
                    SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
                    editor.putString("attenderemail", attemail);
                    editor.commit();
                }
                // Quotes in the chat id are doubled so it stays inside the SQL literal
                Cursor cur = CursorUtility.INSTANCE.executeRawQuery("select CHATID from ldchathistory where CHATID='" + String.valueOf(chatid).replace("'", "''") + "'");
                // An existing row is reopened rather than duplicated; a new row is inserted in the
                // else branch.
                if (cur.moveToNext()) {
                    LDChatConfig.setChatId(chatid);
                    LDChatConfig.setChatStatus(LDChatConfig.LDChatSTATUS.CHAT);
                    ContentResolver cr = LDChatConfig.appinstance.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("TRSTATUS", ZohoLDContract.TRSTATUS.OPEN.ordinal());
                    // A blank or missing department leaves the stored DEPTID unchanged, because
                    // only non-blank values are put.
                    if (deptid != null && deptid.trim().length() > 0) {
                        values.put("DEPTID", deptid);
                    }
                    cr.update(ZohoLDContract.ChatTranscript.contenturi, values, "CHATID=?", new String[]{LDChatConfig.getChatId()});
                    Intent in = new Intent("receiveuts");
                    in.putExtra("message", "refresh");
                    LocalBroadcastManager.getInstance(LDChatConfig.appinstance).sendBroadcast(in);
                } else {
                    // Removes a newest unclosed placeholder row whose CHATID is resend before the
                    // new transcript is inserted.
                    checkandcloseTrigger();
                    LDChatConfig.setChatId(chatid);
                    LDChatConfig.setChatStatus(LDChatConfig.LDChatSTATUS.CHAT);
                    ContentResolver cr = LDChatConfig.appinstance.getContentResolver();
                    CursorUtility.INSTANCE.insertTranscript(cr, chatid, chatid, attenderid, LDChatConfig.getServerTime(), ZohoLDContract.TRSTATUS.OPEN.ordinal(), null, deptid);
                    Intent in = new Intent("receiveuts");
                    // The extra new flag lets receivers tell a freshly created transcript from a
                    // reopened one.
                    in.putExtra("new", "true");
                    in.putExtra("message", "refresh");
                    LocalBroadcastManager.getInstance(LDChatConfig.appinstance).sendBroadcast(in);

                }
                if(DeviceConfig.getUILive()){
                    LDChatConfig.connectToWMS();
                }
            } else {
                // Only statuses 0 and 1 reconcile ids; for example the -1 passed by
                // NotificationService skips this block and goes straight to trigger handling.
                if ((status == 0) || (status == 1)) {
                    LDChatConfig.isproactiveenabled = false;
                    // resend acts as the empty marker: a stored value equal to it is treated as
                    // absent and not copied into LDChatConfig.
                    if(DeviceConfig.getPreferences().contains("chatid") && !DeviceConfig.getPreferences().getString("chatid", "resend").equals("resend")){
                        LDChatConfig.setChatId(DeviceConfig.getPreferences().getString("chatid", "resend"));
                    }
                    if(DeviceConfig.getPreferences().contains("visid") && !DeviceConfig.getPreferences().getString("visid", "resend").equals("resend")){
                        LDChatConfig.setVisId(DeviceConfig.getPreferences().getString("visid", "resend"));
                    }
                    // Three cases: chat id known with visitor id unknown closes the chat; chat id
                    // known with visitor id known reconnects; both unknown only drops the network.
                    // For example chatid 123 with visid resend takes the first branch, while chat
                    // id resend with a known visitor id matches none and does nothing.
                    if (!LDChatConfig.getChatId().equalsIgnoreCase("resend") && LDChatConfig.getVisId().equalsIgnoreCase("resend")) {
                        SharedPreferences preferences = DeviceConfig.getPreferences();
                        ContentResolver cr = LDChatConfig.appinstance.getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put("TRSTATUS", ZohoLDContract.TRSTATUS.CLOSED.ordinal());
                        cr.update(ZohoLDContract.ChatTranscript.contenturi, values, "CHATID=?", new String[]{LDChatConfig.getChatId()});
                        // The end-chat message is inserted only when an attender name was saved;
                        // its body is that name serialized through HttpDataWraper, with status
                        // NOTSENT.
                        String attname = preferences.getString("attname", null);
                        if (attname != null) {
                            Hashtable ht1 = new Hashtable();
                            ht1.put("attname", attname);
                            String msgstr = HttpDataWraper.getString(ht1);
                            CursorUtility.INSTANCE.insertMessage(cr, LDChatConfig.getChatId(), LDChatConfig.getServerTime(), ZohoLDContract.MSGTYPE.ENDCHATSUPPORT.ordinal(), msgstr, ZohoLDContract.MSGSTATUS.NOTSENT.value(), 0, 0);
                        }
                        // In-memory chat values are reset before the status is set to NOTOPEN.
                        LDChatConfig.resetPrevMsgValues();
                        LDChatConfig.resetValues();
                        LDChatConfig.setChatStatus(LDChatConfig.LDChatSTATUS.NOTOPEN);
                        LDChatConfig.setStatusQues(false);
                        SharedPreferences.Editor editor = preferences.edit();
                        // attenderid is set to NA rather than removed, while the name and email
                        // keys are deleted.
                        editor.putString("attenderid", "NA");
                        editor.remove("attname");
                        editor.remove("attenderemail");
                        editor.commit();
                        ZohoLiveChat.refreshChatBubble();
                        Intent in = new Intent("receiveuts");
                        in.putExtra("message", "refresh");
                        LocalBroadcastManager.getInstance(LDChatConfig.appinstance).sendBroadcast(in);
                        // This inner try keeps a failure in the bubble or adapter calls from
                        // skipping the trigger handling below.
                        try {
                            LDChatConfig.unreadmessages = 0;
                            ZohoLiveChat.setUnreadinChatBubble();
                            if (!DeviceConfig.getUILive()) {
                                LiveChatAdapter.hold();
                                LiveChatAdapter.networkDown();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (!LDChatConfig.getChatId().equalsIgnoreCase("resend")) {
                        LDChatConfig.connectToWMS();
                    } else if (LDChatConfig.getChatId().equalsIgnoreCase("resend") && LDChatConfig.getVisId().equalsIgnoreCase("resend")) {
                        try {
                            if (!DeviceConfig.getUILive()) {
                                LiveChatAdapter.networkDown();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Trigger data is read whatever the status; the triggers entry must be a Hashtable
                // whose type, value and triggerid are Strings, and they reach the callback as
                // onTriggered.
                if (ht.containsKey("triggers")) {
                    Hashtable triggersData = (Hashtable) ht.get("triggers");
                    String triggertype = (String) triggersData.get("type");
                    String value = (String) triggersData.get("value");
                    String triggerid = (String) triggersData.get("triggerid");
                    if(callback!=null){
                        callback.doCallbackOnData("onTriggered", triggertype, value, triggerid);
                    }
                } else if((status==0)||(status==1) ) {
                    // Without a triggers entry, statuses 0 and 1 turn the trigger flag off; other
                    // statuses leave it unchanged.
                    LDChatConfig.istriggerenabled = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores livechatname only when the table has a name key, choosing the name unless it is blank
     * or equals the token ignoring case, in which case it falls back to Visitor plus the token.
     * For example token 42 with name 42 stores Visitor 42, while name Guest stores Guest.
     */
    private void updateName(Hashtable ht) {
        try{
            if (ht.containsKey("name")) {
                SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
                String name = (String) ht.get("name");
                String token = (String) ht.get("token");
                String livechatname = "Visitor "+token;
                try{
                    if(name != null && name.trim().length() != 0 && (token == null || !token.equalsIgnoreCase(name))){

                        livechatname = name;
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                editor.putString("livechatname", livechatname);
                editor.commit();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Reads the newest ldchathistory row by DOC; if it is not CLOSED and its CHATID equals resend
     * ignoring case, that row is deleted by _id. An empty table or any error leaves the table
     * unchanged.
     */
    private void checkandcloseTrigger() {
        try{
            Cursor cur = CursorUtility.INSTANCE.executeRawQuery("select * from ldchathistory order by DOC desc limit 1");

            if(cur.moveToNext()){
                int trstatus = cur.getInt(cur.getColumnIndex("TRSTATUS"));
                if(trstatus != ZohoLDContract.TRSTATUS.CLOSED.ordinal()){
                    String chatid = cur.getString(cur.getColumnIndex("CHATID"));
                    if(chatid.equalsIgnoreCase("resend")){
                        // The value in the first column of the select * result is used as the
                        // row's _id for the delete.
                        int transcriptID = cur.getInt(0);
                        CursorUtility.INSTANCE.delete(LDChatConfig.appinstance.getContentResolver(), ZohoLDContract.ChatTranscript.contenturi,"_id=?",new String[]{String.valueOf(transcriptID)});
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
}
