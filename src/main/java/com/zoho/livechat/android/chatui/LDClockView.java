/*
 * Draws a small clock icon: an outlined circle with two lines, one from the top down to the centre
 * and one from the centre to the right edge. The stroke colour comes from the named colour
 * resource "ld_clockcolor" when the view is attached. onMeasure stores the sizes used for drawing,
 * and onDraw rebuilds the circle bounds from them and the padding on every pass.
 */
package com.zoho.livechat.android.chatui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zoho.livechat.android.utils.ResourceUtil;

public class LDClockView extends View
{
	private Paint barpaint=new Paint();
	private int width=0,height=0;
	private RectF circleBounds = new RectF();
	private Context cxt;
	public LDClockView(Context context) {
		super(context);
		this.cxt = context;
	}

	public LDClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.cxt = context;
	}

	public LDClockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.cxt = context;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		setupPaints();
		invalidate();
	}

	private void setupPaints()
	{
		// The colour is looked up by name at run time, so the resource must exist in the package
		// ResourceUtil reports.
		barpaint.setColor(getResources().getColor(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_clockcolor")));
		barpaint.setStyle(Paint.Style.STROKE);
		barpaint.setAntiAlias(true);
		barpaint.setStrokeWidth(pxToDp(2));
	}
	@Override
	protected synchronized void onMeasure(int width, int height) {
		super.onMeasure(width, height);
		// Whichever way the view is measured, the width field ends up holding the smaller side and
		// the height field the larger.
		if(getMeasuredWidth() < getMeasuredHeight()) {
			this.width = getMeasuredWidth();
			this.height = getMeasuredHeight();
		} else {
			this.height=getMeasuredWidth();
			this.width = getMeasuredHeight();
        }
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Bounds are recreated on each draw, so padding or size changes since the last pass are
		// picked up.
		createCircleBounds();
		// A 360-degree sweep closes the arc into a full oval inside the padded bounds. It is a
		// circle only when width and height are equal.
		canvas.drawArc(circleBounds, 360, 360, false, barpaint);
		//Draw vertical line
		canvas.drawLine(width/2, getPaddingTop() + dpToPx(1), width/2, height/2 + dpToPx(1)/2, barpaint);
		canvas.drawLine(width/2, height/2 + dpToPx(1)/2, width - dpToPx(2), height/2 + dpToPx(1)/2, barpaint);
	}
	private static int pxToDp(int px) {
		return (int) (Resources.getSystem().getDisplayMetrics().density/px);
	}

	private static int dpToPx(int dp)
	{
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
	/**
	 * Public, and reads the fields that onMeasure sets. Before the first measure they are 0,
	 * giving an empty or inverted rectangle.
	 */
	public void createCircleBounds() {
		circleBounds = new RectF(
				getPaddingLeft(),
				getPaddingTop(),
				width - getPaddingRight() ,
				height - getPaddingBottom()
				);
	}
}
