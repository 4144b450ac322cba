package application.oneonone;

import com.zoho.livechat.android.ZohoLiveChat;
import stubs.chat.ChatServer;
import stubs.platform.PlatformServer;

/**
 * Starts the stub servers the app talks to, once per class loader, and points the app's settings
 * at them. TestApp calls it before the application starts, since the app reads the settings then.
 */
public final class Servers {
    private static PlatformServer platform;
    private static ChatServer chat;

    public static synchronized void start() {
        platform();
        chat();
    }

    public static synchronized PlatformServer platform() {
        if (platform == null) {
            try {
                platform = PlatformServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("oneonone.api.host", platform.baseUrl());
            System.setProperty("oneonone.live.host", platform.baseUrl() + "live");
            System.setProperty("oneonone.identity.host", platform.baseUrl());
        }
        return platform;
    }

    public static synchronized ChatServer chat() {
        if (chat == null) {
            try {
                chat = ChatServer.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("oneonone.chat.host", chat.host());
            System.setProperty(ZohoLiveChat.TRUSTCERT_SETTING, chat.certificate().getPath());
            System.setProperty(ZohoLiveChat.APPKEY_SETTING, "oneonone-test-appkey");
            System.setProperty(ZohoLiveChat.ACCESSKEY_SETTING, "oneonone-test-accesskey");
        }
        return chat;
    }
}
