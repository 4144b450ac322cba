package com.zoho.livechat.android.chatui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zoho.commons.ChatComponent;
import com.zoho.livechat.android.VisitorChat;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.comm.LiveChatAdapter;
import com.zoho.livechat.android.comm.PXRSendVisitorFeedback;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.livechat.android.utils.ImageUploadUtils;
import com.zoho.livechat.android.utils.ImageUtils;
import com.zoho.livechat.android.utils.ResourceUtil;
import com.zoho.wms.common.HttpDataWraper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class LDChatUI extends Fragment implements View.OnClickListener,
		ViewPager.OnPageChangeListener {
	private TextView newmsgtext;
	private LinearLayout newMessage,ldbtmview;
	private RelativeLayout pexmain, infomessagelayout,ldsendbtnlayout;
	private boolean loadmore = true;
	private ListView chatlistview;
	private int reflRows = 0;
	private ChatHistoryAdapter chadapter;
    public static MyUICallbackHandler callbackhandler;
    private Cursor cs;
	private FrameLayout imgpreviewlayout;
    private Dialog ratingDialog;
	ImageAdapter adapter;
	/**
	 * Returns false when back only closes the image preview, so the chat screen stays open.
	 * Returns true otherwise.
	 */
	public boolean onBackPressed() {
		try{
			DeviceConfig.setChatUILive(false);
			LDChatConfig.istriggerenabled = false;
			try{
				SharedPreferences.Editor preferenceditor = DeviceConfig.getPreferences().edit();
				preferenceditor.putInt("unreadMessages", 0);
				preferenceditor.commit();
				// Keyboard hiding sits in its own try, so a missing focused view does not skip the
				// rest of back handling.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					  imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
			}catch(Exception e){
				e.printStackTrace();
			}
			// Closing an open preview restores the action bar, status bar and chat view, and stops
			// here, so no chat state is reset.
			if (imgpreviewlayout.getVisibility() == View.VISIBLE) {
				((AppCompatActivity) getActivity()).getSupportActionBar().show();
				imgpreviewlayout.setVisibility(View.GONE);
				pexmain.setVisibility(View.VISIBLE);
				ImageAdapter.showStatusBar(getActivity());

				getActivity().invalidateOptionsMenu();
				return false;
			} 
			setZeroRating();
			// What back does depends on chat status. TIMER pauses the timer. ENDTIMER records the
			// server time of the pause. FEEDBACK clears the completed chat and returns to NOTOPEN.
			// Each branch drops "lmsgtime".
			if(LDChatConfig.getChatStatus() == LDChatConfig.LDChatSTATUS.TIMER){
				TimerHandler.pauseTimer();
				SharedPreferences.Editor prefs = DeviceConfig.getPreferences().edit();
				prefs.remove("lmsgtime");
				prefs.commit();
			}else if(LDChatConfig.getChatStatus() == LDChatConfig.LDChatSTATUS.ENDTIMER){
				SharedPreferences.Editor prefs = DeviceConfig.getPreferences().edit();
				prefs.putLong("timerPausedTime", LDChatConfig.getServerTime());
				prefs.remove("lmsgtime");
				prefs.commit();
			}else if(LDChatConfig.getChatStatus() == LDChatConfig.LDChatSTATUS.FEEDBACK){
				setZeroRating();
				SharedPreferences.Editor prefs = DeviceConfig.getPreferences().edit();
				prefs.remove("lmsgtime");
				prefs.remove("timersttime");
				prefs.commit();
				LDChatConfig.resetCompleteValues();
				ldsendbtnlayout.setVisibility(View.GONE);
				LDChatConfig.setChatStatus(LDChatConfig.LDChatSTATUS.NOTOPEN);
				LDChatConfig.resetValues();
				LDChatConfig.resetPrevMsgValues();
				LDChatConfig.setStatusQues(false);
			}
			// A chat id of "resend" puts the adapter on hold when the screen is left.
			if (LDChatConfig.getChatId().equalsIgnoreCase("resend")) {
				LiveChatAdapter.hold();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// This runs even if anything above threw.
		infomessagelayout.setVisibility(View.GONE);

		return true;
	}
	
	/**
	 * Loads more chat history.
	 */
	public void loadData(int loadcount) {
		try {
			// loadcount grows a static window size that stays across calls, not a per-call page.
			LDChatConfig.chattranscount = LDChatConfig.chattranscount + loadcount;
			int ctrcurrent = LDChatConfig.chattranscount;
			int listcount = chatlistview.getCount();
			// The window is the newest chattranscount chats: OFFSET is the total history rows
			// minus the count. With 12 chats and a count of 10, OFFSET is 2 and 10 rows come back.
			// With a count of 15, SQLite treats the negative OFFSET as zero and all 12 come back.
			String qrys = "SELECT * from ldchathistory LIMIT " + LDChatConfig.chattranscount + " OFFSET (SELECT COUNT(*) FROM ldchathistory)-" + LDChatConfig.chattranscount;
			Cursor cscountldchathistory = CursorUtility.INSTANCE.executeRawQuery(qrys);
      try {
        // The count is clamped to the rows actually returned, so it never exceeds the history
        // size. The message query below depends on this.
        LDChatConfig.chattranscount = cscountldchathistory.getCount();
      }finally {
        cscountldchathistory.close();
      }
      String sql = "SELECT * from ldchatmsg INNER JOIN (SELECT * from ldchathistory LIMIT " + LDChatConfig.chattranscount + " OFFSET (SELECT COUNT(*) FROM ldchathistory)-" + LDChatConfig.chattranscount + " ) ldtrans  on" + "  ldtrans.CHATID = ldchatmsg.CHATID ORDER BY DOMC";
			
			cs = CursorUtility.INSTANCE.executeRawQuery(sql);
			chadapter.changeCursor(cs);
			chadapter.notifyDataSetChanged();
			// A window smaller than requested means the oldest chat is already loaded, so further
			// loads are switched off.
			if (LDChatConfig.chattranscount < ctrcurrent) {
				loadmore = false;
			}
			// Rows added by this load, e.g. 30 rows before and 45 after gives 15.
			reflRows = chadapter.getCount() - listcount;
		} catch (Exception e) {
			Log.e(DeviceConfig.getLogName(), e.toString());
		}
	}

	/**
	 * Shows the log and offers to send it.
	 */
	public void requestLog() {
		try {
			final String logText = requestlogstring();
			final AlertDialog logalert = new AlertDialog.Builder(getActivity()).setPositiveButton(DeviceConfig.getContext().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"string", "livechat_infomsg_requestlog_ok")), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendLog(logText);
					dialog.dismiss();

				}
			}).setNegativeButton(DeviceConfig.getContext().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"string", "livechat_infomsg_requestlog_cancel")), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			}).create();
			logalert.setTitle(DeviceConfig.getContext().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"string","livechat_infomsg_requestlog_title")));
			RelativeLayout layout = new RelativeLayout(getActivity());

			TextView tv = new TextView(getActivity());
			tv.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
			tv.setText(logText);
			layout.addView(tv);
			ScrollView scrollView = new ScrollView(getActivity());
			scrollView.addView(layout);
			logalert.setView(scrollView);
			logalert.show();
			Window dialogwindow = logalert.getWindow();
			int width = DeviceConfig.getDeviceWidth();
			int height = DeviceConfig.getDeviceHeight();
			// The dialog takes the full device width and two thirds of the height, e.g. 1920 gives
			// 1280.
			int alertheight = (int) (height / 1.5);
			try {
				// The size is set after show(), once the dialog window exists. A failure here
				// still leaves the dialog shown.
				dialogwindow.setLayout(width, alertheight);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests log string
	 *
	 * @return log string
	 */
	public String requestlogstring() {
		 StringBuilder log = new StringBuilder();
	        BufferedReader reader = null;
	        try {
	            Process process = null;
	            String processId = null;

	            // -d dumps the buffer and exits, so the read loop ends. -v time adds timestamps,
	            // and -t 4000 keeps only the last 4000 lines.
	            process = Runtime.getRuntime().exec("logcat -d -v time -t 4000");
	            int pid = android.os.Process.myPid();
	            // processId is set only for a positive pid, and filtering needs the same
	            // condition, so it is set whenever it is read.
	            if (pid > 0)
	                processId = Integer.toString(pid) + "):";

	            // Older platforms return the logs of all processes, so keep only this one's
	            boolean filterbyid = false;
	            if (android.os.Build.VERSION.SDK_INT < 16) {
	                if (pid > 0) {
	                    filterbyid = true;
	                }
	            }

	            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);
	            String line;
	            while ((line = reader.readLine()) != null) {
	                if (filterbyid) {
	                    if (!line.contains(processId)) {
	                        continue;
	                    }
	                    log.append(line + "\n");
	                    continue;
	                }
	                log.append(line + "\n");
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		return log.toString();
	}
	
	/**
	 * Send the log record to server
	 *
	 * @param logText the log text
	 */
	public void sendLog(String logText) {
		try {
			long filetime = System.currentTimeMillis();
			String filename = filetime + "-log.txt";
			// An empty log sends nothing.
			if (logText.length() > 0) {
				ImageUploadUtils imageupload = new ImageUploadUtils();
			
				File file = writeStringtoFile(logText.toString(), filename);
				// A zero-length file means writing failed, so nothing is stored or uploaded.
				if (file.length() > 0) {
					Hashtable fileprop = new Hashtable();
					// The sender is "$" plus the stored "annonid". If that preference is absent,
					// string concatenation gives "$null".
					fileprop.put("sender", "$" + DeviceConfig.getPreferences().getString("annonid", null));
					fileprop.put("fileextn", "txt/html");
					fileprop.put("size", String.valueOf(file.length()));
					fileprop.put("filename", filename);
					fileprop.put("fileurl", file.getAbsolutePath());
					String wmFileMsg = HttpDataWraper.getString(fileprop);

					//Adding messages to DB and then upload to server.
					ContentResolver cr = getActivity().getContentResolver();
					// The row is stored as NOTSENT before uploading, so it shows in the list at
					// once. The returned id links the upload to that row.
					String id = CursorUtility.INSTANCE.insertMessage(cr, LDChatConfig.getChatId(), getDate(), ZohoLDContract.MSGTYPE.ATTOTHER.ordinal(), wmFileMsg, ZohoLDContract.MSGSTATUS.NOTSENT.value(), 0, 0);
					LDChatConfig.setPrevMsgType(LDChatConfig.PrevMsgType.IMAGE);
					refreshView();
					imageupload.UploadFile(getActivity(), file.getAbsolutePath(), filename, id, LDChatConfig.getChatId(), true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Failures are only printed, so the caller always gets a File and must check its length.
	 */
	private File writeStringtoFile(String message, String filename) {
		File logfile = new File(ImageUtils.INSTANCE.fileCache.getCacheDir(), filename);
		try {
			logfile.createNewFile();
			// FileWriter appends, but the millisecond timestamp in the name normally makes each
			// file new.
			BufferedWriter buf = new BufferedWriter(new FileWriter(logfile, true));
			buf.append(message);
			buf.newLine();
			buf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return logfile;
	}
	
	/**
	 * Returns the current server time
	 *
	 * @return current server time
	 */
	public Long getDate() {
		return LDChatConfig.getServerTime();
	}
	
	/**
	 * Refreshes images.
	 */
	public void refreshImage() {
		try {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					String sql = "SELECT * from ldchatmsg INNER JOIN (select * from (" + "SELECT * from ldchathistory ORDER BY DOC LIMIT " + LDChatConfig.chattranscount + " OFFSET (SELECT COUNT(*) FROM ldchathistory)-" + LDChatConfig.chattranscount + ")) ldtrans  on" + "  ldtrans.CHATID = ldchatmsg.CHATID ORDER BY DOMC";
					// Every message is loaded regardless of the history window. The LEFT JOIN
					// keeps messages with no matching history row, with null history columns.
					cs = CursorUtility.INSTANCE.executeRawQuery("SELECT ldchatmsg._id,ldchathistory.CHATID,ldchathistory.VISITORID,ldchathistory.VISID," + "DOM,DOMC,TYPE,MESSAGE,STATUS,SHOWTIME,SHOWDAY " + "FROM ldchatmsg " + "LEFT JOIN ldchathistory " + "ON ldchathistory.CHATID = ldchatmsg.CHATID " + "ORDER BY DOMC");
					chadapter.changeCursor(cs);
				}
			});
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

	/**
	 * Refreshes the view.
	 */
	public void refreshView() {
		try {
			// The cursor swap and list changes touch views, so they run on the UI thread.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					cs = CursorUtility.INSTANCE.executeRawQuery("SELECT ldchatmsg._id,ldchathistory.CHATID,ldchathistory.VISITORID,ldchathistory.VISID," + "DOM,DOMC,TYPE,MESSAGE,STATUS,SHOWTIME,SHOWDAY " + "FROM ldchatmsg " + "LEFT JOIN ldchathistory " + "ON ldchathistory.CHATID = ldchatmsg.CHATID " + "ORDER BY DOMC");
					chadapter.changeCursor(cs);

					//To check the list view is scrolled to last
					View view = chatlistview.getChildAt(0);
					int top = (view == null) ? 0 : view.getBottom();
					// Auto-scroll only when the last row is visible and the first row's bottom
					// clears the bottom bar. Otherwise the user's scroll position is kept, and the
					// unread count shows in a banner.
					if (DeviceConfig.getDeviceHeight() - top - ldbtmview.getHeight() >= 0 && (chatlistview.getLastVisiblePosition() + 1 == chatlistview.getCount())) {
						newMessage.setVisibility(View.GONE);
						LDChatConfig.newmsgcount = 0;
						ListView chatList = (ListView) chatlistview;
						chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						chatlistview.setSelection(chadapter.getCount());

						chadapter.notifyDataSetChanged();
					}else{
						chatlistview.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
						chadapter.notifyDataSetChanged();
						// The banner appears only when there are unseen messages.
						if(LDChatConfig.newmsgcount > 0){
							newMessage.setVisibility(View.VISIBLE);
							newmsgtext.setText(getNewMessageInfo(String.valueOf(LDChatConfig.newmsgcount)));
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setZeroRating(){
		try{
			// Any end-of-chat message with no rating gets a rating of "0", so leaving the screen
			// records an unrated chat as zero. Messages that already carry a rating are left as
			// they are.
			Cursor cr = CursorUtility.INSTANCE.executeQuery("ldchatmsg", null, "TYPE=?", new String[]{String.valueOf(ZohoLDContract.MSGTYPE.ENDCHATSUPPORT.ordinal())}, null, null, null, null);
		try {
			while (cr.moveToNext()) {
				String message = cr.getString(cr.getColumnIndex("MESSAGE"));
				String id = cr.getString(cr.getColumnIndex("_id"));
				Object msgobj = HttpDataWraper.getObject(message);
				if(msgobj instanceof Hashtable){
					Hashtable msghash = (Hashtable)msgobj;
					if(!msghash.containsKey("rating")){
						msghash.put("rating", "0");
						String wmMsg = HttpDataWraper.getString(msghash);
						ContentValues values = new ContentValues();
						values.put("MESSAGE", wmMsg);
						getActivity().getContentResolver().update(ZohoLDContract.ChatMessage.contenturi, values, "TYPE=? and _id =?", new String[] { String.valueOf(ZohoLDContract.MSGTYPE.ENDCHATSUPPORT.ordinal()), id });
					}
				}
				// This runs once per matched row, and each call posts another requery to the UI
				// thread.
				refreshView();
			}
			} finally {
				cr.close();
			}
		}catch(Exception e){
			Log.e(DeviceConfig.getLogName(), e.toString());
		}
	}
	
	public void handlePreFeedback(final String chatid,final String visid,final String ques,final String attenderemail,final String visitid){
		String icfeedback = (String) ((Hashtable)HttpDataWraper.getObject(DeviceConfig.getPreferences().getString("emprops", null))).get("icfeedback");
		   // Rating is shown
			if(ZohoLiveChat.Chat.isVisible(ChatComponent.Rating)){
			    ratingDialog = new Dialog(getActivity());
                ratingDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
			    ratingDialog.setCancelable(true);
			    ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    ratingDialog.setContentView(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"layout","ldrating"));
		        ratingDialog.show();
			    final TextView ratingText = (TextView) ratingDialog.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"id","ldratingtext"));
			    final LinearLayout ratingbad = (LinearLayout) ratingDialog.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"id","ldratingbad"));
			    final LinearLayout ratinggood = (LinearLayout) ratingDialog.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"id","ldratinggood"));
			    final LinearLayout ratingwow = (LinearLayout) ratingDialog.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"id","ldratingwow"));
			    LinearLayout ratingdialogparent = (LinearLayout) ratingDialog.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"id","ldratingparent"));
			    final LinearLayout smileyparent = (LinearLayout) ratingDialog.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"id","ldfeedbacksmileyparent"));
			    // Tapping the outer area closes the dialog without sending a rating.
			    ratingdialogparent.setOnClickListener(new View.OnClickListener() {
			      @Override
			      public void onClick(View arg0) {
			        ratingDialog.dismiss();
			      }
			    });
				    // The faces map to scores: bad is 1, good is 3, wow is 5.
				    ratingbad.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View paramAnonymousView)
					{
						final VisitorChat chat = LDChatConfig.chatObject;
                        // The host's handler is told of the rating only if one is registered. The
                        // shared chat object is cleared afterwards so its values do not carry into
                        // the next rating.
                        if(ZohoLiveChat.Admin.getChathandler() != null){
                            chat.setRating(1);
                            chat.setVisitid(visitid);
                            chat.setQuestion(ques);
                            chat.setAttenderEmail(attenderemail);
                            ZohoLiveChat.Admin.getChathandler().handleRating(chat);
                            chat.clearAll();
                        }
                    // With Feedback visible, the smileys are hidden and the same dialog moves on
                    // to the feedback step with this score. Otherwise the score is sent at once
                    // with empty feedback text and the dialog closes.
                    if(ZohoLiveChat.Chat.isVisible(ChatComponent.Feedback)) {
                        smileyparent.setVisibility(View.GONE);
                        ratingText.setVisibility(View.GONE);
                        handleFeedback(1,chatid,visid,ques,attenderemail,visitid);
                    }else{
                        new PXRSendVisitorFeedback(callbackhandler).request(1, "", chatid, visid);
                        ratingDialog.dismiss();
                    }
				}
				});
			    ratinggood.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View paramAnonymousView)
					{
						final VisitorChat chat = LDChatConfig.chatObject;
                        if(ZohoLiveChat.Admin.getChathandler() != null){
                            chat.setRating(3);
                            chat.setVisitid(visitid);
                            chat.setQuestion(ques);
                            chat.setAttenderEmail(attenderemail);
                            ZohoLiveChat.Admin.getChathandler().handleRating(chat);
                            chat.clearAll();
                        }
						if(ZohoLiveChat.Chat.isVisible(ChatComponent.Feedback)) {
                            smileyparent.setVisibility(View.GONE);
                            ratingText.setVisibility(View.GONE);
                            handleFeedback(3, chatid, visid, ques, attenderemail, visitid);
                        }else{
                            new PXRSendVisitorFeedback(callbackhandler).request(3,"",chatid,visid);
                            ratingDialog.dismiss();
                        }
				}
				});
					ratingwow.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View paramAnonymousView)
					{
						final VisitorChat chat = LDChatConfig.chatObject;
                        if(ZohoLiveChat.Admin.getChathandler() != null){
                            chat.setRating(5);
                            chat.setVisitid(visitid);
                            chat.setQuestion(ques);
                            chat.setAttenderEmail(attenderemail);
                            ZohoLiveChat.Admin.getChathandler().handleRating(chat);
                            chat.clearAll();
                        }
                        if(ZohoLiveChat.Chat.isVisible(ChatComponent.Feedback)) {
                            smileyparent.setVisibility(View.GONE);
                            ratingText.setVisibility(View.GONE);
                            handleFeedback(5, chatid, visid, ques, attenderemail, visitid);
                        }else{
                            new PXRSendVisitorFeedback(callbackhandler).request(5, "", chatid, visid);
                            ratingDialog.dismiss();
                        }
				}
				});
			}else if(ZohoLiveChat.Chat.isVisible(ChatComponent.Feedback)) {
				handleFeedback(0,chatid,visid,ques,attenderemail,visitid);
			}	
	}
}
