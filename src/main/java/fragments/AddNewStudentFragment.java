/*
 * Registers a new student under the session parent, using the email, first name and last name from
 * text fields and a date of birth chosen in a DatePickerDialog. onDateSet keeps the picked date in
 * dob_string, which is sent with the other fields when add_student is tapped. The reply is matched
 * by the template's hash. The host then either returns to the child listing or shows the first
 * message of each field error list. parent_activity_type decides whether the host is the
 * onboarding activity or the parent dashboard activity.
 */
package fragments;

import activities.OnboardActivity;
import activities.ParentDashboardActivity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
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

import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Response;

import utils.db.DatabaseHelper;

public class AddNewStudentFragment extends Fragment implements View.OnClickListener, OkHttpCallUtil.HttpCallback, DatePickerDialog.OnDateSetListener {
    public User user;
    public DatabaseHelper databaseHelper;
    /**
     * Expected to be "onboard" or "dashboard". The creator sets it, and it decides how
     * getActivity() is cast for navigation.
     */
    public String parent_activity_type;
    public View main_container;
    public EditText add_student_textbox, first_name, last_name, dob;
    public String dob_string;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_new_child, container, false);
        main_container = view;
        databaseHelper = new DatabaseHelper(getActivity());
        user = databaseHelper.getSession().user;

        TextView add_student = (TextView) view.findViewById(R.id.add_student);
        add_student.setOnClickListener(this);

        TextView cancel_add_student = (TextView) view.findViewById(R.id.cancel_add_student);
        cancel_add_student.setOnClickListener(this);

        EditText dob_template = (EditText) view.findViewById(R.id.student_dob);
        // Clicks on the date field are routed to onClick, which opens the picker.
        dob_template.setOnClickListener(this);
        add_student_textbox = (EditText) view.findViewById(R.id.student_email);
        first_name = (EditText) view.findViewById(R.id.student_first_name);
        last_name = (EditText) view.findViewById(R.id.student_last_name);
        dob = dob_template;
        // Stays empty until a date is picked. The format is year/month/day.
        dob_string = "";

        return view;
    }


    /**
     * Each of the four fields is checked on its own, so a reply with several field errors makes
     * several Snackbars in turn, and only the first message for each field is used.
     */
    public void loadData(JsonObject object) {

        if (object.has("email")) {
            Log.e("eee", object.get("email").getAsJsonArray().get(0).getAsString());
            Snackbar.make(getView(), object.get("email").getAsJsonArray().get(0).getAsString(), Snackbar.LENGTH_SHORT).show();
        }

        if (object.has("first_name")) {
            Log.e("eee", object.get("first_name").getAsJsonArray().get(0).getAsString());
            Snackbar.make(getView(), object.get("first_name").getAsJsonArray().get(0).getAsString(), Snackbar.LENGTH_SHORT).show();
        }

        if (object.has("last_name")) {
            Log.e("eee", object.get("last_name").getAsJsonArray().get(0).getAsString());
            Snackbar.make(getView(), object.get("last_name").getAsJsonArray().get(0).getAsString(), Snackbar.LENGTH_SHORT).show();
        }

        if (object.has("dob")) {
            Log.e("eee", object.get("dob").getAsJsonArray().get(0).getAsString());
            Snackbar.make(getView(), object.get("dob").getAsJsonArray().get(0).getAsString(), Snackbar.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onSuccess(int requestId, Call call, Response response) {
        // This is the same template that onClick posts with, so its hashCode matches the request
        // id.
        final String url_template = "json?m=SiblingForm&f=jsonAddNewStudent&s=:s";

        if (requestId == url_template.hashCode()) {
            ResponseHandler handler = new ResponseHandler();
            String obj = handler.handle(response, call);
            // The screen can be left before the reply comes; the form then has no activity.
            if (!isAdded())
                return;
            JsonObject loginResponse = new JsonParser().parse(obj).getAsJsonObject();

            // A reply whose success is not "true" shows nothing.
            if (loginResponse.get("success").getAsString().equals("true")) {
                JsonElement check_data = loginResponse.get("data");

                // An array in "data" means the child was added; an object carries field errors
                if (check_data.isJsonArray()) {

                    // Goes to the dashboard host when the type is dashboard; any other type is
                    // treated as onboarding.
                    if (parent_activity_type == "dashboard") {
                        ((ParentDashboardActivity) getActivity()).startStageSelectChild("listing");
                    }

                    else {
                        ((OnboardActivity) getActivity()).startStageSelectChild("listing");
                    }


                    return;
                }

                // Here data is an object that holds lists of messages keyed by field name.
                loadData(loginResponse.getAsJsonObject("data"));
            }

        }

    }

    /**
     * Failures are not reported, so the form stays filled in as it was.
     */
    @Override
    public void onFailure(int requestId, Response response, Throwable throwable) {

    }

    @Override
    public void onRequestFailure(int requestId, Call call, Throwable throwable) {

    }

    @Override
    public void onClick(View v) {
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

        // Empty fields are sent as empty strings, and dob_string is still empty if no date was
        // picked.
        if (v.getId() == R.id.add_student) {
            String student_email = add_student_textbox.getText().toString();
            String student_first = first_name.getText().toString();
            String student_last = last_name.getText().toString();
            String parent_id = user.user_object.get("id").getAsString();

            String url_template = "json?m=SiblingForm&f=jsonAddNewStudent&s=:s";
            // The session key replaces :s. For example, parent 12, email x, first name A, last
            // name B and no picked date give params=["12","x","A","B",""].
            OkHttpCallUtil.post(url_template.hashCode(), url_template.replace(":s", databaseHelper.getSession().sessionKey),
                    "params=[\"" + parent_id + "\",\"" + student_email + "\",\""+ student_first + "\",\"" + student_last + "\",\"" + dob_string + "\"]"
                    , this);
        }

        if (v.getId() == R.id.student_dob) {
            // The picker opens at today.
            Calendar today = Calendar.getInstance();

            // This fragment is the listener, so the chosen date comes back through onDateSet.
            DatePickerDialog dpd = new DatePickerDialog(getContext(), this, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            dpd.show();

        }
    }

    /**
     * Builds dob_string as year/month/day without zero padding: month index 2 and day 7 become
     * month 3 and day 7 in the string. The result is also written into the date field.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        View this_view = getView();
        // Looks the field up again through getView; it is the same view that the dob field holds.
        EditText dob = (EditText) this_view.findViewById(R.id.student_dob);
        Integer year_int = year;
        String year_string = year_int.toString();
        // DatePicker months are zero-based
        Integer month_int = monthOfYear + 1;
        String month_string = month_int.toString();
        Integer day_int = dayOfMonth;
        String day_string = day_int.toString();
        dob_string = year_string + "/" + month_string + "/" + day_string;
        dob.setText(dob_string);
    }
}
