package communication.descriptors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import communication.InvalidArgumentException;
import communication.UnsupportedFunctionException;
import communication.models.Lesson;
import communication.models.LessonContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a lesson together with its nested contents. It is decode-only: encoding always throws.
 */
public class LessonDescriptor extends JSONObjectDescriptor<Lesson> {

    /**
     *  Unsupported
     */
    @Override
    public JsonElement getJsonElement(Lesson lesson) {
        throw new UnsupportedFunctionException("Account JSON encoding not implemented");
    }

    /**
     * Parse a JSON Object into an Lesson
     * @param json JSON Object to parse
     * @return Lesson Object corresponding to the JSON Object
     * @throws communication.InvalidArgumentException if the provided JsonElement isn't the correct JSON format
     */
    @Override
    public Lesson getObjectFromJson(JsonElement json) {
        try{
            JsonObject object = (JsonObject) json;
            String id = object.get("id").getAsString();
            String name = object.get("name").getAsString();
            String description = object.get("description").isJsonNull() ? "" : object.get("description").getAsString();
            // The contents array is turned back into text and parsed again by JSONDecoder. An
            // empty array gives a lesson with no contents, while a missing or null contents key
            // fails the whole lesson.
            List<LessonContent> contents = JSONDecoder.getObjectList(new LessonContentDescriptor(),object.get("contents").getAsJsonArray().toString());
            Lesson lesson = new Lesson(id,name,description);
            // This cast holds because JSONDecoder.getObjectList builds an ArrayList.
            lesson.lessonContents = (ArrayList<LessonContent>)contents;
            return lesson;
        }
        catch (ClassCastException | NullPointerException | IllegalStateException | UnsupportedOperationException e){
            throw new InvalidArgumentException("JSON is not a valid Lesson",e);
        }
    }
}
