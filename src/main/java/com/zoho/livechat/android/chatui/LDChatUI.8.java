package com.zoho.livechat.android.chatui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.operation.LDOperationCallback;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.livechat.android.provider.ZohoLDContract.MSGSTATUS;
import com.zoho.livechat.android.provider.ZohoLDContract.MSGTYPE;
import com.zoho.livechat.android.utils.ImageUploadUtils;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ResourceUtil;
import com.zoho.wms.common.HttpDataWraper;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Chat screen fragment. The static callbackhandler lets chat operations push state changes into
 * whichever instance set it.
 */
public class LDChatUI extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener{
	public static MyUICallbackHandler callbackhandler;
	private ChatHistoryAdapter chadapter;
	private EditText msgtext;
	private ImagePager myPager;
	private boolean isbusy=false;
	private String subtitle = null;
	private String menupos;
	private FrameLayout imgpreviewlayout;
	ImageAdapter adapter;
	private ListView chatlistview;
	private RelativeLayout infomessagelayout;
	private RelativeLayout ldsendbtnlayout;

	/**
	 * Receives chat events and applies them to the stored rows and the visible views.
	 */
	public class MyUICallbackHandler extends LDOperationCallback{


		public void onPagingEnable(){
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					myPager.setPagingEnabled(true);
				}
			});
		}
		public void onPagingDisable(){

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					myPager.setPagingEnabled(false);
				}
			});
		}

		public void onSingleTouch(){

			// Taps are ignored while the image preview is hidden; otherwise each tap toggles the
			// preview's bottom bar.
			if(imgpreviewlayout.getVisibility()==View.GONE)
				return;

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try{

						if(adapter.isbottomvisible){


							adapter.setBottomVisible(false);
						}
						else{


							adapter.setBottomVisible(true);

						}

					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onInternetConnected(){
			try{

				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {



						// Input and the send button are re-enabled before reconnecting, undoing
						// the disabling done while offline.
						msgtext.setEnabled(true);
						msgtext.setInputType(InputType.TYPE_CLASS_TEXT);
						ldsendbtnlayout.setClickable(true);

						LDChatConfig.connectToWMS();

					}
				});


			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		@Override
		public void onBusyMSG()
		{
			Log.i(DeviceConfig.getLogName(),"Agents are Busy");
			
			try{
				LiveChatUtil.handleBusyMSG(callbackhandler);
				// isbusy is set only after handleBusyMSG returns; if that throws, the flag stays
				// false.
				isbusy = true;
						infomessagelayout.setVisibility(View.GONE);
						refreshView();
			

			}
			catch(Exception e)
			{
				Log.e(DeviceConfig.getLogName(),e.toString());
			}

		}

		@Override
		public void onContextMenu(String id){

			try{


				menupos = id;

				chatlistview.setTag(id);

				// The list is registered only long enough to open this one menu. It is
				// unregistered 100 ms later, so a plain long press does not raise it. menupos and
				// the tag record which message it is for.
				registerForContextMenu(chatlistview);
				getActivity().openContextMenu(chatlistview);
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						unregisterForContextMenu(chatlistview);
					}
				}, 100);


			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void onPXRImageResend(final String id){

			Cursor message = CursorUtility.INSTANCE.executeQuery("ldchatmsg", null, "_id=?", new String[]{id}, null, null, null, null);

			try{

				if (message.moveToNext()) {

					String data = message.getString(message.getColumnIndex("MESSAGE"));
					String chatid = message.getString(message.getColumnIndex("CHATID"));
					Hashtable recvdData = (Hashtable) HttpDataWraper.getObject(data);


					ContentValues conval = new ContentValues();
					conval.put("STATUS",MSGSTATUS.NOTSENT.value());
					DeviceConfig.getContext().getContentResolver().update(ZohoLDContract.ChatMessage.contenturi, conval, "_id=?",new String [] {id});


					String filename = (String) recvdData.get("filename");
					String filepath = (String) recvdData.get("fileurl");
					String fileext = (String) recvdData.get("fileextn");

					// Parentheses are removed and spaces become underscores before upload. The row
					// is set to NOTSENT first, so it shows as pending while the upload runs.
					filename=filename.replaceAll("\\(","");
					filename=filename.replaceAll("\\)","");

					ImageUploadUtils ful = new ImageUploadUtils();
					ful.UploadFile(getActivity(),filepath,filename.replace(' ', '_'),id,chatid);


				}

			}catch(Exception e)
			{
				Log.e(DeviceConfig.getLogName(),e.toString());
			}


		}
		@Override
		public void onPXRSendMsgProgress(String visitorchatID, MSGSTATUS status) {

			try{

				ContentResolver cr = DeviceConfig.getContext().getContentResolver();
				ContentValues values = new ContentValues();

				values.put("STATUS", status.value());
				int cnt = cr.update(ZohoLDContract.ChatMessage.contenturi, values, "_id=?",new String[] {visitorchatID});
				// The view is refreshed only when exactly one row matched the id. Selecting the
				// count scrolls the list to its last item.
				if(cnt==1)
				{
					refreshView();
					chatlistview.setSelection(chadapter.getCount());
				}
			}catch(Exception e)
			{
				Log.e(DeviceConfig.getLogName(),e.toString());
			}

		}

		@Override
		public void onPXRSendMsgComplete(String visitorchatID) {

			try{

				ContentResolver cr = DeviceConfig.getContext().getContentResolver();
				ContentValues values = new ContentValues();

				values.put("STATUS", MSGSTATUS.SENT.value());
				int cnt = cr.update(ZohoLDContract.ChatMessage.contenturi, values, "_id=?",new String[] {visitorchatID});
				if(cnt==1)
				{
					refreshView();
					chatlistview.setSelection(chadapter.getCount());
				}

			}catch(Exception e)
			{
				Log.e(DeviceConfig.getLogName(),e.toString());
			}



		}
		@Override
		public void onPXRSendMsgError(String msg,String visitorchatID,MSGSTATUS status,String msgid) {

			try{



				Cursor message = CursorUtility.INSTANCE.executeQuery("ldchatmsg", null, "_id=?", new String[]{visitorchatID}, null, null, null, null);
				try{
					if(message.moveToNext())
					{

						String question = "";
						String rawdata = "["+message.getString(message.getColumnIndex("MESSAGE"))+"]";
						ArrayList data = (ArrayList)HttpDataWraper.getObject(rawdata);
						if(data.size()==1){

							ContentResolver cr = DeviceConfig.getContext().getContentResolver();
							ContentValues values = new ContentValues();

							values.put("STATUS", MSGSTATUS.FAILURE.value());
							cr.update(ZohoLDContract.ChatMessage.contenturi, values, "_id=?",new String[] {visitorchatID});

						}
						else{
							// keep every queued message except the one that failed
							Iterator itr = data.iterator();
							while(itr.hasNext()){
								Hashtable ht = (Hashtable)itr.next();
								String msgg = (String) ht.get("msg");
								String msgtime = (String) ht.get("time");
								if(!(msgg.equals(msg)&&msgtime.equals(msgid))){
									String tmp = HttpDataWraper.getString(ht);
									if(question.equals(""))
										question=tmp;
									else
										question=question+","+tmp;
								}
							}

							ContentResolver cr = DeviceConfig.getContext().getContentResolver();
							ContentValues values = new ContentValues();

							values.put("MESSAGE", question);
							values.put("STATUS", MSGSTATUS.DELIVERED.value());
							cr.update(ZohoLDContract.ChatMessage.contenturi, values, "_id=?",new String[] {visitorchatID});

							// The failed entry is dropped from the combined row, which is marked
							// DELIVERED, and then re-inserted as its own row carrying the given
							// status. An entry is dropped only when both its text equals msg and
							// its time equals msgid.
							int hasduplicate=0;
							long newDate = getDate();
							long prevShownTime = LDChatConfig.getPrevShownTime();
							if (prevShownTime == 0) {
								hasduplicate=1;

							} else {
								// Whole minutes, truncated: 179 seconds gives 2, so no new
								// timestamp is shown; 180 seconds gives 3 and one is. A
								// prevShownTime of 0 means none has been shown yet.
								long diff = (newDate - prevShownTime) / (60 * 1000);
								if(diff>=3)
									hasduplicate=1; 
							}

							if(hasduplicate==1)
								LDChatConfig.setPrevShownTime(newDate);

							Hashtable ht = new Hashtable();
							ht.put("msg", msg);
							ht.put("sender", "$"+DeviceConfig.getProduct().trim());
							ht.put("time",String.valueOf(getDate()));
							String newquestion = HttpDataWraper.getString(ht);

							
							CursorUtility.INSTANCE.insertMessage(cr, LDChatConfig.getChatId(), getDate() , MSGTYPE.MESSAGE.ordinal(), newquestion , status
								.value() ,hasduplicate ,hasduplicate );
						}

					}



				}
				finally{

					message.close();
				}
				refreshView();
				chatlistview.setSelection(chadapter.getCount());
			}catch(Exception e)
			{
				Log.e(DeviceConfig.getLogName(),e.toString());
			}

		}

		@Override
		public void onRating(Hashtable recvdData){

			try{


				String chatid = (String) recvdData.get("chid");
				String finalvisitorid = (String) recvdData.get("finalvisitorid");
				String ques = (String) recvdData.get("ques");
				String  attenderemail = (String) recvdData.get("attenderemail");
				String visitid = (String) recvdData.get("visitid");

				// A blank or whitespace-only question is passed on as null.
				if(ques!=null)
				{
					if(ques.trim().length()==0)
						ques=null;
				}

				handlePreFeedback(chatid,finalvisitorid,ques,attenderemail,visitid);



			}catch(Exception e){
				e.printStackTrace();
			}


		}

		@Override
		public void onDataPXRRating(String msgtype,String msg,String chatid){

			Log.i(DeviceConfig.getLogName(),"Rating UI called");
			try{
				// Only the first end-of-chat row for this chat receives the rating.
				Cursor message = CursorUtility.INSTANCE.executeQuery("ldchatmsg", null, "TYPE=? and CHATID =?", new String[]{String.valueOf(MSGTYPE.ENDCHATSUPPORT.ordinal()),chatid}, null, null, null, null);
				try{
					if (message.moveToNext()) {

						Log.d("ondatapxrrating",msgtype);
						String data = message.getString(message.getColumnIndex("MESSAGE"));
						String messageid = message.getString(message.getColumnIndex("_id"));


						Hashtable recvdData = (Hashtable) HttpDataWraper.getObject(data);
						// A msgtype of "0" leaves any stored rating unchanged, and an empty msg
						// leaves the stored rating message unchanged.
						if(!msgtype.equals("0"))
							recvdData.put("rating",msgtype);
						if(!msg.equals(""))
							recvdData.put("ratingmsg",msg);

						data = HttpDataWraper.getString(recvdData);

						ContentValues conval = new ContentValues();
						conval.put("MESSAGE",data);

						LDChatConfig.appinstance.getContentResolver().update(ZohoLDContract.ChatMessage.contenturi, conval, "_id=?",new String [] {messageid});
						refreshView();
						// Stored chat values are cleared once the rating is saved, but only if the
						// chat is no longer active.
						if(LDChatConfig.isChatActive()==false)
							LDChatConfig.resetValues();
						
					}
				}
				finally{
					message.close();

				}
			}

			catch(Exception e){
				Log.e(DeviceConfig.getLogName(),e.toString());
			}


		}

		@Override
		public void onPXRUploadError(String messageid,MSGSTATUS status){

			Cursor message = CursorUtility.INSTANCE.executeQuery("ldchatmsg", null, "_id=?", new String[]{messageid}, null, null, null, null);

			try{

				if (message.moveToNext()) {
					ContentResolver cr = DeviceConfig.getContext().getContentResolver();
					ContentValues values = new ContentValues();

					values.put("STATUS", status.value());
					// Only rows whose STATUS is at most SENT are changed, so an upload error never
					// overwrites a later status.
					cr.update(ZohoLDContract.ChatMessage.contenturi, values, "_id=? and STATUS <=?",new String[] {messageid,String.valueOf(MSGSTATUS.SENT.value())});

					refreshView();
					chatlistview.setSelection(chadapter.getCount());

				}

			}catch(Exception e)
			{
				Log.e(DeviceConfig.getLogName(),e.toString());
			}


		}

		@Override
		public void onPXRUserStatus(final String userstatus){

			// A null status is ignored entirely. Any other value is kept in subtitle and persisted
			// under "ustatus" before the UI is updated.
			if(userstatus!=null)
			{
				try{

					subtitle = userstatus;

					SharedPreferences.Editor edit = DeviceConfig.getPreferences().edit();
					edit.putString("ustatus", userstatus);
					edit.commit();

					
					// Status words match case-insensitively; "true" and "false" are treated like
					// Online and Offline.
					if(userstatus.equalsIgnoreCase("Online")||userstatus.equalsIgnoreCase("true")){


						setTitle();
						((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"string", "livechat_status_online")));
						msgtext.setEnabled(true);
						String txthint = DeviceConfig.getContext().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"string", "livechat_info_hint_message"));

						
						msgtext.setHint(txthint);
						ldsendbtnlayout.setClickable(true);
						msgtext.setInputType(InputType.TYPE_CLASS_TEXT);
						msgtext.setSelection(msgtext.getText().length());
						// The visitor's preset question is prefilled only when no chat has started
						// and the stored chatid is absent or "resend".
						if(ZohoLiveChat.Visitor.getQuestion()!=null && !LDChatConfig.isStartChat){
							SharedPreferences prfs = DeviceConfig.getPreferences();

							if(prfs.getString("chatid", "resend").equalsIgnoreCase("resend")){

								String msg = ZohoLiveChat.Visitor.getQuestion();
								msgtext.setText(msg);
								msgtext.setSelection(msgtext.getText().length());
							}
						}
						else{
							String info_resend = getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"string", "livechat_status_connecting"));
							String msgText = msgtext.getText().toString();
							// Otherwise the field is cleared when it is empty or still shows the
							// connecting text, so only the hint remains.
							if(msgText.length()<=0 || info_resend.equalsIgnoreCase(msgText))
							{
								msgtext.setText("");
								msgtext.setHint(txthint);
								
							}
						}
						

					}
					else if(userstatus.equalsIgnoreCase("Offline")||userstatus.equalsIgnoreCase("false")){
						
						((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle("");
						String txthint = DeviceConfig.getContext().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"string", "livechat_info_hint_message"));
						msgtext.setHint(txthint);
						msgtext.setEnabled(true);
						ldsendbtnlayout.setClickable(true);
						msgtext.setInputType(InputType.TYPE_CLASS_TEXT);
						// Same prefill rule as the online branch.
						if(ZohoLiveChat.Visitor.getQuestion()!=null && !LDChatConfig.isStartChat){
							SharedPreferences prfs = DeviceConfig.getPreferences();

							if(prfs.getString("chatid", "resend").equalsIgnoreCase("resend")){

								String msg = ZohoLiveChat.Visitor.getQuestion();
								msgtext.setText(msg);
								msgtext.setSelection(msgtext.getText().length());
							}
						}
						else{
							String info_resend = getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"string", "livechat_status_connecting"));
							String msgText = msgtext.getText().toString();
							if(msgText.length()<=0 || info_resend.equalsIgnoreCase(msgText))
							{
								msgtext.setText("");
								msgtext.setHint(txthint);
								
							}
						}

					
					}
					else{
						

						// For any other status, being offline takes precedence over "connecting".
						// Both branches block sending and mark messages unsent; only the offline
						// branch also disables the text field.
						if(!DeviceConfig.isConnectedToInternet()){

							
							msgtext.setEnabled(false);
							msgtext.setInputType(InputType.TYPE_NULL);
	
								String info_wait_str = DeviceConfig.getContext().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"string", "livechat_info_hint_communicationmessage"));
							
							msgtext.setHint(info_wait_str);
							ldsendbtnlayout.setClickable(false);
						((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"string", "livechat_status_waiting")));
							LDChatConfig.setUnsent();
						}
						else if(userstatus.equalsIgnoreCase("connecting")){
							((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"string", "livechat_status_connecting")));
							ldsendbtnlayout.setClickable(false);
							
							LDChatConfig.setUnsent();
						}
						
						
						

					}
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}



		}



	}
}
