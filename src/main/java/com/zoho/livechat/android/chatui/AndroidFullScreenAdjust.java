/*
 * Keeps an activity's content view as tall as the part of the window that is still visible, so an
 * on-screen keyboard does not hide it. assistActivity creates an instance that listens for global
 * layouts on the first child of the content frame. On each layout pass it measures the visible
 * display frame, and only when that height differs from the last one seen does it rewrite the
 * child's layout height and request a new layout.
 */
package com.zoho.livechat.android.chatui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.constants.SystemUtil;

public class AndroidFullScreenAdjust {

    private View mChildOfContent;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    private Activity activity;

    /**
     * Call this after the content view is set, because the first child of android.R.id.content is
     * read at once. The registered listener keeps the instance alive.
     */
    public static void assistActivity(Activity activity) {
        new AndroidFullScreenAdjust(activity);
    }

    private AndroidFullScreenAdjust(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        this.activity = activity;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int rootViewHeight = mChildOfContent.getRootView().getHeight();
            int heightDifference = rootViewHeight - (usableHeightNow);
            // A shrink of more than a quarter of the root height is treated as the keyboard being
            // up. For example, root 2000 and usable 1100 give a difference of 900, which is more
            // than 500, so the height becomes 1100, plus the status bar height on Lollipop and
            // later.
            if (heightDifference > (rootViewHeight / 4)) {
                frameLayoutParams.height = rootViewHeight - heightDifference;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    frameLayoutParams.height += SystemUtil.getStatusBarHeight(activity);
                }
            } else {
                // Otherwise the full device height is restored, less the status bar before
                // Lollipop.
                frameLayoutParams.height = DeviceConfig.getDeviceHeight();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    frameLayoutParams.height -= SystemUtil.getStatusBarHeight(activity);
                }
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

}
