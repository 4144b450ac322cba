/*
 * Runs a multi-step signup inside one frame, advancing from step to step on local broadcasts. Each
 * broadcast carries a "fragment" extra that names the next step. The four receivers are built in
 * onCreate and are live only between onResume and onPause. Each one calls next, which turns the
 * name into a new fragment, or pushes the success screen directly. fragmentTransition then swaps
 * that fragment in and records a back-stack entry. processSteps resumes an unfinished registration
 * from the application's registrationForm.current_step, either by broadcasting the matching step
 * or by relaunching this activity with "signupCompleted". The isParent flag is shared state, set
 * by the account-type receivers, and it reaches only the password step.
 */
package activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import application.oneonone.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zoho.livechat.android.MbedableComponent;
import com.zoho.livechat.android.ZohoLiveChat;

import fragments.SignupFragment;
import fragments.signup.CodeConfirmFragment;
import fragments.signup.CountrySelectionFragment;
import fragments.signup.PasswordSelectionFragment;
import fragments.signup.SelectPackageFragment;
import fragments.signup.SelectSubscriptionFragment;
import fragments.signup.SignupSuccessFragment;
import fragments.signup.parent_signup.LinkChildFragment;
import fragments.signup.parent_signup.PPersonalInformationFragment;
import fragments.signup.student_signup.LevelFragment;
import fragments.signup.student_signup.LinkParentFragment;
import fragments.signup.student_signup.PersonalInformationFragment;

public class SignupActivity extends FragmentActivity {

    /**
     * True after a parent-account broadcast, false after a student one, or whatever setIsParent
     * last wrote. Only next reads it, when it builds the password step. As a plain field it is not
     * saved, so a recreated activity starts with false until one of these sets it again.
     */
    private boolean isParent;

