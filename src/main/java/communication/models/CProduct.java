/*
 * Holds a product's id and name, which CProductRule fills in from a product list reply, and
 * implements the HTTP callback. Its failure handlers log and run the caller's callback with errors
 * unset.
 */
package communication.models;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import communication.OkHttpCallUtil;
import communication.ResponseHandler;

import okhttp3.Call;
import okhttp3.Response;

public class CProduct extends CModel implements OkHttpCallUtil.HttpCallback {


    public CProduct() {

    }


    @Override
    public void onFailure(int i, Response response, Throwable e) {

        Log.e("CUser Error", response.toString());
        executeCallBackFunction();

    }

    @Override
    public void onRequestFailure(int i, Call call, Throwable e) {
        Log.e("CUser Error", "Request failure");
        executeCallBackFunction();
    }

    @Override
    public void onSuccess(int i, Call call, Response response) {

        ResponseHandler responseHandler = new ResponseHandler();
        // The handled reply body is kept in responseData.
        responseData = responseHandler.handle(response, call);
        JsonParser parser = new JsonParser();
        // Throws if the body is not a JSON object; the parsed value itself is not kept.
        parser.parse(responseData).getAsJsonObject();

    }


    // user data section


    public String id;
    public String name;
    public JsonObject data;

    public String responseData;


}
