package com.zoho.livechat.android;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zoho.livechat.android.chatui.LDChatUI;
import com.zoho.livechat.android.comm.LiveChatAdapter;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.constants.TagConstants;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.ZohoLDContract;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import activities.MySupportActivity;
import application.oneonone.AppDriver;
import application.oneonone.R;

/**
 * The chat screen as a user reaches it: the app's chat started as MyApplication starts it, then
 * the support screen's start_chat_btn.
 */
final class ChatScreen {
    final AppDriver app = new AppDriver();
    LiveChatActivity chat;

    /**
     * Starts the app's chat again (the server was reset after the app started) and opens the chat
     * screen from the support screen.
     */
    static ChatScreen open() {
        // A fresh install: no chats stored (the chat's database outlives a test).
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        CursorUtility.INSTANCE.delete(cr, ZohoLDContract.ChatMessage.contenturi, null, null);
        CursorUtility.INSTANCE.delete(cr, ZohoLDContract.ChatTranscript.contenturi, null, null);
        LDChatConfig.resetCompleteValues();
        ZohoLiveChat.init(RuntimeEnvironment.getApplication());
        ChatScreen s = new ChatScreen();
        s.app.until(() -> LiveChatAdapter.getStatus() == LiveChatAdapter.Status.CONNECTED);
        return s.reopen();
    }

    /** Opens the chat screen from the support screen, with the chat as it stands. */
    ChatScreen reopen() {
        app.start(new Intent(AppDriver.app(), MySupportActivity.class)).click("start_chat_btn");
        chat = (LiveChatActivity) app.current;
        return this;
    }

    LDChatUI ui() {
        return (LDChatUI) chat.getSupportFragmentManager().findFragmentByTag(TagConstants.SALESIQUI);
    }

    ChatScreen until(BooleanSupplier condition) {
        app.until(condition);
        return this;
    }

    ChatScreen send(String text) {
        app.type("ldtxtmsg", text);
        app.click("ldsendbtnlayout");
        return this;
    }

    String title() {
        return String.valueOf(chat.getSupportActionBar().getTitle());
    }

    String subtitle() {
        CharSequence s = chat.getSupportActionBar().getSubtitle();
        return s == null ? "" : s.toString();
    }

    boolean visible(int id) {
        return chat.findViewById(id).getVisibility() == View.VISIBLE;
    }

    ListView list() {
        return chat.findViewById(R.id.chathist);
    }

    /** Each row of the chat list as bound now. */
    List<View> rows() {
        List<View> rows = new ArrayList<>();
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** The texts a row shows. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    /** All texts the list shows, row after row. */
    List<String> shown() {
        List<String> out = new ArrayList<>();
        for (View row : rows()) {
            out.addAll(texts(row));
        }
        return out;
    }

    boolean shows(String text) {
        return shown().stream().anyMatch(t -> t.contains(text));
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** STATUS of the newest message row holding this text, or -1 when there is none. */
    static int status(String text) {
        Cursor c = CursorUtility.INSTANCE.executeQuery("ldchatmsg", new String[]{"STATUS"}, "MESSAGE LIKE ?",
                new String[]{"%" + text + "%"}, null, null, "_id DESC", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }
}
