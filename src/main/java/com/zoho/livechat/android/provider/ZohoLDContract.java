package com.zoho.livechat.android.provider;

import android.net.Uri;

import com.zoho.livechat.android.utils.ResourceUtil;

/**
 * Tables of the chat store and the values kept in their TYPE, STATUS and TRSTATUS columns.
 */
public class ZohoLDContract {
    public static final String AUTHORITY = ResourceUtil.getPackageName() + ".livechat";
    public static final Uri BASE = Uri.parse("content://" + AUTHORITY);

    /**
     * The list shows one view type per constant, in this order.
     */
    public enum MSGTYPE { QUESTION, STARTTIMER, MESSAGE, ATTIMAGE, ATTOTHER, ENDCHATSUPPORT, INFOMSG }

    public enum MSGSTATUS {
        NOTSENT(1), SENDING(2), ONPROGRESS(3), ONSUCCESS(4), SENT(5), FAILURE(6), DELIVERED(7), OFFLINE(8);

        private final int value;

        MSGSTATUS(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static MSGSTATUS fromValue(int value) {
            for (MSGSTATUS status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return null;
        }
    }

    public enum TRSTATUS { NOTOPEN, OPEN, CLOSED }

    public static class ChatMessage {
        public static final String TABLE = "ldchatmsg";
        public static Uri contenturi = Uri.withAppendedPath(BASE, TABLE);
    }

    public static class ChatTranscript {
        public static final String TABLE = "ldchathistory";
        public static Uri contenturi = Uri.withAppendedPath(BASE, TABLE);
    }

    public static class PushNotification {
        public static final String TABLE = "ldpushnotification";
        public static Uri contenturi = Uri.withAppendedPath(BASE, TABLE);
    }
}
