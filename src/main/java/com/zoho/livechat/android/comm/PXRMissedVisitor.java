/*
 * Reports the current visitor as missed by posting to the portal's missedvisitor.ls endpoint
 * through LiveChatAdapter, then tells the callback whether the call completed or failed. Neither
 * callback carries the reply; both receive this instance.
 */
package com.zoho.livechat.android.comm;

import android.content.SharedPreferences;
import android.util.Log;

import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.operation.LDOperationCallback;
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

public class PXRMissedVisitor implements PEXEventHandler {
	private LDOperationCallback handler;
	
	public PXRMissedVisitor(LDOperationCallback handler)
	{
		this.handler = handler;
	}
	
	public void request()
	{
		
		try {
			SharedPreferences preferences = DeviceConfig.getPreferences();
			// Sent only while the adapter is CONNECTED with an annonid preference and a chat id; a
			// disconnected adapter or missing chat id with both ids present passes through without
			// a log line.
			if (LiveChatAdapter.getStatus() == LiveChatAdapter.Status.CONNECTED && preferences.contains("annonid") && LDChatConfig.getChatId() != null)
			{
				
				Hashtable<String, String> data=new Hashtable<String, String>();
				data.put("vwmsid", preferences.getString("annonid", null));
				// A null visitor id makes Hashtable.put throw a NullPointerException that none of
				// the catch clauses handle, so it reaches the caller.
				data.put("visitorid", LDChatConfig.getVisId());
				
				data.put("mode", "visitor");
				
				Hashtable<String, Object> debugInfo=new Hashtable<String, Object>();
				debugInfo.put("Missed By", "ONHAS");
				
				// The debug table is serialized to a string because this request's data table
				// holds only strings.
				data.put("debuginfo", HttpDataWraper.getString(debugInfo));
				
				data.put("actiontype", "1");
				data.put("embeduname", ZohoLiveChat.getEmbeduname());

				PEXRequest pexRequest = new PEXRequest(WmsService.LIVEDESK, ZohoLiveChat.getPortalname() + "/missedvisitor.ls",data);
				pexRequest.setMethod("POST");
				pexRequest.addHeader("X-Pex-Agent", DeviceConfig.getUserAgentDetails());
				pexRequest.setHandler(this);	
				LiveChatAdapter.process(pexRequest);
			
			}else if (LDChatConfig.getVisId()==null)
			{
				Log.d("PXRMissedVisitor", "No visid");
			}else if (!preferences.contains("annonid"))
			{
				Log.d("PXRMissedVisitor", "No annonid");
			}
			
		} 
		catch (PEXException e) 
	    {	
			Log.e(DeviceConfig.getLogName(), e.getMessage());	
		} catch (WMSCommunicationException e) {
			Log.e(DeviceConfig.getLogName(), e.getMessage());
		} catch (WMSEventException e) {
			e.printStackTrace();
		}
	}	
	
	public void onBeforeSend(PEXEvent event) 
	{
		Log.i(DeviceConfig.getLogName(), "MissedVisitor onBeforeSend:"+event.toString());
	}

	public void onComplete(PEXResponse response, boolean hasNext) 
	{
		if(response==null)
		{
			// A null response is ignored, so the callback hears nothing.
			return;
		}
		Log.i(DeviceConfig.getLogName(), "MissedVisitor onComplete:" + response.toString());
		handler.doCallbackOnData(this);
	
	}
	
	public void onProgress(PEXResponse response) 
	{
		
	}
	
	public void onSuccess(PEXResponse response) 
	{
			
	}

	public void onTimeOut(PEXEvent event) {
		
	}

	public void onFailure(PEXError error) 
	{
		Log.e(DeviceConfig.getLogName(), "MissedVisitor onFailure:" + error.toString());
		// The callback gets this instance on failure as on completion, so it must tell the two
		// apart by which method is called, not by argument.
		handler.doCallbackOnError(this);
	}
}
