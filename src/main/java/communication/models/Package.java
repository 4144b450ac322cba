/*
 * Holds one package's name, description and price, with cost and currency kept as strings.
 */
package communication.models;

public class Package {
    public String id, name, description, cost, currency;

    /**
     * The arguments put cost and currency before description.
     */
    public Package(String id, String name, String cost, String currency, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.cost = cost;
        this.currency = currency;
    }
}
