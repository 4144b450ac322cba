/*
 * Client for the user calls of a JSON server API: login, a three-step registration, session
 * restore and refresh, child and parent account lists, account number, main subscription, and
 * adding products or child relations. Each request method fills a URL template's placeholders and
 * sends it through OkHttpCallUtil, tagged with the hashCode of the unfilled template. onSuccess
 * matches that code against each template to decide how to parse the reply into this object's
 * public fields, then calls the inherited executeCallBackFunction. Some replies start a further
 * request: getLoggedInPerson leads to getUser, and a negative isUserLoggedIn answer leads to
 * refresh. Session state is shared through SessionStore and the DatabaseHelper session row, so
 * activity must hold a Context before any reply that touches them arrives.
 */
package communication.models;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import communication.InvalidArgumentException;
import communication.OkHttpCallUtil;
import communication.ResponseHandler;
import communication.descriptors.JSONDecoder;
import communication.descriptors.RefreshDescriptor;
import communication.descriptors.UserDescriptor;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import utils.db.DatabaseHelper;
import utils.session.SessionStore;

/**
 * Extends CModel, which supplies the session, reset, hasError, errors, responseMessage and
 * executeCallBackFunction used below. Implementing HttpCallback makes this object the receiver of
 * the replies to its own requests.
 */
public class CUser extends CModel implements OkHttpCallUtil.HttpCallback {

    public String id;
    public String fullName;
    public String accountNumber;
    /**
     * Raw body of the latest successful reply, stored before any branch parses it.
     */
    public String responseData;
    /**
     * Filled by the getStudentAccounts reply with id, fullName, email and the raw item. Items are
     * appended, and the fetch methods do not clear the list first.
     */
    public ArrayList<CUser> childAccounts = new ArrayList<>();
    public ArrayList<CUser> parentAccounts = new ArrayList<>();
    /**
     * Raw JSON item for accounts built from list replies; it is not set on the object that made
     * the request.
     */
    public JsonObject data;
    public String email;
    /**
     * Set from the login reply's session field. createSessionUser takes the session id as an
     * argument instead of reading this field.
     */
    public String session_id;
    /**
     * Set by the login and generateRefreshToken replies. The two-argument createSessionUser copies
     * it into the new Session.
     */
    public String refreshToken;
    /**
     * Taken from a handleStep reply and put into the URL of the later handleStep calls.
     */
    public String registration_session_id;
    /**
     * True only when the login reply's registration_completed is the string "1".
     */
    public boolean registrationCompleted;
    /**
     * Set true by the getUser, isUserLoggedIn and refreshLogin branches, and set false only when
     * no local session row exists.
     */
    public boolean isUserLoggednIn = false;
    /**
     * Stays null until a subscription reply has a non-null first item.
     */
    public CSubscriptionType mainSubscription = null;

    public CUser(){}

    /**
     * Passes the session to the inherited setUserSession. The fetch and add methods that read
     * session need it set first.
     */
    public CUser(Session session) {
        setUserSession(session);
    }

    //////// Statics

    public static String Registration_Step_Verification = "VERIFICATION";
    /**
     * Sent as the step property of handleStep bodies, one value for each registration method
     * below.
     */
    public static String Registration_Step_Personal = "PERSONAL";
    public static String Registration_Step_Select_type = "SELECT_TYPE";
    /**
     * CHILD is sent as the relation type in addChild's body.
     */
    public static String user_type_child = "CHILD";
    public static String user_type_guardian = "GUARDIAN";
    /**
     * Context for DatabaseHelper and SessionStore inside the reply branches. Only
     * createSessionUser, checkIsUserLoggedIn and refresh set it, so other entry points keep
     * whatever value it already had.
     */
    public Context activity;

    /////// Endpoints

