/*
 * Lists the Flow accounts already linked to the cart and lets the user pick one to pay with.
 * onCreateView shows the plan cost and binds an adapter to the creditCards list, and onResume
 * refills that list from the cart's linked accounts. The add button opens FlowLinkActivity. The
 * refresh button asks the cart to fetch the accounts again and rebuilds the view when the cart
 * calls loadFlowBilling. Picking an account sets it on the cart and follows a chain of cart
 * callbacks, named by method, that ends in a local broadcast asking for the confirm screen. The
 * progressBarDialog field is shared: each chain creates it and its last step dismisses it.
 */
package fragments.payment;

import activities.FlowLinkActivity;
import activities.MyApplication;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import application.oneonone.R;

import com.google.gson.JsonObject;

import communication.models.CreditCard;

import java.util.ArrayList;
import java.util.List;

import utils.ProgressBarDialog;

public class FlowBillingFragment extends Fragment implements View.OnClickListener {

    private ProgressBarDialog progressBarDialog;
    /**
     * Shared by the fragment and its adapter; the adapter reads both its items and its count
     * straight from this list.
     */
    private List<CreditCard> creditCards;
    private CreditCardRA creditCardRA;

    public FlowBillingFragment() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_flow_billing, container, false);

        RecyclerView cardsRecycler = (RecyclerView)view.findViewById(R.id.cards);
        cardsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        TextView textView;

        textView = view.findViewById(R.id.package_cost);
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();
        // The currency comes first, then one space, then the price, so a plan with currency "USD"
        // and price "20" reads "USD 20".
        String cost = myApplication.cart.selectedPlan.currency+" "+myApplication.cart.selectedPlan.price;
        textView.setText(cost);

        // The list is created before the adapter is attached, because the adapter reads it for its
        // count.
        creditCards = new ArrayList<CreditCard>();
        creditCardRA = new CreditCardRA();
        cardsRecycler.setAdapter(creditCardRA);

        View addFlowAccount = view.findViewById(R.id.add_flowaccount);
        addFlowAccount.setOnClickListener(this);
        View refreshFlowAccount = view.findViewById(R.id.refresh_flowaccount);
        refreshFlowAccount.setOnClickListener(this);


        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();

        // Each linked account needs "id", "account_number" and "name"; for a missing key get()
        // returns null and getAsString() throws. The list is emptied first, as onResume also runs
        // on coming back from FlowLinkActivity.
        creditCards.clear();
        for(JsonObject linkedAccount:myApplication.cart.linkedFlowAccounts){
            String id = linkedAccount.get("id").getAsString();
            String account = linkedAccount.get("account_number").getAsString();
            String name = linkedAccount.get("name").getAsString();
            creditCards.add(
                    new CreditCard(id,account,name,"","","")
            );
            creditCardRA.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener and are told apart by view id.
        if(v.getId()==R.id.add_flowaccount){
            startActivity(new Intent(getActivity(), FlowLinkActivity.class));
        }else if(v.getId()==R.id.refresh_flowaccount){
            // Refresh keeps the user on this screen; the result arrives through loadFlowBilling.
            fetchLinkedFlowAccounts();
        }
    }

    public void displayErrors(final String message){
        // The dialog may be null because no request has started, or it may already be closed, so
        // any failure to dismiss is only logged and the message is still shown.
        try {
            progressBarDialog.dismiss();
        } catch (Throwable throwable){
            Log.e("Fail Close Progress", throwable.getMessage());
        }
        // The toast is posted to the UI thread, so this method may be called from another thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(),message, Toast.LENGTH_LONG).show();
            }
        });

    }

    public void fetchLinkedFlowAccounts(){
        progressBarDialog = new ProgressBarDialog(getActivity());
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();

        // The callback is registered before the fetch starts. It names a method of this fragment
        // as a string, so renaming loadFlowBilling means changing this string too.
        myApplication.cart.setCallBackFunction(this,"loadFlowBilling");
        myApplication.cart.fetchFlowAccounts();
    }
    public void loadFlowBilling(){
        progressBarDialog.dismiss();
        // Detaching and reattaching rebuilds the view, so onCreateView makes a new empty list and
        // onResume refills it from the cart. In one transaction the two would cancel out, so each
        // runs at once on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                getFragmentManager().beginTransaction().detach(FlowBillingFragment.this).commitNow();
                getFragmentManager().beginTransaction().attach(FlowBillingFragment.this).commitNow();
            }
        });
    }

    public void nextStep(){
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();

        // getCartDetails is registered and the cart's step is set to SELECT_PAYMENT before
        // nextStep is asked for, so both are in place when the cart answers.
        myApplication.cart.setCallBackFunction(this,"getCartDetails");
        myApplication.cart.step = "SELECT_PAYMENT";
        myApplication.cart.nextStep();
    }
    public void getCartDetails(){
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();

        myApplication.cart.setCallBackFunction(this,"loadConfirmScreen");
        // Registering loadConfirmScreen here keeps the chain going once the details arrive.
        myApplication.cart.getDetails();
    }
    public void loadConfirmScreen(){
        progressBarDialog.dismiss();
        //load the confirm fragment

        Intent intent = new Intent("PaymentMethodSelected");
        // The broadcast carries only the name of the next fragment. LocalBroadcastManager delivers
        // it only within this app's process.
        intent.putExtra("fragment", "PaymentConfirmFragment");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private class CreditCardRA extends RecyclerView.Adapter<CreditCardRA.MyViewHolder>{
        private LayoutInflater layoutInflater;
        public CreditCardRA(){
            layoutInflater = LayoutInflater.from(getContext());
        }
        @NonNull
        @Override
        public CreditCardRA.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.item_flowaccount, parent, false);
            return new CreditCardRA.MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CreditCardRA.MyViewHolder holder, int position) {
            // Items are read by position from the fragment's creditCards, the same list that
            // getItemCount counts.
            CreditCard creditCard = creditCards.get(position);
            holder.bind(creditCard);
        }

        @Override
        public int getItemCount() {
            return creditCards.size();
        }
        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            MyViewHolder(View itemView){
                super(itemView);
                // This listener lasts only until bind, which sets a new listener on the same view
                // and so replaces it; item taps then go through the cart chain.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {

                Intent intent = new Intent("PaymentMethodSelected");
                intent.putExtra("fragment", "PaymentConfirmFragment");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }

            public void bind(final CreditCard creditCard) {
                TextView cardName = itemView.findViewById(R.id.card_name);
                TextView cardNumber = itemView.findViewById(R.id.card_number);
                cardName.setText(creditCard.cardName);
                cardNumber.setText(creditCard.cardNumber);
                // The cart calls back this fragment's nextStep, getCartDetails and
                // loadConfirmScreen, in that order. One progress dialog spans the whole chain and
                // is closed in loadConfirmScreen.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A new dialog is assigned to the fragment's shared field so that
                        // loadConfirmScreen, at the end of the chain, dismisses this one.
                        progressBarDialog = new ProgressBarDialog(getActivity());
                        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();

                        myApplication.cart.setCallBackFunction(FlowBillingFragment.this,"nextStep");
                        // The callback is set before the account id is sent, so the cart's answer
                        // lands in nextStep. The id comes from the card bound to this holder.
                        myApplication.cart.setPaymentAccountId(creditCard.id);
                    }
                });
            }
        }
    }
}
