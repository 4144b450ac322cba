/*
 * Hosts the dashboard: on creation it puts the settings fragment into the container view, and the
 * public start methods later swap other screens in. Each start method replaces whatever fragment
 * is in the container and records the swap on the back stack, so Back returns to the previous
 * screen. Several of them pass the new fragment a calling_activity of "dashboard" together with
 * data from the stored session. Clicks open separate activities rather than fragments, chosen by
 * the id of the clicked view.
 */
package activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import application.oneonone.R;

import communication.models.User;

import fragments.SettingsFragment;
import fragments.payment.CreditCardFragment;
import fragments.payment.PaymentMethodDashboardFragment;
import fragments.payment.PaymentsFragment;
import fragments.signup.SelectPackageFragment;
import fragments.signup.parent_signup.LinkChildFragment;
import fragments.signup.parent_signup.PPersonalInformationFragment;
import fragments.signup.student_signup.LinkParentFragment;

import utils.db.DatabaseHelper;

public class DashboardActivity extends AppCompatActivity implements   View.OnClickListener
{
      public User user;
      public DatabaseHelper databaseHelper;

      @Override
      protected void onCreate(Bundle savedInstanceState)
      {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_dashboard2);
            // The helper is kept in a field because the start methods read the stored session
            // through it.
            databaseHelper = new DatabaseHelper(this);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The fragment is added rather than replaced, with no back-stack entry, so it stays
            // the base screen and Back from it leaves the activity.
            transaction.add(R.id.container, new SettingsFragment());
            transaction.commit();
      }

      @Override
      public void onClick(View v)
      {
            // Each id gets its own if, and the ids are distinct, so at most one activity starts
            // per click; an id not listed here does nothing.
            if (v.getId() == R.id.my_locker) {
                  startActivity(new Intent(this, MainActivity.class));
            }
            if (v.getId() == R.id.parent_dashboard) {
                  startActivity(new Intent(this, ParentDashboardActivity.class));
            }
            if (v.getId() == R.id.account_mgmt) {
                  startActivity(new Intent(this, AccountMgmtActivity.class));
            }
            if (v.getId() == R.id.subscription_mngt) {
                  startActivity(new Intent(this, SubscriptionActivity.class));
            }
      }

      public void startAccount()
      {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            PPersonalInformationFragment fragment= new PPersonalInformationFragment();
            // The field is set before the transaction, so the value is already there when the
            // fragment attaches.
            fragment.calling_activity="dashboard";
            transaction.replace(R.id.container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
      }

      public void startParentDashboard()
      {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // A parent gets the screen for linking a child and any other user gets the screen for
            // linking a parent; both receive the session user as loggedInUser.
            if(databaseHelper.getSession().user.isParent())
            {
                  LinkChildFragment linkChildFragment = new LinkChildFragment();
                  linkChildFragment.calling_activity = "dashboard";
                  linkChildFragment.loggedInUser = databaseHelper.getSession().user;
                  transaction.replace(R.id.container, linkChildFragment);
                  transaction.addToBackStack(null);
                  transaction.commit();
            }else
            {
                  LinkParentFragment linkParentFragment = new LinkParentFragment();
                  linkParentFragment.calling_activity = "dashboard";
                  linkParentFragment.loggedInUser = databaseHelper.getSession().user;
                  transaction.replace(R.id.container, linkParentFragment);
                  transaction.addToBackStack(null);
                  transaction.commit();
            }


      }

      public void startPaymentManagement()
      {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, new PaymentMethodDashboardFragment());
            transaction.addToBackStack(null);
            transaction.commit();
      }

      public void startSubscriptionManagement()
      {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, new SelectPackageFragment());
            transaction.addToBackStack(null);
            transaction.commit();
      }

      public void startCreditCard()
      {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            CreditCardFragment ccFrag = new CreditCardFragment();
            ccFrag.calling_activity = "dashboard";
            // The card fragment receives the whole session object rather than only the user.
            ccFrag.session = databaseHelper.getSession();
            transaction.replace(R.id.container, ccFrag);
            transaction.addToBackStack(null);
            transaction.commit();
      }

      public void startPaymentListing()
      {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, new PaymentsFragment());
            transaction.addToBackStack(null);
            transaction.commit();
      }

}
