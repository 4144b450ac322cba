// Stand-in for the app's platform server: subscription packages, carts and orders.
package stubs.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.platform.Model.Cart;
import stubs.platform.Model.MainSubscription;
import stubs.platform.Model.Package;
import stubs.platform.Model.Person;
import stubs.platform.Model.Plan;
import stubs.platform.Model.Product;
import stubs.platform.Model.Promo;
import stubs.platform.Model.Rule;

/**
 * SubscriptionType, Cart, the payment-account lists and Person.assignPremiumProducts. Each
 * signed-in person has at most one cart. A cart goes SELECT_STUDENT, SELECT_PRODUCT (when the
 * package has product rules), SELECT_PAYMENT, CONFIRM. Confirming asks the billing stand-in,
 * which declines unless a test has switched it to paid; a paid order sets the student's main
 * subscription, and assignPremiumProducts then hands over the chosen premium products.
 *
 * A Cart call whose session key is unknown or expired gets an empty body, which the app reads as
 * "no data, the session may have expired" and offers a refresh.
 */
final class Carts {

    static final List<String> PAYMENT_TYPES = Arrays.asList("CREDIT_CARD_NCB", "CREDIT_CARD", "BILLEXPRESS", "FLOW");

    private final Store store;
    private final Billing billing;
    /** Paid orders, kept until their products are assigned. */
    final List<Cart> orders = new ArrayList<>();

    Carts(Store store, Billing billing) {
        this.store = store;
        this.billing = billing;
    }

    void register(Map<String, PlatformServer.Endpoint> r) {
        r.put("SubscriptionType.getActiveSubscriptionPackages", this::getActiveSubscriptionPackages);
        r.put("SubscriptionType.findBySkuCode", this::findBySkuCode);
        r.put("SubscriptionType.getProductList", this::getProductList);
        r.put("SubscriptionType.getProductTypes", this::getProductTypes);
        r.put("Utils.getLocalPriceForSubscriptionType", this::getLocalPrice);
        r.put("Utils.getUserCurrency", this::getUserCurrency);
        r.put("Utils.getUserFlowAccounts", c -> accountList(c, true));
        r.put("Utils.getUserCreditCards", c -> accountList(c, false));
        r.put("Cart.deleteCart", this::deleteCart);
        r.put("Cart.setPackage", this::setPackage);
        r.put("Cart.addPaymentInterval", this::addPaymentInterval);
        r.put("Cart.addStudent", this::addStudent);
        r.put("Cart.nextStep", this::nextStep);
        r.put("Cart.addProducts", this::addProducts);
        r.put("Cart.setPaymentType", this::setPaymentType);
        r.put("Cart.setPaymentAccountId", this::setPaymentAccountId);
        r.put("Cart.applyPromoCode", this::applyPromoCode);
        r.put("Cart.getDetails", this::getDetails);
        r.put("Cart.confirmOrder", this::confirmOrder);
        r.put("Person.assignPremiumProducts", this::assignPremiumProducts);
    }

    static final String EXPIRED = "Your session has expired, please sign in again";

    // ---------------------------------------------------------------- packages

    private JsonObject packageJson(Package p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("description", p.description);
        o.addProperty("sku_code", p.sku);
        JsonArray plans = new JsonArray();
        for (Plan plan : p.plans) {
            JsonObject po = new JsonObject();
            po.addProperty("id", plan.id);
            po.addProperty("name", plan.name);
            po.addProperty("description", plan.description);
            JsonObject price = new JsonObject();
            price.addProperty("amount", plan.amount);
            price.addProperty("currency", plan.currency);
            po.add("price", price);
            plans.add(po);
        }
        o.add("plans", plans);
        return o;
    }

    Reply getActiveSubscriptionPackages(Call c) {
        if (store.sessionPerson(c.q("s")) == null) return Reply.fail(EXPIRED);
        JsonArray a = new JsonArray();
        for (Package p : store.packages.values()) a.add(packageJson(p));
        return Reply.ok(a);
    }

    Reply findBySkuCode(Call c) {
        if (store.sessionPerson(c.q("s")) == null) return Reply.fail(EXPIRED);
        for (Package p : store.packages.values()) if (p.sku.equals(c.paramStr(0))) return Reply.ok(Reply.array(packageJson(p)));
        return Reply.fail("Unknown package");
    }

    Reply getProductList(Call c) {
        if (store.sessionPerson(c.q("s")) == null) return Reply.fail(EXPIRED);
        Package p = store.packages.get(c.q("id") == null ? "" : c.q("id"));
        if (p == null) return Reply.fail("Unknown package");
        JsonArray a = new JsonArray();
        for (Rule rule : p.rules) a.add("Up to " + rule.maxNum + " premium " + rule.productType.toLowerCase(Locale.ROOT) + " products");
        return Reply.ok(a);
    }