    private String mainSubscriptionEndpoint = "json?m=Person&f=getMainSubscription&s=:s&id=:id";
    /**
     * Placeholders :s, :id and :sessionId are filled with String.replace. Each unfilled template's
     * hashCode is also the request code, so the template texts must hash to distinct values.
     */
    private String getAccountNumberEndpoint = "json?m=Person&f=getAccountNumber&s=:s&id=:id";
    private String getStudentAccounts = "json?m=User&f=getStudentAccounts&id=:id";
    private String getParentAccounts = "json?m=User&f=getParentAccounts&id=:id";
    private String login = "json?m=LoginForm&f=jsonLogin";
    /**
     * Shared by all three registration steps; a single reply branch handles every one of them.
     */
    private String handleStep = "json?m=RegistrationForm&f=handleStep&s=:s";
    private String getUser = "json?m=Person&f=getUser&id=:id";
    private String addRelation = "json?m=Person&f=addRelation&id=:id&s=:s";
    private String refreshTokenEndpoint = "json?m=User&f=generateRefreshToken&id=:id";
    private String refreshLogin = "json?m=User&f=loginByRefreshToken&s=:sessionId";
    private String addProduct = "json?m=Person&f=addProduct&s=:s&id=:id";
    private String getLoggedInPerson = "json?m=Utils&f=getLoggedInPerson&s=:sessionId";
    private String isUserLoggedIn = "json?m=Utils&f=isUserLoggedIn&s=:s";

    /**
     * Starts session restore. The new Session goes into SessionStore with the refreshToken field
     * from an earlier login reply, then getLoggedInPerson is requested. That reply saves the
     * session and goes on to getUser.
     */
    public void createSessionUser(Context context, String session_id) {
        this.activity = context;
        Session session = new Session();
        session.sessionKey = session_id;
        session.refreshToken = refreshToken;
        SessionStore.getInstance().setSession(session);
        OkHttpCallUtil.get(getLoggedInPerson.hashCode(), getLoggedInPerson.replace(":sessionId", session.sessionKey), this);
    }

    /**
     * Works like the two-argument form but uses the given refresh token instead of the field.
     */
    public void createSessionUser(Context context, String session_id, String refresh_token) {
        this.activity = context;
        Session session = new Session();
        session.sessionKey = session_id;
        session.refreshToken = refresh_token;
        SessionStore.getInstance().setSession(session);
        OkHttpCallUtil.get(getLoggedInPerson.hashCode(), getLoggedInPerson.replace(":sessionId", session.sessionKey), this);
    }

    /**
     * Checks only that a local session row exists, without contacting the server.
     */
    public boolean userSessionExists(Context context) {
        return new DatabaseHelper(context).getSession() != null;
    }

    /**
     * With no session row it answers false at once. Otherwise it asks the server, and a negative
     * answer goes through refresh, so the callback then comes from the refreshLogin branch.
     */
    public void checkIsUserLoggedIn(Context context) {
        Session session = new DatabaseHelper(context).getSession();
        if (session == null) {
            isUserLoggednIn = false;
            executeCallBackFunction();
            return;
        }
        this.activity = context;
        OkHttpCallUtil.get(isUserLoggedIn.hashCode(), isUserLoggedIn.replace(":s", session.sessionKey).replace(":id", session.user.id), this);
    }

    /**
     * The reply stores the first data element in refreshToken.
     */
    public void getRefreshToken(String user_id) {
        OkHttpCallUtil.get(refreshTokenEndpoint.hashCode(), refreshTokenEndpoint.replace(":id", user_id), this);
    }

    /**
     * Logs in again with the stored refresh token. The body is params=["<token>"], and the URL
     * session key comes from SessionStore's session for this context. The reply branch replaces
     * the session key.
     */
    public void refresh(Context context){
        this.activity = context;
        OkHttpCallUtil.post(refreshLogin.hashCode(),refreshLogin
                        .replace(":sessionId", SessionStore.getInstance().getSession(context)
                        .sessionKey), "params=[\"" + SessionStore.getInstance().getSession(context).refreshToken + "\"]",
                        this);
    }

    /**
     * Copies only the id and the full name; every other field keeps its default.
     */
    public static CUser createCUserFromSessionUser(User user){
        CUser cUser = new CUser();
        cUser.id = user.id;
        cUser.fullName = user.getFullName();
        return cUser;
    }

    /**
     * Needs both the inherited session and id to be set. The body is params=["<pid>"].
     */
    public void addProduct(String pid) {
        OkHttpCallUtil.post(addProduct.hashCode(),addProduct.replace(":s", session.sessionKey)
                .replace(":id", id), "params=[\"" + pid + "\"]",this);
    }

