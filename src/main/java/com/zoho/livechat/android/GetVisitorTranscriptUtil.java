/*
 * Fetches the visitor's chat transcript from the server on a background thread and hands each
 * entry to SalesIQUtil. request stores the optional start time and starts the thread. run builds
 * the query from the portal, visitor ids and stored preferences, reads the whole body, decodes it
 * with HttpDataWraper into a list of tables, and dispatches each entry by the shape of its msg.
 * The last known sender and attender name live in SharedPreferences, so later entries can inherit
 * them.
 */
package com.zoho.livechat.android;

import android.content.SharedPreferences;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.constants.URLConstants;
import com.zoho.livechat.android.utils.SalesIQUtil;
import com.zoho.wms.common.HttpDataWraper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class GetVisitorTranscriptUtil extends Thread
{
	/**
	 * Start time for the transcript; 0 means no ftime parameter is sent.
	 */
	private long ftime=0;
	/**
	 * Can run only once per instance, since start() on an already started Thread throws
	 * IllegalThreadStateException; a null argument throws NullPointerException on unboxing.
	 */
	public void request(Long ftime)
	{
		this.ftime = ftime;
		start();
	}
	public void run()
	{
		InputStream stream = null;
		try
		{
			SharedPreferences preferences=DeviceConfig.getPreferences();
			String url=URLConstants.SERVERURL+"/"+ZohoLiveChat.getPortalname()+"/getvisitortranscript.ls?tzoffset=330&type=mobile";
			// The visitor id "resend" counts as no id, so visitorid is left off the query.
			if(!LDChatConfig.getVisId().equalsIgnoreCase("resend")) {
				url = url + "&visitorid=" + LDChatConfig.getVisId();
			}

			String uvidstr = preferences.getString("zldt",null);
			
			
			if(uvidstr!=null)
			{
				url+="&uvid="+uvidstr;
			}
			if(ftime !=0)
			{
				url+="&ftime="+ftime;
			}
			
			String uidstr = preferences.getString("annonid",null);
			// uid is always appended; with no stored annonid, string concatenation makes the value
			// the text "null".
			url+="&uid="+uidstr;
			
			HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			// Only an HTTP 200 response is read; any other code skips all processing and the
			// thread ends.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				stream = conn.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(stream));
				String line;
				String result="";
				// readLine drops line breaks, so the body's lines are joined without separators
				// before decoding.
				while ((line = rd.readLine()) != null)
				{
					result+=line;
				}
				
				if(result!=null)
				{
					// The body must decode to a list of tables, one per transcript entry; any
					// other shape throws ClassCastException, which the outer catch logs, ending
					// processing.
					ArrayList<Hashtable> dataobjs=(ArrayList<Hashtable>) HttpDataWraper.getObject(result);
					Iterator itr=dataobjs.iterator();
					int dataobjsize=dataobjs.size();
					if(dataobjsize>0){
						while(itr.hasNext())
						{
							Hashtable dataobj=(Hashtable)itr.next();
							if(!dataobj.isEmpty())
							{
								String sender=null;
								// Entries without sender reuse the stored sender; a non-empty
								// sender is stored, with dname as attname; an empty sender falls
								// back to attname. Example: {sender:"x", dname:"Ann"} stores x and
								// Ann, so a later entry with sender "" gets "Ann".
								if(!dataobj.containsKey("sender"))
								{
									sender= preferences.getString("sender", "");
								}
								else
								{
									sender=(String)dataobj.get("sender");
									String dname=null;
									if(dataobj.containsKey("dname"))
									{
										dname=(String)dataobj.get("dname");
									}
									if(!sender.equals(""))
									{
										SharedPreferences.Editor editor=preferences.edit();
										editor.putString("sender", sender);
										if(dname!=null)
											editor.putString("attname", dname);
										editor.commit();
									}
									else
									{
										sender= preferences.getString("attname", "");
									}
								}
								// Every non-empty entry gets sender, nname from the stored
								// attender and sid before dispatch.
								dataobj.put("sender", sender);
								dataobj.put("nname", preferences.getString("attender", ""));
								dataobj.put("sid", preferences.getString("sid", ""));
								Object msgobj=dataobj.get("msg");
								// A string msg is inserted as text; otherwise an entry with mode
								// "att" is also inserted as text; otherwise a table msg whose mode
								// is ACCEPT_TRANSFER or ADDSUPPORTREP is routed to the matching
								// handler, and any other mode is dropped.
								boolean isStringMsg=(msgobj instanceof String);
								if(isStringMsg)
								{
									SalesIQUtil.insertTextMessage(dataobj);
								}
								else if(dataobj.containsKey("mode"))
								{
									if((""+dataobj.get("mode")).equals("att"))
									{
										String content=(String) ((Hashtable)dataobj.get("msg")).get("content");
										SalesIQUtil.insertTextMessage(dataobj);
									}
								}
								else
								{
									if(msgobj instanceof Hashtable)
									{
										Object mode =((Hashtable)msgobj).get("mode");
										if(mode!=null){
											// The entry's time is saved as lmsgtime before the
											// hand-off; a failure while saving is only logged and
											// does not stop the transfer handling.
											if(mode.equals("ACCEPT_TRANSFER"))
											{
												try
												{
													SharedPreferences.Editor editor=preferences.edit();
													editor.putString("lmsgtime",  (String)dataobj.get("time"));
													editor.commit();
												}
												catch (Exception e)
												{
													e.printStackTrace();
												}
												Hashtable opuser=(Hashtable) ((Hashtable)msgobj).get("opruser");
												dataobj.put("module", "acctranschat");
												dataobj.put("dname",opuser.get("dname"));
												SalesIQUtil.onAcceptTransferChat(dataobj);
												continue;
											}
											else if (mode.equals("ADDSUPPORTREP")) {
												try
												{
													SharedPreferences.Editor editor=preferences.edit();
													editor.putString("lmsgtime",  (String)dataobj.get("time"));
													editor.commit();
												}
												catch (Exception e)
												{
													e.printStackTrace();
												}
												dataobj.put("module", "addsupportrep");
												SalesIQUtil.onAddRep(dataobj);
											}
										}
									}
								}
							}
						}
					}
				}
				// Closed and nulled here so the finally block skips it; if an exception occurs
				// earlier, finally closes the stream instead.
				stream.close();
				stream = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stream != null)
				{
					stream.close();
					stream = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
