// Stand-in for the app's platform server: its state in memory, seeded from data.json.
package stubs.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.platform.Model.Cart;
import stubs.platform.Model.Category;
import stubs.platform.Model.Course;
import stubs.platform.Model.MainSubscription;
import stubs.platform.Model.Package;
import stubs.platform.Model.PendingCard;
import stubs.platform.Model.Person;
import stubs.platform.Model.Plan;
import stubs.platform.Model.Product;
import stubs.platform.Model.Promo;
import stubs.platform.Model.RegForm;
import stubs.platform.Model.Relation;
import stubs.platform.Model.Rule;
import stubs.platform.Model.Session;
import stubs.platform.Model.Subscription;

/**
 * Everything the server knows. All access goes through the server's lock (this object).
 */
final class Store {

    static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final String baseUrl;
    final long sessionTtlMillis;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 10000;

    final Map<String, Person> persons = new LinkedHashMap<>();
    final List<Relation> relations = new ArrayList<>();
    final Map<String, Session> sessions = new HashMap<>();
    /** refresh token to person id; a revoked token is removed */
    final Map<String, String> refreshTokens = new HashMap<>();
    final Map<String, RegForm> forms = new HashMap<>();
    /** e-mail to the messages "sent" to it, oldest first */
    final Map<String, List<String>> outbox = new HashMap<>();

    final List<JsonObject> countries = new ArrayList<>();
    final List<JsonObject> schools = new ArrayList<>();
    final List<JsonObject> gradeLevels = new ArrayList<>();
    final List<JsonObject> subjects = new ArrayList<>();
    final List<Category> categories = new ArrayList<>();
    final Map<String, Product> products = new LinkedHashMap<>();
    final List<Course> courses = new ArrayList<>();
    final Map<String, Package> packages = new LinkedHashMap<>();
    final Map<String, Promo> promos = new HashMap<>();
    final Map<String, Cart> carts = new HashMap<>();
    final Map<String, PendingCard> pendingCards = new HashMap<>();
    final List<JsonObject> liveClasses = new ArrayList<>();
    final List<JsonObject> discussions = new ArrayList<>();
    final List<Map<String, String>> contactMessages = new ArrayList<>();
    JsonObject contact = new JsonObject();
    String currency = "JMD";
    int maxFreeSubscriptions = 2;

    /**
     * This stub keeps all of its state in the in-memory collections above. load only reads
     * data.json and never writes back to it, so any accounts, sessions and forms created while
     * running last only as long as the process.
     */
    Store(String baseUrl, long sessionTtlMillis) {
        this.baseUrl = baseUrl;
        this.sessionTtlMillis = sessionTtlMillis;
    }

    // ---------------------------------------------------------------- seeding

