/*
 * Classifies and shifts colours by channel arithmetic. Alpha is always kept as it is, and only
 * red, green and blue change.
 */
package com.zoho.salesiqembed.android.utils;

import android.graphics.Color;

public class ColorUtil {
    public static boolean isColorDark(int color) {
        // Luma weights 0.299, 0.587 and 0.114. Pure blue gives darkness 1 - 0.114 = 0.886, so it
        // counts as dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness >= 0.5;
    }

    public static int getLighterColor(int color) {
        // Each channel c becomes about 0.4c + 153, pulling it toward white, so black turns to grey
        // near 153.
        int r = (int)((Color.red(color) * 0.39999998f / 255 + 0.6f)*255);
        int g = (int)((Color.green(color) * 0.39999998f / 255 + 0.6f)*255);
        int b = (int)((Color.blue(color) * 0.39999998f / 255 + 0.6f)*255);
        return Color.argb(Color.alpha(color), r, g, b);
    }

    public static int getDarkerColor(int color) {
        float difference = 0.6f;
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Each channel is scaled by 0.6 and truncated, so 200 becomes 120.
        r = Math.max((int)(r * difference), 0);
        g = Math.max((int)(g * difference), 0);
        b = Math.max((int)(b * difference), 0);
        return Color.argb(a, r, g, b);
    }
}
