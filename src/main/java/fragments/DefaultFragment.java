/*
 * Shows a parent listing screen during onboarding, whose next button moves the hosting
 * OnboardActivity on to subject selection. Creating the view inflates the layout and reads the
 * session user from the local database. When a reply of the user-lookup request type succeeds, two
 * ParentBoxFragment instances are added to the parent_listing container in one transaction.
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
import androidx.fragment.app.FragmentTransaction;

import application.oneonone.R;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import communication.OkHttpCallUtil;
import communication.ResponseHandler;
import communication.models.User;

import okhttp3.Call;
import okhttp3.Response;

import utils.db.DatabaseHelper;

public class DefaultFragment extends Fragment implements View.OnClickListener, OkHttpCallUtil.HttpCallback
{
    public View main_container;
    /**
     * Taken from the session stored in the local database when the view is created.
     */
    public User user;
    public DatabaseHelper databaseHelper;


    @Nullable @Override public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        main_container = inflater.inflate(R.layout.fragment_parent_listing, container, false);

        databaseHelper = new DatabaseHelper(getActivity());
        user = databaseHelper.getSession().user;
        ((TextView)main_container.findViewById(R.id.onboard_next)).setOnClickListener(this);

        return  main_container;
    }

    public void loadData (JsonObject data)
    {
        Fragment toLoad = new ParentBoxFragment();
        Fragment toLoad2 = new ParentBoxFragment();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Both boxes are committed together, so toLoad is placed before toLoad2 in the container.
        ft.add(R.id.parent_listing, toLoad);
        ft.add(R.id.parent_listing, toLoad2);
        ft.commit();
    }

    @Override public void onSuccess (int requestType, Call call, Response response)
    {
        // The request type is the String.hashCode of the endpoint template, and a caller passes
        // the same int when posting. Because the ":id" placeholder is hashed unreplaced, the type
        // is the same for any id.
        if(requestType == "json?m=Person&f=getUser&id=:id".hashCode()) {
            String result = new ResponseHandler().handle(response, call);
            JsonObject res = new JsonParser().parse(result).getAsJsonObject();

            // The success field is compared as the string "true", which also matches a JSON
            // boolean true. Only the first element of the data array is used.
            if (res.get("success").getAsString().equals("true")) {
                JsonObject data = res.getAsJsonArray("data").get(0).getAsJsonObject();
                loadData(data);
            }
        }
    }

    @Override public void onRequestFailure (int requestType, Call call, Throwable throwable)
    {

    }

    @Override public void onFailure (int requestType, Response response, Throwable throwable)
    {

    }

    @Override public void onClick (View v)
    {
        // The cast requires the host to be an OnboardActivity; any other host throws
        // ClassCastException on click.
        OnboardActivity activity = (OnboardActivity) getActivity();

        int viewId = v.getId();
        if(viewId == R.id.onboard_next)
            activity.startStageSelectSubject(null);
    }
}
