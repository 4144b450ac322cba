/*
 * Runs a once-per-second countdown held in static state and shows the remaining time in a
 * TextView. updateView supplies the activity, the target view and the display mode, and
 * setTimerCount sets the starting value. startTimer posts ticks to a Handler that reschedules
 * itself. pauseTimer and stopTimer halt it, and stopTimer also clears the saved end-timer
 * preferences. In end-timer mode, counting past zero fires the "onEndChatEndTimer" callback.
 */
package com.zoho.livechat.android.chatui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.zoho.livechat.android.comm.LiveChatAdapter;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.utils.ResourceUtil;

public class TimerHandler {
	
	private static Handler spinHandler;
	private static int timerDelay = 1 * 1000;
	private static boolean isSpinning = false;
	private static TextView myctimer;
	private static int progress = 0;
	private static int count = 30;
	private static Activity cxt;
	private static boolean isendtimer;

	public static void updateView(Activity a,TextView chattimerview) {
		myctimer = chattimerview;
		cxt = a;
		isendtimer = false;
	}

	public static void updateView(Activity a,TextView chattimerview,boolean isend) {
		myctimer = chattimerview;
		cxt = a;
		isendtimer = isend;
	}
	
	public static void setTimerCount(int c){
		count = c;
	}
	
	/**
	 * In end-timer mode the seconds are shown as a plain number; otherwise they are shown as
	 * minutes:seconds with two digits each, so 125 gives "02:05".
	 */
	public static String getTimerString(int p){
		String str = "";
		if(isendtimer){
			str = "" + p;
		}else{
		str = String.format("%02d",(p / 60)) + ":" + String.format("%02d",p % 60);
		}
		return str;
	}

	/**
	 * Returns whether Timer is running or not
	 * @return	is Running
	 */
	public static boolean isRunning(){
		return isSpinning;
	}
	/**
	 * Start the Timer
	 */
	public static void startTimer() {
		progress = 0;
		isSpinning = true;
		// The no-argument Handler binds to the looper of the calling thread, so startTimer must be
		// called on a thread that has one.
		spinHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// count is read on every tick, so setTimerCount takes effect while the timer runs.
				// With count 30 the view shows 30 down to 0 over 31 ticks; the next tick finds
				// progress at 31 and, in end-timer mode only, fires the callback once without
				// rescheduling.
				if (progress <= count && isSpinning) {
					if (myctimer != null) {
						// Relies on updateView having set cxt whenever myctimer is non-null.
						cxt.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String text;
								Resources resources = cxt.getResources();
								int id = ResourceUtil.getResourceIdByName(
										ResourceUtil.getPackageName(), "string",
										"livechat_dialog_endchattimer_text");
								text = resources.getString(id,
										getTimerString(count - progress));
								myctimer.setText(text);
							}
						});
					}
					progress++;
					spinHandler.sendEmptyMessageDelayed(0, timerDelay);
				} else if (progress > count && isendtimer) {
					LiveChatAdapter.getDefaultHandler().doCallbackOnData("onEndChatEndTimer");
				}
			}
		};
		spinHandler.sendEmptyMessage(0);
	}

	/**
	 * Stop the Timer
	 */
	public static void stopTimer() {
		SharedPreferences.Editor editor= DeviceConfig.getPreferences().edit();
		editor.remove("endtimerstart");
		editor.remove("endtimertime");
		// commit writes the removals synchronously, before the timer state is reset.
		editor.commit();
		isSpinning = false;
		progress = 0;
		if (spinHandler != null) {
			spinHandler.removeMessages(0);
		}
	}

	public static void pauseTimer() {
		isSpinning = false;
		// Unlike stopTimer, this keeps the stored preferences; resetting progress means the next
		// startTimer counts down again from count.
		progress = 0;
		if (spinHandler != null) {
			spinHandler.removeMessages(0);
		}
	}
}
