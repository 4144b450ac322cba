package com.zoho.livechat.android.chatui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.comm.LiveChatAdapter;
import com.zoho.livechat.android.comm.PXRSendPredictMessage;
import com.zoho.livechat.android.comm.PXRSendUserStatus;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.constants.SystemUtil;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ResourceUtil;
import com.zoho.wms.common.HttpDataWraper;
import java.util.Hashtable;
import java.util.Locale;

public
class LDChatUI extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener
{
    /**
     * This is shared statically across instances. The last value assigned is the one every user of
     * it sees.
     */
    public static MyUICallbackHandler callbackhandler;
    ImageAdapter adapter;
    private Animation bottomup;
    private Animation bottomdown;
    private boolean isfirstload = true;
    private boolean loadmore = true;
    private int reflRows = 0;
    private LinearLayout newMessage;
    private ListView chatlistview;
    private Cursor cs;
    private ChatHistoryAdapter chadapter;
    private EditText msgtext;
    private Button ldsendbtn;
    private LinearLayout livechatbtmid;
    private RelativeLayout ldsendbtnlayout;
    private ImagePager myPager ;
    private FrameLayout imgpreviewlayout;
    private RelativeLayout infomessagelayout;
    private LinearLayout lddialoglayout;
    private String prmsg = "";
    private String subtitle = null;
    private LinearLayout ldstatusband;
    private ImageView ldstatuscloseband;
    private LinearLayout ldofflineband;
    private ImageView ldofflinecloseband;
    private LinearLayout ldofflinelayout;
    private LinearLayout ldbtmview;
    public Handler predicthandler;

