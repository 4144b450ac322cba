/*
 * Lists the signed-in parent's child accounts and passes taps on to the SubscriptionFragment held
 * in a public field, which the host must set before any click. On the first resume it reads the
 * user id from the stored session and asks a new CUser to fetch the children, naming refresh as
 * the callback. refresh closes the progress dialog, marks the data as fetched and builds one row
 * per child on the UI thread. Later resumes skip the network and rebuild rows only when the
 * container is empty.
 */
package fragments;

import activities.MyApplication;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import communication.models.CUser;

import utils.ProgressBarDialog;
import utils.db.DatabaseHelper;

public class ChildAccountsFragment extends Fragment implements View.OnClickListener
{
    /**
     * Holds the CUser whose childAccounts list the rows are built from. It is assigned only after
     * the fetch request has been issued.
     */
    public CUser currentUser;
    public ProgressBarDialog progressBarDialog;
    public SubscriptionFragment subscriptionFragment;
    /**
     * Set true only in refresh, so a fetch that ends in displayErrors leaves it false and the next
     * resume fetches again.
     */
    public boolean dataFetched = false;

    @Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_child_accounts, container, false);

        view.findViewById(R.id.add_child).setOnClickListener(this);
        return view;
    }

    @Override public void onResume ()
    {
        super.onResume();

        // The first resume starts the fetch. Later resumes only rebuild rows from currentUser.
        if(!dataFetched) {
            fetchChildAccounts();
        } else {
            loadAccounts();
        }
    }

    public void fetchChildAccounts()
    {
        // Display waiting indicator
        progressBarDialog = new ProgressBarDialog(getActivity());
        String userId = new DatabaseHelper(getActivity()).getSession().user.user_object.get("id").getAsString();
        final CUser user = new CUser();
        // Passes this fragment and the method name "refresh" as the callback target, so this
        // string has to match the public method of that name below.
        user.setCallBackFunction(this, "refresh");
        user.fetchChildAccounts(userId);
        currentUser = user;
    }

    public void refresh()
    {
        progressBarDialog.dismiss();
        dataFetched = true;
        // The reply arrives on a network thread, so the rows are built on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                loadAccounts();
            }
        });
    }

    public void loadAccounts()
    {
        // Stops resumes from appending duplicates: after a first load of 3 children the container
        // holds 3 views, so a later call returns at once.
        if (dataLoaded()) { return; }

        final LinearLayout accountsLayout = getView().findViewById(R.id.child_accounts);
        for (final CUser child : currentUser.childAccounts) {
            // Each row is inflated without a parent and is then appended to the container in list
            // order.
            LinearLayout childView = (LinearLayout) View.inflate(getContext(), R.layout.child_item, null);
            TextView userInitials  = childView.findViewById(R.id.user_initials);
            TextView username   = childView.findViewById(R.id.user_name);
            TextView email      = childView.findViewById(R.id.email);

            userInitials.setText(child.getInitials());
            username.setText(child.fullName);
            email.setText(child.email);

            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MyApplication) getActivity().getApplicationContext()).selectedChild = child;
                    subscriptionFragment.startSubscriptionManagement();
                }
            });
            accountsLayout.addView(childView);
        }
    }

    public boolean dataLoaded()
    {
        LinearLayout accountsLayout = getView().findViewById(R.id.child_accounts);
        // True once at least one row exists; an empty childAccounts list keeps the count at 0, so
        // every resume runs the loop again and adds nothing.
        return accountsLayout.getChildCount() >= 1;
    }

    public void displayErrors(final String errors)
    {
        // Any Throwable from closing the dialog is only logged, so the toast below is still shown.
        try {
            progressBarDialog.dismiss();
        } catch (Throwable t) {
            Log.e("Fail Close Progress", t.getMessage());
        }

        // Like refresh, this posts to the UI thread because errors can arrive from the network
        // callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(), errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override public void onClick (View v)
    {
        // The add-child button is the only view registered with this listener, so no id check is
        // made.
        subscriptionFragment.startAddChild();
    }
}
