/*
 * Drives the settings area end to end through AppDriver: each test signs in with a fixed account,
 * opens the settings from the home screen, and reaches the sub-screens through the overflow menu
 * or the entry rows. The overflow opens in its own popup window, outside the activity's view tree,
 * so pick locates its list by scanning every attached window root and clicks the item whose title
 * matches. rows counts entries in either a RecyclerView or a plain ViewGroup, so one polling
 * condition serves both kinds of list. Server state carries over between tests, which is why the
 * add-child test signs in as a separate parent.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import application.oneonone.AppDriver;
import fragments.ShopFragment;
import fragments.SubscriptionFragment;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings, profile, subscription management with child accounts, support, contact. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with its own
     * driver.
     */
    private final AppDriver app = new AppDriver();

    private static final String STUDENT = "sam.student@example.com", STUDENT_PW = "student123";
    private static final String PARENT = "pat.parent@example.com", PARENT_PW = "parent123";
    // The server keeps its state across tests: the children added below go to this parent (who has none) or are counted.
    private static final String OTHER_PARENT = "gina.guardian@example.com", OTHER_PARENT_PW = "guardian123";

    /** Signs in and opens the settings from the home screen. */
    private void settings(String email, String password) {
        // The wait matters because sign-in can take several looper turns; clicking the settings
        // entry before the home screen is current would fail to find the view.
        app.signIn(email, password).until(() -> app.current instanceof MainActivity).click("nav_settings");
        assertTrue(app.current instanceof DashboardActivity);
    }

    /** Opens the overflow and taps the item with this title, as a user does. */
    private void pick(String title) {
        app.click("menu");
        ListView list = popupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Popup adapter items are MenuItems, and their titles are CharSequences, so
            // String.valueOf turns each into a String before the equals check.
            if (title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                // A null view is passed because only the position and id reach the popup's item
                // listener.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                // Settling lets the activity the item starts become current before the caller
                // asserts on it.
                app.settle();
                return;
            }
        }
        // Fails loudly, so a renamed or removed menu entry is reported by name instead of the test
        // going on.
        throw new AssertionError("no item " + title);
    }

    @SuppressWarnings("unchecked")
    private static ListView popupList() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> roots = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
            // Walks from the last-added root backward, so the most recently attached window, the
            // popup just opened, is searched before older windows that might also contain a list.
            for (int i = roots.size() - 1; i >= 0; i--) {
                ListView list = find(roots.get(i), ListView.class);
                if (list != null) return list;
            }
        } catch (ReflectiveOperationException e) {
            // Turns a reflection failure into a test failure that keeps the original cause.
            throw new AssertionError(e);
        }
        throw new AssertionError("no popup shown");
    }

    /**
     * Depth-first search that checks the view itself first, then its children in order; returns
     * the first match, or null when there is none.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A RecyclerView is counted by its adapter items, because it may only lay out the rows that
     * fit on screen; any other group is counted by its children. The view must already exist, so
     * polling callers test for null first.
     */
    private int rows(String id) {
        View v = app.view(id);
        return v instanceof RecyclerView ? ((RecyclerView) v).getAdapter().getItemCount() : ((ViewGroup) v).getChildCount();
    }

    @Test
    public void settingsShowProfileAndBackLeavesThem() {
        settings(STUDENT, STUDENT_PW);

        assertEquals("Hey Sam Student", app.text("user_name"));
        assertEquals("Joined on 2023-01-10", app.text("joined"));
        assertTrue(app.view("subscribe_usewebsite").isShown());
        // Back is sent straight to the activity; a finishing dashboard shows that back leaves the
        // settings.
        app.current.onBackPressed();
        assertTrue(app.current.isFinishing());
    }

    @Test
    public void overflowOpensSupport() {
        settings(STUDENT, STUDENT_PW);

        pick("Support");
        assertTrue(app.current instanceof MySupportActivity);
        assertTrue(app.view("start_chat_btn").isShown());
    }

    @Test
    public void contactUsLoadsTheContactPage() {
        settings(STUDENT, STUDENT_PW);

        pick("Contact Us");
        assertTrue(app.current instanceof ContactActivity);
        // The shadow WebView records the URL passed to loadUrl without fetching it.
        String url = shadowOf((WebView) app.view("webview")).getLastLoadedUrl();
        // The expected URL is built from the same system property the app reads, so the assertion
        // follows whichever host the run points at.
        assertEquals(System.getProperty("oneonone.api.host") + "page/contact?mobile=1", url);
    }

    @Test
    public void parentPicksAChildThenSeesThePackages() {
        settings(PARENT, PARENT_PW);

        pick("Subscription Management");
        assertTrue(app.current instanceof SubscriptionActivity);
        // Child rows arrive from the server, so the test polls until at least one row is listed.
        app.until(() -> rows("child_accounts") >= 1);
        // The cast relies on child_accounts being a plain ViewGroup whose first child is a
        // LinearLayout row.
        LinearLayout row = (LinearLayout) ((ViewGroup) app.view("child_accounts")).getChildAt(0);
        assertEquals("Sam Student", ((TextView) row.findViewById(application.oneonone.R.id.user_name)).getText().toString());
        row.performClick();
        // Once a child is picked, app.view returns null until the packages list is inflated; the
        // null check keeps rows from being called on a missing view.
        app.until(() -> app.view("subscription_packages") != null && rows("subscription_packages") == 3);
        // The picked child is kept on the application object, where later screens can read it.
        assertEquals("Sam Student", ((MyApplication) app.current.getApplication()).selectedChild.fullName);
    }

    @Test
    public void studentGoesStraightToThePackagesAndShopShowsTheShop() {
        settings(STUDENT, STUDENT_PW);

        pick("Subscription Management");
        app.until(() -> app.view("subscription_packages") != null && rows("subscription_packages") == 3);
        // A student account skips the child list altogether.
        assertNull(app.view("child_accounts"));
        // turning the device keeps the one subscription screen the system restores
        app.recreate();
        // Counting SubscriptionFragment instances after the recreate catches a second copy that
        // would appear if the activity added a new fragment on top of the one the fragment manager
        // restores.
        long screens = ((SubscriptionActivity) app.current).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SubscriptionFragment).count();
        assertEquals(1, screens);
        app.until(() -> app.view("subscription_packages") != null && rows("subscription_packages") == 3);

        // The show_shop extra puts the shop in the container instead of the packages.
        app.start(new android.content.Intent(app.current, SubscriptionActivity.class).putExtra("show_shop", true));
        assertTrue(((SubscriptionActivity) app.current).getSupportFragmentManager()
                .findFragmentById(application.oneonone.R.id.container) instanceof ShopFragment);
    }

    @Test
    public void parentAddsAChildAndARefusedChildStaysOnTheForm() {
        settings(OTHER_PARENT, OTHER_PARENT_PW);
        pick("Subscription Management");

        app.click("add_child");
        // The child's email is the other parent's address, which the server refuses as a child
        // account.
        app.type("firstname_edittext", "Pat").type("lastname_edittext", "Parent").type("email_edittext", PARENT);
        app.click("add_child");
        assertEquals("Failed To Add Child", ShadowToast.getTextOfLatestToast());
        // The form is still open after the refusal, so the user can correct the entry.
        assertNotNull(app.view("email_edittext"));

        app.type("firstname_edittext", "Nia").type("lastname_edittext", "New").type("email_edittext", "nia.new@example.com");
        app.click("add_child");
        // After a successful add the child list is shown with exactly one row.
        app.until(() -> app.view("child_accounts") != null && rows("child_accounts") == 1);
    }

    @Test
    public void accountParentAndPaymentEntriesShowTheWebsiteNoticeAndSubscriptionsOpensThePackages() {
        settings(STUDENT, STUDENT_PW);

        // The three entries all lead to the same dashboard with the website notice, checked once
        // per entry.
        for (String entry : new String[] {"account_mgmt", "parent_dashboard", "payment_mgnt"}) {
            app.click(entry);
            assertTrue(app.current instanceof DashboardActivity);
            assertEquals("Hey Sam Student", app.text("user_name"));
            assertTrue(app.view("subscribe_usewebsite").isShown());
        }
        // The subscriptions entry is the exception: it opens the packages, and the notice view is
        // no longer present.
        app.click("sub_mngt");
        app.until(() -> app.view("subscription_packages") != null && rows("subscription_packages") == 3);
        assertNull(app.view("subscribe_usewebsite"));
    }
}
