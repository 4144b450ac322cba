/*
 * Touch events reach ViewPager only while paging is enabled. A scroller whose duration can be
 * scaled is put into ViewPager by reflection when the pager is constructed.
 */
package com.zoho.livechat.android.chatui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * The full-screen image pager. Swiping can be switched off while an image is zoomed, and page
 * changes run through an ImageScroller so their duration can be scaled.
 */
public class ImagePager extends ViewPager {
    private boolean pagingEnabled = true;
    private ImageScroller scroller;

    public ImagePager(Context context) {
        super(context);
        installScroller();
    }

    public ImagePager(Context context, AttributeSet attrs) {
        super(context, attrs);
        installScroller();
    }

    private void installScroller() {
        try {
            // Replaces ViewPager's private mScroller field. If the field is missing or cannot be
            // set, the exception is printed, scroller stays null and setScrollDurationFactor does
            // nothing.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            scroller = new ImageScroller(getContext(), new DecelerateInterpolator());
            field.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public void setScrollDurationFactor(double factor) {
        if (scroller != null) {
            scroller.setScrollDurationFactor(factor);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off, both methods return false without calling ViewPager, so no swipe starts
        // and the touch stays with the child view.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
