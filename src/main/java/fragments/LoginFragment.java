/*
 * Runs the sign-in form. A tap on the sign-in button shows a progress dialog, reads the email and
 * password, registers handleResponse by name on the CUser, and starts loginUser. handleResponse
 * then either opens LoginActivity with the session extras or resumes an unfinished registration
 * through the hosting LoginActivity. displayErrors is the error path: it closes the same dialog
 * and shows the message as a toast. The user and progressBarDialog fields carry state from the tap
 * to whichever callback answers, so a callback expects a sign-in tap to have come first.
 */
package fragments;

import activities.FlowLoginActivity;
import activities.LoginActivity;
import activities.MyApplication;
import activities.SignupActivity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import communication.models.CUser;

import utils.ProgressBarDialog;
import utils.db.DatabaseHelper;

public class LoginFragment extends Fragment implements View.OnClickListener{

    private DatabaseHelper databaseHelper;
    /**
     * Created anew on every sign-in tap. handleResponse dismisses it with no null check, so it
     * relies on that tap having happened.
     */
    public ProgressBarDialog progressBarDialog;
    /**
     * Created once per view and reused for every attempt. The callbacks read
     * registrationCompleted, session_id and refreshToken from this same instance after loginUser.
     */
    public CUser user;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_login, container, false);
        databaseHelper = new DatabaseHelper(getContext());

        user = new CUser();

        view.findViewById(R.id.signin_bt).setOnClickListener(this);
        view.findViewById(R.id.flow_login_button).setOnClickListener(this);

        return view;
    }

    public void onClick(View v){

        // A view has one id, so at most one of these two separate checks matches.
        if(v.getId() == R.id.flow_login_button){
            startActivity(new Intent(getContext(), FlowLoginActivity.class));
        }
        if(v.getId() == R.id.signin_bt){

            progressBarDialog = new ProgressBarDialog(getActivity());
            progressBarDialog.show();
            // Both fields are read at tap time and passed on as typed. Empty input goes through as
            // empty strings, because nothing here checks it.
            String username_str = ((TextView)this.getView().findViewById(R.id.login_email_et)).getText().toString();
            String password_str = ((TextView)this.getView().findViewById(R.id.login_password_et)).getText().toString();
            // the login result is delivered back by name to handleResponse()
            user.setCallBackFunction(LoginFragment.this, "handleResponse");
            user.loginUser(username_str, password_str);
        }
    }

    public void handleResponse(){

        // The dialog is dismissed before branching, so it closes on both outcomes.
        progressBarDialog.dismiss();
        if(user.registrationCompleted){

            Intent goto_login_page_intent = new Intent(getActivity(), LoginActivity.class);
            goto_login_page_intent.putExtra("session", user.session_id);
            goto_login_page_intent.putExtra("refreshToken", user.refreshToken);
            // The true flag travels with the session id and refresh token, so LoginActivity
            // receives all three extras together.
            goto_login_page_intent.putExtra("login", true);
            startActivity(goto_login_page_intent);

        } else {

            continueRegistration();
        }
    }

    public void continueRegistration(){

        // The session key of an unfinished account is its registration id, as in a deep link:
        // LoginActivity loads that form and resumes the sign-up at its step.
        MyApplication myApp = (MyApplication) getActivity().getApplicationContext();
        // Any form already held by the application is dropped before the new id is stored.
        // commit() writes synchronously, so the id is saved before loadRegistrationSession runs.
        // The cast requires the host activity to be a LoginActivity.
        myApp.registrationForm = null;
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putString("registration_session_id", user.session_id).commit();
        ((LoginActivity) getActivity()).loadRegistrationSession();
    }

    public void displayErrors(final String errors){

        // The dismiss is guarded, so a dialog that was never created or is already gone is only
        // logged and the toast still appears.
        try {
            progressBarDialog.dismiss();
        }
        catch (Throwable throwable){
            Log.e("Fail Close Progress", throwable.getMessage());
        }

        // The toast is posted to the UI thread, so displayErrors may be called from a background
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(), errors, Toast.LENGTH_LONG ).show();
            }
        });
    }

    @Override
    public void onResume() {
        // The screen is reported on every resume, not only the first showing.
        super.onResume();
        ((MyApplication) getActivity().getApplication()).trackScreen("Sign In Screen");
    }
}
