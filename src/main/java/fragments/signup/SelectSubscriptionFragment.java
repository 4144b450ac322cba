/*
 * Records the user's BASIC or PREMIUM choice on the shared registration form, then turns the
 * registration into a user session before handing control back to SignupActivity. Each tap opens a
 * spinner and starts a chain wired by callback method name: handleStepSubscription, then a refresh
 * token for the form's user id, then a user session from the registration session id, then
 * processSteps. processSteps closes the spinner, defaults the selected child to the session user,
 * drops the stored registration session and asks the activity to continue.
 */
package fragments.signup;

import activities.MyApplication;
import activities.SignupActivity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import communication.models.CRegistrationForm;
import communication.models.CUser;
import communication.models.Session;

import utils.ProgressBarDialog;
import utils.db.DatabaseHelper;

public class SelectSubscriptionFragment extends Fragment implements View.OnClickListener {

private ProgressBarDialog progressBarDialog;
    public CRegistrationForm registrationForm;
    public CUser cUser;

    public SelectSubscriptionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_subscription, container, false);
        view.findViewById(R.id.basic).setOnClickListener(this);
        view.findViewById(R.id.premium).setOnClickListener(this);
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();
        // The form comes from MyApplication; its user_id and registration_session_id feed the
        // later callbacks.
        this.registrationForm = myApplication.registrationForm;

        ((SignupActivity) getActivity()).minimizeKeyboard();
        return view;
    }

    @Override
    public void onClick(View v){
        progressBarDialog = new ProgressBarDialog(getActivity());
        if(v.getId() == R.id.basic) {
            registrationForm.setCallBackFunction(this, "startNextStep");
            registrationForm.handleStepSubscription("BASIC");
        } else if(v.getId() == R.id.premium){
            registrationForm.setCallBackFunction(this, "startNextStep");
            registrationForm.handleStepSubscription("PREMIUM");
        }
    }

    public void startNextStep(){
        cUser = new CUser();
        cUser.setCallBackFunction(this, "createSessionUser");
        cUser.getRefreshToken(registrationForm.user_id);
    }

    public void createSessionUser(){
        cUser.setCallBackFunction(this, "processSteps");
        cUser.createSessionUser(getActivity(), registrationForm.registration_session_id);
    }

    public void processSteps(){
        progressBarDialog.dismiss();
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();
        // If no child was picked, the user stored in the new session is taken as the student.
        if(myApplication.selectedChild == null){
            DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
            Session session = databaseHelper.getSession();
            myApplication.selectedChild = CUser.createCUserFromSessionUser(session.user);
        }
        SignupActivity signupActivity = ((SignupActivity)getActivity());
        signupActivity.removeStoredSession();
        signupActivity.processSteps();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication myApplication = ((MyApplication)getActivity().getApplication());
        myApplication.trackScreen("Signup Screen - Subscription Selection");
    }

    public void displayErrors(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the error kept on the registration form, on the UI thread because
                // callbacks can come from another thread.
                Toast.makeText(getActivity().getBaseContext(), registrationForm.errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void displayErrors(final String errors){
        try {
            // A failed dismiss, such as when no tap has opened a spinner yet, is only logged so
            // the error still shows.
            this.progressBarDialog.dismiss();
        } catch (Throwable e) {
            Log.e("Fail Close Progress", e.getMessage());
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(), errors, Toast.LENGTH_LONG).show();
            }
        });
    }
}
