// Stand-in for the app's platform server: categories, products, lessons and subscriptions.
package stubs.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import stubs.platform.Model.Category;
import stubs.platform.Model.Package;
import stubs.platform.Model.Person;
import stubs.platform.Model.Product;
import stubs.platform.Model.Rule;
import stubs.platform.Model.Subscription;

/**
 * Category, CourseLoad, Product, the Person subscription calls and Utils.canAccessFreeContent.
 * A free course needs a free version of the product and a free place under the free-access rule
 * (at most max_free_subscriptions free courses per person). A premium course needs a premium
 * version, a package that has not ended, and room under that package's rule for the product type.
 */
final class Catalogue {

    private final Store store;

    Catalogue(Store store) {
        this.store = store;
    }

    void register(Map<String, PlatformServer.Endpoint> r) {
        r.put("Category.generateHierarchicalList", this::generateHierarchicalList);
        r.put("Category.jsonGetAllProducts", this::jsonGetAllProducts);
        r.put("CourseLoad.getLessonsAndContents", this::getLessonsAndContents);
        r.put("CourseLoad.get", this::courseLoadGet);
        r.put("Product.getPremiumProducts", this::getPremiumProducts);
        r.put("Person.jsonGetGroupedSubscriptions", this::jsonGetGroupedSubscriptions);
        r.put("Person.createFreeSubscription", this::createFreeSubscription);
        r.put("Person.addProduct", this::addProduct);
        r.put("Person.getMainSubscription", this::getMainSubscription);
        r.put("Utils.canAccessFreeContent", this::canAccessFreeContent);
    }

    Reply generateHierarchicalList(Call c) {
        JsonArray a = new JsonArray();
        for (Category cat : store.categories) {
            JsonObject o = new JsonObject();
            o.addProperty("id", cat.id);
            o.addProperty("name", cat.name);
            o.addProperty("label", cat.label);
            o.add("children", new JsonArray());
            a.add(o);
        }
        return Reply.ok(a);
    }

    Reply jsonGetAllProducts(Call c) {
        Category cat = store.category(c.q("id") == null ? "" : c.q("id"));
        if (cat == null) return Reply.fail("Unknown category");
        JsonArray a = new JsonArray();
        for (Product p : store.products.values()) if (p.categoryId.equals(cat.id)) a.add(store.productJson(p));
        return Reply.ok(a);
    }

    Reply getLessonsAndContents(Call c) {
        String lmsId = c.paramStr(0);
        if (store.courseFor(lmsId) == null) return Reply.fail("Unknown course");
        return Reply.ok(store.lessons(lmsId));
    }

    /** The lessons a subscription opens: the trial course for a free one, the full course otherwise. */
    Reply courseLoadGet(Call c) {
        Subscription s = c.paramStr(0) == null ? null : store.subscription(c.paramStr(0));
        if (s == null) return Reply.fail("Unknown subscription");
        return Reply.ok(store.lessons(Store.str(store.subscriptionJson(s), "name")));
    }

    Reply getPremiumProducts(Call c) {
        String type = c.paramStr(0);
        JsonArray a = new JsonArray();
        for (Product p : store.products.values()) {
            if (p.type.equals(type) && p.lmsId != null) {
                JsonObject o = new JsonObject();
                o.addProperty("id", p.id);
                o.addProperty("name", p.name);
                o.addProperty("type", p.type);
                a.add(o);
            }
        }
        return Reply.ok(a);
    }

    /** The person's courses grouped under their category's name; the filter is ALL, FREE or PREMIUM. */
    Reply jsonGetGroupedSubscriptions(Call c) {
        Person p = store.person(c.q("id"));
        if (p == null) return Reply.fail("Unknown person", new JsonObject());
        String filter = c.paramStr(0) == null ? "ALL" : c.paramStr(0);
        JsonObject groups = new JsonObject();
        for (Category cat : store.categories) {
            JsonArray items = new JsonArray();
            for (Subscription s : p.subscriptions) {
                Product product = store.products.get(s.productId);
                if (!product.categoryId.equals(cat.id) || !(filter.equals("ALL") || filter.equals(s.type))) continue;
                JsonObject item = new JsonObject();
                item.add("subscription", store.subscriptionJson(s));
                item.add("product", store.productJson(product));
                items.add(item);
            }
            if (items.size() > 0) groups.add(cat.name, items);
        }
        return Reply.ok(groups);
    }

