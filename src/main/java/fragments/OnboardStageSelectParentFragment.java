/*
 * Onboarding stage titled "Accept Parent Request". It hosts a ParentListingFragment in
 * onboard_content1 and wires the next and previous buttons. Next moves to subject selection
 * without a chosen level, and previous returns to the overview stage.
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

public class OnboardStageSelectParentFragment extends Fragment implements View.OnClickListener {

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater,
                                       @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_onboard_stage_select_parent, container, false);

        // The listing lives in this stage's child manager, so it goes when the stage goes. Each
        // new view replaces the listing a recreated stage restored with a freshly loaded one.
        FragmentManager fragmentManager = getChildFragmentManager();
        ParentListingFragment parent_box_listing = new ParentListingFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.onboard_content1, parent_box_listing);
        fragmentTransaction.commit();


        view.findViewById(R.id.onboard_next).setOnClickListener(this);
        view.findViewById(R.id.onboard_previous).setOnClickListener(this);
        this.setOnboardTitle("Accept Parent Request", view);

        return view;
    }

    public void onClick(View v){

        OnboardActivity onboard_activity = (OnboardActivity) getActivity();

        if(v.getId() == R.id.onboard_next){

            // Passing null starts subject selection with no level chosen in advance.
            onboard_activity.startStageSelectSubject(null);
        }
        if(v.getId() == R.id.onboard_previous){

            // Previous leads back to the overview stage.
            onboard_activity.startStageOverview();
        }
    }

    public void setOnboardTitle(String title, View view){

        // This uses the view given to it, since the fragment's own view is not attached yet when
        // onCreateView calls this.
        TextView onboard_title = view.findViewById(R.id.onboard_step);
        onboard_title.setText(title);

    }
}
