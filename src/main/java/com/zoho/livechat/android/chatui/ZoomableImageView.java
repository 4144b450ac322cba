/*
 * Draws the image through its own Matrix and tracks a scale relative to the fitted size. Layout
 * and each new drawable fit the image centred in the view. Pinches scale it between 1 and 4 times
 * around the focus point, double taps switch between fitted and 2x, and drags pan it while zoomed.
 * Every touch goes to both gesture detectors and is consumed.
 */
package com.zoho.livechat.android.chatui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.zoho.livechat.android.operation.LDOperationCallback;

/**
 * An image that can be pinched, panned and double-tapped. It tells the callback about single
 * taps (onSingleTouch), zooming (onScale) and whether the pager may swipe (onPagingEnable when the
 * image is at its fitted size, onPagingDisable while zoomed in).
 */
public class ZoomableImageView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private LDOperationCallback callback;
    private final Matrix matrix = new Matrix();
    /**
     * Scale relative to the fitted image, kept within 1 to MAX_SCALE; 1 means fitted.
     */
    private float scale = 1f;
    /**
     * Stays false until fitCenter succeeds, and onLayout keeps trying until then, because fitting
     * needs a drawable and a measured view.
     */
    private boolean iscenter = false;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // The step is clamped so the total stays within 1 to 4. At scale 3, a factor of 2
                // targets 6, is clamped to 4, and the factor actually applied becomes 4/3.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                scale = target;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                notifyCallback("onScale");
                // Paging is allowed again only when the pinch ends back at exactly the fitted
                // size.
                notifyCallback(scale > 1f ? "onPagingDisable" : "onPagingEnable");
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                notifyCallback("onSingleTouch");
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scale > 1f) {
                    // The reset rebuilds the matrix, which also undoes any panning.
                    resetIsCenter();
                    notifyCallback("onPagingEnable");
                } else {
                    // From the fitted size, a double tap zooms to 2x around the tapped point.
                    scale = 2f;
                    matrix.postScale(2f, 2f, e.getX(), e.getY());
                    setImageMatrix(matrix);
                    notifyCallback("onScale");
                    notifyCallback("onPagingDisable");
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale > 1f) {
                    // The matrix moves by the negated scroll distance, so the image follows the
                    // finger. Scrolls at the fitted size are left unhandled.
                    matrix.postTranslate(-dx, -dy);
                    setImageMatrix(matrix);
                    return true;
                }
                return false;
            }
        });
    }

    public void setCallback(LDOperationCallback callback) {
        this.callback = callback;
    }

    /**
     * Fits the image to the view again, centred, on the next layout.
     */
    public void resetIsCenter() {
        iscenter = false;
        scale = 1f;
        fitCenter();
    }

    private void notifyCallback(String name) {
        if (callback != null) {
            callback.doCallbackOnData(name);
        }
    }

    private void fitCenter() {
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        // Leaves iscenter false while there is nothing to fit, so a later layout tries again.
        if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // For example, a 1000x500 image in a 500x500 view gives s = min(0.5, 1) = 0.5. The result
        // is 500x250, shifted down by 125 to centre it.
        float s = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
        matrix.reset();
        matrix.postScale(s, s);
        matrix.postTranslate((vw - d.getIntrinsicWidth() * s) / 2f, (vh - d.getIntrinsicHeight() * s) / 2f);
        setImageMatrix(matrix);
        iscenter = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A changed layout also refits, which drops any zoom.
        if (!iscenter || changed) {
            scale = 1f;
            fitCenter();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        iscenter = false;
        scale = 1f;
        fitCenter();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always true, so the view keeps receiving the rest of each gesture.
        return true;
    }
}
