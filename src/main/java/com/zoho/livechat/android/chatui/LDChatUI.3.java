package com.zoho.livechat.android.chatui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.comm.LiveChatAdapter;
import com.zoho.livechat.android.comm.PXRSendChatMessage;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.livechat.android.utils.ImageUtils;
import com.zoho.livechat.android.utils.ResourceUtil;
import com.zoho.wms.common.HttpDataWraper;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class LDChatUI extends Fragment implements OnClickListener, OnPageChangeListener {
	private FrameLayout imgpreviewlayout;
	private ChatHistoryAdapter chadapter;

	private Animation bottomup, bottomdown;

	public static MyUICallbackHandler callbackhandler;

	private String menupos;

	ImageAdapter adapter;

	private ImagePager myPager;

	private ArrayList<Integer> pklist = new ArrayList<Integer>();

	public void setTitle() {
		try {
			// Title priority: the stored "attname", then the chat title, then the stored "title".
			if (DeviceConfig.getPreferences().contains("attname"))
				((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
						DeviceConfig.getPreferences().getString("attname", ZohoLiveChat.Chat.getTitle()));
			else if (ZohoLiveChat.Chat.getTitle() != null)
				((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(ZohoLiveChat.Chat.getTitle());
			else if (DeviceConfig.getPreferences().getString("title", null) != null)
				((AppCompatActivity) getActivity()).getSupportActionBar()
						.setTitle(DeviceConfig.getPreferences().getString("title", null));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Cleared first so the menu holds only the items added below for this row.
		menu.clear();
		try {
			Cursor c = CursorUtility.INSTANCE.executeRawQuery("select * from ldchatmsg where _id=" + v.getTag());
			
			if (c.moveToNext()) {
				int status = c.getInt(c.getColumnIndex("STATUS"));	
				int type=c.getInt(c.getColumnIndex("TYPE"));
				
				// Copy is offered only for MESSAGE and QUESTION rows, and resend only for rows
				// whose status is FAILURE.
				if(type==ZohoLDContract.MSGTYPE.MESSAGE.ordinal() || type==ZohoLDContract.MSGTYPE.QUESTION.ordinal())
					menu.add(0, 0, 0, ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_footer_button_copy"));
				if (status == ZohoLDContract.MSGSTATUS.FAILURE.value()) {															
					menu.add(0, 1, 0, ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_footer_button_resend"));					
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids match those added in onCreateContextMenu: 0 copies the text, 1 resends.
		switch (item.getItemId()) {				
		case 0:
			try {
				AdapterContextMenuInfo info1 = (AdapterContextMenuInfo) item.getMenuInfo();
				chadapter.copyText(Integer.valueOf(menupos));
			} catch (Exception e) {
				e.printStackTrace();
			}
			menupos = null;
			return true;
		case 1:
			try {
				AdapterContextMenuInfo info2 = (AdapterContextMenuInfo) item.getMenuInfo();

				// menupos is read as the _id of the row the menu was opened for; both actions
				// clear it afterwards.
				Cursor rc = CursorUtility.INSTANCE.executeRawQuery("select * from ldchatmsg where _id="
						+ menupos);
				if (rc.moveToNext()) {
					int rowid = Integer.valueOf(menupos);
					int type = rc.getInt(rc.getColumnIndex("TYPE"));

					// Attachments are resent through the UI callback with the row id; text
					// messages are resent directly.
					if (type == ZohoLDContract.MSGTYPE.ATTIMAGE.ordinal() || type == ZohoLDContract.MSGTYPE.ATTOTHER.ordinal()) {
						callbackhandler.doCallbackOnData("onPXRImageResend", rowid + "");
					} else if (type == ZohoLDContract.MSGTYPE.MESSAGE.ordinal()) {
						String msg = (String) ((Hashtable) HttpDataWraper.getObject(rc.getString(rc.getColumnIndex("MESSAGE")))).get("msg");
						String dom=rc.getString(rc.getColumnIndex("DOM"));
						PXRSendChatMessage sm = new PXRSendChatMessage(LiveChatAdapter.getDefaultHandler());
						// The message id joins the row id and DOM, e.g. row 42 with DOM 1000 gives
						// "42_1000".
						sm.process(msg, rowid+"_"+dom, true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			menupos = null;
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	public void shareConfirmation(Uri filePath, String otype, InputStream fs) {

		try {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    
		    final View dialoglayout = inflater.inflate(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "layout", "livechatimagepreview"), null);
		    
		    RelativeLayout imgpreviewbacklayout = (RelativeLayout)dialoglayout.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id", "imgpreviewbackparent"));
		    ImageView image = (ImageView)dialoglayout.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id","imagepreview"));
		    ImageView backView = (ImageView)imgpreviewbacklayout.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id","imgpreviewback"));
		    
		    RelativeLayout shpopup = (RelativeLayout)dialoglayout.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id","popupshareparent"));		    
		    ImageView shcancel = (ImageView)shpopup.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id","sharecancel"));
		    ImageView shsend = (ImageView)shpopup.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id","sharesend"));
		    
		    // Read before the stream is consumed, and captured so the send handler gets the
		    // original size.
		    final long fsize = fs.available();						   			    				    

			// Types matching none of these extensions get a generic file icon and go through
			// shareFile with the stream; the same test picks the share path below.
			if (!otype.contains("img") && !otype.contains("jpg") && !otype.contains("jpeg") && !otype.contains("gif") && !otype.contains("png")) 
				image.setImageResource(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "fileicon"));
			else 
				image.setImageBitmap(ImageUtils.INSTANCE.getBitmapFromStream(getStream(filePath)));
			
		 	WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		    params.height = DeviceConfig.getDeviceHeight();
	        params.width =  DeviceConfig.getDeviceWidth();
	        params.type=WindowManager.LayoutParams.TYPE_APPLICATION;
	        // NOT_TOUCH_MODAL and NOT_FOCUSABLE let touches outside the overlay reach the windows
	        // behind it, and the overlay takes no key focus.
	        params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		    final WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
	        wm.addView(dialoglayout, params);

	        backView.setOnClickListener(new OnClickListener() { 
				@Override
				public void onClick(View v) {
					wm.removeViewImmediate(dialoglayout);
				}
			});
	        
	        shcancel.setOnClickListener(new OnClickListener() { 
				@Override
				public void onClick(View v) {
					wm.removeViewImmediate(dialoglayout);
				}
			});
	        
	        shsend.setOnClickListener(new OnClickListener() { 
				@Override
				public void onClick(View v) {
					// Every exit path removes the overlay before doing anything else.
					wm.removeViewImmediate(dialoglayout);
					try {						
						if (!otype.contains("img") && !otype.contains("jpg") && !otype.contains("jpeg") && !otype.contains("gif") && !otype.contains("png")) 
							shareFile(filePath, otype, fs, fsize);						 
						else
							shareImage(filePath, otype, fsize);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});				    	        	        
		} catch (Exception e) {
			e.printStackTrace();
		}       			
	}

	
	public void slideToBottom(final View view) {
		// bottomdown is shared, so this replaces the listener from any earlier call.
		bottomdown.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		view.startAnimation(bottomdown);
	}

	public void slideToTop(final View view) {
		bottomup.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		view.startAnimation(bottomup);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();

		DeviceConfig.setChatUILive(true);
	}
	
	
	public void loadImageIds() {
		Cursor rc = null;
		try {			
			// No reload while the preview is showing, so the pager's list is not swapped under the
			// user.
			if (imgpreviewlayout.getVisibility() == View.VISIBLE)
				return;
			pklist.clear();
			rc = CursorUtility.INSTANCE.executeQuery("ldchatmsg", null, "TYPE=?",
					new String[] { String.valueOf(ZohoLDContract.MSGTYPE.ATTIMAGE.ordinal()) }, null, null,
					"DOM ASC", null);
			while (rc.moveToNext()) {
				int pk = rc.getInt(0);
				try {
					String mesg = rc.getString(rc.getColumnIndex("MESSAGE"));
					int status = Integer.valueOf(rc.getInt(rc.getColumnIndex("STATUS")));
					String fname;
					if (status == ZohoLDContract.MSGSTATUS.DELIVERED.value()) {
						Hashtable msgdic = (Hashtable) HttpDataWraper.getObject(mesg);
						Hashtable fileinfo = (Hashtable)msgdic.get("msg");
						// Delivered files are looked up by fileId unless the sender starts with
						// "$", in which case by fName.
						boolean ttagist = !((String)msgdic.get("sender")).startsWith("$");
						fname = ttagist ? (String)fileinfo.get("fileId") : (String)fileinfo.get("fName");
						String fsize = (String)fileinfo.get("size");
					}
					else {
						Hashtable msgdic = (Hashtable) HttpDataWraper.getObject(mesg);						
						// Messages not yet delivered store the name under "filename".
						fname = (String)msgdic.get("filename");
						String fsize = String.valueOf((Integer)msgdic.get("size")); 								
					}
					
					// Cache names use underscores in place of spaces.
					fname=fname.replace(" ", "_");
					File file = ImageUtils.INSTANCE.fileCache.getFile(fname);

					if (file == null || !file.exists() || file.length() == 0) {
						// Falls back to the name with ".jpg" appended; rows found under neither
						// name are left out of the pager.
						File filex = ImageUtils.INSTANCE.fileCache.getFile(fname+".jpg");
						// skip images that are not in the cache yet
						if (filex == null || !filex.exists() || filex.length() == 0)
							continue;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (pk >= 0)
					pklist.add(pk);
			}
			
			adapter.changeList(pklist);
			// Keeps only one page on each side of the current one loaded.
			myPager.setOffscreenPageLimit(1);
			myPager.setAdapter(adapter);
			myPager.setCurrentItem((adapter.getCount()-1));
			myPager.setPagingEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// rc is still null after the early return or a failed query; this catch absorbs the
			// close on null.
			try {
				rc.close();
			} catch (Exception ex) {
			}
		}
	}
	

	
	@Override
	public void onStop() {
		super.onStop();
		DeviceConfig.setChatUILive(false);
		// The connection is held when no chat id is set or the id is "resend".
		if (LDChatConfig.getChatId() == null || (LDChatConfig.getChatId() != null && LDChatConfig.getChatId().equalsIgnoreCase("resend"))) {
			LiveChatAdapter.hold();
		}		
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();	

		try {			
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(utsreceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Separate try blocks so a failure unregistering the first receiver still unregisters the
		// second.
		try {			
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(livechatreceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		LDChatConfig.isquesset = false;				
		DeviceConfig.setChatUILive(false);
		if (LDChatConfig.getChatId() == null || (LDChatConfig.getChatId() != null && LDChatConfig.getChatId().equalsIgnoreCase("resend"))) {
			LiveChatAdapter.hold();
		}

	}
}
