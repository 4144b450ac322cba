/*
 * Last onboarding stage, where a subscription package is chosen. onCreateView loads the session
 * user, sets the step title and wires the next and previous buttons. As an HTTP callback,
 * onSuccess reacts only to the getUser request id, parses the JSON body and, on success, passes
 * the first data element to loadData. loadData adds two ParentBoxFragment tiles to parent_listing,
 * while both failure callbacks do nothing. Next calls finishOnboarding, and previous calls
 * startStageSelectPayment.
 */
package fragments;

import activities.OnboardActivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import application.oneonone.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import communication.OkHttpCallUtil;
import communication.ResponseHandler;
import communication.models.User;

import okhttp3.Call;
import okhttp3.Response;

import utils.db.DatabaseHelper;

public class OnboardStageSelectPackageFragment extends Fragment implements View.OnClickListener, OkHttpCallUtil.HttpCallback {

    public DatabaseHelper databaseHelper;
    /**
     * Keeps the view inflated in onCreateView for later use outside that method.
     */
    public View main_container;
    public User user;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater,
                                       @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_onboard_stage_select_package, container, false);
        this.main_container = view;

        databaseHelper = new DatabaseHelper(getActivity());
        // The user is read from the local session once, each time the view is created.
        user = databaseHelper.getSession().user;

        view.findViewById(R.id.onboard_next).setOnClickListener(this);
        view.findViewById(R.id.onboard_previous).setOnClickListener(this);
        this.setOnboardTitle("Select Subscription Package", view);

        return view;
    }

    public void loadData(JsonObject sessionDataObject){

        // These tiles go through the manager that hosts this stage, not its child manager, so they
        // are not tied to this fragment's lifecycle. Each call adds two more tiles, and
        // parent_listing must exist in the hierarchy when the commit runs.
        FragmentManager fragmentManager = getFragmentManager();
        ParentBoxFragment parent_box = new ParentBoxFragment();
        ParentBoxFragment parent_box2 = new ParentBoxFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.parent_listing, parent_box);
        fragmentTransaction.add(R.id.parent_listing, parent_box2);
        fragmentTransaction.commit();
    }

    public void onSuccess(int requestId, Call request, Response response) {

        // A match needs the caller to have used the hashCode of this exact path string as the
        // request id. Any other id is ignored without notice.
        if(requestId == "json?m=Person&f=getUser&id=:id".hashCode()){

            String data = new ResponseHandler().handle(response, request);

            // A body that is not a JSON object, or that has no success field, throws here instead
            // of being skipped.
            JsonObject sessionData = new JsonParser().parse(data).getAsJsonObject();
            String status = sessionData.get("success").getAsString();
            JsonArray jsonarray = sessionData.getAsJsonArray("data");

            // success is compared as text, so both a JSON boolean true and the string "true" pass.
            // data is read only then, so a failure with an empty array is ignored.
            if(status.equals("true")){
                // Only the first element is used. If success is "true" but data is empty, this get
                // throws.
                JsonObject userdata = jsonarray.get(0).getAsJsonObject();

                loadData(userdata);
            }
        }
    }

    /**
     * The request failed before any response arrived; nothing is done and the screen stays as
     * built.
     */
    public void onRequestFailure(int requestId, Call request, Throwable t) {

    }

    /**
     * A failed response is also ignored.
     */
    public void onFailure(int requestId, Response response, Throwable t) {
    }

    public void onClick(View v){

        OnboardActivity onboard_activity = (OnboardActivity) getActivity();

        // Next ends onboarding. Previous returns to the payment stage.
        if(v.getId() == R.id.onboard_next){

            onboard_activity.finishOnboarding();
        }
        if(v.getId() == R.id.onboard_previous){

            onboard_activity.startStageSelectPayment();
        }
    }

    public void setOnboardTitle(String title, View view){

        // The view is passed in because getView() is still null while onCreateView runs.
        TextView onboard_title = view.findViewById(R.id.onboard_step);
        onboard_title.setText(title);

    }
}
