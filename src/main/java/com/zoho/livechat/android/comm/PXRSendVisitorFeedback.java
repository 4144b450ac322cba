/*
 * Posts a visitor's rating and feedback message for a chat to visitorfeedback.ls and reports the
 * result through the LDOperationCallback given to the constructor. request copies its arguments
 * into fields before sending, so that onComplete can pass rate, message and chatid back in
 * "onDataPXRRating". A timeout fires "onDataPXRRatingError"; the other events do nothing.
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

import java.util.ArrayList;
import java.util.Hashtable;

public class PXRSendVisitorFeedback implements PEXEventHandler {
	private LDOperationCallback handler;
	/**
	 * These fields hold the values of the latest request; calling request again before the reply
	 * arrives overwrites them, so the callback reports the newer values.
	 */
	private String message="";
	private int rate=0;
	private String chatid;
	private String visid;
	public PXRSendVisitorFeedback(LDOperationCallback callback){
		this.handler=callback;
	}
	public void request(int rate,String message,String chatid,String visid){
		try {
			this.message=message;
			this.rate=rate;
			this.chatid=chatid;
			this.visid=visid;
			Hashtable<String,String> data=new Hashtable<String,String>();
			SharedPreferences pref=DeviceConfig.getPreferences();
			// The chat id checked here comes from LDChatConfig, not from the chatid argument;
			// visitorid comes from the visid argument.
			if(LiveChatAdapter.getStatus()==LiveChatAdapter.Status.CONNECTED && LDChatConfig.getChatId()!=null  && visid!=null ){
				data.put("visitorid",visid);
				// An empty or null message and a rate of 0 are left out; for example, rate 4 with
				// message "" sends visitorid and rating "4", plus email when one is set.
				if(message!=null && !message.equals("")){
					data.put("msg",message);
				}
				if(ZohoLiveChat.Visitor.getEmail() != null){
					data.put("email",ZohoLiveChat.Visitor.getEmail());
				}
				if(rate!=0){
					data.put("rating",String.valueOf(rate));
				}
				PEXRequest req=new PEXRequest(WmsService.LIVEDESK, ZohoLiveChat.getPortalname()+"/visitorfeedback.ls", data);
				req.addHeader("X-Pex-Agent", DeviceConfig.getUserAgentDetails());
				req.setMethod("POST");
				req.setHandler(this);
				LiveChatAdapter.process(req);
			}else{
				// This branch only logs and sends nothing, with no callback; it tests the "visid"
				// preference rather than the argument, so some failed checks log nothing.
				if(!pref.contains("visid")){
					Log.d("PXRSendVisitorFeedback", "No visid");
				}else if(LiveChatAdapter.getStatus()!=LiveChatAdapter.Status.CONNECTED){
					Log.d("PXRSendVisitorFeedback", "No PEX Connection");
				}
			}
		} catch (PEXException e) {
			e.printStackTrace();
		}catch (WMSCommunicationException e) {
			e.printStackTrace();
		}catch (WMSEventException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onBeforeSend(PEXEvent event) {
	}

	@Override
	public void onComplete(PEXResponse response, boolean isFinal) {
		if(response==null){
			return;
		}
		 // Unlike the rejoin handler, this parse has no try, so a decode or cast failure
		 // propagates out of onComplete.
		 Hashtable<String,Object> objhash=(Hashtable<String,Object>)HttpDataWraper.getObject(HttpDataWraper.getString(response.get()));
		 ArrayList<Hashtable<String,Object>> data=(ArrayList<Hashtable<String,Object>>)objhash.get("d");
		 for(Hashtable<String, Object> map:data){
			 // The callback fires once for each entry holding "objString", so two such entries
			 // give two callbacks.
			 if(map.containsKey("objString")){
				 handler.doCallbackOnData("onDataPXRRating", String.valueOf(rate),message,chatid);
			 }
		 }
	}

	@Override
	public void onFailure(PEXError error) {
	}

	@Override
	public void onProgress(PEXResponse response) {
	}

	@Override
	public void onSuccess(PEXResponse response) {
	}

	@Override
	public void onTimeOut(PEXEvent event) {
		// A timeout is the only event that reports an error to the callback; onFailure is empty.
		handler.doCallbackOnData("onDataPXRRatingError");
	}

}
