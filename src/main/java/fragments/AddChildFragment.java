/*
 * Collects first name, last name and email for a new child and asks CUser to add the child under
 * the session user, with loadChildListing named as the callback. When that callback runs, it
 * closes the progress dialog and asks the owning SubscriptionFragment to start child selection.
 * Cancel pops the back stack.
 */
package fragments;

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

public class AddChildFragment extends Fragment implements View.OnClickListener {
    /**
     * Whoever creates this fragment must set this field, because loadChildListing calls into it
     * and nothing here assigns it.
     */
    public SubscriptionFragment subscriptionFragment;

    public ProgressBarDialog progressBarDialog;
    public CUser currentUser;
    public boolean dataFetched = false;

    public AddChildFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_child, container, false);
        view.findViewById(R.id.add_child).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.add_child) {
            final String firstName = ((TextView) getView().findViewById(R.id.firstname_edittext)).getText().toString();
            final String lastName = ((TextView) getView().findViewById(R.id.lastname_edittext)).getText().toString();
            final String email = ((TextView) getView().findViewById(R.id.email_edittext)).getText().toString();

            // A new dialog and a new CUser are created on each tap of add_child. The callback
            // refers to loadChildListing by name.
            progressBarDialog = new ProgressBarDialog(getActivity());
            Session session = (new DatabaseHelper(getActivity())).getSession();
            currentUser = new CUser(session);
            currentUser.setCallBackFunction(this, "loadChildListing");
            currentUser.addChild(session.user.id, email, firstName, lastName);
        }
        // add_child and cancel are different ids, so at most one of these two branches runs for a
        // click.
        if(v.getId() == R.id.cancel) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    public void loadChildListing() {
        progressBarDialog.dismiss();

        subscriptionFragment.startSelectChild();
    }

    /**
     * Shows currentUser.errors, so it relies on an add_child click having created currentUser
     * first.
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
        // Closing can fail, for example when no request was started and the dialog is null. The
        // failure is logged, and the toast still shows.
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
