package communication.descriptors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import communication.InvalidArgumentException;
import communication.UnsupportedFunctionException;

/**
 * Reads only the session id string from a refresh response. It is decode-only: encoding always
 * throws.
 */
public class RefreshDescriptor  extends JSONObjectDescriptor<String> {

    /**
     *  Unsupported
     */
    @Override
    public JsonElement getJsonElement(String session_id) {
        throw new UnsupportedFunctionException("Account JSON encoding not implemented");
    }

    /**
     * Parse a JSON Object into a string representation of a session id
     * @param json JSON Object to parse
     * @return The session id held by the JSON Object
     * @throws communication.InvalidArgumentException if the provided JsonElement isn't the correct JSON format
     */
    @Override
    public String getObjectFromJson(JsonElement json) {
        try{
            JsonObject object = (JsonObject) json;
            // session_id must be present and not JSON null. A numeric value is also accepted,
            // because getAsString converts it to text.
            return object.get("session_id").getAsString();
        }
        catch (ClassCastException | NullPointerException | IllegalStateException | UnsupportedOperationException e){
            throw new InvalidArgumentException("JSON is not a valid Account",e);
        }
    }
}
