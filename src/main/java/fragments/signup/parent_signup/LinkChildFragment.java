/*
 * Lists the child accounts linked to a parent and lets the parent add a child or pick one to
 * continue signup. The owner id comes from the registration form during signup and from
 * loggedInUser otherwise, and fetchChildAccounts asks CUser for the children with loadAccounts as
 * its callback. loadAccounts replaces accounts, marks them fetched and rebuilds the view, so
 * onResume then either shows the list or, when it is empty, opens the add-child form. Saving a
 * child submits it through the shared form with fetchChildAccounts as the callback, so the list is
 * fetched again after each save.
 */
package fragments.signup.parent_signup;

import activities.MyApplication;
import activities.SignupActivity;

import android.content.Context;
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

import communication.models.CRegistrationForm;
import communication.models.CUser;
import communication.models.User;

import java.util.ArrayList;

import utils.ProgressBarDialog;

public class LinkChildFragment extends Fragment implements View.OnClickListener {
    /**
     * Any value but "signup" makes fetchChildAccounts read the id from loggedInUser, which must
     * then be set before onResume.
     */
    public String calling_activity = "signup";
    /**
     * Shared by reference with LinksRA, which reads it in onBindViewHolder and getItemCount;
     * loadAccounts swaps in a new list and rebuilds the view.
     */
    private ArrayList<CUser> accounts;
    private LinksRA linksRA;
    public CRegistrationForm registrationForm;
    public User loggedInUser;
    public CUser currentUser;
    private ProgressBarDialog progressBarDialog;
    public boolean accountsFetched = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_link_child, container, false);
        view.findViewById(R.id.link_child_button).setOnClickListener(this);
        view.findViewById(R.id.cancel_link_child_button).setOnClickListener(this);
        view.findViewById(R.id.save_child).setOnClickListener(this);

        RecyclerView linksView = (RecyclerView) view.findViewById(R.id.child_links);
        linksView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Kept across view rebuilds, so the list made by loadAccounts survives the detach and
        // attach; it is only created when still null.
        if(accounts == null)
            accounts = new ArrayList<>();
        linksRA = new LinkChildFragment.LinksRA();
        linksView.setAdapter(linksRA);

        registrationForm = ((MyApplication)getActivity().getApplicationContext()).registrationForm;
        ((SignupActivity) getActivity()).minimizeKeyboard();
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        ((MyApplication)getActivity().getApplication()).trackScreen("Signup Screen - Link Child");
        if(!accountsFetched)
            fetchChildAccounts();
        else{
            // With no children to show, the add-child form opens at once in place of the empty
            // list.
            if(accounts.isEmpty()){
                View view = getView();
                view.findViewById(R.id.child_links_holder).setVisibility(View.GONE);
                view.findViewById(R.id.link_child).setVisibility(View.VISIBLE);
                view.findViewById(R.id.save_child_links).setVisibility(View.VISIBLE);
            }
            // Redraws rows from accounts, which loadAccounts has replaced by the time this branch
            // runs.
            linksRA.notifyDataSetChanged();
        }
    }


    public void fetchChildAccounts(){
        // Null on the first fetch from onResume; after a save it is the dialog made in onClick,
        // closed here because this method is the save callback.
        if(progressBarDialog != null)
            progressBarDialog.dismiss();
        String user_id;
        // During signup the parent id is the one the form holds; any other caller must supply
        // loggedInUser, whose user_object id is read as a string.
        if(calling_activity.equals("signup"))
            user_id = registrationForm.user_id;
        else
            user_id = loggedInUser.user_object.get("id").getAsString();
        CUser user = new CUser();
        user.setCallBackFunction(this, "loadAccounts");
        user.fetchChildAccounts(user_id);
        // Kept so loadAccounts can read childAccounts from the same CUser that ran the fetch.
        currentUser = user;
    }

    /**
     * Replaces accounts with the fetched children, so a re-fetch after save_child does not double
     * them and a failed save keeps the list.
     */
    public void loadAccounts(){
        accounts = new ArrayList<>();
        for(CUser user: currentUser.childAccounts)
            accounts.add(user);
        accountsFetched = true;
        // Rebuilds the view so onResume runs again with accountsFetched true. The reply arrives on
        // a network thread, and detach and attach in one transaction would cancel out, so each
        // runs at once on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                getFragmentManager().beginTransaction().detach(LinkChildFragment.this).commitNow();
                getFragmentManager().beginTransaction().attach(LinkChildFragment.this).commitNow();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The three buttons flip between the list and the add-child form: link shows the form and
        // the save row, and cancel shows the list again.
        if(v.getId() == R.id.link_child_button){
            View view = getView();
            view.findViewById(R.id.child_links_holder).setVisibility(View.GONE);
            view.findViewById(R.id.link_child).setVisibility(View.VISIBLE);
            view.findViewById(R.id.save_child_links).setVisibility(View.VISIBLE);
        }else if(v.getId() == R.id.cancel_link_child_button){
            View view = getView();
            view.findViewById(R.id.child_links_holder).setVisibility(View.VISIBLE);
            view.findViewById(R.id.link_child).setVisibility(View.GONE);
            view.findViewById(R.id.save_child_links).setVisibility(View.GONE);
        }else if(v.getId() ==R.id.save_child){
            View view = getView();
            // The fields are sent as typed, with no checks in this method.
            String firstName = ((TextView) view.findViewById(R.id.firstname_edittext)).getText().toString();
            String lastName = ((TextView) view.findViewById(R.id.lastname_edittext)).getText().toString();
            String email = ((TextView) view.findViewById(R.id.email_edittext)).getText().toString();
            progressBarDialog = new ProgressBarDialog(getActivity());
            // The form's callback is fetchChildAccounts, which closes the dialog made above and
            // reloads the list so the new child appears.
            registrationForm.setCallBackFunction(this, "fetchChildAccounts");
            registrationForm.handleStepAddChild(email, firstName, lastName);
        }
    }

    /**
     * Unlike the other steps this dismisses no dialog, since a row tap starts it without one.
     */
    public void startNextStep(){
        ((SignupActivity) getActivity()).processSteps();
    }

    public void displayErrors(){
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity().getBaseContext(), registrationForm.errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void displayErrors(final String errors){
        // Any failure to dismiss is caught and logged so the toast still shows.
        try{
            progressBarDialog.dismiss();
        }catch(Throwable t){
            Log.e("Fail Close Progress", t.getMessage());
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity().getBaseContext(), errors, Toast.LENGTH_LONG).show();
            }
        });
    }

    private class LinksRA extends RecyclerView.Adapter<LinksRA.MyViewHolder>{

        private LayoutInflater layoutInflater;

        public LinksRA() {
            layoutInflater = LayoutInflater.from(getContext());
        }

        @NonNull
        @Override
        public LinksRA.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.item_link, parent, false);
            return new LinksRA.MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull LinksRA.MyViewHolder holder, int position) {
            // Reads the fragment's accounts field directly, so positions follow whatever list
            // loadAccounts last stored.
            CUser link = accounts.get(position);
            holder.bind(link);
        }

        @Override
        public int getItemCount() {
            return accounts.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            MyViewHolder(View itemView) {
                // No click listener is set here; bind attaches the one that acts on a tap.
                super(itemView);
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent("PaymentMethodSelected");
                intent.putExtra("fragment", "PaymentConfirmFragment");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }


            public void bind(final CUser cUser) {
                TextView linkText = (TextView) itemView.findViewById(R.id.link);
                TextView linkEmailText = (TextView) itemView.findViewById(R.id.link_email);
                linkText.setText(cUser.fullName);
                linkEmailText.setText(cUser.email);
                // Set on each bind so a reused row acts on the child it now shows: the pick is
                // stored in selectedChild on the application, then processSteps moves the activity
                // on.
                itemView.setOnClickListener(new View.OnClickListener() {
                    private final Context context = getContext();
                    @Override
                    public void onClick(View v) {
                        ((MyApplication)getActivity().getApplicationContext()).selectedChild = cUser;
                        startNextStep();
                    }
                });
            }
        }
    }


}
