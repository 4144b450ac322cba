package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import activities.MainActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.google.firebase.messaging.RemoteMessage;
import com.zoho.livechat.android.config.DeviceConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void deliveredMessageIsShownOnMainChannelAndOpensHome() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // a message as the messaging library hands it on while the app is in the foreground
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.notification.title", "New lesson");
        message.putString("gcm.notification.body", "Algebra 2 is out");
        service.onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(MyFirebaseMessagingService.CHANNEL_ID));
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(MyFirebaseMessagingService.CHANNEL_ID, notification.getChannelId());
        assertEquals("New lesson", shadowOf(notification).getContentTitle());
        assertEquals("Algebra 2 is out", shadowOf(notification).getContentText());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void newTokenIsKeptForTheChatPushRegistration() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("token-1");
        assertEquals("token-1", DeviceConfig.getPreferences().getString("fcmid", null));
    }
}
