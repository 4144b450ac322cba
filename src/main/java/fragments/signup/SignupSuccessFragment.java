/*
 * Shows the end of sign-up and sends the user to MainActivity when they tap start_learning. If no
 * user session is stored yet, it first fetches a refresh token for the registration form's user
 * id, creates the user session from the registration session id and removes the stored
 * registration session. Each of these steps is started by the previous one's callback, named by
 * string; with a stored session it goes straight to MainActivity.
 */
package fragments.signup;

import activities.MainActivity;
import activities.MyApplication;
import activities.SignupActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import communication.models.CRegistrationForm;
import communication.models.CUser;

import utils.ProgressBarDialog;

public class SignupSuccessFragment extends Fragment implements View.OnClickListener{

    public CRegistrationForm registrationForm;
    public ProgressBarDialog progressBarDialog;
    public CUser cUser;

    public SignupSuccessFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup_success, container, false);
        view.findViewById(R.id.start_learning).setOnClickListener(this);
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();
        this.registrationForm = myApplication.registrationForm;

        return view;
    }

    @Override
    public void onClick(View v){
        if(v.getId() == R.id.start_learning){
            // This CUser only checks for a stored session; startNextStep builds a fresh one for
            // the requests.
            cUser = new CUser();
            if(!cUser.userSessionExists(getActivity())){
                startNextStep();
            }else startMain();
        }
    }

    public void startNextStep(){
        progressBarDialog = new ProgressBarDialog(getActivity());
        cUser = new CUser();
        cUser.setCallBackFunction(this, "createSessionUser");
        cUser.getRefreshToken(registrationForm.user_id);
    }

    public void createSessionUser(){
        cUser.setCallBackFunction(this, "clearRegistrationSession");
        cUser.createSessionUser(getActivity(), registrationForm.registration_session_id);
    }

    public void clearRegistrationSession(){
        SignupActivity signupActivity = ((SignupActivity)getActivity());
        signupActivity.removeStoredSession();
        // Closes the spinner opened in startNextStep once the user session exists.
        progressBarDialog.dismiss();
        startMain();
    }

    public void startMain(){
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The signup activity is finished before MainActivity starts, so Back does not return to
        // sign-up.
        getActivity().finish();
        startActivity(intent);
    }
}
