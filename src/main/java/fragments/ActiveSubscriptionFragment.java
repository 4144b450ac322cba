/*
 * Builds a CUser from the stored session and asks it for the main subscription, naming loadData as
 * the method to call back. displayData then switches between the package panel and the no-packages
 * panel. Both buttons open SubscriptionActivity, and the shop button also sets a show_shop flag.
 * The two displayErrors overloads show a toast on the UI thread.
 */
package fragments;

import activities.SubscriptionActivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import communication.models.CUser;
import communication.models.Session;

import utils.ProgressBarDialog;
import utils.db.DatabaseHelper;

/**
 * Shows the user's main subscription. The first resume fetches it. The callback then marks it
 * fetched and shows it; later resumes show it again without fetching.
 */
public class ActiveSubscriptionFragment extends Fragment implements View.OnClickListener {
    /**
     * Created on each resume that starts a fetch, and dismissed in loadData or in
     * displayErrors(String).
     */
    public ProgressBarDialog progressBarDialog;
    public CUser currentUser;
    public boolean dataFetched = false;

    public ActiveSubscriptionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.active_subscription_fragment, container, false);
        view.findViewById(R.id.view_pack).setOnClickListener(this);
        view.findViewById(R.id.view_shop).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // dataFetched gates the network fetch. Once loadData sets it, later resumes take the
        // display branch.
        if(!dataFetched) {
            progressBarDialog = new ProgressBarDialog(getActivity());
            Session session = (new DatabaseHelper(getContext())).getSession();
            currentUser = new CUser(session);
            currentUser.id = session.user.id;
            // The callback is given as the method name string "loadData", so that string must stay
            // in step with the method below.
            currentUser.setCallBackFunction(this, "loadData");
            currentUser.fetchMainSubscription();
        }
        else {
            displayData();
        }
    }

    public void loadData() {
        progressBarDialog.dismiss();

        // Set before the display step, so any resume after this shows the stored subscription
        // instead of fetching again.
        dataFetched = true;
        // The reply arrives on a network thread, so the package is shown on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                displayData();
            }
        });
    }

    public void displayData() {
        // A null main subscription means the user has none. Each branch sets both panels, so the
        // result does not depend on which panel was visible before.
        if(currentUser.mainSubscription == null) {
            getView().findViewById(R.id.active_package).setVisibility(View.GONE);
            getView().findViewById(R.id.no_packages).setVisibility(View.VISIBLE);
        }
        else {
            getView().findViewById(R.id.active_package).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.no_packages).setVisibility(View.GONE);

            TextView packName = (TextView) getView().findViewById(R.id.pack_name);
            TextView packRenewsOn = (TextView) getView().findViewById(R.id.pack_renews_on);

            packName.setText(currentUser.mainSubscription.name);
            // The end date is shown as received, on its own line below the label.
            packRenewsOn.setText("Renews On: \n" + currentUser.mainSubscription.end_date);
        }

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.view_pack) {
            Intent myIntent = new Intent(getContext(), SubscriptionActivity.class);
            startActivity(myIntent);
        }
        else {
            Intent myIntent = new Intent(getContext(), SubscriptionActivity.class);
            myIntent.putExtra("show_shop", true);
            startActivity(myIntent);
        }
    }

    /**
     * Shows the CUser's stored errors. Unlike the overload below, it leaves the progress dialog
     * open.
     */
    public void displayErrors() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(), currentUser.errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void displayErrors(final String errors) {
        // The dialog may not exist or may already be closed. A failure while closing it is logged,
        // so the toast still appears.
        try {
            progressBarDialog.dismiss();
        }
        catch (Throwable t) {
            Log.e("Fail Close Progress", t.getMessage());
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(), errors, Toast.LENGTH_LONG).show();
            }
        });
    }
}
