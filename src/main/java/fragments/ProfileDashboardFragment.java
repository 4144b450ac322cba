/*
 * Builds the profile dashboard on the settings layout. It hides the view pager, shows
 * subscribe_usewebsite and wires five options. Three options call displayCommingSoon, the
 * subscription option goes to DashboardActivity, and logout opens SettingsHelper's dialog.
 * onViewCreated fills in the greeting and the join date from the current session.
 */
package fragments;

import activities.DashboardActivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import utils.SettingsHelper;
import utils.db.DatabaseHelper;
import utils.session.SessionStore;

public class ProfileDashboardFragment extends Fragment implements View.OnClickListener{
    DatabaseHelper databaseHelper;
    SettingsHelper settingsHelper;
    SettingsFragment settingsFragment;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, which runs before onCreateView hands it to SettingsHelper.
        this.databaseHelper = new DatabaseHelper(getContext());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        settingsHelper = new SettingsHelper(getActivity(), databaseHelper);

        settingsHelper.initOverflow(rootView);

        rootView.findViewById(R.id.viewpager).setVisibility(View.GONE);
        rootView.findViewById(R.id.subscribe_usewebsite).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.account_mgmt).setOnClickListener(this);
        rootView.findViewById(R.id.parent_dashboard).setOnClickListener(this);
        rootView.findViewById(R.id.payment_mgnt).setOnClickListener(this);
        rootView.findViewById(R.id.sub_mngt).setOnClickListener(this);
        rootView.findViewById(R.id.logout_1).setOnClickListener(this);

        return rootView;
    }


    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ImageView blurImageView = (ImageView) view.findViewById(R.id.profile_image_blur);
        final CircleImageView imageView = (CircleImageView) view.findViewById(R.id.profile_image);

        // The profile picture is always the bundled drawable, cropped to fit the circle.
        Picasso.with(getContext()).load(R.drawable.profile).fit().centerCrop().into(imageView);
        TextView userName = (TextView) view.findViewById(R.id.user_name);
        // Greets the user with the session's first and last name, separated by a space.
        userName.setText(
                "Hey " + SessionStore.getInstance().getSession(getContext()).user.first_name + " " + SessionStore.getInstance().getSession(getContext()).user.last_name
        );

        TextView lastSeen = (TextView) view.findViewById(R.id.last_seen);
        TextView dateJoined = (TextView) view.findViewById(R.id.joined);
        // Keeps only the text before the first space of date_created, so a date-and-time value
        // shows just the date part. A value with no space is shown whole.
        dateJoined.setText(
                "Joined on " + SessionStore.getInstance().getSession(getContext()).user.date_created.split(" ")[0]
        );
    }

    @Override
    public void onClick(View view) {
        // Separate ifs rather than else-if; each view id matches at most one branch.
        if(view.getId() == R.id.account_mgmt) {
            displayCommingSoon();
        }
        if(view.getId() == R.id.parent_dashboard) {
            displayCommingSoon();
        }
        if(view.getId() == R.id.payment_mgnt) {
            displayCommingSoon();
        }
        if(view.getId() == R.id.sub_mngt) {
            ((DashboardActivity) getActivity()).startSubscriptionManagement();
        }
        if(view.getId() == R.id.logout_1) {
            settingsHelper.logoutDialog();
        }
    }

    public void displayCommingSoon() {
        // Called only from clicks on this fragment's views, so getView() is non-null here.
        View view = getView().findViewById(R.id.subscribe_usewebsite);
        view.setVisibility(View.VISIBLE);
    }
}