    /**
     * The reply fills session_id, refreshToken and registrationCompleted. A rejected login sets
     * hasError and the server's message instead.
     */
    public void loginUser(String email, String password) {
        reset();
        // Serialized through Gson so quotes in the credentials are escaped
        JsonArray param = new JsonArray();
        param.add(email);
        param.add(password);
        OkHttpCallUtil.post(login.hashCode(), login, "params=" + new Gson().toJson(param), this);
    }

    /**
     * Uses the session user's id, not this object's id field.
     */
    public void fetchAccountNumber() {
        OkHttpCallUtil.get(getAccountNumberEndpoint.hashCode(), getAccountNumberEndpoint
                .replace(":s", session.sessionKey)
                .replace(":id", session.user.id), this);
    }

    public void fetchChildAccounts() {
        OkHttpCallUtil.get(getStudentAccounts.hashCode(), getStudentAccounts
                .replace(":s", session.sessionKey)
                .replace(":id", session.user.id), this);
    }

    /**
     * Lists the accounts of any given user id; the results are appended to this object's
     * childAccounts.
     */
    public void fetchChildAccounts(String id) {
        OkHttpCallUtil.get(getStudentAccounts.hashCode(), getStudentAccounts
                .replace(":id", id), this);
    }

    public void fetchParentAccounts() {
        OkHttpCallUtil.get(getParentAccounts.hashCode(), getParentAccounts
                .replace(":s", session.sessionKey)
                .replace(":id", session.user.id), this);
    }

    /**
     * Same as the child variant, but the results go to parentAccounts.
     */
    public void fetchParentAccounts(String id) {
        OkHttpCallUtil.get(getParentAccounts.hashCode(), getParentAccounts
                .replace(":id", id), this);
    }


    /**
     * Unlike the account-number fetch, this uses this object's id field.
     */
    public void fetchMainSubscription() {
        OkHttpCallUtil.get(mainSubscriptionEndpoint.hashCode(), mainSubscriptionEndpoint
                .replace(":s", session.sessionKey)
                .replace(":id", id), this);
    }

    /**
     * The body is params=[{email, first_name, last_name}, "CHILD"]: the person object encoded by
     * Gson, then the relation type. The parent id goes in the URL.
     */
    public void addChild(String parent_user_id, String email, String first_name, String surname) {
        reset();
        JsonObject param = new JsonObject();
        param.addProperty("email", email);
        param.addProperty("first_name", first_name);
        param.addProperty("last_name", surname);
        String params = new Gson().toJson(param);

        OkHttpCallUtil.post(addRelation.hashCode(), addRelation
                .replace(":id", parent_user_id)
                .replace(":s", session.sessionKey), "params=[" + params + ", \""
                + user_type_child + "\"]", this);
    }

    /**
     * First registration step. Removing &s=:s sends it with no session parameter, and its reply is
     * expected to supply registration_session_id. The request code is still the unfilled
     * template's hashCode, so the shared handleStep branch handles the reply.
     */
    public void handleStepSelectType(String type) {
        reset();
        JsonObject param = new JsonObject();
        param.addProperty("step", Registration_Step_Select_type);
        param.addProperty("user_type", type);
        String params = new Gson().toJson(param);

        OkHttpCallUtil.post(handleStep.hashCode(), handleStep.replace("&s=:s", ""),
                "params=[" + params + "]", this);
    }

    /**
     * Second step. It needs registration_session_id from the select-type reply and sends the date
     * of birth as three separate strings.
     */
    public void handleStepPersonal(String first_name, String surname, String email,
                                   String month, String year, String day) {
        reset();
        JsonObject param = new JsonObject();
        param.addProperty("step", Registration_Step_Personal);
        param.addProperty("first_name", first_name);
        param.addProperty("last_name", surname);
        param.addProperty("email", email);
        param.addProperty("dob_month", month);
        param.addProperty("dob_year", year);
        param.addProperty("dob_day", day);
        String params = new Gson().toJson(param);

        OkHttpCallUtil.post(handleStep.hashCode(), handleStep
                .replace(":s", registration_session_id),
                "params=[" + params + "]", this);
    }

    /**
     * Verification step, also keyed by registration_session_id.
     */
    public void handleStepVerification(String code) {
        reset();
        JsonObject param = new JsonObject();
        param.addProperty("step", Registration_Step_Verification);
        param.addProperty("verify_code", code);
        String params = new Gson().toJson(param);

        OkHttpCallUtil.post(handleStep.hashCode(), handleStep
                .replace(":s", registration_session_id),
                "params=[" + params + "]", this);
    }

