/*
 * Collects a parent's personal details during signup, and in dashboard mode shows the stored
 * profile for editing. During signup, Next first sends the registration type and email to the
 * shared form. Its callback processStepPersonal then sends names, email, phone and birth date, and
 * that step's callback startNextStep closes the dialog and advances the activity. The birth date
 * comes from a picker capped just before now and is kept as three ints. In dashboard mode onResume
 * hides the signup controls, shows the extra fields and fills them from the session in the local
 * database.
 */
package fragments.signup.parent_signup;

import activities.FlowLoginActivity;
import activities.MyApplication;
import activities.SignupActivity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import communication.models.CRegistrationForm;
import communication.models.Session;
import communication.models.User;

import java.util.Calendar;

import utils.ProgressBarDialog;
import utils.db.DatabaseHelper;

public class PPersonalInformationFragment extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    /**
     * Compared with "dashboard" in onResume; any other value, including the default, keeps the
     * signup layout.
     */
    public String calling_activity = "signup";
    public CRegistrationForm registrationForm;
    private ProgressBarDialog progressBarDialog;
    public Session session;
    /**
     * These stay 0 until a date is picked and are then sent as "0". The month counts from 1, so
     * picking 5 March stores 3.
     */
    int dob_year, dob_month, dob_day;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ppersonal_information, container, false);
        view.findViewById(R.id.signup_next).setOnClickListener(this);
        view.findViewById(R.id.signup_dob).setOnClickListener(this);
        view.findViewById(R.id.signin_flow).setOnClickListener(this);
        registrationForm = ((MyApplication)getActivity().getApplicationContext()).registrationForm;
        ((SignupActivity) getActivity()).minimizeKeyboard();
        return view;
    }

    public void loadData(){
        // Reads the session stored by DatabaseHelper each time; names are set as stored, while
        // middle name, birth date and gender are filled only when not null.
        session = new DatabaseHelper(getActivity()).getSession();
        User user = session.user;
        ((EditText) getView().findViewById(R.id.firstname_edittext)).setText(user.first_name);
        ((EditText) getView().findViewById(R.id.lastname_edittext)).setText(user.last_name);
        EditText middle_name = ((EditText) getView().findViewById(R.id.middlename_edittext));
        if(user.middle_name != null)
            middle_name.setText(user.middle_name);
        TextView date_of_birth = ((TextView) getView().findViewById(R.id.signup_dob));
        if(user.date_of_birth != null)
            date_of_birth.setText(user.date_of_birth);
        RadioButton male_radio = ((RadioButton) getView().findViewById(R.id.student_gender_male));
        RadioButton female_radio = ((RadioButton) getView().findViewById(R.id.student_gender_female));
        // Only the codes M and F check a radio; any other value leaves both unchecked.
        if(user.gender != null){
            if(user.gender.equals("M"))
                male_radio.setChecked(true);
            if(user.gender.equals("F"))
                female_radio.setChecked(true);
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        ((MyApplication)getActivity().getApplication()).trackScreen("Signup Screen - Personal Information - Parent");
        // The constant comes first so a null calling_activity counts as signup instead of
        // throwing.
        if("dashboard".equals(calling_activity)){
            getView().findViewById(R.id.signup_next).setVisibility(View.GONE);
            getView().findViewById(R.id.signin_flow).setVisibility(View.GONE);
            getView().findViewById(R.id.email_textinput).setVisibility(View.GONE);
            getView().findViewById(R.id.middlename_textinput).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.save_nav).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.gender_radio).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.gender_textview).setVisibility(View.VISIBLE);
            loadData();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() ==R.id.signup_next){
            progressBarDialog = new ProgressBarDialog(getActivity());
            String email = ((TextView) getView().findViewById(R.id.email_edittext)).getText().toString();
            // processStepPersonal, named here, runs next and sends the rest of the form; the
            // dialog made above stays open until startNextStep.
            registrationForm.setCallBackFunction(this, "processStepPersonal");
            // With no type chosen yet the step defaults to EMAIL; otherwise the type already on
            // the form is sent again.
            if(registrationForm.current_registration_type == null)
                registrationForm.handleStepSelectRegistrationType("EMAIL", email);
            else
                registrationForm.handleStepSelectRegistrationType(registrationForm.current_registration_type, email);
        }else if(v.getId() == R.id.signup_dob){
            datePicker();
        }else if(v.getId() == R.id.signin_flow){
            Intent intent = new Intent(getActivity(), FlowLoginActivity.class);
            // Opens the sign-in flow on top without finishing signup, so back returns here.
            startActivity(intent);
        }
    }

    public void processStepPersonal(){
        String firstName = ((TextView) getView().findViewById(R.id.firstname_edittext)).getText().toString();
        String lastName = ((TextView) getView().findViewById(R.id.lastname_edittext)).getText().toString();
        String email = ((TextView) getView().findViewById(R.id.email_edittext)).getText().toString();
        String phone = ((TextView) getView().findViewById(R.id.phone_edittext)).getText().toString();
        // Converted with Integer.toString, e.g. 7 April 2012 gives "2012", "4" and "7"; the call
        // below takes month, year and day in that order.
        String dob_year = Integer.toString(this.dob_year);
        String dob_month = Integer.toString(this.dob_month);
        String dob_day = Integer.toString(this.dob_day);
        registrationForm.setCallBackFunction(this, "startNextStep");
        registrationForm.handleStepPersonal(firstName, lastName, email, dob_month, dob_year, dob_day, phone);
    }

    public void startNextStep(){
        // Closes the dialog from onClick before handing control to the activity's processSteps.
        progressBarDialog.dismiss();
        ((SignupActivity) getActivity()).processSteps();
    }

    public void displayErrors(){
        // The Toast is posted with runOnUiThread so this can be called off the UI thread; it shows
        // the form's own errors text.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity().getBaseContext(), registrationForm.errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void displayErrors(final String errors){
        // Any failure to dismiss is caught and logged so the toast still shows.
        try{
            progressBarDialog.dismiss();
        }catch(Throwable t){
            Log.e("Fail Close Progress", t.getMessage());
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity().getBaseContext(), errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        TextView dob = ((TextView) getView().findViewById(R.id.signup_dob));
        // The month passed here is zero-based, as the picker delivers it; the form counts from 1.
        dob.setText(getResources().getString(R.string.dob_string, year, month + 1, dayOfMonth));
        dob_day = dayOfMonth;
        dob_month = month + 1;
        dob_year = year;
    }

    private void datePicker(){
        // The picker opens on today's date, using Calendar's zero-based month as DatePickerDialog
        // expects.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(getContext(), this, year, month, day);
        // Caps choices at one second before now, so today can still be picked and future dates
        // cannot.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
        dialog.show();
    }
}
