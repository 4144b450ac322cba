/*
 * Loads the country list from the server as CCountry objects, each holding an id and a name.
 * fetchCountries sends a GET with no session key, keyed by its URL's hash. onSuccess parses the
 * JSON reply, appends one new CCountry per data entry to countries, and fires the CModel callback.
 * Failures, unparseable replies and missing fields set errors to a generic message before the
 * callback fires.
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

public class CCountry extends CModel implements OkHttpCallUtil.HttpCallback{
    /**
     * Never cleared here, so each successful fetch appends to the entries already held.
     */
    public ArrayList<CCountry> countries = new ArrayList<>();

    public JsonObject data;
    public String responseData;

    /**
     * Filled only on the entries inside countries, not on the object that fetched them.
     */
    public String id,name;

    public void fetchCountries() {

        String url = "json?m=Country&f=findAll";
        // No placeholder is replaced, so this hash equals the literal matched in onSuccess.
        int requestCode = url.hashCode();

        OkHttpCallUtil.get(requestCode, url, this);
    }

    @Override
    public void onFailure(int requestCode, Response response, Throwable throwable) {
        Log.e("CUser Error", response.toString());
        errors = "Unable to process request, please try again";
        executeCallBackFunction();
    }

    @Override
    public void onRequestFailure(int requestCode, Call call, Throwable error) {
        Log.e("CUser Error", "Request failure");
        errors = "Unable to process request, please try again";
        executeCallBackFunction();
    }

    @Override
    public void onSuccess(int requestCode, final Call call, Response response) {
        try {

            responseData = new ResponseHandler().handle(response, call);


            JsonParser parser = new JsonParser();
            // An empty or non-object body throws here and is handled by the outer catch.
            JsonObject obj = parser.parse(responseData).getAsJsonObject();

            errors = null;


            if (requestCode == "json?m=Country&f=findAll".hashCode()) {
                JsonArray data = obj.get("data").getAsJsonArray();
                // success is compared as a string, so JSON true and "true" both pass.
                boolean success = obj.get("success").getAsString().equals("true");
                if (success) {

                    if (!data.isJsonNull()) {

                        for (int i = 0; i < data.size(); i++) {
                            CCountry country = new CCountry();

                            country.id = data.get(i).getAsJsonObject().get("id").getAsString();
                            country.name = data.get(i).getAsJsonObject().get("name").getAsString();

                            countries.add(country);
                        }
                    }
                } else {
                    errors = "Unable to process request, please try again";
                    Log.e("Failed countries", responseData);
                }


                executeCallBackFunction();
            }


        } catch (Throwable err) {
            errors = "Unable to process request, please try again";
            Log.e("CCountry", err.getMessage());
            executeCallBackFunction();
        }
    }
}
