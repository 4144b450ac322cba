package communication.descriptors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import communication.InvalidArgumentException;
import communication.UnsupportedFunctionException;
import communication.models.Subscription;

/**
 * Decodes a single subscription record. It is decode-only: encoding always throws.
 */
public class SubscriptionDescriptor extends JSONObjectDescriptor<Subscription> {

    /**
     *  Unsupported
     */
    @Override
    public JsonElement getJsonElement(Subscription subscription) {
        throw new UnsupportedFunctionException("Subscription JSON encoding not implemented");
    }

    /**
     * Parse a JSON Object into an Subscription
     * @param json JSON Object to parse
     * @return Subscription Object corresponding to the JSON Object
     * @throws communication.InvalidArgumentException if the provided JsonElement isn't the correct JSON format
     */
    @Override
    public Subscription getObjectFromJson(JsonElement json) {
        try{
            JsonObject object = (JsonObject) json;
            String id = object.get("id").getAsString();
            // lmsId is taken from the "name" key and passed as Subscription's second argument.
            String lmsId = object.get("name").getAsString();
            String productType = object.get("product_type").getAsString();
            String productId = object.get("product_id").getAsString();
            String subscriptionType = object.get("subscription_type").getAsString();
            // All five keys are required and must not be JSON null. A missing or null key throws
            // InvalidArgumentException.
            return new Subscription(id, lmsId,productType,productId, subscriptionType);
        }
        catch (ClassCastException | NullPointerException | IllegalStateException | UnsupportedOperationException e){
            throw new InvalidArgumentException("JSON is not a valid Subscription",e);
        }
    }
}
