package fragments;

import activities.OnboardActivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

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

/**
 * Selectable subject box. The parent fragment sets subject, level, id and user before adding it,
 * because onCreateView and onClick read them.
 */
public class OnboardSubjectBoxFragment extends Fragment implements View.OnClickListener, OkHttpCallUtil.HttpCallback {
    public String subject;
    public String level;
    public String id;
    public User user;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboard_subject_box, container, false);

        // A box the fragment manager recreated (after a rotation) gets its fields back from its
        // saved state, and the user from the stored session, as the stage reads it.
        if (savedInstanceState != null) {
            subject = savedInstanceState.getString("subject");
            level = savedInstanceState.getString("level");
            id = savedInstanceState.getString("id");
            user = new DatabaseHelper(getActivity()).getSession().user;
        }

        ((TextView) view.findViewById(R.id.subject_name)).setText(subject);
        ((Button) view.findViewById(R.id.subject_select)).setOnClickListener(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("subject", subject);
        outState.putString("level", level);
        outState.putString("id", id);
    }

    @Override
    public void onClick(View view) {
        // The code hashes the template with ":id" still in it, so it matches onSuccess whatever
        // subject id is put into the path.
        OkHttpCallUtil.post("json?m=Subject&f=addPerson&id=:id".hashCode(), "json?m=Subject&f=addPerson&id=:id".replace(":id", id), "params=[\"" + user.id + "\",\"" + level + "\"]", this);
    }

    @Override
    public void onSuccess(int requestCode, Call call, Response response) {
        if(requestCode == "json?m=Subject&f=addPerson&id=:id".hashCode()) {
            String ret = new ResponseHandler().handle(response, call);

            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(ret).getAsJsonObject();
            JsonArray data = jsonObject.getAsJsonArray("data");
            String success = jsonObject.get("success").getAsString();

            // On success, the activity is asked to show the subject step again for the same level,
            // so the list is rebuilt. A box whose stage has already been left has no activity.
            if(success.equals("true") && isAdded()) {
                ((OnboardActivity) getActivity()).startStageSelectSubject(level);
            }
        }
    }

    @Override
    public void onFailure(int requestCode, Response response, Throwable t) {

    }

    @Override
    public void onRequestFailure(int requestCode, Call request, Throwable t) {

    }
}
