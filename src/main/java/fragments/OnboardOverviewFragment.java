/*
 * Opens onboarding with a welcome line for the stored session user. When the user's type is
 * "GUARDIAN", it marks the OnboardActivity as a parent flow. The start button reads that flag and
 * goes either to child selection with "listing" or to parent selection. Because the flag lives on
 * the activity, the branch taken depends on what onCreateView set before the tap.
 */
package fragments;

import activities.OnboardActivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import communication.models.User;

import utils.db.DatabaseHelper;

public class OnboardOverviewFragment extends Fragment implements View.OnClickListener{

    public DatabaseHelper databaseHelper;
    public User user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = null;

        view = inflater.inflate(R.layout.fragment_onboard_stage_overview, container, false);

        databaseHelper = new DatabaseHelper(getActivity());
        // This reads the user saved in the local session when the view is created, so a session
        // with a user must already exist.
        user = databaseHelper.getSession().user;

        OnboardActivity onboard_activity = (OnboardActivity) getActivity();
        // The flag is only ever set to true here. A flag that was already true on the activity
        // stays true for any other user type.
        if(user.user_type.equals("GUARDIAN")){
            onboard_activity.isParent = true;
        }

        Button start_btn = view.findViewById((R.id.onboarding_start_btn));
        start_btn.setOnClickListener(this);

        loadData(view);

        return view;
    }

    public void loadData(View view){

        TextView welcome_text = view.findViewById(R.id.welcome_text);
        // The greeting is built from the full name returned by the user model.
        welcome_text.setText("Welcome " + user.getFullName());
    }

    public void onClick(View v){

        OnboardActivity onboard_activity = (OnboardActivity) getActivity();
        if(onboard_activity.isParent){
            // Parents go on to child selection with the "listing" page; everyone else goes to
            // parent selection.
            onboard_activity.startStageSelectChild("listing");
        } else {
            onboard_activity.startStageSelectParent();
        }
    }
}
