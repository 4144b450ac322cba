/*
 * Declares a simple holder whose only field is an id fixed at construction.
 */
package communication.events;

public class OnSubscribe {

    public final String id;

    public OnSubscribe(String id) {
        this.id = id;
    }
}
