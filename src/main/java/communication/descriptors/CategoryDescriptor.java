package communication.descriptors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import communication.InvalidArgumentException;
import communication.UnsupportedFunctionException;
import communication.models.Category;

/**
 * Decodes category JSON into Category objects. It is decode-only: getJsonElement always throws
 * UnsupportedFunctionException.
 */
public class CategoryDescriptor extends JSONObjectDescriptor<Category> {

    /**
     *  Unsupported
     */
    @Override
    public JsonElement getJsonElement(Category category) {
        throw new UnsupportedFunctionException("Account JSON encoding not implemented");
    }

    /**
     * Parse a JSON Object into a Category
     * @param json JSON Object to parse
     * @return Category Object corresponding to the JSON Object
     * @throws InvalidArgumentException if the provided JsonElement isn't the correct JSON format
     */
    @Override
    public Category getObjectFromJson(JsonElement json) {
        try{
            JsonObject object = (JsonObject) json;
            String id = object.get("id").getAsString();
            String label = object.get("name").getAsString();
            // The keys id, name and label must all be present and not JSON null. A missing key
            // makes get return null, and a JSON null fails in getAsString.
            String icon_url = object.get("label").getAsString();
            return new Category(id,label,icon_url);
        }
        catch (ClassCastException | NullPointerException | IllegalStateException | UnsupportedOperationException e){
            // Every listed Gson failure is rethrown as InvalidArgumentException, so callers handle
            // one exception type for any malformed category.
            throw new InvalidArgumentException("JSON is not a valid Category",e);
        }
    }
}
