/*
 * Builds a Subscriptions from an object whose data member maps each group key to an array of
 * subscription entries. Each array is decoded element by element through
 * SubscriptionObjectDescriptor, which in turn decodes a nested subscription and product. A missing
 * or non-object data member, or a group value that is not an array, raises
 * InvalidArgumentException.
 */
package communication.descriptors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import communication.InvalidArgumentException;
import communication.UnsupportedFunctionException;
import communication.models.SubscriptionObject;
import communication.models.Subscriptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriptionsDescriptor  extends JSONObjectDescriptor<Subscriptions> {

    /**
     *  Unsupported
     */
    @Override
    public JsonElement getJsonElement(Subscriptions subscription) {
        throw new UnsupportedFunctionException("Account JSON encoding not implemented");
    }

    /**
     * Parse a JSON Object into an Subscriptions
     * @param json JSON Object to parse
     * @return Subscriptions Object corresponding to the JSON Object
     * @throws communication.InvalidArgumentException if the provided JsonElement isn't the correct JSON format
     */
    @Override
    public Subscriptions getObjectFromJson(JsonElement json) {
        try{
            JsonObject object = (JsonObject) json;
            Map<String,ArrayList<SubscriptionObject>> dataObject = new HashMap<>();
            // For example, data {"a":[x,y],"b":[]} gives a map where a holds two objects and b
            // holds an empty list. HashMap keeps no key order.
            for(Map.Entry<String,JsonElement> entry : ((JsonObject) object.get("data")).entrySet()){
                List<SubscriptionObject> objectList =
                        JSONDecoder.getObjectList(new SubscriptionObjectDescriptor(),entry.getValue().getAsJsonArray());
                // The cast holds because JSONDecoder.getObjectList builds its result as an
                // ArrayList.
                dataObject.put(entry.getKey(), (ArrayList<SubscriptionObject>) objectList);
            }
            return new Subscriptions(dataObject);
        }
        catch (ClassCastException | NullPointerException | IllegalStateException | UnsupportedOperationException e){
            throw new InvalidArgumentException("JSON is not a valid Account",e);
        }
    }
}
