/*
 * Drives onboarding for accounts created on the stub platform server just before sign-in, so each
 * test starts in OnboardActivity. The tests cover a child accepting a guardian request and
 * registering subjects, a guardian seeing a linked child, and the birth-date check when a guardian
 * adds a new student. The view helpers walk the window's decor view tree: find and box return the
 * container of a shown TextView with a given id and text, count tallies these, and clickable
 * filters touchable views by id. Several steps call app.recreate to check that a stage restores
 * each listed box once and keeps it working.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import application.oneonone.AppDriver;
import application.oneonone.R;
import application.oneonone.Servers;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubs.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class OnboardActivityTest {

    private static PlatformServer server() {
        return Servers.platform();
    }

    /** A signed-up account that has not been through onboarding yet. */
    static String account(String type, String email, String firstName) {
        // Every account made here shares the password secret123 and the last name Onboard, which
        // is why the welcome text reads the first name followed by Onboard.
        server().createAccount(type, email, "secret123", firstName, "Onboard");
        return email;
    }

    /** The box (name and buttons) showing this name in a listing, or null. */
    static View box(AppDriver app, String nameId, String name) {
        // Searching from the decor view covers the whole window rather than just the content
        // frame; the first match in depth-first order is returned.
        return find(app.current.getWindow().getDecorView(), nameId, name);
    }

    /** How many shown boxes in the screen show this name. */
    static int boxes(AppDriver app, String nameId, String name) {
        return count(app.current.getWindow().getDecorView(), nameId, name);
    }

    private static int count(View v, String nameId, String name) {
        // A view counts only when it is itself the matching TextView: find on a TextView never
        // descends, so deeper matches are counted by the recursion below.
        int n = v instanceof TextView && find(v, nameId, name) != null ? 1 : 0;
        // Recursion enters every ViewGroup, hidden or not; hidden TextViews are dropped by the
        // isShown test inside find.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += count(((ViewGroup) v).getChildAt(i), nameId, name);
        }
        return n;
    }

    private static View find(View v, String nameId, String name) {
        // A match needs a shown TextView whose id equals the named resource id and whose text
        // equals name exactly; the parent is returned so callers can reach sibling buttons.
        if (v instanceof TextView && v.isShown() && v.getId() == AppDriver.app().getResources()
                .getIdentifier(nameId, "id", AppDriver.app().getPackageName())
                && name.contentEquals(((TextView) v).getText())) return (View) v.getParent();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), nameId, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown views with this id that can be clicked. */
    private static List<View> clickable(AppDriver app, int id) {
        List<View> views = new ArrayList<>();
        // getTouchables leaves out views that are not visible or are disabled, so a subject button
        // that is hidden after picking drops out of this list.
        for (View v : app.current.getWindow().getDecorView().getTouchables()) {
            if (v.getId() == id) views.add(v);
        }
        return views;
    }

    /** Clicks the stage's own Next (the parent listing holds a hidden one too). */
    private static void next(AppDriver app) {
        // Index 0 is the stage's Next because the hidden one is not touchable; performClick
        // returns false when no click listener runs, which fails the test.
        assertTrue(clickable(app, R.id.onboard_next).get(0).performClick());
        app.settle();
    }

    static String snackbar(AppDriver app) {
        // Looks up the Material snackbar's text view; null means no snackbar is showing in the
        // current activity.
        TextView t = app.current.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void studentWizardAcceptsAGuardianRegistersASubjectAndEndsAtHome() {
        String email = account("CHILD", "olive.wizard@example.com", "Olive");
        // Linked with false, the request still shows accept buttons in the guardian's box; the
        // guardian test links with true, and there the child's box shows none.
        server().link(account("GUARDIAN", "gail.onboard@example.com", "Gail"), email, false);

        AppDriver app = new AppDriver().signIn(email, "secret123");
        assertTrue(app.current instanceof OnboardActivity);
        assertEquals("Welcome Olive Onboard", app.text("welcome_text"));

        app.click("onboarding_start_btn");
        assertEquals("Accept Parent Request", app.text("onboard_step"));
        View gail = box(app, "parent_name", "Gail");
        assertTrue(gail.findViewById(R.id.parent_buttons).isShown());
        gail.findViewById(R.id.parent_accept).performClick();
        // The captured box is polled because accepting hides its buttons in place instead of
        // replacing the box.
        app.until(() -> !gail.findViewById(R.id.parent_buttons).isShown());
        // Rotated, the stage lists Gail once, now as an accepted guardian.
        app.recreate();
        assertEquals("Accept Parent Request", app.text("onboard_step"));
        assertEquals(1, boxes(app, "parent_name", "Gail"));
        assertFalse(box(app, "parent_name", "Gail").findViewById(R.id.parent_buttons).isShown());

        next(app);
        assertEquals("Select Subjects", app.text("onboard_step"));
        // Counts the pickable subject buttons before picking, because each pick hides one; the
        // later waits compare against this number.
        int selectable = clickable(app, R.id.subject_select).size();
        box(app, "subject_name", "Mathematics").findViewById(R.id.subject_select).performClick();
        app.until(() -> clickable(app, R.id.subject_select).size() == selectable - 1);
        assertNotNull(box(app, "subject_name", "Mathematics"));
        // Rotated, the stage keeps each box once, and a restored box still registers its subject.
        app.recreate();
        assertEquals("Select Subjects", app.text("onboard_step"));
        assertEquals(1, boxes(app, "subject_name", "Mathematics"));
        assertEquals(selectable - 1, clickable(app, R.id.subject_select).size());
        // After rotation, any remaining subject button is clicked to prove that restored boxes
        // still register, so the count must drop a second time.
        clickable(app, R.id.subject_select).get(0).performClick();
        app.until(() -> clickable(app, R.id.subject_select).size() == selectable - 2);

        next(app);
        // Two more stages are passed with Next before the subscription package stage, whose Next
        // ends onboarding on MainActivity.
        next(app);
        assertEquals("Select Subscription Package", app.text("onboard_step"));
        next(app);
        assertTrue(app.current instanceof MainActivity);
    }

    @Test
    public void guardiansGoToTheirChildren() {
        String email = account("GUARDIAN", "omar.onboard@example.com", "Omar");
        server().link(email, account("CHILD", "lola.onboard@example.com", "Lola"), true);

        AppDriver app = new AppDriver().signIn(email, "secret123").click("onboarding_start_btn");
        assertEquals("Add Child Account", app.text("onboard_step"));
        assertFalse(box(app, "student_name", "Lola").findViewById(R.id.student_buttons).isShown());

        // Rotated, the stage lists Lola once; the next stage rotates without the listing.
        app.recreate();
        assertEquals("Add Child Account", app.text("onboard_step"));
        assertEquals(1, boxes(app, "student_name", "Lola"));
        next(app);
        assertEquals("Select Subjects", app.text("onboard_step"));
        app.recreate();
        assertEquals("Select Subjects", app.text("onboard_step"));
    }

    @Test
    public void newStudentNeedsAPickedBirthDate() {
        String email = account("GUARDIAN", "nora.onboard@example.com", "Nora");
        // Fills in every student field except the birth date; adding must then be refused with a
        // snackbar.
        AppDriver app = new AppDriver().signIn(email, "secret123").click("onboarding_start_btn")
                .click("add_new_btn").type("student_first_name", "Nick").type("student_last_name", "New")
                .type("student_email", "nick.new@example.com").click("add_student");
        assertEquals("Please enter a valid date of birth.", snackbar(app));

        app.click("student_dob");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        // The picker opens on the current year and month, so Calendar.getInstance is read here for
        // the comparison.
        assertEquals(today.get(Calendar.YEAR), picker.getDatePicker().getYear());
        assertEquals(today.get(Calendar.MONTH), picker.getDatePicker().getMonth());
        // updateDate takes a zero-based month, so month 0 is shown as 1 in the field: 2012, 0, 5
        // becomes 2012/1/5.
        picker.updateDate(2012, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals("2012/1/5", app.text("student_dob"));

        app.click("add_student");
        // Once the date is set, adding succeeds and the new student's box appears in the listing.
        assertNotNull(box(app, "student_name", "Nick"));
    }
}
