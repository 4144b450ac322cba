/*
 * Exercises the shop under Robolectric, both as a guest arriving from the intro pages through
 * browse and as a signed-in user arriving from home. Every test waits until the shop lists five
 * category rows before it acts. It then goes from a row or a popup menu into a category page and
 * from a product into its course page, stepping back to a saved activity between products. Taps
 * use performClick followed by settle, so the next screen is current before the asserts run. Popup
 * menus are found among the window manager's root views, and the newest one is taken to be the
 * menu.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import activities.LoginActivity;
import activities.MainActivity;
import activities.ShopCategoryActivity;
import activities.ShopCourseActivity;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import application.oneonone.AppDriver;
import application.oneonone.R;
import application.oneonone.Servers;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The shop: categories with their products, a category's page and a course's page. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * Runs after every test, including the one that sets refusals for the curriculum and category
     * requests.
     */
    @After
    public void serverAnswers() {
        Servers.platform().refuse(0);
    }

    @Test
    public void guestBrowsesFromIntroIntoACategoryAndACourseCurriculum() {
        AppDriver app = new AppDriver().launch().click("browse");
        LinearLayout rows = (LinearLayout) app.view("locker_categories");
        // The rows are filled after loading, so the test waits for the count instead of reading it
        // right away.
        app.until(() -> rows.getChildCount() == 5);

        // six categories, the empty one gets no row; banners with one dot each; a guest may log in
        assertEquals(2, ((ViewPager) app.view("pager")).getAdapter().getCount());
        // The dot row holds one dot per banner page, so its child count matches the pager's two
        // pages.
        assertEquals(2, ((LinearLayout) app.view("viewPagerCountDots")).getChildCount());
        assertTrue(app.view("login").isShown());
        assertEquals("Video Courses", header(rows, 0));
        assertEquals("Question Banks", header(rows, 4));
        // The first row previews four products, and the category page below lists the same four.
        assertEquals(4, ((ViewGroup) rows.getChildAt(0).findViewById(R.id.category_items)).getChildCount());

        rows.getChildAt(0).findViewById(R.id.see_all).performClick();
        app.settle();
        assertTrue(app.current instanceof ShopCategoryActivity);
        assertEquals("Video Courses", app.text("header_title"));
        ViewGroup products = (ViewGroup) app.view("category_products");
        assertEquals(4, products.getChildCount());
        // product_description holds the product's name, here the first product of the category.
        assertEquals("CSEC Mathematics", ((TextView) products.getChildAt(0).findViewById(R.id.product_description)).getText().toString());

        products.getChildAt(0).findViewById(R.id.product).performClick();
        app.settle();
        assertTrue(app.current instanceof ShopCourseActivity);
        assertEquals("CSEC Mathematics", app.text("header_title"));
        assertTrue(app.text("course_description").startsWith("Full CSEC Mathematics course"));
        Spanned availableFor = (Spanned) ((TextView) app.view("available_for")).getText();
        assertEquals("Available for laptops and PCs only", availableFor.toString());
        // One StyleSpan is expected in the text, so part of the sentence is styled apart from the
        // rest.
        assertEquals(1, availableFor.getSpans(0, availableFor.length(), StyleSpan.class).length);
        // the full course's curriculum: three lesson groups, contents numbered across them
        ViewGroup lectures = (ViewGroup) app.view("lectures");
        assertEquals(3, lectures.getChildCount());
        assertEquals("Algebra Basics", ((TextView) lectures.getChildAt(1).findViewById(R.id.lesson_group_title)).getText().toString());
        ViewGroup geometry = lectures.getChildAt(2).findViewById(R.id.lessons);
        // In the Geometry group the second entry shows 6, not 2, because numbering carries on from
        // the earlier groups.
        assertEquals("6", ((TextView) geometry.getChildAt(1).findViewById(R.id.lesson_count)).getText().toString());
        assertEquals("Geometry Quiz", ((TextView) geometry.getChildAt(1).findViewById(R.id.lesson_title)).getText().toString());
    }

    @Test
    public void courseDetailsFollowTheProductType() {
        AppDriver app = new AppDriver().launch().click("browse");
        LinearLayout rows = (LinearLayout) app.view("locker_categories");
        app.until(() -> rows.getChildCount() == 5);
        // Kept so that app.back(shop) can come back to this same shop instance between product
        // pages.
        android.app.Activity shop = app.current;

        // a Cyberpedia product points to the website: no curriculum, no start button
        openProduct(app, rows, 2);
        assertTrue(app.view("use_website").isShown());
        assertFalse(app.view("start_course").isShown());
        assertFalse(app.view("curriculum_header").isShown());

        // a virtual lab (not an online course) can be started but shows no curriculum
        app.back(shop);
        openProduct(app, rows, 1);
        assertTrue(app.view("start_course").isShown());
        assertFalse(app.view("curriculum_header").isShown());
        // With no curriculum header, no lesson rows are added either.
        assertEquals(0, ((ViewGroup) app.view("lectures")).getChildCount());

        // the guest's login button leads back to the intro pages
        app.back(shop);
        app.click("login");
        assertTrue(app.current instanceof LoginActivity);
        // The browse button is visible, which shows the login screen is on its intro pages.
        assertTrue(app.view("browse").isShown());
    }

    @Test
    public void signedInShopOpensFromHomeAndCategoryMenusOpenACategory() {
        AppDriver app = new AppDriver().signIn("sam.student@example.com", "student123");
        assertTrue(app.current instanceof MainActivity);
        // Saved so the test can step back to home after visiting category pages.
        MainActivity home = (MainActivity) app.current;

        // the locker's category menu opens a category whose products are fetched there
        app.click("menu");
        choosePopupItem("Past Paper Solutions");
        app.settle();
        assertTrue(app.current instanceof ShopCategoryActivity);
        assertEquals("Past Paper Solutions", app.text("header_title"));
        ViewGroup products = (ViewGroup) app.view("category_products");
        assertEquals(1, products.getChildCount());
        assertEquals("Mathematics Past Papers", ((TextView) products.getChildAt(0).findViewById(R.id.product_description)).getText().toString());

        // the category page's own menu switches to another category
        app.click("menu");
        choosePopupItem("Question Banks");
        // The category page reloads in place, so the test keeps the products container it already
        // holds and waits for it and the header to change.
        app.until(() -> products.getChildCount() == 1 && app.text("header_title").equals("Question Banks"));
        assertEquals("Biology Question Bank", ((TextView) products.getChildAt(0).findViewById(R.id.product_description)).getText().toString());

        // the home bar's shop: no login button for a signed-in user; its menu opens a category
        app.back(home);
        app.click("nav_shop");
        LinearLayout rows = (LinearLayout) app.view("locker_categories");
        // Opening the shop from the home bar waits for the same five rows a guest sees.
        app.until(() -> rows.getChildCount() == 5);
        assertFalse(app.view("login").isShown());
        app.click("menu");
        choosePopupItem("Virtual Labs");
        app.settle();
        assertTrue(app.current instanceof ShopCategoryActivity);
        assertEquals("Virtual Labs", app.text("header_title"));
        // The category chosen from the menu opens with its one product.
        assertEquals(1, ((ViewGroup) app.view("category_products")).getChildCount());
    }

    @Test
    public void failedCurriculumAndCategoryRequestsAreSurvived() {
        // Only the curriculum request fails, so the shop rows still load and a product page still
        // opens.
        Servers.platform().refuse(500, "CourseLoad.getLessonsAndContents");
        AppDriver app = new AppDriver().launch().click("browse");
        LinearLayout rows = (LinearLayout) app.view("locker_categories");
        app.until(() -> rows.getChildCount() == 5);
        android.app.Activity shop = app.current;

        // the curriculum does not load: the spinner closes and the reason shows
        openProduct(app, rows, 0);
        // The spinner must be closed and the failure reported in a toast, not left on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unable To Load Course Data", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) app.view("lectures")).getChildCount());

        // the category list does not load: the menu opens with no categories
        Servers.platform().refuse(500, "Category.generateHierarchicalList");
        app.back(shop);
        // click returns the driver, so logging in and browsing again can be chained; the shop then
        // fetches categories anew.
        app.click("login").click("browse");
        assertEquals(0, ((LinearLayout) app.view("locker_categories")).getChildCount());
        // Opening the menu with no categories loaded must not throw, because this test asserts
        // nothing after it.
        app.click("menu");
    }

    private static String header(LinearLayout rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.category_header)).getText().toString();
    }

    /** Taps the first product of a shop row and follows it to the course page. */
    private static void openProduct(AppDriver app, LinearLayout rows, int row) {
        // category_items holds the products of one row; only its first child is used.
        ViewGroup items = rows.getChildAt(row).findViewById(R.id.category_items);
        items.getChildAt(0).findViewById(R.id.product).performClick();
        app.settle();
        // The tap has to land on the course page, or the caller's view lookups would hit the wrong
        // screen.
        assertTrue(app.current instanceof ShopCourseActivity);
    }

    /** Taps the item with this title in the popup menu that is showing (the newest window's list). */
    @SuppressWarnings("unchecked")
    static void choosePopupItem(String title) {
        // WindowManagerGlobal is a hidden framework class, so its singleton and its mViews list of
        // root views are reached by reflection.
        Object global = ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance");
        List<View> roots = (List<View>) ReflectionHelpers.getField(global, "mViews");
        // The last root view is taken to be the newest window, which is the popup menu that is
        // showing.
        ListView list = findList(roots.get(roots.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The popup's adapter items are MenuItems; titles are compared as exact strings.
            if (String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle()).equals(title)) {
                // Clicks by position and id with no row view, which runs the list's item click
                // listener.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // A title not found in the menu fails the test with the title that was missing.
        throw new AssertionError("no menu item " + title);
    }

    private static ListView findList(View v) {
        // Depth-first: the first ListView found under the root is returned, or null when there is
        // none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
