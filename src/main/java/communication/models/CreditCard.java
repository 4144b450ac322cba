/*
 * Plain holder for one payment card's details, all kept as public strings.
 */
package communication.models;

public class CreditCard {
    public String cardName, cardNumber, expireDate, ccv, address, id;

    /**
     * The arguments come in id, number, name, expiry, ccv, address order, which differs from the
     * field order.
     */
    public CreditCard(String id, String cardNumber, String cardName, String expireDate, String ccv, String address) {
        this.id = id;
        this.cardNumber = cardNumber;
        this.cardName = cardName;
        this.expireDate = expireDate;
        this.ccv = ccv;
        this.address = address;
    }
}
