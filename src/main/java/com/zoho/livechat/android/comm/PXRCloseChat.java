/*
 * Ends the current chat by posting the chat and visitor ids to the portal's leavesupport.ls
 * endpoint through LiveChatAdapter, and on a reply builds an end-of-chat event for the adapter's
 * default handler. The event carries the chat duration from the reply, the attender name from
 * preferences and the visitor's wms id. A transport failure goes to the callback given to the
 * constructor instead.
 */
package com.zoho.livechat.android.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.operation.LDOperationCallback;
import com.zoho.livechat.android.utils.ResourceUtil;
import com.zoho.wms.common.WmsService;
import com.zoho.wms.common.pex.PEXError;
import com.zoho.wms.common.pex.PEXEvent;
import com.zoho.wms.common.pex.PEXEventHandler;
import com.zoho.wms.common.pex.PEXException;
import com.zoho.wms.common.pex.PEXRequest;
import com.zoho.wms.common.pex.PEXResponse;

import java.util.ArrayList;
import java.util.Hashtable;

public class PXRCloseChat implements PEXEventHandler {
	
	private LDOperationCallback handler;
	
	public PXRCloseChat(LDOperationCallback handler)
	{
		this.handler = handler;
	}
	
	public void request()
	{
		try {
			SharedPreferences preferences = DeviceConfig.getPreferences();
			// The call is sent only while the adapter is CONNECTED with a chat id and an annonid
			// preference; otherwise the branches below log the first missing value they find,
			// testing the visitor id first.
			if (LiveChatAdapter.getStatus() == LiveChatAdapter.Status.CONNECTED && LDChatConfig.getChatId() != null && preferences.contains("annonid"))
			{
				Hashtable<String, Object> data=new Hashtable<String, Object>();
				data.put("chid", LDChatConfig.getChatId());
				data.put("uname", preferences.getString("annonid", null));
				// A null visitor id or embed name makes Hashtable.put throw, which the generic
				// catch below logs.
				data.put("visitorid", LDChatConfig.getVisId());
				data.put("tzoffset", "330");
				data.put("embeduname", ZohoLiveChat.getEmbeduname());
				// Create PEX Request object
				PEXRequest pexRequest = new PEXRequest(WmsService.LIVEDESK, ZohoLiveChat.getPortalname() + "/leavesupport.ls", data);
				// Send it as HTTP POST call 
				pexRequest.setMethod("POST");
				pexRequest.addHeader("X-Pex-Agent", DeviceConfig.getUserAgentDetails());
				
				// Set the PEXEvenHandler object for returning the status
				pexRequest.setHandler(this);	
				LiveChatAdapter.process(pexRequest);
			}else if(LDChatConfig.getVisId()==null)
			{
				Log.e(DeviceConfig.getLogName(),"missing visitor id in close livechat");
			}
			else if(!preferences.contains("annonid"))
			{
				Log.e(DeviceConfig.getLogName(),"missing annonid in close livechat");
			}
			else if(LDChatConfig.getChatId()==null)
			{
				Log.e(DeviceConfig.getLogName(),"missing chid in close livechat");
			}
			
		} catch (PEXException e) {	
			Log.e(DeviceConfig.getLogName(), e.getMessage());	
		} catch (Exception e) {
			Log.e(DeviceConfig.getLogName(), e.getMessage());
		}
	}
	
	@Override
	public void onBeforeSend(PEXEvent event) {
		
	}
	@Override
	public void onComplete(PEXResponse response, boolean hasNext) {
		
		if(response==null)
		{
			return;
		}
		try {
			Hashtable<String, Object> objString = null;
			try {
				Hashtable<String, Object> action = (Hashtable<String, Object>)response.get();
				// Expects the reply shaped as d[0].objString; any other shape is printed and
				// leaves objString null.
				objString=(Hashtable<String, Object>)((Hashtable<String, Object>)((ArrayList<Object>)action.get("d")).get(0)).get("objString");	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Hashtable<String, Object> chdetails=new Hashtable<String, Object>();
			try {
				// A null objString or a missing chatduration (Hashtable rejects null values) lands
				// in the catch, so the duration becomes -1.
				chdetails.put("chatduration", objString.get("chatduration"));
			} catch (Exception e) {
				e.printStackTrace();
				chdetails.put("chatduration", -1);
			}
			String name = null;
			Context context=DeviceConfig.getContext();
			String idname = ResourceUtil.getPackageName();
			int endsession=ResourceUtil.getResourceIdByName(idname, "string", "livechat_notify_endsessionnohash");
			name=context.getString(endsession);
			
			SharedPreferences preferences=DeviceConfig.getPreferences();
			// The localized livechat_notify_endsessionnohash string is the fallback when no
			// attname preference is stored.
			String attName = preferences.getString("attname", name);
			
			Hashtable<String, Object> msg = new Hashtable<String, Object>();		
			Hashtable<String, Object> opruser = new Hashtable<String, Object>();
			opruser.put("dname", attName);
			
			msg.put("opruser", opruser);
			
			
			chdetails.put("module", "endsupport");
			chdetails.put("time", System.currentTimeMillis());
			// Without an annonid preference the wms id falls back to "$" plus the trimmed product
			// name.
			chdetails.put("wmsid", preferences.getString("annonid", "$"+DeviceConfig.getProduct().trim()));
			chdetails.put("msg", msg);
			 
			// Sent to the adapter's default handler, not the constructor's handler, which only
			// hears about failures.
			LiveChatAdapter.getDefaultHandler().doCallbackOnMessage("onChatEndCallSupportVisitor", chdetails);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onProgress(PEXResponse response) 
	{
		
	}
	
	@Override
	public void onSuccess(PEXResponse response) 
	{
		
	}

	@Override
	public void onFailure(PEXError error) 
	{
		handler.doCallbackOnError(this);
	}

	@Override
	public void onTimeOut(PEXEvent event) {
		
	}


}
