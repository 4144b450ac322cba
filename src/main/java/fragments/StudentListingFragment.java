/*
 * Shows a parent's students or hosts an add-child form, chosen by view_page, which the creator
 * must set before the view is built. In "listing" mode it sends two GET requests, one for active
 * and one for inactive students, each tagged with the hashCode of its URL template. onSuccess
 * matches the tag and passes the reply's "data" array to loadData, which adds one
 * StudentBoxFragment per student into student_listing. The "add_existing" and "add_new" modes hide
 * the prompt and embed the matching form instead. Both buttons call back into the host activity,
 * whose type is picked by parent_activity_type.
 */
package fragments;

import activities.OnboardActivity;
import activities.ParentDashboardActivity;

import android.os.Bundle;
import android.util.Log;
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

public class StudentListingFragment extends Fragment implements View.OnClickListener, OkHttpCallUtil.HttpCallback {

    /**
     * Read in onCreateView with no null check, so it must be set, or restored from saved state,
     * before the view is created. Values other than the three handled ones leave only the two
     * buttons.
     */
    public String view_page;

    public View main_container;

    public DatabaseHelper databaseHelper;

    public User user;

    /**
     * "onboard" makes onClick cast the host to OnboardActivity; any other value casts it to
     * ParentDashboardActivity. It is also copied into the embedded add forms.
     */
    public String parent_activity_type;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_student_listing, container, false);

        // A listing the fragment manager recreated gets both settings back from its saved state.
        if (savedInstanceState != null) {
            view_page = savedInstanceState.getString("view_page");
            parent_activity_type = savedInstanceState.getString("parent_activity_type");
        }

        main_container = v;

        databaseHelper = new DatabaseHelper(getActivity());

        // The session user's id is substituted into both listing URLs.
        user = databaseHelper.getSession().user;

        ((TextView)v.findViewById(R.id.add_existing_btn)).setOnClickListener(this);

        ((TextView)v.findViewById(R.id.add_new_btn)).setOnClickListener(this);

        if(view_page.equals("listing")) {
            // The two requests run independently and each reply commits its own transaction, so
            // the active and inactive groups appear in whatever order the replies arrive. The tag
            // must stay the hashCode of this exact template string, because onSuccess recomputes
            // it to recognise the reply.
            OkHttpCallUtil.get("json?m=Person&f=getActiveStudents&id=:id".hashCode(), "json?m=Person&f=getActiveStudents&id=:id".replace(":id", user.id), this);

            OkHttpCallUtil.get("json?m=Person&f=getInActiveStudents&id=:id".hashCode(), "json?m=Person&f=getInActiveStudents&id=:id".replace(":id", user.id), this);
        }

        else if(view_page.equals("add_existing")) {

            // The prompt is hidden only in the form modes; the listing mode leaves it visible.
            v.findViewById(R.id.add_child_prompt).setVisibility(View.GONE);

            loadExistingView();
        }

        else if(view_page.equals("add_new")) {

            v.findViewById(R.id.add_child_prompt).setVisibility(View.GONE);

            loadNewView();
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("view_page", view_page);
        outState.putString("parent_activity_type", parent_activity_type);
    }

    /**
     * Adds one StudentBoxFragment per array element to student_listing in a single transaction.
     * Each element needs "first_name" and "id". An empty array commits an empty transaction, and
     * earlier boxes are never removed. A reply that comes after the listing left is dropped.
     */
    public void loadData(JsonArray arr, boolean activeStudent) {

        if (!isAdded())
            return;

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        for(int i = 0; i < arr.size(); i++) {

            JsonObject student = arr.get(i).getAsJsonObject();

            StudentBoxFragment fragment = new StudentBoxFragment();

            fragment.setName(student.get("first_name").getAsString());

            // The fields are set directly on the new box before it is added, and not through
            // arguments.
            fragment.activestudent = activeStudent;

            fragment.student_id = student.get("id").getAsString();

            transaction.add(R.id.student_listing, fragment);
        }

        // Each call adds its boxes after any already present. A second reply, or a repeated load,
        // stacks more boxes rather than replacing them.
        transaction.commit();


    }

    @Override
    public void onSuccess(int tag, Call call, Response response) {

        // Tags are compared against the same template hashCodes that were used when sending.
        if(tag == "json?m=Person&f=getInActiveStudents&id=:id".hashCode()) {

            ResponseHandler responseHandler = new ResponseHandler();

            String json = responseHandler.handle(response, call);

            JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();

            // The array is read before success is checked, but it is passed on only when success
            // holds.
            JsonArray arr = jsonObject.getAsJsonArray("data");

            Log.e("dd", json);

            // The comparison goes through getAsString, so both a JSON true and the string "true"
            // count as success. Any other value drops the reply silently.
            if(jsonObject.get("success").getAsString().equals("true")) {

                loadData(arr, false);
            }
        }

        else if(tag == "json?m=Person&f=getActiveStudents&id=:id".hashCode()) {

            ResponseHandler responseHandler = new ResponseHandler();

            String json = responseHandler.handle(response, call);

            JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();

            JsonArray arr = jsonObject.getAsJsonArray("data");

            Log.e("dd", json);

            if(jsonObject.get("success").getAsString().equals("true")) {

                loadData(arr, true);
            }
        }
    }

    /**
     * Failures are ignored, and the listing stays empty for that group.
     */
    @Override
    public void onFailure(int tag, Response response, Throwable throwable) {

    }

    @Override
    public void onRequestFailure(int tag, Call call, Throwable throwable) {

    }

    /**
     * The form is added into student_listing alongside whatever is already there. The host-type
     * setting is passed on before the commit.
     */
    public void loadExistingView() {


        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        AddExistingStudentFragment fragment = new AddExistingStudentFragment();

        fragment.parent_activity_type = parent_activity_type;

        transaction.add(R.id.student_listing, fragment);

        transaction.commit();


    }

    public void loadNewView() {


        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        AddNewStudentFragment fragment = new AddNewStudentFragment();

        fragment.parent_activity_type = parent_activity_type;

        transaction.add(R.id.student_listing, fragment);

        transaction.commit();


    }

    @Override
    public void onClick(View v) {


        // The two buttons have distinct ids, so at most one branch runs per click. Both pass a
        // mode string that matches a view_page value handled in onCreateView.
        if(v.getId() == R.id.add_existing_btn) {

            if(parent_activity_type.equals("onboard"))

                ((OnboardActivity)getActivity()).startStageSelectChild("add_existing");

            else

                ((ParentDashboardActivity)getActivity()).startStageSelectChild("add_existing");

        }

        if(v.getId() == R.id.add_new_btn) {

            if(parent_activity_type.equals("onboard"))

                ((OnboardActivity)getActivity()).startStageSelectChild("add_new");
            else

                ((ParentDashboardActivity)getActivity()).startStageSelectChild("add_new");
        }


    }
}
