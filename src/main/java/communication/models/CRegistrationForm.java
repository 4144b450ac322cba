/*
 * Drives a multi-step sign-up, keeping the session id, current step and user details between
 * requests. startRegistration records the user type and, for email registration, fetches a session
 * id before sending the SELECT_TYPE step; other types send that step at once. Each handleStep
 * method resets response state, builds a JSON object with a step name and its fields, and posts it
 * as params=[...] to the handleStep path with the session id filled in. onSuccess matches replies
 * by the hash of the path template, copies back the step and user fields, sets errors and runs the
 * caller's callback.
 */
package communication.models;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import communication.OkHttpCallUtil;
import communication.ResponseHandler;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

public class CRegistrationForm extends CModel implements OkHttpCallUtil.HttpCallback {


    // Steps
    public static final String Registration_Step_Select_Registration_Type = "SELECT_REGISTRATION_TYPE";
    public static final String Registration_Step_Select_type = "SELECT_TYPE";
    public static final String Registration_Step_Personal = "PERSONAL";
    public static final String Registration_Step_Verification = "VERIFICATION";
    public static final String Registration_Step_Password = "PASSWORD";
    public static final String Registration_Step_Region = "REGION";
    public static final String Registration_Step_Parent = "PARENT";
    public static final String Registration_Step_Subjects = "SUBJECTS";
    public static final String Registration_Step_Subscription = "SUBSCRIPTION";
    public static final String Registration_Step_Mylocker = "MYLOCKER";
    public static final String Registration_Step_Premium = "PREMIUM_SUBSCRIPTION";
    public static final String Registration_Step_Basic = "BASIC_SUBSCRIPTION";
    public static final String Registration_Step_Add_Child = "ADD_CHILD";
    public static final String Registration_Step_Add_Parent = "ADD_PARENT";
    /**
     * Set to true on any transport failure and when a getRegistrationForm reply has no current
     * step; reset() leaves it unchanged.
     */
    public boolean invalidRegistrationData = false;


    // User types
    public static String user_type_child = "CHILD";
    public static String user_type_guardian = "GUARDIAN";


    //Registration type

    public static final String Registration_Type_Email = "EMAIL";
    public static final String Registration_Type_Flow = "FLOWID";


    public CRegistrationForm() {


    }


    /**
     * Starts as PERSONAL and is overwritten by the current_step value of each step or form reply
     * that carries one.
     */
    public String current_step = "PERSONAL";
    /**
     * startRegistration reads this to decide whether to fetch a session id first;
     * handleStepSelectRegistrationType changes it.
     */
    public String current_registration_type = "EMAIL";
    public String current_user_id;

    /**
     * Filled from the session id reply and substituted into every step and form path; a null value
     * makes String.replace throw NullPointerException before any request is sent.
     */
    public String registration_session_id;


    /**
     * Asks the server for the saved state of the form under the current session; an empty
     * JsonObject serialises to {}, so the body is params=[{}].
     */
    public void getRegistrationFormData() {

        reset();
        JsonObject jsonObject = new JsonObject();

        Gson gson = new Gson();
        String params = gson.toJson(jsonObject);

        // The request id hashes the path template with :s still in it, so it matches onSuccess
        // whatever the session id is.
        OkHttpCallUtil.post("json?m=RegistrationForm&f=getRegistrationForm&s=:s".hashCode(), "json?m=RegistrationForm&f=getRegistrationForm&s=:s".replace(":s", registration_session_id), "params=[" + params + "]", this);

    }


    public void startRegistration(String userType) {

        reset();
        // Kept so the session id reply can pass it on to handleStepSelectType after the extra
        // round trip.
        curren_user_type = userType;

        // If email registration
        if (CRegistrationForm.Registration_Type_Email.equals(current_registration_type)) {

            // Request session Id
            OkHttpCallUtil.get("json?m=Utils&f=getSessionId".hashCode(), "json?m=Utils&f=getSessionId", this);

        }

        // If flow-id registration
        else {

            // This path skips the session request and relies on registration_session_id already
            // being set.
            handleStepSelectType(curren_user_type);
        }


    }


    /**
     * Records the chosen registration type before sending it, so a later startRegistration follows
     * the matching path; user_type comes from the last startRegistration or server reply.
     */
    public void handleStepSelectRegistrationType(String RegistrationType, String _relation_email) {

        reset();
        current_registration_type = RegistrationType;

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("step", Registration_Step_Select_Registration_Type); // Set step
        jsonObject.addProperty("user_type", curren_user_type); // user type - parent or child  - for parent this will be refered as guardian
        jsonObject.addProperty("email", _relation_email);
        jsonObject.addProperty("registration_type", current_registration_type);

        // user_id is added only once a reply has supplied one, so the earliest requests omit it.
        if (current_user_id != null) {
            jsonObject.addProperty("user_id", current_user_id);
        }

        Gson gson = new Gson();
        String params = gson.toJson(jsonObject);

        // Every handleStep method shares this request id, so onSuccess handles all their replies
        // in one branch and takes the step from the reply's current_step.
        OkHttpCallUtil.post("json?m=RegistrationForm&f=handleStep&s=:s".hashCode(), "json?m=RegistrationForm&f=handleStep&s=:s".replace(":s", registration_session_id), "params=[" + params + "]", this);

    }


