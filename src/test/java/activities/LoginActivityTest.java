/*
 * Checks the screen that a launch with no stored session lands on: LoginActivity with a five-page
 * intro pager, a dot row with one dot per page, and visible browse, sign-up and log-in buttons.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;
import android.widget.LinearLayout;
import application.oneonone.AppDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherWithoutSessionShowsTheIntroPages() {
        AppDriver app = new AppDriver().launch();

        assertTrue(app.current instanceof LoginActivity);
        ViewPager pager = (ViewPager) app.view("pager");
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((LinearLayout) app.view("viewPagerCountDots")).getChildCount());
        assertTrue(app.view("browse").isShown());
        assertTrue(app.view("signup").isShown());
        assertTrue(app.view("login").isShown());
    }
}
