/*
 * A plain view that draws one grey dashed horizontal line at its top edge, across its full
 * measured width. The width is cached during measurement, and the paint is set up when the view
 * attaches to a window, before any drawing.
 */
package com.zoho.livechat.android.chatui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class DottedLine extends View {
    private Paint linePaint = new Paint();
    /**
     * Dashes are 10px on and 10px off, and the pattern is shifted by 5px, so the first dash is
     * only 5px long.
     */
    private DashPathEffect effect = new DashPathEffect(new float[]{10, 10}, 5);
    private int width = 0;
    public int progress = 0;

    public DottedLine(Context context)   {
        super(context);
    }

    public DottedLine(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DottedLine(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // onDraw reads this value; before the first measure it is 0, so the line has no length.
        width = getMeasuredWidth();
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupPaints();
        invalidate();
    }

    private void setupPaints() {
        linePaint.setColor(Color.parseColor("#C7C7C7"));
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        linePaint.setPathEffect(effect);
        canvas.drawLine(0, 0, width, 0, linePaint);
    }
}
