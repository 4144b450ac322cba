/*
 * Callback interface whose two methods each take a result as a plain Object.
 */
package communication.models;

public interface ModelResponse {

    void onModelSuccess(Object module);

    void onModel(Object products);

}