    /**
     * Sends the SELECT_TYPE step with the given user type; it runs either directly from
     * startRegistration or after the session id arrives.
     */
    public void handleStepSelectType(String userType) {

        reset();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("step", Registration_Step_Select_type); // Set step
        jsonObject.addProperty("user_type", userType); // user type - parent or child  - for parent this will be refered as guardian
        jsonObject.addProperty("registration_type", current_registration_type);

        if (current_user_id != null) {
            jsonObject.addProperty("user_id", current_user_id);
        }

        Gson gson = new Gson();
        String params = gson.toJson(jsonObject);

        OkHttpCallUtil.post("json?m=RegistrationForm&f=handleStep&s=:s".hashCode(), "json?m=RegistrationForm&f=handleStep&s=:s".replace(":s", registration_session_id), "params=[" + params + "]", this);


    }


    /**
     * Birth date goes out as three separate strings for day, month and year.
     */
    public void handleStepPersonal(String first_name, String last_name, String EMail, String Birth_Month, String Birth_Year, String Birth_Day, String phone) {

        reset();

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("step", Registration_Step_Personal); // Set step
        jsonObject.addProperty("first_name", first_name);
        jsonObject.addProperty("last_name", last_name);
        jsonObject.addProperty("email", EMail);
        jsonObject.addProperty("dob_month", Birth_Month);
        jsonObject.addProperty("dob_year", Birth_Year);
        jsonObject.addProperty("dob_day", Birth_Day);
        jsonObject.addProperty("phone", phone);
        // is_mobile is sent as the number 1, not as a string.
        jsonObject.addProperty("is_mobile", 1);
        // Gives text such as "Manufacturer: X, Product:Y, Version: 33", with the SDK level as an
        // integer.
        jsonObject.addProperty("device", "Manufacturer: " + Build.MANUFACTURER + ", Product:" + Build.PRODUCT + ", Version: " + Build.VERSION.SDK_INT);

        Gson gson = new Gson();
        String params = gson.toJson(jsonObject);

        OkHttpCallUtil.post("json?m=RegistrationForm&f=handleStep&s=:s".hashCode(), "json?m=RegistrationForm&f=handleStep&s=:s".replace(":s", registration_session_id), "params=[" + params + "]", this);

    }


    public void handleStepVerification(String verify_code) {

        reset();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("step", Registration_Step_Verification); // Set step
        jsonObject.addProperty("verify_code", verify_code);

        Gson gson = new Gson();
        String params = gson.toJson(jsonObject);

        OkHttpCallUtil.post("json?m=RegistrationForm&f=handleStep&s=:s".hashCode(), "json?m=RegistrationForm&f=handleStep&s=:s".replace(":s", registration_session_id), "params=[" + params + "]", this);

    }


    /**
     * Both values are sent exactly as given; no comparison is made here.
     */
    public void handleStepPassword(String password, String confirm_password) {

        reset();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("step", Registration_Step_Password); // Set step
        jsonObject.addProperty("password", password);
        jsonObject.addProperty("confirm_password", confirm_password);

        Gson gson = new Gson();
        String params = gson.toJson(jsonObject);

        OkHttpCallUtil.post("json?m=RegistrationForm&f=handleStep&s=:s".hashCode(), "json?m=RegistrationForm&f=handleStep&s=:s".replace(":s", registration_session_id), "params=[" + params + "]", this);

    }


    public void handleStepRegion(String country_id, String school_id) {

        reset();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("step", Registration_Step_Region); // Set step
        jsonObject.addProperty("country_id", country_id);
        jsonObject.addProperty("school_id", school_id);

        Gson gson = new Gson();
        String params = gson.toJson(jsonObject);

        OkHttpCallUtil.post("json?m=RegistrationForm&f=handleStep&s=:s".hashCode(), "json?m=RegistrationForm&f=handleStep&s=:s".replace(":s", registration_session_id), "params=[" + params + "]", this);

    }


