/*
 * Lists the user's guardians. On each view creation it sends two GET requests with the session
 * user's id: one for active guardians and one for inactive ones. Each successful reply adds one
 * ParentBoxFragment per entry to parent_listing through the child fragment manager. Active
 * guardians have their accept buttons hidden. The group whose reply is handled first is added
 * first.
 */
package fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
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

public class ParentListingFragment extends Fragment implements OkHttpCallUtil.HttpCallback {

    public DatabaseHelper databaseHelper;
    public User user;

    public View main_container;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parent_listing, container, false);

        main_container = view;

        databaseHelper = new DatabaseHelper(getActivity());
        user = databaseHelper.getSession().user;

        // As in the other fragments, the request code is the hash of the template before ":id" is
        // replaced, and onSuccess compares against that template.
        OkHttpCallUtil.get("json?m=Person&f=getActiveGuardians&id=:id".hashCode(), "json?m=Person&f=getActiveGuardians&id=:id".replace(":id", user.id), this);
        OkHttpCallUtil.get("json?m=Person&f=getInActiveGuardians&id=:id".hashCode(), "json?m=Person&f=getInActiveGuardians&id=:id".replace(":id", user.id), this);

        return view;
    }

    /**
     * type becomes activeParent, and true hides the accept buttons. Every entry must have
     * "first_name" and "id". The boxes live in this listing's child manager; a reply that comes
     * after the listing left is dropped.
     */
    public void loadData(JsonArray array, boolean type) {
        if (!isAdded())
            return;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // An empty array commits an empty transaction and adds nothing.
        for(int i = 0; i < array.size(); i++) {
            JsonObject object = array.get(i).getAsJsonObject();
            ParentBoxFragment fragment = new ParentBoxFragment();
            fragment.setName(object.get("first_name").getAsString());
            fragment.activeParent = type;
            fragment.parent_id = object.get("id").getAsString();

            transaction.add(R.id.parent_listing, fragment);
        }

        transaction.commit();
    }

    @Override
    public void onSuccess(int requestCode, Call call, Response response) {
        // The inactive list is loaded with false, so it keeps its accept buttons; the active list
        // below is loaded with true.
        if(requestCode == "json?m=Person&f=getInActiveGuardians&id=:id".hashCode()) {
            String ret = new ResponseHandler().handle(response, call);

            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(ret).getAsJsonObject();
            JsonArray data = jsonObject.getAsJsonArray("data");
            String success = jsonObject.get("success").getAsString();

            // The raw reply is logged at error level whether or not it succeeded.
            Log.e("dd", ret);
            if(success.equals("true")) {
               loadData(data, false);
            }
        } else if (requestCode == "json?m=Person&f=getActiveGuardians&id=:id".hashCode()) {
            String ret = new ResponseHandler().handle(response, call);

            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(ret).getAsJsonObject();
            JsonArray data = jsonObject.getAsJsonArray("data");
            String success = jsonObject.get("success").getAsString();

            Log.e("dd", ret);
            if(success.equals("true")) {
                loadData(data, true);
            }
        }
    }

    /**
     * Failures are ignored, so a failed request just leaves its group out of the list.
     */
    @Override
    public void onFailure(int requestCode, Response response, Throwable t) {

    }

    @Override
    public void onRequestFailure(int requestCode, Call request, Throwable t) {

    }
}
