/*
 * Draws a ring whose colour and shape show a connection state: a full green ring for ONLINE, a
 * full grey ring for OFFLINE, a red ring broken by gaps for NONETWORK, and nothing for CONNECTING.
 * setStatus stores the state and picks the paint colour. init runs when the view is attached to a
 * window; it sets up the stroke and works out the ring bounds from the padding and the
 * layout-param size. onDraw reads both.
 */
package com.zoho.livechat.android.chatui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class LDStatusView extends View {	
	
	private int barWidth = 2;
	private int barColor = Color.RED;
	private int paddingTop = 5;
	private int paddingBottom = 5;
	private int paddingLeft = 5;
	private int paddingRight = 5;
	
	private StatusViewStatus svstatus = StatusViewStatus.NONETWORK;
	
	private Paint statuspaint = new Paint();
	private RectF circle = new RectF();
	
	public enum StatusViewStatus {
		CONNECTING,NONETWORK,ONLINE,OFFLINE		
	}

	public LDStatusView(Context context) {
		super(context);		
	}
		
	public LDStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	public LDStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);		
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		init();
		invalidate();		
	}
	
	/**
	 * Can be called before attaching; init later overwrites the paint colour with barColor and
	 * then calls this method again to restore the status colour.
	 */
	public void setStatus(StatusViewStatus status) {
		svstatus = status;
		if(status == StatusViewStatus.ONLINE) {
			statuspaint.setColor(Color.GREEN);
		}else if(status == StatusViewStatus.OFFLINE || status == StatusViewStatus.CONNECTING) {
			statuspaint.setColor(Color.GRAY);
		}else if(status == StatusViewStatus.NONETWORK) {
			statuspaint.setColor(Color.RED);
		}
		invalidate();
	}
	
	private void init() {
		
		statuspaint.setColor(barColor);
		statuspaint.setAntiAlias(true);
		statuspaint.setStyle(Paint.Style.STROKE);
		statuspaint.setStrokeWidth(barWidth);
		// Attaching keeps the status last set (NONETWORK, drawn in barColor, until setStatus is
		// called) and its colour.
		setStatus(svstatus);
		paddingTop = this.getPaddingTop();
		paddingBottom = this.getPaddingBottom();
	    paddingLeft = this.getPaddingLeft();
	    paddingRight = this.getPaddingRight();
		// The rectangle is inset by the padding plus the stroke width and uses the layout params'
		// width and height, so the view needs layout params with explicit pixel sizes; for
		// example, a width of 40 with padding 5 gives left 7 and right 33.
		circle = new RectF(paddingLeft + barWidth, paddingTop + barWidth, this.getLayoutParams().width - paddingRight - barWidth, this.getLayoutParams().height - paddingBottom- barWidth);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(svstatus == StatusViewStatus.OFFLINE || svstatus == StatusViewStatus.ONLINE) {
			// A 360-degree sweep draws the complete circle.
			canvas.drawArc(circle, 360, 360, false, statuspaint);
		}else if(svstatus == StatusViewStatus.NONETWORK) {
			// Angles run clockwise from 3 o'clock, so these two 140-degree arcs cover 290–70 and
			// 110–250, leaving 40-degree gaps centred on the bottom (90) and the top (270).
			canvas.drawArc(circle, 290, 140, false, statuspaint);
			canvas.drawArc(circle, 110, 140, false, statuspaint);
		}
	}


	
}
