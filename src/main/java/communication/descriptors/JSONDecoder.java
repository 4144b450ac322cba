package communication.descriptors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for decoding custom JSON Objects from JSON
 */
public class JSONDecoder <T>{

    /**
     * get a single object from JSON
     * @param descriptor JSONDescriptor to use when decoding the JSON
     * @param json JSON object to decode
     * @param key Key of the JSON object that holds the desired json
     * @param <T> Type of object used
     * @return The parsed object
     * @throws RuntimeException if the JSON or key are invalid
     */
    public static<T> T getObject(JSONObjectDescriptor<T> descriptor, String json, String key){
        try{
            JsonParser parser = new JsonParser();
            // The top-level value must be a JSON object, or the cast throws ClassCastException.
            // Malformed text raises Gson's JsonSyntaxException, which is not in the catch list and
            // propagates unchanged.
            JsonObject jsonElement = (JsonObject) parser.parse(json);
            // A missing key passes null on to the descriptor. The descriptors shown report that as
            // InvalidArgumentException rather than the RuntimeException here.
            return JSONDecoder.getObject(descriptor,jsonElement.get(key));
        }
        catch(ClassCastException | NullPointerException | IllegalStateException e) {
            throw new RuntimeException("JSON is not a valid JSON Object",e);
        }
    }
    /**
     * get a single object from a string of JSON
     * @param descriptor JSONDescriptor to use when decoding the JSON
     * @param json JsonObject String to parse
     * @param <T> Type of object used
     * @return The parsed object
     * @throws RuntimeException if the JSON is invalid
     */
    public static<T> T getObject(JSONObjectDescriptor<T> descriptor, String json){
        try {
            JsonParser parser = new JsonParser();
            // Any top-level JSON type is passed through, and the descriptor decides whether it
            // fits.
            JsonElement jsonElement = parser.parse(json);
            return JSONDecoder.getObject(descriptor, jsonElement);
        }catch(ClassCastException | NullPointerException | IllegalStateException e) {
            throw new RuntimeException("JSON is not a valid JSON Object",e);
        }
    }

    /**
     * get a single object from a JsonElement
     * @param descriptor JSONDescriptor to use when decoding the JSON
     * @param json JsonElement to extract the object from
     * @param <T> Type of object used
     * @return The parsed object
     * @throws RuntimeException if the JSON is invalid
     */
    public static<T> T getObject(JSONObjectDescriptor<T> descriptor, JsonElement json){
        try{
            // Only the three listed exception types are wrapped. Any other failure from the
            // descriptor propagates as it is.
            return descriptor.getObjectFromJson(json);
        }catch(ClassCastException | NullPointerException | IllegalStateException e) {
            throw new RuntimeException("JSON is not a valid JSON Object",e);
        }
    }


    /**
     * get a list of objects from a JSONObject string
     * @param descriptor JSONDescriptor to use when decoding the JSON
     * @param json JSONObject string containing the array of JSON Objects
     * @param key Key of the JSON object that holds the array
     * @param <T> Type of object used
     * @return The list of parsed objects
     * @throws RuntimeException if the JSON is invalid
     */
    public static<T> List<T> getObjectList(JSONObjectDescriptor<T> descriptor, String json, String key){
        try{
            JsonParser parser = new JsonParser();
            // This overload requires a top-level object. The next overload looks up the array by
            // key.
            JsonObject jsonElement = (JsonObject) parser.parse(json);
            return JSONDecoder.getObjectList(descriptor,jsonElement,key);
        }
        catch(ClassCastException | NullPointerException | IllegalStateException e){
            throw new RuntimeException("JSON is not a valid JSON Object",e);
        }
    }

    /**
     * get a list of objects from a JSONObject
     * @param descriptor JSONDescriptor used to decode objects
     * @param json JSONObject containing the array of JSON Objects
     * @param key Key of the JSON object that holds the array
     * @param <T> Type of object used
     * @return The list of parsed objects
     * @throws RuntimeException if the JSON is invalid
     */
    public static<T> List<T> getObjectList(JSONObjectDescriptor<T> descriptor, JsonObject json, String key){
        try{
            // A missing key gives null from get, which is reported here as an invalid array. A
            // value that is not an array fails in getAsJsonArray with IllegalStateException.
            return JSONDecoder.getObjectList(descriptor,json.get(key).getAsJsonArray());
        }catch (ClassCastException | NullPointerException | IllegalStateException e){
            throw new RuntimeException("JSON is not a valid JSON Array",e);
        }
    }

    /**
     * get a list of objects from a JSONArray string
     * @param descriptor JSONDescriptor to use when decoding the JSON
     * @param json JSONArray string containing the JSON Objects
     * @param <T> Type of object used
     * @return The list of parsed objects
     * @throws RuntimeException if the JSON is invalid
     */
    public static<T> List<T> getObjectList(JSONObjectDescriptor<T> descriptor, String json){
        JsonParser parser = new JsonParser();
        // This overload has no catch. A top level that is not an array escapes as a plain
        // ClassCastException.
        JsonArray jsonArray = (JsonArray) parser.parse(json);
        return JSONDecoder.getObjectList(descriptor,jsonArray);
    }

    /**
     * get a list of objects from a JSONArray
     * @param descriptor JSONDescriptor used to decode objects
     * @param json JSONArray containing the JSON Objects
     * @param <T> Type of object used
     * @return The list of parsed objects
     * @throws RuntimeException if the JSON is invalid
     */
    public static<T> List<T> getObjectList(JSONObjectDescriptor<T> descriptor,JsonArray json){

        try{
            // The list is presized to the array length and keeps the array order. An empty array
            // yields an empty list.
            List<T> objects = new ArrayList<>(json.size());
            // One bad element aborts the whole list, and no partial result is returned.
            for(JsonElement obj:json){
                objects.add(JSONDecoder.getObject(descriptor,obj));
            }
            return objects;
        }catch (ClassCastException | NullPointerException | IllegalStateException e){
            throw new RuntimeException("JSON is not a valid JSON Array",e);
        }
    }

}
