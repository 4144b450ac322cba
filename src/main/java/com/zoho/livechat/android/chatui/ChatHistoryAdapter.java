/*
 * Binds rows of a chat-message cursor to list item views. newView inflates one of seven layouts
 * chosen by the row's TYPE column, and bindView fills that layout through a per-type holder cached
 * in the view's tag. Most row types keep serialized data in MESSAGE, which HttpDataWraper turns
 * into a Hashtable or list; its sender, status and progress fields choose the bubble side,
 * nine-patch, avatar and download state. Many layout choices depend on getPreviousMessageSender,
 * which briefly steps the shared adapter cursor back one row, so it and the prepare*Layout helpers
 * must run only while that cursor sits on the row being bound. Taps go to the LDOperationCallback
 * as named events such as onContextMenu, onZoomImage and onRating, while attachment files are
 * opened or downloaded directly.
 */
package com.zoho.livechat.android.chatui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zoho.commons.ChatComponent;
import com.zoho.commons.SystemMessage;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.operation.LDOperationCallback;
import com.zoho.livechat.android.parser.DynamicVariableParser;
import com.zoho.livechat.android.parser.SmileyParser;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.livechat.android.utils.ImageDownloadUtils;
import androidx.core.content.FileProvider;
import com.zoho.livechat.android.utils.ImageUtils;
import com.zoho.livechat.android.utils.ResourceUtil;
import com.zoho.wms.common.HttpDataWraper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

/**
 * Instance state is shared by all rows: the holder fields, message and photoid are overwritten on
 * every bind, so they describe only the row bound most recently. For that reason the click
 * listeners read row ids from view tags, never from these fields.
 */
public class ChatHistoryAdapter extends CursorAdapter {
	/**
	 * Four faces are loaded once from the app's assets in the constructor and reused for every
	 * bound row. createFromAsset throws if a font file is missing, so a missing asset fails the
	 * adapter's construction rather than a later bind.
	 */
	private Typeface face;
	private Typeface faceitalic;
	private Typeface facebold;
	private Typeface facemedium;
	/**
	 * Receives every user action from the rows as doCallbackOnData with an event name and its
	 * data. Each call here is wrapped in try/catch, so an exception inside the callback is
	 * printed, not thrown back into the list.
	 */
	private LDOperationCallback callback;

	/**
	 * The activity given to the constructor; it supplies resources, theme attributes and the
	 * visitor-side strings. Several info strings are read through DeviceConfig.getContext()
	 * instead.
	 */
	private Activity cxt;
    /**
     * Holds the last MESSAGE value read by bindView; it is overwritten for each row and means
     * something only during the current bind.
     */
    private String message = "";
	/**
	 * Holder fields are reassigned on each bind of their row type. Once a bind finishes, they
	 * point at whichever view of that type was bound last.
	 */
	private QuesHolder qholder;
	private TimerHolder tholder;
	private MSGHolder msgholder;
	/**
	 * Avatar id taken from a sender string, usually the part after its last "_". It is not reset
	 * between rows, so it keeps its last value until a branch sets it again.
	 */
	private String photoid = "";
	/**
	 * Pixel size shared by every image thumbnail and image loading view, computed once in the
	 * constructor from the device width.
	 */
	private int imgWidth, imgHeight;
	ImgHolder imgholder;
	ATTHolder attholder;
	EndSupportHolder esholder;
	INFOMSGHolder infomsgholder;
	private int previousMessage;
	/**
	 * Keeps the activity and callback, loads the fonts and sizes image thumbnails. Passing true as
	 * the last super argument asks CursorAdapter to requery the cursor when its content changes.
	 */
	public ChatHistoryAdapter(Activity context, Cursor c,
			LDOperationCallback callback) {
		super(context, c, true);
		cxt = context;
		this.callback = callback;
		face = Typeface.createFromAsset(context.getAssets(),
				"roboto_regular.ttf");
		faceitalic = Typeface.createFromAsset(context.getAssets(),
				"roboto_italic.ttf");
		facebold = Typeface.createFromAsset(context.getAssets(), "roboto_bold.ttf");
		facemedium = Typeface.createFromAsset(context.getAssets(),
				"roboto_medium.ttf");
		// Worked example: at density 3.0 on a 1080-pixel-wide screen, 50dp is 150 px and 49dp is
		// 147 px. That leaves 783 px, so imgWidth is 783 and imgHeight is 783 * 90 / 100 = 704
		// after integer division.
		int maxwd = dpToPx(50);
		int maxwd2 = dpToPx(49);
		int input = DeviceConfig.getDeviceWidth() - maxwd - maxwd2;
		// Multiplying by 100 and dividing by 100 returns the same width for normal screen sizes.
		// The height is then 90 percent of that width, truncated to a whole pixel.
		int val = input * 100;
		imgWidth = val / 100;
		int heightval = imgWidth * 90;
		imgHeight = heightval / 100;
		previousMessage = 0;
	}

