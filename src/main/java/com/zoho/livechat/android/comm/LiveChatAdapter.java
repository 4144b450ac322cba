package com.zoho.livechat.android.comm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.constants.URLConstants;
import com.zoho.livechat.android.operation.LDOperationCallback;
import com.zoho.livechat.android.operation.WMSMessageHandler;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.livechat.android.utils.SalesIQUtil;
import com.zoho.wms.common.HttpDataWraper;
import com.zoho.wms.common.WmsService;
import com.zoho.wms.common.exception.WMSCommunicationException;
import com.zoho.wms.common.exception.WMSEventException;
import com.zoho.wms.common.pex.PEXException;
import com.zoho.wms.common.pex.PEXRequest;
import com.zoho.wms.common.pex.PEXTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * The chat's connection: the push channel to the chat server, requests and tasks sent over it,
 * and the default handler that turns server events into rows and into the broadcasts the chat
 * screen listens for.
 */
public class LiveChatAdapter {
    public enum Status { CONNECTED, CONNECTING, DISCONNECTED }

    /**
     * Push frame type that reports operator presence: {"status":"online"|"offline",
     * "departments":[{"ID","NAME","STATUS","ENGAGED"}]}.
     */
    public static final int FRAME_PRESENCE = 1;
    private static final long RETRY_MS = 5000;

    private static volatile Status status = Status.DISCONNECTED;
    private static volatile boolean wanted = false;
    private static WmsService service;
    private static LDOperationCallback uihandler;
    private static volatile DefaultHandler defaulthandler;
    private static volatile String userstatus = null;
    private static long conntime = 0;
    private static final Object LOCK = new Object();
    private static volatile int generation = 0;

    public static Status getStatus() {
        return status;
    }

    /**
     * The chat screen's handler. It is told the current operator status at once.
     */
    public static void setHandler(LDOperationCallback handler) {
        uihandler = handler;
        if (handler != null) {
            handler.doCallbackOnData("onPXRUserStatus", currentStatus());
        }
    }

    private static String currentStatus() {
        return status == Status.CONNECTED && userstatus != null ? userstatus : "connecting";
    }

    /**
     * The handler is made on the main thread, so its callbacks run there; a handler left from an
     * earlier main looper is replaced.
     */
    public static LDOperationCallback getDefaultHandler() {
        DefaultHandler handler = defaulthandler;
        if (handler != null && handler.getLooper() == Looper.getMainLooper()) {
            return handler;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            synchronized (LOCK) {
                if (defaulthandler == null || defaulthandler.getLooper() != Looper.getMainLooper()) {
                    defaulthandler = new DefaultHandler();
                }
                return defaulthandler;
            }
        }
        final CountDownLatch latch = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getDefaultHandler();
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return defaulthandler;
    }

    /**
     * Opens the push channel once the portal is known; an existing or pending channel is kept.
     */
    public static synchronized void connect() {
        wanted = true;
        generation++;
        if (status != Status.DISCONNECTED) {
            return;
        }
        String portal = ZohoLiveChat.getPortalname();
        if (portal == null || DeviceConfig.getContext() == null) {
            return;
        }
        SharedPreferences prefs = DeviceConfig.getPreferences();
        String annonid = prefs.getString("annonid", null);
        if (annonid == null) {
            annonid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("annonid", annonid).commit();
        }
        getDefaultHandler();
        status = Status.CONNECTING;
        userstatus = null;
        final WmsService wms = new WmsService(URLConstants.SERVERURL);
        service = wms;
        String path;
        try {
            path = portal + "/wmsconnect.wms?uname=" + URLEncoder.encode(annonid, "UTF-8")
                    + "&visitorid=" + URLEncoder.encode(LDChatConfig.getVisId(), "UTF-8")
                    + "&embeduname=" + URLEncoder.encode(String.valueOf(ZohoLiveChat.getEmbeduname()), "UTF-8");
        } catch (Exception e) {
            status = Status.DISCONNECTED;
            return;
        }
        wms.connect(path, new WmsService.FrameListener() {
            @Override
            public void onOpen() {
                status = Status.CONNECTED;
                conntime = System.currentTimeMillis();
            }

            @Override
            public void onFrame(int type, Hashtable payload) {
                new WMSMessageHandler().dispatchWithType(type, payload);
            }

            @Override
            public void onClose() {
                synchronized (LiveChatAdapter.class) {
                    if (service == wms) {
                        service = null;
                        status = Status.DISCONNECTED;
                        new WMSMessageHandler().dispatchWithType(-5, null);
                        if (wanted) {
                            retryLater(generation);
                        }
                    }
                }
            }
        });
    }

