/*
 * Keeps device facts and one context in static fields, so initialize must run before
 * getPreferences, the network checks or getDeviceCarrier, all of which read that context. The
 * screen size is read once in initialize and is not refreshed later. The network and carrier
 * helpers catch any exception and return false, "none" or "" instead, so they never throw to
 * callers. The UI-live flag is volatile, so a write made on one thread is seen by readers on other
 * threads.
 */
package com.zoho.livechat.android.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.zoho.livechat.android.constants.StringConstants;

/**
 * Device facts and the chat's private preferences, set up by initialize.
 */
public class DeviceConfig {
    private static Context context;
    private static int deviceWidth;
    private static int deviceHeight;
    private static volatile boolean uilive = false;

    public static void initialize(Context ctx) {
        // Prefers the application context, so the static field does not hold an activity alive.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        deviceWidth = metrics.widthPixels;
        deviceHeight = metrics.heightPixels;
    }

    public static Context getContext() {
        return context;
    }

    public static SharedPreferences getPreferences() {
        // Every call opens the same private preferences file, so all callers share one store under
        // this name.
        return context.getSharedPreferences(StringConstants.SIQ_OPERATIONS_PREFS, Context.MODE_PRIVATE);
    }

    public static String getLogName() {
        return "LiveChat";
    }

    public static int getDeviceWidth() {
        return deviceWidth;
    }

    public static int getDeviceHeight() {
        return deviceHeight;
    }

    /**
     * True while the chat screen is on display; getUILive reads the same flag.
     */
    public static void setChatUILive(boolean live) {
        uilive = live;
    }

    public static boolean getUILive() {
        return uilive;
    }

    public static String getProduct() {
        // Falls back to a fixed name when the model is not set.
        return Build.MODEL != null ? Build.MODEL : "android";
    }

    public static String getOSVersion() {
        // When the release name is missing, the SDK level is used as text instead.
        return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getUserAgentDetails() {
        // For release "13" and model "X1 " this gives "Android/13 (X1)"; trim removes stray spaces
        // from the model.
        return "Android/" + getOSVersion() + " (" + getProduct().trim() + ")";
    }

    public static boolean isConnectedToInternet() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static String getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Wi-Fi is reported as "wifi", and other active networks use the platform's type name,
            // such as "MOBILE".
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            return info != null ? info.getTypeName() : "none";
        } catch (Exception e) {
            return "none";
        }
    }

    public static String getDeviceCarrier() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service leads to an exception that is caught below, so the
            // result is "".
            return tm.getNetworkOperatorName();
        } catch (Exception e) {
            return "";
        }
    }
}
