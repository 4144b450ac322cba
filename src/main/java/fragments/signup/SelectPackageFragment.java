/*
 * Lets a signing-up user pick a subscription package and then one of its plans, then builds a cart
 * and opens payment. On first resume it fetches subscription types; the loadPackages callback
 * turns them into Package rows and re-attaches the fragment, so the next onResume draws the
 * package list. Tapping a package swaps the view to that package's plans, and tapping a plan runs
 * a chain of cart requests wired by callback method name. The cart is kept in MyApplication so
 * each step and displayErrors() read the same object, and the error text "No Data Returned" leads
 * to a session-refresh prompt.
 */
package fragments.signup;

import activities.MyApplication;
import activities.PaymentActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import application.oneonone.R;

import communication.models.CCart;
import communication.models.CPlan;
import communication.models.CSubscriptionType;
import communication.models.CUser;
import communication.models.Package;
import communication.models.Session;

import fragments.SubscriptionFragment;

import java.util.ArrayList;
import java.util.List;

import utils.ProgressBarDialog;
import utils.db.DatabaseHelper;

public class SelectPackageFragment extends Fragment implements View.OnClickListener {
    public SubscriptionFragment subscriptionFragment;
    private View selectedPackageView;
    private int[] colors = new int[]{R.color.subscription1,R.color.subscription2,R.color.subscription3};
    private CUser cUser;
    private ProgressBarDialog progressBarDialog;
    /**
     * Package id sent with createNewCart; set to the first package on each onResume after loading
     * and replaced when the user taps a package.
     */
    public String selected_package_id;
    /**
     * Plan id sent with createNewCart; displayPlans preselects the first plan of the opened
     * package and a plan tap overwrites it before the cart is created.
     */
    public String selected_plan_id;
    /**
     * Null until loadPackages runs, which is how onResume decides whether to fetch; its order
     * matches subscriptionType.getSubscriptionPackages(), which displayPackages relies on to pair
     * rows with types.
     */
    public List<Package> subscriptionPackages;
    public CSubscriptionType subscriptionType;
    private Package selectedPackage;
    public CPlan selectedPlan;
    private TextView packageSubtext;

