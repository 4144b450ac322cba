/*
 * Shows one chat image full screen, with a bottom bar giving the sender and the time it was sent.
 * newInstance stores the row id (pkid) in the arguments, and onCreate reads it back. onCreateView
 * then loads that row from ldchatmsg, fills the bottom bar, and builds a ZoomableImageView.
 * zoomImage and setCurrentView parse the same stored message into the instance fields, and
 * zoomImage also hands the image to ImageUtils for display. Bar visibility and the callback are
 * static, so every instance shares them.
 */
package com.zoho.livechat.android.chatui;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.operation.LDOperationCallback;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.utils.ImageUtils;
import com.zoho.livechat.android.utils.ResourceUtil;
import com.zoho.wms.common.HttpDataWraper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

public class ImageFragment extends Fragment{

	/**
	 * Filled from the parsed message by zoomImage and setCurrentView. Each call overwrites them,
	 * so they describe only the last row loaded.
	 */
	String sender,fileurl,fname,curfname,mime,datastr,wmsid,visid,chatid;
    String title; 
    /**
     * Start at zero and keep their last values between calls. The flat-message branches never
     * assign them.
     */
    int width=0,height=0;
	/**
	 * Static, so showing or hiding the bar in one page also applies to every other page when it
	 * next becomes visible or builds its view.
	 */
	public static boolean isbottomvisible = false;
	private View imagezoombottom; 
	public String pkid = null;
	/**
	 * Static and overwritten by each newInstance call, so every fragment's image view gets the
	 * callback from the most recent call.
	 */
	private static LDOperationCallback callback;
	public static ImageFragment newInstance(String pkid,LDOperationCallback cbk)
	{
		ImageFragment imgfr = new ImageFragment();
		callback = cbk;
		Bundle args = new Bundle();
        args.putString("pkid", pkid);
        imgfr.setArguments(args);
        return imgfr;
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Throws if the fragment was created without the arguments that newInstance sets.
        pkid = getArguments().getString("pkid");
        
	}
    
    
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // imagezoombottom is null until onCreateView runs, so early calls change nothing. After
        // that, the bar follows the shared flag whether or not this page is visible.
        if (imagezoombottom != null) {
            if (isVisibleToUser) {
            	if(isbottomvisible)
                	imagezoombottom.setVisibility(View.VISIBLE);
                else
                	imagezoombottom.setVisibility(View.GONE);
            }
            else
            {
            	if(isbottomvisible)
                	imagezoombottom.setVisibility(View.VISIBLE);
                else
                	imagezoombottom.setVisibility(View.GONE);
            }
        }
    }
    public void resetColor()
    {
    	// getView() is null before onCreateView. The resulting exception is caught and printed.
    	try
    	{
    		View v= getView();
    		v.setBackgroundColor(Color.parseColor("#000000"));
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Needs imagezoombottom from onCreateView. Unlike setBottomVisibleWithoutAnim, it has no
     * try/catch, so calling it earlier throws.
     */
    public void setBottomVisible(boolean state)
    {
    	isbottomvisible = state;
    	if(state)
    	{
    		// Animation resources are looked up by name at run time, so a missing "zoomscalein" or
    		// "zoomscaleout" entry gives an invalid id and loadAnimation fails.
    		Animation animationslide  = AnimationUtils.loadAnimation(getActivity(), ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "anim", "zoomscalein"));
    		imagezoombottom.setAnimation(animationslide);
    		imagezoombottom.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		Animation animationslide  = AnimationUtils.loadAnimation(getActivity(), ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "anim", "zoomscaleout"));
    		imagezoombottom.setAnimation(animationslide);
    		imagezoombottom.setVisibility(View.GONE);
    	}
    }
    public void setBottomVisibleWithoutAnim(boolean state)
    {
    	try{
	    	isbottomvisible = state;
	    	if(state)
	    	{
	    		imagezoombottom.setVisibility(View.VISIBLE);
	    	}
	    	else
	    	{
	    		imagezoombottom.setVisibility(View.GONE);
	    	}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    public String getTime(Long millis)
	{
		// 12-hour clock with an AM/PM marker, formatted in the default time zone and locale.
		DateFormat dfmt = new SimpleDateFormat("hh:mm aa");
		return dfmt.format(millis);
	}
    public String getDate(Long millis)
	{
		DateFormat dfmt = new SimpleDateFormat("dd-MMM-yyyy");
		return dfmt.format(millis);
	}
    public String getFormattedDate(Long millis)
	{
		// Formatting sets the formatter's internal calendar to the given instant, so reading YEAR
		// from getCalendar() right after format yields that instant's year.
		DateFormat yearFormat = new SimpleDateFormat("yyyy");
			
		yearFormat.format(System.currentTimeMillis());
		int currentYear=yearFormat.getCalendar().get(Calendar.YEAR);
		yearFormat = new SimpleDateFormat("yyyy");
		yearFormat.format(millis);
		int year=yearFormat.getCalendar().get(Calendar.YEAR);
		
		// Same year as now gives month and day only. A different year appends a two-digit year.
		DateFormat dfmt = (currentYear == year) ? new SimpleDateFormat("MMM dd") : new SimpleDateFormat("MMM dd, yy");
			
		return dfmt.format(millis);
	} 
    public void zoomImage(ZoomableImageView mImageView, String pkid)
    {
    	Cursor c =null;
    	Cursor c_chat=null;
    	try{
    		// The id is quoted with sqlEscapeString before being put into the raw query text.
    		String sql = "select * from ldchatmsg where _id="+DatabaseUtils.sqlEscapeString(pkid);
	    	c = CursorUtility.INSTANCE.executeRawQuery(sql);
	    	Hashtable imgMsgMap = null;
			// Only the first matching row is used. With no row, nothing is set or displayed.
			if(c.moveToNext())
			{
				String messageStr = c.getString(c.getColumnIndex("MESSAGE"));
				imgMsgMap = (Hashtable)HttpDataWraper.getObject(messageStr);
				
				chatid = c.getString(c.getColumnIndex("CHATID"));
				// A second lookup in ldchathistory by the message's CHATID supplies the visitor
				// id. If that row is missing, visid keeps its earlier value.
				String sql_chat="select * from ldchathistory where CHATID="+DatabaseUtils.sqlEscapeString(chatid);
				c_chat = CursorUtility.INSTANCE.executeRawQuery(sql_chat);
				if(c_chat.moveToNext())
				{
					visid = c_chat.getString(c_chat.getColumnIndex("VISITORID"));
				}
				// Nested form: the file details sit under "msg". The sender's first character
				// picks the name key: "fileId" normally, "fName" when the sender starts with "$".
				// A sender that is null makes startsWith throw, and the outer catch ends the
				// method.
				if(imgMsgMap != null && imgMsgMap.containsKey("msg")){
				
					Hashtable fileMsgContent = (Hashtable)imgMsgMap.get("msg");
					String sender = (String)imgMsgMap.get("sender");
					if(!sender.startsWith("$"))
				 		fname = (String)fileMsgContent.get("fileId");
					else
						fname = (String)fileMsgContent.get("fName");
					String fName = fname;
					curfname=fname;
					fileurl = (String)fileMsgContent.get("url");
					this.sender=(String)imgMsgMap.get("sender");
					String url=fileurl;
					String fUniqueId = (String)fileMsgContent.get("size");
					mime = (String)fileMsgContent.get("content");
					Hashtable dimf = (Hashtable)fileMsgContent.get("dim");
					
					 // Device size is the fallback. A "dim" map replaces it, parsing strings as
					 // floats and truncating, so "640.0" by "480" becomes 640 and 480, and the
					 // value passed is "307200".
					 width=DeviceConfig.getDeviceWidth();
					 height=DeviceConfig.getDeviceHeight();
					if(dimf!=null)
					{
						 width=(int)Float.parseFloat((String)dimf.get("width"));
						 height=(int)Float.parseFloat((String)dimf.get("height"));
					}
					// The same arguments are passed either way. Only the boolean differs: true
					// when the sender starts with "$".
					if(this.sender.startsWith("$"))
						ImageUtils.INSTANCE.DisplayZoomedImage(true,visid,chatid,fileurl,curfname, String.valueOf(width*height),mImageView, pkid);
					else
						ImageUtils.INSTANCE.DisplayZoomedImage(false,visid,chatid,fileurl,curfname, String.valueOf(width*height),mImageView,pkid);
				}
				else if(imgMsgMap!=null)
				{
					fname = (String)imgMsgMap.get("filename");
					curfname=fname;
					fileurl = (String)imgMsgMap.get("fileurl");
					sender=(String)imgMsgMap.get("sender");
					
					Object fileSize = imgMsgMap.get("size");
					// size is computed from a String or Integer value but not used afterwards.
					String size = "";
					if(fileSize!=null && fileSize instanceof String){
						size = (String) fileSize;
				}
				else if(fileSize!=null && fileSize instanceof Integer){
					size = String.valueOf(fileSize);
				}
					
					mime = (String)imgMsgMap.get("fileextn");
					if(sender!=null && sender.startsWith("$"))
						ImageUtils.INSTANCE.DisplayZoomedImage(true,visid,chatid,fileurl,curfname,String.valueOf(width*height),mImageView, pkid);
					else
						ImageUtils.INSTANCE.DisplayZoomedImage(false,visid,chatid,fileurl,curfname,String.valueOf(width*height),mImageView, pkid);
				}
			
			}
    	}
		catch(Exception e)
		{
			e.printStackTrace();
		}finally
		{
			// Each close has its own try, so a null first cursor, left by a failed query, does not
			// stop the second from closing.
			try{
				c.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				c_chat.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
    }
    /**
     * Converts "<number> <unit>" to whole bytes. For example, "1.5 kb" gives 1.5 × 1024 = 1536,
     * returned as "1536".
     */
    public String parseImageSize(String size)
    {
    	try{
    		String[] strs = size.split(" ");
			String parsed = strs[0];
			String sizeType = strs[1];
			
			Double sizeTypeNum = null;
			if(sizeType.equalsIgnoreCase("bytes"))
				sizeTypeNum = Double.parseDouble(parsed);
			else if(sizeType.equalsIgnoreCase("kb"))
				sizeTypeNum = Double.parseDouble(parsed) * 1024;
			else if(sizeType.equalsIgnoreCase("mb"))
				sizeTypeNum = Double.parseDouble(parsed) * 1024 * 1024;
			
			// An unrecognised unit leaves sizeTypeNum null, and a missing unit overflows the array
			// index. The exception is caught in both cases, and the method returns null.
			int actualSize = sizeTypeNum.intValue();
			return String.valueOf(actualSize);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
    }
    /**
     * Refills fname, fileurl, mime and the dimensions from the stored message without displaying
     * anything. As in zoomImage, the nested branch is taken when the top-level map has a "msg"
     * key. Any other non-null map goes to the flat branch.
     */
    public void setCurrentView(String pkid){
    	Cursor c =null;
    	try{
    		String sql = "select * from ldchatmsg where _id="+DatabaseUtils.sqlEscapeString(pkid);
	    	c = CursorUtility.INSTANCE.executeRawQuery(sql);
	    	Hashtable imgMsgMap = null;
			if(c.moveToNext())
			{
				String messageStr = c.getString(c.getColumnIndex("MESSAGE"));
				imgMsgMap = (Hashtable)HttpDataWraper.getObject(messageStr);
				if(imgMsgMap!=null && imgMsgMap.containsKey("msg")){
					
					Hashtable fileMsgContent = (Hashtable)imgMsgMap.get("msg");
					String sender = (String)imgMsgMap.get("sender");
					// Unlike the flat branch below, this branch does not check sender for null
					// before calling startsWith.
					if(!sender.startsWith("$"))
				 		fname = (String)fileMsgContent.get("fileId");
					else
						fname = (String)fileMsgContent.get("fName");
					String fName = fname;
					curfname=fname;
					fileurl = (String)fileMsgContent.get("url");
					this.sender=(String)imgMsgMap.get("sender");
					String url=fileurl;
					String fUniqueId = (String)fileMsgContent.get("size");
					mime = (String)fileMsgContent.get("content");
					Hashtable dimf = (Hashtable)fileMsgContent.get("dim");
					
					 width=DeviceConfig.getDeviceWidth();
					 height=DeviceConfig.getDeviceHeight();
					if(dimf!=null)
					{
						 width=(int)Float.parseFloat((String)dimf.get("width"));
						 height=(int)Float.parseFloat((String)dimf.get("height"));
					}
				}
				else if(imgMsgMap!=null)
				{
					fname = (String)imgMsgMap.get("filename");
					curfname=fname;
					fileurl = (String)imgMsgMap.get("fileurl");
					
					Object fileSize = imgMsgMap.get("size");
					String size = "";
					if(fileSize!=null && fileSize instanceof String){
						size = (String) fileSize;
					}
					else if(fileSize!=null && fileSize instanceof Integer){
						size = String.valueOf(fileSize);
					}
					
					mime = (String)imgMsgMap.get("fileextn");
					
				}
			}
    	}
		catch(Exception e)
		{
			e.printStackTrace();
		}finally
		{
			try{
				c.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		// The root is built in code: a black FrameLayout holding the zoomable image, with the
    		// 50dp bottom bar laid over it at the bottom edge.
    		FrameLayout mainLayout=new FrameLayout(getActivity());
    		int barbottomlayoutid=ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "layout", "livechatimagezoombottom");
			// Inflated without a parent, so its layout params come from btmlp when it is added
			// below.
			imagezoombottom=inflater.inflate(barbottomlayoutid,null);
			TextView imagesender,imagetime;
			int isenderid=ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id", "imagesender");
			int itimeid=ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id", "imagesenttime");
			imagesender=(TextView)imagezoombottom.findViewById(isenderid);
			imagetime=(TextView)imagezoombottom.findViewById(itimeid);
			// Starts in the state of the shared static flag, so a new page matches the one the
			// user left.
			if(isbottomvisible)
				imagezoombottom.setVisibility(View.VISIBLE);
			else
				imagezoombottom.setVisibility(View.GONE);
			Cursor c =null;
			try
			{
				String sql = "select * from ldchatmsg where _id="+DatabaseUtils.sqlEscapeString(pkid);
				c = CursorUtility.INSTANCE.executeRawQuery(sql);
				String messageStr;
				if(c.moveToNext())
				{
					messageStr = c.getString(c.getColumnIndex("MESSAGE"));

					Long dt = c.getLong(c.getColumnIndex("DOM"));
					Hashtable imgMapFin = (Hashtable)HttpDataWraper.getObject(messageStr);
					// This assumes the nested message form, with a "msg" key and a non-null
					// sender. A flat or unparseable message throws here, the labels stay unset,
					// and the view is still built.
					Hashtable imgMsgMapFin = (Hashtable)imgMapFin.get("msg");
					String sender = (String)imgMapFin.get("sender");
					String sendername = (String)imgMapFin.get("nname");
					if(sender.startsWith("$"))
					{
						imagesender.setText(getActivity().getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_sender_me")));
					}
					else
						imagesender.setText(sendername);
					// The label joins a relative day and the time, such as "Yesterday" followed by
					// the 12-hour time, using the DOM column as epoch milliseconds.
					imagetime.setText(getDateDiff(0l,dt)+", "+getTime(dt));
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}finally
			{
					try{
						c.close();
					}catch(Exception e){
						e.printStackTrace();
					}
			}
			final ZoomableImageView mImageView;
			mImageView=new ZoomableImageView(getActivity());
			mImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
			mImageView.setScaleType(ImageView.ScaleType.MATRIX);
			// The view is tagged with the row id, so code holding the view can tell which message
			// it shows.
			mImageView.setTag(pkid);
			mImageView.setCallback(callback);
			mImageView.resetIsCenter();
			mainLayout.addView(mImageView);
			
			FrameLayout.LayoutParams btmlp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,dpToPx(50));
			btmlp.gravity = Gravity.BOTTOM;
			imagezoombottom.setTag("zoombottom");
			
			mainLayout.setBackgroundColor(Color.parseColor("#000000"));
			
			mainLayout.addView(imagezoombottom, btmlp);
			// The image is loaded only when the fragment is not hidden. setCurrentView then runs
			// on every call and re-reads the same row, refilling the file fields without
			// displaying anything.
			if(!isHidden())
				zoomImage(mImageView,pkid);
			setCurrentView(pkid);
			return mainLayout;
    }
    
    /**
     * Only endd is read. Each boundary is midnight of a day counting back from today. For example,
     * if today is Friday and endd is Wednesday 10:00, it falls before Friday 00:00 and Thursday
     * 00:00 but after Wednesday 00:00, so the Wednesday label is returned. Anything before the
     * sixth midnight back falls through to getFormattedDate.
     */
    public String getDateDiff(Long startd,Long endd)
	{
		Calendar  calendar = Calendar.getInstance();
		calendar = clearTimes(calendar);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		yesterday = clearTimes(yesterday);
		
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DAY_OF_YEAR, -2);
        twoDaysAgo = clearTimes(twoDaysAgo);

        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_YEAR, -3);
        threeDaysAgo = clearTimes(threeDaysAgo);

        Calendar fourDaysAgo = Calendar.getInstance();
        fourDaysAgo.add(Calendar.DAY_OF_YEAR, -4);
        fourDaysAgo = clearTimes(fourDaysAgo);
        
        Calendar fiveDaysAgo = Calendar.getInstance();
        fiveDaysAgo.add(Calendar.DAY_OF_YEAR, -5);
        fiveDaysAgo = clearTimes(fiveDaysAgo);
        
        Calendar sixDaysAgo = Calendar.getInstance();
        sixDaysAgo.add(Calendar.DAY_OF_YEAR, -6);
        sixDaysAgo = clearTimes(sixDaysAgo);
        
        // The checks run newest first with strict ">", so a time exactly at a midnight counts
        // toward the older day.
        if(endd > calendar.getTimeInMillis()) {
        	return getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_day_today"));
        }
        if (endd > yesterday.getTimeInMillis()) {
        	return getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_day_yesterday"));
        }
        if (endd > twoDaysAgo.getTimeInMillis()) {
        	return getDayOfWeek(twoDaysAgo.get(Calendar.DAY_OF_WEEK));
        }
        if (endd > threeDaysAgo.getTimeInMillis()) {
        	return getDayOfWeek(threeDaysAgo.get(Calendar.DAY_OF_WEEK));
        }
        if (endd > fourDaysAgo.getTimeInMillis()) {
        	return getDayOfWeek(fourDaysAgo.get(Calendar.DAY_OF_WEEK));
        }
        if (endd > fiveDaysAgo.getTimeInMillis()) {
        	return getDayOfWeek(fiveDaysAgo.get(Calendar.DAY_OF_WEEK));
        }
        if (endd > sixDaysAgo.getTimeInMillis()) {
        	return getDayOfWeek(sixDaysAgo.get(Calendar.DAY_OF_WEEK));
        }
        return getFormattedDate(endd);
	}
    private String getDayOfWeek(int dayOfWeek) {
        switch (dayOfWeek) {
            case Calendar.MONDAY:
            	return getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_day_monday"));
            case Calendar.TUESDAY:
            	return getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_day_tuesday"));
            case Calendar.WEDNESDAY:
            	return getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_day_wednesday"));
            case Calendar.THURSDAY:
            	return getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_day_thursday"));
            case Calendar.FRIDAY:
            	return getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_day_friday"));
            case Calendar.SATURDAY:
            	return getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_day_saturday"));
            case Calendar.SUNDAY:
            	return getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_day_sunday"));
        }
        // Only reached for a value outside the seven Calendar weekday constants.
        return "Unknown";
    }
    
    /**
     * Modifies and returns the same Calendar it receives.
     */
    private Calendar clearTimes(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
    private static int dpToPx(int dp) {
        // Uses the system display density. For example, 50dp at density 2.0 gives 100 px,
        // truncated toward zero.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

}
