/*
 * Keeps process-wide state that screens read and write through the application object: the sign-up
 * form, the cart and the chosen child. These stay until a screen clears them. onCreate starts
 * Firebase, live chat, an analytics tracker and, on Android O and later, the notification channel
 * that the messaging service posts to. trackScreen sends screen views through that tracker.
 */
package activities;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.zoho.livechat.android.ZohoLiveChat;

import communication.models.CCart;
import communication.models.CRegistrationForm;
import communication.models.CUser;

import utils.MyFirebaseMessagingService;

/**
 * Holds the sign-up form, the cart and the chosen child while the user moves between screens, and
 * starts the SDKs the app uses.
 */
public class MyApplication extends Application {
    public static boolean isConnected;

    public CRegistrationForm registrationForm;
    public CCart cart;
    public CUser selectedChild;

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase reads its options from the string resources (google_app_id, ...).
        if (FirebaseApp.getApps(this).isEmpty())
            FirebaseApp.initializeApp(this);
        ZohoLiveChat.init(this);
        tracker = GoogleAnalytics.getInstance(this).newTracker(getString(application.oneonone.R.string.ga_trackingId));
        // Notification channels exist only from API 26. Creating a channel again with an id that
        // already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(MyFirebaseMessagingService.CHANNEL_ID,
                    getString(application.oneonone.R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Uses the tracker built in onCreate, which runs before any activity of the process.
     */
    public void trackScreen(String screenName) {
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