    /**
     * Each receiver exists from onCreate onward but listens only while the activity is resumed.
     * LocalBroadcastManager does not queue broadcasts for receivers that are not registered, so a
     * step sent while paused is lost.
     */
    private BroadcastReceiver studentAccountSelected;
    private BroadcastReceiver onNextPressed;
    private BroadcastReceiver signupCompleted;
    private BroadcastReceiver parentAccountSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // Hide the live chat widget during signup
        try {
            // The call declares ClassNotFoundException. If it fails, the stack trace is printed
            // and signup goes on with the chat left as it was.
            ZohoLiveChat.Chat.setVisibility(MbedableComponent.CHAT, false);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // The first screen is added without a back-stack entry, so every later step sits above it.
        // After recreation the fragment manager restores the steps and the back stack itself.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.signup_frame, new SignupFragment())
                    .commit();


        // Starts the student path: it clears isParent before advancing, so a later password step
        // receives false.
        this.studentAccountSelected = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FirebaseCrashlytics.getInstance().log("Starting create student account");
                isParent = false;
                // The sender must supply a "fragment" extra. A missing one gives null, and
                // switching on a null String in next throws NullPointerException.
                next(intent.getStringExtra("fragment"));
            }
        };

        // Advances to the named step and leaves isParent unchanged.
        this.onNextPressed = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                next(intent.getStringExtra("fragment"));
            }
        };

        // Ignores the intent's extras and always pushes a new success screen onto the back stack.
        this.signupCompleted = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fragmentTransition(new SignupSuccessFragment());
            }
        };

        // Starts the parent path: it sets isParent first, so it is already true when next builds
        // the password step.
        this.parentAccountSelected = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FirebaseCrashlytics.getInstance().log("Starting create parent account");
                isParent = true;
                next(intent.getStringExtra("fragment"));
            }
        };

        // Only the presence of these extras is checked; their values are ignored. The success
        // screen goes onto the back stack above SignupFragment. A recreated activity already has
        // the step these extras opened.
        if (savedInstanceState == null && getIntent().hasExtra("signupCompleted")) {
            fragmentTransition(new SignupSuccessFragment());
        }
        // processSteps is posted so that it runs after onResume has registered the receivers its
        // broadcast is meant for.
        if (savedInstanceState == null && getIntent().hasExtra("processSteps"))
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    processSteps();
                }
            });
    }

    /**
     * Lets a step set the account type without a broadcast. The value only affects password steps
     * created after this call.
     */
    public void setIsParent(boolean isParent) {
        this.isParent = isParent;
    }

    /**
     * Sets the window's soft-input mode, so the keyboard stays hidden from now on rather than just
     * being closed once.
     */
    public void minimizeKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each action has its own receiver, and registration pairs one-to-one with the
        // unregistration in onPause. Fragment transactions are therefore committed only while the
        // activity is resumed, before its state is saved.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.studentAccountSelected, new IntentFilter(BroadcastActions.STUDENT_ACCOUNT));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.onNextPressed, new IntentFilter(BroadcastActions.NEXT_PRESSED));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.signupCompleted, new IntentFilter(BroadcastActions.SIGNUP_COMPLETED));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.parentAccountSelected, new IntentFilter(BroadcastActions.PARENT_ACCOUNT));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering the same instances that onResume registered keeps the pair balanced across
        // repeated pause and resume cycles.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.studentAccountSelected);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.onNextPressed);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.signupCompleted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.parentAccountSelected);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never pops to an earlier step; it always
        // offers to leave. Yes clears the form and cart, drops the stored session id and finishes.
        // Cancel, or a tap outside the dialog (the dialog is cancelable), keeps the user on the
        // current step.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setMessage("Are you sure you want to exit the registration process? All of your data will be lost.");
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The cast requires the application class to be MyApplication. The form
                        // and cart are cleared on that shared object, so other screens see them as
                        // null afterwards.
                        MyApplication app = (MyApplication)getApplicationContext();
                        app.registrationForm = null;
                        app.cart = null;
                        removeStoredSession();
                        finish();
                    }
                });
        dialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog exitDialog = dialogBuilder.create();
        exitDialog.show();
    }

    /**
     * Deletes only the "registration_session_id" key from the default preferences. apply writes in
     * the background, and removing a key that is absent has no effect.
     */
    public void removeStoredSession(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("registration_session_id");
        editor.apply();
    }

    /**
     * Each call creates a fresh fragment. A name outside these cases leaves fragment null and
     * nothing changes. The success screen has no name here; only signupCompleted or the
     * "signupCompleted" extra reach it.
     */
    private void next(String nextFragment) {
        Fragment fragment = null;
        switch (nextFragment) {
            case BroadcastFragments.PersonalInformationFragment :
                fragment = new PersonalInformationFragment();
                break;
            case BroadcastFragments.CodeConfirmFragment:
                fragment = new CodeConfirmFragment();
                break;
            case BroadcastFragments.PasswordSelectionFragment:
                fragment = new PasswordSelectionFragment();
                Bundle bundle = new Bundle();
                // The flag is copied into the arguments when the step is built. Changing isParent
                // later does not reach a password step that already exists.
                bundle.putBoolean("isParent", isParent);
                fragment.setArguments(bundle);
                break;
            case BroadcastFragments.CountrySelectionFragment:
                fragment = new CountrySelectionFragment();
                break;
            case BroadcastFragments.LevelFragment:
                fragment = new LevelFragment();
                break;
            case BroadcastFragments.PPersonalInformationFragment:
                fragment = new PPersonalInformationFragment();
                break;
            case BroadcastFragments.LinkParentFragment:
                fragment = new LinkParentFragment();
                break;
            case BroadcastFragments.LinkChildFragment:
                fragment = new LinkChildFragment();
                break;
            case BroadcastFragments.SelectSubscriptionFragment:
                fragment = new SelectSubscriptionFragment();
                break;
            case BroadcastFragments.SelectPackageFragment:
                fragment = new SelectPackageFragment();
                break;
        }

        if (fragment != null)
            fragmentTransition(fragment);
    }

    /**
     * The four animations are enter and exit for going forward, then popEnter and popExit for
     * popping back. The unnamed back-stack entry can only be popped in order, not by name.
     */
    private void fragmentTransition(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.signup_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Maps the saved step to a step name and sends NEXT_PRESSED, which onNextPressed turns into
     * next(name). For example, "REGION" makes a CountrySelectionFragment slide in. It must run
     * while the receivers are registered, or the broadcast is lost.
     */
    public void processSteps() {
        Intent intent = new Intent(BroadcastActions.NEXT_PRESSED);
        // Cleared by the three finished states, which relaunch the activity instead of
        // broadcasting.
        boolean shouldSend = true;
        MyApplication app = (MyApplication)getApplicationContext();

        // With no form there is nothing to resume: the method only logs and returns, and the
        // current screen stays.
        if (app.registrationForm != null)
            FirebaseCrashlytics.getInstance().setCustomKey("next step", app.registrationForm.current_step);
        else {
            FirebaseCrashlytics.getInstance().log("Yikes! Registration form is null!");
            return;
        }

        // A current_step value not listed here reaches default and returns without sending
        // anything. No state here leads to PPersonalInformationFragment.
        switch (app.registrationForm.current_step) {
            case "PERSONAL":
                intent.putExtra("fragment", BroadcastFragments.PersonalInformationFragment);
                break;
            case "VERIFICATION":
                intent.putExtra("fragment", BroadcastFragments.CodeConfirmFragment);
                break;
            case "PASSWORD":
                intent.putExtra("fragment", BroadcastFragments.PasswordSelectionFragment);
                break;
            case "REGION":
                intent.putExtra("fragment", BroadcastFragments.CountrySelectionFragment);
                break;
            case "ADD_CHILD":
                intent.putExtra("fragment", BroadcastFragments.LinkChildFragment);
                break;
            case "SUBJECTS":
                intent.putExtra("fragment", BroadcastFragments.LevelFragment);
                break;
            case "SUBSCRIPTION":
                intent.putExtra("fragment", BroadcastFragments.SelectSubscriptionFragment);
                break;
            case "PREMIUM_SUBSCRIPTION":
                intent.putExtra("fragment", BroadcastFragments.SelectPackageFragment);
                break;
            case "BASIC_SUBSCRIPTION":
                // The three finished states are handled the same way. CLEAR_TOP removes any
                // activities above an existing SignupActivity in the task. An instance created
                // from this intent sees "signupCompleted" in onCreate and shows the success screen
                // over the first screen.
                shouldSend = false;
                Intent relaunchAfterBasic = new Intent(this, SignupActivity.class);
                relaunchAfterBasic.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                relaunchAfterBasic.putExtra("signupCompleted", true);
                startActivity(relaunchAfterBasic);
                break;
            case "MYLOCKER":
                shouldSend = false;
                Intent relaunchAfterMyLocker = new Intent(this, SignupActivity.class);
                relaunchAfterMyLocker.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                relaunchAfterMyLocker.putExtra("signupCompleted", true);
                startActivity(relaunchAfterMyLocker);
                break;
            case "ADD_PARENT":
                intent.putExtra("fragment", BroadcastFragments.LinkParentFragment);
                break;
            case "PARENT":
                shouldSend = false;
                Intent relaunchAfterParent = new Intent(this, SignupActivity.class);
                relaunchAfterParent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                relaunchAfterParent.putExtra("signupCompleted", true);
                startActivity(relaunchAfterParent);
                break;
            default:
                return;
        }

        // Only the eleven states that name a step get here with shouldSend still true.
        if (shouldSend)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Action strings for the four local broadcasts this activity listens to. The private
     * constructor stops anyone creating an instance.
     */
    public static class BroadcastActions {
        private BroadcastActions() {}
        public static final String STUDENT_ACCOUNT = "STUDENT_ACCOUNT";
        public static final String NEXT_PRESSED = "NEXT_PRESSED";
        public static final String SIGNUP_COMPLETED = "SIGNUP_COMPLETED";
        public static final String PARENT_ACCOUNT = "PARENT_ACCOUNT";
    }

    /**
     * Step names used as the "fragment" extra. A sender's value must equal one of these exactly,
     * or next ignores it.
     */
    public static class BroadcastFragments {
        private BroadcastFragments() {}
        public static final String PersonalInformationFragment = "PersonalInformationFragment";
        public static final String CodeConfirmFragment         = "CodeConfirmFragment";
        public static final String PasswordSelectionFragment   = "PasswordSelectionFragment";
        public static final String CountrySelectionFragment    = "CountrySelectionFragment";
        public static final String LevelFragment               = "LevelFragment";
        public static final String PPersonalInformationFragment = "PPersonalInformationFragment";
        public static final String LinkParentFragment = "LinkParentFragment";
        public static final String LinkChildFragment = "LinkChildFragment";
        public static final String SelectSubscriptionFragment = "SelectSubscriptionFragment";
        public static final String SelectPackageFragment = "SelectPackageFragment";
    }
}
