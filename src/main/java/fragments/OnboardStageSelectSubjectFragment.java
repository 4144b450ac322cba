/*
 * Builds the onboarding step where the user picks subjects. The step loads in a fixed chain of
 * requests, each started only when the one before it succeeds. First it fetches the levels, and
 * loadLevels adds a box for each and picks selected_level. Then it asks for the subjects the user
 * has registered for that level, and loadRegisteredSubjects adds active boxes for them. Last it
 * asks for the unregistered subjects, and loadUnregisteredSubjects adds selectable boxes.
 * onSuccess tells the replies apart by the hash of each request path. Next and Previous move the
 * activity to the neighbouring steps.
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import communication.OkHttpCallUtil;
import communication.ResponseHandler;
import communication.models.User;

import okhttp3.Call;
import okhttp3.Response;

import utils.db.DatabaseHelper;

public class OnboardStageSelectSubjectFragment extends Fragment implements View.OnClickListener, OkHttpCallUtil.HttpCallback {

    public DatabaseHelper databaseHelper;
    public User user;
    /**
     * The level both subject requests are sent for. Once loadLevels has run with a non-empty array
     * it is non-null, because the first level is used when nothing was set.
     */
    public String selected_level = null;

    public View main_container;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboard_stage_select_subject, container, false);
        main_container = view;

        // The session user's id goes into the body of both subject requests.
        databaseHelper = new DatabaseHelper(getActivity());
        user = databaseHelper.getSession().user;

        // The request code is the hashCode of the path string, and onSuccess compares against the
        // same string. Changing the path in one place only would stop the response from being
        // handled. A recreated stage has its boxes back from the child manager, so it loads none.
        if (savedInstanceState == null)
            OkHttpCallUtil.get("json?m=Subject&f=getLevels".hashCode(), "json?m=Subject&f=getLevels", this);

        ((TextView) view.findViewById(R.id.onboard_next)).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.onboard_previous)).setOnClickListener(this);

        setOnboardTitle("Select Subjects", view);

        return view;
    }

    /**
     * Adds one level box per entry and marks the selected level active. A selection that is
     * already set is kept, and the first level is used only when nothing is selected. The boxes
     * live in this stage's child manager; a reply that comes after the stage left is dropped, as
     * in the two loads below.
     */
    public void loadLevels(JsonArray array) {
        if (!isAdded())
            return;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        for(int i=0; i< array.size(); i++) {
            OnboardLevelBoxFragment fragment = new OnboardLevelBoxFragment();
            fragment.level = array.get(i).getAsString();

            if(i == 0 && selected_level == null) {
                selected_level = fragment.level;
            }

            // Example: with ["A","B"] and nothing selected, selected_level becomes "A" and only
            // box A is active. If a preset level matches no entry, no box is active, but its
            // subjects are still requested.
            if(selected_level.equals(fragment.level)) {
                fragment.active = true;
            }

            transaction.add(R.id.level_container, fragment);
        }


        transaction.commit();

        // An empty level list sends no subject request, so both subject lists stay empty.
        if(array.size() != 0) {

            // The body is a single form field whose value is a two-item array: the level, then the
            // user id.
            OkHttpCallUtil.post("json?m=Subject&f=getRegisteredSubjectsByLevel".hashCode(),"json?m=Subject&f=getRegisteredSubjectsByLevel", "params=[\"" + selected_level +"\",\""+ user.id +  "\"]", this);

        }

    }

    /**
     * Each entry needs "name" and "id". Every box is given the user and selected_level, so its own
     * click can register that subject for this level.
     */
    public void loadUnregisteredSubjects(JsonArray array) {
        if (!isAdded())
            return;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        for(int i = 0; i < array.size(); i++) {
            OnboardSubjectBoxFragment fragment = new OnboardSubjectBoxFragment();
            fragment.subject = array.get(i).getAsJsonObject().get("name").getAsString();
            fragment.id = array.get(i).getAsJsonObject().get("id").getAsString();
            fragment.user = user;
            fragment.level = selected_level;

            transaction.add(R.id.subject_container, fragment);
        }


        transaction.commit();
    }

    /**
     * The unregistered request is sent only from here, after this commit. So in subject_container
     * the registered boxes come before the unregistered ones.
     */
    public void loadRegisteredSubjects(JsonArray array) {
        if (!isAdded())
            return;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        for(int i = 0; i < array.size(); i++) {
            OnboardSubjectBoxActiveFragment fragment = new OnboardSubjectBoxActiveFragment();
            fragment.subject = array.get(i).getAsJsonObject().get("name").getAsString();

            transaction.add(R.id.subject_container, fragment);
        }


        transaction.commit();

        OkHttpCallUtil.post("json?m=Subject&f=getUnRegisteredSubjectsByLevel".hashCode(), "json?m=Subject&f=getUnRegisteredSubjectsByLevel", "params=[\"" + selected_level + "\",\"" + user.id + "\"]", this);
    }

    @Override
    public void onSuccess(int requestCode, Call call, Response response) {
        // Every branch reads the same reply shape: "success" compared as the string "true", plus a
        // "data" array. Any other success value leaves the step as it is.
        if(requestCode == "json?m=Subject&f=getLevels".hashCode()) {
            String ret = new ResponseHandler().handle(response, call);

            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(ret).getAsJsonObject();
            JsonArray data = jsonObject.getAsJsonArray("data");
            String success = jsonObject.get("success").getAsString();

            if(success.equals("true")) {
                loadLevels(data);
            }

        } else if (requestCode == "json?m=Subject&f=getUnRegisteredSubjectsByLevel".hashCode()) {
            String ret = new ResponseHandler().handle(response, call);

            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(ret).getAsJsonObject();
            JsonArray data = jsonObject.getAsJsonArray("data");
            String success = jsonObject.get("success").getAsString();

            if(success.equals("true")) {
                loadUnregisteredSubjects(data);
            }
        } else if (requestCode == "json?m=Subject&f=getRegisteredSubjectsByLevel".hashCode()) {
            String ret = new ResponseHandler().handle(response, call);

            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(ret).getAsJsonObject();
            JsonArray data = jsonObject.getAsJsonArray("data");
            String success = jsonObject.get("success").getAsString();

            if(success.equals("true")) {
                loadRegisteredSubjects(data);
            }
        }
    }

    /**
     * Both failure callbacks do nothing, so a failed request leaves its part of the step empty.
     */
    @Override
    public void onFailure(int requestCode, Response response, Throwable t) {

    }

    @Override
    public void onRequestFailure(int requestCode, Call request, Throwable t) {

    }

    @Override
    public void onClick(View view) {
        OnboardActivity activity = (OnboardActivity) getActivity();

        // Next goes to the payment step whether or not any subject was chosen.
        if(view.getId() == R.id.onboard_next) {
            activity.startStageSelectPayment();
        }

        if(view.getId() == R.id.onboard_previous) {
            // The activity's isParent flag picks which step Previous returns to.
            if(activity.isParent)
                activity.startStageSelectChild("listing");
            else
                activity.startStageSelectParent();
        }
    }

    /**
     * Takes the view as a parameter because it is called from onCreateView, where getView() is
     * still null until the view is returned.
     */
    public void setOnboardTitle(String text, View view) {
        ((TextView) view.findViewById(R.id.onboard_step)).setText(text);
    }
}