    public void handleStepAddParent(String RelationEmail, String RelationFirstName, String RelationLastName) {

        reset();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("step", Registration_Step_Add_Parent); // Set step
        jsonObject.addProperty("relation_email", RelationEmail);
        jsonObject.addProperty("relation_first_name", RelationFirstName);
        jsonObject.addProperty("relation_last_name", RelationLastName);

        Gson gson = new Gson();
        String params = gson.toJson(jsonObject);

        OkHttpCallUtil.post("json?m=RegistrationForm&f=handleStep&s=:s".hashCode(), "json?m=RegistrationForm&f=handleStep&s=:s".replace(":s", registration_session_id), "params=[" + params + "]", this);

    }


    public void handleStepAddChild(String email, String first_name, String last_name) {
        reset();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("step", Registration_Step_Add_Child); // Set step
        // The relation's registration type is fixed to the literal email, whatever
        // current_registration_type holds.
        jsonObject.addProperty("relation_registration_type", "email");
        jsonObject.addProperty("relation_email", email);
        jsonObject.addProperty("relation_first_name", first_name);
        jsonObject.addProperty("relation_last_name", last_name);

        Gson gson = new Gson();
        String params = gson.toJson(jsonObject);

        OkHttpCallUtil.post("json?m=RegistrationForm&f=handleStep&s=:s".hashCode(), "json?m=RegistrationForm&f=handleStep&s=:s".replace(":s", registration_session_id), "params=[" + params + "]", this);
    }


    /**
     * Each subject id becomes one string in a JSON array, so ["3","7"] is sent as
     * "subjects":["3","7"]; an empty list sends [], and a null list throws in the loop.
     */
    public void handleStepSubjects(String grade_id, ArrayList<String> selected_subjects) {

        reset();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("step", Registration_Step_Subjects); // Set step
        jsonObject.addProperty("grade_level", grade_id);

        JsonArray jsonArray = new JsonArray();
        for (String subject : selected_subjects) {
            jsonArray.add(subject);
        }

        jsonObject.add("subjects", jsonArray);

        Gson gson = new Gson();
        String params = gson.toJson(jsonObject);

        OkHttpCallUtil.post("json?m=RegistrationForm&f=handleStep&s=:s".hashCode(), "json?m=RegistrationForm&f=handleStep&s=:s".replace(":s", registration_session_id), "params=[" + params + "]", this);

    }

    public void handleStepSubscription(String subscription_type) {

        reset();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("step", Registration_Step_Subscription); // Set step
        jsonObject.addProperty("subscription_type", subscription_type);

        Gson gson = new Gson();
        String params = gson.toJson(jsonObject);

        OkHttpCallUtil.post("json?m=RegistrationForm&f=handleStep&s=:s".hashCode(), "json?m=RegistrationForm&f=handleStep&s=:s".replace(":s", registration_session_id), "params=[" + params + "]", this);

    }


    public void resendConfirmationCode() {
        reset();
        // user_id must come from an earlier reply; the body is a one-item string array, so a null
        // id is sent as the text null.
        OkHttpCallUtil.post("json?m=User&f=resendConfirmationCode".hashCode(), "json?m=User&f=resendConfirmationCode", "params=[\"" + user_id + "\"]", this);
    }

    @Override
    public void onFailure(int requestId, Response response, Throwable e) {

        Log.e("Register Error", response.toString());
        // Marked invalid and given a message so that showError can display it to the caller.
        invalidRegistrationData = true;
        errors = "Request Failure, please try again";
        executeCallBackFunction();

    }

    @Override
    public void onRequestFailure(int requestId, Call call, Throwable e) {
        Log.e("Register Error", "Request failure");
        invalidRegistrationData = true;
        errors = "Request Failure, please try again";
        executeCallBackFunction();
    }

