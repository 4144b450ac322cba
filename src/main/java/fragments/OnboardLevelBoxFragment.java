/*
 * Shows one level tile in onboarding. The creator sets level and active on the instance before its
 * view is built. onCreateView shows the level and fills the background only for an active tile,
 * and a tap passes the level to the activity's subject-selection stage. Both values are saved and
 * restored so that a recreated tile looks the same.
 */
package fragments;

import activities.OnboardActivity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import application.oneonone.R;

public class OnboardLevelBoxFragment extends Fragment implements View.OnClickListener {

    public String level;
    /**
     * This is read only when the view is built, so changing it later does not repaint a tile
     * already shown.
     */
    public boolean active = false;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater,
                                       @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_onboard_level_box, container, false);
        // A tile the fragment manager recreated gets level and active back from its saved state.
        if (savedInstanceState != null) {
            level = savedInstanceState.getString("level");
            active = savedInstanceState.getBoolean("active");
        }
        TextView level_text = view.findViewById(R.id.level_text);
        level_text.setText(level);
        level_text.setOnClickListener(this);

        // An inactive tile keeps the background from its layout.
        if (active) {
            level_text.setBackgroundColor(Color.parseColor("#0098a9"));
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys "level" and "active" must match the ones read back in onCreateView.
        outState.putString("level", level);
        outState.putBoolean("active", active);
    }

    @Override
    public void onClick(View v) {

        ((OnboardActivity) getActivity()).startStageSelectSubject(this.level);
    }
}