    /** Takes no session key; the package id comes unquoted, e.g. params=[2]. */
    Reply getProductTypes(Call c) {
        Package p = c.paramStr(0) == null ? null : store.packages.get(c.paramStr(0));
        if (p == null) return Reply.fail("Unknown package");
        JsonArray a = new JsonArray();
        for (Rule rule : p.rules) {
            JsonObject o = new JsonObject();
            o.addProperty("id", rule.id);
            o.addProperty("product_type", rule.productType);
            o.addProperty("max_num", rule.maxNum);
            a.add(o);
        }
        return Reply.ok(a);
    }

    Reply getLocalPrice(Call c) {
        if (store.sessionPerson(c.q("s")) == null) return Reply.fail(EXPIRED);
        Package p = c.paramStr(0) == null ? null : store.packages.get(c.paramStr(0));
        if (p == null) return Reply.fail("Unknown package");
        return Reply.ok(Reply.array(p.plans.get(0).amount));
    }

    Reply getUserCurrency(Call c) {
        if (store.sessionPerson(c.q("s")) == null) return Reply.fail(EXPIRED);
        return Reply.ok(Reply.array(store.currency));
    }

    Reply accountList(Call c, boolean flow) {
        Person p = store.sessionPerson(c.q("s"));
        if (p == null) return Reply.fail(EXPIRED);
        JsonArray a = new JsonArray();
        for (Map<String, String> account : flow ? p.flowAccounts : p.creditCards) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, String> e : account.entrySet()) o.addProperty(e.getKey(), e.getValue());
            a.add(o);
        }
        return Reply.ok(a);
    }

    // ---------------------------------------------------------------- the cart

    private Cart cart(Person owner) {
        return owner == null ? null : store.carts.get(owner.id);
    }

    Reply deleteCart(Call c) {
        Person owner = store.sessionPerson(c.q("s"));
        if (owner == null) return Reply.empty();
        store.carts.remove(owner.id);
        return Reply.ok(new JsonArray());
    }

    Reply setPackage(Call c) {
        Person owner = store.sessionPerson(c.q("s"));
        if (owner == null) return Reply.empty();
        Package p = c.paramStr(0) == null ? null : store.packages.get(c.paramStr(0));
        if (p == null) return Reply.fail("Unknown package");
        Cart cart = new Cart();
        cart.id = store.newId();
        cart.ownerId = owner.id;
        cart.packageId = p.id;
        store.carts.put(owner.id, cart);
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("cart_id", cart.id);
        return Reply.ok(Reply.array(o));
    }

    Reply addPaymentInterval(Call c) {
        Person owner = store.sessionPerson(c.q("s"));
        if (owner == null) return Reply.empty();
        Cart cart = cart(owner);
        if (cart == null) return Reply.fail("There is no cart, please choose a package");
        Plan plan = store.packages.get(cart.packageId).plan(c.paramStr(0));
        if (plan == null) return Reply.fail("This plan is not part of the chosen package");
        cart.planId = plan.id;
        JsonObject o = new JsonObject();
        o.addProperty("id", plan.id);
        o.addProperty("name", plan.name);
        return Reply.ok(Reply.array(o));
    }

    /** The owner may buy for themselves or for a child actively linked to them. */
    Reply addStudent(Call c) {
        Person owner = store.sessionPerson(c.q("s"));
        if (owner == null) return Reply.empty();
        Cart cart = cart(owner);
        if (cart == null) return Reply.fail("There is no cart, please choose a package");
        Person student = store.person(c.paramStr(0));
        if (!store.actsFor(owner, student)) return Reply.fail("This student is not linked to your account");
        cart.studentId = student.id;
        return Reply.ok(Reply.array(store.personJson(student)));
    }

    private static Reply stepFail(String message) {
        JsonObject data = new JsonObject();
        data.add("nextStep", com.google.gson.JsonNull.INSTANCE);
        return Reply.fail(message, data);
    }

    /** What is still missing before the cart can move past its student step, or null. */
    String missingBasics(Cart cart) {
        if (cart.planId == null) return "Please choose a payment plan";
        if (cart.studentId == null) return "Please choose the student";
        return null;
    }

    /** Checks the product choice against the package's rules; null when it fits. */
    private String checkProducts(Package pkg, JsonObject chosen) {
        for (Map.Entry<String, JsonElement> e : chosen.entrySet()) {
            Rule rule = pkg.rule(e.getKey());
            if (!e.getValue().isJsonArray()) return "Unreadable product choice";
            JsonArray ids = e.getValue().getAsJsonArray();
            if (ids.size() == 0) continue;
            if (rule == null) return "The " + pkg.name + " package has no " + e.getKey() + " products";
            if (ids.size() > rule.maxNum) return "The " + pkg.name + " package allows at most " + rule.maxNum + " " + e.getKey() + " products";
            for (JsonElement id : ids) {
                Product p = store.products.get(id.getAsString());
                if (p == null || p.lmsId == null || !p.type.equals(e.getKey())) return "Product " + id.getAsString() + " is not a premium " + e.getKey() + " product";
            }
        }
        return null;
    }

    private static void keepProducts(Cart cart, JsonObject chosen) {
        cart.products.clear();
        for (Map.Entry<String, JsonElement> e : chosen.entrySet()) {
            List<String> ids = new ArrayList<>();
            for (JsonElement id : e.getValue().getAsJsonArray()) ids.add(id.getAsString());
            if (!ids.isEmpty()) cart.products.put(e.getKey(), ids);
        }
    }

    private boolean ownsAccount(Person owner, String type, String accountId) {
        if (accountId == null) return false;
        List<Map<String, String>> accounts = "FLOW".equals(type) ? owner.flowAccounts : "CREDIT_CARD".equals(type) ? owner.creditCards : null;
        if (accounts == null) return false;
        for (Map<String, String> a : accounts) if (accountId.equals(a.get("id"))) return true;
        return false;
    }

    /** What still keeps the order from being paid, or null. */
    String missingPayment(Cart cart) {
        if (cart.paymentType == null) return "Please choose a payment method";
        if (("FLOW".equals(cart.paymentType) || "CREDIT_CARD".equals(cart.paymentType))
                && !ownsAccount(store.persons.get(cart.ownerId), cart.paymentType, cart.paymentAccountId)) {
            return "Please choose the " + ("FLOW".equals(cart.paymentType) ? "Flow account" : "card") + " to pay with";
        }
        return null;
    }

    Reply nextStep(Call c) {
        Person owner = store.sessionPerson(c.q("s"));
        if (owner == null) return Reply.empty();
        Cart cart = cart(owner);
        JsonObject in = c.paramObj(0);
        if (cart == null) return stepFail("There is no cart, please choose a package");
        if (in == null || Store.str(in, "step") == null) return stepFail("The step is missing");
        Package pkg = store.packages.get(cart.packageId);
        String type = Store.str(in, "paymentType"), account = Store.str(in, "paymentAccountId");
        if (type != null && PAYMENT_TYPES.contains(type)) cart.paymentType = type;
        if (account != null) cart.paymentAccountId = account;
        JsonObject chosen = in.has("selectedProducts") && in.get("selectedProducts").isJsonObject() ? in.getAsJsonObject("selectedProducts") : null;
        if (chosen != null && chosen.size() > 0) {
            String problem = checkProducts(pkg, chosen);
            if (problem != null) return stepFail(problem);
            boolean any = false;
            for (Map.Entry<String, JsonElement> e : chosen.entrySet()) any |= e.getValue().getAsJsonArray().size() > 0;
            if (any) keepProducts(cart, chosen);
        }
        String missing = missingBasics(cart);
        if (missing != null) return stepFail(missing);
        String next;
        switch (Store.str(in, "step")) {
            case "SELECT_STUDENT": next = pkg.rules.isEmpty() ? "SELECT_PAYMENT" : "SELECT_PRODUCT"; break;
            case "SELECT_PRODUCT": next = "SELECT_PAYMENT"; break;
            case "SELECT_PAYMENT":
                missing = missingPayment(cart);
                if (missing != null) return stepFail(missing);
                next = "CONFIRM";
                break;
            default: return stepFail("Unknown step");
        }
        cart.step = next;
        JsonObject data = new JsonObject();
        data.addProperty("nextStep", next);
        return Reply.ok(data);
    }

    /** params: [cart id, {product_type: [ids]}]; the cart id may be "null" before getDetails ran. */
    Reply addProducts(Call c) {
        Person owner = store.sessionPerson(c.q("s"));
        if (owner == null) return Reply.empty();
        Cart cart = cart(owner);
        if (cart == null) return Reply.fail("There is no cart, please choose a package");
        String cartId = c.paramStr(0);
        if (cartId != null && !cartId.equals("null") && !cartId.equals(cart.id)) return Reply.fail("Unknown cart");
        JsonObject chosen = c.paramObj(1);
        if (chosen == null) return Reply.fail("No products chosen");
        String problem = checkProducts(store.packages.get(cart.packageId), chosen);
        if (problem != null) return Reply.fail(problem);
        keepProducts(cart, chosen);
        if ("SELECT_PRODUCT".equals(cart.step)) cart.step = "SELECT_PAYMENT";
        return Reply.ok(Reply.array(true));
    }

    Reply setPaymentType(Call c) {
        Person owner = store.sessionPerson(c.q("s"));
        if (owner == null) return Reply.empty();
        Cart cart = cart(owner);
        if (cart == null) return Reply.fail("There is no cart, please choose a package");
        String type = c.paramStr(0);
        if (!PAYMENT_TYPES.contains(type)) return Reply.ok(Reply.array(false));
        if (!type.equals(cart.paymentType)) cart.paymentAccountId = null;
        cart.paymentType = type;
        return Reply.ok(Reply.array(true));
    }

    Reply setPaymentAccountId(Call c) {
        Person owner = store.sessionPerson(c.q("s"));
        if (owner == null) return Reply.empty();
        Cart cart = cart(owner);
        if (cart == null) return Reply.fail("There is no cart, please choose a package");
        if (!ownsAccount(owner, cart.paymentType, c.paramStr(0))) return Reply.ok(Reply.array(false));
        cart.paymentAccountId = c.paramStr(0);
        return Reply.ok(Reply.array(true));
    }

    Promo promo(String code) {
        Promo p = code == null ? null : store.promos.get(code.trim().toUpperCase(Locale.ROOT));
        return p == null || p.expires.isBefore(LocalDate.now()) ? null : p;
    }

    Reply applyPromoCode(Call c) {
        Person owner = store.sessionPerson(c.q("s"));
        if (owner == null) return Reply.empty();
        Cart cart = cart(owner);
        if (cart == null) return Reply.fail("There is no cart, please choose a package");
        Promo p = promo(c.paramStr(0));
        if (p == null) return Reply.ok(Reply.array(false));
        cart.promoCode = p.code;
        return Reply.ok(Reply.array(true));
    }

    /** The plan price less the promo discount. */
    double[] amounts(Cart cart) {
        Plan plan = cart.planId == null ? null : store.packages.get(cart.packageId).plan(cart.planId);
        double price = plan == null ? 0 : Double.parseDouble(plan.amount);
        Promo p = promo(cart.promoCode);
        double discount = p == null ? 0 : "PERCENT".equals(p.discountType) ? price * p.amount / 100 : Math.min(price, p.amount);
        return new double[]{price - discount, discount};
    }

    Reply getDetails(Call c) {
        Person owner = store.sessionPerson(c.q("s"));
        if (owner == null) return Reply.empty();
        Cart cart = cart(owner);
        if (cart == null) return Reply.fail("There is no cart, please choose a package", new JsonObject());
        double[] amounts = amounts(cart);
        Promo p = promo(cart.promoCode);
        JsonObject o = new JsonObject();
        o.addProperty("id", cart.id);
        o.addProperty("total", String.format(Locale.ROOT, "%.2f", amounts[0]));
        o.addProperty("discount_amt", amounts[1]);
        o.addProperty("discount_type", p == null ? "-" : p.discountType);
        o.addProperty("promo_code", p == null ? null : p.code);
        o.addProperty("step", cart.step);
        o.addProperty("payment_type", cart.paymentType);
        return Reply.ok(o);
    }

    Reply confirmOrder(Call c) {
        Person owner = store.sessionPerson(c.q("s"));
        if (owner == null) return Reply.empty();
        Cart cart = cart(owner);
        if (cart == null) return Reply.fail("There is no cart, please choose a package");
        String missing = missingBasics(cart);
        if (missing == null) missing = missingPayment(cart);
        if (missing != null) return Reply.fail(missing);
        String declined = billing.charge(cart, amounts(cart)[0]);
        if (declined != null) return Reply.fail(declined);
        completeOrder(cart);
        return Reply.ok(Reply.array(true));
    }

    /** A paid order: the student's main subscription starts now for the plan's months. */
    void completeOrder(Cart cart) {
        Person student = store.persons.get(cart.studentId);
        Plan plan = store.packages.get(cart.packageId).plan(cart.planId);
        MainSubscription m = new MainSubscription();
        m.packageId = cart.packageId;
        m.planId = plan.id;
        m.endDate = LocalDate.now().plusMonths(plan.months);
        student.mainSubscription = m;
        cart.paid = true;
        cart.step = null;
        store.carts.remove(cart.ownerId);
        orders.add(cart);
    }

    /** Takes no session key. Hands over the premium products of the student's paid orders. */
    Reply assignPremiumProducts(Call c) {
        Person student = store.person(c.q("id"));
        if (student == null) return Reply.fail("Unknown person");
        int assigned = 0;
        for (Cart order : orders) {
            if (!order.paid || order.assigned || !order.studentId.equals(student.id)) continue;
            for (List<String> ids : order.products.values()) {
                for (String id : ids) store.subscribe(student, store.products.get(id), "PREMIUM");
            }
            order.assigned = true;
            assigned++;
        }
        if (assigned == 0) return Reply.fail("There is no paid order to assign");
        return Reply.ok(Reply.array(true));
    }
}
