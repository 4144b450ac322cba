/*
 * Sends a visitor's message to the portal's joinproactive.mls endpoint as a POST through
 * LiveChatAdapter. When the reply arrives, it marks the matching local chat message as delivered
 * and passes the parsed reply to the callback. request stores the message id in a field that
 * onComplete later reads, so request must run first, and one instance follows one message at a
 * time. Only onComplete and onFailure act; the other event hooks are empty.
 */
package com.zoho.livechat.android.comm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.util.Log;

import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.operation.LDOperationCallback;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.wms.common.HttpDataWraper;
import com.zoho.wms.common.WmsService;
import com.zoho.wms.common.exception.WMSCommunicationException;
import com.zoho.wms.common.exception.WMSEventException;
import com.zoho.wms.common.pex.PEXError;
import com.zoho.wms.common.pex.PEXEvent;
import com.zoho.wms.common.pex.PEXEventHandler;
import com.zoho.wms.common.pex.PEXException;
import com.zoho.wms.common.pex.PEXRequest;
import com.zoho.wms.common.pex.PEXResponse;

import java.util.Hashtable;

public class JoinProActive implements PEXEventHandler {

	private LDOperationCallback handler;
	/**
	 * Set by request and read by onComplete; its part before the first underscore is the local row
	 * _id.
	 */
	private String msgid;
		
	public JoinProActive(LDOperationCallback handler)
	{
		this.handler = handler;
	}
	
	public void request(String msg,String msgid)
	{
		try {
			this.msgid=msgid;
			SharedPreferences preferences = DeviceConfig.getPreferences();
			Hashtable<String, String> data=new Hashtable<String, String>();
			// A chat id of "resend", in any letter case, leaves chid out of the request.
			if(!LDChatConfig.getChatId().equalsIgnoreCase("resend"))
			{
				data.put("chid", LDChatConfig.getChatId());
			}
			String vid=preferences.getString("zldt", null);
			// Checked because Hashtable rejects null values; vwmsid and sid below get no such
			// check, so their preferences must exist or put throws a NullPointerException that
			// none of the catch clauses handle.
			if(vid!=null)
			{
				data.put("uvid", vid);
			}
			data.put("msg", msg);
			data.put("vwmsid", preferences.getString("annonid", null));
			data.put("sid", preferences.getString("sid", null));
			// Create PEX Request object
			PEXRequest pexRequest = new PEXRequest(WmsService.LIVEDESK, ZohoLiveChat.getPortalname() + "/joinproactive.mls", data);
			// Send it as HTTP POST call 
			pexRequest.setMethod("POST");
			pexRequest.addHeader("X-Pex-Agent", DeviceConfig.getUserAgentDetails());
			
			// Set the PEXEvenHandler object for returning the status
			pexRequest.setHandler(this);	
			LiveChatAdapter.process(pexRequest);
			
		} catch (PEXException e) {	
			Log.e(DeviceConfig.getLogName(), e.getMessage());	
		} catch (WMSCommunicationException e) {
			Log.e(DeviceConfig.getLogName(), e.getMessage());
		} catch (WMSEventException e) {
			e.printStackTrace();
		}
		
	}

	public void onBeforeSend(PEXEvent event) 
	{
		
	}

	public void onComplete(PEXResponse response, boolean nextOffset) 
	{
		if(response==null)
		{
			return;
		}
		
		Log.d(DeviceConfig.getLogName(), "JoinProActive onComplete"+response.get().toString());
		// The payload is serialized to a string and parsed back into a Hashtable for the callback.
		Hashtable<String, Object> result = (Hashtable<String, Object>)HttpDataWraper.getObject(HttpDataWraper.getString(response.get()));
	
		try {
			ContentResolver cr=DeviceConfig.getContext().getContentResolver();
			ContentValues contentValues = new ContentValues();
			contentValues.put("STATUS",ZohoLDContract.MSGSTATUS.DELIVERED.value());
			// For msgid "42_abc" the selection argument is "42"; a failed update is printed and
			// the callback below still runs, after the row has been set to DELIVERED.
			cr.update(ZohoLDContract.ChatMessage.contenturi,contentValues,"_id=?",new String[]{msgid.split("_")[0]});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler.doCallbackOnData("onProActiveJoin", result);
	}
	
	public void onFailure(PEXError error) 
	{
		// Only logs, so the callback is not told and the message row keeps its status.
		Log.e("AAA", "JoinProActive Failure"+error.toString() + " --- "+error.getMessage() + " --- "+error.getString() + " --- "+error.getRemoteMessage());
	}
	
	public void onProgress(PEXResponse response) 
	{
		
	}

	public void onSuccess(PEXResponse response) 
	{
		
	}

	public void onTimeOut(PEXEvent event) {
		
	}

}
