/*
 * Asks the live-desk service to rejoin the stored anonymous visitor to its chat, and acts on the
 * reply. request builds a POST to rejoinvisitor.wms and names this object as its handler;
 * LiveChatAdapter.process sends it, and the reply comes back through onComplete. Each entry in the
 * reply's "d" list is handled by its objType. An error entry fires "onPXRResumeTimer" and, when
 * the UI is not live, drops the connection and clears the chat values. An object entry stores
 * "chid" as the chat id, fires "onWMCustom" and fetches the transcript.
 */
package com.zoho.livechat.android.comm;

import android.content.SharedPreferences;
import android.util.Log;

import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.wms.common.HttpDataWraper;
import com.zoho.wms.common.WmsService;
import com.zoho.wms.common.pex.PEXError;
import com.zoho.wms.common.pex.PEXEvent;
import com.zoho.wms.common.pex.PEXEventHandler;
import com.zoho.wms.common.pex.PEXException;
import com.zoho.wms.common.pex.PEXRequest;
import com.zoho.wms.common.pex.PEXResponse;

import java.util.ArrayList;
import java.util.Hashtable;

public class PXRReJoinVisitor implements PEXEventHandler{
	
	public PXRReJoinVisitor() {
		
	}
	
	public void request() {
		request(false);
	}
	/**
	 * Sends only when preferences hold "annonid", the chat id is not "resend" (ignoring case)
	 * and the adapter is CONNECTED. Otherwise it returns without a callback.
	 */
	public void request(final boolean ischatend){
	    try {
			Log.d(DeviceConfig.getLogName(), "PXRReJoinVisitor request");
			Hashtable<String, String> data=new Hashtable<String, String>();
	    	SharedPreferences spref=DeviceConfig.getPreferences();
			if(spref.contains("annonid") && !LDChatConfig.getChatId().equalsIgnoreCase("resend")){
				// When the visitor id is "resend", visitorid is left out, so the request can go
				// out with no body fields.
				if(!LDChatConfig.getVisId().equalsIgnoreCase("resend")){
					data.put("visitorid", LDChatConfig.getVisId());
				}
				// The status is checked only after the data is built; when the adapter is not
				// CONNECTED, nothing is sent.
				if(LiveChatAdapter.getStatus()== LiveChatAdapter.Status.CONNECTED){
					PEXRequest request=new PEXRequest(WmsService.LIVEDESK,ZohoLiveChat.getPortalname()+ "/rejoinvisitor.wms",data);
					request.addHeader("X-Pex-Agent", DeviceConfig.getUserAgentDetails());
					request.setMethod("POST");
			        request.setHandler(this);
			        // The reply reaches onComplete on this instance because setHandler registered
			        // it just before.
			        LiveChatAdapter.process(request);
				}
			}
		} catch (PEXException e) {
			// Any failure while building or sending is only logged, and the caller is not told.
			Log.e(DeviceConfig.getLogName(), e.getMessage());
		}catch(Exception e){
			Log.e(DeviceConfig.getLogName(), e.getMessage());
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
		Log.d(DeviceConfig.getLogName(), "PXRReJoinVisitor onComplete"+response.get().toString());
		 try {
			 // The body must decode to a Hashtable whose "d" key holds a list of entries; a failed
			 // cast or a missing key goes to the catch at the end, which only prints it.
			 Hashtable<String,Object> objhash=(Hashtable<String,Object>)HttpDataWraper.getObject(HttpDataWraper.getString(response.get()));
			 ArrayList<Hashtable<String,Object>> data=(ArrayList<Hashtable<String,Object>>)objhash.get("d");
			 for(Hashtable<String, Object> map:data){
				  String objType=(String)map.get("objType");
				  // A null objType throws here, so the remaining entries are skipped by way of the
				  // catch.
				  if(objType.equalsIgnoreCase("error")){
						LiveChatAdapter.getDefaultHandler().doCallbackOnData("onPXRResumeTimer");
						// While the UI is live, only the timer callback fires; otherwise the
						// adapter is marked down and disconnected, and the stored chat values are
						// reset.
						if(!DeviceConfig.getUILive()){								
							LiveChatAdapter.networkDown();
							LiveChatAdapter.disconnect();
							LDChatConfig.resetCompleteValues();
						}
					}else if(objType.equalsIgnoreCase("object")){
						Hashtable<String, String> objString=(Hashtable<String, String>)map.get("objString");
						if(objString.containsKey("ERROR")){
							LiveChatAdapter.getDefaultHandler().doCallbackOnData("onPXRResumeTimer");
							if(!DeviceConfig.getUILive()){								
								LiveChatAdapter.networkDown();
								LiveChatAdapter.disconnect();
								LDChatConfig.resetCompleteValues();
							}
							// This skips the chat-id handling for this entry only; later entries
							// in "d" are still processed.
							continue;
						}
						String ldchatid=objString.get("chid");
						
						// The chat id is kept both in LDChatConfig and in preferences under
						// "chatid"; commit writes synchronously before "onWMCustom" fires.
						LDChatConfig.setChatId(ldchatid);
						SharedPreferences spref=DeviceConfig.getPreferences();
						SharedPreferences.Editor peditor=spref.edit();
						peditor.putString("chatid", ldchatid);
						peditor.commit();
						LiveChatAdapter.getDefaultHandler().doCallbackOnData("onWMCustom",objString);
						// "lmsgtime" is stored as a decimal string, so "5000" leads to
						// request(5000L) and a missing value to request(0L); a non-numeric value
						// throws NumberFormatException, which the catch only prints.
						String lastMsgTime=spref.getString("lmsgtime",null);
						if(lastMsgTime!=null){
							PXRGetVisitorTranscript getvisitordata=new PXRGetVisitorTranscript(LiveChatAdapter.getDefaultHandler());
							getvisitordata.request(Long.valueOf(lastMsgTime));
						}else{
							PXRGetVisitorTranscript getvisitordata=new PXRGetVisitorTranscript(LiveChatAdapter.getDefaultHandler());
							getvisitordata.request(0L);
						}
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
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
	}	
}
