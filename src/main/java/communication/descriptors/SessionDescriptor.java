package communication.descriptors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import communication.InvalidArgumentException;
import communication.UnsupportedFunctionException;
import communication.models.Session;
import communication.models.User;

/**
 * Decodes a session with its embedded user. It is decode-only: encoding always throws.
 */
public class SessionDescriptor extends JSONObjectDescriptor<Session> {

    /**
     *  Unsupported
     */
    @Override
    public JsonElement getJsonElement(Session session) {
        throw new UnsupportedFunctionException("Account JSON encoding not implemented");
    }

    /**
     * Parse a JSON Object into a Session
     * @param json JSON Object to parse
     * @return  Session Object corresponding to the JSON Object
     * @throws communication.InvalidArgumentException if the provided JsonElement isn't the correct JSON format
     */
    @Override
    public Session getObjectFromJson(JsonElement json) {
        try{
            JsonObject object = (JsonObject) json;
            String sessionKey = object.get("sessionKey").getAsString();
            // Gson leaves out a null refreshToken when the session is stored, so it is optional.
            String refreshToken = object.has("refreshToken") ? object.get("refreshToken").getAsString() : null;
            // The user object is turned back into text and parsed again. A user that fails
            // UserDescriptor makes the whole session invalid.
            User user = JSONDecoder.getObject(new UserDescriptor(),object.get("user").getAsJsonObject().toString());
            // Fields are assigned only after every lookup has succeeded, so a failure never yields
            // a partly filled Session.
            Session session = new Session();
            session.sessionKey = sessionKey;
            session.refreshToken = refreshToken;
            session.user = user;
            return session;
        }
        catch (ClassCastException | NullPointerException | IllegalStateException | UnsupportedOperationException e){
            throw new InvalidArgumentException("JSON is not a valid Account",e);
        }
    }
}