    public SelectPackageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_select_package_new, container, false);
        // Tapping pack_show goes back from the plan list to the package list and hides the
        // selected-package label; the chosen ids stay as they were.
        view.findViewById(R.id.pack_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LinearLayout selected_pack_container = (LinearLayout) getView().findViewById(R.id.selected_pack_container);

                LinearLayout subscription_packages = (LinearLayout) getView().findViewById(R.id.subscription_packages);
                LinearLayout subscription_plans = (LinearLayout) getView().findViewById(R.id.subscription_plans);

                subscription_packages.setVisibility(View.VISIBLE);
                subscription_plans.setVisibility(View.GONE);
                selected_pack_container.setVisibility(View.GONE);
            }
        });
        return view;
    }

    public void displayErrors(){
        // Closes the spinner of the request that failed, as displayErrors(String) does.
        if (progressBarDialog != null)
            progressBarDialog.dismiss();
        // Reads the error text from the cart kept in MyApplication, so this overload reports the
        // last error stored on that shared cart.
        final MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();
        // Callbacks can arrive on a network thread, and a Toast or dialog must be shown from the
        // UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the exact text "No Data Returned" is taken as a possibly expired session
                // and gets the refresh prompt instead of a toast.
                if(myApplication.cart.errors.equals("No Data Returned")){
                    displayRefresh();
                    return;
                }
                Toast.makeText(getActivity().getBaseContext(), myApplication.cart.errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void displayErrors(final String errors){
        try {
            // Wrapped so a null or already closed dialog cannot stop the error from being shown;
            // such a failure is only logged.
            this.progressBarDialog.dismiss();
        } catch (Throwable e) {
            Log.e("Fail Close Progress", e.getMessage());
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(errors.equals("No Data Returned")){
                    displayRefresh();
                    return;
                }
                Toast.makeText(getActivity().getBaseContext(), errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void displayRefresh(){
        // Gives the user a choice between dismissing the prompt and refreshing the session stored
        // in the database.
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setTitle("Alert");
        alertDialog.setMessage("No Data Returned. Your session may have expired. Do you want to refresh it now?");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Inside the listener below, this refers to the listener, so the fragment is captured here
        // to serve as the callback target.
        final SelectPackageFragment selectPackageFragment = this;
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Refresh",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        progressBarDialog = new ProgressBarDialog(getActivity());
                        DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
                        Session session = databaseHelper.getSession();
                        cUser = new CUser(session);
                        cUser.setCallBackFunction(selectPackageFragment, "dismissDialog");
                        cUser.refresh(getContext());
                    }
                });
        alertDialog.show();
    }

    public void dismissDialog(){
        // Closes the spinner opened by the Refresh button; the field must already hold a dialog,
        // or this throws.
        progressBarDialog.dismiss();
    }

    @Override
    public void onClick(View v){
    }

    /**
     * First of four chained requests: createCart, addStudentToCart, cartNextStep,
     * startPaymentActivity. Each step points the cart callback at the next one before sending its
     * request. The progress dialog opened here stays up until startPaymentActivity or until
     * displayErrors shows a failure.
     */
    public void createCart(){
        progressBarDialog = new ProgressBarDialog(getActivity());
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        Session session = databaseHelper.getSession();
        CCart cart = new CCart(session);
        // The callback is named by a string, so renaming addStudentToCart, cartNextStep or
        // startPaymentActivity breaks the chain with no compile error.
        cart.setCallBackFunction(this, "addStudentToCart");
        cart.createNewCart(selected_package_id, selected_plan_id);
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();
        // Stored in MyApplication so the later steps and displayErrors() reach the same cart; the
        // chosen plan and package are attached to it.
        myApplication.cart = cart;
        myApplication.cart.selectedPlan = selectedPlan;
        myApplication.cart.selectedPackage = selectedPackage;
    }

    public void addStudentToCart(){
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();
        myApplication.cart.setCallBackFunction(this, "cartNextStep");
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        Session session = databaseHelper.getSession();
        // The session user becomes the student when no child was chosen or the user is not a
        // parent; for a non-parent an earlier selectedChild is overwritten.
        if(myApplication.selectedChild == null || !session.user.isParent()){
            myApplication.selectedChild = CUser.createCUserFromSessionUser(session.user);
        }
        myApplication.cart.selectStudent(myApplication.selectedChild.id);
    }

    public void cartNextStep(){

        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();
        myApplication.cart.setCallBackFunction(this, "startPaymentActivity");
        myApplication.cart.nextStep();
    }

    public void startPaymentActivity(){
        progressBarDialog.dismiss();
        MyApplication myApplication = (MyApplication)getActivity().getApplicationContext();
        Intent intent = new Intent(getContext(), PaymentActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing PaymentActivity in the task is brought forward
        // and the activities above it are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication myApplication = ((MyApplication)getActivity().getApplication());
        myApplication.trackScreen("Signup Screen - Package Selection");
        // A null list means nothing is loaded yet; fetchData's callback re-attaches the fragment,
        // which runs onResume again and takes the else branch.
        if(subscriptionPackages == null) fetchData();
        else{
            // Defaults the package id to the first subscription type, so at least one type must
            // have been fetched.
            selected_package_id = subscriptionType.getSubscriptionPackages().get(0).id;
            displayPackages(subscriptionPackages);
            LinearLayout selected_pack_container = (LinearLayout) getView().findViewById(R.id.selected_pack_container);

            LinearLayout subscription_packages = (LinearLayout) getView().findViewById(R.id.subscription_packages);
            LinearLayout subscription_plans = (LinearLayout) getView().findViewById(R.id.subscription_plans);

            subscription_packages.setVisibility(View.VISIBLE);
            subscription_plans.setVisibility(View.GONE);
            selected_pack_container.setVisibility(View.GONE);
        }
    }

    public void fetchData(){
        progressBarDialog = new ProgressBarDialog(getActivity());
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        Session session = databaseHelper.getSession();
        subscriptionType = new CSubscriptionType(session);
        subscriptionType.setCallBackFunction(this, "loadPackages");
        subscriptionType.fetchSubscriptionPackages();
    }

    public void loadPackages(){


        List<Package> packages = new ArrayList<>();
        for(CSubscriptionType subscriptionType : subscriptionType.getSubscriptionPackages()){

            // Example: a type named Gold with description D gives "With Gold you will have access
            // to the following: ", then a line break, then D.
            String pack_description = "With " + subscriptionType.name + " you will have access to the following: \n" + subscriptionType.description;

            // The price and currency shown for a package come from its first plan, so each type
            // needs at least one plan.
            packages.add(new Package(subscriptionType.id, subscriptionType.name, subscriptionType.plans.get(0).price, subscriptionType.plans.get(0).currency,pack_description));
        }
        this.subscriptionPackages = packages;
        progressBarDialog.dismiss();
        // Re-attach the fragment so onResume displays the loaded packages. The reply arrives on a
        // network thread, and in one transaction detach and attach would cancel out, so each runs
        // at once on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                getFragmentManager().beginTransaction().detach(SelectPackageFragment.this).commitNow();
                getFragmentManager().beginTransaction().attach(SelectPackageFragment.this).commitNow();
            }
        });
    }

    private void displayPackages(List<Package> packages){
        LinearLayout packLayout = (LinearLayout) getView().findViewById(R.id.subscription_packages);


        // Rows are built only into an empty container: the view kept across an ordinary resume
        // still holds them, while a re-attach inflates a fresh empty layout.
        if(packLayout.getChildCount() < 1){
            int i = 0;
            for (final Package pack : packages){
                View packageItem = View.inflate(getContext(),R.layout.package_item, null);

                TextView packName = (TextView) packageItem.findViewById(R.id.pack_name);
                TextView packDescription = (TextView) packageItem.findViewById(R.id.pack_description);
                packName.setText(pack.name);
                packDescription.setText(pack.description);

                // i moves in step with packages, so the third row (i = 2) opens the plans of the
                // third fetched type; this holds because loadPackages built the list in that
                // order.
                final CSubscriptionType subType = subscriptionType.getSubscriptionPackages().get(i++);
                packageItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A package tap records the choice, swaps the package list for the plan
                        // list and shows the chosen name above it.
                        selected_package_id = pack.id;
                        selectedPackage = pack;
                        TextView package_name = getView().findViewById(R.id.selected_pack);
                        package_name.setText("Selected Package: " + pack.name);
                        LinearLayout selected_pack_container = (LinearLayout) getView().findViewById(R.id.selected_pack_container);

                        LinearLayout subscription_packages = (LinearLayout) getView().findViewById(R.id.subscription_packages);
                        LinearLayout subscription_plans = (LinearLayout) getView().findViewById(R.id.subscription_plans);

                        subscription_packages.setVisibility(View.GONE);
                        subscription_plans.setVisibility(View.VISIBLE);
                        selected_pack_container.setVisibility(View.VISIBLE);
                        displayPlans(subType);
                    }
                });
                packLayout.addView(packageItem);
            }
        }
    }

    public void displayPlans(CSubscriptionType subscriptionType){

        LinearLayout plansLayout = (LinearLayout) getView().findViewById(R.id.subscription_plans);
        // Clears the plans of a package opened earlier, so switching packages shows only the new
        // package's plans.
        plansLayout.removeAllViews();
        if(plansLayout.getChildCount() < 1){
            int i = 1;
            for (final CPlan plan : subscriptionType.plans){
                LinearLayout planItem = (LinearLayout) View.inflate(getContext(),R.layout.item_plan, null);

                LinearLayout planButton = (LinearLayout) planItem.findViewById(R.id.plan_btn);
                TextView planPrice = (TextView) planItem.findViewById(R.id.plan_price);
                TextView planName = (TextView) planItem.findViewById(R.id.plan_name);
                TextView planDescription = (TextView) planItem.findViewById(R.id.plan_description);
                // Example: currency USD and price 20 show as "USD 20 /Mo", and a plan named Basic
                // gets the name line "Basic - USD 20 /Mo".
                planPrice.setText(plan.currency+" "+plan.price+" /Mo");
                planName.setText(plan.name+" - "+plan.currency+" "+plan.price+" /Mo");
                planDescription.setText(plan.description);

                planButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A plan tap fixes the plan and starts the cart chain at once, with no
                        // separate confirm step.
                        selected_plan_id = plan.id;
                        selectedPlan = plan;
                        createCart();
                    }
                });
                plansLayout.addView(planItem);

                // The first plan is preselected
                if(i == 1) selected_plan_id = plan.id;
                i++;
            }
        }
    }
}