    @Override
    public void onSuccess(int requestId, Call call, Response response) {

        try {

            ResponseHandler responseHandler = new ResponseHandler();
            responseData = responseHandler.handle(response, call);
            JsonParser parser = new JsonParser();
            JsonObject responseObject = parser.parse(responseData).getAsJsonObject();

            // Cleared before the branches so a stale message does not block the callback; each
            // branch below may set it again.
            errors = null;

            if (requestId == "json?m=RegistrationForm&f=handleStep&s=:s".hashCode()) {

                // Only data[0] is read; an empty array or a missing member makes the lookups below
                // throw, and the catch turns that into the generic error.
                JsonArray jsonArray = responseObject.get("data").getAsJsonArray();

                if (responseObject.get("success").getAsString().equals("true")) {


                    if (jsonArray.get(0).getAsJsonObject().get("errors").isJsonObject()) {
                        // Flattens the field errors object into lines:
                        // {"email":"Bad","phone":"Missing"} becomes email:Bad, a line break, then
                        // phone:Missing. Commas inside a message also become line breaks.
                        errors = jsonArray.get(0).getAsJsonObject().get("errors").getAsJsonObject().toString().replace("\"", "").replace(",", "\n").replace("{", "").replace("}", "");
                    }


                    // Each of these keys must be present, even as JSON null, because get returns
                    // null for a missing key and isJsonNull would then throw.
                    if (!jsonArray.get(0).getAsJsonObject().get("current_step").isJsonNull()) {

                        current_step = jsonArray.get(0).getAsJsonObject().get("current_step").getAsString();

                    }


                    if (!jsonArray.get(0).getAsJsonObject().get("email").isJsonNull()) {

                        email = jsonArray.get(0).getAsJsonObject().get("email").getAsString();

                    }


                    if (!jsonArray.get(0).getAsJsonObject().get("password").isJsonNull()) {

                        password = jsonArray.get(0).getAsJsonObject().get("password").getAsString();

                    }


                    if (!jsonArray.get(0).getAsJsonObject().get("user_id").isJsonNull()) {

                        user_id = jsonArray.get(0).getAsJsonObject().get("user_id").getAsString();

                    }


                    if (!jsonArray.get(0).getAsJsonObject().get("user_type").isJsonNull()) {

                        // The server's user_type overwrites the one set by startRegistration.
                        curren_user_type = jsonArray.get(0).getAsJsonObject().get("user_type").getAsString();

                    }


                } else {

                    errors = "Failed to process request, please try again";
                    Log.e("Failed register", responseData);

                }

                // Runs once per step reply after errors and the copied fields are settled, so the
                // callback sees the updated current_step.
                executeCallBackFunction();

            }


            // Parsed like the step branch, except that a null current_step marks the registration
            // data invalid.
            if (requestId == "json?m=RegistrationForm&f=getRegistrationForm&s=:s".hashCode()) {

                JsonArray jsonArray = responseObject.get("data").getAsJsonArray();

                if (responseObject.get("success").getAsString().equals("true")) {


                    if (jsonArray.get(0).getAsJsonObject().get("errors").isJsonObject()) {
                        errors = jsonArray.get(0).getAsJsonObject().get("errors").getAsJsonObject().toString().replace("\"", "").replace(",", "\n").replace("{", "").replace("}", "");
                    }

                    if (!jsonArray.get(0).getAsJsonObject().get("current_step").isJsonNull()) {

                        current_step = jsonArray.get(0).getAsJsonObject().get("current_step").getAsString();

                    } else {

                        invalidRegistrationData = true;

                    }

                    if (!jsonArray.get(0).getAsJsonObject().get("email").isJsonNull()) {

                        email = jsonArray.get(0).getAsJsonObject().get("email").getAsString();

                    }

                    if (!jsonArray.get(0).getAsJsonObject().get("password").isJsonNull()) {

                        password = jsonArray.get(0).getAsJsonObject().get("password").getAsString();

                    }

                    if (!jsonArray.get(0).getAsJsonObject().get("user_id").isJsonNull()) {

                        user_id = jsonArray.get(0).getAsJsonObject().get("user_id").getAsString();

                    }


                    if (!jsonArray.get(0).getAsJsonObject().get("user_type").isJsonNull()) {

                        curren_user_type = jsonArray.get(0).getAsJsonObject().get("user_type").getAsString();

                    }


                } else {

                    errors = "Failed to process request, please try again";
                    Log.e("Failed register", responseData);

                }

                executeCallBackFunction();

            }


            // If requesting user session
            if (requestId == "json?m=Utils&f=getSessionId".hashCode()) {

                JsonArray jsonArray = responseObject.get("data").getAsJsonArray();

                if (responseObject.get("success").getAsString().equals("true")) {

                    // The session id is the first element of data, read as a string.
                    registration_session_id = jsonArray.get(0).getAsString();
                    // Continue with the next step
                    handleStepSelectType(curren_user_type);

                } else {

                    errors = "Failed to process request, please try again";
                    Log.e("Failed session id", responseData);
                    // Only the failure path calls back here; on success the chained step request
                    // calls back when its reply arrives.
                    executeCallBackFunction();

                }


            }


            // resend code
            if (requestId == "json?m=User&f=resendConfirmationCode".hashCode()) {

                // The array is not used, but this line still throws when data is missing or not an
                // array, sending the reply to the catch.
                responseObject.get("data").getAsJsonArray();

                if (!responseObject.get("success").getAsString().equals("true")) {

                    errors = "Failed to process request, please try again";
                    Log.e("Failed resend code", responseData);

                }

                // Called back on success and on failure alike; success leaves errors null.
                executeCallBackFunction();

            }


        } catch (Throwable e) {


            // Any parse error or missing member in any branch ends here with a generic message and
            // one callback.
            errors = "Unable to process request, please try again";
            Log.e("CRegistration", e.getMessage());
            executeCallBackFunction();


        }


    }


    // user data section
    public JsonObject data;
    public String responseData;
    public String email;
    public String password;
    public String user_id;
    public String curren_user_type;


}
