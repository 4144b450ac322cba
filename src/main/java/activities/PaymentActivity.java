package activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import application.oneonone.R;

import fragments.payment.BillExpressFragment;
import fragments.payment.CreditCardFragment;
import fragments.payment.CreditCardWebformFragment;
import fragments.payment.FlowBillingFragment;
import fragments.payment.PaymentConfirmFragment;
import fragments.payment.PaymentFragment;
import fragments.payment.SelectProductsFragment;

/**
 * Hosts the payment flow for the cart in MyApplication. Each step is a fragment swapped into
 * R.id.payment_frame when a "PaymentMethodSelected" broadcast names it in its "fragment" extra.
 */
public class PaymentActivity extends FragmentActivity {

    private BroadcastReceiver paymentMethodSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        // The first screen follows the step the server gave the cart. It is added without a
        // back-stack entry, so every later step sits above it.
        if (savedInstanceState == null) {
            MyApplication app = (MyApplication) getApplication();
            Fragment first;
            if ("SELECT_PRODUCT".equals(app.cart.step))
                first = new SelectProductsFragment();
            else
                first = new PaymentFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.payment_frame, first)
                    .commit();
        }

        // Listens only between onResume and onPause. A broadcast sent while the activity is
        // paused is lost.
        this.paymentMethodSelected = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                next(intent.getStringExtra("fragment"));
            }
        };
    }

    /**
     * The hidden soft-input mode stays on the window for the rest of this activity's life.
     */
    public void minimizeKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(this.paymentMethodSelected, new IntentFilter(BroadcastActions.PAYMENT_METHOD_SELECTED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.paymentMethodSelected);
    }

    @Override
    public void onBackPressed() {
        // Back never pops the step back stack here; it always asks first. "Yes" drops the
        // in-memory form and cart, then finishes. "Cancel" keeps everything as it is.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setMessage("Are you sure you want to exit this process? All of your data will be lost.");
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MyApplication app = (MyApplication)getApplicationContext();
                        app.registrationForm = null;
                        app.cart = null;
                        finish();
                    }
                });
        dialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog exitDialog = dialogBuilder.create();
        exitDialog.show();
    }

    /**
     * Builds a fresh fragment for the named step. An unrecognised name does nothing.
     * The credit card screen keeps its default calling_activity, "signup".
     */
    private void next(String nextFragment) {
        Fragment fragment = null;
        switch (nextFragment) {
            case BroadcastFragments.PaymentFragment:
                fragment = new PaymentFragment();
                break;
            case BroadcastFragments.PaymentConfirmFragment:
                fragment = new PaymentConfirmFragment();
                break;
            case BroadcastFragments.FlowBilling:
                fragment = new FlowBillingFragment();
                break;
            case BroadcastFragments.CreditCardFragment:
                fragment = new CreditCardFragment();
                break;
            case BroadcastFragments.BillExpressFragment:
                fragment = new BillExpressFragment();
                break;
            case BroadcastFragments.CardWebView:
                fragment = new CreditCardWebformFragment();
                break;
        }

        if (fragment != null)
            fragmentTransition(fragment);
    }

    /**
     * Every step is added to the back stack: the card web form pops itself to return to the card
     * list.
     */
    private void fragmentTransition(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.payment_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Action names for LocalBroadcastManager. Senders must use these exact strings.
     */
    public static class BroadcastActions {
        private BroadcastActions() {}
        public static final String PAYMENT_METHOD_SELECTED = "PaymentMethodSelected";
    }

    /**
     * Values carried in the "fragment" extra. next() uses them as switch labels, so they must stay
     * compile-time constants.
     */
    public static class BroadcastFragments {
        private BroadcastFragments() {}
        public static final String PaymentFragment = "PaymentFragment";
        public static final String PaymentConfirmFragment = "PaymentConfirmFragment";
        public static final String FlowBilling = "FlowBilling";
        public static final String CreditCardFragment = "CreditCardFragment";
        public static final String BillExpressFragment = "BillExpressFragment";
        public static final String CardWebView = "CardWebView";
    }
}
