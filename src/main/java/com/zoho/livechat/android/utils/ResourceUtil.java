package com.zoho.livechat.android.utils;

import android.content.Context;
import android.util.TypedValue;

import java.lang.reflect.Field;

/**
 * Looks chat resources up by name in the app's R class, so the chat code needs no compile-time
 * reference to R. Styleables are reflected too, which Resources.getIdentifier cannot do.
 */
public class ResourceUtil {
    private static final String RPACKAGE = "application.oneonone";

    public static String getPackageName() {
        return RPACKAGE;
    }

    /**
     * The value of R.type.name in package pkg, or 0 when there is none.
     */
    public static int getResourceIdByName(String pkg, String type, String name) {
        try {
            Class<?> rclass = Class.forName(pkg + ".R$" + type);
            Field field = rclass.getField(name);
            return field.getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    public static int[] getResourceDeclareStyleableIntArray(String name) {
        try {
            Class<?> rclass = Class.forName(getPackageName() + ".R$styleable");
            return (int[]) rclass.getField(name).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static int fetchPrimaryColor(Context context) {
        return themeColor(context, getResourceIdByName(getPackageName(), "attr", "colorPrimary"));
    }

    public static int fetchPrimaryColorDark(Context context) {
        return themeColor(context, getResourceIdByName(getPackageName(), "attr", "colorPrimaryDark"));
    }

    public static int fetchNavigationBarColor(Context context) {
        return themeColor(context, android.R.attr.navigationBarColor);
    }

    private static int themeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (attr != 0 && context.getTheme().resolveAttribute(attr, value, true)) {
            if (value.resourceId != 0) {
                return context.getResources().getColor(value.resourceId);
            }
            return value.data;
        }
        return 0xFF1A3C8C;
    }
}
