/*
 * Hosts the chat UI: sets up the layout, toolbar and device config, then attaches one LDChatUI
 * fragment under a fixed tag, reusing one the FragmentManager has restored. Back navigation, new
 * intents and permission results are passed on to that fragment. A nested static receiver reacts
 * to connectivity broadcasts, telling LiveChatAdapter the network is up or down depending on
 * whether the UI is live, and notifying the callback handler registered in onCreate.
 */
package com.zoho.livechat.android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zoho.livechat.android.chatui.LDChatUI;
import com.zoho.livechat.android.comm.LiveChatAdapter;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.constants.TagConstants;
import com.zoho.livechat.android.utils.ImageUtils;
import com.zoho.livechat.android.utils.ResourceUtil;

public class LiveChatActivity extends AppCompatActivity
{
	private Toolbar toolbar;
	public static class NetworkListener extends BroadcastReceiver{
	    /**
	     * Held statically and replaced each time the activity is created; the call on it is
	     * wrapped so a failure is only logged.
	     */
	    static LDChatUI.MyUICallbackHandler hd;
	    public static void setHandler(LDChatUI.MyUICallbackHandler handler) {
            hd=handler;
        }

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b=intent.getExtras();
			if(b!=null){
				// A CONNECTED state while the UI is live calls networkUp first and then posts
				// onInternetConnected to the handler.
				NetworkInfo ni=(NetworkInfo) b.get("networkInfo");
				if(ni!=null&&ni.getState()==NetworkInfo.State.CONNECTED){
                    if(DeviceConfig.getUILive()){
                    LiveChatAdapter.networkUp();
                    try {
                        hd.doCallbackOnData("onInternetConnected");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
			}else{
			// Any other state marks the network down only when the broadcast reports no
			// connectivity at all and the UI is not live; otherwise nothing happens.
			boolean noconn=intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE) ;
			if(noconn&&!DeviceConfig.getUILive())
			LiveChatAdapter.networkDown();
			}
			}
		}
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and view ids are looked up by name at runtime through ResourceUtil instead of
		// generated R constants.
		setContentView(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"layout","livechatmainui"));
		ImageUtils.INSTANCE.Initialize(this);
		DeviceConfig.initialize(this);
		toolbar = (Toolbar) findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"id","livechattoolbar"));
		RelativeLayout.LayoutParams lp=  (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
		// Below Lollipop the toolbar's top margin is removed; the cast requires the toolbar's
		// parent to be a RelativeLayout.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
		{
			lp.topMargin=0;
		}
		setSupportActionBar(toolbar);
		FragmentManager fm=getSupportFragmentManager();
		FragmentTransaction ft=fm.beginTransaction();
		LDChatUI livechat=(LDChatUI) fm.findFragmentByTag(TagConstants.SALESIQUI);
		// Adds the fragment only when none is found by tag, so one restored after recreation is
		// reused instead of duplicated.
		if(livechat==null)
		{
			livechat=new LDChatUI();
			ft.add(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"id","livechatcontainer"), livechat,TagConstants.SALESIQUI);
			ft.commit();
		}
		// Runs on every create, pointing the receiver at LDChatUI's static callbackhandler.
		NetworkListener.setHandler(LDChatUI.callbackhandler);


		boolean isActive = LDChatConfig.isChatActive();

		if(isActive){
		    SharedPreferences preferences=  DeviceConfig.getPreferences();
		    String attender=preferences.getString("attname", "");
		    if(attender.trim().length()==0){
            }
        }
	}


	/**
	 * Sets layout-stable, hide-navigation, full-screen layout and immersive flags on the decor
	 * view, but only on APIs newer than KitKat.
	 */
	@SuppressLint("NewApi")
	void closeFullScreen()
	{
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT)
		{
			View v = this.getWindow().getDecorView();
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN| View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		try{
			int id = item.getItemId();
			// The toolbar's home arrow goes through onBackPressed so the fragment can intercept
			// it; returning false then skips the superclass handling.
			if (id == android.R.id.home)
			{
				onBackPressed();
				return false;
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            FragmentManager fm=getSupportFragmentManager();
            LDChatUI salesiqui=(LDChatUI) fm.findFragmentByTag(TagConstants.SALESIQUI);
            // A new intent triggers the screenshot share check only when the fragment exists and
            // is not hidden.
            if(salesiqui != null && !salesiqui.isHidden())
            {
                salesiqui.checkandshareScreenshot();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onBackPressed() {
		try {
			FragmentManager fm=getSupportFragmentManager();
			LDChatUI salesiqui=(LDChatUI) fm.findFragmentByTag(TagConstants.SALESIQUI);
			// A false result from the fragment consumes the press; true lets the activity run
			// normal back handling. A missing fragment throws, is logged, and back proceeds
			// normally.
			if(!salesiqui.onBackPressed())
			{
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try{
			FragmentManager fm=getSupportFragmentManager();
			LDChatUI salesiqui=(LDChatUI) fm.findFragmentByTag(TagConstants.SALESIQUI);
            // Permission results go straight to the fragment; if it is missing, the exception is
            // only logged.
            salesiqui.onRequestPermissionsResult(requestCode,permissions,grantResults);
		}catch (Exception e)
		{e.printStackTrace();}
	}
}
