/*
 * Shows the order summary held in the shared cart and places the order. onCreateView fills in the
 * price, payment type, subscription name, discount and discount amount from the cart. The confirm
 * button asks the cart to confirm the order with startNext as its named callback, and startNext
 * opens SignupActivity with signupCompleted set to true. The two displayErrors overloads show
 * either the cart's errors or a given message.
 */
package fragments.payment;

import activities.MyApplication;
import activities.SignupActivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import utils.ProgressBarDialog;

public class PaymentConfirmFragment extends Fragment implements View.OnClickListener {

    /**
     * Created on confirm and dismissed in startNext or displayErrors(String).
     */
    public ProgressBarDialog progressBarDialog;

    public PaymentConfirmFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_payment_confirm, container, false);
        TextView textView;
        Button button;

        textView = view.findViewById(R.id.package_cost);
        TextView payment_Method = view.findViewById(R.id.payment_Method);
        TextView package_type = view.findViewById(R.id.package_type);
        TextView discount_type = view.findViewById(R.id.discount_type);
        TextView discount_amount = view.findViewById(R.id.discount_amount);

        button = view.findViewById(R.id.confirm_payment);
        button.setOnClickListener(this);

        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();
        // Only the price is shown here, without the currency that the earlier screens put before
        // it.
        String cost = myApplication.cart.selectedPlan.price;
        textView.setText(cost);
        payment_Method.setText(myApplication.cart.payment_type);
        package_type.setText(myApplication.cart.subscription_type_name);
        discount_type.setText(myApplication.cart.discount);
        // Float.toString writes a decimal part, so an amount of 5 shows as "5.0".
        discount_amount.setText(Float.toString(myApplication.cart.discount_amount));


        return view;
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.confirm_payment){
            progressBarDialog = new ProgressBarDialog(getActivity());
            MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();

            // startNext is registered before confirmOrder so that the cart's answer reaches it.
            myApplication.cart.setCallBackFunction(this,"startNext");
            myApplication.cart.confirmOrder();
        }
    }

    public void startNext(){
        progressBarDialog.dismiss();
        Intent intent = new Intent(getActivity(), SignupActivity.class);
        intent.putExtra("signupCompleted", true);

        startActivity(intent);
    }

    /**
     * Reads the message from cart.errors and leaves the progress dialog as it is; use the String
     * overload when the dialog must close too.
     */
    public void displayErrors(){
        final MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(),myApplication.cart.errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void displayErrors(final String message){
        try {
            // The field is null until an order is confirmed, so dismissal can fail; the failure is
            // only logged.
            progressBarDialog.dismiss();
        } catch (Throwable throwable){
            Log.e("Fail Close Progress", throwable.getMessage());
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(),message, Toast.LENGTH_LONG).show();
            }
        });

    }

}
