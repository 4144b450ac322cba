/*
 * Hosts the settings area. onCreateView puts a profile dashboard into this fragment's own
 * container through the child manager and gives the dashboard a reference back to this fragment.
 * The public start methods open the account, linking, payment, credit-card and package screens.
 * Each one replaces what sits in R.id.container of the manager holding this fragment and adds the
 * step to the back stack, so Back returns to the previous screen. The database helper created in
 * onCreate supplies the session for the screens that need it.
 */
package fragments;

import activities.MyApplication;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import application.oneonone.R;

import fragments.payment.CreditCardFragment;
import fragments.payment.PaymentMethodDashboardFragment;
import fragments.payment.PaymentsFragment;
import fragments.signup.SelectPackageFragment;
import fragments.signup.parent_signup.LinkChildFragment;
import fragments.signup.parent_signup.PPersonalInformationFragment;
import fragments.signup.student_signup.LinkParentFragment;

import utils.db.DatabaseHelper;

public class SettingsFragment extends Fragment {

    /**
     * Created in onCreate, so it is ready before any start method reads the session through it.
     */
    DatabaseHelper databaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHelper = new DatabaseHelper(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_dashboard2, container, false);

        // The child manager puts the profile into this fragment's own R.id.container; the host's
        // manager would find the activity's container first and replace this fragment.
        if (savedInstanceState != null)
            return view;
        // Reached only on a fresh creation. On a restore the child manager recreates its own
        // fragments from saved state, so replacing here again would add nothing.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        ProfileDashboardFragment profileDashboardFragment = new ProfileDashboardFragment();
        // Set before the commit, so the dashboard already holds the reference when it is added.
        profileDashboardFragment.settingsFragment = this;

        fragmentTransaction.replace(R.id.container, profileDashboardFragment);

        fragmentTransaction.commit();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reported on every resume, so coming back from a pushed screen counts as another view of
        // Settings.
        MyApplication application = (MyApplication) getActivity().getApplication();
        application.trackScreen("Settings Screen");

    }

    public void startAccount(){

        // This is the manager that holds this fragment, not the child one. The new screen
        // therefore goes into the R.id.container that the host's manager resolves, not into the
        // dashboard's container.
        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        PPersonalInformationFragment pPersonalInformationFragment = new PPersonalInformationFragment();
        // calling_activity is set to "dashboard" for the account, linking and credit-card screens.
        // The payment list, payment-method and package screens get no such marker.
        pPersonalInformationFragment.calling_activity = "dashboard";

        fragmentTransaction.replace(R.id.container, pPersonalInformationFragment);
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();

    }

    public void startParentDashboard(){

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The session is read from the database on each access. A parent gets the child-linking
        // screen and anyone else gets the parent-linking screen, each with the logged-in user
        // attached.
        if (databaseHelper.getSession().user.isParent()){

            LinkChildFragment parentDashboardFragment = new LinkChildFragment();
            parentDashboardFragment.calling_activity = "dashboard";
            parentDashboardFragment.loggedInUser = databaseHelper.getSession().user;

            fragmentTransaction.replace(R.id.container, parentDashboardFragment);
            fragmentTransaction.addToBackStack(null);

            fragmentTransaction.commit();

        }else {

            LinkParentFragment studentDashboardFragment = new LinkParentFragment();
            studentDashboardFragment.calling_activity = "dashboard";
            studentDashboardFragment.loggedInUser = databaseHelper.getSession().user;

            fragmentTransaction.replace(R.id.container, studentDashboardFragment);
            fragmentTransaction.addToBackStack(null);

            fragmentTransaction.commit();

        }
    }

    public void startPaymentManagement(){

        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        PaymentMethodDashboardFragment paymentMethodDashboardFragment = new PaymentMethodDashboardFragment();

        fragmentTransaction.replace(R.id.container, paymentMethodDashboardFragment);
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();

    }

    public void startSubscriptionManagement(){

        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        SelectPackageFragment selectPackageFragment = new SelectPackageFragment();

        fragmentTransaction.replace(R.id.container, selectPackageFragment);
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();

    }

    public void startCreditCard(){

        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        CreditCardFragment creditCardFragment = new CreditCardFragment();
        creditCardFragment.calling_activity = "dashboard";
        // The credit-card screen receives the whole session object, not just the user.
        creditCardFragment.session = databaseHelper.getSession();

        fragmentTransaction.replace(R.id.container, creditCardFragment);
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();

    }

    public void startPaymentListing(){

        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        PaymentsFragment paymentsFragment = new PaymentsFragment();

        fragmentTransaction.replace(R.id.container, paymentsFragment);
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();

    }
}
