package com.zoho.livechat.android.chatui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import com.zoho.livechat.android.VisitorChat;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.comm.LiveChatAdapter;
import com.zoho.livechat.android.comm.PXRAddVisitor;
import com.zoho.livechat.android.comm.PXRSendVisitorFeedback;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.operation.LDOperationCallback;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.livechat.android.utils.ImageUtils;
import com.zoho.livechat.android.utils.ResourceUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class LDChatUI extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener{

	private ListView chatlistview;
	private EditText msgtext;
	private ChatHistoryAdapter chadapter;
	private boolean isSubmit=false;
	private Dialog feedbackDialog,ratingDialog;
	private FrameLayout imgpreviewlayout;
	
	ImageAdapter adapter;
	
	private ImagePager myPager;
	
	  private Rect startBounds = new Rect();
	  
	  private Animator mCurrentAnimator;
	  
	  /**
	   * The result is truncated to int. Example: at density 2.0, 16 dp gives 32 px; at 1.5, 7 dp
	   * gives 10 px.
	   */
	  private static int dpToPx(int dp) {
			return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
		}
	  private ArrayList<Integer> pklist=new ArrayList<Integer>();
	
	public static MyUICallbackHandler callbackhandler;
	
	public void handleFeedback(final int rating, final String chatid,final String visid,final String ques,final String attenderemail,final String visitid) {
		feedbackDialog=new Dialog(getActivity());
		feedbackDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
		feedbackDialog.setCancelable(false);
		feedbackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		feedbackDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// A zero rating uses the black feedback layout; any other rating uses the standard one.
		if(rating==0){
			feedbackDialog.setContentView(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"layout", "ldfeedback_black"));
		}else
		{
			feedbackDialog.setContentView(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"layout", "ldfeedback"));
		}
		if(!feedbackDialog.isShowing())
			feedbackDialog.show();
		final ImageView ratingPhoto=(ImageView)feedbackDialog.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"id", "ldfeedbackratingphoto"));
		final TextView ratingText=(TextView)feedbackDialog.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"id", "ldfeedbackratingtext"));
		RelativeLayout ldfeedbackclosebuttonlayout=(RelativeLayout)feedbackDialog.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"id", "ldfeedbackclosebuttonlayout"));
		final TextView ldsessfinmsgheader=(TextView)feedbackDialog.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"id", "ldsessfinmsgheader"));
		final EditText ld_feedbackedit=(EditText)feedbackDialog.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"id", "ld_feedbackedit"));
		RelativeLayout ld_ratingsndbutton=(RelativeLayout)feedbackDialog.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"id", "ldratingsndbtn"));
		
		final Theme theme = getActivity().getTheme();
		final TypedArray a = theme.obtainStyledAttributes(ResourceUtil.getResourceDeclareStyleableIntArray("Theme_LiveChat_Activity"));
		int color=0;
		 // The button colour falls back to the app's primary colour when the themed attribute is
		 // not set.
		 color = a.getColor(9, ResourceUtil.fetchPrimaryColor(getActivity()));
		
		GradientDrawable shape = (GradientDrawable) getActivity().getResources().getDrawable(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"drawable", "ldfeedbackbottomroundcorner"));
		shape.setColor(color);
		// setBackground exists only from API 16; older devices need setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			ld_ratingsndbutton.setBackground(shape);
		else
			ld_ratingsndbutton.setBackgroundDrawable(shape);
		ratingPhoto.setVisibility(View.VISIBLE);
		ratingText.setVisibility(View.GONE);
		ldsessfinmsgheader.setText(getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_infomsg_feedbackheader")));
		feedbackDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Closing a rated dialog without submitting still sends the rating with an empty
				// message. isSubmit is then reset so the next dialog starts unsubmitted.
				if(rating>0){
					ratingDialog.dismiss();
					if(!isSubmit)
						new PXRSendVisitorFeedback(callbackhandler).request(rating, "",chatid,visid);
					isSubmit=false;
				}
			}
		});
		ldfeedbackclosebuttonlayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				feedbackDialog.dismiss();
				
			}
		});
		ld_feedbackedit.setText("");
		ld_feedbackedit.requestFocus();
		ld_ratingsndbutton.setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View v) {
				
				 // An empty message shows an error and keeps the dialog open.
				 if(ld_feedbackedit.getText().toString().equals(""))
					ld_feedbackedit.setError(getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_infomsg_feedbackempty")));
				 else if(!ld_feedbackedit.getText().toString().equals("")||rating>0){
					// isSubmit must be set before the dialog is dismissed below. Otherwise the
					// dismiss listener would send a second, rating-only feedback request.
					isSubmit=true;
					if(ld_feedbackedit.getText().toString().length()>0)
					{
						VisitorChat chatObject=LDChatConfig.chatObject;
						if(ZohoLiveChat.Admin.getChathandler()!=null)
						{
							chatObject.setFeedbackmessage(ld_feedbackedit.getText().toString());
							chatObject.setVisitid(visitid);
							chatObject.setQuestion(ques);
							chatObject.setAttenderEmail(attenderemail);
							ZohoLiveChat.Admin.getChathandler().handleFeedback(chatObject);
							// The shared chat object is cleared after the handler runs, so this
							// feedback does not carry into the next one.
							chatObject.clearAll();
						}
					}
					new PXRSendVisitorFeedback(callbackhandler).request(rating, ld_feedbackedit.getText().toString(),chatid,visid);
					// Failure to hide the keyboard is logged and does not stop the dismiss.
					try{
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(ld_feedbackedit.getWindowToken(),0);
						}catch(Exception e){
							e.printStackTrace();
						}
					feedbackDialog.dismiss();
				}
			}
		});		
	}	
	public class MyUICallbackHandler extends LDOperationCallback
    {
       
        public void callAddVisitor()
        {
        	try{
        		final ArrayList al=LDChatConfig.getDepartmentid();
              
                // With exactly one department, the visitor is added to it directly. An empty list
                // does nothing.
                if(!al.isEmpty() && al.size()==1)
                {
                	Hashtable dept=(Hashtable)al.get(0);
                	String id=(String)dept.get("ID");
                	if(id!=null&&id.trim().length()>0)
                		new PXRAddVisitor(callbackhandler).request(id);
                	
                }
                else if(!al.isEmpty() && al.size()>1 )
                {
                	// With a configured department name, the first department whose name matches
                	// it ignoring case, and whose ID is not blank, is used. With no name, the user
                	// picks from a dialog.
                	if(ZohoLiveChat.Chat.getDeptName()!=null){
                		Iterator it=al.iterator();
                		while(it.hasNext())
						{
							final Hashtable departmentinfo=(Hashtable)it.next();
							final String ID=(String)departmentinfo.get("ID");
							final String name=(String)departmentinfo.get("NAME");
							// A missing STATUS or ENGAGED value throws on unboxing, and the outer
							// catch then ends the scan.
							final boolean availability=(Boolean)departmentinfo.get("STATUS");
							final boolean engage=(Boolean)departmentinfo.get("ENGAGED");
							if(name!=null)
								if(name.equalsIgnoreCase(ZohoLiveChat.Chat.getDeptName())){
									if(ID!=null&&ID.trim().length()>0){
									new PXRAddVisitor(callbackhandler).request(ID);
									break;
									}
								}
						}
                	}else{
						// The chooser dialog must be built on the UI thread.
						getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try{
										ArrayList<Department> deptnames=new ArrayList<Department>();
										for(Hashtable departmentinfo:(ArrayList<Hashtable>)al){
											final String ID=(String)departmentinfo.get("ID");
											final String name=(String)departmentinfo.get("NAME");
											final boolean availability=(Boolean)departmentinfo.get("STATUS");
											final boolean engage=(Boolean)departmentinfo.get("ENGAGED");
											
											int status = 0;
											
											// A department is shown as available (1) only when it
											// is online and not engaged; every other case is 0.
											if (!engage && availability)
												status = 1;
											
											// Departments lacking a name or an ID are left out of
											// the chooser.
											if(name!=null && ID!=null){
												Department department = new Department(status, ID, name);
												deptnames.add(department);
											}
										}
										showDepartmentChooserDialog(deptnames);
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							});	
                	}
                }
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
        
        
    	@SuppressLint("NewApi")
    	public void onZoomImage(final Hashtable msgdetails, String tileno,String id, final String msgid, Rect thumbbounds) {
    		try{
    			
    			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(msgtext.getWindowToken(),0);

    			adapter.setBottomVisibleWithoutAnim(false);
    			// The page key is the part of msgid before the first underscore and must parse as
    			// an integer. Otherwise the NumberFormatException reaches the catch below and no
    			// zoom happens.
    			adapter.setCurrentPkid(Integer.valueOf(msgid.split("_")[0]));
    	    	startBounds = thumbbounds;
    	    	
    			// A zoom still running is cancelled first, so two animations never drive the pager
    			// at once.
    			if (mCurrentAnimator != null) {
    				
    				mCurrentAnimator.cancel();
    				
    			}
    			
    			if(msgid!=null)
    			{
    				final String pkid=msgid.split("_")[0];
    				
    			myPager.clearAnimation();
    			// A tiny duration factor makes the jump to the tapped image near-instant. The
    			// factor is set back to 1 before the zoom so later swipes scroll at normal speed.
    			myPager.setScrollDurationFactor(.1);
    			
    			adapter.notifyDataSetChanged();
    			
    			pklist.indexOf(Integer.valueOf(pkid));
    			
    			// The page is the key's position in pklist. An absent key gives -1, which
    			// ViewPager clamps to the first page.
    			myPager.setCurrentItem(pklist.indexOf(Integer.valueOf(pkid)));
    			

    			final Rect finalBounds = new Rect();
				final Point globalOffset = new Point();

				getActivity().findViewById(android.R.id.content).getGlobalVisibleRect(
						finalBounds, globalOffset);
				// Both rectangles are shifted by the content view's global offset so they share
				// one origin with the pager's X and Y animations.
				startBounds.offset(-globalOffset.x, -globalOffset.y);
				finalBounds.offset(-globalOffset.x, -globalOffset.y);
				
				float startScale;
				
				float finalHeight = finalBounds.height();
				
				float startHeight = startBounds.height();
				
				float finalWidth = finalBounds.width();
					
				float startWidth = startBounds.width();
				
				// Before zooming, the start rectangle is widened or heightened to the final aspect
				// ratio, so one uniform scale maps it onto the final rectangle. Example: final
				// 1080x1920, thumbnail 200x200. The final ratio 0.5625 is not above 1, so
				// startScale = 200/1080 ≈ 0.185, the scaled height is 1920*0.185 ≈ 356, and top
				// and bottom each move out by about 78.
				if ((finalWidth / finalHeight) > (startWidth / startHeight)) {
					
					startScale = startHeight / finalHeight;
					
					float startScaledWidth = finalWidth * startScale;
					
					float deltaWidth = (startScaledWidth - startWidth) / 2;
					
					startBounds.left -= deltaWidth;
					
					startBounds.right += deltaWidth;
					
				} else {
					
					startScale = startWidth / finalWidth;
					
					float startScaledHeight = finalHeight * startScale;
					
					float deltaHeight = (startScaledHeight - startHeight) / 2;
					
					startBounds.top -= deltaHeight;
					
					startBounds.bottom += deltaHeight;
					
				}
		
				
				// Scaling pivots on the top-left corner, so the animated X and Y stay the pager's
				// visible top-left while the scale runs from startScale to 1.
				myPager.setPivotX(0f);
				myPager.setPivotY(0f);
				

				getActivity().invalidateOptionsMenu();
				myPager.setScrollDurationFactor(1);
    			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    				AnimatorSet set = new AnimatorSet();
    				set
    				.play(ObjectAnimator.ofFloat(myPager, View.X, startBounds.left,
    						finalBounds.left))
    						.with(ObjectAnimator.ofFloat(myPager, View.Y, startBounds.top,
    								finalBounds.top))
    								.with(ObjectAnimator.ofFloat(myPager, View.SCALE_X, startScale, 1f))
    								.with(ObjectAnimator.ofFloat(myPager,
    										View.SCALE_Y, startScale, 1f));
    				set.setDuration(200);
    				set.setInterpolator(new DecelerateInterpolator());
    				set.addListener(new AnimatorListenerAdapter() {
    					@Override
    					public void onAnimationStart(Animator animation) {
    						imgpreviewlayout.setVisibility(View.VISIBLE);
    						// The preview becomes visible only when the zoom starts, with a
    						// transparent background.
    						imgpreviewlayout.setBackgroundColor(0);
    					}



						@Override
    					public void onAnimationEnd(Animator animation) {
    						mCurrentAnimator = null;
    						adapter.setBottomVisibleWithoutAnim(false);
    					}

    					@Override
    					public void onAnimationCancel(Animator animation) {
    						mCurrentAnimator = null;
    					}
    				});
    				AnimatorSet hidePanner =new AnimatorSet();
    				
    				myPager.setAlpha(1);
    				
    				hidePanner
    				.play(
    						ObjectAnimator.ofFloat(myPager, "alpha", 1).setDuration(200));
    				
    				AnimatorSet a = new AnimatorSet();
    				
    				a.playTogether(set, hidePanner);
    				
    				a.start();
    				
    				mCurrentAnimator = a;
    						
    			} else {
    				 myPager.setScrollDurationFactor(1);
    				 adapter.setBottomVisibleWithoutAnim(false);
    			}
    		}
    		}catch(Exception e){
    			e.printStackTrace();
    		}	
    	}
    	
    	public void onProActiveJoin(final Hashtable joineeinfo)
    	{
    		try{
    			// The send-button broadcast goes out before the join reply is processed.
    			Intent intent=new Intent("receivelivechat");
    			intent.putExtra("message", "sendbtn");
    			LocalBroadcastManager.getInstance(LDChatConfig.appinstance).sendBroadcast(intent);
        		final ArrayList al2=(ArrayList)joineeinfo.get("d");
        		Iterator it2=al2.iterator();
        		while(it2.hasNext())
        		{
        			Hashtable msgdetails=(Hashtable)it2.next();
        			final String objType=(String)msgdetails.get("objType");
        			// Entries whose objType is "error" are skipped. Every other entry stores the
        			// new visitor id, rewrites it into the current chat's transcript rows, and
        			// persists visitid.
        			if(!objType.equalsIgnoreCase("error"))
        			{
        				final Hashtable resultDetails=(Hashtable)msgdetails.get("objString");
        				final String visitid=(String) resultDetails.get("VISITID");
            			final String cuid=(String) resultDetails.get("CUID");
            			
            			LDChatConfig.setVisId(cuid);
            			
            			ContentResolver resolver=LDChatConfig.appinstance.getContentResolver();
            			ContentValues updateValues=new ContentValues();
            			updateValues.put("VISITORID", cuid);
            			updateValues.put("VISID", visitid);
            			
            			// Only rows of the current chat id are updated.
            			resolver.update(ZohoLDContract.ChatTranscript.contenturi, updateValues, "CHATID=?", new String[]{LDChatConfig.getChatId()});
            			
            		
            			getActivity().runOnUiThread(new Runnable() {
            				
            				@Override
            				public void run() {
            					try{
            						refreshView();
            						 // After refreshing, the list scrolls to the newest message.
            						 chatlistview.setSelection(chadapter.getCount()-1);
            					}catch(Exception e){
            						e.printStackTrace();
            					}
            				}
            			});
            			SharedPreferences.Editor edit=DeviceConfig.getPreferences().edit();
            			edit.putString("visitid", visitid);
            			// commit writes synchronously on the calling thread.
            			edit.commit();
        			}
        			
        		}
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}


    	public void onScale()
    	{
    		getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The bottom bar is hidden only if it is currently visible, which avoids
					// restarting its hide animation.
					if(adapter.isbottomvisible)
						adapter.setBottomVisible(false);
				}
			});
    	}
    }


	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	@Override
	public void onPageSelected(int arg0) {
	}
	
	public String getNewMessageInfo(final String from) {
		final Context context = DeviceConfig.getContext();
		return context.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_notify_newmessage"), from);
	}

	public String getAgentTyping(final String from) {
		final Context context = DeviceConfig.getContext();
		return context.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string","livechat_notify_agenttyping"), from);
	}
	
	/**
	 * This always returns an empty string.
	 */
	public String getConnectedAgentName(final String agentName) {
		return "";
	}
	
	 public void insertLog() {
			FileOutputStream conlogfileOutputStream = null;
			try {
				File cacheDir;
				cacheDir = ImageUtils.INSTANCE.fileCache.getCacheDir();
			
				// With no cache directory, nothing is written.
				if (cacheDir != null) {

					// The log file is created on first use and appended to afterwards, one line
					// per call.
					File logtxtFile = new File(cacheDir, "conlog.txt");	
					if (!logtxtFile.exists()) {
						logtxtFile.createNewFile();
						conlogfileOutputStream = new FileOutputStream(logtxtFile);				
					} else {
						conlogfileOutputStream = new FileOutputStream(logtxtFile, true);
					}
					String networkType = DeviceConfig.getNetworkType();
					// Off wifi, the carrier name is logged in place of the network type.
					if(!networkType.equalsIgnoreCase("wifi"))
						networkType = DeviceConfig.getDeviceCarrier();
					// Each line holds the formatted time, the network or carrier, two spaces, and
					// the connection time.
					conlogfileOutputStream.write((getConnectedDate(System.currentTimeMillis())+networkType+"  "+LiveChatAdapter.getConnTime()).getBytes());
					conlogfileOutputStream.write("\n".getBytes());
					conlogfileOutputStream.close();
				
				}
			} catch (Exception e) {
				Log.e(DeviceConfig.getLogName(), e.toString());
			} finally {
				try {
					if (conlogfileOutputStream != null) {
						conlogfileOutputStream.close();
					}
				} catch (IOException e) {
					Log.e(DeviceConfig.getLogName(), e.getMessage());
				}
			  }
		 }
		
		 public String getConnectedDate(Long time) {
			 // The pattern gives e.g. "05-Mar 02:30 PM", with month and AM/PM text from the
			 // default locale.
			 String dateString = new SimpleDateFormat("dd-MMM hh:mm aa")
						.format(time);
		 return dateString;
		 	}
		 
		 
		 public String getLogs()
		 {
			 
			 String logString = "";
			 File chatlogs = null;
			 DataInputStream dis = null;
			 FileInputStream fis = null;
			 try {
				 File cacheDir = ImageUtils.INSTANCE.fileCache.getCacheDir();
				 // A missing cache directory, or any read error, yields an empty string.
				 if(cacheDir.exists())
				 {
				 chatlogs = new File(cacheDir, "conlog.txt");
				 }
				 else
				 {
					 return "";
				 }
				 
				 fis = new FileInputStream(chatlogs);
				 dis = new DataInputStream(fis);
				 BufferedReader br = new BufferedReader(new InputStreamReader(dis));
				 String strLine;
				 StringBuffer sbf = new StringBuffer();
				 // Each line is rejoined with "\n", so the result always ends with a newline when
				 // the file has any lines.
				 while ((strLine = br.readLine()) != null)   {
					 sbf.append(strLine);
					 sbf.append("\n");
				 }
				 dis.close();
				 logString = sbf.toString();
			 } catch (Exception e) {
				
				 Log.e(DeviceConfig.getLogName(), e.toString());
				 
			 } finally {
				 try {
					 if (fis != null) {
						 fis.close();
						 dis.close();
					 }
				 } catch (IOException e) {
					 Log.e(DeviceConfig.getLogName(), e.getMessage());
				 }
			 }
			 return logString;
		 }

}