    /**
     * Uppercases the first two letters with a dot between them, so "anna" gives "A.N". A
     * one-character or empty name is uppercased whole: "a" gives "A" and "" gives "".
     */
    public String getInitials() {
        if (fullName.length() > 1)
            return fullName.substring(0, 1).toUpperCase() + "."
                    + fullName.substring(1, 2).toUpperCase();
        else
            return fullName.toUpperCase();
    }

    /**
     * Handles replies that the HTTP layer reports as failed. The response's toString text goes to
     * both the log and errors.
     */
    @Override
    public void onFailure(int request, Response response, Throwable throwable) {
        String body = response.toString();
        Log.e("CUser Error", body);
        hasError = true;
        responseMessage = "Failed Response";
        errors = body;
        executeCallBackFunction();
    }

    /**
     * Handles requests that got no reply. Since there is no body, errors gets a fixed text.
     */
    @Override
    public void onRequestFailure(int request, Call call, Throwable throwable) {
        Log.e("CUser Error", "Request failure");
        hasError = true;
        responseMessage = "Failed Response";
        errors = "Failed Response";
        executeCallBackFunction();
    }

    /**
     * Each branch compares request with one template's hashCode. The error state is cleared before
     * parsing. Any exception while reading the JSON, such as a missing key or a wrong type, falls
     * to the catch, which still calls back.
     */
    @Override
    public void onSuccess(int request, Call call, Response response) {
        try {
            String body = new ResponseHandler().handle(response, call);
            responseData = body;
            hasError = false;
            errors = null;
            JsonArray data;
            // Every reply is expected to be a JSON object with a success field, compared as the
            // string "true", and a data field.
            JsonObject jsonObject = new JsonParser().parse(body).getAsJsonObject();

            // Child Accounts
            if (request == getStudentAccounts.hashCode()) {
                // data is read as an array before success is checked, so data that is not an array
                // throws into the catch.
                data = jsonObject.get("data").getAsJsonArray();
                if (jsonObject.get("success").getAsString().equals("true")) {
                    if (!data.isJsonNull()) {
                        for (JsonElement item : data) {
                            JsonObject jsonItem = item.getAsJsonObject();
                            CUser cUser = new CUser();
                            // Each item must have id, fullName and email. A missing key throws and
                            // skips the remaining items, but earlier ones stay in the list.
                            cUser.id = jsonItem.get("id").getAsString();
                            cUser.fullName = jsonItem.get("fullName").getAsString();
                            cUser.email = jsonItem.get("email").getAsString();
                            cUser.data = jsonItem;
                            childAccounts.add(cUser);
                        }
                    } else {
                        Log.e("No child accounts", body);
                    }
                } else {
                    errors = "Unable to process request, please try again";
                    Log.e("Failed child accounts", body);
                }
                executeCallBackFunction();
            }

            // Parent Accounts
            if (request == getParentAccounts.hashCode()) {
                data = jsonObject.get("data").getAsJsonArray();
                if (jsonObject.get("success").getAsString().equals("true")) {
                    if (!data.isJsonNull()) {
                        for (JsonElement item : data) {
                            JsonObject jsonItem = item.getAsJsonObject();
                            CUser cUser = new CUser();
                            cUser.id = jsonItem.get("id").getAsString();
                            cUser.fullName = jsonItem.get("fullName").getAsString();
                            cUser.email = jsonItem.get("email").getAsString();
                            cUser.data = jsonItem;
                            parentAccounts.add(cUser);
                        }
                    } else {
                        Log.e("No parent accounts", body);
                    }
                } else {
                    errors = "Unable to process request, please try again";
                    Log.e("Failed parent accounts", body);
                }
                executeCallBackFunction();
            }

            // Account Number
            if (request == getAccountNumberEndpoint.hashCode()) {
                // The first data entry becomes the account number; an empty array throws into the
                // catch.
                data = jsonObject.get("data").getAsJsonArray();
                if (jsonObject.get("success").getAsString().equals("true")) {
                    accountNumber = data.get(0).getAsString();
                } else {
                    // Unlike the list branches, this failure also sets hasError and
                    // responseMessage.
                    hasError = true;
                    responseMessage = "Failed account number";
                    errors = "Unable to process request, please try again";
                    Log.e("Failed account number", body);
                }
                executeCallBackFunction();
            }

            // Login
            if (request == login.hashCode()) {
                JsonObject responseObject;
                // The outer success means the call ran; the nested data.success says whether the
                // credentials were accepted.
                responseObject = jsonObject.get("data").getAsJsonObject();
                if (jsonObject.get("success").getAsString().equals("true")) {
                    if (responseObject.get("success").getAsString().equals("true")) {
                        session_id = responseObject.get("session").getAsString();
                        refreshToken = responseObject.get("refresh_token").getAsString();
                        registrationCompleted = responseObject
                                .get("registration_completed")
                                .getAsString().equals("1");
                    } else {
                        errors = responseObject.get("message").getAsString();
                        hasError = true;
                        responseMessage = responseObject.get("message").getAsString();
                    }
                } else {
                    // Only errors is set here, and hasError keeps the false value set at the top.
                    errors = "Unable to process request, please try again";
                    Log.e("Failed login", body);
                }
                executeCallBackFunction();
            }

            // Register
            if (request == handleStep.hashCode()) {
                data = jsonObject.get("data").getAsJsonArray();
                if (jsonObject.get("success").getAsString().equals("true")) {
                    // A JSON-null registration_session_id keeps the previous value, so later steps
                    // reuse the id from the first step.
                    if(!data.get(0).getAsJsonObject().get("registration_session_id").isJsonNull())
                        registration_session_id = data.get(0).getAsJsonObject()
                            .get("registration_session_id").getAsString();
                } else {
                    errors = "Unable to process request, please try again";
                    Log.e("Failed register", body);
                }
                executeCallBackFunction();
            }

            // Get User
            if (request == getUser.hashCode()) {
                // Reached after the getLoggedInPerson branch. It puts the user_object into the
                // database session's user, copies that user into SessionStore, and writes the
                // SessionStore session back as JSON.
                DatabaseHelper db = new DatabaseHelper(activity);
                data = jsonObject.getAsJsonArray("data");
                // The first item is read before success is checked, so an empty array throws into
                // the catch.
                JsonObject object = data.get(0).getAsJsonObject();
                if (jsonObject.get("success").getAsString().equals("true")) {
                    Session session = db.getSession();
                    session.user.user_object = object;
                    SessionStore.getInstance().getSession(activity).user = session.user;
                    db.updateSession(new Gson().toJson(SessionStore.getInstance().getSession(activity)));
                    db.viewAll();
                    isUserLoggednIn = true;
                    executeCallBackFunction();
                } else {
                    errors = "Unable to process request, please try again";
                    executeCallBackFunction();
                }
            }

            // Get Logged in User
            if(request == getLoggedInPerson.hashCode()){
                // Stores the decoded user and writes the session to the database, then requests
                // getUser with the id read back from it. The caller is called back from the
                // getUser branch, or here when the user cannot be decoded.
                try{
                    JsonElement dataElement = jsonObject.get("data");
                    DatabaseHelper db = new DatabaseHelper(activity);
                    // JSONDecoder with UserDescriptor maps the first data object to a User. An
                    // InvalidArgumentException from it is caught below, and other errors go to the
                    // outer catch.
                    User sessionUser = JSONDecoder.getObject(new UserDescriptor(), dataElement.getAsJsonArray()
                            .get(0).getAsJsonObject());
                    SessionStore.getInstance().getSession(activity).user = sessionUser;
                    // Saves the whole SessionStore session as Gson JSON, including the key and
                    // refresh token set by createSessionUser.
                    db.createSession(new Gson().toJson(SessionStore.getInstance().getSession(activity)));
                    // The id is read back from the saved row, not from sessionUser.
                    OkHttpCallUtil.get(getUser.hashCode(), getUser.replace(":id",
                            db.getSession().user.id),this);
                }catch (InvalidArgumentException invalidArgumentException){
                    errors = "Unable to process request, please try again";
                    executeCallBackFunction();
                }
            }

            // Get Refresh Token
            if (request == refreshTokenEndpoint.hashCode()) {
                data = jsonObject.get("data").getAsJsonArray();
                if (jsonObject.get("success").getAsString().equals("true")) {
                    if (!data.isJsonNull()) {
                        refreshToken = data.get(0).getAsString();
                    } else {
                        Log.e("No refresh token", body);
                    }
                } else {
                    // No error is set on failure, so the caller sees no error and an unchanged
                    // refreshToken.
                    Log.e("No refresh token", body);
                }
                executeCallBackFunction();
            }

            // Check User Logged in
            if (request == isUserLoggedIn.hashCode()) {
                data = jsonObject.get("data").getAsJsonArray();
                if (jsonObject.get("success").getAsString().equals("true")) {
                    // The server's answer is the string "true" in the first data element.
                    if (data.get(0).getAsString().equals("true")) {
                        isUserLoggednIn = true;
                        executeCallBackFunction();
                    } else {
                        // No callback here: refresh sends refreshLogin, and that branch calls
                        // back.
                        refresh(activity);
                        Log.e("Failed Login", body);
                    }
                } else {
                    refresh(activity);
                    Log.e("Failed Login", body);
                }
            }

            // Add Child Relation
            if (request == addRelation.hashCode()) {
                data = jsonObject.get("data").getAsJsonArray();
                if (jsonObject.get("success").getAsString().equals("true")) {
                    // A JSON-null first element means the relation was not created, even though
                    // the call reported success.
                    if (data.get(0).isJsonNull()) {
                        errors = "Failed To Add Child";
                    }
                } else {
                    errors = "Failed To Add Child";
                    Log.e("Failed Add Child", body);
                }
                executeCallBackFunction();
            }

            // Login By Refresh Token
            if (request == refreshLogin.hashCode()) {
               JsonElement dataElement = jsonObject.getAsJsonObject().get("data");
                if (jsonObject.get("success").getAsString().equals("true")) {
                    // Data that is an array with false as its first element means the refresh
                    // token was refused. Any other data shape is decoded by RefreshDescriptor into
                    // the new session key.
                    if (jsonObject.get("data").isJsonArray()  && !dataElement.getAsJsonArray().get(0).getAsBoolean()) {
                        errors = "User session expired, please log in";
                    } else {
                        String sessionKey = JSONDecoder.getObject(new RefreshDescriptor(), dataElement);
                        // The new key replaces the old one in SessionStore and in the database
                        // row; the refresh token stays as it was.
                        SessionStore.getInstance().getSession(activity).sessionKey = sessionKey;
                        new DatabaseHelper(activity)
                                .updateSession(new Gson().toJson(SessionStore.getInstance().getSession(activity)));
                        isUserLoggednIn = true;
                    }
                } else {
                    errors = "User session expired, please log in";
                }
                executeCallBackFunction();
            }

            // Get Main Subscription
            if (request == mainSubscriptionEndpoint.hashCode()) {
                if (jsonObject.get("success").getAsString().equals("true")) {
                    data = jsonObject.get("data").getAsJsonArray();
                    // A null first item means there is no subscription. The branch calls back
                    // early and leaves mainSubscription unchanged.
                    if (!data.isJsonNull() && data.get(0).isJsonNull()) {
                        executeCallBackFunction();
                        return;
                    }
                    // Built with the inherited session. The name is set through setName, and
                    // end_date is stored as text.
                    mainSubscription = new CSubscriptionType(session);
                    JsonObject sub = data.get(0).getAsJsonObject();
                    mainSubscription.setName(sub.get("name").getAsString());
                    mainSubscription.end_date = sub.get("end_date").getAsString();
                } else {
                    errors = "An error occurred, failed to load subscription";
                    Log.e("Failed subscription", body);
                }
                executeCallBackFunction();
            }

            // Add Product To User
            if (request == addProduct.hashCode()) {
                if (jsonObject.get("success").getAsString().equals("true")) {
                    // Here data is an object with a boolean success and a message, unlike the
                    // array replies above.
                    JsonObject o = jsonObject.get("data").getAsJsonObject();
                    if(!o.get("success").getAsBoolean()) {
                        errors = o.get("message").getAsString();
                    }
                } else {
                    errors = "Failed to process request";
                }
                executeCallBackFunction();
            }

        } catch (Throwable e) {
            // Any parse failure in any branch ends here with a generic message; hasError is not
            // changed on this path.
            errors = "Unable to process request, please try again";
            Log.e("CUser", e.getMessage());
            executeCallBackFunction();
        }

    }
}
