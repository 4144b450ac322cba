/*
 * Shows the user's linked credit cards and a form for adding one, and runs the cart requests that
 * follow either choice. In "signup" mode it shows the plan price and reads cards straight from the
 * application-wide cart. In any other mode the first resume replaces the cart, fetches cards and
 * rebuilds the fragment through reset. Adding or choosing a card runs a chain of cart requests:
 * each step hands the cart this fragment and the name of the next method before sending its
 * request. The chain ends in a "PaymentMethodSelected" local broadcast naming a screen, or by
 * restarting SignupActivity.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import application.oneonone.R;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import communication.models.CCart;
import communication.models.CreditCard;
import communication.models.Session;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import utils.ProgressBarDialog;

public class CreditCardFragment extends Fragment implements View.OnClickListener {

    /**
     * Starts false on each new instance and is set only by reset, so onResume fetches from the
     * server once and afterwards reads the cart.
     */
    public boolean fetchedCards = false;
    public Session session;
    private View cardsListView, createCardView;
    private ProgressBarDialog progressBarDialog;
    private List<CreditCard> creditCards;
    private CreditCardRA creditCardRA;
    /**
     * Public and read in onCreateView, so the caller must set it before the view is created.
     * "signup" is the only special value; any other string means the linked-cards mode.
     */
    public String calling_activity = "signup";

    public CreditCardFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_credit_card, container, false);
        RecyclerView cardsRecycler = (RecyclerView) view.findViewById(R.id.cards);
        cardsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        // In signup mode the cart and its selectedPlan must already be set, since both are
        // dereferenced here.
        if (calling_activity.equals("signup")) {
            TextView package_cost = (TextView) view.findViewById(R.id.package_cost);
            MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
            package_cost.setText(myApplication.cart.selectedPlan.currency + " " + myApplication.cart.selectedPlan.price);
        } else {
            view.findViewById(R.id.cost_data).setVisibility(View.GONE);
            TextView title = (TextView) view.findViewById(R.id.title_text);
            title.setText("Linked Credit Cards");
        }

        // A new list is made on each view creation, and onResume refills it from the cart, so
        // neither rebuilding through reset() nor coming back to the screen shows a card twice.
        this.creditCards = new ArrayList<>();
        // The adapter reads the creditCards field directly, so it is created together with the
        // list on every view creation.
        creditCardRA = new CreditCardRA();
        cardsRecycler.setAdapter(creditCardRA);


        View addCreditCard = view.findViewById(R.id.add_creditcard);

        addCreditCard.setOnClickListener(this);

        view.findViewById(R.id.create_creditcard).setOnClickListener(this);

        cardsListView = view.findViewById(R.id.cards_display);
        createCardView = view.findViewById(R.id.create_card);

        // Index 0 holds a prompt, and createCard sends whatever text is selected, so a chosen
        // month goes as a two-digit string such as "07".
        Spinner monthSpinner = (Spinner) view.findViewById(R.id.card_month);
        List<String> months = new ArrayList<>();
        months.add("Expiry Month");
        months.add("01");
        months.add("02");
        months.add("03");
        months.add("04");
        months.add("05");
        months.add("06");
        months.add("07");
        months.add("08");
        months.add("09");
        months.add("10");
        months.add("11");
        months.add("12");
        ArrayAdapter<String> monthsAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, months);
        monthSpinner.setAdapter(monthsAdapter);

        Spinner yearSpinner = (Spinner) view.findViewById(R.id.card_year);

        int current_year = Calendar.getInstance().get(Calendar.YEAR);

        List<String> years = new ArrayList<>();
        years.add("Expiry Year");
        // Ten entries from the current year onward, each cut by substring(2) to its last two
        // digits, so the year also goes as two characters.
        for (int i = current_year; i < (current_year + 10); i++) {
            years.add(Integer.toString(i).substring(2));
        }
        ArrayAdapter<String> yearAdaptor = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, years);
        yearSpinner.setAdapter(yearAdaptor);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
        // A fetch is needed only outside signup and only before the first fetch has finished.
        if (calling_activity.equals("signup") || fetchedCards) {
            creditCards.clear();
            // Each cart entry must carry id, displayName and cardholder_name as strings; a missing
            // key throws here.
            for (JsonObject linkedCard : myApplication.cart.linkedCreditCards) {
                String id = linkedCard.get("id").getAsString();
                String cardName = linkedCard.get("displayName").getAsString();
                String cardHolderName = linkedCard.get("cardholder_name").getAsString();
                creditCards.add(new CreditCard(id, cardName, cardHolderName, "", "", ""));
                creditCardRA.notifyDataSetChanged();
            }
            // With no cards, or with the NCB payment type, the list is hidden and the add form
            // opens at once.
            if (myApplication.cart.linkedCreditCards.isEmpty() || myApplication.cart.payment_type == CCart.PAYMENT_TYPE_CREDIT_NCB) {
                cardsListView.setVisibility(View.GONE);
                createCardView.setVisibility(View.VISIBLE);
            }
        } else {
            // Replaces the application-wide cart with a new one for this session, so all earlier
            // cart state is dropped before the fetch.
            myApplication.cart = new CCart(session);
            myApplication.cart.setCallBackFunction(this, "reset");
            myApplication.cart.fetchCreditCards();
        }
    }

    public void reset() {
        fetchedCards = true;
        // Detach and attach rerun onCreateView and onResume. The flag has to be set first, or
        // onResume would fetch again and loop. The reply arrives on a network thread, and in one
        // transaction the two would cancel out, so each runs at once on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                getFragmentManager().beginTransaction().detach(CreditCardFragment.this).commitNow();
                getFragmentManager().beginTransaction().attach(CreditCardFragment.this).commitNow();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The add button only switches panels; the create button submits the form.
        if (v.getId() == R.id.add_creditcard) {
            cardsListView.setVisibility(View.GONE);
            createCardView.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.create_creditcard) {
            createCard();
        }
    }

    /**
     * The progress dialog created here is dismissed by whichever callback ends the chain. The
     * payment type picks both the add call and the next callback; with no accepted card type
     * nothing is sent.
     */
    public void createCard() {
        progressBarDialog = new ProgressBarDialog(getActivity());
        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();

        // The fields are read as typed, with no checks, and passed on as text.
        String cardHolderName = ((TextView) getView().findViewById(R.id.add_card_name)).getText().toString();
        String cardNumber = ((TextView) getView().findViewById(R.id.add_card_number)).getText().toString();
        String cvv = ((TextView) getView().findViewById(R.id.cvv)).getText().toString();
        String year = ((Spinner) getView().findViewById(R.id.card_year)).getSelectedItem().toString();
        String month = ((Spinner) getView().findViewById(R.id.card_month)).getSelectedItem().toString();

        if (myApplication.cart.payment_type == CCart.PAYMENT_TYPE_CREDIT) {
            myApplication.cart.setCallBackFunction(this, "loadCreditCardWebView");
            myApplication.cart.addCreditCard(cardHolderName, cardNumber, cvv, year, month);
        } else if (CCart.PAYMENT_TYPE_CREDIT_NCB.equals(myApplication.cart.payment_type)) {
            myApplication.cart.setCallBackFunction(this, "getCartDetails");
            myApplication.cart.addCreditCardNCB(cardHolderName, cardNumber, cvv, year, month);
        } else {
            // the server refused the card payment type
            displayErrors("This payment method was not accepted, please choose another");
        }
    }

    /**
     * Reached after an NCB card is added or after nextStep. The credit type goes on to
     * loadConfirmScreen; any other type goes to confirmNCB, which ends in startNext.
     */
    public void getCartDetails() {
        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
        if (myApplication.cart.payment_type == CCart.PAYMENT_TYPE_CREDIT)
            myApplication.cart.setCallBackFunction(this, "loadConfirmScreen");
        else
            myApplication.cart.setCallBackFunction(this, "confirmNCB");
        myApplication.cart.getDetails();
    }

    /**
     * Runs after setPaymentAccount. The step is set to "SELECT_PAYMENT" before nextStep is called,
     * and the reply continues in getCartDetails.
     */
    public void nextStep() {
        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
        myApplication.cart.setCallBackFunction(this, "getCartDetails");
        myApplication.cart.step = "SELECT_PAYMENT";
        myApplication.cart.nextStep();
    }

    /**
     * Last cart request of the NCB path; its reply goes to startNext.
     */
    public void confirmNCB() {
        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();

        myApplication.cart.setCallBackFunction(this, "startNext");
        myApplication.cart.confirmNCB();

    }

    /**
     * Relies on a progress dialog created earlier in the chain, by createCard or
     * setPaymentAccount. It finishes the current activity and opens SignupActivity with
     * signupCompleted set to true.
     */
    public void startNext() {
        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
        progressBarDialog.dismiss();
        Intent nextActivity = new Intent(getActivity(), SignupActivity.class);
        getActivity().finish();
        nextActivity.putExtra("signupCompleted", true);
        startActivity(nextActivity);
    }

    /**
     * End of the credit path after a card is chosen. The "fragment" extra tells the listener for
     * the local broadcast which screen to show next.
     */
    public void loadConfirmScreen() {
        progressBarDialog.dismiss();

        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();

        Intent intent = new Intent("PaymentMethodSelected");
        intent.putExtra("fragment", "PaymentConfirmFragment");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * End of the credit add path: the broadcast asks for the card web view screen.
     */
    public void loadCreditCardWebView() {
        progressBarDialog.dismiss();
        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();

        Intent intent = new Intent("PaymentMethodSelected");
        intent.putExtra("fragment", "CardWebView");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Signup mode reloads this screen through loadCreditCard. Other modes rebuild in place through
     * reset, which reads the refreshed cart.
     */
    public void fetchLinkedCreditCards() {

        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();

        if (calling_activity.equals("signup"))
            myApplication.cart.setCallBackFunction(this, "loadCreditCard");
        else
            myApplication.cart.setCallBackFunction(this, "reset");
        myApplication.cart.fetchCreditCards();
    }

    /**
     * Dismisses a dialog that must already exist, then asks through the broadcast for this
     * fragment to be shown again.
     */
    public void loadCreditCard() {
        progressBarDialog.dismiss();

        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();

        Intent intent = new Intent("PaymentMethodSelected");
        intent.putExtra("fragment", "CreditCardFragment");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }


    /**
     * Runs when a card row is tapped. The chain goes setPaymentAccount, nextStep, getCartDetails,
     * and then loadConfirmScreen or confirmNCB. A new dialog is created here for the last step to
     * dismiss.
     */
    public void setPaymentAccount(String id) {
        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
        progressBarDialog = new ProgressBarDialog(getActivity());
        myApplication.cart.setCallBackFunction(this, "nextStep");
        myApplication.cart.setPaymentAccountId(id);
    }

    /**
     * Shows the cart's own errors text. Unlike the overload below, it dismisses the dialog without
     * a guard, so a dialog must exist.
     */
    public void displayErrors() {
        progressBarDialog.dismiss();
        final MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(), myApplication.cart.errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Takes the message as an argument. Any failure to close the dialog, including none having
     * been created, is logged and the toast still shows.
     */
    public void displayErrors(final String errors) {
        try {
            progressBarDialog.dismiss();
        } catch (Throwable e) {
            Log.e("Fail Close Progress", e.getMessage());
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(), errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Both the row count and each bound row come from the fragment's creditCards list.
     */
    private class CreditCardRA extends RecyclerView.Adapter<CreditCardRA.MyViewHolder> {
        private LayoutInflater layoutInflater;

        public CreditCardRA() {
            this.layoutInflater = LayoutInflater.from(getContext());
        }

        @Override
        public CreditCardRA.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.item_creditcard, parent, false);
            return new CreditCardRA.MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CreditCardRA.MyViewHolder holder, int position) {
            holder.bind(creditCards.get(position));
        }

        @Override
        public int getItemCount() {
            return creditCards.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            MyViewHolder(final View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent("PaymentMethodSelected");
                intent.putExtra("fragment", "PaymentConfirmFragment");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }

            /**
             * Called again for each position, so a recycled row gets the listener for its current
             * card; a tap sends that card's id to setPaymentAccount.
             */
            public void bind(final CreditCard creditCard) {
                TextView cardName = (TextView) itemView.findViewById(R.id.card_name);
                TextView cardNumber = (TextView) itemView.findViewById(R.id.card_number);
                ImageView logo = (ImageView) itemView.findViewById(R.id.cc_logo);
                cardName.setText(creditCard.cardName);
                cardNumber.setText(creditCard.cardNumber);
                // Every row gets the same logo drawable, whatever the card.
                Picasso.with(getContext()).load(R.drawable.visalogo).into(logo);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPaymentAccount(creditCard.id);
                    }
                });
            }
        }
    }

}