    @Override
    public
    void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        LDChatConfig.isquesset = false;
        isfirstload = false;

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(utsreceiver, new IntentFilter("receiveuts"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(livechatreceiver, new IntentFilter("receivelivechat"));

        LDChatConfig.unreadmessages = 0;

        // The screenshot URL is kept only while a screenshot is being taken.
        if (!SystemUtil.istakescreenshot)
        {
            SystemUtil.screenurl = null;
        }
        try
        {
            // Stored push notifications are cleared when the chat opens. A failure is only logged
            // and does not stop setup.
            CursorUtility.INSTANCE.delete(LDChatConfig.appinstance.getContentResolver(), ZohoLDContract.PushNotification.contenturi, null, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The bottom input area is shown only when both the version and the embed checks pass.
        if (LiveChatUtil.isSupportedVersion() && LiveChatUtil.isEmbedAllowed())
        {
            livechatbtmid.setVisibility(View.VISIBLE);
        }
        else
        {
            livechatbtmid.setVisibility(View.GONE);
        }

        bottomdown = AnimationUtils.loadAnimation(getContext(), ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "anim", "bottom_down"));
        bottomup = AnimationUtils.loadAnimation(getContext(), ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "anim", "bottom_up"));

        Locale chatLocale = ZohoLiveChat.Chat.getLanguage();

        if (chatLocale != null)
        {
            Locale locale = new Locale(chatLocale.toString());
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config, null);
        }
        DeviceConfig.initialize(getActivity());
        DeviceConfig.setChatUILive(true);
        // The static callback handler is handed to the adapter, so incoming events reach this
        // screen's handler.
        LiveChatAdapter.setHandler(callbackhandler);
        loadImageIds();

        myPager.setOnPageChangeListener(this);

        // Keeps two image pages on each side of the current one alive while swiping.
        myPager.setOffscreenPageLimit(2);
        chatlistview.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public
            boolean onTouch (View v, MotionEvent event)
            {
                if (lddialoglayout.getVisibility() == View.VISIBLE)
                {
                    lddialoglayout.setVisibility(View.GONE);
                }
                return false; // return false to avoid consuming event
            }
        });
        // "resend" is the default for a missing id. A real stored chatid or visid puts the status
        // into CHAT, even if only one of the two is present.
        if (!DeviceConfig.getPreferences().getString("chatid", "resend").equalsIgnoreCase("resend") || !DeviceConfig.getPreferences().getString("visid", "resend").equalsIgnoreCase("resend"))
        {
            LDChatConfig.setChatStatus(LDChatConfig.LDChatSTATUS.CHAT);
        }

        if (LDChatConfig.getChatStatus() == LDChatConfig.LDChatSTATUS.CHAT)
        {
            ldsendbtnlayout.setVisibility(View.VISIBLE);

            // A pending end-chat timer is resumed through a broadcast. An expired one has its keys
            // cleared, so it is not offered again on the next load.
            int seconds = getTimeRemaining();
            if (seconds > 0)
            {
                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "infomsg");
                intent.putExtra("callback", "onEndChatStartTimer");
                intent.putExtra("timercount", Integer.valueOf(seconds));
                LocalBroadcastManager.getInstance(LDChatConfig.appinstance).sendBroadcast(intent);
            }
            else
            {
                SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
                editor.remove("endtimerstart");
                editor.remove("endtimertime");
                editor.commit();
            }
        }
        else if (LDChatConfig.getChatStatus() == LDChatConfig.LDChatSTATUS.TIMER)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public
                void run ()
                {
                    try
                    {
                        int seconds = getTimeRemaining();
                        if (seconds > 0)
                        {
                            LDChatConfig.setChatStatus(LDChatConfig.LDChatSTATUS.TIMER);
                            if (!TimerHandler.isRunning() || infomessagelayout.getVisibility() == View.GONE)
                            {

                                // If the info message is hidden, any running timer is stopped
                                // before a fresh onLDConnect broadcast, so it cannot keep counting
                                // without its view.
                                if (infomessagelayout.getVisibility() == View.GONE)
                                {
                                    TimerHandler.stopTimer();
                                }
                                Intent intent = new Intent("receivelivechat");
                                intent.putExtra("message", "infomsg");
                                intent.putExtra("callback", "onLDConnect");
                                intent.putExtra("timercount", seconds);
                                LocalBroadcastManager.getInstance(LDChatConfig.appinstance).sendBroadcast(intent);
                            }
                        }
                        else
                        {
                            SharedPreferences preferences = DeviceConfig.getPreferences();
                            // The key is removed before onBusyMSG is raised, so an expired wait
                            // timer reports busy only once rather than on every load.
                            if (preferences.contains("timersttime"))
                            {
                                SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
                                editor.remove("timersttime");
                                editor.commit();
                                LiveChatAdapter.getDefaultHandler().doCallbackOnData("onBusyMSG");
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

        }
        else
        {
            ldsendbtnlayout.setVisibility(View.GONE);
        }

        ldstatuscloseband.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public
            void onClick (View v)
            {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "anim", "slide_out_top"));
                ldstatusband.startAnimation(animation);
                ldstatusband.setVisibility(View.GONE);

            }
        });

        ldofflinecloseband.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public
            void onClick (View v)
            {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "anim", "slide_out_top"));
                ldofflineband.startAnimation(animation);
                ldofflineband.setVisibility(View.GONE);

            }
        });

        predicthandler = new Handler()
        {
            @Override
            public
            void handleMessage (Message msg)
            {
                if (msgtext.getText().toString().trim().length() > 0)
                {
                    if (prmsg.equals(""))
                    {
                        prmsg = msgtext.getText().toString().trim();
                        new PXRSendPredictMessage().process(msgtext.getText().toString().trim());
                    }
                    else
                    {
                        // Only the trimmed lengths are compared, so an edit that keeps the same
                        // length (one character replaced by another) sends no new prediction.
                        if (prmsg.length() != msgtext.getText().toString().trim().length())
                        {
                            new PXRSendPredictMessage().process(msgtext.getText().toString().trim());
                            prmsg = msgtext.getText().toString().trim();
                        }
                    }
                }
                else
                {
                    // The field has become empty after holding text. A user status is sent once,
                    // and prmsg goes back to "", so the next keystroke restarts the loop through
                    // onTextChanged.
                    if (prmsg.length() != msgtext.getText().toString().trim().length())
                    {
                        new PXRSendUserStatus().process();
                        prmsg = msgtext.getText().toString().trim();
                    }
                }
                // The handler re-posts itself every 3000 ms, so once started it keeps polling the
                // text field for as long as the handler lives.
                sendEmptyMessageDelayed(0, 3000);
            }
        };
        msgtext.addTextChangedListener(new TextWatcher()
        {
            @Override
            public
            void beforeTextChanged (CharSequence s, int start, int count, int after)
            {

            }


            @Override
            public
            void onTextChanged (CharSequence s, int start, int before, int count)
            {
                if (LDChatConfig.getChatStatus() == LDChatConfig.LDChatSTATUS.CHAT)
                {
                    if (prmsg.equals(""))
                    {
                        // The loop is only kicked while prmsg is empty. Removing pending messages
                        // first means a restart resets the 3000 ms timing instead of starting a
                        // second polling chain.
                        predicthandler.removeMessages(0);
                        predicthandler.sendEmptyMessage(0);
                    }
                }

            }


            @Override
            public
            void afterTextChanged (Editable s)
            {

                if (msgtext.getText().length() > 0)
                {
                    ldsendbtnlayout.setVisibility(View.VISIBLE);
                    ldsendbtn.setBackgroundResource(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "ldsend"));
                    // From API 21 the view's own tint is used; older versions go through
                    // ViewCompat.
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        ldsendbtn.setBackgroundTintList(ColorStateList.valueOf(ResourceUtil.fetchPrimaryColor(getActivity())));
                    }
                    else
                    {
                        ViewCompat.setBackgroundTintList(ldsendbtn, ColorStateList.valueOf(ResourceUtil.fetchPrimaryColor(getActivity())));
                    }
                    lddialoglayout.setVisibility(View.GONE);
                }
                else
                {
                    Hashtable props = (Hashtable) HttpDataWraper.getObject(DeviceConfig.getPreferences().getString("emprops", null));
                    // When the text is empty, the button turns into an attachment "plus" only if
                    // the embed properties enable icfile. It shows only once both ids are known.
                    if (!((String) props.get("icfile")).equalsIgnoreCase("true"))
                    {
                        ldsendbtnlayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (!LDChatConfig.getVisId().equalsIgnoreCase("resend") && !LDChatConfig.getChatId().equalsIgnoreCase("resend"))
                        {
                            ldsendbtnlayout.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            ldsendbtnlayout.setVisibility(View.GONE);
                        }
                        ldsendbtn.setBackgroundResource(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "drawable", "ldplus"));
                        if (Build.VERSION.SDK_INT >= 21)
                        {
                            ldsendbtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#7b7b7b")));
                        }
                        else
                        {
                            ViewCompat.setBackgroundTintList(ldsendbtn, ColorStateList.valueOf(Color.parseColor("#7b7b7b")));
                        }
                    }
                }
            }
        });

        // This reads the last three history rows only to count them, so chattranscount is between
        // 0 and 3. SQLite treats a negative OFFSET as zero, so a table with fewer than three rows
        // yields all of them.
        Cursor cursor = CursorUtility.INSTANCE.executeRawQuery("SELECT * from ldchathistory LIMIT 3 OFFSET (SELECT COUNT(*) FROM ldchathistory)-3");
        LDChatConfig.chattranscount = cursor.getCount();
        cursor.close();
        cs = CursorUtility.INSTANCE.executeRawQuery("SELECT ldchatmsg._id,ldchathistory.CHATID,ldchathistory.VISITORID,ldchathistory.VISID,DOM,DOMC,TYPE,MESSAGE,STATUS,SHOWTIME,SHOWDAY FROM ldchatmsg LEFT JOIN ldchathistory ON ldchathistory.CHATID = ldchatmsg.CHATID ORDER BY DOMC");
        chadapter = new ChatHistoryAdapter(getActivity(), cs, callbackhandler);
        // A transparent selector removes the pressed highlight from chat rows.
        chatlistview.setSelector(new ColorDrawable(0));
        chatlistview.setAdapter(chadapter);
        // The list stacks from the bottom only once it holds at least 10 rows. Shorter transcripts
        // start at the top.
        if (chatlistview.getCount() >= 10)
        {
            chatlistview.setStackFromBottom(true);
        }
        // Selects the last row. With an empty adapter this is -1.
        chatlistview.setSelection(chatlistview.getAdapter().getCount() - 1);
        loadmore = true;
        ldsendbtnlayout.setOnClickListener(this);
        newMessage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public
            void onClick (View v)
            {
                newMessage.setVisibility(View.GONE);
                // Clearing the count stops the scroll listener from showing the band again for
                // messages already seen.
                LDChatConfig.newmsgcount = 0;
                chatlistview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                chatlistview.setSelection(chadapter.getCount());
                chadapter.notifyDataSetChanged();
            }
        });

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public
            void run ()
            {

                chatlistview.setOnScrollListener(new AbsListView.OnScrollListener()
                {

                    @Override
                    public
                    void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                    {

                        View v = chatlistview.getChildAt(0);
                        // The first visible row gives the scroll position. A missing child counts
                        // as offset 0.
                        int offset = (v == null) ? 0 : v.getTop();
                        int offset2 = (v == null) ? 0 : v.getBottom();
                        int hhh = DeviceConfig.getDeviceHeight();
                        int hhhh = (hhh - offset2);
                        // This is the space left below the first row once the bottom bar is
                        // deducted. For example, a device height of 1920, a first-row bottom of
                        // 1500 and a 200 bar give 220.
                        int bandheight = hhhh - ldbtmview.getHeight();
                        // Any scroll drops back to normal transcript mode. Only the new-message
                        // tap switches to always-scroll, to jump to the end.
                        chatlistview.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                        if (LDChatConfig.newmsgcount != 0)
                        {
                            // The new-message band is dismissed only when that space is
                            // non-negative and the last row is on screen.
                            if (bandheight >= 0)
                            {
                                if (chatlistview.getLastVisiblePosition() + 1 == chatlistview.getCount())
                                {
                                    newMessage.setVisibility(View.GONE);
                                    LDChatConfig.newmsgcount = 0;
                                }
                            }
                        }
                        // store current position & offset
                        int index = chatlistview.getFirstVisiblePosition();
                        View vv = chatlistview.getChildAt(0);
                        int top = (vv == null) ? 0 : vv.getTop();
                        if (loadmore)
                        {
                            // While loadmore is set, reaching the second row shifts the selection
                            // by reflRows at the same pixel top, so prepended older rows do not
                            // move what is on screen.
                            if (chatlistview.getFirstVisiblePosition() == 1)
                            {
                                // restore position & offset
                                chatlistview.setSelectionFromTop(index + reflRows, top);
                            }
                        }
                    }

                    @Override
                    public
                    void onScrollStateChanged (AbsListView view, int scrollState)
                    {
                        if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING)
                        {
                            if (msgtext.hasFocus())
                            {
                                InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                manager.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
                            }
                            // Turning focusable off drops the focus, and turning
                            // focusable-in-touch-mode on makes the field focusable again, so a
                            // later tap can reopen the keyboard.
                            msgtext.setFocusable(false);
                            msgtext.setFocusableInTouchMode(true);
                        }
                    }
                });
            }
        });

        // The photopick key marks a return from picking an image. The ids and the last user status
        // are restored from preferences rather than reset.
        if (DeviceConfig.getPreferences().contains("photopick"))
        {
            LDChatConfig.setVisId(DeviceConfig.getPreferences().getString("visid", null));
            LDChatConfig.setChatId(DeviceConfig.getPreferences().getString("chatid", null));
            callbackhandler.onPXRUserStatus(String.valueOf(DeviceConfig.getPreferences().getString("ustatus", "connecting")));
        }
        else
        {
            // On a fresh start, stored ids are adopted only if they are not the "resend" default.
            // On a restored instance, the last status is replayed and the connection is reopened.
            if (savedInstanceState == null)
            {
                if (DeviceConfig.getPreferences().contains("chatid") && !DeviceConfig.getPreferences().getString("chatid", null).equals("resend"))
                {
                    LDChatConfig.setChatId(DeviceConfig.getPreferences().getString("chatid", null));
                }
                if (DeviceConfig.getPreferences().contains("visid") && !DeviceConfig.getPreferences().getString("visid", null).equals("resend"))
                {
                    LDChatConfig.setVisId(DeviceConfig.getPreferences().getString("visid", null));
                }
                if(ZohoLiveChat.Admin.getChathandler() != null)
                {
                    // Reports the widget as open. onPause reports false, but true is sent only on
                    // a fresh start without photopick.
                    ZohoLiveChat.Admin.getChathandler().handleWidgetAction(true);
                }
            }
            else
            {
                callbackhandler.onPXRUserStatus(String.valueOf(DeviceConfig.getPreferences().getString("ustatus", "connecting")));
                LDChatConfig.connectToWMS();
            }
        }

        if (DeviceConfig.isConnectedToInternet())
        {
            String embeddingText = DeviceConfig.getContext().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_info_hint_message"));
            msgtext.setHint(embeddingText);
        }
        // requestLog is a one-shot flag. It is cleared in the commit below, so a log is requested
        // at most once per set.
        if (DeviceConfig.getPreferences().getBoolean("requestLog", false))
        {
            requestLog();
        }
        SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
        editor.putInt("unreadMessages", 0);
        editor.putBoolean("requestLog", false);
        // commit writes synchronously, so the cleared unread count and flag are stored before this
        // method returns.
        editor.commit();
    }

    /**
     * Returns the seconds left on the end-chat timer. See the checks above for the zero and
     * negative cases.
     */
    private int getTimeRemaining()
    {
        SharedPreferences preferences = DeviceConfig.getPreferences();

        long timeStarted = preferences.getLong("endtimerstart", 0);
        int seconds = 0;
        // With no stored start the result is 0. Once the stored duration has passed, the result
        // goes negative, so callers test for greater than zero.
        if (timeStarted > 0)
        {
            // Elapsed time is measured against server time, not device time. For example, with a
            // start of 1,000,000 ms and a server time of 1,045,500 ms, 45 seconds have elapsed; an
            // endtimertime of 60 leaves 15.
            int timeElapsed = (int) ((LDChatConfig.getServerTime() - timeStarted) / 1000);
            seconds = preferences.getInt("endtimertime", 0) - timeElapsed;
        }
        return seconds;
    }

    @Override
    public
    void onResume ()
    {
        super.onResume();
        refreshView();
    }

    @Override
    public
    void onPause ()
    {
        super.onPause();
        if(ZohoLiveChat.Admin.getChathandler() != null)
        {
            ZohoLiveChat.Admin.getChathandler().handleWidgetAction(false);
        }
    }

    @Override
    public
    void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        // Clearing first prevents items from doubling each time the menu is rebuilt.
        menu.clear();
        try
        {
            // In image-preview mode the bars turn translucent black and a share action is offered.
            // The normal mode restores the theme colours.
            if (imgpreviewlayout.getVisibility() == View.VISIBLE)
            {
                inflater.inflate(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "menu", "livechatzoom"), menu);
                if (Build.VERSION.SDK_INT >= 21)
                {
                    getActivity().getWindow().setStatusBarColor(Color.parseColor("#99000000"));
                    getActivity().getWindow().setNavigationBarColor(Color.parseColor("#99000000"));
                }
                MenuItem item_share = menu.findItem(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id", "shareimg"));
                if (item_share != null)
                {
                    item_share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                    {
                        @Override
                        public
                        boolean onMenuItemClick (MenuItem item)
                        {
                            adapter.shareImage();
                            return false;
                        }
                    });
                }
                ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
            }
            else
            {
                if (Build.VERSION.SDK_INT >= 21)
                {
                    getActivity().getWindow().setStatusBarColor(ResourceUtil.fetchPrimaryColorDark(getActivity()));
                    getActivity().getWindow().setNavigationBarColor(ResourceUtil.fetchNavigationBarColor(getActivity()));
                }
                ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ResourceUtil.fetchPrimaryColor(getActivity())));

                inflater.inflate(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "menu", "livechat"), menu);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                MenuItem item_send = menu.findItem(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id", "livechatsend"));
                // While the offline layout is visible, no status subtitle is shown.
                if (ldofflinelayout.getVisibility() == View.VISIBLE)
                {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                }
                else
                {

                    // A stored subtitle is replayed through the status callback, so the action bar
                    // shows the current status again after the menu is rebuilt.
                    if (subtitle != null)
                    {

                        if (callbackhandler != null)
                        {
                            callbackhandler.doCallbackOnData("onPXRUserStatus", subtitle);
                        }
                    }
                    item_send.setVisible(false);
                    setTitle();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
