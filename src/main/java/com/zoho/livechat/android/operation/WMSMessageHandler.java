/*
 * Routes numbered messages from the WMS connection to named callbacks on LiveChatAdapter's default
 * LDOperationCallback. dispatchWithType builds a method name from the type: "on" plus the number,
 * taking the message Hashtable, or "onminus" plus its absolute value, taking no arguments. It
 * invokes that method reflectively, and any failure sends the type and message to
 * onDefaultHandler. Most handlers check for "chid" or "module" keys and then forward the whole
 * wrapper under a callback name. on0 also records the session id, the user id and the offset
 * between the server and client clocks in the device preferences.
 */
package com.zoho.livechat.android.operation;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.comm.LiveChatAdapter;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class WMSMessageHandler {
    /**
     * Example: type 12 calls on12(Hashtable), and type -5 calls onminus5().
     * Math.abs(Integer.MIN_VALUE) stays negative, so that value finds no method and goes to
     * onDefaultHandler.
     */
    public void dispatchWithType(int msgType, Object args) {
        try {
            if (msgType >= 0) {
                Method tmethod = this.getClass().getDeclaredMethod("on" + msgType, Hashtable.class);
                tmethod.invoke(this, args);
            } else {
                Method method = this.getClass().getDeclaredMethod("onminus" + Math.abs(msgType));
                method.invoke(this);
            }
        } catch (Exception e) {
            // Reached when no method exists, when args is not a Hashtable, or when the handler
            // itself throws (wrapped as an invocation failure), so a message can be handled twice.
            try {
                Method defaultMethod = this.getClass().getDeclaredMethod("onDefaultHandler", Integer.class, Object.class);
                defaultMethod.invoke(this, msgType, args);
            } catch (NoSuchMethodException ex) {

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handles the connect message: it replaces the stored sid, records the clock offset, stores
     * the ids and names, and then fires onWMSConnect.
     */
    public void on0(Hashtable msgwrapper) {
        try {
            SharedPreferences preferences = DeviceConfig.getPreferences();
            Editor spfedit = preferences.edit();
            if (preferences.contains("sid")) spfedit.remove("sid");

            String stShvsysTime = null;
            if (msgwrapper.containsKey("t")) stShvsysTime = (String)msgwrapper.get("t");
            // "t" is the server time in milliseconds; a non-numeric value throws before the
            // commit, so nothing is saved and no connect callback fires.
            if (stShvsysTime != null && stShvsysTime.trim().length() > 0){
                long lnShvSysTime = Long.valueOf(stShvsysTime).longValue();
                long stimeclnt = System.currentTimeMillis();
                // Offset is client minus server: with a client time of 1,000,500 and a server time
                // of 1,000,000, "stime" becomes "500".
                long stimeDiff = stimeclnt - lnShvSysTime;
                spfedit.putString("stime", String.valueOf(stimeDiff));
            }

            // A missing "sid" or "zuid" throws here, before the commit, so the sid removal and the
            // "stime" value are discarded too.
            spfedit.putString("sid", msgwrapper.get("sid").toString());
            spfedit.putString("wmsid", msgwrapper.get("zuid").toString());
            spfedit.commit();
            try {
                // Failures in this block are printed only, so onWMSConnect still fires below.
                String embeduname = (String) msgwrapper.get("accesskey");
                String screenname = (String) msgwrapper.get("screenname");
                if (screenname != null) ZohoLiveChat.setScreenname(screenname);
                if (embeduname != null) ZohoLiveChat.setEmbeduname(embeduname);

                // SharedPreferences treats putString with null as a remove, so an absent name
                // clears the stored one.
                spfedit = preferences.edit();
                spfedit.putString("screenname", screenname);
                spfedit.putString("embeduname", embeduname);
                spfedit.commit();
            }catch (Exception e) {
                e.printStackTrace();
            }

            LDOperationCallback callback = LiveChatAdapter.getDefaultHandler();
            String callbackName = "onWMSConnect";
            callback.doCallbackOnMessage(callbackName);
        } catch (Exception e) {
            Log.e(DeviceConfig.getLogName(), e.toString());
        }
    }

    /**
     * Negative types -3 and -4 both report a connection through onWMSConnect; an exception here
     * reaches dispatchWithType, which then calls onDefaultHandler.
     */
    public void onminus3() {
        LDOperationCallback callback = LiveChatAdapter.getDefaultHandler();
        String callbackName = "onWMSConnect";
        callback.doCallbackOnMessage(callbackName);
    }

    public void onminus4() {
        LDOperationCallback callback = LiveChatAdapter.getDefaultHandler();
        String callbackName = "onWMSConnect";
        callback.doCallbackOnMessage(callbackName);
    }

    /**
     * Type -5 reports the disconnect through onWMSDisconnect.
     */
    public void onminus5() {
        LDOperationCallback callback = LiveChatAdapter.getDefaultHandler();
        String callbackName = "onWMSDisconnect";
        callback.doCallbackOnMessage(callbackName);
    }

    /**
     * Switches on the "module" value with equals, so a value that is not an equal String matches
     * no branch and the message is ignored.
     */
    void on2(Hashtable msgwrapper) {
        try {
            if (msgwrapper.containsKey("module")) {
                LDOperationCallback callback = null;
                String callbackName = "";
                // pickupsupport stores the chat id before notifying, so the onWMCustom callback
                // already sees it in LDChatConfig.
                if (msgwrapper.get("module").equals("pickupsupport")) {
                    if (msgwrapper.containsKey("chid")) {
                        LDChatConfig.setChatId(msgwrapper.get("chid").toString());
                        callback = LiveChatAdapter.getDefaultHandler();
                        callbackName = "onWMCustom";
                        callback.doCallbackOnMessage(callbackName, msgwrapper);
                    }
                } else if (msgwrapper.get("module").equals("sendcusmsg")) {
                    Object type = msgwrapper.get("type");
                    if (type != null && type.equals("applogs")) {
                        callback = LiveChatAdapter.getDefaultHandler();
                        callbackName = "requestLog";
                        callback.doCallbackOnMessage(callbackName);
                    }
                } else if (msgwrapper.get("module").equals("actendsession")) {
                    // cleartimer is compared case-insensitively; "false" starts the end-chat timer
                    // with the message, "true" ends it without arguments, and any other value or
                    // absent key does nothing.
                    String clearTimer = (String) msgwrapper.get("cleartimer");
                    if (clearTimer != null && clearTimer.equalsIgnoreCase("false")){
                        callback = LiveChatAdapter.getDefaultHandler();
                        callbackName = "onEndChatStartTimer";
                        callback.doCallbackOnMessage(callbackName, msgwrapper);
                    }else if (clearTimer != null && clearTimer.equalsIgnoreCase("true")) {
                        callback = LiveChatAdapter.getDefaultHandler();
                        callbackName = "onEndChatEndTimer";
                        callback.doCallbackOnMessage(callbackName);
                    }
                } else if (msgwrapper.get("module").equals("missed") && msgwrapper.containsKey("chid")) {
                    callback = LiveChatAdapter.getDefaultHandler();
                    callbackName = "onChatMissed";
                    callback.doCallbackOnMessage(callbackName, msgwrapper);
                }
            }
        } catch (Exception e) {
            Log.e(DeviceConfig.getLogName(), e.toString());
        }
    }

    /**
     * Text messages are forwarded only when they carry a chat id.
     */
    void on12(Hashtable msgwrapper) {
        try {
            if (msgwrapper.containsKey("chid")) {
                LDOperationCallback callback = LiveChatAdapter.getDefaultHandler();
                String callbackName = "onChatTextMessage";
                callback.doCallbackOnMessage(callbackName, msgwrapper);
            }
        } catch (Exception e) {
            Log.e(DeviceConfig.getLogName(), e.toString());
        }
    }

    /**
     * A message with "chid" but no "module" throws at the first comparison and is only logged.
     */
    void on114(Hashtable msgwrapper) {
        try {
            if (msgwrapper.containsKey("chid")) {
                LDOperationCallback callback = null;
                String callbackName = "";
                if (msgwrapper.get("module").equals("blockip")) {
                    callback = LiveChatAdapter.getDefaultHandler();
                    callbackName = "onIPBlock";
                    callback.doCallbackOnMessage(callbackName);
                } else if (msgwrapper.get("module").equals("acctranschat")) {
                    callback = LiveChatAdapter.getDefaultHandler();
                    callbackName = "onAcceptTransferChat";
                    callback.doCallbackOnMessage(callbackName, msgwrapper);
                } else if (msgwrapper.get("module").equals("addsupportrep")) {
                    callback = LiveChatAdapter.getDefaultHandler();
                    callbackName = "onAddRep";
                    callback.doCallbackOnMessage(callbackName, msgwrapper);
                } else if (msgwrapper.get("module").equals("VISITORNAMECHANGE")) {
                    try {
                        Hashtable mwrapper = (Hashtable)((Hashtable) msgwrapper.get("msg")).get("VISITORDATA");
                        String name = (String)mwrapper.get("name");

                        SharedPreferences preferences = DeviceConfig.getPreferences();
                        Editor spfedit = preferences.edit();
                        spfedit.putString("livechatname", name);
                        spfedit.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(DeviceConfig.getLogName(), e.toString());
        }
    }

    void on115(Hashtable msgwrapper) {
        try {
            if (msgwrapper.containsKey("chid")) {
                LDOperationCallback callback = LiveChatAdapter.getDefaultHandler();
                String callbackName = "onChatSharedURL";
                callback.doCallbackOnMessage(callbackName, msgwrapper);
            }
        } catch (Exception e) {
            Log.e(DeviceConfig.getLogName(), e.toString());
        }
    }

    /**
     * Forwards attachments without a chid check or a local catch, so any exception goes back to
     * dispatchWithType.
     */
    void on20(Hashtable msgwrapper) {
        LDOperationCallback callback = LiveChatAdapter.getDefaultHandler();
        String callbackName = "onDataAttachment";
        callback.doCallbackOnMessage(callbackName, msgwrapper);
    }

    void on104(Hashtable msgwrapper) {
        try {
            if (msgwrapper.containsKey("chid")) {
                LDOperationCallback callback = LiveChatAdapter.getDefaultHandler();
                String callbackName = "onMSGTyping";
                callback.doCallbackOnMessage(callbackName, msgwrapper);
            }
        } catch (Exception e) {
            Log.e(DeviceConfig.getLogName(), e.toString());
        }
    }

    void on113(Hashtable msgwrapper) {
        try {
            // "mode" is read before the chid test, so a message without "msg" throws and is logged
            // even when it has no chid.
            Hashtable msgHWrapper = (Hashtable) msgwrapper.get("msg");
            String chatmode = (String) msgHWrapper.get("mode");
            // Only the END_SUPPORT mode, matched case-insensitively, is forwarded.
            if (msgwrapper.containsKey("chid") && chatmode.equalsIgnoreCase("END_SUPPORT")) {
                LDOperationCallback callback = LiveChatAdapter.getDefaultHandler();
                String callbackName = "onChatEndCallSupportAgent";
                callback.doCallbackOnMessage(callbackName, msgwrapper);
            }
        } catch (Exception e) {
            Log.e(DeviceConfig.getLogName(), e.toString());
        }
    }

    void on35(Hashtable msgwrapper){
        try {
            if (msgwrapper.containsKey("chid")) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void on105(Hashtable msgwrapper){
        try{
            if(msgwrapper.containsKey("chid")){
                LDOperationCallback callback = LiveChatAdapter.getDefaultHandler();
                String callbackName = "onMSGIdle";
                callback.doCallbackOnMessage(callbackName, msgwrapper);
            }
        }catch (Exception e){
            Log.e(DeviceConfig.getLogName(), e.toString());
        }
    }

    /**
     * Types 105 and 110 both map to the same onMSGIdle callback.
     */
    void on110(Hashtable msgwrapper) {
        try{
            if(msgwrapper.containsKey("chid")){
                LDOperationCallback callback = LiveChatAdapter.getDefaultHandler();
                String callbackName = "onMSGIdle";
                callback.doCallbackOnMessage(callbackName, msgwrapper);
            }
        }catch (Exception e){
            Log.e(DeviceConfig.getLogName(), e.toString());
        }
    }

    /**
     * The type is sent boxed, so the callback object needs onMessage(Integer, X), where X is
     * exactly the message's runtime class.
     */
    void onDefaultHandler(Integer type, Object message) {
        LDOperationCallback defHandler = LiveChatAdapter.getDefaultHandler();
        String defHandlerName = "onMessage";
        defHandler.doCallbackOnMessage(defHandlerName, type, message);
    }
}
