/*
 * Decides what happens when the login screen opens: it completes a deep-link sign-in, exits,
 * re-checks a stored session, or shows the login pager and resumes an unfinished signup. CUser
 * does the session work and is given this activity and the name startMainActivity to call back.
 * That callback opens the main or onboarding screen, or reports failure. A failure shows a toast,
 * deletes the stored session, clears the session store and restarts the activity with the same
 * intent minus the login flag.
 */
package activities;

import activities.BaseActivity.ExceptionFragmentActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import communication.models.CRegistrationForm;
import communication.models.CUser;

import fragments.LoginPagerFragment;

import utils.ProgressBarDialog;
import utils.db.DatabaseHelper;
import utils.session.SessionStore;

public class LoginActivity extends ExceptionFragmentActivity {
    private Tracker mTracker;

    private CUser cUser;
    private ProgressBarDialog progressBarDialog;
    private DatabaseHelper databaseHelper;

    /**
     * Becomes false once replaceFragment puts another screen over the login pager; onBackPressed
     * uses it to choose between going back and leaving.
     */
    private boolean loginPageShown = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        databaseHelper= new DatabaseHelper(this);
        //if user comes from deep link contining login actions and session


        if (getIntent().getBooleanExtra("login", false)){
            // When the tokens are present, the session is created and the rest of onCreate is
            // skipped; otherwise the usual checks below run.
            if(loginSuccessful(getIntent()))
                return;
        }
        if(getIntent().getBooleanExtra("EXIT",false))
        {
            finishAffinity();
            return;
        }
        cUser = new CUser();
        // A stored session is re-validated instead of showing the login screen; the progress
        // dialog must exist here because startMainActivity dismisses it.
        if (cUser.userSessionExists(this)) {
            progressBarDialog = new ProgressBarDialog(this);
            cUser. setCallBackFunction(this,"startMainActivity");
            cUser.checkIsUserLoggedIn(this);
            return;
        }



        LoginPagerFragment loginPager = new LoginPagerFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.login_frame, loginPager)
                .addToBackStack(null).commit();

        if (loadRegistrationSession())
            return;


    }

    public void replaceFragment(Fragment fragment) {
        this.loginPageShown = false;
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left
                        , R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.login_frame, fragment)
                .addToBackStack(null).commit();
    }
    //method to check if the user has been logged in successfully through a browser tab
    private boolean loginSuccessful(Intent intent)
    {
        //show the progress dialog
        progressBarDialog = new ProgressBarDialog(this);
        // Reads the two extras the deep-link handler set; both must be non-empty for
        // createSessionUser to run. For example, a session with an empty refresh token gets false
        // back, and onCreate continues with its usual checks.
        String token = intent.getStringExtra("session");

        String refreshToken = intent.getStringExtra("refreshToken");

        //authenticate using token if valid continue with login process otherwise display errors
        if(token != null && !token.isEmpty() && refreshToken != null && !refreshToken.isEmpty()){
            cUser = new CUser();
            cUser. setCallBackFunction(this,"startMainActivity");
            cUser.createSessionUser(this,token,refreshToken);

            return true;
        }


        progressBarDialog.dismiss();

        return false;
    }

    public void startMainActivity()
    {
        progressBarDialog.dismiss();
        // The next screen depends on the stored session's onboarding flag: the main screen when
        // onboarding is completed, the onboarding screen otherwise.
        if (cUser.isUserLoggednIn)
            startActivity(new Intent(this, SessionStore.getInstance().getSession(this).user.isOnboardingCompleted() ? MainActivity.class : OnboardActivity.class));
        else
        {
            cUser.errors = "Failed to authenticate user";
            displayErrors();
        }

    }

    public void displayErrors()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(
                        LoginActivity.this.getApplicationContext(),
                        cUser.errors,
                        Toast.LENGTH_LONG).show();
            }
        });
        // The login extra is removed so the restarted activity shows the login screen instead of
        // retrying the same tokens; the session is first removed from both the database and the
        // in-memory store.
        Intent recreationIntent = getIntent();
        recreationIntent.removeExtra("login");
        databaseHelper.deleteSession();
        SessionStore.getInstance().setSession(null);
        finish();
        startActivity(recreationIntent);
    }
    public void displayErrors(final String errors)
    {
        try
        {
            // Wrapped in try because this variant can run when no dialog was created, for example
            // after onCreate only showed the pager, so progressBarDialog may be null.
            progressBarDialog.dismiss();
        }catch (Throwable th)
        {
            Log.e("Fail Close Progress",th.getMessage());
        }

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(
                        LoginActivity.this.getBaseContext(),
                        errors,
                        Toast.LENGTH_LONG).show();
            }
        });

        Intent recreationIntent = getIntent();
        recreationIntent.removeExtra("login");
        databaseHelper.deleteSession();
        SessionStore.getInstance().setSession(null);
        finish();
        startActivity(recreationIntent);
    }

    public boolean loadRegistrationSession()
    {
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("loading registration session");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A saved registration_session_id marks an unfinished signup; without it the method
        // returns false and does nothing else.
        String registration_token = prefs.getString("registration_session_id", null);
        crashlytics.setCustomKey("registrationSessionFound",registration_token!=null);
        if(registration_token==null)
            return false;

        MyApplication app = (MyApplication) getApplicationContext();
        // A form already in memory is used as it is; otherwise a new one is given the saved id and
        // loaded through getRegistrationFormData, with continueSignupProcess as its callback.
        if(app.registrationForm!=null){
            continueSignupProcess();
        }
        else{
            app.registrationForm=new CRegistrationForm();
            app.registrationForm.registration_session_id = registration_token;
            app.registrationForm.setCallBackFunction(this,"continueSignupProcess");
            app.registrationForm.getRegistrationFormData();
        }
        return true;
    }
    public void continueSignupProcess()
    {
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        MyApplication app = (MyApplication) getApplicationContext();
        // Invalid data ends the resume attempt: the form is dropped and the saved id removed so
        // the next launch does not try it again, and commit writes the change at once.
        if(app.registrationForm.invalidRegistrationData)
        {
            if(app.registrationForm.current_step!=null) {
                crashlytics.setCustomKey("registrationInvalidStep",app.registrationForm.current_step);
            }

            app.registrationForm=null;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("registration_session_id");
            editor.commit();
            return;
        }
        Intent i = new Intent(this, SignupActivity.class);
        startActivity(i);
    }

    public boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        // The result is also stored in the application-wide flag; when offline, the connectivity
        // screen opens in a new task with loadLogin set.
        MyApplication.isConnected = isConnected;
        if(!isConnected){
            Intent i = new Intent(this,ConnectivityActivity.class);
            i.putExtra("loadLogin",true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        return isConnected;
    }
    @Override
    public void onResume() {
        super.onResume();
        MyApplication application = (MyApplication) getApplication();
        application.trackScreen("Home Screen");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a visible dialog from outliving its activity.
        if(progressBarDialog!=null)
            if (progressBarDialog.isShowing())
                progressBarDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back only steps back when another screen covers the pager and no session exists;
        // otherwise it closes every activity in the task, for example Back on the pager itself.
        if(!this.loginPageShown && SessionStore.getInstance().getSession(this) == null) {
            this.loginPageShown = true;
            super.onBackPressed();
        }
        else {
            finishAffinity();
        }
    }
}
