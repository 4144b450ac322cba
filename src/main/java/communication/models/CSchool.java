/*
 * Loads the full school list from the server with one HTTP GET and turns each JSON entry into a
 * child CSchool that carries id, name and country_id. fetchSchools starts the request.
 * OkHttpCallUtil later calls one of the three handlers, and each handler sets errors and then runs
 * the inherited executeCallBackFunction, so the caller learns the outcome through that callback.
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

public class CSchool extends CModel implements OkHttpCallUtil.HttpCallback {
    public String name, id, country_id;
    public JsonObject data;
    /**
     * Only the instance that ran fetchSchools fills this list; each child is a bare CSchool with
     * its own empty list.
     */
    public ArrayList<CSchool> schools;
    /**
     * Holds the raw response body even when parsing fails later on.
     */
    public String responseData;


    public CSchool() {

        schools = new ArrayList<>();

    }


    public void fetchSchools() {
        String endpoint = "json?m=School&f=findAll";
        // The request id is the hash of this endpoint string, and onSuccess recomputes the same
        // hash from an identical literal to recognise the reply, so both strings must change
        // together.
        OkHttpCallUtil.get(endpoint.hashCode(), endpoint, this);
    }


    @Override
    public void onFailure(int requestId, Response response, Throwable throwable) {
        Log.e("CUser Error", response.toString());

        //todo use string resources
        errors = "Unable to process request, please try again";

        // Even on an HTTP-level failure the callback still runs, so the caller hears back once for
        // this request.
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

            // Cleared before the body is inspected, so a reply whose success is "true" leaves
            // errors null.
            errors = null;


            if (requestId == ("json?m=School&f=findAll").hashCode()) {

                // This is read before the success flag is checked, so a missing or non-array data
                // throws here and the catch block reports the error.
                JsonArray schoolsArray = resultObject.get("data").getAsJsonArray();

                if (resultObject.get("success").getAsString().equals("true")) {
                    if (!schoolsArray.isJsonNull()) {
                        for (int i = 0; i < schoolsArray.size(); i++) {

                            CSchool school = new CSchool();
                            school.id = schoolsArray.get(i).getAsJsonObject().get("id").getAsString();
                            school.name = schoolsArray.get(i).getAsJsonObject().get("name").getAsString();
                            school.country_id = schoolsArray.get(i).getAsJsonObject().get("country_id").getAsString();
                            // Entries are appended to the list made in the constructor, so a
                            // second successful fetch of 3 schools leaves 6 entries.
                            schools.add(school);
                        }
                    }
                } else {

                    //todo use string resources
                    errors = "Unable to process request, please try again";
                    Log.e("Failed countries", result);
                }

                // Runs once for a recognised reply, whether or not success was "true".
                executeCallBackFunction();
            }

        } catch (Throwable e) {
            // A body that is not a JSON object, or any missing field, ends up here and still
            // triggers the callback.
            errors = "Unable to process request, please try again";
            Log.e("CCart", e.getMessage());

            executeCallBackFunction();
        }
    }



}
