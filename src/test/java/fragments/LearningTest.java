/*
 * Drives the signed-in locker and learning screens under Robolectric against local test servers,
 * which are started before each test. Each test signs in through AppDriver, waits for the home
 * screen, then moves on by tapping the views that show a given text, much as a person would. It
 * checks view state, toasts, dialogs, the video path a VideoView was given and the last URL a
 * WebView loaded. Expected URLs are built from the API host property and the session key held in
 * SessionStore at that moment. After each test the platform server gets refuse(0), the same call
 * the failure tests make with 500 and request names.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.LockerSubscriptionActivity;
import activities.MainActivity;
import activities.VideoLectureActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.recyclerview.widget.RecyclerView;
import application.oneonone.AppDriver;
import application.oneonone.Servers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import utils.session.SessionStore;

/** The locker and learning: courses, lessons, video, quiz, past papers, pages and the package. */
@RunWith(RobolectricTestRunner.class)
public class LearningTest {

    /**
     * API base URL from the oneonone.api.host property; expected media and page URLs are this plus
     * a path, e.g. host + "media/2011.mp4".
     */
    private String host;

    @Before
    public void servers() {
        Servers.start();
        host = System.getProperty("oneonone.api.host");
    }

    @After
    public void serverAnswers() {
        Servers.platform().refuse(0);
    }

    @Test
    public void lockerGroupsSubscriptionsAndOpensACategory() {
        AppDriver app = signIn("sam.student@example.com", "student123");

        assertTrue(app.current instanceof MainActivity);
        assertEquals(View.GONE, app.view("to_shop_holder").getVisibility());
        RecyclerView grid = (RecyclerView) app.view("recycler_categories");
        // This student's subscriptions fill exactly one category tile in the locker grid.
        assertEquals(1, grid.getAdapter().getItemCount());

        clickText(app, "Video Courses");
        assertTrue(app.current instanceof LockerSubscriptionActivity);
        assertEquals("Video Courses", app.text("header_title"));
        LinearLayout rows = (LinearLayout) app.view("subscriptions");
        assertEquals(2, rows.getChildCount());
        // Each subscription gets its own row, and find only matches exact text on shown views.
        assertTrue(find(rows, "CSEC Mathematics") != null && find(rows, "CSEC Biology") != null);
    }

    @Test
    public void courseListsNumberedLessonsAndStartsWithTheFirst() {
        AppDriver app = openCourse("sam.student@example.com", "student123", "Video Courses", "CSEC Mathematics");

        assertTrue(app.text("course_description").startsWith("Full CSEC Mathematics course"));
        LinearLayout lectures = (LinearLayout) app.view("lectures");
        assertEquals(3, lectures.getChildCount());
        // "6" is the lesson number shown beside a content, and it is matched as exact text.
        assertTrue(find(lectures, "6") != null && find(lectures, "Geometry Quiz") != null);

        app.click("start_course");
        assertTrue(app.current instanceof VideoLectureActivity);
        assertEquals("Introduction to Number Systems", app.text("header_title"));
        // Starting the course plays the first lesson's video, so the VideoView's path must be the
        // media URL under the API host.
        assertEquals(host + "media/2011.mp4", shadowOf((VideoView) app.view("video_view")).getVideoPath());
    }

    @Test
    public void failedCategoryAndLessonRequestsAreSurvived() {
        // Only these two requests answer 500; sign-in and the other requests are served normally.
        Servers.platform().refuse(500, "Category.generateHierarchicalList", "CourseLoad.get");
        AppDriver app = signIn("sam.student@example.com", "student123");

        // the category list did not load: the locker's menu opens with no categories
        app.click("menu");

        // the lessons do not load: the spinner closes and the reason shows
        clickText(app, "Video Courses");
        clickText(app, "CSEC Mathematics");
        // The newest dialog is the loading spinner, and it must be dismissed even though the
        // request failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unable To Load Course Data", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((LinearLayout) app.view("lectures")).getChildCount());
    }

    @Test
    public void lessonListSwitchesBetweenVideoAndQuiz() {
        AppDriver app = openCourse("sam.student@example.com", "student123", "Video Courses", "CSEC Mathematics");
        clickText(app, "Introduction to Number Systems");

        clickText(app, "Linear Equations");
        assertEquals(host + "media/2021.mp4", shadowOf((VideoView) app.view("video_view")).getVideoPath());

        clickText(app, "Number Systems Quiz");
        assertEquals("Number Systems Quiz", app.text("header_title"));
        // Quiz contents open in the WebView with subId, courseId, lessonId and contentId in the
        // path, then the current session key as s and mobile=1.
        assertEquals(host + "mylocker/courseloadlms/subId/1001/courseId/LMS-MATH/lessonId/201/contentId/2012?s="
                + key(app) + "&mobile=1", loaded(app));
    }

