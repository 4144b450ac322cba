/*
 * Android Scroller whose startScroll stretches or shortens every requested duration by a settable
 * factor. The other scroll behaviour comes from Scroller.
 */
package com.zoho.livechat.android.chatui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ImageScroller extends Scroller
{
	private double mScrollFactor = 1;
	
	public ImageScroller(Context context) 
	{
		super(context);
	}
	
	public ImageScroller(Context context, Interpolator interpolator) 
	{
		super(context, interpolator);
	}
	@SuppressLint("NewApi")
	public ImageScroller(Context context, Interpolator interpolator, boolean flywheel) 
	{
		
		super(context, interpolator, flywheel);
	}
	public void setScrollDurationFactor(double scrollFactor)
	{
		mScrollFactor = scrollFactor;
	}
	/**
	 * The default factor of 1 keeps durations unchanged. A factor of 2 turns 250 ms into 500 ms,
	 * and the product is truncated to an int.
	 */
	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration)
	{
		super.startScroll(startX, startY, dx, dy, (int) (duration*mScrollFactor));
	}
}