    void load(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{base}", baseUrl);
        JsonObject data = JsonParser.parseString(text).getAsJsonObject();
        addAll(countries, data.getAsJsonArray("countries"));
        addAll(schools, data.getAsJsonArray("schools"));
        addAll(gradeLevels, data.getAsJsonArray("grade_levels"));
        addAll(subjects, data.getAsJsonArray("subjects"));
        addAll(liveClasses, data.getAsJsonArray("live_classes"));
        addAll(discussions, data.getAsJsonArray("discussions"));
        contact = data.getAsJsonObject("contact");
        currency = str(data, "currency");
        maxFreeSubscriptions = data.getAsJsonObject("free_access").get("max_free_subscriptions").getAsInt();

        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject o = e.getAsJsonObject();
            Category c = new Category();
            c.id = str(o, "id");
            c.name = str(o, "name");
            c.label = str(o, "label");
            categories.add(c);
        }
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject o = e.getAsJsonObject();
            Product p = new Product();
            p.id = str(o, "id");
            p.categoryId = str(o, "category_id");
            p.name = str(o, "name");
            p.label = str(o, "label");
            p.level = str(o, "level");
            p.type = str(o, "type");
            p.iconUrl = baseUrl + "static/icons/product-" + p.id + ".png";
            p.description = str(o, "description");
            p.shortDescription = str(o, "short_description");
            p.lmsId = str(o, "lms_id");
            p.lmsTrialId = str(o, "lms_trial_id");
            p.subType = str(o, "sub_type");
            products.put(p.id, p);
        }
        for (JsonElement e : data.getAsJsonArray("courses")) {
            JsonObject o = e.getAsJsonObject();
            Course c = new Course();
            c.lmsId = str(o, "lms_id");
            c.trialId = str(o, "trial_id");
            c.trialLessons = o.get("trial_lessons").getAsInt();
            for (JsonElement l : o.getAsJsonArray("lessons")) {
                JsonObject lesson = l.getAsJsonObject();
                for (JsonElement content : lesson.getAsJsonArray("contents")) {
                    content.getAsJsonObject().addProperty("lessons_ID", str(lesson, "id"));
                }
                c.lessons.add(lesson);
            }
            courses.add(c);
        }
        for (JsonElement e : data.getAsJsonArray("subscription_packages")) {
            JsonObject o = e.getAsJsonObject();
            Package p = new Package();
            p.id = str(o, "id");
            p.sku = str(o, "sku");
            p.name = str(o, "name");
            p.description = str(o, "description");
            for (JsonElement pe : o.getAsJsonArray("plans")) {
                JsonObject po = pe.getAsJsonObject();
                Plan plan = new Plan();
                plan.id = str(po, "id");
                plan.name = str(po, "name");
                plan.description = str(po, "description");
                plan.months = po.get("months").getAsInt();
                plan.amount = str(po.getAsJsonObject("price"), "amount");
                plan.currency = str(po.getAsJsonObject("price"), "currency");
                p.plans.add(plan);
            }
            for (JsonElement re : o.getAsJsonArray("rules")) {
                JsonObject ro = re.getAsJsonObject();
                Rule rule = new Rule();
                rule.id = str(ro, "id");
                rule.productType = str(ro, "product_type");
                rule.maxNum = ro.get("max_num").getAsInt();
                p.rules.add(rule);
            }
            packages.put(p.id, p);
        }
        for (JsonElement e : data.getAsJsonArray("promo_codes")) {
            JsonObject o = e.getAsJsonObject();
            Promo promo = new Promo();
            promo.code = str(o, "code");
            promo.discountType = str(o, "discount_type");
            promo.amount = o.get("discount_amt").getAsDouble();
            promo.expires = LocalDate.parse(str(o, "expires"));
            promos.put(promo.code.toUpperCase(), promo);
        }
        for (JsonElement e : data.getAsJsonArray("persons")) {
            seedPerson(e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("relations")) {
            JsonObject o = e.getAsJsonObject();
            relations.add(new Relation(str(o, "guardian_id"), str(o, "student_id"), o.get("active").getAsBoolean()));
        }
    }

    private void seedPerson(JsonObject o) {
        Person p = new Person();
        p.id = str(o, "id");
        p.userId = str(o, "user_id");
        p.userType = str(o, "user_type");
        p.email = str(o, "email");
        p.password = str(o, "password");
        p.firstName = str(o, "first_name");
        p.lastName = str(o, "last_name");
        p.middleName = str(o, "middle_name");
        p.phone = str(o, "phone");
        p.gender = str(o, "gender");
        p.dateOfBirth = str(o, "date_of_birth");
        p.dateCreated = str(o, "date_created");
        p.countryId = str(o, "country_id");
        p.schoolId = str(o, "school_id");
        p.registrationCompleted = o.get("registration_completed").getAsBoolean();
        p.onboardingCompleted = o.get("onboarding_completed").getAsBoolean();
        if (!p.registrationCompleted) {
            RegForm form = new RegForm();
            form.id = newToken();
            form.userType = p.userType;
            form.email = p.email;
            form.step = str(o, "registration_step");
            form.person = p;
            p.form = form;
            forms.put(form.id, form);
        }
        if (o.has("subjects")) {
            for (JsonElement s : o.getAsJsonArray("subjects")) {
                p.subjects.add(new String[]{str(s.getAsJsonObject(), "subject_id"), str(s.getAsJsonObject(), "level")});
            }
        }
        if (o.has("main_subscription")) {
            JsonObject m = o.getAsJsonObject("main_subscription");
            p.mainSubscription = new MainSubscription();
            p.mainSubscription.packageId = str(m, "package_id");
            p.mainSubscription.planId = str(m, "plan_id");
            p.mainSubscription.endDate = LocalDate.parse(str(m, "end_date"));
        }
        if (o.has("subscriptions")) {
            for (JsonElement s : o.getAsJsonArray("subscriptions")) {
                Subscription sub = new Subscription();
                sub.id = str(s.getAsJsonObject(), "id");
                sub.productId = str(s.getAsJsonObject(), "product_id");
                sub.type = str(s.getAsJsonObject(), "subscription_type");
                sub.personId = p.id;
                p.subscriptions.add(sub);
            }
        }
        if (o.has("credit_cards")) addMaps(p.creditCards, o.getAsJsonArray("credit_cards"));
        if (o.has("flow_accounts")) addMaps(p.flowAccounts, o.getAsJsonArray("flow_accounts"));
        persons.put(p.id, p);
    }

    private static void addAll(List<JsonObject> list, JsonArray array) {
        for (JsonElement e : array) list.add(e.getAsJsonObject());
    }

    private static void addMaps(List<Map<String, String>> list, JsonArray array) {
        for (JsonElement e : array) {
            Map<String, String> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) map.put(f.getKey(), f.getValue().getAsString());
            list.add(map);
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ---------------------------------------------------------------- ids, tokens, mail

    String newId() {
        return Integer.toString(++nextId);
    }

    String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    /**
     * Nothing is delivered by this stub. Each message is only appended to the outbox list kept
     * under the lower-cased address and printed to standard error, where a real mail sender would
     * send it out.
     */
    void mail(String to, String text) {
        outbox.computeIfAbsent(to.toLowerCase(), k -> new ArrayList<>()).add(text);
        System.err.println("[platform] mail to " + to + ": " + text);
    }

    // ---------------------------------------------------------------- people

    Person personByEmail(String email) {
        if (email == null) return null;
        for (Person p : persons.values()) if (p.email != null && p.email.equalsIgnoreCase(email.trim())) return p;
        return null;
    }

    Person personByUserId(String userId) {
        for (Person p : persons.values()) if (p.userId.equals(userId)) return p;
        return null;
    }

    /**
     * The person an id names. Person ids and user ids never overlap, so a caller that sends the
     * other kind of id still reaches the same person.
     */
    Person person(String id) {
        if (id == null) return null;
        Person p = persons.get(id);
        return p != null ? p : personByUserId(id);
    }

    Person newPerson(String userType, String email, String first, String last) {
        Person p = new Person();
        p.id = newId();
        p.userId = newId();
        p.userType = userType;
        p.email = email;
        p.firstName = first;
        p.lastName = last;
        p.dateCreated = LocalDateTime.now().format(CREATED);
        persons.put(p.id, p);
        return p;
    }

    Relation relation(String guardianId, String studentId) {
        for (Relation r : relations) if (r.guardianId.equals(guardianId) && r.studentId.equals(studentId)) return r;
        return null;
    }

    List<Person> students(Person guardian, boolean active) {
        List<Person> list = new ArrayList<>();
        for (Relation r : relations) if (r.guardianId.equals(guardian.id) && r.active == active) list.add(persons.get(r.studentId));
        return list;
    }

    List<Person> guardians(Person student, boolean active) {
        List<Person> list = new ArrayList<>();
        for (Relation r : relations) if (r.studentId.equals(student.id) && r.active == active) list.add(persons.get(r.guardianId));
        return list;
    }

    /** True when the acting person may act for the target: the same person or an active guardian. */
    boolean actsFor(Person actor, Person target) {
        if (actor == null || target == null) return false;
        if (actor.id.equals(target.id)) return true;
        Relation r = relation(actor.id, target.id);
        return r != null && r.active;
    }

    // ---------------------------------------------------------------- sessions

    Session openSession(Person p, String key) {
        Session s = new Session();
        s.key = key != null ? key : newToken();
        s.personId = p.id;
        s.expiresAt = System.currentTimeMillis() + sessionTtlMillis;
        sessions.put(s.key, s);
        return s;
    }

    String newRefreshToken(Person p) {
        String token = newToken();
        refreshTokens.put(token, p.id);
        return token;
    }

    /** The person a live session key belongs to, or null when the key is unknown or expired. */
    Person sessionPerson(String key) {
        if (key == null) return null;
        Session s = sessions.get(key);
        if (s == null) return null;
        if (System.currentTimeMillis() >= s.expiresAt) {
            sessions.remove(key);
            return null;
        }
        return persons.get(s.personId);
    }

    // ---------------------------------------------------------------- catalogue

    Course courseFor(String lmsId) {
        if (lmsId == null) return null;
        for (Course c : courses) if (lmsId.equals(c.lmsId) || lmsId.equals(c.trialId)) return c;
        return null;
    }

    /** The lessons a course id opens: all of them for the full id, the first few for the trial id. */
    JsonArray lessons(String lmsId) {
        JsonArray array = new JsonArray();
        Course c = courseFor(lmsId);
        if (c == null) return array;
        int count = lmsId.equals(c.lmsId) ? c.lessons.size() : Math.min(c.trialLessons, c.lessons.size());
        for (int i = 0; i < count; i++) array.add(c.lessons.get(i).deepCopy());
        return array;
    }

    Subscription subscription(String id) {
        for (Person p : persons.values()) for (Subscription s : p.subscriptions) if (s.id.equals(id)) return s;
        return null;
    }

    Subscription held(Person p, String productId) {
        for (Subscription s : p.subscriptions) if (s.productId.equals(productId)) return s;
        return null;
    }

    int count(Person p, String type) {
        int n = 0;
        for (Subscription s : p.subscriptions) if (s.type.equals(type)) n++;
        return n;
    }

    int premiumCount(Person p, String productType) {
        int n = 0;
        for (Subscription s : p.subscriptions) {
            if (s.type.equals("PREMIUM") && products.get(s.productId).type.equals(productType)) n++;
        }
        return n;
    }

    Subscription subscribe(Person p, Product product, String type) {
        Subscription s = held(p, product.id);
        if (s == null) {
            s = new Subscription();
            s.id = newId();
            s.productId = product.id;
            s.personId = p.id;
            p.subscriptions.add(s);
        }
        s.type = type;
        return s;
    }

    /** The package of a main subscription that has not ended yet, or null. */
    Package activePackage(Person p) {
        if (p.mainSubscription == null || p.mainSubscription.endDate.isBefore(LocalDate.now())) return null;
        return packages.get(p.mainSubscription.packageId);
    }

    Category category(String id) {
        for (Category c : categories) if (c.id.equals(id)) return c;
        return null;
    }

    JsonObject findById(List<JsonObject> list, String id) {
        for (JsonObject o : list) if (str(o, "id").equals(id)) return o;
        return null;
    }

    JsonObject findByIdOrName(List<JsonObject> list, String idOrName) {
        for (JsonObject o : list) if (str(o, "id").equals(idOrName) || str(o, "name").equalsIgnoreCase(idOrName)) return o;
        return null;
    }

    // ---------------------------------------------------------------- JSON shapes the client reads

    JsonObject userObject(Person p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.userId);
        o.addProperty("person_id", p.id);
        o.addProperty("email", p.email);
        o.addProperty("user_type", p.userType);
        o.addProperty("registration_completed", p.registrationCompleted ? "1" : "0");
        o.addProperty("extra_params", p.onboardingCompleted ? "{\"onboarding_completed\":true}" : "{}");
        return o;
    }

    JsonObject personJson(Person p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("first_name", p.firstName);
        o.addProperty("last_name", p.lastName);
        o.addProperty("middle_name", p.middleName);
        o.addProperty("phone", p.phone);
        o.addProperty("email", p.email);
        o.addProperty("date_created", p.dateCreated);
        o.addProperty("user_type", p.userType);
        o.addProperty("date_of_birth", p.dateOfBirth);
        o.addProperty("gender", p.gender);
        o.add("user_object", userObject(p));
        return o;
    }

    JsonObject accountJson(Person p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("fullName", p.fullName());
        o.addProperty("email", p.email == null ? "" : p.email);
        o.addProperty("first_name", p.firstName);
        o.addProperty("last_name", p.lastName);
        return o;
    }

    JsonObject productJson(Product p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("label", p.label);
        o.addProperty("level", p.level);
        o.addProperty("type", p.type);
        o.addProperty("icon_url", p.iconUrl);
        o.addProperty("description", p.description);
        o.addProperty("short_description", p.shortDescription);
        o.addProperty("lms_id", p.lmsId);
        o.addProperty("lms_trial_id", p.lmsTrialId);
        o.addProperty("sub_type", p.subType);
        o.addProperty("category_id", p.categoryId);
        return o;
    }

    /** "name" carries the course id the subscription opens: the trial course for a free one. */
    JsonObject subscriptionJson(Subscription s) {
        Product p = products.get(s.productId);
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        String course = "FREE".equals(s.type) ? p.lmsTrialId : p.lmsId;
        o.addProperty("name", course != null ? course : (p.lmsId != null ? p.lmsId : p.lmsTrialId));
        o.addProperty("product_type", p.type);
        o.addProperty("product_id", p.id);
        o.addProperty("subscription_type", s.type);
        return o;
    }

    static JsonElement nullable(String s) {
        return s == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(s);
    }
}
