/*
 * Onboarding stage titled "Select Payment Method". It reads the session user, sets the title and
 * wires the navigation buttons. onSuccess handles only responses to the getUser request id: it
 * parses the JSON and, when success reads "true", gives the first data entry to loadData. loadData
 * commits two ParentBoxFragment tiles into parent_listing. Neither failure callback does anything.
 * Next moves on to package selection, and previous goes back to subject selection with a null
 * level.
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

public class OnboardStageSelectPaymentFragment extends Fragment implements View.OnClickListener, OkHttpCallUtil.HttpCallback {

    public DatabaseHelper databaseHelper;
    /**
     * Holds the inflated root so that code outside onCreateView can reach it.
     */
    public View main_container;
    public User user;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater,
                                       @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_onboard_stage_select_payment_method, container, false);
        this.main_container = view;

        databaseHelper = new DatabaseHelper(getActivity());
        // The user is taken from the locally stored session each time the view is rebuilt.
        user = databaseHelper.getSession().user;

        view.findViewById(R.id.onboard_next).setOnClickListener(this);
        view.findViewById(R.id.onboard_previous).setOnClickListener(this);
        this.setOnboardTitle("Select Payment Method", view);

        return view;
    }

    public void loadData(JsonObject sessionDataObject){

        // The host's manager is used, not getChildFragmentManager, so the tiles are not tied to
        // this fragment. Every call commits two more tiles into parent_listing.
        FragmentManager fragmentManager = getFragmentManager();
        ParentBoxFragment parent_box = new ParentBoxFragment();
        ParentBoxFragment parent_box2 = new ParentBoxFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.parent_listing, parent_box);
        fragmentTransaction.add(R.id.parent_listing, parent_box2);
        fragmentTransaction.commit();
    }

    public void onSuccess(int requestId, Call request, Response response) {

        // Only a request id equal to this path string's hashCode is handled; any other id falls
        // through silently.
        if(requestId == "json?m=Person&f=getUser&id=:id".hashCode()){

            String data = new ResponseHandler().handle(response, request);

            // Parsing throws if the body is not a JSON object or has no success field.
            JsonObject sessionData = new JsonParser().parse(data).getAsJsonObject();
            String status = sessionData.get("success").getAsString();
            JsonArray jsonarray = sessionData.getAsJsonArray("data");

            // The comparison is done on text, so a boolean true and the string "true" are treated
            // alike. data is read only after it, so a failure with an empty array is ignored.
            if(status.equals("true")){
                // The first entry of data is taken; an empty array with success "true" throws
                // here.
                JsonObject userdata = jsonarray.get(0).getAsJsonObject();

                loadData(userdata);
            }
        }
    }

    /**
     * A request that fails before any response is ignored, and the screen is left unchanged.
     */
    public void onRequestFailure(int requestId, Call request, Throwable t) {

    }

    /**
     * A failed response is ignored in the same way.
     */
    public void onFailure(int requestId, Response response, Throwable t) {
    }

    public void onClick(View v){

        OnboardActivity onboard_activity = (OnboardActivity) getActivity();

        if(v.getId() == R.id.onboard_next){

            onboard_activity.startStageSelectPackage();
        }
        if(v.getId() == R.id.onboard_previous){

            // Going back passes null, so subject selection opens with no level chosen.
            onboard_activity.startStageSelectSubject(null);
        }
    }

    public void setOnboardTitle(String title, View view){

        // The view is passed in because getView() returns null until onCreateView has returned.
        TextView onboard_title = view.findViewById(R.id.onboard_step);
        onboard_title.setText(title);

    }
}
