/*
 * A signup step with a next button and a date-of-birth field. Next only broadcasts "NEXT_PRESSED"
 * through LocalBroadcastManager, leaving the reaction to any registered receiver. Tapping the date
 * field opens a DatePickerDialog that starts at today's date, and onDateSet writes the chosen date
 * back into that field. No form values are read or kept here.
 */
package fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import application.oneonone.R;

import java.util.Calendar;

public class StudentSignupFragment extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener{
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_student_signup, container, false);

        v.findViewById(R.id.signup_next).setOnClickListener(this);
        v.findViewById(R.id.signup_dob).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.signup_next) {

            // The intent carries no extras, so a receiver learns only that next was pressed.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(
                    "NEXT_PRESSED"
            ));



        }

        else if (v.getId() == R.id.signup_dob) {

            datePicker();
        }


    }

    /**
     * For example, picking 5 March 2010 arrives as month 2 and is shown with month 3.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

        // Fills signup_dob using R.string.dob_string, with arguments in year, month, day order.
        // The picker's month is zero-based; the label counts months from 1.
        String date_text = getResources().getString(R.string.dob_string,
                year,
                month + 1,
                dayOfMonth
        );

        ((TextView)getView().findViewById(R.id.signup_dob)).setText(date_text);

    }

    private void datePicker(){

        // Calendar.MONTH is zero-based, like the picker's month, so it is passed on without
        // adjustment.
        Calendar cal = Calendar.getInstance();

        int year = cal.get(Calendar.YEAR);

        int month = cal.get(Calendar.MONTH);

        int dayofMonth = cal.get(Calendar.DAY_OF_MONTH);


        // This fragment is the listener, so the chosen date comes back through onDateSet.
        new DatePickerDialog(getContext(), this, year, month, dayofMonth).show();

    }
}
