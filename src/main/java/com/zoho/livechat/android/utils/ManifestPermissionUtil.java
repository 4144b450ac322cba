package com.zoho.livechat.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.constants.StringConstants;

/**
 * Permissions the user has refused for good ("don't ask again"): for those the chat shows its own
 * dialog pointing to the app settings instead of the system prompt.
 */
public class ManifestPermissionUtil {

    private static SharedPreferences prefs() {
        return DeviceConfig.getContext().getSharedPreferences(StringConstants.SIQ_PERMISSION_PREFS, Context.MODE_PRIVATE);
    }

    public static boolean containsBlockPermission(String permission) {
        return prefs().getBoolean(permission, false);
    }

    public static void addBlockPermission(String permission) {
        prefs().edit().putBoolean(permission, true).commit();
    }

    /**
     * A shown dialog explaining msg, with a button to the app's settings page.
     */
    public static Dialog getAlertDialog(final Activity activity, int requestCode, String msg) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }
}
