/*
 * Builds the settings overflow menu for an activity and carries out logout. initOverflow makes the
 * view with ID R.id.menu open a popup whose items start the contact, support or subscription
 * screens or call logoutDialog. After confirmation, logoutDialog removes the stored session row
 * through the given DatabaseHelper and clears the SessionStore session, WebView cookies, two
 * in-memory fields of the application object and a saved preference, then opens LoginActivity.
 */
package utils;

import activities.ContactActivity;
import activities.LoginActivity;
import activities.MyApplication;
import activities.MySupportActivity;
import activities.SubscriptionActivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import application.oneonone.R;

import utils.db.DatabaseHelper;
import utils.session.SessionStore;

public class SettingsHelper {
    private Activity activity;
    private DatabaseHelper databaseHelper;

    public SettingsHelper(Activity activity, DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        this.activity = activity;
    }
    public void initOverflow(View layout) {
        View menu = layout.findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(activity, v);
                // Items from R.menu.menu_settings, if any, come before the four added below;
                // clicks on IDs other than 0 to 3 do nothing.
                activity.getMenuInflater().inflate(R.menu.menu_settings, popup.getMenu());

                // These IDs drive the dispatch below: 0 logs out, 1 opens contact, 2 opens
                // support, 3 opens subscriptions.
                popup.getMenu().add(0, 1, 0, "Contact Us");
                // All four share order 0, so they appear in the order added: Contact Us,
                // Subscription Management, Support, Logout. Tapping Support, for example, yields
                // ID 2 and opens MySupportActivity.
                popup.getMenu().add(0, 3, 0, "Subscription Management");
                popup.getMenu().add(0, 2, 0, "Support");
                popup.getMenu().add(0, 0, 0, "Logout");

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == 0) {
                            logoutDialog();
                        } else if (item.getItemId() == 1) {
                            Intent intent = new Intent(activity, ContactActivity.class);
                            activity.startActivity(intent);
                        }else if (item.getItemId() == 2) {
                            Intent intent = new Intent(activity, MySupportActivity.class);
                            activity.startActivity(intent);
                        }else if (item.getItemId() == 3) {
                            Intent intent = new Intent(activity, SubscriptionActivity.class);
                            activity.startActivity(intent);
                        }
                        // Returns false for every item, matched or not.
                        return false;
                    }
                });
                popup.show();
            }
        });

    }
    public void logoutDialog(){
        AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setTitle(activity.getString(R.string.logout_header));
        alert.setMessage(activity.getString(R.string.logout_confirm));
        // Back presses and outside taps do not close the dialog; only its two buttons do.
        alert.setCancelable(false);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "logout", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The stored row goes first, then the in-memory session, so neither copy of the
                // session survives logout.
                databaseHelper.deleteSession();
                SessionStore.getInstance().setSession(null);

                //Remove all WebView cookies
                CookieManager cookieManager = CookieManager.getInstance();
                // Created before the version check because sync() below runs on both paths.
                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(activity);
                //if running over lollipop, require new method to clear cookies
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On Lollipop and later, removal is asynchronous and the callback only logs
                    // the Boolean result.
                    cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean value) {
                            Log.d("REMOVED", "Cookie removed: " + value);
                        }
                    });
                } else {
                    cookieManager.removeAllCookie();
                }
                cookieSyncManager.sync();
                //removes the variables from memory
                MyApplication application = ((MyApplication) activity.getApplicationContext());
                application.registrationForm = null;
                application.cart= null;
                //removes the session id from storage
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor spe = sp.edit();
                spe.remove("registration_session_id");
                // commit() writes synchronously, so the preference is gone before the login screen
                // starts.
                spe.commit();

                Intent intent = new Intent(activity, LoginActivity.class);
                // The current activity is not finished here, so it stays beneath the login screen
                // on the back stack.
                activity.startActivity(intent);
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }
}