    /**
     * A request names the push session it belongs to (header X-WMS-Sid), as the server knows the
     * visitor by it.
     */
    public static void process(PEXRequest request) throws PEXException, WMSCommunicationException, WMSEventException {
        request.addHeader("X-WMS-Sid", DeviceConfig.getPreferences().getString("sid", null));
        WmsService wms = service;
        if (wms == null) {
            wms = new WmsService(URLConstants.SERVERURL);
        }
        wms.send(request);
    }

    public static void process(PEXTask task) throws PEXException, WMSCommunicationException {
        WmsService wms = service;
        if (wms == null || status != Status.CONNECTED) {
            throw new WMSCommunicationException("not connected");
        }
        wms.send(task, ZohoLiveChat.getPortalname() + "/pextask.wms");
    }

    /**
     * Keeps the channel shut until connect is called again.
     */
    public static synchronized void hold() {
        wanted = false;
        generation++;
        closeChannel();
    }

    public static synchronized void disconnect() {
        hold();
    }

    /**
     * The network is back: the channel reopens if it is wanted.
     */
    public static synchronized void networkUp() {
        if (wanted) {
            connect();
        }
    }

    /**
     * The network is gone: the channel is closed but reopens on networkUp.
     */
    public static synchronized void networkDown() {
        generation++;
        closeChannel();
    }

