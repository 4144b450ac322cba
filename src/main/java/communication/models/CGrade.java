/*
 * Fetches the grade levels from the server and turns each entry into a CGrade with an id and a
 * name. fetchGrades sends a GET, and onSuccess matches the reply by the hash of its path. It then
 * fills grades, sets or clears errors and runs the caller's callback through CModel. Failures set
 * a generic message and call back too.
 */
package communication.models;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import communication.OkHttpCallUtil;
import communication.ResponseHandler;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

public class CGrade extends CModel implements OkHttpCallUtil.HttpCallback {


    public CGrade() {
        grades = new ArrayList<>();
    }

    public void fetchGrades() {

        // The hash of the path doubles as the request id, and onSuccess compares against the same
        // expression to know which reply it holds.
        OkHttpCallUtil.get("json?m=GradeLevel&f=findAll".hashCode(), "json?m=GradeLevel&f=findAll", this);

    }

    public String responseData;

    @Override
    public void onFailure(int requestId, Response response, Throwable e) {
        Log.e("CUser Error", response.toString());
        errors = "Unable to process request, please try again";
        executeCallBackFunction();

    }

    @Override
    public void onRequestFailure(int requestId, Call call, Throwable e) {
        Log.e("CUser Error", "Request failure");
        errors = "Unable to process request, please try again";
        executeCallBackFunction();

    }

    @Override
    public void onSuccess(int requestId, Call call, Response response) {
        try {

            ResponseHandler responseHandler = new ResponseHandler();
            responseData = responseHandler.handle(response, call);
            JsonParser parser = new JsonParser();
            JsonObject responseObject = parser.parse(responseData).getAsJsonObject();

            // Cleared first so a message from an earlier failure does not reach showError and
            // replace the callback.
            errors = null;

            if (requestId == "json?m=GradeLevel&f=findAll".hashCode()) {

                // A missing or non-array data member throws here and lands in the catch, which
                // reports a generic error.
                JsonArray jsonArray = responseObject.get("data").getAsJsonArray();

                if (responseObject.get("success").getAsString().equals("true")) {

                    if (!jsonArray.isJsonNull()) {

                        for (int x = 0; x < jsonArray.size(); x++) {

                            CGrade cGrade = new CGrade();

                            cGrade.id = jsonArray.get(x).getAsJsonObject().get("id").getAsString();
                            cGrade.name = jsonArray.get(x).getAsJsonObject().get("name").getAsString();

                            // grades is never emptied in this class, so a second fetchGrades
                            // appends the whole list again.
                            grades.add(cGrade);

                        }
                    }
                } else {

                    errors = "Failed to retrieve grades, please try again";
                    Log.e("Failed grades", responseData);

                }

                // Runs on success and on a server-reported failure; with errors set, showError may
                // display the message instead of calling back.
                executeCallBackFunction();

            }


        } catch (Throwable e) {


            errors = "Unable to process request, please try again";
            Log.e("CGrade", e.getMessage());
            executeCallBackFunction();


        }


    }


    // user data section
    public String id;
    public String name;

    public JsonObject data;
    public ArrayList<CGrade> grades;


}
