/*
 * Hosts the subscription screens by swapping fragments into container2. It uses
 * getFragmentManager, the manager holding this fragment, rather than its own child manager. When
 * the view is created, it reads the stored session and starts parents at ChildAccountsFragment and
 * all other users at SelectPackageFragment. The package, child-list and add-child screens receive
 * a reference to this fragment, and refresh rebuilds the view so that the choice runs again.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import application.oneonone.R;

import communication.models.Session;

import fragments.signup.SelectPackageFragment;

import utils.db.DatabaseHelper;

public class SubscriptionFragment extends Fragment implements View.OnClickListener {

    Session session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.subscription_dashboard, container, false);

        // The session is reread on every view creation, so refresh picks up changes to the stored
        // user.
        session = new DatabaseHelper(getActivity()).getSession();

        if(session.user.isParent())

            startSelectChild();

        else

            startSubscriptionManagement();

        return v;
    }

    public void startSubscriptionManagement() {

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        SelectPackageFragment fragment = new SelectPackageFragment();

        fragment.subscriptionFragment = this;

        transaction.replace(R.id.container2, fragment);

        // For a parent, package selection follows the child list, so back returns to that list.
        // For other users it is the first screen and gets no back-stack entry.
        if(session.user.isParent())
            transaction.addToBackStack(null);

        transaction.commit();

    }

    public void startShop(){

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.container2, new ShopFragment());

        transaction.addToBackStack(null);

        transaction.commit();

    }

    public void startSelectChild() {

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        ChildAccountsFragment fragment = new ChildAccountsFragment();

        fragment.subscriptionFragment = this;

        transaction.replace(R.id.container2, fragment);

        // Added without a back-stack entry because it is the parent's starting screen.
        transaction.commit();

    }

    public void startAddChild() {

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        AddChildFragment fragment = new AddChildFragment();

        fragment.subscriptionFragment = this;

        transaction.replace(R.id.container2, fragment);

        transaction.addToBackStack(null);

        transaction.commit();
    }

    public void refresh() {

        // Once the fragment is detached from its activity, there is nothing to rebuild.
        if(getActivity() == null)

            return;

        // Detaching and reattaching destroys and recreates this fragment's view, so onCreateView
        // runs again and replaces container2 with the starting screen. This goes through the
        // activity's support manager.
        getActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    @Override
    public void onClick(View v) {

    }
}