    Reply canAccessFreeContent(Call c) {
        Person p = store.sessionPerson(c.q("s"));
        if (p == null) return Reply.fail("Your session has expired, please sign in again", Reply.array("false"));
        return Reply.ok(Reply.array(store.count(p, "FREE") < store.maxFreeSubscriptions ? "true" : "false"));
    }

    /** Takes no session key: the client sends only the person id. */
    Reply createFreeSubscription(Call c) {
        Person p = store.person(c.q("id"));
        Product product = c.paramStr(0) == null ? null : store.products.get(c.paramStr(0));
        if (p == null) return Reply.fail("Unknown person");
        if (product == null) return Reply.fail("Unknown course");
        if (product.lmsTrialId == null) return Reply.fail("This course has no free version");
        if (store.held(p, product.id) != null) return Reply.fail("This course is already in the locker");
        if (store.count(p, "FREE") >= store.maxFreeSubscriptions) {
            return Reply.fail("All " + store.maxFreeSubscriptions + " free courses are in use");
        }
        Subscription s = store.subscribe(p, product, "FREE");
        return Reply.ok(Reply.array(store.subscriptionJson(s)));
    }

    private static Reply addProductAnswer(boolean success, String message, JsonObject subscription) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        if (subscription != null) o.add("subscription", subscription);
        return Reply.ok(o);
    }

    Reply addProduct(Call c) {
        Person actor = store.sessionPerson(c.q("s"));
        Person target = store.person(c.q("id"));
        Product product = c.paramStr(0) == null ? null : store.products.get(c.paramStr(0));
        if (actor == null) return addProductAnswer(false, "Your session has expired, please sign in again", null);
        if (!store.actsFor(actor, target)) return addProductAnswer(false, "You can't add courses to this account", null);
        if (product == null) return addProductAnswer(false, "Unknown course", null);
        if (product.lmsId == null) return addProductAnswer(false, "This course has no premium version", null);
        Subscription held = store.held(target, product.id);
        if (held != null && held.type.equals("PREMIUM")) return addProductAnswer(false, "This course is already in the locker", null);
        Package pkg = store.activePackage(target);
        if (pkg == null) return addProductAnswer(false, "A premium package is needed to add premium courses", null);
        Rule rule = pkg.rule(product.type);
        if (rule == null) return addProductAnswer(false, "The " + pkg.name + " package does not include this kind of course", null);
        if (store.premiumCount(target, product.type) >= rule.maxNum) {
            return addProductAnswer(false, "The " + pkg.name + " package allows " + rule.maxNum + " " + product.type + " courses and all are in use", null);
        }
        Subscription s = store.subscribe(target, product, "PREMIUM");
        return addProductAnswer(true, "Course added", store.subscriptionJson(s));
    }

    Reply getMainSubscription(Call c) {
        Person actor = store.sessionPerson(c.q("s"));
        Person target = store.person(c.q("id"));
        if (actor == null) return Reply.fail("Your session has expired, please sign in again");
        if (!store.actsFor(actor, target)) return Reply.fail("Unknown person");
        Package pkg = store.activePackage(target);
        if (pkg == null) return Reply.ok(Reply.array((Object) null));
        JsonObject o = new JsonObject();
        o.addProperty("name", pkg.name);
        o.addProperty("end_date", target.mainSubscription.endDate.toString());
        o.addProperty("package_id", pkg.id);
        o.addProperty("plan_id", target.mainSubscription.planId);
        return Reply.ok(Reply.array(o));
    }
}
