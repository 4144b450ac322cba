// Stand-in for the app's platform server: sign-up forms and their steps.
package stubs.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.platform.Model.Person;
import stubs.platform.Model.RegForm;

/**
 * Utils.getSessionId, RegistrationForm.handleStep and getRegistrationForm, and
 * User.resendConfirmationCode. A form moves through its steps in order; a step may be sent again
 * once reached, never skipped. current_step in each reply is the step the app should show next.
 *
 * Student:  SELECT_TYPE, PERSONAL, VERIFICATION, PASSWORD, REGION, SUBJECTS, ADD_PARENT, SUBSCRIPTION
 * Parent:   SELECT_TYPE, PERSONAL, VERIFICATION, PASSWORD, REGION, ADD_CHILD, SUBSCRIPTION
 * A Flow ID sign-up skips VERIFICATION and PASSWORD (the identity provider holds them). SUBSCRIPTION
 * ends the form on BASIC_SUBSCRIPTION or PREMIUM_SUBSCRIPTION; the account is then complete and
 * the registration_session_id is the new account's session key.
 */
final class Registration {

    private final Store store;
    private final Accounts accounts;

    Registration(Store store, Accounts accounts) {
        this.store = store;
        this.accounts = accounts;
    }

    void register(Map<String, PlatformServer.Endpoint> r) {
        r.put("Utils.getSessionId", this::getSessionId);
        r.put("RegistrationForm.handleStep", this::handleStep);
        r.put("RegistrationForm.getRegistrationForm", this::getRegistrationForm);
        r.put("User.resendConfirmationCode", this::resendConfirmationCode);
    }

    static List<String> steps(RegForm f) {
        List<String> steps = new ArrayList<>(Arrays.asList("SELECT_TYPE", "PERSONAL", "VERIFICATION", "PASSWORD", "REGION"));
        if ("FLOWID".equals(f.registrationType)) steps.removeAll(Arrays.asList("VERIFICATION", "PASSWORD"));
        if (Model.GUARDIAN.equals(f.userType)) steps.add("ADD_CHILD");
        else steps.addAll(Arrays.asList("SUBJECTS", "ADD_PARENT"));
        steps.add("SUBSCRIPTION");
        return steps;
    }

    Reply getSessionId(Call c) {
        RegForm f = new RegForm();
        f.id = store.newToken();
        store.forms.put(f.id, f);
        return Reply.ok(Reply.array(f.id));
    }

    /** The reply the app parses: every key present, null when unknown. */
    private Reply formReply(RegForm f, String key, Map<String, String> errors) {
        JsonObject o = new JsonObject();
        if (errors == null || errors.isEmpty()) o.add("errors", JsonNull.INSTANCE);
        else {
            JsonObject e = new JsonObject();
            for (Map.Entry<String, String> entry : errors.entrySet()) e.addProperty(entry.getKey(), entry.getValue());
            o.add("errors", e);
        }
        Person p = f == null ? null : f.person;
        o.add("current_step", Store.nullable(f == null ? null : f.step));
        o.add("email", Store.nullable(p != null ? p.email : f == null ? null : f.email));
        o.add("password", JsonNull.INSTANCE);
        o.add("user_id", Store.nullable(p == null ? null : p.userId));
        o.add("user_type", Store.nullable(f == null ? null : f.userType));
        o.add("registration_session_id", Store.nullable(f == null ? null : key));
        return Reply.ok(Reply.array(o));
    }

