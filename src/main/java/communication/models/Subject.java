/*
 * Pairs a subject id with its display name.
 */
package communication.models;

public class Subject {

    public String id;
    public String subject;

    public Subject(String id, String subject) {
        this.id = id;
        this.subject = subject;
    }
}
