package communication.descriptors;

import com.google.gson.JsonElement;

/**
 * Base class for per-model JSON mappers. JSONDecoder drives all decoding through
 * getObjectFromJson, and getJsonElement may throw UnsupportedFunctionException.
 */
public abstract class JSONObjectDescriptor<T>{
    /**
     * Get a JSONElement corresponding to an object
     * @param object The object to convert
     * @return The JSONElement representation of the object
     * @throws communication.UnsupportedFunctionException if no implementation is available
     */
    public abstract JsonElement getJsonElement(T object);
    /**
     * Parse a JSON Object into an object representation
     * @param json JSON Object to parse
     * @return Object corresponding to the JSON Object
     * @throws communication.InvalidArgumentException if the provided JsonElement isn't the correct JSON format
     */
    public abstract T getObjectFromJson(JsonElement json);
}
