package activities;

import static activities.OnboardActivityTest.account;
import static activities.OnboardActivityTest.box;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import application.oneonone.AppDriver;
import application.oneonone.R;
import application.oneonone.Servers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ParentDashboardActivityTest {

    /** A guardian who finished onboarding, with one child and one pending request. */
    private static AppDriver dashboardOf(String email, String prefix) {
        PlatformServer server = Servers.platform();
        account("GUARDIAN", email, "Dana");
        server.setOnboardingCompleted(email, true);
        server.link(email, account("CHILD", prefix + ".sam@example.com", "Sam"), true);
        server.link(email, account("CHILD", prefix + ".lily@example.com", "Lily"), false);
        AppDriver app = new AppDriver().signIn(email, "secret123");
        assertTrue(app.current instanceof MainActivity);
        // As the settings profile's parent entry opens it.
        return app.start(new Intent(app.current, ParentDashboardActivity.class));
    }

    @Test
    public void listsTheChildrenAndAddsAnExistingStudent() {
        AppDriver app = dashboardOf("dana.dashboard@example.com", "dana");
        assertFalse(box(app, "student_name", "Sam").findViewById(R.id.student_buttons).isShown());
        assertTrue(box(app, "student_name", "Lily").findViewById(R.id.student_buttons).isShown());

        app.click("add_existing_btn").type("student_email", "no.one@example.com").click("add_student");
        assertEquals("No student account uses this e-mail address.", OnboardActivityTest.snackbar(app));
        app.type("student_email", account("CHILD", "tia.dana@example.com", "Tia")).click("add_student");
        assertTrue(box(app, "student_name", "Tia").findViewById(R.id.student_buttons).isShown());
    }

    @Test
    public void removeTakesTheChildOffTheList() {
        AppDriver app = dashboardOf("dora.dashboard@example.com", "dora");
        View lily = box(app, "student_name", "Lily");
        lily.findViewById(R.id.student_remove).performClick();
        app.until(() -> box(app, "student_name", "Lily") == null);

        app.click("add_existing_btn").click("cancel_add_student");
        assertTrue(box(app, "student_name", "Sam") != null);
        assertNull(box(app, "student_name", "Lily"));
    }
}
