/*
 * Fetches the portal's embed properties over a background HTTP GET and applies them. It stores the
 * raw reply, updates LDChatConfig flags, starts a RegisterUtil when the server push setting and
 * stored preferences disagree, and reports the reply to the callback. An error reply instead
 * records in preferences why the embed is blocked and removes the chat view on the current
 * activity's UI thread. request starts the thread, so each instance runs once, since Thread.start
 * throws IllegalThreadStateException on a second call.
 */
package com.zoho.livechat.android.comm;

import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.constants.URLConstants;
import com.zoho.livechat.android.operation.LDOperationCallback;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.RegisterUtil;
import com.zoho.wms.common.HttpDataWraper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class PXRGetEmbedProps extends Thread {
	
	private LDOperationCallback handler;
	
	public PXRGetEmbedProps(LDOperationCallback handler)
	{
		this.handler = handler;
	}
	
	public void request()
	{
		start();
	}
	
	@Override
	public void run() {
		
		String strLine = "";
	    InputStream is = null;
	    String s="";
		try {
			SharedPreferences preferences = DeviceConfig.getPreferences();
			// A language set on the chat is also made the default locale and applied to the app
			// resources, and its full form such as "fr_FR" is sent; otherwise only the device
			// language code such as "fr" is sent.
			Locale language = ZohoLiveChat.Chat.getLanguage();
			String languageStr = null; 
			if(language != null) {
				languageStr = language.toString();
				Locale locale = language;
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				DeviceConfig.getContext().getResources().updateConfiguration(config, null);				
			} else {
				languageStr = Locale.getDefault().getLanguage();
			}
			
			String curl = URLConstants.SERVERURL + "/" + ZohoLiveChat.getPortalname() + "/getlibprops.ls?os=2&lang=" + languageStr;
			URL url = new URL(curl);
			HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			connection.addRequestProperty("X-Mobilisten-Version", ""+LiveChatUtil.getVersion());
			String appKey = preferences.getString("salesiq_appkey", null);
			String accessKey = preferences.getString("salesiq_accesskey", null);
			connection.addRequestProperty("x-appkey", appKey);
			connection.addRequestProperty("x-accesskey", accessKey);
			connection.addRequestProperty("x-bundleid", LDChatConfig.appinstance.getPackageName());
			// Both timeouts are in milliseconds, giving 30 seconds each.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(true);
			// Any status other than 200 ends the run without a callback or preference change.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) 
			{
				is = connection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				while ((strLine = br.readLine()) != null)
				{
					// Lines are joined with the line breaks dropped.
					s = s + strLine;
				}
				if (s != null)
				{
					try {
					Object resobj = HttpDataWraper.getObject(s);
					if(resobj instanceof Hashtable)
					{
						SharedPreferences.Editor editor= preferences.edit();
						// The raw reply is saved before the flag casts below, so it stays stored
						// even if a cast fails and the catch skips the callback.
						editor.putString("emprops", s);
						editor.commit();
						Hashtable<String, Object> res = (Hashtable<String, Object>) HttpDataWraper.getObject(s);
						LDChatConfig.hideembed = (Boolean)res.get("hideembed");
						LDChatConfig.chatallowed = (Boolean)res.get("chatallowed");
						if(res.containsKey("pushnotification_prd")){
							boolean push = (Boolean)res.get("pushnotification_prd");
							// Push enabled on the server with no pushstatus preference yet:
							// pushallowed is set and, given an fcmid, a RegisterUtil starts with
							// true; push disabled while pushstatus exists starts one with false
							// instead.
							if(push && !preferences.contains("pushstatus"))
							{
								SharedPreferences.Editor editor1= DeviceConfig.getPreferences().edit();
								editor1.putString("pushallowed", "true");
								editor1.commit();
								if(DeviceConfig.getPreferences().contains("fcmid")){
									boolean isDebugMode = DeviceConfig.getPreferences().getBoolean("istestdevice", false);
									new RegisterUtil(true, isDebugMode,false).start();
								}
											
							}else if(!push && preferences.contains("pushstatus")){
								
								if(DeviceConfig.getPreferences().contains("fcmid")){
									boolean isDebugMode = DeviceConfig.getPreferences().getBoolean("istestdevice", false);
									new RegisterUtil(false, isDebugMode,false).start();
								}
							}
						}
						
						SharedPreferences.Editor editor1= DeviceConfig.getPreferences().edit();
						// A successful fetch clears both blocked markers that the error branch
						// below writes.
						editor1.remove("unsupported");
						editor1.remove("embednotallowed");
						editor1.commit();
						
						handler.doCallbackOnData("onPXREmbedProps", s);
					}else if(resobj instanceof ArrayList)
					{
						// An array reply is read as an action list; only its first element is
						// checked, and a non-error objType does nothing.
						Hashtable<String, Object> action = (Hashtable<String, Object>)((ArrayList<Object>)HttpDataWraper.getObject(s)).get(0);
						String objType = (String)action.get("objType");
						if(objType != null && objType.equalsIgnoreCase("error"))
						{
							Hashtable<String, Object> objString = null;
							String exception = null;
							if(action.containsKey("objString"))
							{
								objString = (Hashtable<String, Object>)action.get("objString");
								exception = (String)objString.get("exception");
							}
							
							
							
							// The exception text is compared ignoring case; a match stores the
							// current library version under unsupported, any other error sets
							// embednotallowed.
							if(exception != null && exception.equalsIgnoreCase("UnSupported Version")) {
								
								SharedPreferences.Editor editor2= DeviceConfig.getPreferences().edit();
								editor2.putInt("unsupported", LiveChatUtil.getVersion());
								editor2.commit();
								ZohoLiveChat.curactivity.runOnUiThread(new Runnable() {
									public void run()
									{
										ZohoLiveChat.removeChatView(ZohoLiveChat.curactivity);	
									}				
								});
								
								
							} else {
								SharedPreferences.Editor editor2= DeviceConfig.getPreferences().edit();
								editor2.remove("unsupported");
								editor2.putBoolean("embednotallowed", true);
								editor2.commit();
								ZohoLiveChat.curactivity.runOnUiThread(new Runnable() {
									public void run()
									{
										ZohoLiveChat.removeChatView(ZohoLiveChat.curactivity);	
									}				
								});
							} 
							
							
							// Whatever the error, a RegisterUtil with false starts when both fcmid
							// and pushstatus are stored.
							if(DeviceConfig.getPreferences().contains("fcmid") && preferences.contains("pushstatus")){
								boolean isDebugMode = DeviceConfig.getPreferences().getBoolean("istestdevice", false);
								new RegisterUtil(false, isDebugMode,false).start();
							}
						}
					}
					} catch (Exception e) {
						e.printStackTrace();
					}		
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
