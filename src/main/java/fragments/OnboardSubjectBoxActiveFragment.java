/*
 * Shows the name of one subject the user has already registered for, as a read-only box; the stage
 * sets subject before adding it. onSaveInstanceState stores the name so a recreated box shows the
 * same text.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import application.oneonone.R;

public class OnboardSubjectBoxActiveFragment extends Fragment implements View.OnClickListener {

    public String subject;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_onboard_subject_box_active, container, false);
        // A box the fragment manager recreated gets subject back from its saved state.
        if (savedInstanceState != null)
            subject = savedInstanceState.getString("subject");

        ((TextView) view.findViewById(R.id.subject_name)).setText(subject);



        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the "subject" key read back in onCreateView.
        outState.putString("subject", subject);
    }

    @Override
    public void onClick(View view) {

    }
}
