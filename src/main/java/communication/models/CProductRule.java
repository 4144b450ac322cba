/*
 * Fetches the premium products for one product type and collects them as CProduct objects. The
 * caller sets product_type and calls fetchProducts. onSuccess matches the reply by the hash of the
 * request path, fills products and runs the caller's callback through CModel. Transport failures
 * call back without setting errors, while a server-side failure or an unreadable body sets a
 * generic message first.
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

public class CProductRule extends CModel implements OkHttpCallUtil.HttpCallback {


    public CProductRule() {
        products = new ArrayList<>();
    }

    public void fetchProducts() {

        // The body wraps product_type in a JSON string array, so abc is sent as params=["abc"],
        // and an unset product_type is sent as the text null.
        OkHttpCallUtil.post("json?m=Product&f=getPremiumProducts".hashCode(), "json?m=Product&f=getPremiumProducts", "params=[\"" + product_type + "\"]", this);

    }

    @Override
    public void onFailure(int requestId, Response response, Throwable e) {

        Log.e("CUser Error", response.toString());
        executeCallBackFunction();

    }

    @Override
    public void onRequestFailure(int requestId, Call call, Throwable e) {
        Log.e("CUser Error", "Request failure");
        executeCallBackFunction();
    }

    @Override
    public void onSuccess(int requestId, Call call, Response response) {
        try {

            ResponseHandler responseHandler = new ResponseHandler();
            responseData = responseHandler.handle(response, call);
            JsonParser parser = new JsonParser();
            JsonObject responseObject = parser.parse(responseData).getAsJsonObject();

            // Replies whose id does not match this hash are parsed but get no callback.
            if (requestId == "json?m=Product&f=getPremiumProducts".hashCode()) {

                // A missing or non-array data member throws here and goes to the catch below.
                JsonArray jsonArray = responseObject.get("data").getAsJsonArray();

                if (responseObject.get("success").getAsString().equals("true")) {

                    if (!jsonArray.isJsonNull()) {

                        for (int x = 0; x < jsonArray.size(); x++) {

                            CProduct cProduct = new CProduct();

                            cProduct.id = jsonArray.get(x).getAsJsonObject().get("id").getAsString();
                            cProduct.name = jsonArray.get(x).getAsJsonObject().get("name").getAsString();

                            // products is never emptied here, so repeated fetches append to the
                            // same list.
                            products.add(cProduct);

                        }
                    }
                } else {

                    errors = "Unable to process request, please try again";
                    Log.e("Failed products", responseData);

                }

                // Reached on both the success and server-failure paths of this request.
                executeCallBackFunction();

            }

        } catch (Throwable e) {
            // A non-object body or a reply without a data array ends here, and the caller is
            // still called back.
            errors = "Unable to process request, please try again";
            // String.valueOf turns a null exception message into the text null, so Log.e always
            // gets a string.
            Log.e("CProductRule", String.valueOf(e.getMessage()));
            executeCallBackFunction();
        }
    }


    // user data section


    public JsonObject data;
    public String responseData;
    public ArrayList<CProduct> products;

    // product rule
    public String id;
    public String product_type;
    public int max_num;


}
