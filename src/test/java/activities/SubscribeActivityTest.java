package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import application.oneonone.AppDriver;
import application.oneonone.R;
import application.oneonone.Servers;
import communication.OkHttpCallUtil;
import communication.models.Session;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import okhttp3.Call;
import okhttp3.Response;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.platform.PlatformServer;
import utils.Request;
import utils.session.SessionStore;

/** Subscribing to a course from its page: free or premium, for oneself or a child. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeActivityTest {
    private static int accounts;
    private PlatformServer server;

    @Before
    public void server() {
        server = Servers.platform();
    }

    @Test
    public void studentAddsAFreeCourseFromItsPageAndFindsItInTheLocker() {
        String email = account("CHILD");
        AppDriver app = new AppDriver().signIn(email, "secret123").click("nav_shop");
        LinearLayout rows = (LinearLayout) app.view("locker_categories");
        app.until(() -> rows.getChildCount() == 5);
        ViewGroup videoCourses = rows.getChildAt(0).findViewById(R.id.category_items);
        videoCourses.getChildAt(1).findViewById(R.id.product).performClick();    // CSEC English A
        app.settle().click("start_course");

        assertTrue(app.current instanceof SubscribeActivity);
        assertTrue(app.view("free").isShown());
        assertTrue(app.view("premium").isShown());
        app.click("free");
        assertEquals("You have successfully added this product you may now start learning", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE, app);     // Go To MyLocker

        assertTrue(app.current instanceof MainActivity);
        assertEquals(Map.of("2", "FREE"), server.subscriptions(email));
        RecyclerView grid = (RecyclerView) app.view("recycler_categories");
        app.until(() -> grid.getAdapter().getItemCount() == 1);
        assertFalse(app.view("to_shop_holder").isShown());
    }

    @Test
    public void guestIsOfferedSignInInsteadOfSubscribing() {
        AppDriver app = new AppDriver().launch().click("browse");
        LinearLayout rows = (LinearLayout) app.view("locker_categories");
        app.until(() -> rows.getChildCount() == 5);
        ((ViewGroup) rows.getChildAt(0).findViewById(R.id.category_items)).getChildAt(0).findViewById(R.id.product).performClick();
        app.settle().click("start_course");

        assertEquals("Login to start adding courses", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE, app);
        assertTrue(app.current instanceof LoginActivity);
    }

    @Test
    public void aFreeCourseBeyondTheServersLimitIsRefusedAndTheSpinnerCloses() {
        String email = account("CHILD");
        server.subscribe(email, "2", "FREE");
        server.subscribe(email, "3", "FREE");
        AppDriver app = new AppDriver().signIn(email, "secret123");

        // two free courses is the server's limit: the third is refused and nothing is added
        subscribe(app, "8", true).click("free");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("No more free courses can be added", ShadowToast.getTextOfLatestToast());
        assertEquals(Map.of("2", "FREE", "3", "FREE"), server.subscriptions(email));
    }

    @Test
    public void premiumNeedsAPremiumVersion() {
        AppDriver app = new AppDriver().signIn("max.premium@example.com", "premium123");

        // no premium version: the app says so and asks nothing of the server
        subscribe(app, "2", false).click("premium");
        assertEquals("Unfortunately there is no premium version of this product available as yet", dialogMessage());
        assertEquals(null, server.subscriptions("max.premium@example.com").get("2"));

        subscribe(app, "8", true).click("premium");
        assertEquals("You have successfully added this product you may now start learning", dialogMessage());
        assertEquals("PREMIUM", server.subscriptions("max.premium@example.com").get("8"));
    }

    @Test
    public void parentPicksAChildAndTheCourseLandsOnTheChild() {
        String parent = account("GUARDIAN");
        String child = account("CHILD");
        String childName = "Child" + accounts;
        server.link(parent, child, true);
        server.link(parent, "max.premium@example.com", true);
        AppDriver app = new AppDriver().signIn(parent, "secret123");

        subscribe(app, "2", false);
        LinearLayout children = (LinearLayout) app.view("child_container");
        assertFalse(app.view("free").isShown());
        assertFalse(app.view("premium").isShown());
        assertEquals(2, children.getChildCount());
        // coming back to the screen fetches the children again without repeating them
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.current);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.current);
        app.settle();
        assertEquals(2, children.getChildCount());

        pickChild(children, childName).performClick();
        assertTrue(app.view("free").isShown());
        assertFalse(children.isShown());
        app.click("free");
        assertEquals("You have successfully added this product you may now start learning", dialogMessage());
        assertEquals(Map.of("2", "FREE"), server.subscriptions(child));
        assertEquals(Map.of(), server.subscriptions(parent));

        // premium is for the chosen child's package: refused without one, added with one
        subscribe(app, "3", true);
        pickChild((LinearLayout) app.view("child_container"), childName).performClick();
        app.click("premium");
        assertEquals("A premium package is needed to add premium courses", ShadowToast.getTextOfLatestToast());
        assertEquals(Map.of("2", "FREE"), server.subscriptions(child));
        subscribe(app, "3", true);
        pickChild((LinearLayout) app.view("child_container"), "Max Premium").performClick();
        app.click("premium");
        assertEquals("You have successfully added this product you may now start learning", dialogMessage());
        assertEquals("PREMIUM", server.subscriptions("max.premium@example.com").get("3"));
        assertEquals(Map.of(), server.subscriptions(parent));
    }

    @Test
    public void aRequestRepeatedAfterTheRefreshKeepsItsBodyAndARefusedRefreshClosesTheSpinner() {
        String email = account("CHILD");
        AppDriver app = new AppDriver().signIn(email, "secret123");
        Session session = SessionStore.getInstance().getSession(app.current);
        AtomicBoolean answered = new AtomicBoolean();
        new Request(app.current, 1, "json?m=Person&f=createFreeSubscription&id=" + session.user.id, "params=[\"2\"]", new OkHttpCallUtil.HttpCallback() {
            public void onFailure(int requestId, Response response, Throwable throwable) {
            }

            public void onRequestFailure(int requestId, Call call, Throwable throwable) {
            }

            public void onSuccess(int requestId, Call call, Response response) {
                answered.set(true);
            }
        }).go();
        app.until(answered::get);
        // the POST sent after the refresh carries its own body: course 2
        assertEquals(Map.of("2", "FREE"), server.subscriptions(email));

        // the refresh token is no longer known: the free button's spinner closes
        server.revokeRefreshToken(session.refreshToken);
        subscribe(app, "3", false).click("free");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Map.of("2", "FREE"), server.subscriptions(email));
    }

    /** A finished account that can sign in (password secret123); returns its e-mail. */
    private String account(String userType) {
        accounts++;
        String email = "shop" + accounts + "." + System.nanoTime() + "@example.com";
        server.createAccount(userType, email, "secret123", userType.equals("CHILD") ? "Kid" : "Parent", (userType.equals("CHILD") ? "Child" : "Guardian") + accounts);
        server.setOnboardingCompleted(email, true);
        return email;
    }

    /** Opens the subscribe screen as a course page does. */
    private static AppDriver subscribe(AppDriver app, String productId, boolean hasPremium) {
        Intent intent = new Intent(app.current, SubscribeActivity.class);
        intent.putExtra("productId", productId);
        intent.putExtra("hasPremium", hasPremium);
        return app.start(intent);
    }

    private static android.view.View pickChild(LinearLayout children, String nameEnd) {
        for (int i = 0; i < children.getChildCount(); i++) {
            String name = ((TextView) children.getChildAt(i).findViewById(R.id.user_name)).getText().toString();
            if (name.endsWith(nameEnd)) return children.getChildAt(i);
        }
        throw new AssertionError("no child " + nameEnd);
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    private static void press(int button, AppDriver app) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        app.settle();
    }
}
