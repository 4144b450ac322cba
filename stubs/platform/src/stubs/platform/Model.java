// Stand-in for the app's platform server: the records it keeps in memory.
package stubs.platform;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain records of the stand-in server. A person has a person id (what m=Person calls take) and a
 * user id (what m=User calls take, the "user_object" id).
 */
final class Model {

    private Model() {}

    static final String CHILD = "CHILD";
    static final String GUARDIAN = "GUARDIAN";

    static final class Person {
        String id, userId, userType, email, password;
        String firstName, lastName, middleName, phone, gender, dateOfBirth, dateCreated;
        String countryId, schoolId;
        boolean registrationCompleted;
        boolean onboardingCompleted;
        /** The sign-up form this person's registration runs on, while it is unfinished. */
        RegForm form;
        /** Subject registrations: subject id with the level it was taken at. */
        final List<String[]> subjects = new ArrayList<>();
        MainSubscription mainSubscription;
        final List<Subscription> subscriptions = new ArrayList<>();
        final List<Map<String, String>> creditCards = new ArrayList<>();
        final List<Map<String, String>> flowAccounts = new ArrayList<>();

        String fullName() {
            return firstName + " " + lastName;
        }

        boolean isGuardian() {
            return GUARDIAN.equals(userType);
        }
    }

    static final class Relation {
        String guardianId, studentId;
        boolean active;

        Relation(String guardianId, String studentId, boolean active) {
            this.guardianId = guardianId;
            this.studentId = studentId;
            this.active = active;
        }
    }

    static final class Session {
        String key, personId;
        long expiresAt;
    }

    static final class Subscription {
        String id, productId, type;
        String personId;
    }

    static final class MainSubscription {
        String packageId, planId;
        LocalDate endDate;
    }

    static final class Product {
        String id, categoryId, name, label, level, type, iconUrl, description, shortDescription;
        String lmsId, lmsTrialId, subType;
    }

    static final class Category {
        String id, name, label;
    }

    static final class Course {
        String lmsId, trialId;
        int trialLessons;
        /** Lesson JSON objects as the client reads them. */
        final List<com.google.gson.JsonObject> lessons = new ArrayList<>();
    }

    static final class Plan {
        String id, name, description, amount, currency;
        int months;
    }

    static final class Rule {
        String id, productType;
        int maxNum;
    }

    static final class Package {
        String id, sku, name, description;
        final List<Plan> plans = new ArrayList<>();
        final List<Rule> rules = new ArrayList<>();

        Plan plan(String planId) {
            for (Plan p : plans) if (p.id.equals(planId)) return p;
            return null;
        }

        Rule rule(String productType) {
            for (Rule r : rules) if (r.productType.equals(productType)) return r;
            return null;
        }
    }

    static final class Promo {
        String code, discountType;
        double amount;
        LocalDate expires;
    }

    /** A sign-up in progress, keyed by its registration_session_id. */
    static final class RegForm {
        String id;
        String userType;
        String registrationType = "EMAIL";
        String step = "SELECT_TYPE";
        String email;
        String verifyCode;
        Person person;
        boolean finished;
    }

    /** The cart of one signed-in person. */
    static final class Cart {
        String id, ownerId, packageId, planId, studentId;
        String step = "SELECT_STUDENT";
        String paymentType, paymentAccountId, promoCode;
        /** product type to product ids */
        final Map<String, List<String>> products = new LinkedHashMap<>();
        boolean paid, assigned;
    }

    /** A card waiting for its 3-D Secure answer, keyed by fac_id. */
    static final class PendingCard {
        String facId, personId, holder, number;
        boolean approved;
    }
}
