/*
 * Holds the visitor's chat state in static fields shared across the app: ids, chat status,
 * counters and flags, the type and times of the previously shown message, and the department list.
 * The id setters persist only when DeviceConfig has a context, so DeviceConfig.initialize should
 * run first; before that they change memory alone. The getDateDiff pair turns times into day
 * labels, with "today" taken from the server clock through the stored "stime" offset. There are
 * three reset levels: resetValues clears the chat's ids and flags, resetPrevMsgValues clears the
 * previous-message state, and resetCompleteValues clears both, plus the status and stored chat
 * keys.
 */
package com.zoho.livechat.android.config;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;

import com.zoho.livechat.android.VisitorChat;
import com.zoho.livechat.android.comm.LiveChatAdapter;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.livechat.android.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * State of the visitor's chat. Chat and visitor ids are "resend" while unknown, never null, and are
 * kept in the preferences "chatid" and "visid" as well.
 */
public class LDChatConfig {
    /**
     * isChatActive treats CHAT, TIMER and ENDTIMER as active; NOTOPEN is both the start value and
     * the value after a complete reset.
     */
    public enum LDChatSTATUS { NOTOPEN, CHAT, TIMER, ENDTIMER, FEEDBACK }

    public enum PrevMsgType { VISITOR, AGENT, IMAGE }

    public static Application appinstance;
    public static VisitorChat chatObject = new VisitorChat();
    public static int chattranscount = 0;
    public static int newmsgcount = 0;
    public static int unreadmessages = 0;
    public static boolean isquesset = false;
    public static boolean isStartChat = false;
    public static boolean istriggerenabled = false;
    public static boolean isproactiveenabled = false;
    /**
     * These are boxed and start unset, so they read null until assigned, and unboxing them before
     * then throws.
     */
    public static Boolean hideembed;
    public static Boolean chatallowed;
    public static String deptid;

    /**
     * isChatActive compares against this same literal, so the sentinel must match everywhere it is
     * used.
     */
    private static String chatid = "resend";
    private static String visid = "resend";
    private static LDChatSTATUS chatstatus = LDChatSTATUS.NOTOPEN;
    private static boolean statusques = false;
    private static boolean addvisitstatus = false;
    private static PrevMsgType prevmsgtype;
    /**
     * These are boxed, but their setters turn null into 0, so the getters never return null.
     */
    private static Long prevshowntime = 0L;
    private static Long prevshownday = 0L;
    private static long prevtime = 0L;
    private static ArrayList<Hashtable> departments = new ArrayList<Hashtable>();

    public static String getChatId() {
        return chatid;
    }

    public static void setChatId(String id) {
        // A null id becomes "resend", and that value is saved, not just kept in memory.
        chatid = id != null ? id : "resend";
        save("chatid", chatid);
    }

    public static String getVisId() {
        return visid;
    }

    public static void setVisId(String id) {
        visid = id != null ? id : "resend";
        save("visid", visid);
    }

    private static void save(String key, String value) {
        // Without a context the field is still updated; only the preferences write is skipped.
        if (DeviceConfig.getContext() != null) {
            // commit writes synchronously, so the value is on disk when the setter returns.
            DeviceConfig.getPreferences().edit().putString(key, value).commit();
        }
    }

    public static LDChatSTATUS getChatStatus() {
        return chatstatus;
    }

    public static void setChatStatus(LDChatSTATUS status) {
        chatstatus = status;
    }

    public static boolean getStatusQues() {
        return statusques;
    }

    public static void setStatusQues(boolean ques) {
        statusques = ques;
    }

    /**
     * True while a visitor waits to be added; the connect callback then sends the question.
     */
    public static void setAddVisitStatus(boolean status) {
        addvisitstatus = status;
    }

    public static boolean getAddVisitStatus() {
        return addvisitstatus;
    }

    public static void setPrevMsgType(PrevMsgType type) {
        prevmsgtype = type;
    }

    public static Long getPrevShownTime() {
        return prevshowntime;
    }

    public static void setPrevShownTime(Long time) {
        prevshowntime = time != null ? time : 0L;
    }

    public static Long getPrevShownDay() {
        return prevshownday;
    }

    public static void setPrevShownDay(Long day) {
        prevshownday = day != null ? day : 0L;
    }

    public static void setPrevTime(long time) {
        prevtime = time;
    }

