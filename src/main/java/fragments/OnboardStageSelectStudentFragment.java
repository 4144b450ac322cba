/*
 * Onboarding stage titled "Add Child Account". It hosts a StudentListingFragment and hands it the
 * view_page value along with the "onboard" activity type. The creator sets view_page on the
 * instance, and it is saved and restored so that a recreated stage passes the same page on. Next
 * goes to subject selection without a level, and previous returns to the overview.
 */
package fragments;

import activities.OnboardActivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import application.oneonone.R;

public class OnboardStageSelectStudentFragment extends Fragment implements View.OnClickListener{

    /**
     * Set by whoever creates the stage and read in onCreateView, so it must be set before the view
     * is built.
     */
    public String view_page;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater,
                                       @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_onboard_stage_select_child, container, false);

        // A recreated stage gets view_page back from its saved state.
        if (savedInstanceState != null)
            view_page = savedInstanceState.getString("view_page");

        // Committed through the child manager into onboard_content1, so the listing goes when the
        // stage goes. Each new view replaces the listing a recreated stage restored.
        FragmentManager fragmentManager = getChildFragmentManager();
        StudentListingFragment student_box_listing = new StudentListingFragment();
        // Both values are copied onto the listing before the commit, so the listing receives them
        // when it is created.
        student_box_listing.view_page = this.view_page;
        student_box_listing.parent_activity_type = "onboard";
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.onboard_content1, student_box_listing);
        fragmentTransaction.commit();

        view.findViewById(R.id.onboard_next).setOnClickListener(this);
        view.findViewById(R.id.onboard_previous).setOnClickListener(this);
        this.setOnboardTitle("Add Child Account", view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key "view_page" must match the one read in onCreateView.
        outState.putString("view_page", view_page);
    }

    public void onClick(View v){

        OnboardActivity onboard_activity = (OnboardActivity) getActivity();

        if(v.getId() == R.id.onboard_next){

            // Next passes null, so subject selection opens with no level chosen.
            onboard_activity.startStageSelectSubject(null);
        }
        if(v.getId() == R.id.onboard_previous){

            onboard_activity.startStageOverview();
        }
    }

    public void setOnboardTitle(String title, View view){

        // The view comes from the caller because getView() is still null inside onCreateView.
        TextView onboard_title = view.findViewById(R.id.onboard_step);
        onboard_title.setText(title);

    }
}
