/*
 * Fetches the app key details from the SalesIQ server on its own thread, then stores and applies
 * the returned screen name and embed name. The request carries the app key and access key from
 * preferences and the app's package name as headers. It also adds an integscreenname query
 * parameter when a desk portal name is set. On a 200 response, the JSON body is parsed and the
 * first element's "objString" map supplies both names. The names are saved to preferences and
 * passed to ZohoLiveChat, and then onAPPKeyGot is posted through the given callback.
 */
package com.zoho.livechat.android.utils;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.constants.URLConstants;
import com.zoho.livechat.android.operation.LDOperationCallback;
import com.zoho.wms.common.HttpDataWraper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Start it with start(); run() does blocking network I/O, which Android rejects on the main
 * thread.
 */
public class GetAppkeyDetailUtil extends Thread {
    private LDOperationCallback callback;
    public GetAppkeyDetailUtil(LDOperationCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
        HttpURLConnection urlConnection =  null;
        InputStream is = null;
        try {
            String url = URLConstants.SERVERURL+"/getappkeydetails.sdk";
            if(ZohoLiveChat.deskportalname !=null)
            {
                url = url+"?integscreenname="+ZohoLiveChat.deskportalname;
            }

            URL requestUrl= new URL(url);
            // The connection is wrapped by Firebase Performance instrumentation, and the cast
            // assumes an HTTP(S) URL, which SERVERURL always provides.
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(requestUrl.openConnection());
            // Connect and read each time out after 30,000 ms, which is 30 seconds; a timeout lands
            // in the catch and no callback fires.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            SharedPreferences sharedPreferences = DeviceConfig.getPreferences();
            String appkey = sharedPreferences.getString("salesiq_appkey", null);
            String accesskey= sharedPreferences.getString("salesiq_accesskey",null);
            urlConnection.addRequestProperty("x-appkey", appkey);
            urlConnection.addRequestProperty("x-accesskey", accesskey);
            String appname = LDChatConfig.appinstance.getPackageName();
            urlConnection.addRequestProperty("x-bundleid", appname);
            urlConnection.setInstanceFollowRedirects(true);
            int status = urlConnection.getResponseCode();
            // Any status other than 200 is ignored silently: nothing is stored and the callback is
            // not called.
            if(status == 200) {
            	is = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                String jsonTobeSet="";
                // Lines are joined without separators, which is harmless for JSON but drops any
                // line breaks inside the body.
                while ((line = reader.readLine()) != null) {
                    jsonTobeSet += line;
                }
                // Expects a list whose first element holds an "objString" map; an empty list or a
                // different shape throws and is only printed.
                ArrayList<Hashtable> response = (ArrayList<Hashtable>) HttpDataWraper.getObject(jsonTobeSet);
                Hashtable jsonhasft = response.get(0);
                Hashtable jsonObj = (Hashtable)jsonhasft.get("objString");
                String screenname = (String)jsonObj.get("screenname");
                String accessKey = (String)jsonObj.get("embeduname");

                // Preferences are written before the in-memory values are set, and both happen
                // before the callback, so onAPPKeyGot sees the updated names.
                Editor spfedit = sharedPreferences.edit();
                spfedit.putString("screenname", screenname);
                spfedit.putString("embeduname", accessKey);
                spfedit.commit();

                ZohoLiveChat.setScreenname(screenname);
                ZohoLiveChat.setEmbeduname(accessKey);
                String opr = "onAPPKeyGot";
                if (callback != null) {
                    // A String name makes the handler call its own onAPPKeyGot() with no arguments
                    // on the handler's thread; a null callback skips notification.
                    callback.doCallbackOnData(opr);
                }
            }
        	
        } catch(Exception ex) {
        	ex.printStackTrace();
        } finally {
        	// Only the response stream is closed here; this also runs after a failure or a non-200
        	// status.
        	try {
        		if (is != null) {
        			is.close();
        		}
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
        }
    }
}
