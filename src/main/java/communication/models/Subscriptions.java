/*
 * Groups subscription objects in lists under string keys and keeps a snapshot array of those keys.
 * The array is built once in each constructor, so later changes to the map do not show up in
 * subscriptionKeys.
 */
package communication.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Subscriptions {
    public Map<String, ArrayList<SubscriptionObject>> subscriptionObjects;
    public String[] subscriptionKeys;

    /**
     * With the new empty map, subscriptionKeys starts as a zero-length array.
     */
    public Subscriptions() {
        subscriptionObjects = new HashMap<>();
        Set<String> keySet = subscriptionObjects.keySet();
        subscriptionKeys = new String[keySet.size()];
        subscriptionKeys = keySet.toArray(subscriptionKeys);
    }

    public Subscriptions(Map<String, ArrayList<SubscriptionObject>> objects) {
        // The map is stored as passed, not copied.
        this.subscriptionObjects = objects;

        Set<String> keySet = subscriptionObjects.keySet();
        subscriptionKeys = new String[keySet.size()];
        subscriptionKeys = keySet.toArray(subscriptionKeys);
    }
}
