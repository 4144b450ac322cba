/*
 * Pairs a level id with its display text.
 */
package communication.models;

public class Level {

    public String id;
    public String level;

    public Level(String id, String level) {
        this.id = id;
        this.level = level;
    }

}
