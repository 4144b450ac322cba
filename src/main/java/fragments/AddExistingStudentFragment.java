/*
 * Lets a parent link an existing student by email. Tapping add_student posts the parent id from
 * user_object and the typed email to a SiblingForm endpoint, using the hash of the URL template as
 * the request id. onSuccess matches that id and parses the reply. It then either returns the host
 * activity to the child listing or shows the server's field error in a Snackbar.
 * parent_activity_type decides whether the host is treated as the onboarding activity or the
 * parent dashboard activity.
 */
package fragments;

import activities.OnboardActivity;
import activities.ParentDashboardActivity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import application.oneonone.R;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import communication.OkHttpCallUtil;
import communication.ResponseHandler;
import communication.models.User;

import okhttp3.Call;
import okhttp3.Response;

import utils.db.DatabaseHelper;

public class AddExistingStudentFragment extends Fragment implements View.OnClickListener, OkHttpCallUtil.HttpCallback {
    public User user;
    public DatabaseHelper databaseHelper;
    /**
     * Expected to be "onboard" or "dashboard". The code that creates the fragment sets it, and it
     * decides which activity type getActivity() is cast to.
     */
    public String parent_activity_type;
    public View main_container;
    public EditText add_student_textbox;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_existing_child, container, false);
        main_container = view;
        databaseHelper = new DatabaseHelper(getActivity());
        // The session user is loaded once, here; its user_object supplies the parent id sent with
        // each add request.
        user = databaseHelper.getSession().user;

        TextView add_student = (TextView) view.findViewById(R.id.add_student);
        add_student.setOnClickListener(this);

        TextView cancel_add_student = (TextView) view.findViewById(R.id.cancel_add_student);
        cancel_add_student.setOnClickListener(this);

        add_student_textbox = (EditText) view.findViewById(R.id.student_email);


        return view;
    }

    /**
     * Shows the first message from the email error list. Any error object without an email entry
     * gets a generic failure message instead.
     */
    public void loadData(JsonObject object) {
        if (object.has("email")) {

            Log.e("eee", object.get("email").getAsJsonArray().get(0).getAsString());
            Snackbar.make(getView(), object.get("email").getAsJsonArray().get(0).getAsString(), Snackbar.LENGTH_SHORT).show();

        }
        else {
            Snackbar.make(getView(), "Failed to add child account", Snackbar.LENGTH_SHORT)
                    .show();

            Log.e("mmmm", "Failed to add child account");
        }

    }

    @Override
    public void onSuccess(int requestId, Call call, Response response) {
        // This is the same template that onClick posts with, so its hashCode equals the request
        // id; replies with any other id are ignored.
        final String url_template = "json?m=SiblingForm&f=jsonAddExistingStudent&s=:s";

        if (requestId == url_template.hashCode()) {
            ResponseHandler handler = new ResponseHandler();
            String obj = handler.handle(response, call);
            // The screen can be left before the reply comes; the form then has no activity.
            if (!isAdded())
                return;
            JsonObject loginResponse = new JsonParser().parse(obj).getAsJsonObject();

            // When success is not "true", nothing is shown.
            if (loginResponse.get("success").getAsString().equals("true")) {

                JsonElement check_data = loginResponse.get("data");

                // An array in "data" means the child was added; an object carries field errors
                if (check_data.isJsonArray()) {
                    if (parent_activity_type == "dashboard") {
                        ((ParentDashboardActivity) getActivity()).startStageSelectChild("listing");
                    }
                    else {
                        ((OnboardActivity) getActivity()).startStageSelectChild("listing");
                    }

                    return;
                }

                loadData(loginResponse.getAsJsonObject("data"));
            }

        }
    }

    /**
     * Failed requests get no handling here, so the form stays as it was.
     */
    @Override
    public void onFailure(int requestId, Response response, Throwable throwable) {

    }

    @Override
    public void onRequestFailure(int requestId, Call call, Throwable throwable) {

    }

    @Override
    public void onClick(View v) {
        // Navigation buttons act according to the host type; add_student is handled below for
        // either host.
        if (parent_activity_type == "onboard") {
            OnboardActivity onboard_activity = (OnboardActivity) getActivity();

            if (v.getId() == R.id.onboard_next) {
                onboard_activity.startStageSelectSubject(null);
            }

            if (v.getId() == R.id.cancel_add_student) {
                onboard_activity.startStageSelectChild("listing");
            }
        }

        if (parent_activity_type == "dashboard") {
            ParentDashboardActivity parent_activity = (ParentDashboardActivity) getActivity();

            if (v.getId() == R.id.cancel_add_student) {
                parent_activity.startStageSelectChild("listing");
            }
        }

        if (v.getId() == R.id.add_student) {
            String url_template = "json?m=SiblingForm&f=jsonAddExistingStudent&s=:s";

            // The session key fills the :s placeholder. The body is a params form field holding an
            // array of parent id and email, built by joining strings: a parent id of 12 and an
            // email typed as x gives params=["12","x"].
            OkHttpCallUtil.post(url_template.hashCode(), url_template.replace(":s", databaseHelper.getSession().sessionKey),
                    "params=[\"" + user.user_object.get("id").getAsString() + "\",\""
                            + add_student_textbox.getText().toString() + "\"]", this);
        }

    }


}
