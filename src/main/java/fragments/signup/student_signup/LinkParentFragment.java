/*
 * Shows the parent accounts linked to a student and lets the user add one. This works during
 * signup or, when calling_activity is not "signup", with the student id taken from loggedInUser.
 * onResume fetches the links once through CUser, whose callback loadAccounts stores them and
 * re-attaches the fragment so a new view and adapter show them. The add form is toggled in place
 * over the list. Saving it calls the shared registration form with fetchParentAccounts as
 * callback, so the list is fetched again. Next submits the step with empty fields and moves the
 * signup activity on through startNextStep.
 */
package fragments.signup.student_signup;

import activities.MyApplication;
import activities.SignupActivity;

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
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import application.oneonone.R;

import communication.models.CRegistrationForm;
import communication.models.CUser;
import communication.models.User;

import java.util.ArrayList;

import utils.ProgressBarDialog;

/**
 * A simple {@link Fragment} subclass.
 */
public class LinkParentFragment extends Fragment implements View.OnClickListener{

    /**
     * Rebuilt in every onCreateView. It reads accounts directly, so a replaced list shows once the
     * new adapter binds.
     */
    private LinksRA linksRA;
    private ProgressBarDialog progressBarDialog;
    /**
     * Kept on the fragment across view re-creation; onCreateView makes an empty list only when
     * none exists yet.
     */
    private ArrayList<CUser> accounts;
    public CRegistrationForm registrationForm;
    public CUser currentUser;
    /**
     * Any value other than "signup" hides the signup navigation and takes the student id from
     * loggedInUser.
     */
    public String calling_activity="signup";
    /**
     * Must be set, with an "id" entry in user_object, before onResume when calling_activity is not
     * "signup".
     */
    public User loggedInUser;
    /**
     * Set by loadAccounts before it re-attaches, so the following onResume only redraws.
     */
    public boolean accountsFetched=false;

