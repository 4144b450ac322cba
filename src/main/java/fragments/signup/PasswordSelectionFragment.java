/*
 * Signup step where the user enters a password and confirms it. A click on next first checks
 * locally that both fields are filled and equal, showing an error label under each field that
 * fails. Only then does it send both values to the shared registration form, with startNextStep as
 * the callback. startNextStep closes the progress dialog and hands control to
 * SignupActivity.processSteps.
 */
package fragments.signup;

import activities.MyApplication;
import activities.SignupActivity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import communication.models.CRegistrationForm;

import utils.ProgressBarDialog;

public class PasswordSelectionFragment extends Fragment implements View.OnClickListener {

    private ProgressBarDialog progressBarDialog;
    public CRegistrationForm registrationForm;
    boolean isParent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_password_selection, container, false);
        view.findViewById(R.id.signup_next).setOnClickListener(this);

        // The code that adds this fragment must set its arguments, because a null Bundle makes
        // this call throw. A Bundle without the key gives false.
        isParent = this.getArguments().getBoolean("isParent");

        MyApplication app = (MyApplication) getActivity().getApplicationContext();

        registrationForm = app.registrationForm;

        ((SignupActivity) getActivity()).minimizeKeyboard();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        MyApplication app = (MyApplication) getActivity().getApplication();
        app.trackScreen("Signup Screen - Password Selection");
    }

    @Override
    public void onClick(View v) {
        // && short-circuits, so inputValid runs only for the next button, and the dialog opens
        // only when the input passes.
        if (v.getId() == R.id.signup_next && inputValid()) {
            progressBarDialog = new ProgressBarDialog(this.getActivity());

            String password = ((TextView) getView().findViewById(R.id.password_edittext)).getText().toString();
            String confirmpassword = ((TextView) getView().findViewById(R.id.confirmpassword_edittext)).getText().toString();

            registrationForm.setCallBackFunction(this, "startNextStep");
            registrationForm.handleStepPassword(password, confirmpassword);
        }
    }

    /**
     * Both checks always run, so one click updates both error labels. For example, "abc" and "abd"
     * hide the password label, show the confirm label and return false.
     */
    private boolean inputValid() {
        boolean valid = true;

        EditText password_edittext = (EditText) getView().findViewById(R.id.password_edittext);
        TextView password_error =  (TextView) getView().findViewById(R.id.password_error);
        if (password_edittext.getText().toString().isEmpty()) {
            valid = false;
            password_error.setVisibility(View.VISIBLE);
        } else {
            password_error.setVisibility(View.GONE);
        }

        EditText confirmpassword_edittext = (EditText) getView().findViewById(R.id.confirmpassword_edittext);
        TextView confirmpassword_error =  (TextView) getView().findViewById(R.id.confirmpassword_error);
        // An empty confirm field shows the same label as a mismatch.
        if (confirmpassword_edittext.getText().toString().isEmpty() ||
                !password_edittext.getText().toString().equals(confirmpassword_edittext.getText().toString())) {
            valid = false;
            confirmpassword_error.setVisibility(View.VISIBLE);
        } else {
            confirmpassword_error.setVisibility(View.GONE);
        }

        return valid;
    }

    public void startNextStep() {
        progressBarDialog.dismiss();

        ((SignupActivity) getActivity()).processSteps();
    }

    /**
     * Shows the form's own errors text without touching the progress dialog; displayErrors(String)
     * below is the variant that dismisses it.
     */
    public void displayErrors() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PasswordSelectionFragment.this.getActivity().getBaseContext(), registrationForm.errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void displayErrors(final String errors) {
        try {
            progressBarDialog.dismiss();
        } catch (Throwable e) {
            Log.e("Fail Close Progress", e.getMessage());
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stuff that updates the UI
                Toast.makeText(PasswordSelectionFragment.this.getActivity().getBaseContext(), errors, Toast.LENGTH_LONG).show();
            }
        });
    }
}
