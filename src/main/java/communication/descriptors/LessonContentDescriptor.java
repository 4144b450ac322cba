/*
 * Turns one lesson-content JSON object into a LessonContent; encoding in the other direction
 * always throws. id, name, lessons_ID and type are required and must be non-null. data, public_id
 * and sourceurl may be JSON null, and then become empty strings. Every failure from the Gson
 * accessors is rethrown as InvalidArgumentException, so callers see one error type.
 */
package communication.descriptors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import communication.InvalidArgumentException;
import communication.UnsupportedFunctionException;
import communication.models.LessonContent;

public class LessonContentDescriptor extends JSONObjectDescriptor<LessonContent> {

    /**
     *  Unsupported
     */
    @Override
    public JsonElement getJsonElement(LessonContent content) {
        throw new UnsupportedFunctionException("Account JSON encoding not implemented");
    }

    /**
     * Parse a JSON Object into an LessonContent
     * @param json JSON Object to parse
     * @return LessonContent Object corresponding to the JSON Object
     * @throws communication.InvalidArgumentException if the provided JsonElement isn't the correct JSON format
     */
    @Override
    public LessonContent getObjectFromJson(JsonElement json) {
        try{
            JsonObject object = (JsonObject) json;
            String id = object.get("id").getAsString();
            String name = object.get("name").getAsString();
            // The key must still be present even when its value is null: a missing key makes get
            // return null, so isJsonNull throws NullPointerException, which the catch below
            // converts.
            String data = object.get("data").isJsonNull() ? "" : object.get("data").getAsString();
            String lessonId = object.get("lessons_ID").getAsString();
            String publicId = object.get("public_id").isJsonNull() ? "":object.get("public_id").getAsString();
            String type = object.get("type").getAsString();
            String sourceUrl = object.get("sourceurl").isJsonNull() ? "" : object.get("sourceurl").getAsString();
            return new LessonContent(id,name,data,lessonId,publicId,type,sourceUrl);
        }
        catch (ClassCastException | NullPointerException | IllegalStateException | UnsupportedOperationException e){
            throw new InvalidArgumentException("JSON is not a valid LessonContent",e);
        }
    }
}
