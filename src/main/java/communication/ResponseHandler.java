/*
 * Reads an OkHttp response body into a string, then uses Gson to pull the data member out of the
 * JSON envelope as an array or object string.
 */
package communication;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class ResponseHandler {

    public String handle(Response response, Call call){
        String responseString = "";
        try {
            // The body can be read only once. On an IOException the call is cancelled and the
            // empty string is returned.
            responseString = response.body().string();
            response.body().close();
        } catch (IOException e) {
            call.cancel();
        }
        return responseString;
    }

    public String unwrapArray(String responseString){
        JsonParser parser = new JsonParser();
        JsonElement data = parser.parse(responseString).getAsJsonObject().get("data");
        // Only an explicit JSON null in data becomes "[]". Otherwise data must be an array.
        if(data.isJsonNull()){
            return "[]";
        }
        return data.getAsJsonArray().toString();
    }

    public String unwrapObject(String responseString){
        JsonParser parser = new JsonParser();
        JsonElement data = parser.parse(responseString).getAsJsonObject().get("data");
        return data.getAsJsonObject().toString();
    }

}