    /**
     * Tries the channel again after a pause, unless something else opened or closed it since.
     */
    private static void retryLater(final int gen) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(RETRY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (LiveChatAdapter.class) {
                    if (wanted && gen == generation && status == Status.DISCONNECTED) {
                        connect();
                    }
                }
            }
        }, "wms-retry");
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeChannel() {
        WmsService wms = service;
        service = null;
        status = Status.DISCONNECTED;
        if (wms != null) {
            wms.disconnect();
        }
    }

    public static long getConnTime() {
        return conntime;
    }

    static void broadcast(String message, String... extras) {
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", message);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        LocalBroadcastManager.getInstance(LDChatConfig.appinstance).sendBroadcast(intent);
    }

    /**
     * Receives the events of the connection, the transport and the background utilities on the
     * main thread. Each method is found by name and exact argument classes, so they are public
     * and declared here.
     */
    public static class DefaultHandler extends LDOperationCallback {

        public void onAPPKeyGot() {
            new PXRGetEmbedProps(this).request();
        }

        /**
         * The embed properties allow the chat: the window title they carry is kept as pref
         * "title" and the push channel opens.
         */
        public void onPXREmbedProps(String props) {
            Object parsed = HttpDataWraper.getObject(props);
            if (parsed instanceof Hashtable && ((Hashtable) parsed).get("title") instanceof String) {
                DeviceConfig.getPreferences().edit().putString("title", (String) ((Hashtable) parsed).get("title")).commit();
            }
            LDChatConfig.connectToWMS();
        }

        /**
         * While waiting for an operator the waiting clock goes on; an earlier chat is rejoined,
         * which also fetches what was said meanwhile.
         */
        public void onWMSConnect() {
            if (LDChatConfig.getChatStatus() == LDChatConfig.LDChatSTATUS.TIMER) {
                broadcast("infomsg", "callback", "onLDConnect");
            } else if (!LDChatConfig.getChatId().equals("resend")) {
                new PXRReJoinVisitor().request();
            }
            if (LDChatConfig.getAddVisitStatus() && DeviceConfig.getPreferences().contains("ques")) {
                broadcast("addvisitor");
            }
        }

        public void onWMSDisconnect() {
            broadcast("onPXRUserStatus", "status", "connecting");
        }

        public void onMessage(Integer type, Hashtable payload) {
            if (type == FRAME_PRESENCE) {
                String st = (String) payload.get("status");
                Object departments = payload.get("departments");
                if (departments instanceof ArrayList) {
                    LDChatConfig.setDepartments((ArrayList<Hashtable>) departments);
                }
                boolean online = "online".equalsIgnoreCase(st) || "true".equalsIgnoreCase(st);
                userstatus = online ? "Online" : "Offline";
                broadcast("onPXRUserStatus", "status", userstatus);
                if (ZohoLiveChat.Admin.getChathandler() != null) {
                    if (online) {
                        ZohoLiveChat.Admin.getChathandler().handleAgentsOnline();
                    } else {
                        ZohoLiveChat.Admin.getChathandler().handleAgentsOffline();
                    }
                }
            }
        }

        public void onWMCustom(Hashtable msg) {
            SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
            if (msg.get("attendername") != null) {
                editor.putString("attname", String.valueOf(msg.get("attendername")));
            }
            if (msg.get("attender") != null) {
                editor.putString("attenderid", String.valueOf(msg.get("attender")));
            }
            if (msg.get("attenderemail") != null) {
                editor.putString("attenderemail", String.valueOf(msg.get("attenderemail")));
            }
            editor.remove("timersttime");
            editor.commit();
            ContentValues values = new ContentValues();
            values.put("TRSTATUS", ZohoLDContract.TRSTATUS.OPEN.ordinal());
            LDChatConfig.appinstance.getContentResolver().update(ZohoLDContract.ChatTranscript.contenturi, values, "CHATID=?",
                    new String[]{LDChatConfig.getChatId()});
            LDChatConfig.setChatStatus(LDChatConfig.LDChatSTATUS.CHAT);
            broadcast("stoptimer");
            broadcast("infomsg", "callback", "onWMCustom");
            broadcast("setTitle");
            broadcast("sendbtn");
            broadcast("refresh", "movetolast", "true");
            if (ZohoLiveChat.Admin.getChathandler() != null) {
                ZohoLiveChat.Admin.getChathandler().handleVisitorAttended(LDChatConfig.chatObject);
            }
        }

        public void requestLog() {
            DeviceConfig.getPreferences().edit().putBoolean("requestLog", true).commit();
            broadcast("requestlog");
        }

        public void onEndChatStartTimer(Hashtable msg) {
            int seconds = 60;
            try {
                seconds = Integer.parseInt(String.valueOf(msg.get("time")));
            } catch (Exception e) {
                seconds = 60;
            }
            SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
            editor.putLong("endtimerstart", System.currentTimeMillis());
            editor.putInt("endtimertime", seconds);
            editor.commit();
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "infomsg");
            intent.putExtra("callback", "onEndChatStartTimer");
            intent.putExtra("timercount", Integer.valueOf(seconds));
            LocalBroadcastManager.getInstance(LDChatConfig.appinstance).sendBroadcast(intent);
        }

        public void onEndChatEndTimer() {
            SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
            editor.remove("endtimerstart");
            editor.remove("endtimertime");
            editor.commit();
            broadcast("infomsg", "callback", "onEndChatEndTimer");
        }

        public void onChatMissed(Hashtable msg) {
            broadcast("onBusyMSG");
            if (ZohoLiveChat.Admin.getChathandler() != null) {
                ZohoLiveChat.Admin.getChathandler().handleVisitorMissed(LDChatConfig.chatObject);
            }
        }

        public void onBusyMSG() {
            broadcast("onBusyMSG");
        }

        public void onChatTextMessage(Hashtable msg) {
            SalesIQUtil.insertTextMessage(msg);
            LDChatConfig.newmsgcount++;
            broadcast("refresh", "movetolast", "true");
        }

        public void onChatSharedURL(Hashtable msg) {
            SalesIQUtil.insertTextMessage(msg);
            LDChatConfig.newmsgcount++;
            broadcast("refresh", "movetolast", "true");
        }

        public void onDataAttachment(Hashtable msg) {
            String sender = (String) msg.get("sender");
            Object msgid = msg.get("msgid");
            if (sender != null && sender.startsWith("$") && msgid != null) {
                ContentValues values = new ContentValues();
                values.put("STATUS", ZohoLDContract.MSGSTATUS.DELIVERED.value());
                values.put("MESSAGE", HttpDataWraper.getString(msg));
                LDChatConfig.appinstance.getContentResolver().update(ZohoLDContract.ChatMessage.contenturi, values, "_id=?",
                        new String[]{String.valueOf(msgid).split("_")[0]});
            } else {
                SalesIQUtil.insertTextMessage(msg);
                LDChatConfig.newmsgcount++;
            }
            broadcast("loadImageIds");
            broadcast("refresh", "movetolast", "true");
        }

        public void onMSGTyping(Hashtable msg) {
            Object name = msg.get("dname");
            if (name == null) {
                name = DeviceConfig.getPreferences().getString("attname", "");
            }
            broadcast("onMSGTyping", "name", String.valueOf(name));
        }

        public void onMSGIdle(Hashtable msg) {
            broadcast("onPXRUserStatus", "status", currentStatus());
        }

        public void onIPBlock() {
            hold();
            broadcast("closeui");
        }

        public void onAcceptTransferChat(Hashtable msg) {
            SalesIQUtil.onAcceptTransferChat(msg);
            broadcast("setTitle");
        }

        public void onAddRep(Hashtable msg) {
            SalesIQUtil.onAddRep(msg);
        }

        public void onChatEndCallSupportAgent(Hashtable msg) {
            endChat(msg);
        }

        public void onChatEndCallSupportVisitor(Hashtable msg) {
            endChat(msg);
        }

        private void endChat(Hashtable msg) {
            ContentResolver cr = LDChatConfig.appinstance.getContentResolver();
            String chatid = LDChatConfig.getChatId();
            ContentValues values = new ContentValues();
            values.put("TRSTATUS", ZohoLDContract.TRSTATUS.CLOSED.ordinal());
            cr.update(ZohoLDContract.ChatTranscript.contenturi, values, "CHATID=?", new String[]{chatid});
            Hashtable<String, Object> row = new Hashtable<String, Object>();
            row.put("attname", DeviceConfig.getPreferences().getString("attname", ""));
            if (msg.get("chatduration") != null) {
                row.put("chatduration", String.valueOf(msg.get("chatduration")));
            }
            CursorUtility.INSTANCE.insertMessage(cr, chatid, LDChatConfig.getServerTime(), ZohoLDContract.MSGTYPE.ENDCHATSUPPORT.ordinal(),
                    HttpDataWraper.getString(row), ZohoLDContract.MSGSTATUS.DELIVERED.value(), 0, 0);
            SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
            editor.remove("timersttime");
            editor.remove("endtimerstart");
            editor.remove("endtimertime");
            editor.commit();
            LDChatConfig.setChatStatus(LDChatConfig.LDChatSTATUS.FEEDBACK);
            broadcast("stoptimer");
            broadcast("infomsg", "callback", "onEndChatEndTimer");
            broadcast("refresh", "movetolast", "true");
            if (ZohoLiveChat.Admin.getChathandler() != null) {
                ZohoLiveChat.Admin.getChathandler().handleChatComplete(LDChatConfig.chatObject);
            }
        }

        public void onPXRResumeTimer() {
            broadcast("infomsg", "callback", "onLDReconnect");
        }

        public void onClubOfflineMSG(String visid, String visitid, String deptid, String message) {
            Hashtable<String, String> row = new Hashtable<String, String>();
            row.put("msg", message);
            row.put("sender", "$" + DeviceConfig.getProduct().trim());
            row.put("visitid", visitid);
            CursorUtility.INSTANCE.insertMessage(LDChatConfig.appinstance.getContentResolver(), LDChatConfig.getChatId(),
                    LDChatConfig.getServerTime(), ZohoLDContract.MSGTYPE.MESSAGE.ordinal(), HttpDataWraper.getString(row),
                    ZohoLDContract.MSGSTATUS.OFFLINE.value(), 1, 1);
            broadcast("refresh", "movetolast", "true");
        }

        public void onPXRMsgUploading(String rowid, Integer step) {
            setProgress(rowid, "upprogress", step);
        }

        public void onPXRMsgDownloading(String pkid, Integer step) {
            setProgress(pkid, "downprogress", step);
        }

        private void setProgress(String rowid, String key, Integer step) {
            if (rowid == null) {
                return;
            }
            String id = rowid.split("_")[0];
            Cursor cursor = CursorUtility.INSTANCE.executeQuery(ZohoLDContract.ChatMessage.TABLE, new String[]{"MESSAGE"}, "_id=?",
                    new String[]{id}, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    Object parsed = HttpDataWraper.getObject(cursor.getString(0));
                    if (parsed instanceof Hashtable) {
                        ((Hashtable) parsed).put(key, step);
                        ContentValues values = new ContentValues();
                        values.put("MESSAGE", HttpDataWraper.getString(parsed));
                        LDChatConfig.appinstance.getContentResolver().update(ZohoLDContract.ChatMessage.contenturi, values, "_id=?",
                                new String[]{id});
                    }
                }
            } finally {
                cursor.close();
            }
            broadcast("refreshimage");
        }

        public void onPXRImageSetBitmap(String pkid) {
            broadcast("refreshimage");
        }

        public void onPXRDownloadError(String pkid) {
            setProgress(pkid, "downprogress", Integer.valueOf(25));
        }

        public void onPXRUploadError(String rowid, ZohoLDContract.MSGSTATUS st) {
            if (uihandler != null) {
                uihandler.doCallbackOnData("onPXRUploadError", rowid, st);
            }
        }

        public void onOperationNotAllowed() {
            broadcast("onOperationNotAllowed");
        }

        public void onPXRSendMsgProgress(String id, ZohoLDContract.MSGSTATUS st) {
            if (uihandler != null) {
                uihandler.doCallbackOnData("onPXRSendMsgProgress", id, st);
            }
        }

        public void onPXRSendMsgComplete(String id) {
            if (uihandler != null) {
                uihandler.doCallbackOnData("onPXRSendMsgComplete", id);
            }
        }

        public void onPXRSendMsgError(String msg, String id, ZohoLDContract.MSGSTATUS st, String type) {
            if (uihandler != null) {
                uihandler.doCallbackOnData("onPXRSendMsgError", msg, id, st, type);
            }
        }
    }
}