    @Test
    public void freeSubscriptionOpensTheTrialCourse() {
        AppDriver app = openCourse("sam.student@example.com", "student123", "Video Courses", "CSEC Biology");

        // the trial course holds the first lesson only
        assertEquals(1, ((LinearLayout) app.view("lectures")).getChildCount());
        clickText(app, "Cells Quiz");
        assertEquals(host + "mylocker/courseloadlms/subId/1002/courseId/LMS-BIO-T/lessonId/221/contentId/2212?s="
                + key(app) + "&mobile=1", loaded(app));
    }

    @Test
    public void pastPapersOpenTheSubscriptionContent() {
        AppDriver app = openCourse("paula.papers@example.com", "papers123", "Past Paper Solutions", "Mathematics Past Papers");

        assertEquals(host + "mylocker/courseloadlocker/type/content/id/1061?s=" + key(app) + "&mobile=1", loaded(app));
    }

    @Test
    public void reportCalendarAndDiscussionLoadWithAFreshKeyAndLiveLoadsItsPage() {
        AppDriver app = signIn("sam.student@example.com", "student123");

        // Each tab is checked on its own, because every page load must bring a key newer than the
        // one before it.
        pageLoadsWithAFreshKey(app, "report", "report");
        pageLoadsWithAFreshKey(app, "nav_calendar", "calendar");
        pageLoadsWithAFreshKey(app, "nav_discussion", "discussion");

        app.click("nav_live");
        // The live page is loaded from the live host exactly as set, with no session key appended.
        assertEquals(System.getProperty("oneonone.live.host"), loaded(app));
    }

    @Test
    public void myPackageShowsTheMainSubscription() {
        AppDriver app = signIn("sam.student@example.com", "student123");

        app.click("nav_package");

        assertEquals(View.VISIBLE, app.view("active_package").getVisibility());
        assertEquals(View.GONE, app.view("no_packages").getVisibility());
        assertEquals("Plus", app.text("pack_name"));
        // The label and the date are split by a newline inside one TextView.
        assertEquals("Renews On: \n2030-12-31", app.text("pack_renews_on"));
    }

    @Test
    public void withoutSubscriptionsTheLockerLinksToTheShopAndNoPackageShows() {
        // This user has no subscriptions, so both the locker grid and the package screen take
        // their empty branch.
        AppDriver app = signIn("emma.empty@example.com", "empty123");

        assertEquals(View.VISIBLE, app.view("to_shop_holder").getVisibility());
        assertEquals(0, ((RecyclerView) app.view("recycler_categories")).getAdapter().getItemCount());

        app.click("nav_package");
        assertEquals(View.VISIBLE, app.view("no_packages").getVisibility());
        assertEquals(View.GONE, app.view("active_package").getVisibility());
    }

    private void pageLoadsWithAFreshKey(AppDriver app, String tab, String page) {
        // Reads the key before the tap, so the load must be the thing that changes it; the URL is
        // then checked against the key stored afterwards.
        String before = key(app);
        app.click(tab);
        String url = loaded(app);
        assertNotEquals(before, key(app));
        assertEquals(host + "mylocker/" + page + "?s=" + key(app) + "&mobile=1", url);
    }

    private static AppDriver signIn(String email, String password) {
        AppDriver app = new AppDriver().signIn(email, password);
        // Signing in is not done until MainActivity is current and its category grid exists; until
        // hands back the same driver for chaining.
        return app.until(() -> app.current instanceof MainActivity && app.view("recycler_categories") != null);
    }

    private static AppDriver openCourse(String email, String password, String category, String course) {
        AppDriver app = signIn(email, password);
        clickText(app, category);
        clickText(app, course);
        return app;
    }

    private static String key(AppDriver app) {
        // The session is looked up for whichever activity is current, so the key follows what the
        // app has stored at that moment.
        return SessionStore.getInstance().getSession(app.current).sessionKey;
    }

    /** The URL the visible WebView was given, once it has one. */
    private static String loaded(AppDriver app) {
        // The WebView may be created or loaded after the tap, so this waits for both before
        // reading the URL.
        app.until(() -> app.view("webview") != null && shadowOf((WebView) app.view("webview")).getLastLoadedUrl() != null);
        return shadowOf((WebView) app.view("webview")).getLastLoadedUrl();
    }

    /** Taps the clickable view that shows the given text, as a person does. */
    private static void clickText(AppDriver app, String text) {
        // Waits for the text to show, because the target screen or list may still be loading.
        app.until(() -> find(app.current.getWindow().getDecorView(), text) != null);
        View v = find(app.current.getWindow().getDecorView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Lets the click's results (a new activity, requests, list binding) run before the caller
        // asserts.
        app.settle();
    }

    private static TextView find(View v, String text) {
        // Hidden views and everything under them are skipped, so text on a screen that is not
        // showing never matches.
        if (!v.isShown()) return null;
        // contentEquals needs the whole text to match, so "6" does not match "16" or "Lesson 6".
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
