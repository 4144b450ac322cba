/*
 * Maps a user JSON object to a User with three levels of strictness. id, first_name and last_name
 * must be present and non-null. middle_name, phone, email and date_created must be present, but
 * JSON null becomes an empty string. user_type, date_of_birth and gender may also be absent, which
 * yields null, so a caller can tell a missing field from an explicit null. Failures are rethrown
 * as InvalidArgumentException.
 */
package communication.descriptors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import communication.InvalidArgumentException;
import communication.UnsupportedFunctionException;
import communication.models.User;

public class UserDescriptor extends JSONObjectDescriptor<User> {

    /**
     *  Unsupported
     */
    @Override
    public JsonElement getJsonElement(User user) {
        throw new UnsupportedFunctionException("Account JSON encoding not implemented");
    }

    /**
     * Parse a JSON Object into an User
     * @param json JSON Object to parse
     * @return  User Object corresponding to the JSON Object
     * @throws communication.InvalidArgumentException if the provided JsonElement isn't the correct JSON format
     */
    @Override
    public User getObjectFromJson(JsonElement json) {
        try{
            JsonObject object = (JsonObject) json;
            String id = object.get("id").getAsString();
            String firstName = object.get("first_name").getAsString();
            String lastName = object.get("last_name").getAsString();
            String middleName = object.get("middle_name").isJsonNull() ? "":object.get("middle_name").getAsString();
            String phone = object.get("phone").isJsonNull() ? "" : object.get("phone").getAsString();
            String email = object.get("email").isJsonNull() ? "" : object.get("email").getAsString();
            String dateCreated = object.get("date_created").isJsonNull() ? "" : object.get("date_created").getAsString();
            // Example: no user_type key gives null, "user_type": null gives "", and "user_type":
            // "admin" gives "admin".
            String userType = object.has("user_type") ? object.get("user_type").isJsonNull() ? "" : object.get("user_type").getAsString() : null;
            String dob = object.has("date_of_birth") ? object.get("date_of_birth").isJsonNull() ? "" : object.get("date_of_birth").getAsString() : null;
            String gender = object.has("gender") ? object.get("gender").isJsonNull() ? "" : object.get("gender").getAsString() : null;
            // user_object is kept as a raw JsonObject. An absent or null value gives null, and a
            // non-object value makes getAsJsonObject throw ClassCastException, which is caught
            // below.
            JsonObject userObject = object.has("user_object") ? object.get("user_object").isJsonNull() ?
                    null :object.getAsJsonObject("user_object") : null;
            // dob and gender come before dateCreated in this argument list, and userType comes
            // last.
            return new User(id,firstName,lastName,middleName,phone,email,dob,gender,dateCreated,userObject,userType);
        }
        catch (ClassCastException | NullPointerException | IllegalStateException | UnsupportedOperationException e){
            throw new InvalidArgumentException("JSON is not a valid User",e);
        }
    }
}
