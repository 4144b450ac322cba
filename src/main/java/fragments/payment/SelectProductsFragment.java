package fragments.payment;

import activities.MyApplication;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import application.oneonone.R;

import communication.models.CProductRule;

import utils.ProgressBarDialog;

/**
 * Payment step that loads the cart's product rules once, then shows one ProductGroupFragment per
 * rule.
 */
public class SelectProductsFragment extends Fragment implements View.OnClickListener {

    private ProgressBarDialog progressBarDialog;
    public boolean productsLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_select_products, container, false);
        view.findViewById(R.id.signup_next).setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume fetches. After reset() sets productsLoaded, the detach/attach runs
        // onResume again, which then displays the products; a later resume keeps the groups shown.
        if (!productsLoaded) fetchProducts();
        else if (getFragmentManager().findFragmentById(R.id.product_group_container) == null) displayProducts();
    }

    public void fetchProducts() {
        progressBarDialog = new ProgressBarDialog(getActivity());

        MyApplication app = (MyApplication) getActivity().getApplicationContext();
        // "reset" is registered by name as a string, so keep it in step with the method name.
        app.cart.setCallBackFunction(this, "reset");
        app.cart.fetchSubscriptionTypeRules();
    }

    /**
     * Runs when the rules have arrived. Detaching and attaching rebuilds the view so onResume runs
     * with productsLoaded set to true.
     */
    public void reset() {
        progressBarDialog.dismiss();

        productsLoaded = true;

        // The reply arrives on a network thread, and in one transaction detach and attach would
        // cancel out, so each runs at once on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                getFragmentManager().beginTransaction().detach(SelectProductsFragment.this).commitNow();
                getFragmentManager().beginTransaction().attach(SelectProductsFragment.this).commitNow();
            }
        });
    }

    public void displayProducts() {
        MyApplication app = (MyApplication) getActivity().getApplicationContext();

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // An empty rule list commits an empty transaction, so no groups are shown.
        for (CProductRule pr: app.cart.productRules) {
            ProductGroupFragment pgf = new ProductGroupFragment();
            pgf.productRule = pr;
            ft.add(R.id.product_group_container, pgf);
        }
        ft.commit();
    }

    public void nextStep() {

        MyApplication app = (MyApplication) getActivity().getApplicationContext();
        app.cart.setCallBackFunction(this, "startNext");

        // The step is set before selectProducts is called.
        app.cart.step = "SELECT_PRODUCT";
        app.cart.selectProducts();
    }

    /**
     * The chosen products are granted only once the order is paid, so the payment screen follows.
     */
    public void startNext() {
        progressBarDialog.dismiss();
        Intent intent = new Intent("PaymentMethodSelected");
        intent.putExtra("fragment", "PaymentFragment");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void displayErrors(final String errors) {
        try {
            // Errors may come before any dialog exists; the toast still appears.
            progressBarDialog.dismiss();
        } catch (Throwable t) {
            Log.e("Fail Close Progress", t.getMessage());
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(), errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.signup_next) {
            progressBarDialog = new ProgressBarDialog(this.getActivity());

            nextStep();
        }
    }
}
