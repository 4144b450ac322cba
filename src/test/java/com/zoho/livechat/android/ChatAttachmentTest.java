package com.zoho.livechat.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.zoho.livechat.android.chatui.Department;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.constants.SystemUtil;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.livechat.android.provider.ZohoLDContract.MSGSTATUS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

import application.oneonone.R;
import stubs.chat.ChatServer;

/**
 * Files in a chat, from the chat screen as the app opens it, against the chat server replacement:
 * sending (picker, preview, upload confirmed by the server's push), receiving and opening,
 * viewing images full screen, screenshots and the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentTest {
    private ChatServer server;
    private ChatScreen s;
    private String chid;

    @Before
    public void setUp() throws Exception {
        server = ChatTestSupport.server();
        server.setOperatorsOnline(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // FileProvider keeps the cache dir it first saw in a static map, but each test here gets
        // a new app data dir (a device process has one for its life).
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private void pickedUp() {
        s = ChatScreen.open();
        s.send("Can you look at this?");
        s.until(() -> ChatScreen.dialog() != null && ChatScreen.dialog().isShowing());
        ListView list = ChatScreen.find(ChatScreen.dialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Department) list.getAdapter().getItem(i)).getName().equals("Student support")) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        s.until(() -> server.chatIds().size() > 0 && !LDChatConfig.getChatId().equals("resend"));
        chid = LDChatConfig.getChatId();
        server.pickUp(chid, "Alice");
        s.until(() -> "Alice".equals(s.title()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File file(String name, byte[] bytes) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    private static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The footer's options, as a tap on the send button with an empty field opens them. */
    private void options() {
        if (!s.visible(R.id.lddialoglayout)) {
            s.chat.findViewById(R.id.ldsendbtnlayout).performClick();
            idle();
        }
    }

    /** Shares f: the picker returns it and the preview's send is tapped. */
    private void share(File f) {
        options();
        s.chat.findViewById(R.id.share).performClick();
        idle();
        ShadowActivity chat = shadowOf(s.chat);
        ShadowActivity.IntentForResult picker = chat.getNextStartedActivityForResult();
        chat.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        chat.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
        View send = overlay(R.id.sharesend);
        assertNotNull("preview shown", send);
        send.performClick();
        idle();
    }

    /** A view of a window the chat added over its screen (the share preview). */
    private static View overlay(int id) {
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View v = WindowManagerGlobal.getInstance().getRootView(name).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The chat's last message of the visitor holding an attachment, as the server has it. */
    private Map<String, Object> lastUpload() {
        for (int i = server.chat(chid).messages.size() - 1; i >= 0; i--) {
            Map<String, Object> m = server.chat(chid).messages.get(i);
            if ("att".equals(m.get("mode")) && String.valueOf(m.get("sender")).startsWith("$")) {
                return m;
            }
        }
        return null;
    }

    private int uploads() {
        return (int) server.chat(chid).messages.stream().filter(m -> "att".equals(m.get("mode"))).count();
    }

    private static int rowStatus(int type) {
        android.database.Cursor c = com.zoho.livechat.android.provider.CursorUtility.INSTANCE.executeQuery("ldchatmsg",
                new String[]{"STATUS"}, "TYPE=?", new String[]{String.valueOf(type)}, null, null, "_id DESC", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    @Test
    public void fileAndImageAreSentAndConfirmedByTheServer() throws Exception {
        pickedUp();
        byte[] notes = "Zoë's homework notes".getBytes(StandardCharsets.UTF_8);
        share(file("notes été.txt", notes));
        s.until(() -> lastUpload() != null);
        Map<?, ?> att = (Map<?, ?>) lastUpload().get("msg");
        assertEquals("notes_été.txt", att.get("fName"));
        assertArrayEquals(notes, server.file(String.valueOf(att.get("fileId"))));
        s.until(() -> rowStatus(ZohoLDContract.MSGTYPE.ATTOTHER.ordinal()) == MSGSTATUS.DELIVERED.value());
        assertTrue(s.shows("notes_été.txt"));

        share(file("drawing.png", png(40, 30, 0x1A3C8C)));
        s.until(() -> rowStatus(ZohoLDContract.MSGTYPE.ATTIMAGE.ordinal()) == MSGSTATUS.DELIVERED.value());
        att = (Map<?, ?>) lastUpload().get("msg");
        assertEquals("40", ((Map<?, ?>) att.get("dim")).get("width"));
        assertEquals("image/jpeg", att.get("content"));
    }

    @Test
    public void operatorFilesDownloadShowAndOpen() throws Exception {
        pickedUp();
        server.sendOperatorFile(chid, "timetable.png", "image/png", png(60, 40, 0xF2A51A));
        s.until(() -> {
            for (View row : s.rows()) {
                ImageView img = row.findViewById(R.id.ldmsgimage);
                if (img != null && img.getVisibility() == View.VISIBLE && img.getDrawable() != null) {
                    return true;
                }
            }
            return false;
        });

        byte[] pdf = "%PDF-1.4 lesson plan".getBytes(StandardCharsets.US_ASCII);
        server.sendOperatorFile(chid, "plan (1).pdf", "application/pdf", pdf);
        s.until(() -> s.shows("plan (1).pdf"));
        tapAttachment("plan (1).pdf");
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "livechat/plan_(1).pdf");
        s.until(() -> cached.length() == pdf.length);
        tapAttachment("plan (1).pdf");
        Intent view = shadowOf(s.chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals(androidx.core.content.FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
                ZohoLDContract.FILES_AUTHORITY, cached), view.getData());
        assertArrayEquals(pdf, java.nio.file.Files.readAllBytes(cached.toPath()));
    }

    private void tapAttachment(String name) {
        for (View row : s.rows()) {
            if (ChatScreen.texts(row).contains(name)) {
                row.findViewById(R.id.ldmsgattachname).performClick();
                return;
            }
        }
        throw new AssertionError("no attachment " + name + " in " + s.shown());
    }

    @Test
    public void imagesOpenFullScreenAndTheOneShownIsShared() throws Exception {
        pickedUp();
        share(file("mine.png", png(30, 30, 0x0F2560)));
        s.until(() -> rowStatus(ZohoLDContract.MSGTYPE.ATTIMAGE.ordinal()) == MSGSTATUS.DELIVERED.value());
        server.sendOperatorFile(chid, "theirs.png", "image/png", png(50, 20, 0xF2A51A));
        // the operator's image is shown once downloaded; its bubble then opens it full screen
        View[] bubble = new View[1];
        s.until(() -> {
            s.ui().loadImageIds();
            for (View row : s.rows()) {
                if (ChatScreen.texts(row).contains("Alice") && row.findViewById(R.id.ldmsgimage) != null
                        && row.findViewById(R.id.ldmsgimage).getVisibility() == View.VISIBLE) {
                    bubble[0] = row.findViewById(R.id.ldmsgimgtextview);
                    return true;
                }
            }
            return false;
        });
        bubble[0].performClick();
        s.app.until(() -> s.visible(R.id.imgpreviewlayout));
        androidx.viewpager.widget.ViewPager pager = s.chat.findViewById(R.id.imagepager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(0);
        androidx.appcompat.widget.Toolbar bar = s.chat.findViewById(R.id.livechattoolbar);
        s.chat.invalidateOptionsMenu();
        s.until(() -> bar.getMenu().findItem(R.id.shareimg) != null);
        bar.getMenu().performIdentifierAction(R.id.shareimg, 0);
        Intent chooser = shadowOf(s.chat).getNextStartedActivity();
        assertNotNull("shared, toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertTrue(shared.getPath(), shared.getPath().contains("IMG_"));

        s.chat.onBackPressed();
        idle();
        assertFalse(s.visible(R.id.imgpreviewlayout));

        // an image that arrives later opens on its own page when tapped
        server.sendOperatorFile(chid, "later.png", "image/png", png(20, 50, 0x2E7D32));
        s.until(() -> {
            int shown = 0;
            for (View row : s.rows()) {
                ImageView img = row.findViewById(R.id.ldmsgimage);
                if (img != null && img.getVisibility() == View.VISIBLE && img.getDrawable() != null) {
                    bubble[0] = row.findViewById(R.id.ldmsgimgtextview);
                    shown++;
                }
            }
            return shown == 3;
        });
        bubble[0].performClick();
        s.app.until(() -> s.visible(R.id.imgpreviewlayout));
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void photoTakenWhileTheScreenIsRecreatedIsSent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickedUp();
        options();
        s.chat.findViewById(R.id.takephoto).performClick();
        idle();
        ShadowActivity.IntentForResult camera = shadowOf(s.chat).getNextStartedActivityForResult();
        shadowOf(s.chat).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        java.nio.file.Files.write(photo.toPath(), png(40, 40, 0x2E7D32));
        // the system recreates the chat screen while the camera app is in front
        s.app.recreate();
        s.chat = (LiveChatActivity) s.app.current;
        shadowOf(s.chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        s.until(() -> rowStatus(ZohoLDContract.MSGTYPE.ATTIMAGE.ordinal()) == MSGSTATUS.DELIVERED.value());
        assertEquals(photo.getName(), ((Map<?, ?>) lastUpload().get("msg")).get("fName"));
    }

    @Test
    public void screenshotOfTheAppAndTheLogAreSent() throws Exception {
        pickedUp();
        options();
        s.chat.findViewById(R.id.takescreenshot).performClick();
        s.app.settle();
        assertFalse(s.app.current instanceof LiveChatActivity);
        String label = s.app.current.getString(R.string.livechat_footer_button_sharescreenshot);
        android.view.ViewGroup content = s.app.current.findViewById(android.R.id.content);
        View shot = content.getChildAt(content.getChildCount() - 1);
        assertTrue("capture button on " + s.app.current, shot instanceof Button && label.contentEquals(((Button) shot).getText()));
        shot.performClick();
        s.app.settle();
        s.chat = (LiveChatActivity) s.app.current;
        s.until(() -> lastUpload() != null);
        assertTrue(String.valueOf(((Map<?, ?>) lastUpload().get("msg")).get("fName")).endsWith(".jpg"));
        assertFalse(SystemUtil.istakescreenshot);

        server.requestLog(chid);
        s.until(() -> ChatScreen.dialog() != null && ChatScreen.dialog().isShowing());
        // The dialog shows the log that logcat gives (none on this JVM host) and sends it on OK.
        s.ui().sendLog("I/Lesson: opened algebra 2\n");
        s.until(() -> "applogs".equals(lastUpload().get("filetype")));
        String fileId = String.valueOf(((Map<?, ?>) lastUpload().get("msg")).get("fileId"));
        assertEquals("I/Lesson: opened algebra 2\n\n", new String(server.file(fileId), StandardCharsets.UTF_8));
    }

    @Test
    public void tooLargeFilesAreRefusedAndFailedUploadsMarked() throws Exception {
        server.setAllowedFileSize(100);
        pickedUp();
        share(file("big.txt", new byte[101]));
        idle();
        assertTrue(s.visible(R.id.ldstatusband));
        assertEquals(s.chat.getString(R.string.livechat_infomsg_filesizeexceed),
                ((android.widget.TextView) s.chat.findViewById(R.id.ldstatusbandtext)).getText().toString());
        assertEquals(-1, rowStatus(ZohoLDContract.MSGTYPE.ATTOTHER.ordinal()));

        server.refuseUploads(true);
        share(file("small.txt", new byte[100]));
        s.until(() -> rowStatus(ZohoLDContract.MSGTYPE.ATTOTHER.ordinal()) == MSGSTATUS.FAILURE.value());
        assertEquals(0, uploads());
    }
}
