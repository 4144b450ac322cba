/*
 * A LinearLayout that draws a green progress line along its bottom edge, on top of its children,
 * scaled from a progress value of 1 to 20. The measured size is cached in onMeasure and read in
 * onDraw. setProgress only stores the value and does not invalidate the view.
 */
package com.zoho.livechat.android.chatui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class ChatTextView extends LinearLayout {
    private Paint linePaint = new Paint();
    private int width = 0, height = 0;
    public int progress = 0;
    private boolean isAgent = false;

    public ChatTextView(Context context)   {
        super(context);
    }

    public ChatTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupPaints();
    }

    /**
     * The paint is also set up here, so the one-argument constructor, which skips that step, still
     * gets a configured paint before any drawing.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupPaints();
        invalidate();
    }

    private void setupPaints() {
        linePaint.setColor(Color.GREEN);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(2);
    }

     @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Taking 7dp off the width makes the full line at progress 20 stop short of the right
        // edge.
        width = getMeasuredWidth() - dpToPx(7);
        height = getMeasuredHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
   }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setIsAgent() {
        isAgent = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isAgent) {
            if (width > 0 && height > 0 && progress > 0 && progress <= 20) {
                linePaint.setColor(Color.GREEN);
                // The line runs from x = 2dp to progress*width/20 - 2dp, 2px above the bottom. At
                // density 2 with a measured width of 300, width is 286, and progress 10 gives
                // 2860/20 = 143, so the line ends at 139.
                canvas.drawLine(dpToPx(2), height - 2, ((progress * width) / 20) - dpToPx(2), height - 2, linePaint);
            }
        } else {
            if (width > 0 && height > 0 && progress > 0 && progress <= 20) {
                linePaint.setColor(Color.GREEN);
                canvas.drawLine(dpToPx(2), height - 2, ((progress * width) / 20) - dpToPx(2), height - 2, linePaint);
            }
        }
    }

    private static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
