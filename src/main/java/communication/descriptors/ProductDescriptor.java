/*
 * Decodes a product JSON object into a Product by reading eleven members as strings; encoding is
 * not supported. The eight members from id to short_description are required and must hold
 * non-null scalars. lms_id, lms_trial_id and sub_type may be JSON null, which here becomes Java
 * null rather than an empty string. A missing key, a wrong shape or a JSON null in a required
 * member ends as InvalidArgumentException.
 */
package communication.descriptors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import communication.InvalidArgumentException;
import communication.UnsupportedFunctionException;
import communication.models.Product;

public class ProductDescriptor extends JSONObjectDescriptor<Product> {

    /**
     *  Unsupported
     */
    @Override
    public JsonElement getJsonElement(Product product) {
        throw new UnsupportedFunctionException("Account JSON encoding not implemented");
    }

    /**
     * Parse a JSON Object into an Product
     * @param json JSON Object to parse
     * @return Product Object corresponding to the JSON Object
     * @throws communication.InvalidArgumentException if the provided JsonElement isn't the correct JSON format
     */
    @Override
    public Product getObjectFromJson(JsonElement json) {
        try{
            JsonObject object = (JsonObject) json;
            // getAsString also accepts numbers and booleans, so an id of 42 in the JSON becomes
            // "42".
            String id = object.get("id").getAsString();
            // The local label takes the JSON name member and the local name takes the label
            // member, and they reach the constructor in that order.
            String label = object.get("name").getAsString();
            String name = object.get("label").getAsString();
            String level = object.get("level").getAsString();
            String type = object.get("type").getAsString();
            String icon_url = object.get("icon_url").getAsString();
            String description = object.get("description").getAsString();
            String shortDescription = object.get("short_description").getAsString();

            String lmsId = object.get("lms_id").isJsonNull() ? null :  object.get("lms_id").getAsString();
            String lmsTrialId = object.get("lms_trial_id").isJsonNull() ? null :  object.get("lms_trial_id").getAsString();
            String subType = object.get("sub_type").isJsonNull() ? null:object.get("sub_type").getAsString();
            return new Product(id, label, name, level,type,icon_url,description,shortDescription,lmsId,lmsTrialId,subType);
        }
        catch (ClassCastException | NullPointerException | IllegalStateException | UnsupportedOperationException e){
            throw new InvalidArgumentException("JSON is not a valid Product",e);
        }
    }
}
