/*
 * Holds one account's number, display name and id.
 */
package communication.models;

public class FlowAccount {
    public String accountNumber;
    public String displayName;
    public String id;

    /**
     * The arguments come in number, display name, id order.
     */
    public FlowAccount(String account_number, String display_name, String account_id) {
        accountNumber = account_number;
        id = account_id;
        displayName = display_name;
    }
}
