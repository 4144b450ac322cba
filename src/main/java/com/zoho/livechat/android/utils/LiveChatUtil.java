package com.zoho.livechat.android.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.comm.PXRMissedVisitor;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.operation.LDOperationCallback;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.wms.common.HttpDataWraper;

import java.util.Hashtable;

/**
 * Version and embed checks the chat screen asks before it offers input, and the busy notice.
 */
public class LiveChatUtil {
    private static final int VERSION = 1;

    public static int getVersion() {
        return VERSION;
    }

    /**
     * False once the server has refused this library version (pref "unsupported").
     */
    public static boolean isSupportedVersion() {
        return DeviceConfig.getPreferences().getInt("unsupported", -1) != getVersion();
    }

    /**
     * False once the server has refused to embed the chat in this app (pref "embednotallowed").
     */
    public static boolean isEmbedAllowed() {
        return !DeviceConfig.getPreferences().getBoolean("embednotallowed", false);
    }

    /**
     * No operator took the chat: it is reported missed, closed, a notice row is added and the
     * screen is made ready for a new question; the chat screen (callback) offers to leave the
     * question as a message for the chat's department.
     */
    public static void handleBusyMSG(LDOperationCallback callback) {
        ContentResolver cr = LDChatConfig.appinstance.getContentResolver();
        String chatid = LDChatConfig.getChatId();
        // A missed chat already closed here (the busy notice came twice) is left as it is.
        if (chatid.equals("resend")) {
            return;
        }
        String deptid = LDChatConfig.getDepartmentID();
        String question = DeviceConfig.getPreferences().getString("ques", "");
        new PXRMissedVisitor(callback).request();
        ContentValues values = new ContentValues();
        values.put("TRSTATUS", ZohoLDContract.TRSTATUS.CLOSED.ordinal());
        cr.update(ZohoLDContract.ChatTranscript.contenturi, values, "CHATID=?", new String[]{chatid});
        Hashtable<String, Object> info = new Hashtable<String, Object>();
        info.put("module", "missed");
        CursorUtility.INSTANCE.insertMessage(cr, chatid, LDChatConfig.getServerTime(), ZohoLDContract.MSGTYPE.INFOMSG.ordinal(),
                HttpDataWraper.getString(info), ZohoLDContract.MSGSTATUS.DELIVERED.value(), 0, 0);
        SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
        editor.remove("timersttime");
        editor.remove("ques");
        editor.commit();
        LDChatConfig.resetValues();
        LDChatConfig.deptid = deptid;
        LDChatConfig.setChatStatus(LDChatConfig.LDChatSTATUS.NOTOPEN);
        LDChatConfig.setStatusQues(false);
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "refresh");
        intent.putExtra("movetolast", "true");
        LocalBroadcastManager.getInstance(LDChatConfig.appinstance).sendBroadcast(intent);
        callback.doCallbackOnData("onLeaveMessage", question);
    }
}
