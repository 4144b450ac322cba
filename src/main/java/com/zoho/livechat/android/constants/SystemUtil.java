package com.zoho.livechat.android.constants;

import android.app.Activity;

import java.io.File;

/**
 * Screenshot state shared by the chat screen and the capture code.
 */
public class SystemUtil {
    public static boolean istakescreenshot = false;
    public static File screenurl = null;

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
