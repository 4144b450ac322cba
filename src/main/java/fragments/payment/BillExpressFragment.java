/*
 * Payment step for the bill-express method: it shows the selected plan's price twice and the
 * selected child's account number, then drives the shared application cart through a chain of
 * named callbacks. Continue runs nextStep, which registers getCartDetails and advances the cart
 * with step SELECT_PAYMENT. getCartDetails registers loadConfirmScreen and asks the cart for its
 * details. loadConfirmScreen broadcasts locally that PaymentConfirmFragment should be shown.
 * displayErrors closes the progress dialog and shows the errors as a long toast.
 */
package fragments.payment;

import activities.MyApplication;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import application.oneonone.R;

import communication.models.User;

import utils.ProgressBarDialog;
import utils.db.DatabaseHelper;

public class BillExpressFragment extends Fragment implements View.OnClickListener {

    private ProgressBarDialog progressBarDialog;

    public BillExpressFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_bill_express, container, false);

        TextView packageCost = (TextView) v.findViewById(R.id.package_cost);
        TextView packageCost2 = (TextView) v.findViewById(R.id.package_cost2);
        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();

        // The text is the currency, a space, then the price, for example "USD 10".
        packageCost.setText(myApplication.cart.selectedPlan.currency + " " + myApplication.cart.selectedPlan.price);
        packageCost2.setText(myApplication.cart.selectedPlan.currency + " " + myApplication.cart.selectedPlan.price);

        DatabaseHelper db = new DatabaseHelper(getActivity());
        User u = db.getSession().user;

        TextView accountNumber = (TextView) v.findViewById(R.id.account_num);

        accountNumber.setText(myApplication.selectedChild.accountNumber);


        v.findViewById(R.id.continue_btn).setOnClickListener(this);

        return v;
    }

    public void nextStep() {
        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
        // The callback is registered before the step is set and the cart advanced, so the cart's
        // reply is routed to getCartDetails.
        myApplication.cart.setCallBackFunction(this, "getCartDetails");
        myApplication.cart.step = "SELECT_PAYMENT";
        myApplication.cart.nextStep();
    }

    public void getCartDetails() {
        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
        // Registered before getDetails so the next cart reply leads to loadConfirmScreen.
        myApplication.cart.setCallBackFunction(this, "loadConfirmScreen");
        myApplication.cart.getDetails();
    }

    public void loadConfirmScreen() {
        // progressBarDialog is assigned only in onClick, so this chain assumes it began with the
        // Continue button.
        progressBarDialog.dismiss();

        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();

        // Sent through LocalBroadcastManager under the action PaymentMethodSelected, with the next
        // fragment's name as the "fragment" extra.
        Intent intent = new Intent("PaymentMethodSelected");

        intent.putExtra("fragment", "PaymentConfirmFragment");

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {

        // Only the continue button is handled; clicks from any other view do nothing.
        switch (v.getId()) {
            case R.id.continue_btn:
                progressBarDialog = new ProgressBarDialog(getActivity());
                nextStep();
                break;
        }
    }

    public void displayErrors(final String errors) {

        // The dismiss is guarded because the dialog may not exist if errors arrive before Continue
        // was pressed; a failure is only logged, so the toast still shows.
        try {
            progressBarDialog.dismiss();
        } catch (Throwable t) {
            Log.e("Fail Close Progress", t.getMessage());
        }
        // The toast is posted to the UI thread, so callers on other threads can use this while the
        // activity is attached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(), errors, Toast.LENGTH_LONG).show();
            }
        });
    }
}
