/*
 * Holds plan details (id, name, description, price, currency) and implements the HTTP callback.
 * The two failure handlers log and run the caller's callback without setting errors, so showError
 * lets the callback through.
 */
package communication.models;

import android.util.Log;

import com.google.gson.JsonObject;

import communication.OkHttpCallUtil;

import okhttp3.Call;
import okhttp3.Response;

public class CPlan extends CModel implements OkHttpCallUtil.HttpCallback {


    public CPlan() {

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


    }



    // user data section


    public String id;
    public String name;
    public String description;
    public String price;
    public String currency;

    public JsonObject data;

    public String responseData;


}
