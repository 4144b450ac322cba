/*
 * Shows three payment method buttons, each with this fragment as its click listener. onClick acts
 * on the credit card id by asking the host activity to start the credit card flow.
 */
package fragments.payment;

import activities.DashboardActivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import utils.ProgressBarDialog;

public class PaymentMethodDashboardFragment extends Fragment implements View.OnClickListener {

    private ProgressBarDialog progressBarDialog;

    public PaymentMethodDashboardFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_payment_method_dashboard, container, false);
        view.findViewById(R.id.credit_card).setOnClickListener(this);
        view.findViewById(R.id.bill_express).setOnClickListener(this);
        view.findViewById(R.id.flow_billing).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // The cast requires the host to be a DashboardActivity; any other host throws
        // ClassCastException here.
        if(v.getId()==R.id.credit_card){
            ((DashboardActivity)getActivity()).startCreditCard();
        }
    }
}
