/*
 * Draws a thin horizontal progress line with a round knob at its end and a caption above it, with
 * colors taken from XML attributes or set in code. setProgress turns a step count out of 20 into
 * the knob's x position using the width saved by onMeasure, and onDraw reads that position with
 * the colors and text. None of the setters triggers a redraw on its own.
 */
package com.zoho.livechat.android.chatui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.zoho.livechat.android.utils.ResourceUtil;

public class LDLoadingView extends View {

    private Paint barpaint = new Paint();
    private int width = 0;
    private int height = 0;

    /**
     * progress counts twentieths of the width; progwidth is the knob's x in pixels derived from
     * it.
     */
    private int progress = 1;
    private int progwidth = 1;
    private String textstr = "Loading";

    private Paint circlepaint = new Paint();
    private Paint textpaint = new Paint();
    private RectF circle = new RectF();

    /**
     * Fallback colors for when no attribute or setter supplies one; parseAttributes passes them as
     * defaults.
     */
    private int progcolor = 0xE0DEDE;
    private int rawcolor = 0xF1F1F1;
    private int knobcolor = 0xE0DEDE;
    private int textcolor = 0xD4D4D4;
    private int knobinnercolor = 0xFFFFFF;
    private Context cxt;

    public LDLoadingView(Context context) {
        super(context);
        this.cxt = context;
    }

    public LDLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor reads the Loading styleable attributes. Views built with the other
        // two keep the default colors until the setters run.
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceUtil.getResourceDeclareStyleableIntArray("Loading"));
        parseAttributes(ta);
        this.cxt = context;
    }

    public LDLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.cxt = context;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        invalidate();
    }

    private void parseAttributes(TypedArray a) {
        // Attribute indices are looked up by name at run time, and each read falls back to the
        // field's current value when the attribute is absent.
        knobcolor = a.getColor(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "styleable", "Loading_loadingknobStrokeColor"), knobcolor);
        knobinnercolor = a.getColor(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "styleable", "Loading_loadingknobFillColor"), knobinnercolor);
        progcolor = a.getColor(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "styleable", "Loading_loadingProgressColor"), progcolor);
        textcolor = a.getColor(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "styleable", "Loading_loadingTextColor"), textcolor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();

    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Uses the width from the last onMeasure, so a call before measurement gives 0. Example:
        // width 400 and progress 5 give 400*5/20 = 100.
        progwidth = (width * progress) / 20;
    }

    public void setText(String text) {
        this.textstr = text;
    }

    public void setRawColor(String col) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        this.rawcolor = Color.parseColor(col);
    }

    public void setProgressColor(String col) {
        this.progcolor = Color.parseColor(col);
    }

    public void setKnobColor(String col) {
        this.knobcolor = Color.parseColor(col);
    }

    public void setKnobInnerColor(String col) {
        this.knobinnercolor = Color.parseColor(col);
    }

    private void ConfigOuterCircle() {
        // A 20px box in raw pixels, not dp, starting at progwidth and centred vertically; the
        // inner box is inset by 1px, which leaves a 1px ring.
        circle = new RectF(progwidth, (height / 2) - 10, progwidth + 20, (height / 2) + 10);
    }

    private void ConfigInnerCircle() {
        circle = new RectF(progwidth + 1, (height / 2) - 9, progwidth + 19, (height / 2) + 9);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        barpaint.setStyle(Paint.Style.FILL);
        barpaint.setAntiAlias(true);
        barpaint.setStrokeWidth(dpToPx(2));
        barpaint.setColor(progcolor);
        // The filled part runs from x 20 to the knob. With progwidth 100 and width 400 that is
        // 20..100, and the track continues from 110 to 380.
        canvas.drawRect(20, (height / 2) - 1, progwidth, (height / 2) + 1, barpaint);

        barpaint.setColor(rawcolor);
        canvas.drawRect(progwidth + 10, (height / 2) - 1, width - 20, (height / 2) + 1, barpaint);

        ConfigOuterCircle();
        circlepaint.setColor(knobcolor);
        circlepaint.setStyle(Paint.Style.STROKE);
        circlepaint.setStrokeWidth(dpToPx(1));
        // The outline is drawn first and the filled inner oval over it, giving a ring of knobcolor
        // around knobinnercolor.
        canvas.drawArc(circle, 360, 360, false, circlepaint);

        ConfigInnerCircle();
        circlepaint.setColor(knobinnercolor);
        circlepaint.setStyle(Paint.Style.FILL);
        canvas.drawArc(circle, 360, 360, false, circlepaint);

        textpaint.setStyle(Paint.Style.FILL);
        textpaint.setAntiAlias(true);
        textpaint.setStrokeWidth(dpToPx(1));
        textpaint.setTextSize(dpToPx(16));
        textpaint.setColor(textcolor);
        // The caption is roughly centred by subtracting half its character count from the midpoint
        // of width less 50dp, and sits 20dp above centre.
        canvas.drawText(textstr, ((width - dpToPx(50)) / 2) - textstr.length() / 2, (height / 2) - dpToPx(20), textpaint);

    }


    /**
     * Truncating conversion using the system display density.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }
}
