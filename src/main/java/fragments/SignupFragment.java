/*
 * Lets the user start a student or guardian signup. A tap registers one of two callbacks on the
 * application-wide registration form and starts registration for the matching user type. That
 * callback later stores the form's registration session id and broadcasts which
 * personal-information screen to open. On resume, an existing form together with a stored session
 * id hands control back to the host activity's step processing.
 */
package fragments;

import activities.MyApplication;
import activities.SignupActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import application.oneonone.R;

import communication.models.CRegistrationForm;
import communication.models.CUser;

import utils.ProgressBarDialog;

public class SignupFragment extends Fragment implements View.OnClickListener {

    /**
     * Taken from the application context, so the registration form it carries outlives this
     * fragment.
     */
    public MyApplication myApplication;
    private ProgressBarDialog progressBarDialog;

    public SignupFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signup, container, false);

        view.findViewById(R.id.student_account).setOnClickListener(this);
        view.findViewById(R.id.parent_account).setOnClickListener(this);

        myApplication = (MyApplication) getActivity().getApplicationContext();

        return view;
    }

    @Override
    public void onClick(View v) {

        // A new dialog is created on every tap and stored in the field; the callbacks and
        // displayErrors dismiss whichever instance was created last.
        progressBarDialog = new ProgressBarDialog(getActivity());

        // One form is shared across taps and is created only on the first.
        if (myApplication.registrationForm == null)
            myApplication.registrationForm = new CRegistrationForm();

        if (v.getId() == R.id.student_account) {
            // The callback is passed as a method-name string, so these strings must match the
            // public method names below.
            myApplication.registrationForm.setCallBackFunction(this, "startStudentRegistration");
            myApplication.registrationForm.startRegistration(CUser.user_type_child);
        }else if (v.getId() == R.id.parent_account) {
            myApplication.registrationForm.setCallBackFunction(this, "startParentRegistration");
            myApplication.registrationForm.startRegistration(CUser.user_type_guardian);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        myApplication.trackScreen("Signup - Select User Type");

        // Both checks are needed: the saved id persists in preferences, while the form exists only
        // as a field on the application object.
        if (myApplication.registrationForm != null && hasSession())
            continueRegistration();

    }

    public void continueRegistration(){

        // Assumes the host is SignupActivity; under any other activity the cast throws.
        SignupActivity signupActivity = (SignupActivity) getActivity();
        signupActivity.processSteps();

    }

    public void startStudentRegistration(){

        progressBarDialog.dismiss();

        // The form outlives this fragment, so the reply can come after the user left or rotated
        // the screen; a detached fragment has no context to store or announce it with.
        if (!isAdded())
            return;

        // The id is saved before the broadcast, so a later onResume finds it and continues
        // registration.
        storeRegistrationSession();

        // The action names the account type and the extra names the next screen, for whichever
        // receiver listens for that action.
        Intent intent = new Intent("STUDENT_ACCOUNT");
        intent.putExtra("fragment","PersonalInformationFragment");

        LocalBroadcastManager.getInstance(getContext())
                .sendBroadcast(intent);

    }

    public void startParentRegistration(){

        progressBarDialog.dismiss();

        if (!isAdded())
            return;

        storeRegistrationSession();

        Intent intent = new Intent("PARENT_ACCOUNT");
        intent.putExtra("fragment","PPersonalInformationFragment");

        LocalBroadcastManager.getInstance(getContext())
                .sendBroadcast(intent);

    }

    public void storeRegistrationSession(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        SharedPreferences.Editor editor = prefs.edit();

        // commit writes synchronously, under the same key that hasSession reads.
        editor.putString("registration_session_id",myApplication.registrationForm.registration_session_id);
        editor.commit();

    }

    public boolean hasSession(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Only whether a value is present is checked, not what it is.
        String session_id = prefs.getString("registration_session_id", null);

        return session_id != null;
    }

    /**
     * Shows the form's own error text. Unlike the overload below, it does not dismiss the dialog
     * and does not check that the fragment is attached.
     */
    public void displayErrors(){

        getActivity().runOnUiThread(
                new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity().getBaseContext(), myApplication.registrationForm.errors,
                                Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    public void displayErrors(final String errors){

        // Wrapped because the dialog field is still null if no tap has happened yet; any failure
        // here is only logged.
        try{
            progressBarDialog.dismiss();
        }catch (Throwable e){
            Log.e("Fail Close Progress", e.getMessage());
        }

        if (!isAdded())
            return;

        getActivity().runOnUiThread(
                new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity().getBaseContext(), errors,
                                Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

}
