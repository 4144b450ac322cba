/*
 * Declares a class with no fields or methods, so instances carry no data.
 */
package communication.events;

public class OnWhy {
}
