/*
 * Shows one guardian in the parent listing, with an accept button. The listing sets parent_name,
 * activeParent and parent_id before adding the box. Accept posts a guardian-accept request
 * carrying parent_id. If the reply reports success, the box sets activeParent, hides its buttons
 * on the UI thread and shows a Snackbar; otherwise it shows an error Snackbar. onSuccess also has
 * a branch for the active-guardians reply.
 */
package fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import application.oneonone.R;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import communication.OkHttpCallUtil;
import communication.ResponseHandler;

import okhttp3.Call;
import okhttp3.Response;

import utils.session.SessionStore;

public class ParentBoxFragment extends Fragment implements View.OnClickListener, OkHttpCallUtil.HttpCallback {
    /**
     * True hides the buttons. loadData reads it each time it runs, so it must be set before the
     * view is created or updated.
     */
    public boolean activeParent = false;
    public String parent_name;
    /**
     * Kept so hideButtons can redraw the box from a network callback, where no view is passed in.
     */
    public View main_container;
    public String parent_id;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parent_box, container, false);

        ((Button) view.findViewById(R.id.parent_accept)).setOnClickListener(this);

        main_container = view;

        // Applies the name and activeParent that the listing set before adding the box.
        loadData(view);

        return view;
    }

    public void loadData(View root) {
        ((TextView) root.findViewById(R.id.parent_name)).setText(parent_name);

        // Only ever hides the buttons; INVISIBLE keeps their space. Nothing here shows them again.
        if(activeParent) {
            root.findViewById(R.id.parent_buttons).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reached from onSuccess only after the isAdded check, so getActivity() is non-null at that
     * point.
     */
    public void hideButtons() {
        activeParent = true;

        // Runs on the request thread, so the view is updated on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadData(main_container);
            }
        });
    }

    public void setName(String name) {
        parent_name = name;
    }

    @Override
    public void onSuccess(int requestCode, Call call, Response response) {
        // The code is the hash of the template with ":id" and ":s" still in it, matching what
        // onClick passes. The path that is actually sent has both filled in.
        if(requestCode == "json?m=User&f=acceptGuardianRequest&id=:id&s=:s".hashCode()) {
            String ret = new ResponseHandler().handle(response, call);

            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(ret).getAsJsonObject();
            JsonArray data = jsonObject.getAsJsonArray("data");
            String success = jsonObject.get("success").getAsString();

            // Logs the raw reply at error level before the box checks whether it is still on
            // screen.
            Log.e("parent", ret);
            // The stage can be left before the reply comes; the box then has no view to update.
            if(!isAdded()) {
                return;
            }
            if(success.equals("true")) {
                hideButtons();
                Snackbar.make(getView(), "Your request was processed successfully", Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(getView(), "An error occurred we cannot process your request at this time", Snackbar.LENGTH_SHORT).show();
            }
        } else if (requestCode == "json?m=Person&f=getActiveGuardians&id=:id".hashCode()) {
            String ret = new ResponseHandler().handle(response, call);

            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(ret).getAsJsonObject();
            JsonArray data = jsonObject.getAsJsonArray("data");
            String success = jsonObject.get("success").getAsString();

            Log.e("dd", ret);
            if(success.equals("true")) {

            }
        }
    }

    @Override
    public void onFailure(int requestCode, Response response, Throwable t) {

    }

    @Override
    public void onRequestFailure(int requestCode, Call request, Throwable t) {

    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.parent_accept) {

            // The path gets the session user's id from user_object and the session key; the body
            // holds only parent_id. Each click sends another request.
            OkHttpCallUtil.post("json?m=User&f=acceptGuardianRequest&id=:id&s=:s".hashCode(), "json?m=User&f=acceptGuardianRequest&id=:id&s=:s".replace(":id", SessionStore.getInstance().getSession(getActivity()).user.user_object.get("id").getAsString()).replace(":s", SessionStore.getInstance().getSession(getActivity()).sessionKey), "params=[\"" + parent_id + "\"]", this);
        }
    }
}
