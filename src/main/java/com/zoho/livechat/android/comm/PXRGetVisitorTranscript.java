/*
 * Runs the transcript fetch on a background daemon thread named "transcript", waits for the fetch
 * helper to finish, and then sends a local "receivelivechat" broadcast whose extras ask the chat
 * screen to refresh and jump to the last message.
 */
package com.zoho.livechat.android.comm;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.GetVisitorTranscriptUtil;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.operation.LDOperationCallback;

/**
 * Fetches the visitor's transcript from a message time on (0 for all of it), stores its entries
 * and then asks the chat screen to refresh.
 */
public class PXRGetVisitorTranscript {
    private LDOperationCallback handler;

    public PXRGetVisitorTranscript(LDOperationCallback handler) {
        this.handler = handler;
    }

    public void request(final long from) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GetVisitorTranscriptUtil util = new GetVisitorTranscriptUtil();
                    util.request(from);
                    // Waiting here means the refresh goes out only after the fetch ends; if the
                    // wait is interrupted, the catch logs it and no broadcast is sent.
                    util.join();
                    Intent intent = new Intent("receivelivechat");
                    intent.putExtra("message", "refresh");
                    intent.putExtra("movetolast", "true");
                    // This needs LDChatConfig.appinstance set before the thread runs;
                    // LocalBroadcastManager delivers only to receivers registered inside this app.
                    LocalBroadcastManager.getInstance(LDChatConfig.appinstance).sendBroadcast(intent);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, "transcript");
        // As a daemon, this thread does not keep the JVM alive if the fetch is still running.
        thread.setDaemon(true);
        thread.start();
    }
}
