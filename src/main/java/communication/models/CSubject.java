/*
 * Loads every subject from the server with one HTTP GET and stores each JSON entry as a child
 * CSubject with id and name in subjects. fetchSubjects starts the request. The matching handler
 * then sets errors, null on success and a message otherwise, and runs the inherited
 * executeCallBackFunction so that the caller can read subjects or errors.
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

public class CSubject extends CModel implements OkHttpCallUtil.HttpCallback {
    public String name, id;
    public JsonObject data;
    /**
     * Only the fetching instance fills this list; the child objects keep theirs empty.
     */
    public ArrayList<CSubject> subjects;
    public String responseData;

    public CSubject() {
        subjects = new ArrayList<>();
    }


    public void fetchSubjects() {
        String endpoint = "json?m=Subject&f=findAll";
        // The request id is this endpoint's hash, and onSuccess checks for the same hash, so the
        // two literals must stay identical.
        OkHttpCallUtil.get(endpoint.hashCode(), endpoint, this);
    }


    @Override
    public void onFailure(int requestId, Response response, Throwable throwable) {
        Log.e("CUser Error", response.toString());

        //todo use string resources
        errors = "Unable to process request, please try again";

        // The callback runs on failure too, with errors already set for the caller to show.
        executeCallBackFunction();
    }

    @Override
    public void onRequestFailure(int requestId, Call call, Throwable e) {
        Log.e("CUser Error", "Request failure");

        //todo use string resources
        errors = "Unable to process request, please try again";

        executeCallBackFunction();
    }

    public void onSuccess(int requestId, Call call, Response response) {
        try {
            ResponseHandler responseHandler = new ResponseHandler();

            String result = responseHandler.handle(response, call);
            responseData = result;

            JsonObject resultObject = new JsonParser().parse(result).getAsJsonObject();

            // Reset first, so a reply whose success is "true" reports no error.
            errors = null;


            // A reply carrying any other request id is skipped, and no callback runs for it.
            if (requestId == ("json?m=Subject&f=findAll").hashCode()) {

                // If data is absent or not an array, this throws before success is checked, and
                // the catch block handles it.
                JsonArray subjectsArray = resultObject.get("data").getAsJsonArray();

                if (resultObject.get("success").getAsString().equals("true")) {
                    if (!subjectsArray.isJsonNull()) {
                        for (int i = 0; i < subjectsArray.size(); i++) {

                            CSubject subject = new CSubject();
                            subject.id = subjectsArray.get(i).getAsJsonObject().get("id").getAsString();
                            subject.name = subjectsArray.get(i).getAsJsonObject().get("name").getAsString();
                            // Appends to the existing list, so repeated fetches add duplicates
                            // rather than replacing earlier entries.
                            subjects.add(subject);
                        }
                    }
                } else {

                    //todo use string resources
                    errors = "Unable to process request, please try again";
                    Log.e("Failed subjects", result);
                }

                // Runs for both the success and the unsuccessful branches of a recognised reply.
                executeCallBackFunction();
            }

        } catch (Throwable e) {
            // Any parse error or missing id or name field is reported here, and the callback still
            // fires.
            errors = "Unable to process request, please try again";
            Log.e("CSubject", e.getMessage());

            executeCallBackFunction();
        }
    }
}