    private static Map<String, String> error(String field, String message) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put(field, message);
        return m;
    }

    Reply getRegistrationForm(Call c) {
        return formReply(store.forms.get(c.q("s")), c.q("s"), null);
    }

    Reply handleStep(Call c) {
        String key = c.q("s");
        RegForm f = key == null ? null : store.forms.get(key);
        if (f == null) return formReply(null, key, error("registration", "This sign-up has expired. Please start again."));
        JsonObject in = c.paramObj(0);
        String step = Store.str(in, "step");
        if (step == null) return formReply(f, key, error("step", "The step is missing."));
        if (f.finished) return formReply(f, key, error("registration", "This sign-up is already complete."));

        if (step.equals("SELECT_REGISTRATION_TYPE")) return formReply(f, key, selectRegistrationType(f, in));

        List<String> steps = steps(f);
        int at = steps.indexOf(step), current = steps.indexOf(f.step);
        if (at < 0) return formReply(f, key, error("step", "This step is not part of this sign-up."));
        if (at > current) return formReply(f, key, error("step", "Please complete the " + f.step + " step first."));

        Map<String, String> errors;
        switch (step) {
            case "SELECT_TYPE": errors = selectType(f, in); break;
            case "PERSONAL": errors = personal(f, in); break;
            case "VERIFICATION": errors = verification(f, in); break;
            case "PASSWORD": errors = password(f, in); break;
            case "REGION": errors = region(f, in); break;
            case "SUBJECTS": errors = subjects(f, in); break;
            case "ADD_PARENT": errors = relative(f, in, Model.GUARDIAN); break;
            case "ADD_CHILD": errors = relative(f, in, Model.CHILD); break;
            default: errors = subscription(f, in, key); break;
        }
        if (errors.isEmpty() && !f.finished) {
            steps = steps(f);
            String next = steps.get(steps.indexOf(step) + 1);
            if (steps.indexOf(next) > steps.indexOf(f.step)) f.step = next;
        }
        return formReply(f, key, errors);
    }

    private Map<String, String> selectType(RegForm f, JsonObject in) {
        String type = Store.str(in, "user_type"), regType = Store.str(in, "registration_type"), userId = Store.str(in, "user_id");
        if (!Model.CHILD.equals(type) && !Model.GUARDIAN.equals(type)) return error("user_type", "Please choose student or parent.");
        if (regType != null && !regType.equals("EMAIL") && !regType.equals("FLOWID")) return error("registration_type", "Unknown registration type.");
        if (userId != null && (f.person == null || !f.person.userId.equals(userId))) return error("user_id", "This sign-up belongs to another user.");
        // An account that already exists keeps its type.
        f.userType = f.person != null ? f.person.userType : type;
        if (regType != null && f.person == null) f.registrationType = regType;
        return new LinkedHashMap<>();
    }

    private Map<String, String> selectRegistrationType(RegForm f, JsonObject in) {
        if (f.userType == null) return error("user_type", "Please choose student or parent first.");
        String regType = Store.str(in, "registration_type"), email = Store.str(in, "email");
        if (regType != null && !regType.equals("EMAIL") && !regType.equals("FLOWID")) return error("registration_type", "Unknown registration type.");
        if (regType != null && f.person == null) f.registrationType = regType;
        if (email != null && f.person == null) f.email = email.trim();
        return new LinkedHashMap<>();
    }

    private Map<String, String> personal(RegForm f, JsonObject in) {
        Map<String, String> errors = new LinkedHashMap<>();
        String first = Store.str(in, "first_name"), last = Store.str(in, "last_name"), email = Store.str(in, "email"), phone = Store.str(in, "phone");
        if (Accounts.blank(first)) errors.put("first_name", "Please enter your first name.");
        if (Accounts.blank(last)) errors.put("last_name", "Please enter your last name.");
        if (email == null || !Accounts.EMAIL.matcher(email.trim()).matches()) errors.put("email", "Please enter a valid e-mail address.");
        else {
            Person other = store.personByEmail(email);
            if (other != null && other != f.person) errors.put("email", "This e-mail address is already registered.");
        }
        if (Accounts.blank(phone)) errors.put("phone", "Please enter your phone number.");
        LocalDate dob = null;
        try {
            dob = LocalDate.of(Integer.parseInt(Store.str(in, "dob_year")), Integer.parseInt(Store.str(in, "dob_month")), Integer.parseInt(Store.str(in, "dob_day")));
        } catch (RuntimeException e) {
            dob = null;
        }
        if (dob == null || !dob.isBefore(LocalDate.now()) || dob.getYear() < 1900) errors.put("date_of_birth", "Please enter a valid date of birth.");
        if (!errors.isEmpty()) return errors;

        Person p = f.person;
        boolean newEmail = p == null || !p.email.equalsIgnoreCase(email.trim());
        if (p == null) {
            p = store.newPerson(f.userType, email.trim(), first.trim(), last.trim());
            p.form = f;
            f.person = p;
        } else if (newEmail) {
            // A changed address has to be confirmed again.
            f.step = "PERSONAL";
        }
        p.email = email.trim();
        p.firstName = first.trim();
        p.lastName = last.trim();
        p.phone = phone.trim();
        p.dateOfBirth = dob.toString();
        f.email = p.email;
        if (newEmail && steps(f).contains("VERIFICATION")) sendCode(f);
        return errors;
    }

    /**
     * The code is never actually delivered in this stub. Store.mail only records the text in the
     * outbox under the person's address, so the code can be read back from there.
     */
    private void sendCode(RegForm f) {
        f.verifyCode = store.newCode();
        store.mail(f.person.email, "Your verification code is " + f.verifyCode);
    }

    private Map<String, String> verification(RegForm f, JsonObject in) {
        String code = Store.str(in, "verify_code");
        if (f.verifyCode == null) return new LinkedHashMap<>();
        if (code == null || !code.trim().equals(f.verifyCode)) return error("verify_code", "The code is not correct.");
        f.verifyCode = null;
        return new LinkedHashMap<>();
    }

    private Map<String, String> password(RegForm f, JsonObject in) {
        String password = Store.str(in, "password"), confirm = Store.str(in, "confirm_password");
        Map<String, String> errors = new LinkedHashMap<>();
        if (password == null || password.length() < 6) errors.put("password", "The password needs at least 6 characters.");
        else if (!password.equals(confirm)) errors.put("confirm_password", "The passwords do not match.");
        if (errors.isEmpty()) f.person.password = password;
        return errors;
    }

    private Map<String, String> region(RegForm f, JsonObject in) {
        String countryId = Store.str(in, "country_id"), schoolId = Store.str(in, "school_id");
        if (countryId == null || store.findById(store.countries, countryId) == null) return error("country_id", "Please choose your country.");
        JsonObject school = schoolId == null ? null : store.findById(store.schools, schoolId);
        if (schoolId != null && (school == null || !countryId.equals(Store.str(school, "country_id")))) return error("school_id", "Please choose a school in your country.");
        if (school == null && Model.CHILD.equals(f.userType)) return error("school_id", "Please choose your school.");
        f.person.countryId = countryId;
        f.person.schoolId = schoolId;
        return new LinkedHashMap<>();
    }

    private Map<String, String> subjects(RegForm f, JsonObject in) {
        String level = accounts.levelName(Store.str(in, "grade_level"));
        if (level == null) return error("grade_level", "Please choose your level.");
        JsonArray chosen = in.has("subjects") && in.get("subjects").isJsonArray() ? in.getAsJsonArray("subjects") : new JsonArray();
        if (chosen.size() == 0) return error("subjects", "Please choose at least one subject.");
        for (JsonElement e : chosen) {
            if (!e.isJsonPrimitive() || store.findById(store.subjects, e.getAsString()) == null) return error("subjects", "Please choose subjects from the list.");
        }
        for (JsonElement e : chosen) {
            if (!Accounts.registered(f.person, e.getAsString(), level)) f.person.subjects.add(new String[]{e.getAsString(), level});
        }
        return new LinkedHashMap<>();
    }

    /** ADD_PARENT and ADD_CHILD: all fields empty means "go on"; otherwise the relative is linked. */
    private Map<String, String> relative(RegForm f, JsonObject in, String wantedType) {
        String email = Store.str(in, "relation_email"), first = Store.str(in, "relation_first_name"), last = Store.str(in, "relation_last_name");
        if (Accounts.blank(email) && Accounts.blank(first) && Accounts.blank(last)) return new LinkedHashMap<>();
        String problem = accounts.linkRelative(f.person, email, first, last, wantedType);
        return problem == null ? new LinkedHashMap<>() : error("relation_email", problem);
    }

    /** The last step: the account is complete and this form's key becomes its session key. */
    private Map<String, String> subscription(RegForm f, JsonObject in, String key) {
        String type = Store.str(in, "subscription_type");
        if (!"BASIC".equals(type) && !"PREMIUM".equals(type)) return error("subscription_type", "Please choose basic or premium.");
        f.person.registrationCompleted = true;
        f.finished = true;
        f.step = type + "_SUBSCRIPTION";
        store.openSession(f.person, key);
        return new LinkedHashMap<>();
    }

    Reply resendConfirmationCode(Call c) {
        Person p = store.person(c.paramStr(0));
        RegForm f = p == null ? null : p.form;
        if (f == null || f.verifyCode == null) return Reply.fail("There is no code waiting to be confirmed");
        sendCode(f);
        return Reply.ok(Reply.array(true));
    }
}
