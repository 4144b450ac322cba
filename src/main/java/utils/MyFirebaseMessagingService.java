package utils;

import activities.MainActivity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import application.oneonone.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.utils.RegisterUtil;
import com.zoho.salesiqembed.android.NotificationService;

/**
 * Turns each received notification payload into a system notification that opens MainActivity on a
 * tap.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final int NOTIFICATION_REQUEST_CODE = 1410;
    public static final String CHANNEL_ID = "MAIN";
    public MyFirebaseMessagingService(){}

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Chat payloads (data with "addInfo") belong to the support chat.
        NotificationService.handleNotification(this, remoteMessage.getData(), 0);
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // getNotification() returns null for data-only messages. The resulting
        // NullPointerException is caught, so such messages post nothing.
        try{
            String title = notification.getTitle();
            String content = notification.getBody();
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Every notification shares request code 1410, and FLAG_ONE_SHOT lets the pending
            // intent fire only once; current Android requires it to be immutable.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_REQUEST_CODE, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.fileicon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed ID 1 means each new notification replaces the one already shown rather
            // than stacking.
            notificationManager.notify(1 /* ID of notification */, notificationBuilder.build());

        }
        catch(NullPointerException e){

        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        sendRegistrationToServer(token);
    };
    // The support chat registers the token in its preference "fcmid" for chat pushes once its
    // server allows them; a token that arrives after that is registered at once.
    private void sendRegistrationToServer(String token) {
        SharedPreferences preferences = DeviceConfig.getPreferences();
        preferences.edit().putString("fcmid", token).commit();
        if ("true".equals(preferences.getString("pushallowed", null)))
            new RegisterUtil(true, preferences.getBoolean("istestdevice", false), false).start();
    }
}
