package utils;

import activities.MainActivity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import application.oneonone.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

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
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // getNotification() returns null for data-only messages. The resulting
        // NullPointerException is caught, so such messages post nothing.
        try{
            String title = notification.getTitle();
            String content = notification.getBody();
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Every notification shares request code 1410, and FLAG_ONE_SHOT lets the pending
            // intent fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_REQUEST_CODE, intent, PendingIntent.FLAG_ONE_SHOT);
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
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        sendRegistrationToServer(s);
    };
    private void sendRegistrationToServer(String token) {
    }
}
