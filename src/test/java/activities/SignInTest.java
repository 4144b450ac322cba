/*
 * Checks sign-in, staying signed in, sign-out and offline handling against the platform stub
 * fetched before each test. Tests act through new AppDriver instances, read the persisted session
 * back through DatabaseHelper, and mimic a new process with coldStart, which clears the
 * SessionStore singleton but keeps the database, so the launcher has to rebuild the session from
 * storage. Before a cold start the stub is told to expire a session key or revoke a refresh token,
 * which decides whether startup refreshes the key or falls back to the intro pages. tearDown
 * clears the proxy properties that one test sets.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import application.oneonone.AppDriver;
import application.oneonone.Servers;
import com.google.gson.Gson;
import communication.models.Session;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.platform.PlatformServer;
import utils.db.DatabaseHelper;
import utils.session.SessionStore;

/** Sign in, stay signed in, sign out and the offline screen, from the launcher against the platform stub. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private PlatformServer server;

    @Before
    public void setUp() {
        // The stub handle lets tests expire keys and revoke refresh tokens on the server side.
        server = Servers.platform();
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide; if they stayed set, every later test's requests would go
        // to the missing proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    private static Session stored() {
        // Tests expect null here after a failed sign-in or a sign-out.
        return new DatabaseHelper(AppDriver.app()).getSession();
    }

    private static AppDriver signedIn() {
        AppDriver app = new AppDriver().signIn("sam.student@example.com", "student123");
        // Returns only once the home screen is current, so callers can read the stored session
        // straight away.
        app.until(() -> app.current instanceof MainActivity);
        return app;
    }

    /** A later start of the app in a new process: the memory is empty, the database is kept. */
    private static AppDriver coldStart() {
        // Clearing the singleton's session stands for the lost process memory; the launch then
        // starts from the launcher like a real cold start.
        SessionStore.getInstance().setSession(null);
        return new AppDriver().launch();
    }

    private static boolean onIntroPages(AppDriver app) {
        // The intro pages and the sign-in form share LoginActivity; a visible pager tells the
        // intro pages apart from the form.
        return app.current instanceof LoginActivity && app.view("pager") != null && app.view("pager").isShown();
    }

    @Test
    public void signInStoresTheSessionAndShowsTheHome() {
        AppDriver app = signedIn();

        Session session = stored();
        assertEquals("sam.student@example.com", session.user.email);
        // user_object is a Gson JSON object, so the id is read out as a string.
        assertEquals("5001", session.user.user_object.get("id").getAsString());
        assertTrue(session.refreshToken.length() > 0);
        assertTrue(app.view("nav_locker").isShown());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysOnTheSignInScreen() {
        AppDriver app = new AppDriver().signIn("sam.student@example.com", "wrong");

        assertEquals("Invalid e-mail address or password", ShadowToast.getTextOfLatestToast());
        assertTrue(app.current instanceof LoginActivity);
        assertTrue(app.view("signin_bt").isShown());
        assertNull(stored());
    }

    @Test
    public void unfinishedRegistrationResumesSignupAtItsStep() {
        AppDriver app = new AppDriver().signIn("tom.newman@example.com", "newstudent1");
        app.until(() -> app.current instanceof SignupActivity);

        MyApplication application = (MyApplication) AppDriver.app();
        // The server reports an unfinished registration, and the app resumes it at the reported
        // step; the session id is also written to the default shared preferences so a later start
        // can find it.
        assertEquals("REGION", application.registrationForm.current_step);
        assertEquals(application.registrationForm.registration_session_id,
                PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).getString("registration_session_id", null));
    }

    @Test
    public void laterStartWithAStoredSessionOpensTheHomeOnce() {
        signedIn();

        Intent launch = AppDriver.app().getPackageManager().getLaunchIntentForPackage(AppDriver.app().getPackageName());
        SessionStore.getInstance().setSession(null);
        // The launcher activity is built directly from the package's launch intent, so every
        // activity it starts can be recorded.
        Robolectric.buildActivity(LoginActivity.class, launch).setup();
        List<String> started = new ArrayList<>();
        // Twenty rounds each advance the main looper by 100 ms of virtual time and sleep 60 ms of
        // real time (about 2 s virtual and 1.2 s real in all), giving background requests time to
        // post their results; every started activity is drained into the list each round.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(60);
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                started.add(next.getComponent().getShortClassName());
        }
        // Exactly one MainActivity entry shows the home is opened once, not twice.
        assertEquals(List.of("activities.MainActivity"), started);
    }

    @Test
    public void expiredKeyIsRefreshedOnTheNextStart() {
        signedIn();
        String oldKey = stored().sessionKey;
        // Expiring the stored key on the server forces the next start to refresh it with the
        // refresh token.
        server.expireSession(oldKey);

        AppDriver app = coldStart();
        app.until(() -> app.current instanceof MainActivity);
        assertNotEquals(oldKey, stored().sessionKey);
    }

    @Test
    public void refusedRefreshShowsTheErrorAndReturnsToTheIntroPages() {
        signedIn();
        server.expireSession(stored().sessionKey);
        // With the key expired and the refresh token revoked, no refresh can succeed, and startup
        // must give up on the session.
        server.revokeRefreshToken(stored().refreshToken);

        AppDriver app = coldStart();
        app.until(() -> onIntroPages(app));
        assertEquals("User session expired, please log in", ShadowToast.getTextOfLatestToast());
        // The session is removed both from the database and from memory.
        assertNull(stored());
        assertNull(SessionStore.getInstance().getSession(app.current));
    }

    @Test
    public void sessionStoredWithoutRefreshTokenIsReadBackOnTheNextStart() {
        signedIn();
        Session session = stored();
        session.refreshToken = null;
        // The session is written back without a refresh token, as an older stored session might
        // be.
        new DatabaseHelper(AppDriver.app()).updateSession(new Gson().toJson(session));

        AppDriver app = coldStart();
        app.until(() -> app.current instanceof MainActivity);
        // The session still loads, and the stored copy still has no refresh token after the start.
        assertNull(stored().refreshToken);
    }

    @Test
    public void logoutFromTheSettingsOverflowClearsTheSessionAndShowsTheIntroPages() {
        AppDriver app = signedIn().click("nav_settings");
        assertTrue(app.current instanceof DashboardActivity);

        app.click("menu");
        // The shadow application keeps the latest popup window, and its content view is searched
        // for the menu list.
        ListView items = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        int logout = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if ("Logout".equals(String.valueOf(items.getAdapter().getItem(i)))) logout = i;
        items.performItemClick(null, logout, items.getAdapter().getItemId(logout));
        app.settle();
        // Logout asks for confirmation; the positive button confirms it.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();

        assertTrue(onIntroPages(app));
        assertNull(stored());
        assertNull(SessionStore.getInstance().getSession(app.current));
    }

    @Test
    public void failedRequestStopsTheSpinnerWhenOnlineAndOpensTheOfflineScreenWhenNot() {
        // Requests go through a proxy that is not there, so each one fails to connect.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        System.setProperty("http.nonProxyHosts", "");

        AppDriver app = new AppDriver().signIn("sam.student@example.com", "student123");
        assertTrue(app.current instanceof LoginActivity);
        // The progress dialog is dismissed after the failure instead of spinning on.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Failed Response", ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting no active network makes the device look offline, so the next sign-in attempt
        // opens the offline screen instead of sending a request.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.click("signin_bt");
        assertTrue(app.current instanceof ConnectivityActivity);
    }

    /**
     * Depth-first search returning the first ListView in child order, or null.
     */
    private static ListView findList(android.view.View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView found = findList(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }
}
