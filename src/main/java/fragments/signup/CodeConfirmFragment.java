/*
 * Signup step that collects a confirmation code typed across six single-character fields and sends
 * it to the registration form held by the application object. onCreateView takes that form, fills
 * its email into the prompt and chains the fields so focus moves forward as each one gets text. A
 * click on next joins the six fields into one code and asks the form to verify it, with
 * startNextStep as the callback. A click on resend asks the form to send the code again, with
 * resendResponse as the callback. Both clicks open a progress dialog that startNextStep,
 * resendResponse or displayErrors(String) later close.
 */
package fragments.signup;

import activities.MyApplication;
import activities.SignupActivity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import communication.models.CRegistrationForm;

import utils.ProgressBarDialog;

public class CodeConfirmFragment extends Fragment implements View.OnClickListener {

    /**
     * Created anew on each click, so it stays null until the first click, and the callbacks
     * dismiss whichever dialog was made last.
     */
    private ProgressBarDialog progressBarDialog;
    /**
     * Taken from the application in onCreateView and used by both click branches and by
     * displayErrors().
     */
    public CRegistrationForm registrationForm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_code_confirm, container, false);
        view.findViewById(R.id.signup_next).setOnClickListener(this);
        view.findViewById(R.id.resend_code).setOnClickListener(this);

        MyApplication app = (MyApplication) getActivity().getApplicationContext();

        registrationForm = app.registrationForm;

        TextView confirmText = view.findViewById(R.id.confirm_text);
        // Replaces the ":email" placeholder in the layout text with the form's email. Without a
        // form (cleared, or a restored process) onResume finishes the activity instead.
        if (registrationForm != null) {
            String newString = confirmText.getText().toString().replace(":email", registrationForm.email);
            confirmText.setText(newString);
        }

        final TextView vc1 = view.findViewById(R.id.verify_code_1);
        final TextView vc2 = view.findViewById(R.id.verify_code_2);
        final TextView vc3 = view.findViewById(R.id.verify_code_3);
        final TextView vc4 = view.findViewById(R.id.verify_code_4);
        final TextView vc5 = view.findViewById(R.id.verify_code_5);
        final TextView vc6 = view.findViewById(R.id.verify_code_6);

        // Each watcher moves focus to the next field once its own field holds at least one
        // character. For example, typing "7" into vc1 gives length 1 and focus jumps to vc2. vc6
        // has no watcher, so focus stays there after the last character.
        vc1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Deleting back to an empty field gives length 0, so focus stays in place rather
                // than moving back.
                if (vc1.getText().toString().length() >= 1) {
                    vc2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        vc2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (vc2.getText().toString().length() >= 1) {
                    vc3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        vc3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (vc3.getText().toString().length() >= 1) {
                    vc4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        vc4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (vc4.getText().toString().length() >= 1) {
                    vc5.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        vc5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (vc5.getText().toString().length() >= 1) {
                    vc6.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((SignupActivity) getActivity()).minimizeKeyboard();

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.signup_next) {

            progressBarDialog = new ProgressBarDialog(this.getActivity());

            // The code is the six texts joined in field order, and an empty field adds nothing.
            // With vc3 left blank, "12" + "" + "456" gives the five-character "12456"; no length
            // check happens here.
            String code = ((TextView) getView().findViewById(R.id.verify_code_1)).getText().toString() +
                    ((TextView) getView().findViewById(R.id.verify_code_2)).getText().toString() +
                    ((TextView) getView().findViewById(R.id.verify_code_3)).getText().toString() +
                    ((TextView) getView().findViewById(R.id.verify_code_4)).getText().toString() +
                    ((TextView) getView().findViewById(R.id.verify_code_5)).getText().toString() +
                    ((TextView) getView().findViewById(R.id.verify_code_6)).getText().toString();

            // The string matches the public method startNextStep below, so renaming that method
            // means changing this string as well.
            registrationForm.setCallBackFunction(this, "startNextStep");
            registrationForm.handleStepVerification(code);
        }

        // The two ids differ, so at most one of these branches runs per click.
        if (v.getId() == R.id.resend_code) {
            progressBarDialog = new ProgressBarDialog(this.getActivity());

            // The callback is resendResponse, so a resend shows a toast instead of moving the
            // signup forward.
            registrationForm.setCallBackFunction(this, "resendResponse");
            registrationForm.resendConfirmationCode();
        }
    }

    public void startNextStep() {
        // Closes the dialog that the next-button click opened before SignupActivity.processSteps
        // takes over.
        progressBarDialog.dismiss();

        ((SignupActivity) getActivity()).processSteps();
    }

    public void resendResponse() {
        progressBarDialog.dismiss();

        // The toast is posted to the UI thread because this callback can arrive from the form's
        // request rather than from a click.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CodeConfirmFragment.this.getActivity().getBaseContext(), "Your code was resent, please check your email.", Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        MyApplication app = (MyApplication) getActivity().getApplication();

        // Recorded on every resume, so coming back to this screen counts again.
        app.trackScreen("Signup Screen - Code Confirmation");

        if (app.registrationForm == null) getActivity().finish();
    }

    /**
     * Shows the form's own errors text and, unlike displayErrors(String), leaves any progress
     * dialog open.
     */
    public void displayErrors() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stuff that updates the UI
                Toast.makeText(CodeConfirmFragment.this.getActivity().getBaseContext(), registrationForm.errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The try block covers a dialog that is still null when errors arrive before any click. Such a
     * failure is only logged, and the toast still shows.
     */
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
                Toast.makeText(CodeConfirmFragment.this.getActivity().getBaseContext(), errors, Toast.LENGTH_LONG).show();
            }
        });
    }
}
