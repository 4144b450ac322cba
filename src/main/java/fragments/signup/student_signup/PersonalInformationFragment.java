/*
 * Collects the student's personal details for signup. In "dashboard" mode it instead shows the
 * stored user's details from the local database. Next validates every field, then runs two form
 * calls in order. The first is handleStepSelectRegistrationType with callback processStepPersonal,
 * which reads the fields and calls handleStepPersonal with callback startNextStep to move the
 * signup activity on. The date of birth comes from a picker whose onDateSet fills both the label
 * and the numeric fields that processStepPersonal sends. Server errors arrive through either
 * displayErrors overload as a toast.
 */
package fragments.signup.student_signup;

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

public class PersonalInformationFragment extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {


    public CRegistrationForm registrationForm;
    /**
     * Created when Next passes validation and dismissed by startNextStep or displayErrors(String).
     * The second form call does not make a new one.
     */
    private ProgressBarDialog progressBarDialog;
    /**
     * Set only by onDateSet and 0 until a date is picked. The month counts from 1, so 15 March
     * 2005 stores 2005, 3 and 15.
     */
    int dob_year;
    int dob_month;
    int dob_day;
    /**
     * "dashboard" hides the signup controls and loads the stored session in onResume; any other
     * value keeps the signup layout.
     */
    public String calling_activity="signup";
    /**
     * Set by loadData from the local database; unused in signup mode.
     */
    public Session session;


    public PersonalInformationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view =  inflater.inflate(R.layout.fragment_ppersonal_information, container, false);

        view.findViewById(R.id.signup_next).setOnClickListener(this);
        view.findViewById(R.id.signin_flow).setOnClickListener(this);
        view.findViewById(R.id.signup_dob).setOnClickListener(this);
        // The form is read from the application object, shared with the other signup fragments.
        registrationForm = ((MyApplication) getActivity().getApplicationContext()).registrationForm;
        ((SignupActivity)getActivity()).minimizeKeyboard();

