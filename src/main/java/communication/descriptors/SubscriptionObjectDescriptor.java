package communication.descriptors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import communication.InvalidArgumentException;
import communication.UnsupportedFunctionException;
import communication.models.Product;
import communication.models.Subscription;
import communication.models.SubscriptionObject;

/**
 * Decodes a pair made of one subscription and its product. It is decode-only: encoding always
 * throws.
 */
public class SubscriptionObjectDescriptor extends JSONObjectDescriptor<SubscriptionObject> {

    /**
     *  Unsupported
     */
    @Override
    public JsonElement getJsonElement(SubscriptionObject subscriptionObject) {
        throw new UnsupportedFunctionException("SubscriptionObject JSON encoding not implemented");
    }

    /**
     * Parse a JSON Object into an SubscriptionObject
     * @param json JSON Object to parse
     * @return SubscriptionObject corresponding to the JSON Object
     * @throws communication.InvalidArgumentException if the provided JsonElement isn't the correct JSON format
     */
    @Override
    public SubscriptionObject getObjectFromJson(JsonElement json) {
        try{
            JsonObject object = (JsonObject) json;
            // Both parts are decoded directly from the JsonObject without turning it back into
            // text. If either part fails, the whole pair is invalid.
            Subscription subscription = JSONDecoder.getObject(new SubscriptionDescriptor(),object.get("subscription").getAsJsonObject());
            Product product = JSONDecoder.getObject(new ProductDescriptor(),object.get("product").getAsJsonObject());
            // The constructor takes the product first and the subscription second, the reverse of
            // the decoding order.
            return new SubscriptionObject(product,subscription);
        }
        catch (ClassCastException | NullPointerException | IllegalStateException | UnsupportedOperationException e){
            throw new InvalidArgumentException("JSON is not a valid SubscriptionObject",e);
        }
    }
}
