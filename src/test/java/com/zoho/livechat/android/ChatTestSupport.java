package com.zoho.livechat.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubs.chat.ChatServer;

/**
 * One chat server replacement for the whole test JVM (the chat host setting is read once), and
 * the settings that point the chat at it.
 */
final class ChatTestSupport {
    static final String APPKEY = "oneonone-test-appkey";
    static final String ACCESSKEY = "oneonone-test-accesskey";

    private ChatTestSupport() {
    }

    static synchronized ChatServer server() throws Exception {
        ChatServer server = application.oneonone.Servers.chat();
        server.reset();
        return server;
    }

    /** Sets the key settings MyApplication's init reads. */
    static void useKeys(String appkey, String accesskey) {
        System.setProperty(ZohoLiveChat.APPKEY_SETTING, appkey);
        System.setProperty(ZohoLiveChat.ACCESSKEY_SETTING, accesskey);
    }

    /** Runs the main looper until the condition holds (30 s at most, for a loaded machine). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
