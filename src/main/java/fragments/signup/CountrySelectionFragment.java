/*
 * Signup step where the user picks a country and, for child accounts, a school from two spinners.
 * On the first resume it fetches countries, then schools, then detaches and reattaches itself so
 * that the next onResume fills the spinners from the fetched lists. Picking a country rebuilds the
 * school list from the schools whose country_id matches that country. The next button maps both
 * spinner labels back to ids by name and passes them to the registration form, whose callback
 * startNextStep moves the signup on.
 */
package fragments.signup;

import activities.MyApplication;
import activities.SignupActivity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import application.oneonone.R;

import communication.models.CCountry;
import communication.models.CRegistrationForm;
import communication.models.CSchool;

import java.util.ArrayList;

import utils.ProgressBarDialog;

public class CountrySelectionFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private ProgressBarDialog progressBarDialog;
    public CRegistrationForm registrationForm;
    /**
     * Created in onResume and holding the fetched list in countries. populateData, onClick and
     * onItemSelected all read that list, so they depend on the fetch chain having run first.
     */
    public CCountry country;
    /**
     * Set in fetchSchools. Its schools list backs both the name-to-id lookup in onClick and the
     * per-country filter in onItemSelected.
     */
    public CSchool school;
    /**
     * Set only by refresh, once both lists have arrived, and never reset, so later resumes reuse
     * the lists already loaded.
     */
    public boolean fetchedCountries = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_country_selection, container, false);
        view.findViewById(R.id.signup_next).setOnClickListener(this);

        MyApplication app = (MyApplication) getActivity().getApplicationContext();

        registrationForm = app.registrationForm;

        ((SignupActivity) getActivity()).minimizeKeyboard();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        MyApplication app = (MyApplication) getActivity().getApplication();
        app.trackScreen("Signup Screen - Country Selection");

        // Same reload pattern: fetch countries, then fetchSchools, then refresh. Refresh detaches
        // and attaches, and onResume then fills the spinners. While the dialog of a fetch is still
        // up, that fetch is left to finish.
        if (fetchedCountries) {
            populateData();
        } else if (progressBarDialog == null || !progressBarDialog.isShowing()) {
            progressBarDialog = new ProgressBarDialog(this.getActivity());

            country = new CCountry();
            country.setCallBackFunction(this, "fetchSchools");
            country.fetchCountries();
        }
    }

    /**
     * Runs as the countries callback, so schools are fetched only after the countries reply. Its
     * own callback is refresh.
     */
    public void fetchSchools() {
        school = new CSchool();
        school.setCallBackFunction(this, "refresh");
        school.fetchSchools();
    }

    public void refresh() {
        // The dialog opened in onResume closes here, after both fetches.
        progressBarDialog.dismiss();

        fetchedCountries = true;

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Two transactions: detach and attach in one keep the old view (androidx fragment 1.3+).
        // The replies can arrive after the app went to the background and its state was saved.
        ft.detach(this).commitAllowingStateLoss();
        getFragmentManager().beginTransaction().attach(this).commitAllowingStateLoss();
    }

    public void populateData() {
        ArrayList<String> items = new ArrayList<String>();
        // Position 0 is a prompt, not a country. Selecting it finds no matching name, so countryId
        // stays null.
        items.add("Where Do You Live?");
        for (CCountry country_item : country.countries) {
            items.add(country_item.name);
        }

        populateCountry(items);

        ArrayList<String> schoolItems = new ArrayList<String>();
        schoolItems.add("What School Do You Attend?");

        // The school spinner starts with only its prompt; onItemSelected fills it for child users
        // once a country is chosen.
        populateSchool(schoolItems);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.signup_next) {

            progressBarDialog = new ProgressBarDialog(this.getActivity());

            String selectedCountry = ((Spinner) getView().findViewById(R.id.country_spinner)).getSelectedItem().toString();
            String countryId = null;

            // The loop has no break, so with duplicate names the last match wins. An unmatched
            // label such as the prompt leaves countryId null, and that null is passed to
            // handleStepRegion.
            for (CCountry countryItem : this.country.countries) {
                if (countryItem.name.equals(selectedCountry)) {
                    countryId = countryItem.id;
                }
            }

            String selectedSchool = ((Spinner) getView().findViewById(R.id.school_spinner)).getSelectedItem().toString();
            String schoolId = null;

            // For non-child users the school spinner holds only the prompt, so schoolId stays null
            // here.
            for (CSchool schoolItem : this.school.schools) {
                if (schoolItem.name.equals(selectedSchool)) {
                    schoolId = schoolItem.id;
                }
            }

            registrationForm.setCallBackFunction(this, "startNextStep");
            registrationForm.handleStepRegion(countryId, schoolId);
        }
    }

    public void startNextStep() {
        progressBarDialog.dismiss();

        ((SignupActivity) getActivity()).processSteps();
    }

    public void displayErrors() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stuff that updates the UI
                Toast.makeText(CountrySelectionFragment.this.getActivity().getBaseContext(), registrationForm.errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void displayErrors(final String errors) {
        try {
            this.progressBarDialog.dismiss();
        } catch (Throwable e) {
            Log.e("Fail Close Progress", e.getMessage());
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stuff that updates the UI
                Toast.makeText(CountrySelectionFragment.this.getActivity().getBaseContext(), errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void populateCountry(ArrayList<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                // Context
                getContext(),
                // Layout
                R.layout.item_textview_spinner,
                // Array
                items
        );

        Spinner spinner = (Spinner) getView().findViewById(R.id.country_spinner);
        // Only the country spinner gets this listener, so choosing a school never refilters
        // anything.
        spinner.setOnItemSelectedListener(this);
        spinner.setAdapter(adapter);
    }

    private void populateSchool(ArrayList<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                // Context
                getContext(),
                // Layout
                R.layout.item_textview_spinner,
                // Array
                items
        );

        Spinner spinner = (Spinner) getView().findViewById(R.id.school_spinner);
        spinner.setAdapter(adapter);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        String item = parent.getItemAtPosition(position).toString();
        String countryId = null;

        for (CCountry countryItem : this.country.countries) {
            if (countryItem.name.equals(item)) {
                countryId = countryItem.id;
            }
        }

        ArrayList<String> schoolItems = new ArrayList<String>();
        schoolItems.add("What School Do You Attend?");

        for (CSchool schoolItem : this.school.schools) {
            // equals(null) is false, so when countryId is null only the prompt remains in
            // schoolItems.
            if (schoolItem.country_id.equals(countryId)) {
                schoolItems.add(schoolItem.name);
            }
        }

        View school_holder = getView().findViewById(R.id.school_spinner_holder);

        // The school holder is shown and refilled only for child signups; other user types keep
        // the prompt-only spinner from populateData.
        if (((MyApplication) getActivity().getApplication()).registrationForm.curren_user_type.equals(CRegistrationForm.user_type_child)) {
            // For example, the prompt at position 0 gives a null countryId, so the holder is GONE;
            // a real country makes it VISIBLE with that country's schools.
            if (countryId == null) {
                school_holder.setVisibility(View.GONE);
            } else {
                school_holder.setVisibility(View.VISIBLE);
            }

            populateSchool(schoolItems);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