    public LinkParentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_link_parent, container, false);
        view.findViewById(R.id.signup_next).setOnClickListener(this);
        view.findViewById(R.id.link_parent_button_2).setOnClickListener(this);
        view.findViewById(R.id.cancel_link_parent_button).setOnClickListener(this);
        view.findViewById(R.id.save_parent_btn).setOnClickListener(this);
        RecyclerView linksRV = view.findViewById(R.id.parent_links);
        linksRV.setLayoutManager(new LinearLayoutManager(getContext()));
        if (accounts == null){
            accounts = new ArrayList<>();
        }


        linksRA = new LinksRA();
        linksRV.setAdapter(linksRA);
        // The form is read from the application object, the same instance the other signup
        // fragments read.
        registrationForm = ((MyApplication) getActivity().getApplicationContext()).registrationForm;

        if(!calling_activity.equals("signup")){
            view.findViewById(R.id.signup_navigation).setVisibility(View.GONE);
        }


        ((SignupActivity)getActivity()).minimizeKeyboard();
        return  view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.signup_next){
            progressBarDialog = new ProgressBarDialog(getActivity());
            registrationForm.setCallBackFunction(this,"startNextStep");
            // Next sends an empty email and empty names, with startNextStep as the callback that
            // dismisses the dialog and advances.
            registrationForm.handleStepAddParent("","","");
        }else if (view.getId() == R.id.link_parent_button_2){
            Log.e("smm","maa");
            // Swaps the link list for the add form and save bar, and hides navigation so Next is
            // out of view while editing.
            View root = getView();
            root.findViewById(R.id.parent_links_holder).setVisibility(View.GONE);
            root.findViewById(R.id.link_parent).setVisibility(View.VISIBLE);
            root.findViewById(R.id.save_parent_links).setVisibility(View.VISIBLE);
            root.findViewById(R.id.signup_navigation).setVisibility(View.GONE);
        }else if(view.getId()==R.id.cancel_link_parent_button){
            View root = getView();
            root.findViewById(R.id.parent_links_holder).setVisibility(View.VISIBLE);
            root.findViewById(R.id.link_parent).setVisibility(View.GONE);
            root.findViewById(R.id.save_parent_links).setVisibility(View.GONE);
            // Navigation comes back only in signup mode, matching onCreateView, which hides it
            // otherwise.
            if(calling_activity.equals("signup")){
                root.findViewById(R.id.signup_navigation).setVisibility(View.VISIBLE);
            }

        }else if(view.getId()==R.id.save_parent_btn){

            String firstname = ((TextView)getView().findViewById(R.id.firstname_edittext)).getText().toString();
            String lastname = ((TextView)getView().findViewById(R.id.lastname_edittext)).getText().toString();
            String email = ((TextView)getView().findViewById(R.id.email_edittext)).getText().toString();

            // After the parent is added, the callback refetches the links. No progress dialog is
            // made here; displayErrors(String) tolerates that.
            registrationForm.setCallBackFunction(this,"fetchParentAccounts");
            registrationForm.handleStepAddParent(email,firstname,lastname);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication app = (MyApplication) getActivity().getApplication();
        app.trackScreen("Signup Screen - Link Parent");

        // The first resume fetches. After loadAccounts re-attaches, the flag is true and the fresh
        // adapter is only told to redraw.
        if(!accountsFetched){
            fetchParentAccounts();
        }else{
            linksRA.notifyDataSetChanged();
        }


    }


    public void fetchParentAccounts(){
        String student_id = "";
        if(calling_activity.equals("signup")){
            student_id = registrationForm.user_id;
        }else {
            // Outside signup the id comes from the logged-in user's data, which must hold an "id"
            // value.
            student_id = loggedInUser.user_object.get("id").getAsString();
        }

        CUser user = new CUser();
        user.setCallBackFunction(this, "loadAccounts");
        user.fetchParentAccounts(student_id);
        // Kept so that loadAccounts reads parentAccounts from the same object this fetch fills.
        currentUser = user;
    }

    /**
     * Replaces accounts with the fetched parents, so a failed add keeps the list. The flag is set
     * before the re-attach so onResume does not fetch again.
     */
    public void loadAccounts(){
        accounts = new ArrayList<>();
        // Copies into a new list, which the adapter reads through the accounts field once the view
        // is rebuilt.
        for (CUser user : currentUser.parentAccounts){
            accounts.add(user);
        }
        accountsFetched=true;
        // The reply arrives on a network thread, and detach and attach in one transaction would
        // cancel out, so each runs at once on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                getFragmentManager().beginTransaction().detach(LinkParentFragment.this).commitNow();
                getFragmentManager().beginTransaction().attach(LinkParentFragment.this).commitNow();
            }
        });
    }

    public void startNextStep(){
        // Closes the dialog made by the Next tap, then asks the host for the next signup step.
        progressBarDialog.dismiss();
        ((SignupActivity)getActivity()).processSteps();
    }

    public void displayErrors(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(),registrationForm.errors, Toast.LENGTH_LONG).show();
            }
        });
    }



    public void displayErrors(final String errors){

        try {
            // After a save, no dialog was made here. The resulting exception is caught and logged,
            // and the toast still shows.
            progressBarDialog.dismiss();
        }catch (Throwable e){
            Log.e("Fail Close Progress",e.getMessage());
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(),errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    private class LinksRA extends RecyclerView.Adapter<LinksRA.MyViewHolder>{

        private LayoutInflater layoutInflater;

        LinksRA(){
            layoutInflater = LayoutInflater.from(getContext());
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row uses the link item layout, bound to one CUser by bind.
            View view = layoutInflater.inflate(R.layout.item_link,parent,false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
             holder.bind(accounts.get(position));
        }

        @Override
        public int getItemCount() {
            return accounts.size();
        }



        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            MyViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);

            }

            @Override
            public void onClick(View view) {
                // Every row sends the same local broadcast naming the confirm fragment. Nothing
                // about the tapped parent is put in the intent.
                Intent intent = new Intent("PaymentMethodSelected");
                   intent.putExtra("fragment","PaymentConfirmFragment");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            }

            /**
             * Shows the parent's full name and email from the fetched CUser.
             */
            public void bind(CUser parent){
                TextView link = itemView.findViewById(R.id.link);
                link.setText(parent.fullName);
                TextView email = itemView.findViewById(R.id.link_email);
                email.setText(parent.email);
            }
        }
    }

}