    /**
     * "" when both times fall on the same day, otherwise the day label of now.
     */
    public static String getDateDiff(Long prevDay, Long now) {
        // A previous day of 0 means nothing has been shown yet, so no label is produced.
        if (prevDay == null || now == null || prevDay == 0) {
            return "";
        }
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(prevDay);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(now);
        // The year must match as well, because DAY_OF_YEAR repeats every year; 23:00 on one day
        // and 01:00 on the next differ, so the label for now is returned.
        if (a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)) {
            return "";
        }
        return getDateDiff(now);
    }

    /**
     * The day of time relative to today: today, yesterday, a weekday within the last week, or the
     * date.
     */
    public static String getDateDiff(Long time) {
        if (time == null || time == 0) {
            return "";
        }
        Calendar today = Calendar.getInstance();
        // Today comes from the server clock, while the compared time is used as given; both are
        // then cut to midnight.
        today.setTimeInMillis(getServerTime());
        clear(today);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        clear(day);
        // Whole days between the two midnights; a time in the future gives zero or fewer days and
        // is labelled today.
        long days = (today.getTimeInMillis() - day.getTimeInMillis()) / (24L * 60 * 60 * 1000);
        if (days <= 0) {
            return string("livechat_day_today");
        }
        if (days == 1) {
            return string("livechat_day_yesterday");
        }
        if (days < 7) {
            String[] names = {"livechat_day_sunday", "livechat_day_monday", "livechat_day_tuesday", "livechat_day_wednesday",
                    "livechat_day_thursday", "livechat_day_friday", "livechat_day_saturday"};
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes this
            // array; a day three days back that falls on a Tuesday gives index 2.
            return string(names[day.get(Calendar.DAY_OF_WEEK) - 1]);
        }
        // Seven or more days back shows the date as a two-digit day, a short month name and a
        // four-digit year in the device locale.
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(day.getTime());
    }

    /**
     * Moves the calendar to the start of its day in the default time zone.
     */
    private static void clear(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    private static String string(String name) {
        // Looks the string resource up by name in the app's package; this throws if DeviceConfig
        // has no context.
        return DeviceConfig.getContext().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", name));
    }

    /**
     * Clears the ids and flags of the current chat.
     */
    public static void resetValues() {
        // Going through the setters means the preferences get "resend" too, not only the fields.
        setChatId("resend");
        setVisId("resend");
        deptid = null;
        addvisitstatus = false;
        isStartChat = false;
        newmsgcount = 0;
    }

    public static void resetPrevMsgValues() {
        prevmsgtype = null;
        prevshowntime = 0L;
        prevshownday = 0L;
        prevtime = 0L;
    }

    /**
     * Clears everything of the last chat, including its stored question and operator.
     */
    public static void resetCompleteValues() {
        resetValues();
        resetPrevMsgValues();
        // The status is set directly and is not saved, so only memory is reset here.
        chatstatus = LDChatSTATUS.NOTOPEN;
        statusques = false;
        if (DeviceConfig.getContext() != null) {
            // All five keys are removed in one edit and written together by the single commit.
            SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
            editor.remove("ques");
            editor.remove("attname");
            editor.remove("attenderemail");
            editor.remove("endtimerstart");
            editor.remove("endtimertime");
            editor.commit();
        }
    }

    public static boolean isChatActive() {
        // Both tests must pass: a known id with status FEEDBACK is not active, and "resend" with
        // status CHAT is not active either.
        return !chatid.equals("resend") && (chatstatus == LDChatSTATUS.CHAT || chatstatus == LDChatSTATUS.TIMER || chatstatus == LDChatSTATUS.ENDTIMER);
    }

    /**
     * Now on the server's clock: the client clock less the stored difference "stime".
     */
    public static long getServerTime() {
        long diff = 0;
        try {
            // "stime" is stored as text; a missing value reads "0", and an unparsable value or a
            // null context is caught, so the result falls back to the device clock.
            diff = Long.parseLong(DeviceConfig.getPreferences().getString("stime", "0"));
        } catch (Exception e) {
            diff = 0;
        }
        // For example, a stored "5000" puts server time 5 seconds behind the device clock.
        return System.currentTimeMillis() - diff;
    }

    public static void connectToWMS() {
        LiveChatAdapter.connect();
    }

    /**
     * Marks the visitor's messages still waiting to go out as failed, so they can be resent.
     */
    public static void setUnsent() {
        try {
            ContentValues values = new ContentValues();
            values.put("STATUS", ZohoLDContract.MSGSTATUS.FAILURE.value());
            // Visitor messages in any of the three pending states become FAILURE; TYPE is matched
            // by the enum's ordinal, while STATUS uses each state's value().
            appinstance.getContentResolver().update(ZohoLDContract.ChatMessage.contenturi, values, "STATUS IN (?,?,?) AND TYPE=?",
                    new String[]{String.valueOf(ZohoLDContract.MSGSTATUS.SENDING.value()), String.valueOf(ZohoLDContract.MSGSTATUS.ONPROGRESS.value()),
                            String.valueOf(ZohoLDContract.MSGSTATUS.ONSUCCESS.value()), String.valueOf(ZohoLDContract.MSGTYPE.MESSAGE.ordinal())});
        } catch (Exception e) {
            // Failures are only logged, and nothing is reported to the caller.
            e.printStackTrace();
        }
    }

    /**
     * Departments from the server's last presence report: Hashtables with ID, NAME, STATUS and
     * ENGAGED.
     */
    public static ArrayList getDepartmentid() {
        return departments;
    }

    public static void setDepartments(ArrayList<Hashtable> list) {
        // Null becomes an empty list, so the size check in getDepartmentID cannot hit a null list.
        departments = list != null ? list : new ArrayList<Hashtable>();
    }

    /**
     * The department chosen for this chat, or the only one there is.
     */
    public static String getDepartmentID() {
        if (deptid != null) {
            return deptid;
        }
        // With no chosen department, the id is filled in only when exactly one department exists;
        // zero or several give null, and the ID entry is cast to String.
        if (departments.size() == 1) {
            return (String) departments.get(0).get("ID");
        }
        return null;
    }

    public static String getAutoGeneratedName() {
        String name = null;
        if (DeviceConfig.getContext() != null) {
            name = DeviceConfig.getPreferences().getString("livechatname", null);
            if (name == null) {
                String annonid = DeviceConfig.getPreferences().getString("annonid", "");
                // The last four characters of "annonid" are used, so "ab12cd34" gives "Visitor
                // cd34"; shorter ids are kept whole, and an empty one gives "Visitor ".
                name = "Visitor " + (annonid.length() > 4 ? annonid.substring(annonid.length() - 4) : annonid);
            }
        }
        // Without a context nothing is read, and the plain "Visitor" is returned.
        return name != null ? name : "Visitor";
    }
}
