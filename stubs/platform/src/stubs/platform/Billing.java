// Stand-in for the app's platform server: the billing side (cards, NCB, Bill Express, Flow).
package stubs.platform;

import com.google.gson.JsonObject;

import java.time.YearMonth;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import stubs.platform.Model.Cart;
import stubs.platform.Model.PendingCard;
import stubs.platform.Model.Person;

/**
 * Billing stand-in. Every charge and every card check is declined or left unpaid unless a test
 * has called {@link #setPaid(boolean)} with true; nothing in the server or the app does that.
 * The card fields are checked for form (Luhn, expiry, CVV) either way.
 */
public final class Billing {

    private final Store store;
    private Carts carts;
    private volatile boolean paid;

    Billing(Store store) {
        this.store = store;
    }

    void setCarts(Carts carts) {
        this.carts = carts;
    }

    /** Tests only: true makes the billing services accept payments and cards. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean isPaid() {
        return paid;
    }

    void register(Map<String, PlatformServer.Endpoint> r) {
        r.put("FacRequest.handleTokenize3DSReponse", this::handleTokenize3DSReponse);
    }

    /** Charges an order; null when paid, else the reason it was not. */
    String charge(Cart cart, double amount) {
        String what = String.format(Locale.ROOT, "%.2f", amount);
        if (paid) {
            System.err.println("[platform] billing: order " + cart.id + " paid " + what + " by " + cart.paymentType);
            return null;
        }
        switch (cart.paymentType) {
            case "BILLEXPRESS": return "Payment of " + what + " has not been received at Bill Express yet";
            case "FLOW": return "Flow billing did not accept the charge of " + what;
            default: return "The card payment of " + what + " was declined";
        }
    }

    // ---------------------------------------------------------------- creditCard/* (top-level answers, no data envelope)

    Reply creditCard(Call c, String op) {
        if (op.equals("callback3dSecure")) return callback3dSecure(c);
        Person p = store.sessionPerson(c.q("s"));
        if (p == null) return answer(false, "Your session has expired, please sign in again");
        String problem = checkCard(c);
        switch (op) {
            case "add": return add(c, p, problem);
            case "validate":
                if (problem != null) return answer(false, problem);
                return paid ? answer(true, "The card is valid") : answer(false, "The card was declined by the bank");
            case "confirmNCB": return confirmNCB(p, problem);
            default: return answer(false, "Unknown card operation");
        }
    }

    private static Reply answer(boolean success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        return Reply.json(o);
    }

    /** What is wrong with the card fields, or null. */
    static String checkCard(Call c) {
        String number = c.f("card_number").replace(" ", "");
        if (c.f("cardholder_name").isEmpty()) return "Please enter the name on the card";
        if (!number.matches("\\d{13,19}") || !luhn(number)) return "Please enter a valid card number";
        if (!c.f("cvv2_number").matches("\\d{3,4}")) return "Please enter the card's security code";
        try {
            int month = Integer.parseInt(c.f("expiry_month")), year = Integer.parseInt(c.f("expiry_year"));
            if (year < 100) year += 2000;
            if (YearMonth.of(year, month).isBefore(YearMonth.now())) return "The card has expired";
        } catch (RuntimeException e) {
            return "Please enter the card's expiry date";
        }
        return null;
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** Starts 3-D Secure: the answer carries the page the app shows, which posts to the callback. */
    private Reply add(Call c, Person p, String problem) {
        if (problem != null) return answer(false, problem);
        PendingCard card = new PendingCard();
        card.facId = store.newToken();
        card.personId = p.id;
        card.holder = c.f("cardholder_name");
        card.number = c.f("card_number").replace(" ", "");
        store.pendingCards.put(card.facId, card);
        String last4 = card.number.substring(card.number.length() - 4);
        String form = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Card check</title></head><body>"
                + "<h3>Confirm your card</h3><p>Your bank asks you to confirm the card ending in " + last4 + ".</p>"
                + "<form method=\"post\" action=\"" + store.baseUrl + "creditCard/callback3dSecure\">"
                + "<input type=\"hidden\" name=\"fac_id\" value=\"" + card.facId + "\">"
                + "<button id=\"confirm\" type=\"submit\">Confirm</button></form></body></html>";
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("form", form);
        o.addProperty("fac_id", card.facId);
        return Reply.json(o);
    }

    /** The bank's answer page; its text holds "authResponse" and a flat JSON object. */
    private Reply callback3dSecure(Call c) {
        String facId = c.form.containsKey("fac_id") ? c.f("fac_id") : c.q("fac_id");
        PendingCard card = facId == null ? null : store.pendingCards.get(facId);
        Map<String, String> auth = new LinkedHashMap<>();
        if (card == null) {
            auth.put("ResponseCode", "3");
            auth.put("ReasonCode", "3");
            auth.put("ReasonCodeDesc", "Unknown card request");
        } else if (paid) {
            card.approved = true;
            auth.put("ResponseCode", "1");
            auth.put("ReasonCode", "1");
            auth.put("ReasonCodeDesc", "Transaction is approved");
            auth.put("OrderID", facId);
        } else {
            auth.put("ResponseCode", "2");
            auth.put("ReasonCode", "2");
            auth.put("ReasonCodeDesc", "The card was declined by the bank");
            auth.put("OrderID", facId);
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : auth.entrySet()) o.addProperty(e.getKey(), e.getValue());
        return Reply.html(200, "<html><head><title>Card check</title></head><body><p>authResponse " + Reply.GSON.toJson(o)
                + "</p></body></html>");
    }

    /** params: [fac_id, authResponse]; stores the card only when the bank approved it. */
    Reply handleTokenize3DSReponse(Call c) {
        Person p = store.sessionPerson(c.q("s"));
        if (p == null) return Reply.fail("Your session has expired, please sign in again");
        PendingCard card = c.paramStr(0) == null ? null : store.pendingCards.get(c.paramStr(0));
        if (card == null || !card.personId.equals(p.id)) return Reply.fail("Unknown card request");
        if (!card.approved || !paid) return Reply.fail("The card was not approved");
        store.pendingCards.remove(card.facId);
        Map<String, String> saved = new LinkedHashMap<>();
        saved.put("id", store.newId());
        saved.put("displayName", (card.number.startsWith("4") ? "VISA" : card.number.startsWith("5") ? "MASTERCARD" : "CARD")
                + " ending " + card.number.substring(card.number.length() - 4));
        saved.put("cardholder_name", card.holder);
        p.creditCards.add(saved);
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : saved.entrySet()) o.addProperty(e.getKey(), e.getValue());
        return Reply.ok(Reply.array(o));
    }

    /** NCB: the card is charged directly for the cart, then the order is complete. */
    private Reply confirmNCB(Person p, String problem) {
        if (problem != null) return answer(false, problem);
        Cart cart = store.carts.get(p.id);
        if (cart == null) return answer(false, "There is no cart, please choose a package");
        cart.paymentType = "CREDIT_CARD_NCB";
        String missing = carts.missingBasics(cart);
        if (missing != null) return answer(false, missing);
        String declined = charge(cart, carts.amounts(cart)[0]);
        if (declined != null) return answer(false, declined);
        carts.completeOrder(cart);
        return answer(true, "Payment received");
    }
}