        return  view;
    }

    /**
     * Fills the form from the stored session. Only the label is set for date of birth; dob_year,
     * dob_month and dob_day keep their values.
     */
    public void loadData(){
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        session = databaseHelper.getSession();
        User user = session.user;

        EditText firstname  = getView().findViewById(R.id.firstname_edittext);
        firstname.setText(user.first_name);
        EditText lastname  = getView().findViewById(R.id.lastname_edittext);
        lastname.setText(user.last_name);


        EditText middleName = getView().findViewById(R.id.middlename_edittext);
        // Null middle name and date of birth are skipped, so the layout's own text stays.
        if(user.middle_name !=null) {
            middleName.setText(user.middle_name);
        }


        TextView dob  =  getView().findViewById(R.id.signup_dob);
        if(user.date_of_birth!= null){
            dob.setText(user.date_of_birth);
        }


        RadioButton male = getView().findViewById(R.id.student_gender_male);
        RadioButton female = getView().findViewById(R.id.student_gender_female);
        // "M" checks male and "F" checks female; any other value leaves both buttons as the layout
        // set them.
        if(user.gender !=null) {
            if (user.gender.equals("M")) {
                male.setChecked(true);
            }

            if (user.gender.equals("F")) {
                female.setChecked(true);
            }
        }




    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication app = (MyApplication) getActivity().getApplication();
        app.trackScreen("Signup Screen - Personal Information");
        MyApplication myApplication = (MyApplication) getActivity().getApplication();
        // With no form on the application object the signup cannot proceed, so the host activity
        // is finished.
        if (myApplication.registrationForm == null){
            getActivity().finish();
        }

        // The literal is compared first, so a null calling_activity is simply treated as not
        // "dashboard".
        if("dashboard".equals(calling_activity)) {
            getView().findViewById(R.id.signup_next).setVisibility(View.GONE);
            getView().findViewById(R.id.signin_flow).setVisibility(View.GONE);
            getView().findViewById(R.id.email_textinput).setVisibility(View.GONE);
            getView().findViewById(R.id.middlename_textinput).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.save_nav).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.gender_radio).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.gender_textview).setVisibility(View.VISIBLE);

            // Runs after the view changes, so the shown middle name and gender fields get their
            // stored values.
            loadData();

        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.signup_next){
            if(inputValid()) {
                progressBarDialog = new ProgressBarDialog(getActivity());

                String email = ((TextView) getView().findViewById(R.id.email_edittext)).getText().toString();

                this.registrationForm.setCallBackFunction(this, "processStepPersonal");
                // A form without a registration type falls back to "EMAIL". Otherwise the stored
                // type is sent again with the new email.
                if (registrationForm.current_registration_type == null) {
                    registrationForm.handleStepSelectRegistrationType("EMAIL", email);
                } else {
                    registrationForm.handleStepSelectRegistrationType(registrationForm.current_registration_type, email);
                }
            }
        }else if (view.getId() == R.id.signup_dob){
            datePicker();
        }else if (view.getId() == R.id.signin_flow){
            Intent intent = new Intent(getActivity(), FlowLoginActivity.class);
            startActivity(intent);
        }

    }

    private boolean inputValid(){
        // Checks every field without stopping at the first failure, so all error labels update in
        // one tap. flag && false makes flag false and flag && true keeps it, so the result is true
        // only if all five checks pass.
        boolean flag = true;

        EditText first_name = getView().findViewById(R.id.firstname_edittext);
        TextView firstNameError = getView().findViewById(R.id.firstname_error);
         if(first_name.getText().toString().isEmpty()){
             firstNameError.setVisibility(View.VISIBLE);
             flag = flag&&false;
         }else {
             firstNameError.setVisibility(View.GONE);
             flag = flag&&true;
         }


        EditText lastname = getView().findViewById(R.id.lastname_edittext);
        TextView lastNameError = getView().findViewById(R.id.lastname_error);
        if(lastname.getText().toString().isEmpty()){
            lastNameError.setVisibility(View.VISIBLE);
            flag = flag&&false;
        }else {
            lastNameError.setVisibility(View.GONE);
            flag = flag&&true;
        }

        EditText email = getView().findViewById(R.id.email_edittext);
        TextView emailError = getView().findViewById(R.id.email_error);

        // The email must be non-empty and match the platform's EMAIL_ADDRESS pattern.
        if(email.getText().toString().isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()){
            emailError.setVisibility(View.VISIBLE);
            flag = flag&&false;
        }else {
            emailError.setVisibility(View.GONE);
            flag = flag&&true;
        }


        EditText phone = getView().findViewById(R.id.phone_edittext);
        TextView phoneError = getView().findViewById(R.id.phonenumber_error);
        // The phone number is only checked for being non-empty; its format is not checked.
        if(phone.getText().toString().isEmpty()){
            phoneError.setVisibility(View.VISIBLE);
            flag = flag&&false;
        }else {
            phoneError.setVisibility(View.GONE);
            flag = flag&&true;
        }


        TextView dob = getView().findViewById(R.id.signup_dob);
        TextView dobError = getView().findViewById(R.id.dob_error);
        // Checks the date label's text, which onDateSet writes, not the numeric dob fields.
        if(dob.getText().toString().isEmpty()){
            dobError.setVisibility(View.VISIBLE);
            flag = flag&&false;
        }else {
            dobError.setVisibility(View.GONE);
            flag = flag&&true;
        }






        return  flag;
    }

    public void processStepPersonal(){
        String first_name =((TextView) getView().findViewById(R.id.firstname_edittext)).getText().toString();
        String last_name =((TextView) getView().findViewById(R.id.lastname_edittext)).getText().toString();
        String email = ((TextView) getView().findViewById(R.id.email_edittext)).getText().toString();
        String phone_number = ((TextView) getView().findViewById(R.id.phone_edittext)).getText().toString();
        // There is no zero padding: 15 March 2005 becomes "2005", "3" and "15". handleStepPersonal
        // takes month, then year, then day.
        String yearValue =  Integer.toString(dob_year);
        String monthValue =Integer.toString(dob_month);
        String dayValue = Integer.toString(dob_day);

        // Swaps the callback to startNextStep, so the dialog shown by Next is dismissed only when
        // this second call succeeds.
        registrationForm.setCallBackFunction(this,"startNextStep");
        registrationForm.handleStepPersonal(first_name,last_name,email,monthValue,yearValue,dayValue,phone_number);

    }

    public void startNextStep(){
        progressBarDialog.dismiss();
        ((SignupActivity)getActivity()).processSteps();
    }

    public void displayErrors(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(),registrationForm.errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void displayErrors(final String errors){

        try {
            progressBarDialog.dismiss();
        }catch (Throwable e){
            Log.e("Fail Close Progress",e.getMessage());
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(),errors, Toast.LENGTH_LONG).show();
            }
        });
    }




    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        TextView dob = getView().findViewById(R.id.signup_dob);
        // The picker's month is zero-based; the label and the form count months from 1.
        dob.setText(getResources().getString(R.string.dob_string,year,month + 1,dayOfMonth));

        dob_year = year;
        dob_month = month + 1;
        dob_day = dayOfMonth;
    }

    private void datePicker() {

        // The picker opens at today's date in the default time zone.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);


        DatePickerDialog datePickerDialog = new DatePickerDialog(this.getContext(),android.R.style.Theme_Holo_Light_Dialog, this, year, month, day);
        // Hides the calendar view, so the Holo dialog shows only the spinners.
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        // The maximum date is one second before now, so no future date can be picked.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();
    }





}
