package com.zoho.livechat.android.utils;

import android.content.SharedPreferences;

import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.constants.URLConstants;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Registers (or unregisters) the device's push token, pref "fcmid", with the chat server. A
 * registered token is remembered as pref "pushstatus".
 */
public class RegisterUtil extends Thread {
    private boolean register;
    private boolean isDebugMode;
    private boolean silent;

    public RegisterUtil(boolean register, boolean isDebugMode, boolean silent) {
        this.register = register;
        this.isDebugMode = isDebugMode;
        this.silent = silent;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            SharedPreferences prefs = DeviceConfig.getPreferences();
            String token = prefs.getString("fcmid", null);
            if (token == null) {
                return;
            }
            URL url = new URL(URLConstants.SERVERURL + "/" + ZohoLiveChat.getPortalname() + (register ? "/registerpush.ls" : "/unregisterpush.ls"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.addRequestProperty("x-appkey", prefs.getString("salesiq_appkey", ""));
            conn.addRequestProperty("x-accesskey", prefs.getString("salesiq_accesskey", ""));
            conn.addRequestProperty("x-bundleid", LDChatConfig.appinstance.getPackageName());
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String body = "token=" + URLEncoder.encode(token, "UTF-8") + "&os=2&testdevice=" + isDebugMode
                    + "&annonid=" + URLEncoder.encode(prefs.getString("annonid", ""), "UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                SharedPreferences.Editor editor = prefs.edit();
                if (register) {
                    editor.putString("pushstatus", "true");
                } else {
                    editor.remove("pushstatus");
                }
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
