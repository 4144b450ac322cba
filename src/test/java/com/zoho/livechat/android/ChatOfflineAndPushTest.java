/*
 * Covers the visitor's side when no operator is online and when an operator starts the chat, using
 * ChatScreen for the screen and the ChatServer stub for the other end. Before each test, setUp
 * only fetches the stub; each test sets operators online or offline and opens the screen itself.
 * count reads message rows straight from the store, and deliver wraps a push the stub recorded
 * into a RemoteMessage handed to the app's messaging service. Assertions check stored chat state,
 * the notification shown and what the stub received.
 */
package com.zoho.livechat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.zoho.livechat.android.chatui.Department;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.config.LDChatConfig.LDChatSTATUS;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.ZohoLDContract.MSGSTATUS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import application.oneonone.R;
import stubs.chat.ChatServer;
import utils.MyFirebaseMessagingService;

/**
 * Leaving a message when no operator can chat, chat pushes and operator-started chats, from the
 * chat screen and the app's messaging service, against the chat server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatOfflineAndPushTest {
    private ChatServer server;
    private ChatScreen s;

    @Before
    public void setUp() throws Exception {
        server = ChatTestSupport.server();
    }

    /**
     * Counts ldchatmsg rows matching the where clause and its arguments; the cursor is closed in
     * finally even if getCount throws.
     */
    private static int count(String where, String... args) {
        Cursor c = CursorUtility.INSTANCE.executeQuery("ldchatmsg", new String[]{"_id"}, where, args, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void withNoOperatorOnlineTheQuestionIsLeftAsAMessage() {
        server.setOperatorsOnline(false);
        s = ChatScreen.open();
        // The app has taken in the offline state once the ustatus preference reads "Offline", and
        // only then is the question sent.
        s.until(() -> "Offline".equals(DeviceConfig.getPreferences().getString("ustatus", null)));
        s.send("Where is my certificate?");
        s.until(() -> ChatScreen.dialog() != null && ChatScreen.dialog().isShowing());
        ListView list = ChatScreen.find(ChatScreen.dialog().getWindow().getDecorView(), ListView.class);
        // With no operator online the second department lists with status 0, yet it can still be
        // picked; the click passes position and id 1.
        assertEquals(0, ((Department) list.getAdapter().getItem(1)).getStatus());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        // nobody can take the chat: it is missed, reported, and the offline form offers the question
        s.until(() -> s.visible(R.id.ldofflinelayout));
        assertFalse(s.visible(R.id.livechatlistlayout));
        assertEquals("Where is my certificate?", ((EditText) s.chat.findViewById(R.id.ld_offlineedit)).getText().toString());
        // The stub gets exactly one missed-chat report, made in "visitor" mode.
        s.until(() -> server.missedReports().size() == 1);
        assertEquals("visitor", server.missedReports().get(0).get("mode"));
        assertEquals(LDChatSTATUS.NOTOPEN, LDChatConfig.getChatStatus());

        ((EditText) s.chat.findViewById(R.id.ld_offlineedit)).setText("Where is my certificate? Please e-mail me.");
        Toolbar bar = s.chat.findViewById(R.id.livechattoolbar);
        assertTrue(bar.getMenu().findItem(R.id.livechatsend).isVisible());
        // Sending goes through the toolbar's send menu item, and the message reaches the stub with
        // the picked department's deptid "2".
        bar.getMenu().performIdentifierAction(R.id.livechatsend, 0);
        s.until(() -> server.offlineMessages().size() == 1);
        Map<String, String> left = server.offlineMessages().get(0);
        assertEquals("Where is my certificate? Please e-mail me.", left.get("msg"));
        assertEquals("2", left.get("deptid"));
        // the message is stored and shown as left offline
        s.until(() -> count("STATUS=?", String.valueOf(MSGSTATUS.OFFLINE.value())) == 1);
        s.until(() -> s.shows("Please e-mail me."));
        assertTrue(s.visible(R.id.livechatlistlayout));
        assertFalse(s.visible(R.id.ldofflinelayout));
    }

    /** The app's messaging service gets a message as the messaging library hands it on. */
    private static void deliver(MyFirebaseMessagingService service, Map<String, String> data) {
        // The title and body entries become the notification's title and body, and every other key
        // stays as data. For example, {chid: c1, title: Alice, body: Hello} gives data chid=c1
        // plus notification title Alice and body Hello.
        Bundle message = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) {
            if (!e.getKey().equals("title") && !e.getKey().equals("body")) {
                message.putString(e.getKey(), e.getValue());
            }
        }
        message.putString("gcm.n.e", "1");
        message.putString("gcm.notification.title", data.get("title"));
        message.putString("gcm.notification.body", data.get("body"));
        service.onMessageReceived(new RemoteMessage(message));
    }

    @Test
    public void operatorStartedChatArrivesByPushAndTheFirstReplyJoinsIt() {
        server.setOperatorsOnline(true);
        s = ChatScreen.open();
        String annonid = DeviceConfig.getPreferences().getString("annonid", null);
        // The service is built by Robolectric; its new token must reach the stub under the
        // visitor's annonid before any push is looked up.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("device-token-1");
        s.until(() -> "device-token-1".equals(server.pushToken(annonid)));

        // the visitor leaves the chat screen; an operator starts a chat with them
        s.chat.onBackPressed();
        // Pausing and stopping the activity makes DeviceConfig.getUILive() read false, so the push
        // is handled while no chat screen is live.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(s.chat);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(s.chat);
        s.app.settle();
        assertFalse(DeviceConfig.getUILive());
        String chid = server.startProactive(annonid, "Alice", "Hello! Need help with your lessons?");
        List<Map<String, String>> pushes = server.pushes("device-token-1");
        // Starting the proactive chat must produce exactly one push for the registered token.
        assertEquals(1, pushes.size());
        deliver(service, pushes.get(0));

        // stored as an open chat with that operator, and notified
        assertEquals(chid, LDChatConfig.getChatId());
        assertEquals(LDChatSTATUS.CHAT, LDChatConfig.getChatStatus());
        assertEquals("Alice", DeviceConfig.getPreferences().getString("attname", null));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The push is shown as notification id 1, with the operator's first line as its text.
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals("Hello! Need help with your lessons?", shadowOf(shown).getContentText());

        // it opens in the chat screen with what the operator said; the first reply joins it
        s.reopen().until(() -> s.shows("Hello! Need help with your lessons?"));
        assertEquals("Alice", s.title());
        s.send("Yes, with algebra");
        // The first reply makes the stub mark the chat joined and brings the message to DELIVERED;
        // the stub's visitor id then matches the app's.
        s.until(() -> server.chat(chid).joined);
        s.until(() -> ChatScreen.status("Yes, with algebra") == MSGSTATUS.DELIVERED.value());
        s.until(() -> server.chat(chid).visitorid.equals(LDChatConfig.getVisId()));
        // Once joined, a later message goes through as a normal send and reaches SENT.
        s.send("Chapter 3");
        s.until(() -> ChatScreen.status("Chapter 3") == MSGSTATUS.SENT.value());
        assertEquals("Chapter 3", server.chat(chid).messages.get(server.chat(chid).messages.size() - 1).get("msg"));
    }
}
