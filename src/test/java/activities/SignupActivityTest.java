/*
 * Walks the sign-up flow screen by screen as a user would: each step is a fragment in
 * signup_frame, and assertStep polls until SignupActivity shows a resumed fragment of the expected
 * class before the test continues. Helpers fill in forms, take verification codes from the
 * platform stub's mail record, and pick spinner items once the screen has loaded them.
 * Registration state lives in two places, the application's in-memory registrationForm and the
 * registration_session_id preference; tests check both and clear the in-memory form to mimic a
 * restart. openStep and the route table jump straight to a server step by setting a form and
 * calling processSteps.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import application.oneonone.AppDriver;
import application.oneonone.R;
import application.oneonone.Servers;
import communication.models.CRegistrationForm;
import fragments.signup.CodeConfirmFragment;
import fragments.signup.CountrySelectionFragment;
import fragments.signup.PasswordSelectionFragment;
import fragments.signup.SelectSubscriptionFragment;
import fragments.signup.parent_signup.LinkChildFragment;
import fragments.signup.parent_signup.PPersonalInformationFragment;
import fragments.signup.student_signup.LevelFragment;
import fragments.signup.student_signup.LinkParentFragment;
import fragments.signup.student_signup.PersonalInformationFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import utils.db.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    @Test
    public void studentSignsUpThroughEveryStepAndStartsLearning() {
        AppDriver app = new AppDriver().launch().click("signup").click("student_account");
        assertStep(app, PersonalInformationFragment.class);
        // The picker's month is zero-based, so month 2 is March and the field shows 2009-03-15.
        personal(app, "Ann", "ann.new@mail.example.edu", 2009, 2, 15);
        assertEquals("2009-03-15", app.text("signup_dob"));
        app.click("signup_next");
        confirmCode(app, "ann.new@mail.example.edu");
        password(app);
        assertStep(app, CountrySelectionFragment.class);
        choose(app, "country_spinner", "Jamaica");
        choose(app, "school_spinner", "Hillview High School");
        app.click("signup_next");
        assertStep(app, LevelFragment.class);
        choose(app, "level_spinner", "Form 3");
        tickSubject(app, "Mathematics");
        tickSubject(app, "Biology");
        // Back from another app, the subjects are listed once each and keep their ticks.
        int rows = ((LinearLayout) app.view("levels")).getChildCount();
        // The subject rows are counted before the detour, so a list that gets filled a second time
        // shows up as a larger count.
        app.leaveAndReturn();
        assertEquals(rows, ((LinearLayout) app.view("levels")).getChildCount());
        assertTrue(row(app, "Mathematics").findViewById(R.id.check).isShown());
        assertFalse(row(app, "Chemistry").findViewById(R.id.check).isShown());
        choose(app, "level_spinner", "Form 3");
        app.click("signup_next");
        assertStep(app, LinkParentFragment.class);
        app.click("signup_next");
        assertStep(app, SelectSubscriptionFragment.class);
        // The basic plan is chosen, then the test waits for the start button, which appears only
        // after the server accepts the choice.
        app.click("basic").until(() -> app.view("start_learning") != null).click("start_learning");

        assertTrue(app.current instanceof MainActivity);
        communication.models.Session session = new DatabaseHelper(app.current).getSession();
        assertEquals("ann.new@mail.example.edu", session.user.email);
        assertEquals("2009-03-15", session.user.date_of_birth);
        // Finishing sign-up removes the stored registration id.
        assertNull(storedRegistration());
    }

    @Test
    public void parentSignsUpLinksAChildAndStartsLearning() {
        AppDriver app = new AppDriver().launch().click("signup").click("parent_account");
        assertStep(app, PPersonalInformationFragment.class);
        personal(app, "Paula", "paula.new@example.com", 1980, 10, 1);
        // Month 10 is November, giving 1980-11-01.
        assertEquals("1980-11-01", app.text("signup_dob"));
        app.click("signup_next");
        confirmCode(app, "paula.new@example.com");
        password(app);
        // A parent's region screen hides the school choice, so only the country is picked.
        assertEquals(View.GONE, app.view("school_spinner_holder").getVisibility());
        choose(app, "country_spinner", "Barbados");
        app.click("signup_next");
        assertStep(app, LinkChildFragment.class);
        assertTrue(app.view("link_child").isShown());
        app.type("firstname_edittext", "Kim").type("lastname_edittext", "New").type("email_edittext", "kim.new@example.com");
        app.click("save_child");
        RecyclerView children = (RecyclerView) app.view("child_links");
        // Polls the laid-out rows until the saved child shows in the list.
        app.until(() -> children.getChildCount() == 1);
        assertEquals("Kim New", ((TextView) children.getChildAt(0).findViewById(R.id.link)).getText().toString());
        // A second child the server refuses leaves the listed one in place.
        app.click("link_child_button").type("firstname_edittext", "Lee").type("lastname_edittext", "")
                .type("email_edittext", "lee.new@example.com");
        app.click("save_child").click("cancel_link_child_button");
        // The server's refusal arrives as a field:message toast.
        assertEquals("relation_email:Please enter the student's first and last name", ShadowToast.getTextOfLatestToast());
        assertEquals(1, children.getAdapter().getItemCount());
        assertEquals("Kim New", ((TextView) children.getChildAt(0).findViewById(R.id.link)).getText().toString());
        // Tapping the linked child moves the flow on to the subscription step.
        children.getChildAt(0).performClick();
        app.settle();
        assertStep(app, SelectSubscriptionFragment.class);
        app.click("basic").until(() -> app.view("start_learning") != null).click("start_learning");

        assertTrue(app.current instanceof MainActivity);
        assertEquals("paula.new@example.com", new DatabaseHelper(app.current).getSession().user.email);
        // The linked child becomes the selected child on the application object.
        assertEquals("Kim New", ((MyApplication) AppDriver.app()).selectedChild.fullName);
    }

    @Test
    public void codeConfirmationRejectsAWrongCodeAndAcceptsAResentOne() {
        AppDriver app = new AppDriver().launch().click("signup").click("student_account");
        personal(app, "Ben", "ben.code@example.com", 2008, 0, 9);
        app.click("signup_next");
        assertStep(app, CodeConfirmFragment.class);
        assertTrue(app.text("confirm_text").contains("ben.code@example.com"));
        String first = lastCode("ben.code@example.com");

        // Picks a wrong code that is certain to differ from the real one: whichever of the two
        // fixed values the real code is not.
        typeCode(app, first.equals("000000") ? "111111" : "000000").click("signup_next");
        assertEquals("verify_code:The code is not correct.", ShadowToast.getTextOfLatestToast());
        assertStep(app, CodeConfirmFragment.class);

        app.click("resend_code");
        assertEquals("Your code was resent, please check your email.", ShadowToast.getTextOfLatestToast());
        // Two mails, the first and the resent one; lastCode then returns the newer code.
        assertEquals(2, Servers.platform().mailTo("ben.code@example.com").size());
        typeCode(app, lastCode("ben.code@example.com")).click("signup_next");
        assertStep(app, PasswordSelectionFragment.class);
    }

    @Test
    public void unfinishedSignupResumesAtItsStepAtTheNextStartAndBackAbandonsIt() {
        AppDriver app = new AppDriver().launch().click("signup").click("student_account");
        personal(app, "Cal", "cal.resume@example.com", 2007, 5, 20);
        app.click("signup_next");
        confirmCode(app, "cal.resume@example.com");
        assertStep(app, PasswordSelectionFragment.class);
        // Once the code is confirmed, the registration id is persisted in preferences.
        String stored = storedRegistration();
        assertNotNull(stored);

        // The app is started again: the in-memory form is gone, the stored id is not.
        ((MyApplication) AppDriver.app()).registrationForm = null;
        // With the in-memory form gone, the launch rebuilds it from the stored id and lands on the
        // same step.
        AppDriver again = new AppDriver().launch();
        assertTrue(again.current instanceof SignupActivity);
        assertStep(again, PasswordSelectionFragment.class);
        assertEquals(stored, ((MyApplication) AppDriver.app()).registrationForm.registration_session_id);

        again.current.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back asks before abandoning; confirming finishes the screen and clears both the stored
        // id and the in-memory form.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        again.settle();
        assertTrue(again.current.isFinishing());
        assertNull(storedRegistration());
        assertNull(((MyApplication) AppDriver.app()).registrationForm);
        // With nothing left to resume, a new launch shows the sign-in screen.
        assertTrue(new AppDriver().launch().current instanceof LoginActivity);
    }

    @Test
    public void aStoredSignupTheServerNoLongerKnowsIsDropped() {
        // commit writes synchronously, so the launch sees the id; the server does not know it, and
        // the app drops it.
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().putString("registration_session_id", "gone").commit();
        AppDriver app = new AppDriver().launch();
        assertTrue(app.current instanceof LoginActivity);
        assertNull(storedRegistration());
        assertNull(((MyApplication) AppDriver.app()).registrationForm);
    }

    @Test
    public void eachServerStepOpensItsScreen() {
        // Maps each server step name to the fragment class expected for it; the three finishing
        // steps share the success screen.
        String[][] routes = {
                {"PERSONAL", "PersonalInformationFragment"}, {"VERIFICATION", "CodeConfirmFragment"},
                {"PASSWORD", "PasswordSelectionFragment"}, {"REGION", "CountrySelectionFragment"},
                {"SUBJECTS", "LevelFragment"}, {"ADD_PARENT", "LinkParentFragment"}, {"ADD_CHILD", "LinkChildFragment"},
                {"SUBSCRIPTION", "SelectSubscriptionFragment"}, {"BASIC_SUBSCRIPTION", "SignupSuccessFragment"},
                {"MYLOCKER", "SignupSuccessFragment"}, {"PARENT", "SignupSuccessFragment"}};
        AppDriver app = new AppDriver();
        for (String[] route : routes) {
            // A new form each round keeps one step's changes from carrying into the next.
            CRegistrationForm form = new CRegistrationForm();
            form.registration_session_id = "k";
            form.user_id = "0";
            form.email = "x@example.com";
            form.curren_user_type = CRegistrationForm.user_type_child;
            form.current_step = route[0];
            ((MyApplication) AppDriver.app()).registrationForm = form;
            app.start(new android.content.Intent(AppDriver.app(), SignupActivity.class));
            ((SignupActivity) app.current).processSteps();
            app.settle();
            // The step name is the failure message, so a mismatch names the route that broke.
            assertEquals(route[0], route[1], fragment(app).getClass().getSimpleName());
        }

        // Started with processSteps, the activity opens the form's step by itself; a rotation keeps
        // that step and the back stack, and without the form the restored step closes the screen.
        ((MyApplication) AppDriver.app()).registrationForm.current_step = "VERIFICATION";
        app.start(new android.content.Intent(AppDriver.app(), SignupActivity.class).putExtra("processSteps", true));
        assertStep(app, CodeConfirmFragment.class);
        // The back stack depth before recreating is compared with the depth after, so the restore
        // neither adds nor drops steps.
        int steps = ((FragmentActivity) app.current).getSupportFragmentManager().getBackStackEntryCount();
        app.recreate();
        assertStep(app, CodeConfirmFragment.class);
        assertEquals(steps, ((FragmentActivity) app.current).getSupportFragmentManager().getBackStackEntryCount());
        ((MyApplication) AppDriver.app()).registrationForm = null;
        app.recreate();
        // With no form, the restored activity finishes instead of showing a step.
        assertTrue(app.current.isFinishing());
    }

    @Test
    public void invalidInputShowsItsErrorsAndSendsNothing() {
        AppDriver app = new AppDriver().launch().click("signup").click("student_account");
        // Empty fields and a malformed email fail local checks, so all five errors show and the
        // screen stays.
        app.type("email_edittext", "not-an-address").click("signup_next");
        for (String error : new String[]{"firstname_error", "lastname_error", "email_error", "phonenumber_error", "dob_error"})
            assertTrue(error, app.view(error).isShown());
        assertStep(app, PersonalInformationFragment.class);

        personal(app, "Dee", "sam.student@example.com", 2008, 3, 3);
        app.click("signup_next");
        // The address is well formed but already registered; the server's refusal arrives as a
        // toast while the inline error stays hidden.
        assertFalse(app.view("email_error").isShown());
        assertEquals("email:This e-mail address is already registered.", ShadowToast.getTextOfLatestToast());
        assertStep(app, PersonalInformationFragment.class);

        app.type("email_edittext", "dee.errors@example.com").click("signup_next");
        confirmCode(app, "dee.errors@example.com");
        // A mismatch is flagged on the confirm field only.
        app.type("password_edittext", "secret1").type("confirmpassword_edittext", "secret2").click("signup_next");
        assertFalse(app.view("password_error").isShown());
        assertTrue(app.view("confirmpassword_error").isShown());
        // Matching three-character passwords pass the local check, but the server refuses them for
        // length.
        app.type("password_edittext", "abc").type("confirmpassword_edittext", "abc").click("signup_next");
        assertEquals("password:The password needs at least 6 characters.", ShadowToast.getTextOfLatestToast());
        assertStep(app, PasswordSelectionFragment.class);
    }

    @Test
    public void aRefusedCodeResendAndAFailedGradeListAreShownAsFailures() {
        AppDriver app = new AppDriver();
        try {
            // the server has no code waiting for this form's user, so it refuses the resend
            openStep(app, "VERIFICATION");
            // Resetting means until waits for the toast this action produces, not an earlier one.
            ShadowToast.reset();
            app.click("resend_code").until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Failed to process request, please try again", ShadowToast.getTextOfLatestToast());

            // an HTTP error on the grade list: the level screen says so instead of showing no grades
            Servers.platform().refuse(500, "GradeLevel.findAll");
            ShadowToast.reset();
            openStep(app, "SUBJECTS");
            // The loading dialog closes once the failed call returns.
            app.until(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Unable to process request, please try again", ShadowToast.getTextOfLatestToast());
        } finally {
            // Runs in finally, so the refusal set above does not outlast this test even when an
            // assertion fails.
            Servers.platform().refuse(0);
        }
    }

    // ------------------------------------------------------------------ steps as a user does them

    /** Opens the sign-up screen at a step, as a resumed registration does. */
    private static void openStep(AppDriver app, String step) {
        // A minimal child-type form at the given step, enough for processSteps to route on.
        CRegistrationForm form = new CRegistrationForm();
        form.registration_session_id = "k";
        form.user_id = "0";
        form.email = "x@example.com";
        form.curren_user_type = CRegistrationForm.user_type_child;
        form.current_step = step;
        ((MyApplication) AppDriver.app()).registrationForm = form;
        app.start(new android.content.Intent(AppDriver.app(), SignupActivity.class));
        ((SignupActivity) app.current).processSteps();
        app.settle();
    }

    /** Fills the personal-information screen; the date is picked in the date picker (month from 0). */
    private static void personal(AppDriver app, String first, String email, int year, int month, int day) {
        app.type("firstname_edittext", first).type("lastname_edittext", "New").type("email_edittext", email)
                .type("phone_edittext", "8765550100").click("signup_dob");
        // The latest dialog is the date picker that the date field opened.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    private static void confirmCode(AppDriver app, String email) {
        assertStep(app, CodeConfirmFragment.class);
        typeCode(app, lastCode(email)).click("signup_next");
    }

    private static AppDriver typeCode(AppDriver app, String code) {
        // The code is spread over six one-character fields, verify_code_1 to verify_code_6, so it
        // must have at least six characters.
        for (int i = 0; i < 6; i++) app.type("verify_code_" + (i + 1), code.substring(i, i + 1));
        return app;
    }

    private static void password(AppDriver app) {
        assertStep(app, PasswordSelectionFragment.class);
        app.type("password_edittext", "secret123").type("confirmpassword_edittext", "secret123").click("signup_next");
    }

    private static String lastCode(String email) {
        return Servers.platform().lastVerificationCode(email);
    }

    /** Picks the item in the spinner once the screen has loaded it. */
    private static void choose(AppDriver app, String spinnerId, String item) {
        // Spinners fill after the screen loads its data; position returns -1 while the spinner is
        // missing or lacks the item.
        app.until(() -> position((Spinner) app.view(spinnerId), item) >= 0);
        Spinner spinner = (Spinner) app.view(spinnerId);
        // Settling lets the spinner's selection listener run before the next step.
        spinner.setSelection(position(spinner, item));
        app.settle();
    }

    private static int position(Spinner spinner, String item) {
        for (int i = 0; spinner != null && i < spinner.getCount(); i++) {
            if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) return i;
        }
        return -1;
    }

    private static void tickSubject(AppDriver app, String name) {
        row(app, name).performClick();
    }

    private static View row(AppDriver app, String name) {
        LinearLayout rows = (LinearLayout) app.view("levels");
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Rows are matched by their level_text label; a missing subject fails the test with
            // its name.
            if (name.equals(((TextView) row.findViewById(R.id.level_text)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(name + " is not offered");
    }

    private static Fragment fragment(AppDriver app) {
        // The current step is whatever fragment occupies signup_frame.
        return ((FragmentActivity) app.current).getSupportFragmentManager().findFragmentById(R.id.signup_frame);
    }

    private static void assertStep(AppDriver app, Class<? extends Fragment> step) {
        // Requiring isResumed means the fragment transaction has been committed and the screen is
        // active, not just added.
        app.until(() -> app.current instanceof SignupActivity && step.isInstance(fragment(app)) && fragment(app).isResumed());
    }

    private static String storedRegistration() {
        return PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).getString("registration_session_id", null);
    }
}
