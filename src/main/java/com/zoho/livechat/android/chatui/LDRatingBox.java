/*
 * Draws a row of five star bitmaps: the first progress stars use the filled image and the rest use
 * the empty one. onMeasure splits the measured width into five equal slots. setProgress stores the
 * count and requests a redraw. onDraw loads, scales and places each star from those values, so a
 * layout pass must come before drawing for the stars to spread out.
 */
package com.zoho.livechat.android.chatui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.zoho.livechat.android.utils.ResourceUtil;

public class LDRatingBox extends View {

	private Paint emptypaint = new Paint();
	private RectF rectf = new RectF();
	private int width = 0;
	private int height = 0;
	/**
	 * Width left for one star after the gap is taken off; star i is drawn at (progwidth + space) *
	 * i, which is about width / 5 * i after integer rounding.
	 */
	private int progwidth = 0;
	private int progress = 0;
	private int space = 0;
	private Context cxt;

	public LDRatingBox(Context context) {
		super(context);
		cxt = context;
	}

	public LDRatingBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		cxt = context;
	}

	public LDRatingBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		cxt = context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = this.getMeasuredWidth();
		space = dpToPx(10);
		// Example: a measured width of 500 px at density 2 gives space 20 and progwidth 80, so the
		// stars start at x = 0, 100, 200, 300 and 400.
		progwidth = (width / 5) - space;
		height = this.getMeasuredHeight();
	}

	/**
	 * A value of 0 or less leaves every star empty, and 5 or more fills all five; for example, 3
	 * fills stars 0 to 2.
	 */
	public void setProgress(int prog) {
		progress = prog;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		Bitmap b;

		for (int i = 0; i < 5; i++) {
			if ((i + 1) <= progress) {
				b = ((BitmapDrawable) cxt.getResources().getDrawable(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"drawable","starfill"))).getBitmap();
				b = Bitmap.createScaledBitmap(b, dpToPx(20), dpToPx(20),false);
				int mainThemeColor = 0;
				Resources.Theme theme = cxt.getTheme();
				TypedArray themeAttrs = theme.obtainStyledAttributes(ResourceUtil.getResourceDeclareStyleableIntArray("Theme_LiveChat_Activity"));
				// Index 4 of the styleable array is read as the tint; a result of 0 means no
				// colour was found, and the paint is left as it is.
				mainThemeColor = themeAttrs.getColor(4, 0);
				if (mainThemeColor != 0) {
					emptypaint.setColorFilter(new PorterDuffColorFilter(mainThemeColor, PorterDuff.Mode.SRC_IN));
				}
				canvas.drawBitmap(b, (progwidth + space) * i, dpToPx(5),emptypaint);
			} else {
				b = ((BitmapDrawable) cxt.getResources().getDrawable(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"drawable","starempty"))).getBitmap();
				b = Bitmap.createScaledBitmap(b, dpToPx(20), dpToPx(20),false);
				canvas.drawBitmap(b, (progwidth + space) * i, dpToPx(5),emptypaint);
			}
		}
	}

	/**
	 * Convert dp to px
	 */
	private static int dpToPx(float dp) {
		// Multiplies by the system display density rather than the context's, then truncates
		// toward zero; for example, 10 dp at density 1.5 gives 15 px.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
