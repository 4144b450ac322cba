/*
 * Drives a chat from the visitor's side through ChatScreen while the ChatServer stub plays the
 * operator, and waits with until for LDChatConfig's status, the message store and the stub's
 * records to move. Before each test, setUp fetches the stub, sets operators online and opens the
 * screen, which first wipes stored messages and transcripts, so each test starts with a connected
 * chat and an empty store. The helpers build on one another: ask sends a question and picks a
 * department, pickedUp adds the operator's pick-up, and row, lastRow and tapMessage find rows in
 * the list as it is bound at that moment.
 */
package com.zoho.livechat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zoho.livechat.android.chatui.Department;
import com.zoho.livechat.android.chatui.LDChatUI;
import com.zoho.livechat.android.chatui.TimerHandler;
import com.zoho.livechat.android.comm.LiveChatAdapter;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.config.LDChatConfig.LDChatSTATUS;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.livechat.android.provider.ZohoLDContract.MSGSTATUS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import application.oneonone.R;
import stubs.chat.ChatServer;

/**
 * A conversation with an operator, from the chat screen as the app opens it, against the chat
 * server replacement whose operator side the tests drive.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatConversationTest {
    private ChatServer server;
    private ChatScreen s;

    @Before
    public void setUp() throws Exception {
        server = ChatTestSupport.server();
        server.setOperatorsOnline(true);
        s = ChatScreen.open();
    }

    /**
     * Relies on the department chooser being the newest dialog, and returns the first ListView
     * found by a depth-first walk of its decor view.
     */
    private ListView departments() {
        s.until(() -> ChatScreen.dialog() != null && ChatScreen.dialog().isShowing());
        return ChatScreen.find(ChatScreen.dialog().getWindow().getDecorView(), ListView.class);
    }

    /** Asks the question in the named department; returns the new chat's id. */
    private String ask(String question, String department) {
        // Sending the first message is what brings up the department dialog that departments()
        // waits for.
        s.send(question);
        ListView list = departments();
        // Each item whose name matches is clicked, so duplicate names would each be clicked; if no
        // name matches, nothing is clicked and the wait below is never met.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Department) list.getAdapter().getItem(i)).getName().equals(department)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // The id is read from the app's config, not from the stub, so it is the chat the app
        // believes it opened.
        s.until(() -> LDChatConfig.getChatStatus() == LDChatSTATUS.TIMER && server.chatIds().size() > 0);
        return LDChatConfig.getChatId();
    }

    /**
     * Always asks in "Student support"; the action bar title turning into the operator's name is
     * the sign that the pick-up reached the screen.
     */
    private String pickedUp(String operator) {
        String chid = ask("How do I book a lesson?", "Student support");
        server.pickUp(chid, operator);
        s.until(() -> operator.equals(s.title()));
        return chid;
    }

    /**
     * Matches on a substring of any visible text, first row wins; the failure message lists
     * everything the list shows.
     */
    private View row(String text) {
        for (View row : s.rows()) {
            if (ChatScreen.texts(row).stream().anyMatch(t -> t.contains(text))) {
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in " + s.shown());
    }

    /**
     * Throws IndexOutOfBoundsException when the list has no rows.
     */
    private View lastRow() {
        List<View> rows = s.rows();
        return rows.get(rows.size() - 1);
    }

    private void tapMessage(String text) {
        row(text).findViewById(R.id.ldmsgmessagetextview).performClick();
        // Lets the click's posted work run before the caller picks a context menu item.
        s.app.settle();
    }

    @Test
    public void questionGoesToChosenDepartmentAndOperatorPicksUp() {
        String chid = ask("Can I change my plan?", "Billing");
        ChatServer.Chat chat = server.chat(chid);
        // In the stub's department list, "Billing" has deptid "2".
        assertEquals("2", chat.deptid);
        assertEquals("Can I change my plan?", chat.question);
        s.until(() -> s.visible(R.id.infomessagelayout));

        server.pickUp(chid, "Bob");
        s.until(() -> "Bob".equals(s.title()));
        assertEquals(LDChatSTATUS.CHAT, LDChatConfig.getChatStatus());
        assertFalse(s.visible(R.id.infomessagelayout));
        assertTrue(s.shows("Can I change my plan?"));
    }

    @Test
    public void messagesGoBothWaysWithTypingAndIdle() {
        String chid = pickedUp("Alice");
        s.send("Tomorrow at five?");
        // ChatScreen.status reads the newest stored row containing the text, so this waits on the
        // store and not on the view.
        s.until(() -> ChatScreen.status("Tomorrow at five?") == MSGSTATUS.SENT.value());
        ChatServer.Chat chat = server.chat(chid);
        assertEquals("Tomorrow at five?", chat.messages.get(chat.messages.size() - 1).get("msg"));

        server.typing(chid);
        s.until(() -> s.subtitle().equals("Alice is typing…"));
        // The operator's text carries &quot; entities, and the screen must show them as plain
        // quotes: 'Five works &quot;fine&quot;' becomes 'Five works "fine"'.
        server.sendOperatorMessage(chid, "Five works &quot;fine&quot;");
        s.until(() -> s.shows("Five works \"fine\""));

        // Typing without sending reaches the stub as a preview, and clearing the field afterwards
        // makes the stub mark the visitor idle.
        s.app.type("ldtxtmsg", "And on Friday");
        s.until(() -> "And on Friday".equals(chat.preview));
        s.app.type("ldtxtmsg", "");
        s.until(() -> chat.visitorIdle);

        // the typing poll ends with the screen (here the system recreates it)
        LDChatUI left = s.ui();
        // The old fragment is kept so that, after recreation, its predicthandler can be checked
        // for a pending message with what 0.
        s.app.recreate();
        // The recreated activity replaces s.chat, since later helpers read views through it.
        s.chat = (LiveChatActivity) s.app.current;
        assertFalse(left.predicthandler.hasMessages(0));
    }

    @Test
    public void messageIsCopiedAndAFailedOneResent() {
        pickedUp("Alice");
        s.send("My code is 4711");
        s.until(() -> ChatScreen.status("My code is 4711") == MSGSTATUS.SENT.value());
        tapMessage("My code is 4711");
        // Menu item id 0 copies the tapped message, and id 1 below resends it.
        s.ui().onContextItemSelected(new RoboMenuItem(0));
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("My code is 4711", String.valueOf(clip.getPrimaryClip().getItemAt(0).getText()));

        // While the stub refuses messages, the send ends in FAILURE; the refusal is lifted before
        // the resend so that the same stored row can reach SENT.
        server.refuseMessages(true);
        s.send("Lost words");
        s.until(() -> ChatScreen.status("Lost words") == MSGSTATUS.FAILURE.value());
        server.refuseMessages(false);
        tapMessage("Lost words");
        s.ui().onContextItemSelected(new RoboMenuItem(1));
        s.until(() -> ChatScreen.status("Lost words") == MSGSTATUS.SENT.value());
    }

    @Test
    public void visitorEndsChatThenRatesIt() {
        String chid = pickedUp("Alice");
        // The end control sits in lddialoglayout; if that layout is hidden, the send button is
        // tapped with an empty field to reveal it.
        if (!s.visible(R.id.lddialoglayout)) {
            s.app.click("ldsendbtnlayout");
        }
        assertTrue(s.visible(R.id.end));
        s.app.click("end");
        s.until(() -> LDChatConfig.getChatStatus() == LDChatSTATUS.FEEDBACK);
        assertTrue(server.chat(chid).ended);

        // The end-session control is on the last row once the chat has ended; tapping it opens the
        // rating dialog.
        lastRow().findViewById(R.id.ldendsession).performClick();
        s.app.settle();
        ChatScreen.dialog().findViewById(R.id.ldratinggood).performClick();
        s.app.settle();
        ((TextView) ChatScreen.dialog().findViewById(R.id.ld_feedbackedit)).setText("Very helpful");
        ChatScreen.dialog().findViewById(R.id.ldratingsndbtn).performClick();
        s.until(() -> "Very helpful".equals(server.chat(chid).feedback));
        // The stub records the "good" rating as "3".
        assertEquals("3", server.chat(chid).rating);
    }

    @Test
    public void waitingClockRunsUntilOperatorsAreBusy() {
        String chid = ask("Is anyone there?", "Student support");
        TextView clock = s.chat.findViewById(R.id.timerclocktext);
        // The clock counts down while the chat waits; a text ending in "00:58" shows it has
        // ticked.
        s.until(() -> clock.getText().toString().endsWith("00:58"));
        assertTrue(s.visible(R.id.timerclocklayout));

        // After the stub misses the chat, the status goes back to NOTOPEN and the busy notice
        // replaces the waiting info layout.
        server.miss(chid);
        s.until(() -> s.shows("All our operators are busy"));
        assertEquals(LDChatSTATUS.NOTOPEN, LDChatConfig.getChatStatus());
        assertFalse(s.visible(R.id.infomessagelayout));
    }

    @Test
    public void endChatTimerRunsOutAndOperatorEndsChat() {
        String chid = pickedUp("Alice");
        // With an end timer of 2, the clock text ending in " 1" shows the countdown running; when
        // it runs out the chat ends and moves to FEEDBACK without any visitor action.
        server.startEndTimer(chid, 2);
        TextView clock = s.chat.findViewById(R.id.timerclocktext);
        s.until(() -> clock.getText().toString().endsWith(" 1"));
        s.until(() -> LDChatConfig.getChatStatus() == LDChatSTATUS.FEEDBACK);
        assertTrue(server.chat(chid).ended);
        assertFalse(s.visible(R.id.infomessagelayout));
        assertEquals(View.VISIBLE, lastRow().findViewById(R.id.ldendsession).getVisibility());
    }

    @Test
    public void transferShowsTheNewOperator() {
        String chid = pickedUp("Alice");
        server.transfer(chid, "Bob");
        s.until(() -> "Bob".equals(s.title()));
        server.sendOperatorMessage(chid, "Bob here");
        s.until(() -> s.shows("Bob here"));
    }

    @Test
    public void pastChatsShowWithDayHeaders() {
        // Three days back in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000; the L keeps the
        // arithmetic in long.
        long past = System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000;
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // A closed transcript and its question are stored before the new chat, so the list opens
        // with the old chat and the new question gets its own day header.
        CursorUtility.INSTANCE.insertTranscript(cr, "old1", "old1", "attname", past, ZohoLDContract.TRSTATUS.CLOSED.ordinal(), "visold", "1");
        CursorUtility.INSTANCE.insertMessage(cr, "old1", past, ZohoLDContract.MSGTYPE.QUESTION.ordinal(), "Where is my invoice?",
                MSGSTATUS.SENT.value(), 1, 1);
        ask("And today's invoice?", "Billing");
        List<View> rows = s.rows();
        assertTrue(ChatScreen.texts(rows.get(0)).stream().anyMatch(t -> t.contains("Where is my invoice?")));
        // Row 0 is the old question and row 1 the new one, which carries the date header.
        TextView header = rows.get(1).findViewById(R.id.ldmsgdate);
        assertEquals(View.VISIBLE, header.getVisibility());
        // "Today", or today's date where the framework's clock is not today's.
        String today = new java.text.SimpleDateFormat("dd-MMM-yyyy").format(new java.util.Date());
        assertTrue(Arrays.asList("Today", today).contains(header.getText().toString()));
    }

    @Test
    public void reopenedAppRejoinsOpenChatWithWhatWasSaid() {
        String chid = pickedUp("Alice");
        // The visitor leaves the screen and LiveChatAdapter.hold() is called before the operator
        // writes; the test then expects init to issue the rejoin request, recorded by the stub as
        // method, path and response code.
        s.chat.onBackPressed();
        LiveChatAdapter.hold();
        server.sendOperatorMessage(chid, "Are you still there?");

        ZohoLiveChat.init(RuntimeEnvironment.getApplication());
        s.until(() -> server.requests().contains("POST /oneonone/rejoinvisitor.wms 200"));
        s.reopen().until(() -> s.shows("Are you still there?"));
        assertEquals("Alice", s.title());
        assertEquals(LDChatSTATUS.CHAT, LDChatConfig.getChatStatus());
    }

    @Test
    public void stateFollowsTheChat() {
        // A fresh chat starts as NOTOPEN; leaving the screen while the chat waits in TIMER must
        // leave TimerHandler stopped.
        assertEquals(LDChatSTATUS.NOTOPEN, LDChatConfig.getChatStatus());
        String chid = ask("First question", "Student support");
        s.send("While I wait");
        s.until(() -> ChatScreen.status("While I wait") == MSGSTATUS.SENT.value());
        s.ui().onBackPressed();
        assertFalse(TimerHandler.isRunning());

        server.pickUp(chid, "Alice");
        s.until(() -> LDChatConfig.getChatStatus() == LDChatSTATUS.CHAT);
        // The status is forced to ENDTIMER only so that leaving the screen saves timerPausedTime,
        // then set back to CHAT so that the operator's end moves the chat to FEEDBACK.
        LDChatConfig.setChatStatus(LDChatSTATUS.ENDTIMER);
        s.ui().onBackPressed();
        assertTrue(DeviceConfig.getPreferences().contains("timerPausedTime"));
        LDChatConfig.setChatStatus(LDChatSTATUS.CHAT);

        server.endChat(chid);
        s.until(() -> LDChatConfig.getChatStatus() == LDChatSTATUS.FEEDBACK);
        // Asking after the end opens a new chat with a new id at the stub.
        String next = ask("A new question", "Billing");
        assertFalse(next.equals(chid));
        assertEquals("A new question", server.chat(next).question);
    }

    @Test
    public void messageStatusesGoInOrder() {
        pickedUp("Alice");
        List<Integer> seen = new ArrayList<>();
        // Records each status the new message's row takes; st > 0 skips -1 (no row yet), and a
        // status equal to the last one recorded is not added again, so repeated change
        // notifications count once.
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                int st = ChatScreen.status("In order");
                if (st > 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != st)) {
                    seen.add(st);
                }
            }
        };
        RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(ZohoLDContract.ChatMessage.contenturi, true, observer);
        s.send("In order");
        s.until(() -> ChatScreen.status("In order") == MSGSTATUS.SENT.value());
        // Expects five distinct statuses, 1 to 5, in that order, with SENT as the last.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), seen);
    }

    @Test
    public void engagedDepartmentIsShownUnavailable() {
        server.setDepartmentEngaged("2", true);
        // Waits until the config holds two departments and the second one's ENGAGED entry is true,
        // before the question brings up the dialog.
        s.until(() -> LDChatConfig.getDepartmentid().size() == 2
                && Boolean.TRUE.equals(((java.util.Hashtable) LDChatConfig.getDepartmentid().get(1)).get("ENGAGED")));
        s.send("Who can help?");
        ListView list = departments();
        // The first department lists with status 1 and the engaged one with 0.
        assertEquals(1, ((Department) list.getAdapter().getItem(0)).getStatus());
        assertEquals(0, ((Department) list.getAdapter().getItem(1)).getStatus());
    }
}