	/**
	 * CursorAdapter calls this with the cursor already moved to the row for this view. The same
	 * cursor is what getCursor() returns to the helpers, which is why they can look at
	 * neighbouring rows. Steps: find the type, work out whether a date header is needed, then fill
	 * the holder for that type.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// getItemViewType calls getItem, which moves the cursor to the same position it is already
		// on, so this only reads TYPE. Any failure there gives type 0, and the row is then bound
		// as a question.
		int type = getItemViewType(cursor.getPosition());
		Long timeLong;
		Long pretimeLong;
		// Everything below is in one try. A failure before the switch, such as a missing STATUS or
		// DOM column, skips binding and leaves the recycled view showing its old content.
		try {
			int status = cursor.getInt(cursor.getColumnIndex("STATUS"));
			// DOM is read as milliseconds, since getDate and getTime pass it straight to
			// java.util.Date.
			timeLong = cursor.getLong(cursor.getColumnIndex("DOM"));
			pretimeLong = timeLong;
			try {
				// Stepping back and forth is allowed here because STATUS and DOM for this row have
				// already been read. moveToNext restores the position before the switch reads any
				// more columns.
				cursor.moveToPrevious();
				pretimeLong = timeLong;
				// The previous DOM is read whenever the step back lands on a row. On the first row
				// it lands before the start, the previous time equals this row's time, the two
				// date strings match, and the date header stays hidden.
				if (cursor.getPosition() >= 0) {
					pretimeLong = cursor.getLong(cursor.getColumnIndex("DOM"));
				}
				cursor.moveToNext();
			} catch (Exception e) {
				cursor.moveToNext();
			}
			// Formatted date strings are compared, not raw times. Two rows on the same calendar
			// day get equal strings, as do two rows from today (both map to the localized today
			// word), so only the first row of each day shows a header.
			String currentDateString = getDate(timeLong);
			String previousDateString = getDate(pretimeLong);
			// The case labels are literal TYPE values, while newView chooses layouts by MSGTYPE
			// ordinals. Both must describe the same numbering, or a row's holder would search a
			// layout that lacks its views.
			switch (type) {
			case 0: // QUESTION
				// Holder lookup works the same way in every case: a fresh view has no tag, so its
				// children are found once by resource name and cached. A recycled view of the same
				// type returns its holder directly.
				try {
					qholder = (QuesHolder) view.getTag();
					if (qholder == null) {
						qholder = new QuesHolder();
						qholder.ld_listgroup = (LinearLayout) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldlistgroup"));
						qholder.ld_chathandler = (RelativeLayout) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ld_msglayout"));
						
						qholder.ld_attnameview = (TextView) qholder.ld_listgroup
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldattname"));
						qholder.ld_agentname = (TextView) qholder.ld_chathandler
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ld_msgagentname"));
						qholder.ld_atphoto = (ImageView) qholder.ld_chathandler
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ld_msgatphoto"));
						qholder.ld_chatmsghandler = (LinearLayout) qholder.ld_chathandler
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ld_msgchatlayout"));
						qholder.ld_msgtext = (TextView) qholder.ld_chatmsghandler
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgmessagetext"));

						// Typefaces are set only when the holder is created; recycled views keep
						// them, so they need no resetting on later binds.
						qholder.ld_msgtext.setTypeface(face);
						qholder.ld_msgtime = (TextView) qholder.ld_chatmsghandler
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ld_msgtime"));
						qholder.ld_msgtime.setTypeface(face);
						qholder.ldmsgday = (TextView) qholder.ld_chathandler
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgday"));
						qholder.ldmsgday.setTypeface(face);
						qholder.ld_agentname.setTypeface(facemedium);
						qholder.ldmsgdate = (TextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgdate"));
						view.setTag(qholder);
					}else{
						qholder=  (QuesHolder) view.getTag();
					}
					ResourceUtil.fetchPrimaryColor(cxt);
					qholder.ld_agentname.setTextColor(getVisitorNameColor());
					// The ld_listgroup section of this layout is hidden for every question row.
					qholder.ld_listgroup.setVisibility(view.GONE);
					message = cursor.getString(cursor
							.getColumnIndex("MESSAGE"));
					// Date header: the date is shown only when this row's date string differs from
					// the previous row's, which includes the first row of each day.
					if (!currentDateString.equalsIgnoreCase(previousDateString)) {
						qholder.ldmsgdate.setVisibility(view.VISIBLE);
						qholder.ldmsgdate.setText(currentDateString);
					} else {
						qholder.ldmsgdate.setVisibility(view.GONE);
					}
					// A blank or whitespace-only question hides the whole bubble container, so no
					// layout or avatar work is done for it.
					if (message.trim().length() > 0) {
						qholder.ld_chathandler.setVisibility(View.VISIBLE);
						// prepareHeadMsgLayout sets the margins, text and colors. The code after
						// it then sets the avatar again, overriding the avatar visibility the
						// helper chose.
						prepareHeadMsgLayout(context,qholder, message, timeLong);
						// Offline questions only show their time. The avatar stays as
						// prepareHeadMsgLayout left it.
						if(status == ZohoLDContract.MSGSTATUS.OFFLINE.value()){
							qholder.ld_msgtime.setText(getTime(timeLong));
							qholder.ld_msgtime.setVisibility(view.VISIBLE);
						}
						else{
						if (ZohoLiveChat.Chat.getVisitorImage() != null){
							// When the previous row was also the visitor's (1), the name is hidden
							// and the avatar is made INVISIBLE rather than GONE. INVISIBLE still
							// reserves its width, so a bubble placed LEFT_OF it keeps the same
							// position through the run.
							if (getPreviousMessageSender() == 1) {
								qholder.ld_agentname.setVisibility(View.GONE);
								qholder.ld_atphoto.setVisibility(View.INVISIBLE);
							} else {
								qholder.ld_atphoto.setVisibility(View.VISIBLE);
								// The visitor image is cropped to a round 42dp shape and decoded
								// again on every bind; nothing here caches the resulting bitmap.
								Bitmap b = ImageUtils.INSTANCE.getBitmapFromStream(ImageUtils.INSTANCE
										.getRoundedShape(
												ZohoLiveChat.Chat
														.getVisitorImage(),
												dpToPx(42),
												dpToPx(42)));
								qholder.ld_atphoto.setImageBitmap(b);
							}
						} else {
							// With no visitor image the avatar is removed from layout entirely,
							// and prepareHeadMsgLayout has already given the bubble a 10dp right
							// margin in that case.
							qholder.ld_atphoto.setVisibility(View.GONE);
						}
						}
					} else {
						// A hidden bubble still gets its tags and listeners below, but the user
						// cannot reach them while the container is GONE.
						qholder.ld_chathandler.setVisibility(View.GONE);
					}
					// The row's first column is stored as the tag on both the bubble and its text.
					// Each listener passes its own view's tag, so an event names the right row
					// even after the holder field has moved on to another row.
					qholder.ld_chatmsghandler.setTag(cursor.getString(0));
					qholder.ld_msgtext.setTag(cursor.getString(0));
					// The long-press listener returns false, so the press is reported as not
					// consumed. Both a tap and a long press send onContextMenu with the same tag.
					qholder.ld_chatmsghandler
							.setOnLongClickListener(new OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									try {
										callback.doCallbackOnData(
												"onContextMenu", v.getTag());
									} catch (Exception e) {
										e.printStackTrace();
									}
									return false;
								}
							});

					qholder.ld_chatmsghandler
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									try {
										callback.doCallbackOnData(
												"onContextMenu", v.getTag());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});

					qholder.ld_msgtext
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									try {
										callback.doCallbackOnData(
												"onContextMenu", v.getTag());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
			// Timer rows need only a single italic label. TimerHandler.updateView refreshes it
			// from the activity each time the row is bound.
			case 1: // STARTTIMER

				try {
					tholder = (TimerHolder) view.getTag();
					if (tholder == null) {
						tholder = new TimerHolder();
						tholder.ld_mytimer = (TextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"timerclock"));
						tholder.ld_mytimer.setTypeface(faceitalic);
						view.setTag(tholder);
					}else {
						tholder = (TimerHolder)view.getTag();
					}
					// Exceptions from the timer update are printed and the rest of the row type is
					// skipped, so the label keeps its previous text.
					TimerHandler.updateView(cxt, tholder.ld_mytimer);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;

			// Image rows keep one Hashtable in MESSAGE. Delivered rows carry file details under
			// msg and choose their look from sender and downprogress. Rows with a status up to
			// SENT, or FAILURE, are drawn as the visitor's own upload, described by filename,
			// fileurl and dimen.
			case 3: // IMAGE
				int pkid1;
				try {
					// The holder is found by the same tag pattern as the other cases, and it also
					// caches the loading view that replaces the thumbnail in progress states.
					imgholder = (ImgHolder) view.getTag();
					if (imgholder == null) {
						imgholder = new ImgHolder();
						imgholder.ld_msgimgtextview = (ChatTextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgimgtextview"));
						imgholder.ld_imgagentname = (TextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgimgagentname"));
						imgholder.ld_imgatphoto = (ImageView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgimageatphoto"));
						imgholder.ld_imgscreenshot = (ImageView) imgholder.ld_msgimgtextview
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgimage"));
						imgholder.ldloadingview = (LDLoadingView) imgholder.ld_msgimgtextview
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldloadingview"));
						imgholder.ld_msgtime = (TextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgtime"));
						imgholder.ld_imgagentname.setTypeface(facemedium);

						imgholder.ld_msgtime.setTypeface(face);

						imgholder.ldmsgdate = (TextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgdate"));
						view.setTag(imgholder);
					}else{
						imgholder=(ImgHolder)view.getTag();
					}
					if (!currentDateString
							.equalsIgnoreCase(previousDateString)) {
						imgholder.ldmsgdate.setVisibility(View.VISIBLE);
						imgholder.ldmsgdate.setText(currentDateString);
					} else {
						imgholder.ldmsgdate.setVisibility(View.GONE);
					}
					// The chat id and visitor id are final so the zoom listeners can capture them
					// and pass them to the callback on a later tap.
					final String secrettoken = cursor.getString(cursor
							.getColumnIndex("CHATID"));
					final String visiid = cursor.getString(cursor
							.getColumnIndex("VISITORID"));
					message = cursor.getString(cursor
							.getColumnIndex("MESSAGE"));
					// The row id is tagged on the screenshot view. The checks below compare this
					// tag with the id before calling the layout helpers, and the zoom listener
					// later reads the id back from this tag.
					pkid1 = cursor.getInt(0);
					imgholder.ld_imgscreenshot.setTag(String.valueOf(pkid1));

					// CENTER_CROP fills the fixed imgWidth by imgHeight box and cuts off whatever
					// part of the picture does not fit its proportions.
					imgholder.ld_imgscreenshot
							.setScaleType(ScaleType.CENTER_CROP);
					// msgData is final because the zoom listeners capture it and hand the whole
					// table to the callback.
					final Hashtable msgData = (Hashtable) HttpDataWraper
							.getObject(message);
					// A missing upprogress falls back to the row status. ChatTextView.setProgress
					// therefore receives either the upload progress or the status code.
					Integer upProgress = (Integer) msgData.get("upprogress");
					if (upProgress == null) {
						upProgress = status;
					}
					imgholder.ld_msgimgtextview.setProgress(upProgress);
					// The bubble's tag is the screenshot ImageView. The zoom listener reads it
					// back to measure the thumbnail on screen and to get the row id from the
					// thumbnail's own tag.
					imgholder.ld_msgimgtextview
							.setTag(imgholder.ld_imgscreenshot);
					imgholder.ld_msgtime.setText(getTime(timeLong));
					// Only statuses above SENT's value, other than FAILURE, enter this block, and
					// only DELIVERED does anything inside it. Statuses up to SENT, and FAILURE,
					// take the else branch further down.
					if (status > ZohoLDContract.MSGSTATUS.SENT.value() && status != ZohoLDContract.MSGSTATUS.FAILURE.value()) {
						if (status == ZohoLDContract.MSGSTATUS.DELIVERED.value()) {
							final String dname = (String) msgData.get("dname");
							
							// Delivered image data: msg holds fileId, fName, url, size and a dim
							// table of width and height strings. A missing key makes the cast or
							// parse throw, and the row stops binding at that point.
							Hashtable image = (Hashtable) msgData.get("msg");
							final String filename = (String) image
									.get("fileId");
							final String fName = (String) image.get("fName");
							final String fileurl = (String) image.get("url");
							final String fileSize = (String) image.get("size");
							Hashtable dimen = (Hashtable) image.get("dim");
							final String width = (String) dimen.get("width");
							final String height = (String) dimen.get("height");
							// Dimensions are parsed as double first, so text such as "640.0" is
							// accepted, and then truncated to int.
							int getWidth = (int) Double.parseDouble(width);
							int getHeight = (int) Double.parseDouble(height);
							ImageUtils.INSTANCE.getDimensions(getWidth, getHeight);
							String sender = (String) msgData.get("sender");

							// A sender starting with "$" is drawn as the visitor's own image; any
							// other sender is drawn as an agent. The avatar id is the text after
							// the last "_", so "a_b_42" gives "42" and a sender without "_" is
							// used whole.
							if (!sender.startsWith("$")) {
								String[] sendarray = sender.split("_");
								photoid = sendarray[sendarray.length-1];
								
								ImageUtils.INSTANCE.DisplayPhoto(dname,
										photoid,
										imgholder.ld_imgatphoto, dpToPx(42),
										dpToPx(42));
								imgholder.ld_imgagentname.setText(dname);
								imgholder.ld_msgimgtextview.setIsAgent();
								// Agent image states by downprogress: absent shows the loading
								// view and starts DisplayImage; 20 or below shows the progress and
								// disables taps; 23 shows the picture with a zoom tap; 25 shows
								// the loading view without starting a load. Any other value
								// changes nothing beyond what was set above.
								Integer downProgress = (Integer) msgData
										.get("downprogress");
								if (downProgress == null) {
									imgholder.ld_imgscreenshot
											.setVisibility(View.GONE);
									imgholder.ldloadingview
											.setVisibility(View.VISIBLE);
									if (imgholder.ld_imgscreenshot
											.getTag()
											.equals(String.valueOf(pkid1))) {
										prepareImageLayout(context,imgholder, false, timeLong);
									}
									// The agent path passes fileId as the file name to
									// DisplayImage, while the visitor path below passes fName. The
									// row id and imgWidth go along so the loader can size the
									// result and match it to this row.
									ImageUtils.INSTANCE.DisplayImage(visiid,
											secrettoken, fileurl,
											filename,
											fileSize,
											imgholder.ld_imgscreenshot,
											String.valueOf(pkid1), true,
											imgWidth);

								} else if (downProgress != null
										&& downProgress.intValue() <= 20) {
									// The progress shown is read from msgData again as an int; it
									// equals downProgress from the line above.
									int vartmp = (Integer) msgData
											.get("downprogress");
									imgholder.ld_msgimgtextview
											.setClickable(false);
									imgholder.ld_imgscreenshot
											.setVisibility(View.GONE);
									imgholder.ldloadingview
											.setVisibility(View.VISIBLE);
									imgholder.ldloadingview.setProgress(vartmp);
									// The loading view gets a fixed light raw color on the agent
									// side, and a non-clickable bubble ignores taps until a later
									// state sets a listener.
									imgholder.ldloadingview
											.setRawColor("#f1f1f1");
									if (imgholder.ld_imgscreenshot
											.getTag()
											.equals(String.valueOf(pkid1))) {
										prepareImageProgressLayout(context,imgholder, false);
									}
									ImageUtils.INSTANCE.DisplayImage(visiid,
											secrettoken, fileurl,
											filename,
											fileSize,
											imgholder.ld_imgscreenshot,
											String.valueOf(pkid1), true,
											imgWidth);
								} else if (downProgress != null
										&& downProgress.intValue() == 23) {
									// In state 23 the picture is visible and the loading view is
									// gone. DisplayImage is still called, so the loader supplies
									// the bitmap for the recycled ImageView.
									imgholder.ld_imgscreenshot
											.setVisibility(View.VISIBLE);
									imgholder.ldloadingview
											.setVisibility(View.GONE);
									imgholder.ld_msgimgtextview
											.setProgress(downProgress);
									if (imgholder.ld_imgscreenshot
											.getTag()
											.equals(String.valueOf(pkid1))) {
										prepareImageLayout(context,imgholder, false, timeLong);
									}
									ImageUtils.INSTANCE.DisplayImage(visiid,
											secrettoken, fileurl,
											filename,
											fileSize,
											imgholder.ld_imgscreenshot,
											String.valueOf(pkid1), true,
											imgWidth);
									// On a tap, the thumbnail's on-screen rectangle is measured
									// with getGlobalVisibleRect. It is sent with the message data,
									// chat id, visitor id and row id as onZoomImage, so the
									// receiver gets the thumbnail's current screen position.
									imgholder.ld_msgimgtextview
											.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {
													try {
														Rect startBounds = new Rect();
														final View thumbView = (View) v
																.getTag();
														thumbView
																.getGlobalVisibleRect(startBounds);
														callback.doCallbackOnData(
																"onZoomImage",
																msgData,
																secrettoken,
																visiid,
																thumbView
																		.getTag(),
																startBounds);
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											});
								} else if (downProgress != null
										&& downProgress.intValue() == 25) {
									// In state 25 no image load is started, so the row keeps the
									// loading view until downprogress changes and the row is bound
									// again.
									imgholder.ld_imgscreenshot
											.setVisibility(View.GONE);
									imgholder.ld_msgimgtextview
											.setIsAgent();
									imgholder.ld_msgimgtextview
											.setProgress(downProgress);
									imgholder.ldloadingview
											.setVisibility(View.VISIBLE);
									imgholder.ldloadingview
											.setProgress(downProgress);
									if (imgholder.ld_imgscreenshot
											.getTag()
											.equals(String.valueOf(pkid1))) {
										prepareImageProgressLayout(context,imgholder, false);
									}

									imgholder.ld_msgimgtextview
											.setProgress(downProgress);

								}

							} else {
								// Visitor-sent delivered images follow the same downprogress
								// states but use the visitor layouts. In the progress states they
								// also show the localized loading text.
								Integer downProgress = (Integer) msgData
										.get("downprogress");
								// With no downprogress, the visitor's image is shown at once and
								// is tappable. The agent path instead starts with the loading
								// view.
								if (downProgress == null) {
									imgholder.ld_imgscreenshot
											.setVisibility(View.VISIBLE);
									imgholder.ldloadingview
											.setVisibility(View.GONE);
									if (imgholder.ld_imgscreenshot
											.getTag()
											.equals(String.valueOf(pkid1))) {
										prepareImageLayout(context,imgholder, true, timeLong);
									}
									ImageUtils.INSTANCE.DisplayImage(visiid,
											secrettoken,
											fileurl,
											fName,
											fileSize,
											imgholder.ld_imgscreenshot,
											String.valueOf(pkid1), true,
											imgWidth);
									imgholder.ld_msgimgtextview
											.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {
													try {
														Rect startBounds = new Rect();
														final View thumbView = (View) v
																.getTag();
														thumbView
																.getGlobalVisibleRect(startBounds);
														callback.doCallbackOnData(
																"onZoomImage",
																msgData,
																secrettoken,
																visiid,
																thumbView
																		.getTag(),
																startBounds);
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											});

								} else if (downProgress != null
										&& downProgress.intValue() <= 20) {
									// States 20 and below hide the picture, show the loading view
									// with the loading text, and mirror the progress on the bubble
									// itself.
									imgholder.ld_imgscreenshot
											.setVisibility(View.GONE);
									imgholder.ldloadingview
											.setVisibility(View.VISIBLE);
									imgholder.ldloadingview
											.setText(getLoadingTextName());
									imgholder.ldloadingview
											.setProgress(downProgress);
									imgholder.ld_msgimgtextview
											.setProgress(downProgress);
									imgholder.ldloadingview
											.setRawColor("#f1f1f1");

									if (imgholder.ld_imgscreenshot
											.getTag()
											.equals(String.valueOf(pkid1))) {
										prepareImageProgressLayout(context,imgholder, true);
									}
									ImageUtils.INSTANCE.DisplayImage(visiid,
											secrettoken,
											fileurl,
											fName,
											fileSize,
											imgholder.ld_imgscreenshot,
											String.valueOf(pkid1), true,
											imgWidth);
								} else if (downProgress != null
										&& downProgress.intValue() == 23) {
									// State 23 on the visitor side is drawn like the no-progress
									// state: picture visible, zoom tap attached.
									imgholder.ld_imgscreenshot
											.setVisibility(View.VISIBLE);
									imgholder.ldloadingview
											.setVisibility(View.GONE);

									imgholder.ld_msgimgtextview
											.setProgress(downProgress);
									if (imgholder.ld_imgscreenshot
											.getTag()
											.equals(String.valueOf(pkid1))) {
										prepareImageLayout(context,imgholder, true, timeLong);
									}
									ImageUtils.INSTANCE.DisplayImage(visiid,
											secrettoken,
											fileurl,
											fName,
											fileSize,
											imgholder.ld_imgscreenshot,
											String.valueOf(pkid1), true,
											imgWidth);
									imgholder.ld_msgimgtextview
											.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {
													try {
														Rect startBounds = new Rect();
														final View thumbView = (View) v
																.getTag();
														thumbView
																.getGlobalVisibleRect(startBounds);
														callback.doCallbackOnData(
																"onZoomImage",
																msgData,
																secrettoken,
																visiid,
																thumbView
																		.getTag(),
																startBounds);
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											});
								} else if (downProgress != null
										&& downProgress.intValue() == 25) {
									// State 25 on the visitor side also marks the bubble with
									// setIsAgent and starts no load.
									imgholder.ld_imgscreenshot
											.setVisibility(View.GONE);
									imgholder.ld_msgimgtextview
											.setIsAgent();
									imgholder.ld_msgimgtextview
											.setProgress(downProgress);
									imgholder.ldloadingview
											.setVisibility(View.VISIBLE);
									imgholder.ldloadingview
											.setProgress(downProgress);

									imgholder.ldloadingview
											.setText(getLoadingTextName());
									if (imgholder.ld_imgscreenshot
											.getTag()
											.equals(String.valueOf(pkid1))) {
										prepareImageProgressLayout(context,imgholder, true);
									}
									imgholder.ld_msgimgtextview
											.setProgress(downProgress);
								}
							}

						}

					} else {

						// Local upload: dimen has the form "WIDTHxHEIGHT", and width times height
						// is passed in the size slot of DisplayImage. For "640x480" that is
						// 307200. A dimen without "x" makes dimarry[1] throw, and the row stops
						// here.
						String filepath = (String) msgData.get("filename");
						String image_url = (String) msgData.get("fileurl");
						String dimen = (String) msgData.get("dimen");
						String[] dimarry = dimen.split("x");
						int getWidth = (int) Double.parseDouble(dimarry[0]);
						int getHeight = (int) Double.parseDouble(dimarry[1]);
						int total = getWidth * getHeight;
						// These two views are hidden first, but prepareImageLayout runs next and
						// sets the visibility of both again from the previous sender and the
						// visitor image.
						imgholder.ld_imgatphoto.setVisibility(View.GONE);
						imgholder.ld_imgagentname.setVisibility(View.GONE);
						prepareImageLayout(context,imgholder, true, timeLong);
						// Clearing the bitmap first removes any picture left from the row this
						// recycled view showed before, until DisplayImage fills it.
						imgholder.ld_imgscreenshot.setImageBitmap(null);
						ImageUtils.INSTANCE.DisplayImage(visiid,
								secrettoken, image_url,
								filepath,
								String.valueOf(total),
								imgholder.ld_imgscreenshot, String.valueOf(pkid1),
								false, imgWidth);

						// A failed upload gets progress 25, the error bubble and a long press. The
						// long press reads the row id through the bubble's tag (the screenshot)
						// and that view's tag, and sends it as a string.
						if (status == ZohoLDContract.MSGSTATUS.FAILURE.value()) {
							imgholder.ld_msgimgtextview.setClickable(false);
							imgholder.ld_msgimgtextview.setProgress(25);
							NinePatchDrawable npdv = getNinePatchVisitorError();
							imgholder.ld_msgimgtextview
									.setBackgroundDrawable(npdv);
							imgholder.ld_msgimgtextview
									.setOnLongClickListener(new OnLongClickListener() {

										@Override
										public boolean onLongClick(View v) {
											try {
												callback.doCallbackOnData(
														"onContextMenu", "" + ((View) v.getTag()).getTag());
											} catch (Exception e) {
												e.printStackTrace();
											}
											return false;
										}
									});

						}
						// The re-tag and the zoom listener below apply to every image that is not
						// delivered, whether it failed or not.
						imgholder.ld_msgimgtextview
								.setTag(imgholder.ld_imgscreenshot);
						imgholder.ld_msgimgtextview
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										try {
											Rect startBounds = new Rect();
											final View thumbView = (View) v
													.getTag();
											thumbView
													.getGlobalVisibleRect(startBounds);
											callback.doCallbackOnData(
													"onZoomImage",
													msgData,
													secrettoken,
													visiid,
													thumbView.getTag(),
													startBounds);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;

			// Text rows: SHOWTIME and SHOWDAY go to prepareMsgLayout. STATUS chooses between
			// delivered messages, drawn as agent or visitor from their sender, and the visitor's
			// own pending, sent or failed messages.
			case 2: // AGENT
				final int pkid;

				try {
					msgholder = (MSGHolder) view.getTag();
                    if (msgholder == null) {
						msgholder = new MSGHolder();
						msgholder.ld_msgtextview = (ChatTextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgmessagetextview"));
						// ld_msgtextagent and ld_msgtextvisitor are found with the same id inside
						// the same parent, so both fields point to one TextView. Text, colors and
						// tags set through either one change that single view.
						msgholder.ld_msgtextagent = (TextView) msgholder.ld_msgtextview
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgmessagetext"));
						msgholder.ld_msgtextvisitor = (TextView) msgholder.ld_msgtextview
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgmessagetext"));
						msgholder.ld_atphoto = (ImageView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgatphoto"));
						msgholder.ld_msgtime = (TextView) msgholder.ld_msgtextview
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgtime"));
						msgholder.ld_msgday = (TextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgday"));
						msgholder.ld_agentname = (TextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgagentname"));
						msgholder.ld_agentname.setTypeface(facemedium);
						msgholder.ld_msgtextagent.setTypeface(face);
						msgholder.ld_msgtextvisitor.setTypeface(face);
						msgholder.ld_msgtime.setTypeface(face);
						msgholder.ldmsgdate = (TextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgdate"));
						view.setTag(msgholder);
					}else{
						msgholder = (MSGHolder)view.getTag();
					}

					if (!currentDateString
							.equalsIgnoreCase(previousDateString)) {
						msgholder.ldmsgdate.setVisibility(View.VISIBLE);
						msgholder.ldmsgdate.setText(currentDateString);
					} else {
						msgholder.ldmsgdate.setVisibility(View.GONE);
					}

					// SHOWTIME and SHOWDAY are integer flags read per row; prepareMsgLayout adds
					// the relative-day label only when SHOWDAY is 1.
					final int showtime = cursor.getInt(cursor
							.getColumnIndex("SHOWTIME"));
					final int showDay = cursor.getInt(cursor
							.getColumnIndex("SHOWDAY"));

					if (status == ZohoLDContract.MSGSTATUS.DELIVERED.value()) {
						message = cursor.getString(cursor
								.getColumnIndex("MESSAGE"));

						NinePatchDrawable npda;
						NinePatchDrawable npdv;
						// Wrapping MESSAGE in brackets lets one entry or a run of entries parse as
						// a single list. Entries are either Hashtables with sender and dname, or
						// plain strings.
						final ArrayList<Object> list = (ArrayList<Object>) HttpDataWraper
								.getObject("[" + message + "]");
						if (list != null) {
							String dname = null, sender = null;
							boolean isAgent = false;
							// The last entry decides isAgent: a "$" sender or a plain string
							// leaves it false, and any other Hashtable entry, including one
							// without a sender, sets it true. A "$" entry followed by an "x_y_7"
							// entry is drawn as an agent with photoid "7".
							for (Object entry : list) {
								if (entry instanceof Hashtable) {
									Hashtable hash = (Hashtable) entry;
									sender = (String) hash.get("sender");
									dname = (String) hash.get("dname");
									// With no sender, the bubble's progress is reset to 0 and the
									// avatar becomes the default bitmap for dname at 42dp.
									if (sender == null) {

										msgholder.ld_msgtextview.setProgress(0);
										
										final Bitmap bmpimg = ImageUtils.INSTANCE.getDefaultBitmap(dname, dpToPx(42), dpToPx(42));
										msgholder.ld_atphoto.setImageBitmap(bmpimg);
									} else if (sender.startsWith("$")) {
										// The visitor's entry sets progress from the row status,
										// and continue skips the isAgent = true that follows this
										// if/else chain.
										msgholder.ld_msgtextview
												.setProgress(status);
                                        isAgent=false;
                                        continue;
									} else {
                                        msgholder.ld_msgtextview.setProgress(0);
                                        // A sender with exactly three "_"-separated parts gives
                                        // its last part as photoid; any other shape uses the whole
                                        // sender string.
                                        String[] getPhotoVal = sender.split("_");
                                        if(getPhotoVal.length == 3) {
                                        	photoid = getPhotoVal[getPhotoVal.length-1];
										} else {
											photoid = sender;
										}
										// The "photoid" preference is written only once. While it
										// is absent, the avatar is fetched with updatePhoto, and
										// photoid and sender are stored with commit, which writes
										// synchronously. Later rows skip this block and rely on
										// DisplayPhoto below.
										SharedPreferences loginprefs = DeviceConfig.getPreferences();
										if (!loginprefs.contains("photoid")) {
											if(photoid != null)
												ImageUtils.INSTANCE.updatePhoto(dname, msgholder.ld_atphoto, photoid, dpToPx(42),
														dpToPx(42));

											if (photoid != null) {
												SharedPreferences.Editor prefsedit = loginprefs.edit();
												prefsedit.putString("photoid", photoid);
												prefsedit.putString("sender", sender);
												prefsedit.commit();
											}

										}
                                        isAgent=true;
									}
									isAgent=true;
								} else if (entry instanceof String) {
                                    isAgent=false;
								}
							}
							// The agent layout uses the agent nine-patch, marks the bubble with
							// setIsAgent, and shows dname as the name label.
							if (isAgent) {

								npda = getNinePatchAgent();

								msgholder.ld_msgtextview
										.setBackgroundDrawable(npda);
								msgholder.ld_msgtextview.setIsAgent();

								// getClubbedMessage parses the raw MESSAGE again to join all
								// entries into one text, so the bubble shows every entry of the
								// row, not only the last.
								prepareMsgLayout(context,msgholder, getClubbedMessage(message, status), timeLong, false,
										photoid, showtime, showDay);

                                // Agent text color comes from the Theme_LiveChat_Activity
                                // styleable at index 2, with black as the fallback.
                                int textColor = context
                                        .getTheme()
                                        .obtainStyledAttributes(ResourceUtil.getResourceDeclareStyleableIntArray("Theme_LiveChat_Activity"))
                                        .getColor(
                                                2,
                                                Color.BLACK);

                                msgholder.ld_msgtextagent.setTextColor(textColor);
								msgholder.ld_agentname.setText(dname);

                                ResourceUtil.fetchPrimaryColor(cxt);
								msgholder.ld_agentname
										.setTextColor(getAgentNameColor());


								// The agent avatar appears only when
								// Chat.isVisible(ChatComponent.Agent) is true. DisplayPhoto then
								// loads the picture for the current photoid at 42dp.
								if (ZohoLiveChat.Chat.isVisible(ChatComponent.Agent))
                                    {
                                        msgholder.ld_atphoto.setVisibility(View.VISIBLE);

                                        if(photoid != null)
                                            ImageUtils.INSTANCE.DisplayPhoto(dname, photoid, msgholder.ld_atphoto,
                                                dpToPx(42), dpToPx(42));
                                    }
									else
										msgholder.ld_atphoto.setVisibility(View.GONE);

								// Name and avatar appear only on the first agent row of a run,
								// that is when the previous row was the visitor's (1) or gave
								// nothing to compare (-1). Later rows in the run hide the name,
								// and INVISIBLE keeps the avatar's space so the bubbles stay
								// aligned.
								if (getPreviousMessageSender() == 1 || getPreviousMessageSender() == -1) {
									msgholder.ld_agentname
											.setVisibility(View.VISIBLE);
									if (ZohoLiveChat.Chat.isVisible(ChatComponent.Agent))
										msgholder.ld_atphoto
												.setVisibility(View.VISIBLE);
								} else {
									msgholder.ld_agentname
											.setVisibility(View.GONE);
									msgholder.ld_atphoto
											.setVisibility(View.INVISIBLE);
								}

							} else {
								// Delivered visitor rows use the visitor bubble and no photoid;
								// the visitor image is handled inside prepareMsgLayout.
								npdv = getNinePatchVisitor();
								msgholder.ld_msgtextview
										.setBackgroundDrawable(npdv);
								prepareMsgLayout(context,msgholder, getClubbedMessage(message, status), timeLong, true,
										null, showtime, showDay);

								// Visitor text color comes from the same styleable at index 3,
								// with white as the fallback.
								int textColor = context
										.getTheme()
										.obtainStyledAttributes(ResourceUtil.getResourceDeclareStyleableIntArray("Theme_LiveChat_Activity"))
										.getColor(
												3,
												Color.WHITE);

								msgholder.ld_msgtextvisitor.setTextColor(textColor);
                                ResourceUtil.fetchPrimaryColor(cxt);
								msgholder.ld_agentname.setTextColor(getVisitorNameColor());
								// Visitor name and avatar show only when the previous row was an
								// agent's (2) or -1. Consecutive visitor rows collapse under one
								// name.
								if (getPreviousMessageSender() == 2 || getPreviousMessageSender() == -1) {
									msgholder.ld_agentname
											.setVisibility(View.VISIBLE);
									if (ZohoLiveChat.Chat.getVisitorImage() != null)
										msgholder.ld_atphoto
												.setVisibility(View.VISIBLE);
								} else {
									msgholder.ld_agentname
											.setVisibility(View.GONE);
									msgholder.ld_atphoto
											.setVisibility(View.INVISIBLE);
								}
							}
						}
					}
					
					else if (status == ZohoLDContract.MSGSTATUS.NOTSENT.value()
							|| status == ZohoLDContract.MSGSTATUS.SENDING
									.value() || status == ZohoLDContract.MSGSTATUS.ONPROGRESS.value()
							|| status == ZohoLDContract.MSGSTATUS.ONSUCCESS.value() || status == ZohoLDContract.MSGSTATUS.SENT.value()) {
						// Every status before delivery is drawn as a visitor message with the
						// normal visitor bubble, so the bubble does not change between these
						// states.
						message = cursor.getString(cursor
								.getColumnIndex("MESSAGE"));
						NinePatchDrawable npdv = getNinePatchVisitor();
						msgholder.ld_msgtextview.setBackgroundDrawable(npdv);
						prepareMsgLayout(context,msgholder, getClubbedMessage(message, status), timeLong, true, null, showtime,showDay );

						int textColor = context
								.getTheme()
								.obtainStyledAttributes(ResourceUtil.getResourceDeclareStyleableIntArray("Theme_LiveChat_Activity"))
								.getColor(
										3,
										Color.WHITE);

						msgholder.ld_msgtextvisitor.setTextColor(textColor);
                        ResourceUtil.fetchPrimaryColor(cxt);
						msgholder.ld_agentname.setTextColor(getVisitorNameColor());
						if (getPreviousMessageSender() == 2 || getPreviousMessageSender() == -1) {
							msgholder.ld_agentname.setVisibility(View.VISIBLE);
							if (ZohoLiveChat.Chat.getVisitorImage() != null)
								msgholder.ld_atphoto
										.setVisibility(View.VISIBLE);
						} else {
							msgholder.ld_agentname.setVisibility(View.GONE);
							msgholder.ld_atphoto.setVisibility(View.INVISIBLE);
						}

					} else if (status == ZohoLDContract.MSGSTATUS.FAILURE.value()) {
						// Failed messages differ from pending ones only by the error bubble. The
						// text still comes from getClubbedMessage on the raw MESSAGE.
						message = cursor.getString(cursor
								.getColumnIndex("MESSAGE"));
						Hashtable getMsg=(Hashtable) HttpDataWraper.getObject(message);
						String visitorMessage=(String) getMsg.get("msg");
						NinePatchDrawable npdv = getNinePatchVisitorError();
						msgholder.ld_msgtextview.setBackgroundDrawable(npdv);
						prepareMsgLayout(context,msgholder, getClubbedMessage(message, status), timeLong, true, null, showtime, showDay);
						int textColor = context
								.getTheme()
								.obtainStyledAttributes(ResourceUtil.getResourceDeclareStyleableIntArray("Theme_LiveChat_Activity"))
								.getColor(3,
										Color.WHITE);

						msgholder.ld_msgtextvisitor.setTextColor(textColor);
                        ResourceUtil.fetchPrimaryColor(cxt);
						msgholder.ld_agentname.setTextColor(getVisitorNameColor());
						if (getPreviousMessageSender() == 2 || getPreviousMessageSender() == -1) {
							msgholder.ld_agentname.setVisibility(View.VISIBLE);
							if (ZohoLiveChat.Chat.getVisitorImage() != null)
								msgholder.ld_atphoto
										.setVisibility(View.VISIBLE);
						} else {
							msgholder.ld_agentname.setVisibility(View.GONE);
							msgholder.ld_atphoto.setVisibility(View.INVISIBLE);
						}
					}
					
					// Rows whose status matches none of the branches above reach this point with
					// the recycled view's earlier text and layout. The first column is stored as a
					// string tag on the bubble and on the shared text view, so every tap reports
					// the same id.
					pkid = cursor.getInt(0);
					msgholder.ld_msgtextview.setTag("" + pkid);
					// Each long-press handler returns false, so the press is reported as not
					// consumed. Both a long press and a tap on the bubble or text send
					// onContextMenu.
					msgholder.ld_msgtextview
							.setOnLongClickListener(new OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									try {
										callback.doCallbackOnData(
												"onContextMenu", v.getTag());
									} catch (Exception e) {
										e.printStackTrace();
									}
									return false;
								}
							});

					msgholder.ld_msgtextview
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									try {
										callback.doCallbackOnData(
												"onContextMenu", v.getTag());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
					// Tagging and listening through ld_msgtextagent and then ld_msgtextvisitor
					// both set the one shared TextView. The later assignment replaces the earlier
					// listeners with identical ones.
					msgholder.ld_msgtextagent.setTag("" + pkid);
					msgholder.ld_msgtextagent
							.setOnLongClickListener(new OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									try {
										callback.doCallbackOnData(
												"onContextMenu", v.getTag());
									} catch (Exception e) {
										e.printStackTrace();
									}
									return false;
								}
							});

					msgholder.ld_msgtextagent
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									try {
										callback.doCallbackOnData(
												"onContextMenu", v.getTag());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
					msgholder.ld_msgtextvisitor.setTag("" + pkid);
					msgholder.ld_msgtextvisitor
							.setOnLongClickListener(new OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									try {
										callback.doCallbackOnData(
												"onContextMenu", v.getTag());
									} catch (Exception e) {
										e.printStackTrace();
									}
									return false;
								}
							});

					msgholder.ld_msgtextvisitor
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									try {
										callback.doCallbackOnData(
												"onContextMenu", v.getTag());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});

				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;

			// Attachment rows: delivered files show name, size, a download icon and tap handlers
			// that open or fetch the file. Other statuses show the file details from the local or
			// agent fields, and FAILURE adds the error bubble.
			case 4: // ATTACHMENT
				try {
					attholder = (ATTHolder) view.getTag();
					if (attholder == null) {
						attholder = new ATTHolder();
						attholder.ld_msgatttextview = (ChatTextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgattachtextview"));
						attholder.ldmsgattachagentname = (TextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgattachagentname"));
						attholder.ld_attachmentname = (TextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgattachname"));
						attholder.ld_attachmentsize = (TextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgattachsize"));
						attholder.ld_attachatphoto = (ImageView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgattachatphoto"));
						attholder.ld_attachscreenshot = (ImageView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgattach"));
						attholder.ld_msgtime = (TextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgtime"));
						attholder.ld_attachmentname.setTypeface(face);
						attholder.ld_attachmentsize.setTypeface(face);
						attholder.ld_msgtime.setTypeface(face);
						attholder.ldmsgdate = (TextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgdate"));
						view.setTag(attholder);
					} else {
						attholder = (ATTHolder) view.getTag();
					}
					if (!currentDateString
							.equalsIgnoreCase(previousDateString)) {
						attholder.ldmsgdate.setVisibility(View.VISIBLE);
						attholder.ldmsgdate.setText(currentDateString);
					} else {
						attholder.ldmsgdate.setVisibility(View.GONE);
					}
					message = cursor.getString(cursor
							.getColumnIndex("MESSAGE"));
					final String secrettoken = cursor.getString(cursor
							.getColumnIndex("CHATID"));

					final String visiid = cursor.getString(cursor
							.getColumnIndex("VISITORID"));
					// The row's first column, as a string, is passed to every download request as
					// the row key.
					final String pkgid = String.valueOf(cursor.getInt(0));
					NinePatchDrawable npdv,npda;
					// msgData is final because the tap handlers capture it indirectly through the
					// file fields taken from it.
					final Hashtable msgData = (Hashtable) HttpDataWraper
							.getObject(message);
					TypedArray attrs = context
							.getTheme()
							.obtainStyledAttributes(ResourceUtil.getResourceDeclareStyleableIntArray("Theme_LiveChat_Activity"));
					attholder.ldmsgattachagentname.setTypeface(facemedium);
					// A missing upprogress falls back to the row status, as in the image case.
					Integer upProgress = (Integer) msgData.get("upprogress");
					if (upProgress == null) {
						upProgress = status;
					}
					attholder.ld_msgatttextview.setProgress(upProgress);
					// The status split mirrors the image case: only DELIVERED is handled among
					// statuses above SENT's value, and the else branch covers statuses up to SENT
					// and FAILURE.
					if (status > ZohoLDContract.MSGSTATUS.SENT.value() && status != ZohoLDContract.MSGSTATUS.FAILURE.value()) {
						if (status == ZohoLDContract.MSGSTATUS.DELIVERED.value()) {
								final String dname = (String) msgData
										.get("dname");

								// Delivered attachments keep their file details in msg; fName, url
								// and size are used below. size must be a decimal byte count,
								// because getFileSize and the tap handlers parse it with
								// Long.valueOf.
								Hashtable attachments = (Hashtable) msgData
										.get("msg");
								final String fName = (String) attachments
										.get("fName");
								final String content = (String) attachments
										.get("content");
							    final String fileurl = (String) attachments.get("url");
								final String size = (String) attachments
										.get("size");
								final Hashtable dim = (Hashtable) attachments
										.get("dim");
								String senderId = (String) msgData
										.get("sender");
								// A non-"$" sender gets the agent bubble and agent layout, plus an
								// avatar from the text after the last "_" of the sender. A "$"
								// sender gets the visitor bubble, and setIsAgent is applied to it.
								if (!senderId.startsWith("$")) {
									npda = getNinePatchAgent();
									attholder.ld_msgatttextview
											.setBackgroundDrawable(npda);

									prepareAttachmentLayout(context,attholder, false);
									String[] sendarray = senderId.split("_");
									photoid = sendarray[sendarray.length-1];
									ImageUtils.INSTANCE.DisplayPhoto(dname,
											photoid,
											attholder.ld_attachatphoto,
											dpToPx(42), dpToPx(42));
									attholder.ldmsgattachagentname
											.setText(dname);
								} else {
									npdv = getNinePatchVisitor();
									attholder.ld_msgatttextview
											.setBackgroundDrawable(npdv);

									attholder.ld_msgatttextview
											.setIsAgent();
									prepareAttachmentLayout(context,attholder, true);
								}
								attholder.ld_attachmentname.setText(fName);
								attholder.ld_msgtime.setText(getTime(timeLong));
								// Tapping the file name opens a complete cached copy or starts a
								// download.
								attholder.ld_attachmentname
										.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												try {
													// The cached file is looked up by fName with spaces
													// replaced by underscores, so "my report.pdf" is
													// searched as "my_report.pdf".
													File getDesFile = ImageUtils.INSTANCE.fileCache
															.getFile(fName
																	.replace(' ',
																			'_'));

													// The file opens only when it exists, is non-empty
													// and its length equals the size from the message.
													// Otherwise it is fetched again.
													if (getDesFile != null
															&& getDesFile
																	.exists()
															&& getDesFile
																	.length() > 0
															&& getDesFile
																	.length() == Long
																	.valueOf(size)) {
														Intent i = new Intent(
																Intent.ACTION_VIEW);
														// FileProvider turns the cache file into a content
														// URI under FILES_AUTHORITY, and the read-grant flag
														// lets the receiving app open it. The authority must
														// match a provider declared for this app, or
														// getUriForFile throws and the tap only logs.
														Uri fileuri = FileProvider
																.getUriForFile(context, ZohoLDContract.FILES_AUTHORITY, getDesFile);
														i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

														String extension = MimeTypeMap
																.getFileExtensionFromUrl(getDesFile
																		.getName());
														String mimeType = MimeTypeMap
																.getSingleton()
																.getMimeTypeFromExtension(
																		extension);
														if (mimeType == null) {
															mimeType = "*/*";
														} else {
															if (mimeType != null
																	&& mimeType
																			.startsWith("text/")) {
																mimeType = "text/*";
															}
														}
														i.setDataAndType(
																fileuri,
																mimeType);
														// startActivity runs with the adapter's context; if
														// no app handles the intent, the exception lands in
														// the catch below and is only logged.
														context.startActivity(i);

													} else {
														// A partial or stale copy (present, non-empty, wrong
														// length) is deleted before the new download. In
														// every other case the same request is made without
														// deleting anything.
														if (getDesFile
																!= null && getDesFile
																.exists()
																&& getDesFile.length() > 0 && getDesFile.length() != Long
																.valueOf(size)) {
															getDesFile.delete();
															new ImageDownloadUtils()
																	.request(
																			null,
																			visiid,
																			secrettoken,
																			fileurl,
																			fName,
																			size,
																			false,
																			false,
																			pkgid);
														} else {
															new ImageDownloadUtils()
																	.request(
																			null,
																			visiid,
																			secrettoken,
																			fileurl,
																			fName,
																			size,
																			false,
																			false,
																			pkgid);
														}

													}
												} catch (Exception exp) {
													// Any failure in the tap handler, including a size
													// that is not a number, is logged with a fixed
													// message and does nothing else.
													Log.d(DeviceConfig
															.getLogName(),
															"Exception in attview");
												}
											}
										});
								// The download icon reflects downprogress: absent or 23 shows the
								// first frame, and 20 or below cycles through six frames.
								final Integer progressVal = (Integer) msgData
										.get("downprogress");
								if (progressVal == null) {
									attholder.ld_attachscreenshot
											.setBackgroundResource(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "lddownload1"));
								} else if (progressVal != null
										&& progressVal.intValue() == 23) {
									attholder.ld_attachscreenshot
                                            .setBackgroundResource(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "lddownload1"));
								} else if (progressVal != null
										&& progressVal.intValue() <= 20) {
									// The frame is the remainder of progress divided by 6: 7 gives
									// lddownload1, 8 gives lddownload2, and 12 gives lddownload6.
									// A negative value matches no branch and leaves the previous
									// background.
									if (progressVal.intValue() % 6 == 1) {
										attholder.ld_attachscreenshot
                                                .setBackgroundResource(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "lddownload1"));
									} else if (progressVal.intValue() % 6 == 2) {
										attholder.ld_attachscreenshot
                                                .setBackgroundResource(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "lddownload2"));
									} else if (progressVal.intValue() % 6 == 3) {
										attholder.ld_attachscreenshot
                                                .setBackgroundResource(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "lddownload3"));
									} else if (progressVal.intValue() % 6 == 4) {
										attholder.ld_attachscreenshot
                                                .setBackgroundResource(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "lddownload4"));
									} else if (progressVal.intValue() % 6 == 5) {
										attholder.ld_attachscreenshot
                                                .setBackgroundResource(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "lddownload5"));
									} else if (progressVal.intValue() % 6 == 0) {
										attholder.ld_attachscreenshot
                                                .setBackgroundResource(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "lddownload6"));
									}
								}
								// getFileSize turns the byte count into a short label, such as
								// "1.5 KB" for 1536.
								attholder.ld_attachmentsize
										.setText(getFileSize(size));
								// Tapping the icon opens any non-empty cached copy without
								// checking its length against size, unlike the name tap. Its else
								// path therefore downloads only when the file is missing or empty.
								attholder.ld_attachscreenshot
										.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												try {
													File getDesFile = ImageUtils.INSTANCE.fileCache
															.getFile(fName
																	.replace(' ',
																			'_'));

													if (getDesFile != null
															&& getDesFile
																	.exists()
															&& getDesFile
																	.length() > 0) {
														Intent i = new Intent(
																Intent.ACTION_VIEW);
														Uri fileuri = FileProvider
																.getUriForFile(context, ZohoLDContract.FILES_AUTHORITY, getDesFile);
														i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
														String extension = MimeTypeMap
																.getFileExtensionFromUrl(getDesFile
																		.getName());
														String mimeType = MimeTypeMap
																.getSingleton()
																.getMimeTypeFromExtension(
																		extension);
														if (mimeType == null) {
															mimeType = "*/*";
														} else {
															if (mimeType != null
																	&& mimeType
																			.startsWith("text/")) {
																mimeType = "text/*";
															}
														}
														i.setDataAndType(
																fileuri,
																mimeType);
														context.startActivity(i);
													} else {
														if(getDesFile!=null && getDesFile.exists() && getDesFile.length() > 0 && getDesFile.length() != Long.valueOf(size) ){
															getDesFile.delete();
															new ImageDownloadUtils()
																	.request(null, visiid,
																			secrettoken,
																			fileurl, fName,
																			size, false,
																			false, pkgid);
														}else{
															new ImageDownloadUtils()
																	.request(null, visiid,
																			secrettoken,
																			fileurl, fName,
																			size, false,
																			false, pkgid);
														}

													}
												} catch (Exception e) {
													Log.d(DeviceConfig
															.getLogName(),
															"Exception in attview");
												}
											}
										});

							}					
					}
                    else {
							// Attachments that are not delivered, or have failed, reset the icon
							// to the first frame. sender then chooses between the visitor's local
							// fields (filename, url and size at the top level) and an agent's msg
							// table.
							String senderId = (String) msgData.get("sender");
							attholder.ld_attachscreenshot
									.setBackgroundResource(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),
                                            "drawable", "lddownload1"));
							
								// Visitor uploads hide the avatar and use the visitor layout.
								// Their size string must also parse as a number for getFileSize.
								if (senderId.startsWith("$")) {
									final String fileName = (String) msgData
											.get("filename");
									final String image_url = (String) msgData
											.get("url");
									final String size = (String) msgData
											.get("size");
									attholder.ld_attachatphoto
											.setVisibility(View.GONE);
									attholder.ld_attachmentname
											.setText(fileName);
									attholder.ld_attachmentsize
											.setText(getFileSize(size));
									prepareAttachmentLayout(context,attholder, true);
									attrs.getColor(3, Color.BLACK);

								} else {
									final Hashtable attachments = (Hashtable) msgData
											.get("msg");
									final String fName = (String) attachments
											.get("fName");
									final String fileSize = (String) attachments
											.get("size");
									attholder.ld_attachatphoto
											.setVisibility(View.VISIBLE);
									attholder.ld_attachmentname
											.setText(fName);
									attholder.ld_attachmentsize
											.setText(getFileSize(fileSize));
									
									// The agent avatar here uses an empty display name and 32dp,
									// smaller than the 42dp used elsewhere, and takes the id after
									// the last "_" of the sender.
									String[] sendarray = senderId.split("_");
									photoid = sendarray[sendarray.length-1];
									ImageUtils.INSTANCE.DisplayPhoto("",
											photoid,
											attholder.ld_attachatphoto,
											dpToPx(32), dpToPx(32));
									prepareAttachmentLayout(context,attholder, false);
									attrs.getColor(2, Color.BLACK);
								}
							// A failed attachment gets progress 25, the error bubble and no taps
							// on the bubble. A long press sends the row id, stored here as a
							// string tag.
							if(status == ZohoLDContract.MSGSTATUS.FAILURE.value()){
								int pkid4 = cursor.getInt(0);
								attholder.ld_msgatttextview.setProgress(25);
								NinePatchDrawable npv = getNinePatchVisitorError();
								attholder.ld_msgatttextview.setBackgroundDrawable(npv);
								attholder.ld_msgatttextview.setClickable(false);
								attholder.ld_msgatttextview.setTag(""+pkid4);
								attholder.ld_msgatttextview.setOnLongClickListener(new OnLongClickListener() {
									
									@Override
									public boolean onLongClick(View v) {
										try{
										callback.doCallbackOnData("onContextMenu", v.getTag());
										}catch(Exception e){
											e.printStackTrace();
										}
										return false;
									}
								});
							}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;

			// Chat-end rows show a close notice and, depending on rating state and component
			// visibility, a rating or feedback box that can start the onRating flow.
			case 5: // Rating Pad End Support
				try {
					esholder = (EndSupportHolder) view.getTag();
					if (esholder == null) {
						esholder = new EndSupportHolder();

						// The end-support holder is built by finding each nested layout inside its
						// parent, so the ids must exist at those nesting levels.
						esholder.ld_fscloselayout = (LinearLayout) view
								.findViewById(ResourceUtil
										.getResourceIdByName(
												ResourceUtil
														.getPackageName(),
												"id",
												"ld_fendscloselayout"));
						esholder.ld_fendsclosetext = (TextView) esholder.ld_fscloselayout
								.findViewById(ResourceUtil
										.getResourceIdByName(
												ResourceUtil
														.getPackageName(),
												"id", "ld_fendstext"));
						esholder.ldendsession = (LinearLayout) view
								.findViewById(ResourceUtil
										.getResourceIdByName(
												ResourceUtil
														.getPackageName(),
												"id", "ldendsession"));
						esholder.ldendsessiontextview = (LinearLayout) esholder.ldendsession
								.findViewById(ResourceUtil
										.getResourceIdByName(
												ResourceUtil
														.getPackageName(),
												"id",
												"ldendsessiontextview"));
						esholder.ldendsessionleft = (RelativeLayout) esholder.ldendsessiontextview
								.findViewById(ResourceUtil
										.getResourceIdByName(
												ResourceUtil
														.getPackageName(),
												"id",
												"ldendsessionleft"));
						esholder.ldendsessionright = (RelativeLayout) esholder.ldendsessiontextview
								.findViewById(ResourceUtil
										.getResourceIdByName(
												ResourceUtil
														.getPackageName(),
												"id",
												"ldendsessionright"));
						esholder.ldfeedbackuserratingparent = (RelativeLayout) esholder.ldendsessionright
								.findViewById(ResourceUtil
										.getResourceIdByName(
												ResourceUtil
														.getPackageName(),
												"id",
												"ldfeedbackuserratingparent"));
						esholder.ldfeedbackuserrating = (TextView) esholder.ldfeedbackuserratingparent
								.findViewById(ResourceUtil
										.getResourceIdByName(
												ResourceUtil
														.getPackageName(),
												"id",
												"ldfeedbackuserrating"));
						esholder.ldfeedbackuserratingstar = (ImageView) esholder.ldfeedbackuserratingparent
								.findViewById(ResourceUtil
										.getResourceIdByName(
												ResourceUtil
														.getPackageName(),
												"id",
												"ldfeedbackuserratingstar"));
						esholder.ldfeedbackuserratingbtn = (ImageView) esholder.ldendsessionright
								.findViewById(ResourceUtil
										.getResourceIdByName(
												ResourceUtil
														.getPackageName(),
												"id",
												"ldfeedbackuserratingbtn"));
						esholder.ldendsessiontexttop = (TextView) esholder.ldendsession
								.findViewById(ResourceUtil
										.getResourceIdByName(
												ResourceUtil
														.getPackageName(),
												"id",
												"ldendsessiontexttop"));
						esholder.ldendsessiontext = (TextView) esholder.ldendsessionleft
								.findViewById(ResourceUtil
										.getResourceIdByName(
												ResourceUtil
														.getPackageName(),
												"id", "ldendsessiontext"));
						esholder.ldendsessiontexttop.setTypeface(face);
						esholder.ldendsessiontext.setTypeface(face);
						esholder.ld_fendsclosetext.setTypeface(face);
						esholder.ldmsgdate = (TextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgdate"));
						
					}else{
						esholder = (EndSupportHolder)view.getTag();
					}
					if (!currentDateString
							.equalsIgnoreCase(previousDateString)) {
						esholder.ldmsgdate.setVisibility(View.VISIBLE);
						esholder.ldmsgdate.setText(currentDateString);
					} else {
						esholder.ldmsgdate.setVisibility(View.GONE);
					}
					final int contentstatus = cursor.getInt(cursor
							.getColumnIndex("STATUS"));
					// VISID decides below which close text is shown: a value formats the
					// endsession string, while null uses a fixed string.
					String ldvisid= cursor.getString(cursor.getColumnIndex("VISID"));
					String chatId= cursor.getString(cursor.getColumnIndex("CHATID"));
					// The session box always gets the "agentnext" nine-patch, without the color
					// filter that other agent bubbles receive.
					NinePatchDrawable npd = (NinePatchDrawable) cxt
							.getResources().getDrawable(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "agentnext"));
					esholder.ldendsessiontextview.setBackgroundDrawable(npd);
					// The row id is stored as an Integer tag, and the click handler unboxes it
					// with an int cast. A tag of any other type would make that cast throw inside
					// the handler.
					esholder.ldendsession
							.setTag(getCursor().getInt(0));

					TypedArray val = context
							.getTheme()
							.obtainStyledAttributes(
									ResourceUtil.getResourceDeclareStyleableIntArray("Theme_LiveChat_Activity"));
                    // The close notice uses the dark primary color, and the end-session text uses
                    // the styleable color at index 3 with black as fallback.
                    int closeTextColor = getInfoMessageColor();
                    esholder.ld_fendsclosetext
							.setTextColor(closeTextColor);

					int endSessionTextColor = val.getColor(3, Color.BLACK);
					esholder.ldendsessiontext.setTextColor(endSessionTextColor);

					// Delivered end rows parse MESSAGE as a Hashtable holding wmsid, rating,
					// ratingmsg, ques, attenderemail and clattphotoid.
					if (contentstatus == ZohoLDContract.MSGSTATUS.DELIVERED.value()) {
						esholder.ldendsession.setVisibility(View.GONE);
						final String mesch = cursor.getString(cursor
								.getColumnIndex("MESSAGE"));
						final Hashtable chathash = (Hashtable) HttpDataWraper.getObject(mesch);
						final String sendstatus = (String) chathash.get("wmsid");

						esholder.ld_fscloselayout.setVisibility(View.VISIBLE);
						// With a VISID the close text is the endsession string formatted with it.
						// Without one, a fixed string is shown and the right rating panel is
						// hidden.
						if (ldvisid != null) {
							String endsessiontext = getEndSessionName(ldvisid);
							esholder.ld_fendsclosetext
									.setText(endsessiontext);
							esholder.ld_fendsclosetext.setVisibility(view.VISIBLE);
						}else {
							Context appcxt = DeviceConfig.getContext();
							 String endsessiontext = appcxt.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_notify_endsessionnohash"));
							 esholder.ld_fendsclosetext
								.setText(endsessiontext);

								esholder.ld_fendsclosetext.setVisibility(view.VISIBLE);
								esholder.ldendsessionright.setVisibility(view.GONE);
						}
						// Margins are changed on the params object the view already holds, so no
						// setLayoutParams call is made; they apply when the view is next laid out.
						LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) esholder.ldendsessiontextview
								.getLayoutParams();
						params3.rightMargin = dpToPx(10);
						params3.bottomMargin = dpToPx(10);
						// photoid comes from wmsid after its last "_" for a non-"$" value, and
						// from clattphotoid for a "$" value. A null wmsid hides the session box.
						if (sendstatus == null) {
							esholder.ldendsession.setVisibility(View.GONE);
						} else if (sendstatus != null
								&& !sendstatus.startsWith("$")) {
							String[] sendarray = sendstatus.split("_");
							photoid = sendarray[sendarray.length-1];
						} else {
							try {
							photoid = (String) chathash.get("clattphotoid");
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						// A non-"0" rating shows the result panel: below 3 is bad, exactly 3 is
						// good, and above 3 is wow, so a rating of 4 picks "ic_wow" with the wow
						// text. Integer.valueOf on a non-integer rating throws and stops the bind.
						if (chathash.containsKey("rating") && !chathash.get("rating").equals("0")) {
							esholder.ldendsession.setVisibility(View.VISIBLE);
							esholder.ldendsessiontexttop.setVisibility(View.VISIBLE);
							esholder.ldendsessiontexttop.setText(cxt.getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_infomsg_afterrating")));
							esholder.ldendsessiontext.setVisibility(View.GONE);
							esholder.ldfeedbackuserratingparent.setVisibility(View.VISIBLE);
							esholder.ldfeedbackuserratingstar.setVisibility(View.VISIBLE);
							esholder.ldfeedbackuserrating.setVisibility(View.VISIBLE);
							esholder.ldendsessionright.setVisibility(View.VISIBLE);
							Integer rating = Integer.valueOf(chathash.get("rating").toString());
							String ratingStatus = cxt.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_ratingdialog_bad"));
							String ratingStatusGood = cxt.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_ratingdialog_good"));
							String ratingStatusWow = cxt.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_ratingdialog_wow"));
							String drawableName = "ic_bad";
							if (rating < 3) {
								drawableName = "ic_bad";
							} else if (rating == 3) {
								ratingStatus = ratingStatusGood;
								drawableName = "ic_good";
							} else {
								ratingStatus = ratingStatusWow;
								drawableName = "ic_wow";
							}
							Drawable ratingdrawable = cxt.getResources().getDrawable(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", drawableName));
							esholder.ldfeedbackuserratingstar.setImageDrawable(ratingdrawable);
							esholder.ldfeedbackuserrating.setText(ratingStatus);
							esholder.ldfeedbackuserratingbtn.setVisibility(View.GONE);

							// A non-empty ratingmsg switches the top text to the
							// feedback-completed message. A SystemMessage override, when one is
							// set, wins over the packaged string.
							if (chathash.containsKey("ratingmsg") && !chathash.get("ratingmsg").equals("")) {
								esholder.ldendsession.setVisibility(View.VISIBLE);
								esholder.ldendsessiontexttop.setVisibility(View.VISIBLE);
								esholder.ldendsessiontext.setVisibility(View.GONE);
								if(ZohoLiveChat.Chat.getMessage(SystemMessage.RATING_AND_FEEDBACK_COMPLETED)!=null)
								esholder.ldendsessiontexttop.setText(ZohoLiveChat.Chat.getMessage(SystemMessage.RATING_AND_FEEDBACK_COMPLETED));
								else
									esholder.ldendsessiontexttop.setText(cxt.getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_infomsg_afterratingfeedback")));
								
							} else {
								if(ZohoLiveChat.Chat.getMessage(SystemMessage.RATING_COMPLETED)!=null)
								esholder.ldendsessiontexttop.setText(ZohoLiveChat.Chat.getMessage(SystemMessage.RATING_COMPLETED));
								else
									esholder.ldendsessiontexttop.setText(cxt.getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_infomsg_afterrating")));
								
							}
						} else {
							// Without a rating, a non-empty ratingmsg shows only the
							// feedback-completed text with the rating parts hidden. Otherwise the
							// rating button is offered.
							if (chathash.containsKey("ratingmsg") && !chathash.get("ratingmsg").equals("")) {
								esholder.ldendsession.setVisibility(View.VISIBLE);
								esholder.ldendsessiontexttop.setVisibility(View.VISIBLE);
								esholder.ldendsessiontext.setVisibility(View.GONE);
								esholder.ldfeedbackuserratingstar.setVisibility(View.GONE);
								esholder.ldfeedbackuserratingbtn.setVisibility(View.GONE);
								esholder.ldendsessionright.setVisibility(View.GONE);
								if(ZohoLiveChat.Chat.getMessage(SystemMessage.FEEDBACK_COMPLETED)!=null)
								esholder.ldendsessiontexttop.setText(ZohoLiveChat.Chat.getMessage(SystemMessage.FEEDBACK_COMPLETED));
								else
									esholder.ldendsessiontexttop.setText(cxt.getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_infomsg_afterrating")));
							} else {
								esholder.ldfeedbackuserratingparent.setVisibility(View.GONE);
								esholder.ldfeedbackuserratingbtn.setVisibility(View.VISIBLE);
							}
						}
						// Rows with neither a rating nor a ratingmsg key show the prompt set by
						// the Feedback and Rating components, reading settings from the emprops
						// preference. When both components are hidden, only the close notice
						// remains.
						if ((!chathash.containsKey("rating") || chathash.get("rating").equals("0")) && !chathash.containsKey("ratingmsg"))
						{
							final Hashtable emdetails = (Hashtable) HttpDataWraper.getObject(DeviceConfig.getPreferences().getString("emprops", null));
							final String iconfeed = (String) emdetails.get("icfeedback");
							if (!ZohoLiveChat.Chat.isVisible(ChatComponent.Feedback) && !ZohoLiveChat.Chat.isVisible(ChatComponent.Rating)) {
								esholder.ld_fscloselayout.setVisibility(View.VISIBLE);
								esholder.ldendsession.setVisibility(View.GONE);
							}
							else {
								if (ZohoLiveChat.Chat.isVisible(ChatComponent.Feedback)) {

									esholder.ldendsession.setVisibility(View.VISIBLE);
									esholder.ldendsessiontexttop.setVisibility(View.GONE);
									esholder.ldendsessiontext.setVisibility(View.VISIBLE);
									esholder.ldfeedbackuserratingbtn
											.setVisibility(View.GONE);
									esholder.ldendsessionright.setVisibility(View.GONE);
								}
								// Rating is checked after Feedback. When both are visible, the
								// rating button and right panel end up shown.
								if (ZohoLiveChat.Chat.isVisible(ChatComponent.Rating)) {

									esholder.ldendsession.setVisibility(View.VISIBLE);
									esholder.ldendsessiontexttop.setVisibility(View.GONE);
									esholder.ldendsessiontext.setVisibility(View.VISIBLE);
									esholder.ldfeedbackuserratingbtn
											.setVisibility(View.VISIBLE);
									esholder.ldendsessionright.setVisibility(View.VISIBLE);
								}

								// The thank-you text uses the styleable color at index 2, with
								// black as fallback.
								TypedArray val11 = context
										.getTheme()
										.obtainStyledAttributes(
                                                ResourceUtil.getResourceDeclareStyleableIntArray("Theme_LiveChat_Activity"));
								int colorthanks = val11
										.getColor(
												2,
												Color.BLACK);
								esholder.ldendsessiontext
										.setTextColor(colorthanks);

								// The thank-you text is the CHAT_COMPLETED SystemMessage when set.
								// Otherwise it is the thanksmsg entry under messages in emprops,
								// and if neither exists the text stays as it was.
								if(ZohoLiveChat.Chat.getMessage(SystemMessage.CHAT_COMPLETED)!=null)
									esholder.ldendsessiontext.setText(ZohoLiveChat.Chat.getMessage(SystemMessage.CHAT_COMPLETED));
								else {
									Hashtable props = (Hashtable) HttpDataWraper.getObject(DeviceConfig.getPreferences().getString("emprops", null));

                                    if(props.containsKey("messages")) {
                                        Hashtable getMessages = (Hashtable) props.get("messages");
                                        if(getMessages!=null && getMessages.containsKey("thanksmsg")) {
                                            String thanksmsg = (String) getMessages.get("thanksmsg");
                                            if(thanksmsg!=null){
												// <br/> and <br> become newlines before
												// DynamicVariableParser fills the text, because
												// setText on a plain string would display the tags
												// literally.
												thanksmsg = thanksmsg.replace("<br/>","\n");
												thanksmsg = thanksmsg.replace("<br>","\n");
                                                esholder.ldendsessiontext.setText(DynamicVariableParser.getParsedString(thanksmsg));
                                            }
                                        }
                                    }
								}
							}
						}
						// Tapping the session box asks the callback for a rating, but only if the
						// stored message still has no rating.
						esholder.ldendsession
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										Cursor c1=null;
										try {
											// The tag set during binding is an Integer, which this
											// cast unboxes.
											int idval = (int) v.getTag();

											// The row is read from the database at tap time rather
											// than from the captured message, so a rating saved
											// after the row was bound is still seen.
											c1 = CursorUtility.INSTANCE.executeRawQuery("select CHATID,MESSAGE from ldchatmsg where _id='"+idval+"'");
											if(c1.moveToNext()){
												String chatidvalue=c1.getString(0);
												String chatval=c1.getString(1);
												// The first cursor is closed before c1 is reused for
												// the history query. The finally block closes
												// whichever cursor c1 holds last.
												if(c1!=null){
													c1.close();
												}
												// quotes are doubled so the chat id stays a single SQL literal
												c1= CursorUtility.INSTANCE.executeRawQuery("select VISITORID,VISID from ldchathistory where CHATID='"+String.valueOf(chatidvalue).replace("'", "''")+"'");

												if(c1.moveToNext()){
											String finalvisitorid = c1.getString(0);

											String visid = c1.getString(c1.getColumnIndex("VISID"));
											Hashtable chathash = (Hashtable) HttpDataWraper.getObject(chatval);
											// The rating request is sent only while the stored
											// message has neither a rating nor a ratingmsg, so a
											// tap after rating does nothing.
											if ((!chathash.containsKey("rating") || chathash.get("rating").equals(
													"0")) && !chathash.containsKey("ratingmsg")) {
												
												final String sendstatus = (String) chathash.get("wmsid");
												final String ques = (String) chathash.get("ques");
												final String attenderemail = (String) chathash.get("attenderemail");
												 Hashtable needFeedback = new Hashtable();

												try {
													
														// Only non-null values go into needFeedback, because
														// Hashtable rejects null values with a
														// NullPointerException.
														if(visid!=null) needFeedback.put("visitid",visid);
														if(chatidvalue!=null) needFeedback.put("chid",chatidvalue);
														if(finalvisitorid!=null) needFeedback.put("finalvisitorid",finalvisitorid);
														if(ques!=null) needFeedback.put("ques",ques);
														if(attenderemail!=null) needFeedback.put("attenderemail",attenderemail);
													
													
												}  catch (Exception e) {
													
												}
												
												// onRating receives visitid, chid, finalvisitorid,
												// ques and attenderemail, each only when present.
												callback.doCallbackOnData("onRating",
														needFeedback);
	
	
												}
										}
											}
										}
										catch (Exception e) {
											e.printStackTrace();
										}finally{
											try{
												c1.close();
											}catch(Exception e){
												e.printStackTrace();
											}
										}
									}
								});

					} else if (contentstatus == ZohoLDContract.MSGSTATUS.NOTSENT.value()) {
						// A NOTSENT end row shows the close notice without the rating box. With a
						// VISID it uses the formatted endsession text.
						final String mesch = cursor.getString(cursor
								.getColumnIndex("MESSAGE"));
						try {
						Hashtable chathash = (Hashtable) HttpDataWraper
								.getObject(mesch);
						String getAgentName = (String) chathash.get("attname");
						Context appcxt = DeviceConfig.getContext();
						String departmentname = appcxt.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_infomsg_by"));
						
						if (getAgentName != null) {
							 departmentname = departmentname+" "+getAgentName;
						}
						}catch(Exception e){
							e.printStackTrace();
						}
						if (ldvisid != null) {
							String endsessiontext = getEndSessionName(ldvisid);
							esholder.ld_fendsclosetext
									.setText(endsessiontext);

							
							esholder.ld_fendsclosetext.setVisibility(view.VISIBLE);
							esholder.ld_fscloselayout.setVisibility(view.VISIBLE);
							esholder.ldendsession.setVisibility(view.GONE);
						} else {
							// Without a VISID, each attname case sets the same endsessionnohash
							// string and hides the right panel.
							Hashtable chathash = (Hashtable) HttpDataWraper.getObject(mesch);
							String getAgentName = (String) chathash.get("attname");
							esholder.ld_fscloselayout.setVisibility(View.VISIBLE);
							esholder.ldendsession.setVisibility(View.GONE);
							if (getAgentName != null && !getAgentName.equals("attname")) {
								Context appcxt = DeviceConfig.getContext();
								 String departmentname = appcxt.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_notify_endsessionnohash"));
								 esholder.ld_fendsclosetext
												.setText(departmentname);

								
								esholder.ldendsessionright.setVisibility(view.GONE);
							} else if (getAgentName == null){
								Context appcxt = DeviceConfig.getContext();
								 String endsessiontext = appcxt.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_notify_endsessionnohash"));
								 esholder.ld_fendsclosetext
										.setText(endsessiontext);

								esholder.ldendsessionright.setVisibility(view.GONE);
							} else {
								String endsessiontext = DeviceConfig.getContext().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_notify_endsessionnohash"));
								esholder.ld_fendsclosetext
										.setText(endsessiontext);

								esholder.ldendsessionright.setVisibility(View.GONE);
							}
						}
						esholder.ld_fendsclosetext.setVisibility(View.VISIBLE);
					} else if (contentstatus == ZohoLDContract.MSGSTATUS.OFFLINE.value()) {
						// Offline end rows show only the close notice, whatever text it already
						// holds.
						esholder.ld_fscloselayout.setVisibility(View.VISIBLE);
						esholder.ldendsession.setVisibility(View.GONE);
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;

			case 6: // INFOMSG
				// Info rows show one line of text in the dark primary color, chosen from the
				// chatstatus or module field of MESSAGE.
				try {
					infomsgholder = (INFOMSGHolder) view.getTag();
					if (infomsgholder == null) {
						infomsgholder = new INFOMSGHolder();
						infomsgholder.ld_ftransfertext = (TextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ld_ftransfertext"));
						infomsgholder.ld_ftransfertext.setTypeface(face);
						infomsgholder.ldmsgdate = (TextView) view
								.findViewById(ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "id",
										"ldmsgdate"));
						view.setTag(infomsgholder);
					}else{
						infomsgholder = (INFOMSGHolder)view.getTag();
					}
					if (!currentDateString.equalsIgnoreCase(previousDateString)) {
						infomsgholder.ldmsgdate.setVisibility(View.VISIBLE);
						infomsgholder.ldmsgdate.setText(currentDateString);
					} else {
						infomsgholder.ldmsgdate.setVisibility(View.GONE);
					}

					int textColor = getInfoMessageColor();
					infomsgholder.ld_ftransfertext.setTextColor(textColor);
                    Hashtable topHash = (Hashtable) HttpDataWraper
                            .getObject(cursor.getString(cursor
                                    .getColumnIndex("MESSAGE")));
					// A missed chat is recognised by chatstatus "Missed" or by module "missed",
					// both compared without regard to case, and both show the same missed string.
					if (topHash.containsKey("chatstatus")
							&& ((String) topHash.get("chatstatus"))
									.equalsIgnoreCase("Missed")) {
						Context appcxt = DeviceConfig.getContext();
						String msgstring = appcxt.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_infomsg_missed"));
						infomsgholder.ld_ftransfertext.setText(msgstring);

					}else if (topHash.containsKey("module") && ((String) topHash.get("module"))
							.equalsIgnoreCase("missed")){
						Context appcxt = DeviceConfig.getContext();
						String msgstring = appcxt.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_infomsg_missed"));
						infomsgholder.ld_ftransfertext.setText(msgstring);
					} else {
						// Otherwise module names the event: "acctranschat" formats the transfer
						// text with dname. A missing module throws here and is caught below.
						Hashtable msgcont = (Hashtable) topHash.get("msg");
						if ((topHash.get("module")).equals("acctranschat")) {
							String agentname = (String) topHash
									.get("dname");
							Context appcxt = DeviceConfig.getContext();
							String msgstring = appcxt.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_infomsg_transfertext"), agentname);
							
							infomsgholder.ld_ftransfertext
									.setText(msgstring);
						}else if((topHash.get("module")).equals("addsupportrep")){
							// "addsupportrep" takes the name from msg.userlist.dname. Any other
							// module leaves the text from the recycled view.
							Hashtable usermap = (Hashtable) msgcont.get("userlist");
							String agentname = (String) usermap.get("dname");
							Context appcxt = DeviceConfig.getContext();
							String msgstring = appcxt.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_infomsg_joinedtext"), agentname);
							infomsgholder.ld_ftransfertext.setText(msgstring);
						}

					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}

		} catch (Exception exception) {
			// An exception before or outside a case's own try, such as in the date lookup, is
			// printed here and leaves the view as it was.
			exception.printStackTrace();
		}
	}

	/**
	 * Looks up a message by its row id and returns it as display text. The clipboard copy by id
	 * uses it.
	 */
	public String getClubbedMessagebypkid(String pkid) {
		String value = "";
		try {
			// the id is parsed as a number so it cannot alter the query
			Cursor cursor = CursorUtility.INSTANCE.executeRawQuery("select * from ldchatmsg where _id="+Long.parseLong(pkid.trim()));
			// Only the first matching row is read. A value starting with "{" or "[" is treated as
			// serialized data and joined with getClubbedMessage; anything else is returned as
			// stored.
			while (cursor.moveToNext()) {
				value = cursor.getString(cursor.getColumnIndex("MESSAGE"));
				int status = cursor.getInt(cursor.getColumnIndex("STATUS"));
				if (value.startsWith("{") || value.startsWith("[")) {
					value = getClubbedMessage(value, status);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no matching row, or an id that fails to parse, the result is "", the initial value.
		return value;
	}

	/**
	 * Visitor name and time text use fixed #eeeeee, and agent name and time text use #8b8b8b;
	 * these colors do not follow the theme.
	 */
	public int getVisitorTimeColor() {
		return Color.parseColor("#eeeeee");
	}

	public int getAgentTimeColor() {
		return Color.parseColor("#8b8b8b");
	}

	public int getVisitorNameColor() {
		return Color.parseColor("#eeeeee");
	}

	public int getAgentNameColor() {
		return Color.parseColor("#8b8b8b");
	}

	/**
	 * Returns the dark primary color from ResourceUtil. The nine-patch getters apply it with
	 * MULTIPLY, so the bubble image's white areas take this color and darker areas stay darker.
	 */
	public int getVisitorChatBubbleColor() {
		TypedArray a = cxt.getTheme().obtainStyledAttributes(ResourceUtil.getResourceDeclareStyleableIntArray("Theme_LiveChat_Activity"));
		a.getColor(6, getLighterColor(Color.parseColor("#0d78fc")));
        return ResourceUtil.fetchPrimaryColorDark(cxt);
	}

	/**
	 * The agent bubble tint is the styleable color at index 5, with #cdcdcd as fallback.
	 */
	public int getAgentChatBubbleColor() {
		TypedArray a = cxt.getTheme().obtainStyledAttributes(ResourceUtil.getResourceDeclareStyleableIntArray("Theme_LiveChat_Activity"));
		return a.getColor(5, Color.parseColor("#cdcdcd"));
	}

	/**
	 * Each RGB channel c becomes about 0.9 * c + 25.5, truncated, and alpha is kept. For #0d78fc,
	 * 13 becomes 37, 120 becomes 133 and 252 stays 252, so each channel moves a tenth of the way
	 * toward 255.
	 */
	public int getLighterColor(int color) {
		int red = (int) ((Color.red(color) * 0.9f / 255 + 0.1f) * 255);
		int green = (int) ((Color.green(color) * 0.9f / 255 + 0.1f) * 255);
		int blue = (int) ((Color.blue(color) * 0.9f / 255 + 0.1f) * 255);
		return Color.argb(Color.alpha(color), red, green, blue);
	}

	/**
	 * Info text and the close notice share the dark primary color, the same value used for the
	 * visitor bubble tint.
	 */
	public int getInfoMessageColor() {
        return ResourceUtil.fetchPrimaryColorDark(cxt);
    }

	/**
	 * Joins all entries of a stored message into one display string with "\n" between them,
	 * cleaning markup differently by status.
	 */
	public String getClubbedMessage(String msg, int status) {
		String clubbedmsss = "";
		try {
			// The brackets let a stored value with one entry or several parse as a single list.
			msg = "[" + msg + "]";
			// Delivered: each Hashtable entry's msg has its tags stripped and five entities
			// decoded, while string entries go through Html.fromHtml. For example,
			// [{msg:"<b>Hi</b>"}, {msg:"a &amp; b"}] gives "Hi\na & b".
			if (status == ZohoLDContract.MSGSTATUS.DELIVERED.value()) {

				ArrayList<Object> list = (ArrayList<Object>) HttpDataWraper
						.getObject(msg);
				if (list != null) {
					clubbedmsss = "";
					for (Object object : list) {
						if (object instanceof Hashtable) {
							Hashtable hash = (Hashtable) object;
							if (clubbedmsss.equals("")) {
								// The tags are stripped first and &amp; is decoded last. That way
								// "&amp;lt;" ends up as the literal "&lt;" instead of being turned
								// into "<".
								clubbedmsss = hash.get("msg").toString()
										.replaceAll("<[^>]*>", "")
										.replaceAll("&lt;", "<")
										.replaceAll("&gt;", ">")
										.replaceAll("&quot;", "\"")
										.replaceAll("&apos;", "\'")
										.replaceAll("&amp;", "&");
								clubbedmsss = clubbedmsss.replace(
										System.getProperty("line.separator"),
										"\n");

							} else {
								clubbedmsss = clubbedmsss
										+ "\n"
										+ hash.get("msg").toString()
												.replaceAll("<[^>]*>", "")
												.replaceAll("&lt;", "<")
												.replaceAll("&gt;", ">")
												.replaceAll("&quot;", "\"")
												.replaceAll("&apos;", "\'")
												.replaceAll("&amp;", "&");
								clubbedmsss = clubbedmsss.replace(
										System.getProperty("line.separator"),
										"\n");
							}

						} else if (object instanceof String) {
							String value = (String) object;
							if (clubbedmsss.equals("")) {
								clubbedmsss = Html.fromHtml(value).toString();
							} else {
								clubbedmsss = clubbedmsss + "\n"
										+ Html.fromHtml(value).toString();
							}
						}
					}
				}
			} else {
				// Other statuses: the first entry is cleaned as above when it is a Hashtable and
				// taken as is when it is a string. Later string entries are appended unchanged,
				// and the line separator is not rewritten here.
				ArrayList<Object> list = (ArrayList<Object>) HttpDataWraper
						.getObject(msg);
				if (list != null) {
					clubbedmsss = "";
					Iterator iterator = list.iterator();
					while (iterator.hasNext()) {
						Object object = iterator.next();
						if (clubbedmsss.equals("")) {
							if (object instanceof Hashtable) {
								Hashtable hash = (Hashtable) object;
								if (hash != null) {
									clubbedmsss = hash.get("msg").toString()
											.replaceAll("<[^>]*>", "")
											.replaceAll("&lt;", "<")
											.replaceAll("&gt;", ">")
											.replaceAll("&quot;", "\"")
											.replaceAll("&apos;", "\'")
											.replaceAll("&amp;", "&");
								}
							} else if (object instanceof String) {
								clubbedmsss = (String) object;
							}
						} else if (object instanceof Hashtable) {
							Hashtable hash = (Hashtable) object;
							// the last entry is appended without cleanup
							String value = iterator.hasNext()
									? hash.get("msg").toString()
											.replaceAll("<[^>]*>", "")
											.replaceAll("&lt;", "<")
											.replaceAll("&gt;", ">")
											.replaceAll("&quot;", "\"")
											.replaceAll("&apos;", "\'")
											.replaceAll("&amp;", "&")
									: hash.get("msg").toString();
							clubbedmsss = clubbedmsss + "\n" + value;
						} else if (object instanceof String) {
							clubbedmsss = clubbedmsss + "\n" + (String) object;
						}
					}

				}
			}
		} catch (Exception e) {
			// A failure in the middle of the list returns the text joined so far, and a list that
			// fails to parse returns "".
			e.printStackTrace();
		}
		return clubbedmsss;
	}

	/**
	 * Maps a value of 1 to 5 to the matching rating color resource, read as a string. Any other
	 * value, including 0, maps to the empty-rating color.
	 */
	public String getColor(int progressval) {
		String colorstr = "";
		if (progressval == 1) {
			colorstr = cxt
					.getResources()
					.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_rating_progress1color"));
		} else if (progressval == 2) {
			colorstr = cxt
					.getResources()
					.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_rating_progress2color"));
		} else if (progressval == 3) {
			colorstr = cxt
					.getResources()
					.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_rating_progress3color"));
		} else if (progressval == 4) {
			colorstr = cxt
					.getResources()
					.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_rating_progress4color"));
		} else if (progressval == 5) {
			colorstr = cxt
					.getResources()
					.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_rating_progress5color"));
		} else {
			colorstr = cxt
					.getResources()
					.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_rating_emptycolor"));
		}
		return colorstr;
	}

	/**
	 * getItem moves the adapter cursor to position and returns it. Called during bindView for the
	 * current position, it leaves the cursor where it was. Any error, such as a missing TYPE
	 * column, yields 0.
	 */
	@Override
	public int getItemViewType(int position) {
		try {
			Cursor itemCursor = (Cursor) getItem(position);
			return itemCursor.getInt(itemCursor.getColumnIndex("TYPE"));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Inflates the layout for the row's type. Question rows are inflated without a parent, so the
	 * root's layout_ attributes are not applied. The others pass the parent without attaching, and
	 * a type outside these seven returns null.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		try {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int type = getItemViewType(cursor.getPosition());
			if (type == ZohoLDContract.MSGTYPE.QUESTION.ordinal()) {
				return inflater.inflate(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "layout", "transcript_container"), null);
			} else if (type == ZohoLDContract.MSGTYPE.STARTTIMER.ordinal()) {
				return inflater.inflate(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "layout", "livechat_countdowntimer"), parent, false);
			} else if (type == ZohoLDContract.MSGTYPE.INFOMSG.ordinal()) {
				return inflater.inflate(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "layout", "livechatinfomsg"), parent, false);
			} else if (type == ZohoLDContract.MSGTYPE.MESSAGE.ordinal()) {
				return inflater.inflate(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "layout", "livechat_list_item"), parent, false);
			} else if (type == ZohoLDContract.MSGTYPE.ATTIMAGE.ordinal()) {
				return inflater.inflate(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "layout", "livechat_list_image"), parent, false);
			} else if (type == ZohoLDContract.MSGTYPE.ATTOTHER.ordinal()) {
				return inflater.inflate(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "layout", "livechat_list_attach"), parent, false);
			} else if (type == ZohoLDContract.MSGTYPE.ENDCHATSUPPORT.ordinal()) {
				return inflater.inflate(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "layout", "ldendsession"), parent, false);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * View references for a question row, filled once in bindView and kept as the view's tag.
	 */
	public static class QuesHolder {
		TextView ld_msgtext;
		TextView ld_msgtime;
		TextView ld_agentname;
		ImageView ld_atphoto;
		LinearLayout ld_chatmsghandler;
		LinearLayout ld_listgroup;
		TextView ld_attnameview;
		RelativeLayout ld_chathandler;
		TextView ldmsgdate;
		TextView ldmsgday;
	}

	/**
	 * References for a text message row. bindView assigns the same TextView to ld_msgtextagent and
	 * ld_msgtextvisitor.
	 */
	public static class MSGHolder {
		TextView ld_msgtextagent;
		TextView ld_msgtime;
		ChatTextView ld_msgtextview;
		TextView ld_msgtextvisitor;
		TextView ld_agentname;
		ImageView ld_atphoto;
		TextView ldmsgdate;
		TextView ld_msgday;
	}

	/**
	 * A timer row holds only its clock label.
	 */
	public static class TimerHolder {
		TextView ld_mytimer;
	}

	/**
	 * References for an image row, including the loading view that stands in for the thumbnail in
	 * the progress states.
	 */
	public static class ImgHolder {
		ChatTextView ld_msgimgtextview;
		TextView ld_msgtime;
		TextView ld_imgagentname;
		ImageView ld_imgatphoto;
		ImageView ld_imgscreenshot;
		TextView ldmsgdate;
		LDLoadingView ldloadingview;
	}

	/**
	 * References for an attachment row: the bubble, the sender label, the file name and size, the
	 * avatar, and the download icon.
	 */
	public static class ATTHolder {
		TextView ldmsgattachagentname;
		ChatTextView ld_msgatttextview;
		TextView ld_msgtime;
		TextView ld_attachmentname;
		TextView ld_attachmentsize;
		ImageView ld_attachatphoto;
		ImageView ld_attachscreenshot;
		TextView ldmsgdate;
	}

	/**
	 * References for the chat-end row: the close notice (ld_fscloselayout) and the rating and
	 * feedback box (ldendsession) with its left text and right rating panel.
	 */
	public static class EndSupportHolder {
		LinearLayout ld_fscloselayout;
		TextView ld_fendsclosetext;
		TextView ldendsessiontext;
		TextView ldendsessiontexttop;
		LinearLayout ldendsession;
		LinearLayout ldendsessiontextview;
		RelativeLayout ldendsessionleft;
		RelativeLayout ldendsessionright;
		RelativeLayout ldfeedbackuserratingparent;
		TextView ldfeedbackuserrating;
		ImageView ldfeedbackuserratingstar;
		ImageView ldfeedbackuserratingbtn;
		TextView ldmsgdate;
	}

	/**
	 * An info row holds its one text line and the date header.
	 */
	public static class INFOMSGHolder {
		TextView ld_ftransfertext;
		TextView ldmsgdate;
	}

	/**
	 * Lays out a question row as a visitor bubble on the right. The 42dp avatar sits against the
	 * parent's right edge under the name, the bubble goes to its left, and the text is formatted
	 * with chat_msg_nonbreaking.
	 */
	public void prepareHeadMsgLayout(Context context,QuesHolder qholder,
			String message, Long timeLong) {
		try {

			// 42dp in pixels from the context's display metrics, for example 126 at density 3.0.
			// dpToPx uses the system metrics instead.
			int px = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 42, context.getResources()
							.getDisplayMetrics());

			int py = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 42, context.getResources()
							.getDisplayMetrics());

			RelativeLayout.LayoutParams params_atphoto_msg = new RelativeLayout.LayoutParams(
					px, py);

			params_atphoto_msg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params_atphoto_msg.rightMargin = dpToPx(10);
			params_atphoto_msg.leftMargin = dpToPx(5);
			params_atphoto_msg.topMargin = dpToPx(10);

			params_atphoto_msg.addRule(RelativeLayout.BELOW,
					qholder.ld_agentname.getId());
			qholder.ld_atphoto.setLayoutParams(params_atphoto_msg);

			// Avatar visibility here is only provisional, since bindView sets it again after this
			// method returns.
			if (ZohoLiveChat.Chat.getVisitorImage() != null)
				qholder.ld_atphoto.setVisibility(View.VISIBLE);
			else
				qholder.ld_atphoto.setVisibility(View.GONE);

			RelativeLayout.LayoutParams params_dch = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			// px + 25 adds 25 raw pixels to the 42dp avatar width, so that part does not scale
			// with density: 126 + 25 = 151 at density 3.0, and 84 + 25 = 109 at 2.0.
			params_dch.leftMargin = px + 25;
			params_dch.bottomMargin = dpToPx(10);
			// In both previous-sender cases the bubble is placed left of the avatar. Only a run's
			// first visitor row (previous not 1) is pulled 13dp right with a negative margin.
			if (ZohoLiveChat.Chat.getVisitorImage() != null) {
				if (getPreviousMessageSender() == 1)
					params_dch.addRule(RelativeLayout.LEFT_OF,
							qholder.ld_atphoto.getId());
				else {
					params_dch.addRule(RelativeLayout.LEFT_OF,
							qholder.ld_atphoto.getId());
					params_dch.rightMargin = dpToPx(-13);
				}
			} else
				params_dch.rightMargin = dpToPx(10);

			// The top gap is added only when the previous row was not the visitor's, so
			// consecutive visitor bubbles sit closer together.
			if (getPreviousMessageSender() != 1) {
				params_dch.topMargin = dpToPx(10);
			}

			params_dch.addRule(RelativeLayout.BELOW,
					qholder.ld_agentname.getId());

			// The name label's right margin leaves room for the avatar plus 23dp when a visitor
			// image exists, and 20dp otherwise.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param.topMargin = dpToPx(5);
			if (ZohoLiveChat.Chat.getVisitorImage() != null)
				param.rightMargin = px + dpToPx(23);
			else
				param.rightMargin = dpToPx(20);
			param.leftMargin = dpToPx(10);
			qholder.ld_agentname.setLayoutParams(param);
			qholder.ld_agentname.setVisibility(View.VISIBLE);
			qholder.ld_agentname.setText(context
					.getResources()
					.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_sender_me")));
			qholder.ld_chatmsghandler.setLayoutParams(params_dch);
			FrameLayout.LayoutParams params_agt = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			params_agt.setMargins(dpToPx(0), dpToPx(5), dpToPx(0), dpToPx(8));
			qholder.ld_msgtext.setLayoutParams(params_agt);
			qholder.ld_chatmsghandler.setGravity(Gravity.LEFT);
			// The chat_msg_nonbreaking string resource is used as a format with the message as its
			// only argument. It needs a matching placeholder, or String.format returns the format
			// without the message.
			String nonbreakSpace = String.format( LDChatConfig.appinstance.getResources()
					.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "chat_msg_nonbreaking")),message);
            SpannableString resultStr = new SpannableString(nonbreakSpace);
			qholder.ld_msgtext.setText(resultStr);
			qholder.ld_msgtext.setGravity(Gravity.LEFT
					| Gravity.CENTER_VERTICAL);
			qholder.ld_msgtext.setTextSize(15);
			qholder.ld_msgtext.setLineSpacing(1.05f, 1.05f);
			qholder.ld_msgtext
					.setTextColor(context
							.getResources()
							.getColor(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_chatvisitortextcolor")));

			NinePatchDrawable npdv = getNinePatchVisitor();

			// The styleable color at index 3 (white fallback) is set after the resource color, so
			// it is the one shown.
			TypedArray a = context.getTheme().obtainStyledAttributes(ResourceUtil.getResourceDeclareStyleableIntArray("Theme_LiveChat_Activity"));
			int visitorMessageColor = a.getColor(3, Color.WHITE);
			qholder.ld_msgtext.setTextColor(visitorMessageColor);
			qholder.ld_chatmsghandler.setBackgroundDrawable(npdv);
			qholder.ld_msgtime.setText(getTime(timeLong));
			// The day label is positioned under the bubble but hidden on question rows.
			RelativeLayout.LayoutParams params_dw = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			params_dw.addRule(RelativeLayout.ALIGN_LEFT,
					qholder.ld_chatmsghandler.getId());
			params_dw.addRule(RelativeLayout.BELOW,
					qholder.ld_chatmsghandler.getId());
			params_dw.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			qholder.ldmsgday.setLayoutParams(params_dw);
			qholder.ldmsgday.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes a fixed list of named and numeric HTML entities one after another, and skips all
	 * work when the text contains no "&". Each step runs over the whole string, so order matters:
	 * "&amp;lt;" stays "&lt;", while "&amp;quot;" becomes a quote. &nbsp; and &#160; become
	 * ordinary spaces.
	 */
	private String replaceHtmlEntities(String input) {
		if (input.contains("&")) {
			input = input.replaceAll("&nbsp;", " ");
			input = input.replaceAll("&#160;", " ");
			input = input.replaceAll("&lt;", "<");
			input = input.replaceAll("&#60;", "<");
			input = input.replaceAll("&gt;", ">");
			input = input.replaceAll("&#62;", ">");
			input = input.replaceAll("&amp;", "&");
			input = input.replaceAll("&#38;", "&");
			input = input.replaceAll("&quot;", "\"");
			input = input.replaceAll("&#34;", "\"");
			input = input.replaceAll("&apos;", "\'");
			input = input.replaceAll("&#39;", "\'");
			input = input.replaceAll("&cent;", "¢");
			input = input.replaceAll("&#162;", "¢");
			input = input.replaceAll("&pound;", "£");
			input = input.replaceAll("&#163;", "£");
			input = input.replaceAll("&yen;", "¥");
			input = input.replaceAll("&#165;", "¥");
			input = input.replaceAll("&euro;", "€");
			input = input.replaceAll("&#8364;", "€");
			input = input.replaceAll("&copy;", "©");
			input = input.replaceAll("&#169;", "©");
			input = input.replaceAll("&reg;", "®");
			input = input.replaceAll("&#174;", "®");
		}
		return input;
	}

	/**
	 * Lays out a text bubble and fills in its text. isVisitor chooses the right-side layout with
	 * the "me" label and the visitor image, or the left-side agent layout. The agent's name and
	 * avatar picture are set by the caller. A showDay of 1 adds a relative-day label under the
	 * bubble.
	 */
	public void prepareMsgLayout(Context context, MSGHolder msgholder, String message,
			Long timeLong, boolean isVisitor, String photoid,int showTime,int showDay) {
		try { 
			// Entities are decoded again after getClubbedMessage has already decoded some of them,
			// so "&amp;amp;" reaching this point ends as "&".
			message = replaceHtmlEntities(message);
			if (isVisitor) {
				msgholder.ld_msgtime.setTextColor(getVisitorTimeColor());
				int px = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 42, cxt.getResources()
								.getDisplayMetrics());

				int py = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 42, cxt.getResources()
								.getDisplayMetrics());
				RelativeLayout.LayoutParams params;
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// The visitor name label is indented on the right by the avatar width plus 23dp
				// when a visitor image exists, and by 20dp otherwise.
				param.topMargin = dpToPx(5);
				if (ZohoLiveChat.Chat.getVisitorImage() != null)
					param.rightMargin = dpToPx(23) + px;
				else
					param.rightMargin = dpToPx(20);
				param.leftMargin = dpToPx(10);
				msgholder.ld_agentname.setLayoutParams(param);
				msgholder.ld_agentname.setVisibility(View.VISIBLE);

                msgholder.ld_agentname.setText(cxt
                        .getResources()
                        .getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_sender_me")));
				msgholder.ld_msgtextview.setGravity(Gravity.LEFT);
				String nonbreakSpace = String.format( LDChatConfig.appinstance.getResources()
                        .getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "chat_msg_nonbreaking")),message);
                SpannableString resultStr = new SpannableString(nonbreakSpace);
                // SmileyParser adds its spans to the formatted text. The result is set as
                // SPANNABLE so the link spans added next can attach to it.
                Spannable spanText = SmileyParser.getInstance().addSmileySpans(
						null, resultStr, 0);
				 
				msgholder.ld_msgtextvisitor.setText(spanText, TextView.BufferType.SPANNABLE);
				// LinkMovementMethod makes link spans in the text respond to taps. The bubble's
				// own click listeners are set in bindView.
				msgholder.ld_msgtextvisitor.setMovementMethod(LinkMovementMethod
						.getInstance());
				Linkify.addLinks(msgholder.ld_msgtextvisitor,
						Linkify.PHONE_NUMBERS);
				Linkify.addLinks(msgholder.ld_msgtextvisitor,
						Linkify.EMAIL_ADDRESSES);
				Linkify.addLinks(msgholder.ld_msgtextvisitor,
						Linkify.WEB_URLS);
				msgholder.ld_msgtextvisitor.setTextSize(15);
				msgholder.ld_msgtextvisitor.setLineSpacing(1.05f, 1.05f);
				msgholder.ld_msgtextvisitor.setGravity(Gravity.START
						| Gravity.CENTER_VERTICAL);
				TypedArray a = cxt
						.getTheme()
						.obtainStyledAttributes(
                                ResourceUtil.getResourceDeclareStyleableIntArray("Theme_LiveChat_Activity"));
                // Visitor link color is the styleable color at index 8, falling back to the
                // primary color.
                int selectedlinkTextColor = a.getColor(8, ResourceUtil.fetchPrimaryColor(cxt));
				msgholder.ld_msgtextvisitor
						.setLinkTextColor(selectedlinkTextColor);

				msgholder.ld_msgtime.setVisibility(View.VISIBLE);
				msgholder.ld_msgtime.setText(getTime(timeLong));
				RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
						px, py);

				param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				param1.addRule(RelativeLayout.BELOW,
						msgholder.ld_agentname.getId());
				param1.rightMargin = dpToPx(10);
				param1.leftMargin = dpToPx(5);
				// Only the list's first row gets the extra 10dp top gap.
				if (getCursor().isFirst())
					param1.topMargin = dpToPx(10);
				msgholder.ld_atphoto.setLayoutParams(param1);
				// With a visitor image, the bubble sits left of the avatar and the rounded image
				// is decoded again. Without one, the bubble aligns to the parent's right and the
				// avatar is removed.
				if (ZohoLiveChat.Chat.getVisitorImage() != null) {
					params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.LEFT_OF,
							msgholder.ld_atphoto.getId());
					params.addRule(RelativeLayout.BELOW,
							msgholder.ld_agentname.getId());
					// The left margin is 42dp in pixels plus 25 raw pixels, which keeps the bubble
					// from reaching the left side of the row.
					px = px + 25;
					params.leftMargin = px;
					params.bottomMargin = dpToPx(10);
					if (getCursor().isFirst())
						params.topMargin = dpToPx(10);

					if (getPreviousMessageSender() != 1)
						params.rightMargin = dpToPx(-13);
					msgholder.ld_msgtextview.setLayoutParams(params);
					msgholder.ld_atphoto.setVisibility(View.VISIBLE);
					Bitmap b = ImageUtils.INSTANCE.getBitmapFromStream(ImageUtils.INSTANCE.getRoundedShape(
									ZohoLiveChat.Chat.getVisitorImage(),
									dpToPx(42), dpToPx(42)));
					msgholder.ld_atphoto.setImageBitmap(b);
				} else {
					params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.BELOW,
							msgholder.ld_agentname.getId());
					px = px + 25;
					params.leftMargin = px;
					params.bottomMargin = dpToPx(10);
					if (getCursor().isFirst())
						params.topMargin = dpToPx(10);
					// With no visitor image, a follow-on visitor bubble gets a 22dp right margin
					// and a run's first one gets 10dp.
					if (getPreviousMessageSender() == 1)
						params.rightMargin = dpToPx(22);
					else
						params.rightMargin = dpToPx(10);

					msgholder.ld_msgtextview.setLayoutParams(params);
					msgholder.ld_atphoto.setVisibility(View.GONE);
				}

				// Both text fields get the same params object, since they are the same view.
				FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				params4.setMargins(dpToPx(0), dpToPx(5), dpToPx(0), dpToPx(8));
				msgholder.ld_msgtextagent.setLayoutParams(params4);
				msgholder.ld_msgtextvisitor.setLayoutParams(params4);
				msgholder.ld_msgtextview.invalidate();
				// LDChatConfig.getDateDiff gives the relative-day text. An empty result hides the
				// label instead of showing a blank line.
				if (showDay == 1) {
					RelativeLayout.LayoutParams params_dw = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params_dw.addRule(RelativeLayout.ALIGN_LEFT,
							msgholder.ld_msgtextview.getId());
					params_dw.addRule(RelativeLayout.BELOW,
							msgholder.ld_msgtextview.getId());
					params_dw.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					msgholder.ld_msgday.setLayoutParams(params_dw);
					String pday = LDChatConfig.getDateDiff(timeLong);
					if (!pday.equals(""))
						msgholder.ld_msgday.setText(pday);
					else
						msgholder.ld_msgday.setVisibility(View.GONE);
				} else
					msgholder.ld_msgday.setVisibility(View.GONE);
			} else {

				// Agent layout: bubble right of the avatar on the left, with agent time color and
				// link color.
				msgholder.ld_msgtime.setTextColor(getAgentTimeColor());
				int px = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 42, cxt.getResources()
								.getDisplayMetrics());

				int py = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 42, cxt.getResources()
								.getDisplayMetrics());

				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				param.topMargin = dpToPx(5);
				if (ZohoLiveChat.Chat.isVisible(ChatComponent.Agent))
					param.leftMargin = dpToPx(23) + px;
				else
					param.leftMargin = dpToPx(20);
				param.leftMargin = dpToPx(10);
				param.rightMargin = dpToPx(5);
				msgholder.ld_agentname.setLayoutParams(param);
				msgholder.ld_agentname.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.RIGHT_OF,
						msgholder.ld_atphoto.getId());
				params1.addRule(RelativeLayout.BELOW,
						msgholder.ld_agentname.getId());
				// The right margin of 42dp in pixels plus 25 raw pixels keeps agent bubbles about
				// an avatar's width clear of the right edge.
				params1.rightMargin = px + 25;
				params1.bottomMargin = dpToPx(10);

				// With the agent avatar shown, a run's first agent bubble (previous not 2) is
				// pulled 13dp left toward the avatar. With the avatar hidden, a follow-on agent
				// bubble gets -33dp and a first one gets 10dp.
				if (ZohoLiveChat.Chat.isVisible(ChatComponent.Agent)) {
					if (getPreviousMessageSender() != 2)
						params1.leftMargin = dpToPx(-13);
				} else {
					if (getPreviousMessageSender() == 2)
						params1.leftMargin = dpToPx(-33); // Need to revisit
					else
						params1.leftMargin = dpToPx(10);
				}
				// -1 means there is nothing to compare above, such as the first row or an info
				// row, so the bubble gets a top gap.
				if (getPreviousMessageSender() == -1) {
					params1.topMargin = dpToPx(10);
				}

				msgholder.ld_msgtextview.setLayoutParams(params1);

				FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				params4.setMargins(dpToPx(0), dpToPx(5), dpToPx(0), dpToPx(8));
				msgholder.ld_msgtextagent.setLayoutParams(params4);
				msgholder.ld_msgtextview.setGravity(Gravity.LEFT);
				msgholder.ld_msgtextagent.setGravity(Gravity.LEFT
						| Gravity.CENTER_VERTICAL);
				String nonbreakSpace = String.format( LDChatConfig.appinstance.getResources()
						.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "chat_msg_nonbreaking")), message);
                SpannableString resultStr = new SpannableString(nonbreakSpace);
                Spannable spanText = SmileyParser.getInstance().addSmileySpans(
						null, resultStr, 0);
				msgholder.ld_msgtextagent.setText(
						spanText, TextView.BufferType.SPANNABLE);
				msgholder.ld_msgtextagent.setMovementMethod(LinkMovementMethod
						.getInstance());
				Linkify.addLinks(msgholder.ld_msgtextagent,
						Linkify.PHONE_NUMBERS);
				Linkify.addLinks(msgholder.ld_msgtextagent,
						Linkify.EMAIL_ADDRESSES);
				Linkify.addLinks(msgholder.ld_msgtextagent,
						Linkify.WEB_URLS);
				msgholder.ld_msgtextagent.setTextSize(15);
				msgholder.ld_msgtextagent.setLineSpacing(1.05f, 1.05f);
				msgholder.ld_msgtextview.invalidate();
				TypedArray a = cxt
						.getTheme()
						.obtainStyledAttributes(
                                ResourceUtil.getResourceDeclareStyleableIntArray("Theme_LiveChat_Activity"));
                // Agent link color is the styleable color at index 7, falling back to the primary
                // color.
                int selectedlinkTextColor = a.getColor(7, ResourceUtil.fetchPrimaryColor(cxt));
				msgholder.ld_msgtextagent
						.setLinkTextColor(selectedlinkTextColor);
				RelativeLayout.LayoutParams param1_atphoto = new RelativeLayout.LayoutParams(
						px, py);

				param1_atphoto.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				param1_atphoto.addRule(RelativeLayout.BELOW,
						msgholder.ld_agentname.getId());
				param1_atphoto.rightMargin = dpToPx(5);
				param1_atphoto.leftMargin = dpToPx(10);
				if (getPreviousMessageSender() == -1)
					param1_atphoto.topMargin = dpToPx(10);
				msgholder.ld_atphoto.setLayoutParams(param1_atphoto);

				msgholder.ld_msgtime.setVisibility(View.VISIBLE);
				msgholder.ld_msgtime.setText(getTime(timeLong));
				if (showDay == 1) {
					RelativeLayout.LayoutParams params_dw = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params_dw.addRule(RelativeLayout.ALIGN_LEFT,
							msgholder.ld_msgtextview.getId());
					params_dw.addRule(RelativeLayout.BELOW,
							msgholder.ld_msgtextview.getId());
					params_dw.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					// The agent day label is indented by one sixtieth of the device width, for
					// example 18 px on a 1080-pixel-wide screen.
					params_dw.leftMargin = DeviceConfig.getDeviceWidth() / 60;
					msgholder.ld_msgday.setLayoutParams(params_dw);
					String pday = LDChatConfig.getDateDiff(timeLong);
					if (!pday.equals(""))
						msgholder.ld_msgday.setText(pday);
					else
						msgholder.ld_msgday.setVisibility(View.GONE);
				} else
					msgholder.ld_msgday.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			// Any failure is logged with a fixed message, and the holder stays only partly laid
			// out.
			Log.d(DeviceConfig.getLogName(), "Exception in prepare msg layout");
		}
	}

	/**
	 * Places an image bubble and its avatar for the visitor side or the agent side, sizes the
	 * thumbnail, and sets the time text.
	 */
	private void prepareImageLayout(Context context, ImgHolder imgholder, boolean isVisitor ,
			Long timeLong) {

		try {
			int px = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 42, context.getResources()
							.getDisplayMetrics());

			int py = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 42, context.getResources()
							.getDisplayMetrics());
			if (isVisitor) {
				imgholder.ld_imgagentname
						.setTextColor(getVisitorNameColor());
				imgholder.ld_msgtime.setTextColor(getVisitorTimeColor());
				LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params3.topMargin = dpToPx(5);
				params3.leftMargin = dpToPx(10);
				params3.gravity = Gravity.LEFT;
				imgholder.ld_imgagentname.setLayoutParams(params3);
				imgholder.ld_imgagentname.setVisibility(View.VISIBLE);
				imgholder.ld_imgagentname.setText(context
						.getResources()
						.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_sender_me")));
				imgholder.ld_imgatphoto.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params1_atphoto = new RelativeLayout.LayoutParams(
						px, py);
				params1_atphoto.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params1_atphoto.addRule(RelativeLayout.BELOW,
						imgholder.ld_imgagentname.getId());
				params1_atphoto.rightMargin = dpToPx(10);
				params1_atphoto.leftMargin = dpToPx(5);
				params1_atphoto.addRule(RelativeLayout.BELOW,
						imgholder.ld_imgagentname.getId());
				if (getCursor().isFirst())
					params1_atphoto.topMargin = dpToPx(10);
				imgholder.ld_imgatphoto.setLayoutParams(params1_atphoto);
				// With a visitor image, the bubble sits left of the avatar and is pulled 13dp
				// toward it on a run's first visitor row. Without one, the bubble aligns right
				// with a 22dp or 10dp margin.
				if (ZohoLiveChat.Chat.getVisitorImage() != null) {

					RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params1.addRule(RelativeLayout.LEFT_OF,
							imgholder.ld_imgatphoto.getId());
					params1.bottomMargin = dpToPx(10);
					params1.leftMargin = dpToPx(10);
					if (getPreviousMessageSender() != 1)
						params1.rightMargin = dpToPx(-13);
					if (getCursor().isFirst())
						params1.topMargin = dpToPx(10);
					params1.addRule(RelativeLayout.BELOW,
							imgholder.ld_imgagentname.getId());
					imgholder.ld_msgimgtextview.setLayoutParams(params1);
					imgholder.ld_imgatphoto.setVisibility(View.VISIBLE);
					Bitmap b = ImageUtils.INSTANCE.getBitmapFromStream(ImageUtils.INSTANCE
									.getRoundedShape(
											ZohoLiveChat.Chat.getVisitorImage(),
											dpToPx(42), dpToPx(42)));
					imgholder.ld_imgatphoto.setImageBitmap(b);
				} else {
					RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params1.bottomMargin = dpToPx(10);
					params1.leftMargin = dpToPx(10);
					if (getPreviousMessageSender() == 1)
						params1.rightMargin = dpToPx(22);
					else
						params1.rightMargin = dpToPx(10);
					if (getCursor().isFirst())
						params1.topMargin = dpToPx(10);
					params1.addRule(RelativeLayout.BELOW,
							imgholder.ld_imgagentname.getId());
					imgholder.ld_msgimgtextview.setLayoutParams(params1);
					imgholder.ld_imgatphoto.setVisibility(View.GONE);
				}
				NinePatchDrawable npd = getNinePatchVisitor();

				imgholder.ld_msgimgtextview.setBackgroundDrawable(npd);
				imgholder.ld_msgimgtextview.setGravity(Gravity.RIGHT);
				// The thumbnail box is always imgWidth by imgHeight from the constructor, so every
				// image bubble has the same size whatever the picture's proportions.
				LinearLayout.LayoutParams params_img = new LinearLayout.LayoutParams(
						imgWidth, imgHeight);
				params_img.topMargin = dpToPx(3);
				imgholder.ld_imgscreenshot.setLayoutParams(params_img);
				// Visitor name and avatar show only on a run's first visitor row (previous 2 or
				// -1). Otherwise the avatar is INVISIBLE so the bubble stays aligned.
				if (getPreviousMessageSender() == 2 || getPreviousMessageSender() == -1) {
					imgholder.ld_imgagentname
							.setVisibility(View.VISIBLE);
					if (ZohoLiveChat.Chat.getVisitorImage() != null)
						imgholder.ld_imgatphoto
								.setVisibility(View.VISIBLE);
				} else {
					imgholder.ld_imgagentname.setVisibility(View.GONE);
					imgholder.ld_imgatphoto.setVisibility(View.INVISIBLE);
				}
			} else {
				imgholder.ld_imgagentname.setTextColor(getAgentNameColor());
				imgholder.ld_msgtime.setTextColor(getAgentTimeColor());
				LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params3.leftMargin = dpToPx(10);
				params3.topMargin = dpToPx(5);
				params3.gravity = Gravity.LEFT;
				imgholder.ld_imgagentname.setLayoutParams(params3);
				imgholder.ld_imgagentname.setVisibility(View.VISIBLE);

				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.RIGHT_OF,
						imgholder.ld_imgatphoto.getId());
				params1.addRule(RelativeLayout.BELOW,
						imgholder.ld_imgagentname.getId());
				params1.bottomMargin = dpToPx(10);
				params1.rightMargin = dpToPx(10);
				// The agent margin rule matches text bubbles: -13dp toward a shown avatar on a
				// run's first row, and -33dp or 10dp when the avatar is hidden.
				if (ZohoLiveChat.Chat.isVisible(ChatComponent.Agent)) {
					if (getPreviousMessageSender() != 2)
						params1.leftMargin = dpToPx(-13);
				} else {
					if (getPreviousMessageSender() == 2)
						params1.leftMargin = dpToPx(-33); // Need to revisit
					else
						params1.leftMargin = dpToPx(10);
				}
				if (getCursor().isFirst())
					params1.topMargin = dpToPx(10);
				imgholder.ld_msgimgtextview.setLayoutParams(params1);

				NinePatchDrawable npd = getNinePatchAgent();

				imgholder.ld_msgimgtextview.setBackgroundDrawable(npd);
				imgholder.ld_msgimgtextview.setGravity(Gravity.LEFT);
				RelativeLayout.LayoutParams params1_atphoto = new RelativeLayout.LayoutParams(
						px, py);

				params1_atphoto.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params1_atphoto.rightMargin = dpToPx(5);
				params1_atphoto.leftMargin = dpToPx(10);
				params1_atphoto.addRule(RelativeLayout.BELOW,
						imgholder.ld_imgagentname.getId());
				if (getCursor().isFirst())
					params1_atphoto.topMargin = dpToPx(10);
				imgholder.ld_imgatphoto.setLayoutParams(params1_atphoto);
				if (ZohoLiveChat.Chat.isVisible(ChatComponent.Agent))
					imgholder.ld_imgatphoto.setVisibility(View.VISIBLE);
				else
					imgholder.ld_imgatphoto.setVisibility(View.GONE);

				LinearLayout.LayoutParams params_img = new LinearLayout.LayoutParams(
						imgWidth, imgHeight);
				params_img.topMargin = dpToPx(3);
				imgholder.ld_imgscreenshot.setLayoutParams(params_img);

				// Agent name and avatar show only on a run's first agent row (previous 1 or -1).
				if (getPreviousMessageSender() == 1 || getPreviousMessageSender() == -1) {
					imgholder.ld_imgagentname
							.setVisibility(View.VISIBLE);
					if (ZohoLiveChat.Chat.isVisible(ChatComponent.Agent))
						imgholder.ld_imgatphoto
								.setVisibility(View.VISIBLE);
				} else {
					imgholder.ld_imgagentname.setVisibility(View.GONE);
					imgholder.ld_imgatphoto.setVisibility(View.INVISIBLE);
				}
			}

			// The time text is set for both sides after the layout work.
			imgholder.ld_msgtime.setText(getTime(timeLong));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same placement as prepareImageLayout, but sizes the loading view instead of the thumbnail.
	 * It has no try/catch, so an exception here reaches the image case's catch in bindView and
	 * skips the rest of that row.
	 */
	public void prepareImageProgressLayout(Context context, ImgHolder imgholder, boolean isVisitor) {
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				42, context.getResources().getDisplayMetrics());

		int py = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				42, context.getResources().getDisplayMetrics());
		if (isVisitor) {
			imgholder.ld_imgagentname.setTextColor(getVisitorNameColor());
			imgholder.ld_msgtime.setTextColor(getVisitorTimeColor());
			imgholder.ld_imgatphoto.setVisibility(View.VISIBLE);
			Bitmap b = ImageUtils.INSTANCE.getBitmapFromStream(ImageUtils.INSTANCE.getRoundedShape(ZohoLiveChat.Chat
                                    .getVisitorImage(), dpToPx(42),
                    dpToPx(42)));
			imgholder.ld_imgatphoto.setImageBitmap(b);

			LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params3.topMargin = dpToPx(5);
			params3.bottomMargin = dpToPx(3);
			params3.leftMargin = dpToPx(10);
			params3.gravity = Gravity.LEFT;
			imgholder.ld_imgagentname.setLayoutParams(params3);
			imgholder.ld_imgagentname.setVisibility(View.VISIBLE);
			imgholder.ld_imgagentname.setText(context
					.getResources()
					.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_sender_me")));
			RelativeLayout.LayoutParams params1_atphoto = new RelativeLayout.LayoutParams(
					px, py);
			params1_atphoto.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params1_atphoto.rightMargin = dpToPx(10);
			params1_atphoto.leftMargin = dpToPx(10);
			if (getCursor().isFirst())
				params1_atphoto.topMargin = dpToPx(10);
			params1_atphoto.addRule(RelativeLayout.BELOW,
					imgholder.ld_imgagentname.getId());
			imgholder.ld_imgatphoto.setLayoutParams(params1_atphoto);
			if (ZohoLiveChat.Chat.getVisitorImage() != null) {

				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.LEFT_OF,
						imgholder.ld_imgatphoto.getId());
				params1.addRule(RelativeLayout.BELOW,
						imgholder.ld_imgagentname.getId());
				params1.bottomMargin = dpToPx(10);
				px = px + 25;
				params1.leftMargin = px;
				// The progress layout pulls the visitor bubble by -18dp on a run's first row and
				// -5dp otherwise, not the -13dp used once the image is shown.
				if (getPreviousMessageSender() != 1)
					params1.rightMargin = dpToPx(-18);
				else
					params1.rightMargin = dpToPx(-5);
				if (getCursor().isFirst())
					params1.topMargin = dpToPx(10);
				params1.addRule(RelativeLayout.BELOW,
						imgholder.ld_imgagentname.getId());
				imgholder.ld_msgimgtextview.setLayoutParams(params1);
				imgholder.ld_imgatphoto.setVisibility(View.VISIBLE);
			} else {
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params1.addRule(RelativeLayout.BELOW,
						imgholder.ld_imgagentname.getId());
				params1.bottomMargin = dpToPx(10);
				if (getPreviousMessageSender() == 1)
					params1.rightMargin = dpToPx(22);
				else
					params1.rightMargin = dpToPx(10);
				if (getCursor().isFirst())
					params1.topMargin = dpToPx(10);
				// Without a visitor image, the left margin is still 42dp in pixels plus 25 raw
				// pixels, which keeps the bubble off the left side.
				params1.leftMargin = px + 25;
				params1.addRule(RelativeLayout.BELOW,
						imgholder.ld_imgagentname.getId());
				imgholder.ld_msgimgtextview.setLayoutParams(params1);
				imgholder.ld_imgatphoto.setVisibility(View.GONE);
			}
			// The loading view takes the same imgWidth by imgHeight box as the thumbnail, so the
			// bubble does not change size when the picture arrives.
			LinearLayout.LayoutParams params_img = new LinearLayout.LayoutParams(
					imgWidth, imgHeight);
			imgholder.ldloadingview.setLayoutParams(params_img);

			NinePatchDrawable npd = getNinePatchVisitor();

			imgholder.ld_msgimgtextview.setBackgroundDrawable(npd);
			imgholder.ld_msgimgtextview.setGravity(Gravity.RIGHT);

			if (getPreviousMessageSender() == 2 || getPreviousMessageSender() == -1) {
				imgholder.ld_imgagentname
						.setVisibility(View.VISIBLE);
				if (ZohoLiveChat.Chat.getVisitorImage() != null)
					imgholder.ld_imgatphoto
							.setVisibility(View.VISIBLE);
			} else {
				imgholder.ld_imgagentname.setVisibility(View.GONE);
				imgholder.ld_imgatphoto.setVisibility(View.INVISIBLE);
			}
		} else {
			imgholder.ld_imgagentname.setTextColor(getAgentNameColor());
			imgholder.ld_msgtime.setTextColor(getAgentTimeColor());
			LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params3.topMargin = dpToPx(5);
			if (ZohoLiveChat.Chat.isVisible(ChatComponent.Agent))
				params3.leftMargin = dpToPx(23) + px;
			else
				params3.leftMargin = dpToPx(20);
			params3.leftMargin = dpToPx(10);
			params3.rightMargin = dpToPx(5);

			imgholder.ld_imgagentname.setLayoutParams(params3);
			imgholder.ld_imgagentname.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.RIGHT_OF,
					imgholder.ld_imgatphoto.getId());
			params1.addRule(RelativeLayout.BELOW,
					imgholder.ld_imgagentname.getId());
			params1.bottomMargin = dpToPx(10);
			params1.rightMargin = dpToPx(10);
			// On the agent side, the progress layout pulls a run's first bubble 13dp toward a
			// shown avatar, and uses 10dp whenever the avatar is hidden.
			if (ZohoLiveChat.Chat.isVisible(ChatComponent.Agent)) {
				if (getPreviousMessageSender() != 2)
					params1.leftMargin = dpToPx(-13);
			} else
				params1.leftMargin = dpToPx(10);
			if (getCursor().isFirst())
				params1.topMargin = dpToPx(10);
			imgholder.ld_msgimgtextview.setLayoutParams(params1);

			NinePatchDrawable npd = getNinePatchAgent();
			imgholder.ld_msgimgtextview.setBackgroundDrawable(npd);
			imgholder.ld_msgimgtextview.setGravity(Gravity.LEFT);
			RelativeLayout.LayoutParams param1_atphoto = new RelativeLayout.LayoutParams(
					px, py);
			param1_atphoto.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			param1_atphoto.rightMargin = dpToPx(5);
			param1_atphoto.leftMargin = dpToPx(10);
			param1_atphoto.addRule(RelativeLayout.BELOW,
					imgholder.ld_imgagentname.getId());
			if (getCursor().isFirst())
				param1_atphoto.topMargin = dpToPx(10);
			imgholder.ld_imgatphoto.setLayoutParams(param1_atphoto);
			if (ZohoLiveChat.Chat.isVisible(ChatComponent.Agent))
				imgholder.ld_imgatphoto.setVisibility(View.VISIBLE);
			else
				imgholder.ld_imgatphoto.setVisibility(View.GONE);
			LinearLayout.LayoutParams params_img = new LinearLayout.LayoutParams(
					imgWidth, imgHeight);
			imgholder.ldloadingview.setLayoutParams(params_img);
			if (getPreviousMessageSender() == 1 || getPreviousMessageSender() == -1) {
				imgholder.ld_imgagentname
						.setVisibility(View.VISIBLE);
				if (ZohoLiveChat.Chat.isVisible(ChatComponent.Agent))
					imgholder.ld_imgatphoto
							.setVisibility(View.VISIBLE);
			} else {
				imgholder.ld_imgagentname.setVisibility(View.GONE);
				imgholder.ld_imgatphoto.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Places an attachment bubble, colors its name and size text, and positions the avatar for the
	 * visitor or agent side.
	 */
	public void prepareAttachmentLayout(Context context, ATTHolder attholder, boolean isVisitor) {
		try {
			if (isVisitor) {
				attholder.ldmsgattachagentname
						.setTextColor(getVisitorNameColor());
				attholder.ld_msgtime.setTextColor(getVisitorTimeColor());
				// Attachment names are white on visitor bubbles and black on agent bubbles, and
				// sizes use the matching time color.
				attholder.ld_attachmentname.setTextColor(Color.WHITE);

				attholder.ld_attachmentsize
						.setTextColor(getVisitorTimeColor());
				int px = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 42, context
								.getResources().getDisplayMetrics());

				int py = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 42, context
								.getResources().getDisplayMetrics());
				RelativeLayout.LayoutParams params1_atphoto = new RelativeLayout.LayoutParams(
						px, py);
				params1_atphoto
						.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params1_atphoto.rightMargin = dpToPx(10);
				params1_atphoto.leftMargin = dpToPx(5);
				params1_atphoto.addRule(RelativeLayout.BELOW,
						attholder.ldmsgattachagentname.getId());
				if (getCursor().isFirst())
					params1_atphoto.topMargin = dpToPx(10);
				attholder.ld_attachatphoto
						.setLayoutParams(params1_atphoto);

				LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				params3.topMargin = dpToPx(5);
				if (ZohoLiveChat.Chat.getVisitorImage() != null)
					params3.leftMargin = dpToPx(23) + px;
				else
					params3.leftMargin = dpToPx(20);
				params3.leftMargin = dpToPx(5);
				params3.gravity = Gravity.LEFT;
				attholder.ldmsgattachagentname
						.setLayoutParams(params3);
				attholder.ldmsgattachagentname
						.setVisibility(View.VISIBLE);
				attholder.ldmsgattachagentname
						.setGravity(Gravity.LEFT);
				attholder.ldmsgattachagentname
						.setText(context
								.getResources()
								.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_sender_me")));
				// With a visitor image, the bubble sits left of the avatar and is pulled 13dp
				// toward it on a run's first visitor row, and the rounded image is decoded again.
				if (ZohoLiveChat.Chat.getVisitorImage() != null) {
					RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params1.addRule(RelativeLayout.LEFT_OF,
							attholder.ld_attachatphoto.getId());
					params1.addRule(RelativeLayout.BELOW,
							attholder.ldmsgattachagentname.getId());
					params1.bottomMargin = dpToPx(10);
					px = px + 25;
					params1.leftMargin = px;
					if (getPreviousMessageSender() != 1)
						params1.rightMargin = dpToPx(-13);
					if (getCursor().isFirst())
						params1.topMargin = dpToPx(10);
					attholder.ld_msgatttextview
							.setLayoutParams(params1);
					attholder.ld_attachatphoto.setVisibility(View.VISIBLE);
					Bitmap b = ImageUtils.INSTANCE.getBitmapFromStream(ImageUtils.INSTANCE
									.getRoundedShape(
											ZohoLiveChat.Chat
													.getVisitorImage(),
											dpToPx(42), dpToPx(42)));
					attholder.ld_attachatphoto.setImageBitmap(b);
				} else {
					RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params1.bottomMargin = dpToPx(10);
					params1.rightMargin = dpToPx(10);
					px = px + 25;
					params1.leftMargin = px;
					params1.addRule(RelativeLayout.BELOW,
							attholder.ldmsgattachagentname.getId());
					// Without a visitor image, a follow-on visitor attachment gets a 22dp right
					// margin and a first one 10dp, replacing the 10dp set a few lines above.
					if (getPreviousMessageSender() == 1)
						params1.rightMargin = dpToPx(22);
					else
						params1.rightMargin = dpToPx(10);
					if (getCursor().isFirst())
						params1.topMargin = dpToPx(10);
					attholder.ld_msgatttextview
							.setLayoutParams(params1);
					attholder.ld_attachatphoto.setVisibility(View.GONE);

				}

				NinePatchDrawable npd = getNinePatchVisitor();

				attholder.ld_msgatttextview
						.setBackgroundDrawable(npd);
				attholder.ld_msgatttextview.setGravity(Gravity.RIGHT);
				// Visitor label and avatar show only on a run's first visitor row (previous 2 or
				// -1).
				if (getPreviousMessageSender() == 2 || getPreviousMessageSender() == -1) {
					attholder.ldmsgattachagentname
							.setVisibility(View.VISIBLE);
					if (ZohoLiveChat.Chat.getVisitorImage() != null)
						attholder.ld_attachatphoto
								.setVisibility(View.VISIBLE);
				} else {
					attholder.ldmsgattachagentname
							.setVisibility(View.GONE);
					attholder.ld_attachatphoto
							.setVisibility(View.INVISIBLE);
				}
			} else {
				attholder.ldmsgattachagentname.setTextColor(getAgentNameColor());

				attholder.ld_msgtime.setTextColor(getAgentTimeColor());
				attholder.ld_attachmentname.setTextColor(Color.BLACK);

				attholder.ld_attachmentsize.setTextColor(getAgentTimeColor());
				int px = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 42, context
								.getResources().getDisplayMetrics());

				int py = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 42, context
								.getResources().getDisplayMetrics());
				LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params3.topMargin = dpToPx(5);
				if (!ZohoLiveChat.Chat.isVisible(ChatComponent.Agent)) {
					params3.leftMargin = dpToPx(20);
				}

				params3.leftMargin = dpToPx(5);
				params3.gravity = Gravity.LEFT;

				attholder.ldmsgattachagentname
						.setLayoutParams(params3);
				attholder.ldmsgattachagentname
						.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.RIGHT_OF,
						attholder.ld_attachatphoto.getId());
				params1.addRule(RelativeLayout.BELOW,
						attholder.ldmsgattachagentname.getId());
				params1.rightMargin = dpToPx(10);
				params1.bottomMargin = dpToPx(10);
				// On the agent side with the avatar shown, the -13dp pull applies when the
				// previous row was the visitor's or this is the first row. With the avatar hidden,
				// the -33dp or 10dp rule from text bubbles applies.
				if (ZohoLiveChat.Chat.isVisible(ChatComponent.Agent)) {
					if (getPreviousMessageSender() == 1
							|| getCursor().isFirst())
						params1.leftMargin = dpToPx(-13);
				} else {

					if (getPreviousMessageSender() == 2)
						params1.leftMargin = dpToPx(-33); // Need to revisit
					else
						params1.leftMargin = dpToPx(10);
				}
				if (getCursor().isFirst())
					params1.topMargin = dpToPx(10);
				attholder.ld_msgatttextview
						.setLayoutParams(params1);

				NinePatchDrawable npd = getNinePatchAgent();
				attholder.ld_msgatttextview
						.setBackgroundDrawable(npd);
				attholder.ld_msgatttextview.setGravity(Gravity.LEFT);
				RelativeLayout.LayoutParams param1_atphoto = new RelativeLayout.LayoutParams(
						px, py);

				param1_atphoto
						.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				param1_atphoto.leftMargin = dpToPx(10);
				param1_atphoto.rightMargin = dpToPx(5);
				param1_atphoto.addRule(RelativeLayout.BELOW,
						attholder.ldmsgattachagentname.getId());
				if (getCursor().isFirst())
					param1_atphoto.topMargin = dpToPx(10);
				attholder.ld_attachatphoto
						.setLayoutParams(param1_atphoto);
				if (ZohoLiveChat.Chat.isVisible(ChatComponent.Agent))
					attholder.ld_attachatphoto
							.setVisibility(View.VISIBLE);
				else
					attholder.ld_attachatphoto
							.setVisibility(View.GONE);
				// Agent label and avatar show only on a run's first agent row (previous 1 or -1).
				if (getPreviousMessageSender() == 1 || getPreviousMessageSender() == -1) {
					attholder.ldmsgattachagentname
							.setVisibility(View.VISIBLE);
					if (ZohoLiveChat.Chat.isVisible(ChatComponent.Agent))
						attholder.ld_attachatphoto
								.setVisibility(View.VISIBLE);
				} else {
					attholder.ldmsgattachagentname
							.setVisibility(View.GONE);
					attholder.ld_attachatphoto
							.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks "visitornext" when the previous row was also the visitor's (1) and "visitor"
	 * otherwise, then applies the visitor bubble color with MULTIPLY. MULTIPLY scales each channel
	 * of the image by the tint.
	 */
	public NinePatchDrawable getNinePatchVisitor() {
		NinePatchDrawable npdv;
		if (getPreviousMessageSender() == 1)
			npdv = (NinePatchDrawable) cxt
					.getResources()
					.getDrawable(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "visitornext"));
		else
			npdv = (NinePatchDrawable) cxt.getResources().getDrawable(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "visitor"));
		npdv.setColorFilter(new PorterDuffColorFilter(getVisitorChatBubbleColor(), PorterDuff.Mode.MULTIPLY));
		return npdv;
	}

	/**
	 * Error variant of the visitor bubble: "visitor_errornext" after a visitor row and
	 * "visitor_error" otherwise, with the same tint.
	 */
	public NinePatchDrawable getNinePatchVisitorError() {
		NinePatchDrawable npdv_error;
		if (getPreviousMessageSender() == 1)
			npdv_error = (NinePatchDrawable) cxt.getResources()
					.getDrawable(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "visitor_errornext"));
		else
			npdv_error = (NinePatchDrawable) cxt.getResources().getDrawable(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "visitor_error"));
		npdv_error.setColorFilter(new PorterDuffColorFilter(getVisitorChatBubbleColor(), PorterDuff.Mode.MULTIPLY));
		return npdv_error;
	}

	/**
	 * Uses "agent" for a run's first agent bubble (previous 1 or -1) and "agentnext" when the
	 * previous row was an agent's (2), tinted with the agent bubble color.
	 */
	public NinePatchDrawable getNinePatchAgent() {
		NinePatchDrawable npda;
		if (getPreviousMessageSender() == 1 || getPreviousMessageSender() == -1)
			npda = (NinePatchDrawable) cxt
					.getResources()
					.getDrawable(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "agent"));
		else
			npda = (NinePatchDrawable) cxt
					.getResources()
					.getDrawable(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "agentnext"));

		npda.setColorFilter(new PorterDuffColorFilter(
				getAgentChatBubbleColor(), PorterDuff.Mode.MULTIPLY));
		return npda;
	}

	/**
	 * Same choice as getNinePatchAgent, but with "agent_rating" for a run's first row.
	 */
	public NinePatchDrawable getNinePatchAgentRating() {
		NinePatchDrawable npda;
		if (getPreviousMessageSender() == 1 || getPreviousMessageSender() == -1)
			npda = (NinePatchDrawable) cxt
					.getResources()
					.getDrawable(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "agent_rating"));
		else
			npda = (NinePatchDrawable) cxt
					.getResources()
					.getDrawable(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "agentnext"));

		npda.setColorFilter(new PorterDuffColorFilter(
				getAgentChatBubbleColor(), PorterDuff.Mode.MULTIPLY));
		return npda;
	}

	/**
	 * Classifies the row above the current one. It returns 1 when that row's sender starts with
	 * "$" or its MESSAGE is plain non-blank text, and 2 for any other sender. It returns -1 when
	 * there is no row above, the row's data has a module key or no sender key, or its text is
	 * blank.
	 */
	public int getPreviousMessageSender() {
		Cursor cursor = getCursor();
		String prevMessage = null;
		try {
			// moveToNext runs after the try whether or not the read fails, so the position is
			// restored. On the first row, moveToPrevious leaves the cursor before the start,
			// getString throws, and prevMessage becomes "", which gives -1.
			cursor.moveToPrevious();
			prevMessage = cursor.getString(cursor.getColumnIndex("MESSAGE"));
			cursor.getString(cursor.getColumnIndex("TYPE"));
		} catch (Exception e) {
			prevMessage = "";
		}
		cursor.moveToNext();
		// Each call repeats the cursor move and the parse, and the layout helpers call this
		// several times per row.
		Object msgvalue = HttpDataWraper.getObject(prevMessage);
		// A parsed Hashtable with a module key is an info-style row, so it starts a new run just
		// as the absence of any row above does.
		if (msgvalue instanceof Hashtable) {
			Hashtable hats = (Hashtable) msgvalue;
			if (hats.containsKey("module"))
				return -1;
			if (!hats.containsKey("sender"))
				return -1;
			String sender = (String) hats.get("sender");
			if (sender != null && sender.startsWith("$"))
				return 1;
			else
				return 2;
		} else {
			if (prevMessage.trim().length() > 0)
				return 1;
			else
				return -1;
		}
	}
	
	/**
	 * Copies a view's text to the clipboard through the legacy text ClipboardManager. Line
	 * separators become <br/> before Html.fromHtml, because HTML parsing would otherwise fold
	 * newlines into spaces; entities in the text are decoded by the same parse.
	 */
	@SuppressWarnings("deprecation")
	public void copyText(TextView msg, Context context) {
		String newlinechar = System.getProperty("line.separator");
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
		String str=msg.getText().toString();

		clipboard.setText(Html.fromHtml(str.replace(newlinechar, "<br/>")));
	}
	
	/**
	 * Same conversion, but the text is rebuilt from the stored MESSAGE through
	 * getClubbedMessagebypkid, so the clipboard gets all joined entries.
	 */
	@SuppressWarnings("deprecation")
	public void copyText(int pkId) {
		String newlinechar = System.getProperty("line.separator");
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) cxt.getSystemService(cxt.CLIPBOARD_SERVICE);
		String clipboardText=getClubbedMessagebypkid(""+pkId);
		clipboard.setText(Html.fromHtml(clipboardText.replace(newlinechar, "<br/>")));
	}

	/**
	 * This Method to Change MillisecondTime To String Date Format.
	 * 
	 * @return timeString
	 */
	public String getDate(Long timeStamp) {
		// Rows from today show the localized "today" string, and other days use the dd-MMM-yyyy
		// pattern in the default locale. A null timeStamp throws when it is unboxed for Date.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
		Date actDate = new Date(timeStamp);
		// isToday is checked against the device's current day and time zone, so the same row can
		// show different header text when bound again after midnight.
		if (DateUtils.isToday(timeStamp)) {
			return cxt.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_day_today"));
		} else {
		return sdf.format(actDate);
		}
	}

	/**
	 * Formats a time as month abbreviation, day, then 12-hour time with an AM/PM marker, in the
	 * default locale.
	 */
	public String getConnectedDate(Long timeStamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd , hh:mm aa");
		Date actDate = new Date(timeStamp);
		return sdf.format(actDate);
	}

	/**
	 * This Method to Change MillisecondTime To String Time Format
	 * 
	 * @return timeString
	 * 
	 */
	public String getTime(Long timeStamp) {
		// The English locale keeps the AM/PM marker in English whatever the device language, so
		// 13:05 formats as "01:05 PM".
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
		Date actDate = new Date(timeStamp);
		return sdf.format(actDate);
	}

    /**
     * Formats a byte count as a short size string. The text must parse as a long, or Long.valueOf
     * throws to the caller. Zero and negative sizes give "0".
     */
    private String getFileSize(String size) {
        String sizeString;
        long sizeval = Long.valueOf(size);
        if (sizeval <= 0)
            sizeString = "0";
        else {
            final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
            // The unit index is the whole number of times 1024 fits as a power. For 1536, log base
            // 1024 is about 1.06, so the unit is KB and 1536 / 1024 = 1.5 gives "1.5 KB"; 500
            // stays "500 B".
            int digitGroups = (int) (Math.log10(sizeval) / Math.log10(1024));
            DecimalFormat fileformat = new DecimalFormat("#,##0.#");
            double formatval = sizeval / Math.pow(1024, digitGroups);
            // The pattern keeps at most one decimal and groups thousands, so 1023.96 KB shows as
            // "1,024 KB".
            sizeString = fileformat.format(formatval) + " " + units[digitGroups];
        }
        return getFileSizeFormatted(sizeString);
    }

	/**
	 * Returns its input unchanged; getFileSize passes every result through it.
	 */
	public String getFileSizeFormatted(String size) {
		return size;
	}
	
	/**
	 * Seven view types, one per layout in newView. Every TYPE value stored in the cursor must be
	 * below 7, because ListView uses the type as an index into its recycled views.
	 */
	@Override
	public int getViewTypeCount() {
		return 7;
	}

	// Converts dp to px
	private static int dpToPx(float dp) {
		// Uses the system display density and truncates, so 42dp at density 2.625 gives 110 from
		// 110.25.
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return (int) (dp * metrics.density);
	}

	/**
	 * Formats the livechat_notify_endsession string with the VISID value, using the application
	 * context from DeviceConfig rather than the activity.
	 */
	public String getEndSessionName(String ldvisid){
		Context appcxt = DeviceConfig.getContext();
		return appcxt.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_notify_endsession"),ldvisid);
	}

	/**
	 * Returns the localized loading text shown in the image loading view for visitor uploads.
	 */
	public String getLoadingTextName() {
		Context appcxt = DeviceConfig.getContext();
		return appcxt.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_infomsg_loading"));
	}

	/**
	 * Formats the transfer string with an agent name. bindView builds the same text inline for
	 * acctranschat rows.
	 */
	public String getInfoMSGInviteName(String agentname){
		Context appcxt = DeviceConfig.getContext();
		return appcxt.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_infomsg_transfertext"), agentname);
	}

	/**
	 * Formats the joined string with an agent name. bindView builds the same text inline for
	 * addsupportrep rows.
	 */
	public String getInfoMSGAddRepName(String agentname){
		Context appcxt = DeviceConfig.getContext();
		return appcxt.getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_infomsg_joinedtext"), agentname);
	}
}
