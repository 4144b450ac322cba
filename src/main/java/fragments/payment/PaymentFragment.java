/*
 * Payment method screen: it shows the chosen plan, child and package, lets the user apply a promo
 * code, and starts one of four payment paths. Every action runs as a chain on the shared cart. A
 * method registers the next method of this fragment by name, then makes a cart call, and that
 * method runs when the cart answers. Each path ends by broadcasting PaymentMethodSelected with the
 * name of the next fragment to show. The progressBarDialog field is opened when a chain starts and
 * dismissed near its end, and cUser carries the fetched user from fetchUserAccountNumber to
 * loadBillExpress.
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

import com.google.android.material.snackbar.Snackbar;

import communication.models.CCart;
import communication.models.CUser;

import utils.ProgressBarDialog;
import utils.db.DatabaseHelper;

public class PaymentFragment extends Fragment implements View.OnClickListener {

    private ProgressBarDialog progressBarDialog;
    public CUser cUser;
    public boolean apply_promo = false;

    public PaymentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_payment, container, false);

        View button;

        // The six buttons share this fragment as their listener; onClick tells them apart by id.
        button = view.findViewById(R.id.credit_card);
        button.setOnClickListener(this);
        button = view.findViewById(R.id.credit_card_ncb);
        button.setOnClickListener(this);
        button = view.findViewById(R.id.bill_express);
        button.setOnClickListener(this);
        button = view.findViewById(R.id.flow_billing);
        button.setOnClickListener(this);
        button = view.findViewById(R.id.coupon_apply);
        button.setOnClickListener(this);
        button = view.findViewById(R.id.discount_continue);
        button.setOnClickListener(this);

        TextView textView;

        textView = view.findViewById(R.id.package_cost);
        TextView selected_user = view.findViewById(R.id.selected_user);
        TextView package_type = view.findViewById(R.id.package_type);
        TextView payment_plan = view.findViewById(R.id.payment_plan);

        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();
        // Same format as the Flow screen, currency then price, such as "USD 20".
        String cost = myApplication.cart.selectedPlan.currency+" "+myApplication.cart.selectedPlan.price;
        textView.setText(cost);
        // selectedChild on the application must already be set when this screen is built.
        selected_user.setText(myApplication.selectedChild.fullName);
        package_type.setText(myApplication.cart.subscription_type_name);
        payment_plan.setText(myApplication.cart.plan_name);

        if(myApplication.cart.apply_promo){
            // a promo code is applied: show the discount instead of the code input
            view.findViewById(R.id.discount_holder).setVisibility(View.VISIBLE);
            view.findViewById(R.id.discount_input_holder).setVisibility(View.GONE);

        }

        return view;
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.credit_card){
            setCreditCardPaymentType();
        }else if(v.getId()==R.id.credit_card_ncb){
            setCreditCardNCBPaymentType();
        }else if(v.getId()==R.id.bill_express){
            setBillExpressPaymentType();

        }else if(v.getId()==R.id.flow_billing){
            setFlowPaymentType();

        }else if(v.getId()==R.id.coupon_apply){
            applyCoupon();
        }else if(v.getId()==R.id.discount_continue){
            // Continue skips the promo request and announces the confirm screen at once, with no
            // dialog open.
            loadConfirmScreen();
        }
    }

    public void displayCommingSoon(){
        Snackbar.make(getView(), "Comming Soon \n You Are not yet able to use this feature", Snackbar.LENGTH_LONG).show();
    }

    public void applyCoupon(){
        progressBarDialog = new ProgressBarDialog(getActivity());
        // The code is sent exactly as typed; an empty field sends an empty code.
        TextView promoCode = getView().findViewById(R.id.coupon_edittext);
        String code = promoCode.getText().toString();

        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();

        // The callback is registered before applyPromo so that the answer reaches loadCouponData.
        myApplication.cart.setCallBackFunction(this,"loadCouponData");
        myApplication.cart.applyPromo(code);
    }

    public void loadCouponData(){
        // The dialog closes here. The rest of the chain, nextStep then getCartDetails then
        // loadConfirmScreen, runs as in FlowBillingFragment.
        progressBarDialog.dismiss();
        nextStep();
    }
    public void nextStep(){
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();

        myApplication.cart.setCallBackFunction(this,"getCartDetails");
        myApplication.cart.step = "SELECT_PAYMENT";
        myApplication.cart.nextStep();
    }
    public void getCartDetails(){
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();

        myApplication.cart.setCallBackFunction(this,"loadConfirmScreen");
        myApplication.cart.getDetails();
    }
    public void loadConfirmScreen(){
        // no dialog exists when continuing straight from an already applied discount
        if (progressBarDialog != null) {
            progressBarDialog.dismiss();
        }
        //load the confirm fragment

        Intent intent = new Intent("PaymentMethodSelected");
        intent.putExtra("fragment", "PaymentConfirmFragment");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Shows cart.errors and, unlike the String overload, does not close the progress dialog.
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
            // The dialog may be null if no chain has started yet, so a failed dismiss is only
            // logged before the message is shown on the UI thread.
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

    public void setFlowPaymentType(){
        // One dialog spans both cart calls of this path. setPaymentType answers into
        // fetchLinkedFlowAccounts, which fetches the accounts and answers into loadFlowBilling,
        // where the dialog is closed.
        progressBarDialog = new ProgressBarDialog(getActivity());
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();

        myApplication.cart.setCallBackFunction(this,"fetchLinkedFlowAccounts");
        myApplication.cart.setPaymentType(CCart.PAYMENT_TYPE_FLOW);
    }

    public void fetchLinkedFlowAccounts(){
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();

        myApplication.cart.setCallBackFunction(this,"loadFlowBilling");
        myApplication.cart.fetchFlowAccounts();
    }
    public void loadFlowBilling(){
        progressBarDialog.dismiss();
        Intent intent = new Intent("PaymentMethodSelected");
        // The extra is a plain string; this path sends "FlowBilling", while the other paths send
        // names ending in "Fragment".
        intent.putExtra("fragment", "FlowBilling");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * The NCB and plain credit paths differ only in the payment type constant; both continue into
     * fetchLinkedCreditCards and loadCreditCard.
     */
    public void setCreditCardNCBPaymentType(){
        progressBarDialog = new ProgressBarDialog(getActivity());
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();

        myApplication.cart.setCallBackFunction(this,"fetchLinkedCreditCards");
        myApplication.cart.setPaymentType(CCart.PAYMENT_TYPE_CREDIT_NCB);
    }

    public void setCreditCardPaymentType(){
        progressBarDialog = new ProgressBarDialog(getActivity());
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();

        myApplication.cart.setCallBackFunction(this,"fetchLinkedCreditCards");
        myApplication.cart.setPaymentType(CCart.PAYMENT_TYPE_CREDIT);
    }

    public void fetchLinkedCreditCards(){
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();

        myApplication.cart.setCallBackFunction(this,"loadCreditCard");
        myApplication.cart.fetchCreditCards();
    }
    public void loadCreditCard(){
        progressBarDialog.dismiss();
        Intent intent = new Intent("PaymentMethodSelected");
        intent.putExtra("fragment", "CreditCardFragment");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void setBillExpressPaymentType(){
        progressBarDialog = new ProgressBarDialog(getActivity());
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();

        myApplication.cart.setCallBackFunction(this,"fetchUserAccountNumber");
        myApplication.cart.setPaymentType(CCart.PAYMENT_TYPE_BILLEXPRESS);
    }

    public void fetchUserAccountNumber(){
        // Unlike the other paths, this second step goes to a user object built from the stored
        // session. That object, not the cart, calls back loadBillExpress.
        DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
        cUser = new CUser(databaseHelper.getSession());
        cUser.setCallBackFunction(this, "loadBillExpress");
        cUser.fetchAccountNumber();
    }

    public void loadBillExpress(){
        progressBarDialog.dismiss();
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();

        // The fetched account number is copied onto the selected child before the broadcast, so it
        // is in place when the next fragment is requested.
        myApplication.selectedChild.accountNumber = cUser.accountNumber;
        Intent intent = new Intent("PaymentMethodSelected");
        intent.putExtra("fragment", "BillExpressFragment");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

}
