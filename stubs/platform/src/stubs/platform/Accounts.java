// Stand-in for the app's platform server: sign-in, sessions, people, relations, subjects.
package stubs.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import stubs.platform.Model.Person;
import stubs.platform.Model.RegForm;
import stubs.platform.Model.Relation;
import stubs.platform.Model.Session;

/**
 * LoginForm, Utils (session), User, Person (account and relations), SiblingForm, Subject and the
 * findAll lists.
 */
final class Accounts {

    static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final Store store;

    Accounts(Store store) {
        this.store = store;
    }

    void register(Map<String, PlatformServer.Endpoint> r) {
        r.put("LoginForm.jsonLogin", this::jsonLogin);
        r.put("Utils.getLoggedInPerson", this::getLoggedInPerson);
        r.put("Utils.isUserLoggedIn", this::isUserLoggedIn);
        r.put("User.loginByRefreshToken", this::loginByRefreshToken);
        r.put("User.generateRefreshToken", this::generateRefreshToken);
        r.put("User.getStudentAccounts", this::getStudentAccounts);
        r.put("User.getParentAccounts", this::getParentAccounts);
        r.put("User.acceptGuardianRequest", this::acceptGuardianRequest);
        r.put("User.removeChild", this::removeChild);
        r.put("Person.getUser", this::getUser);
        r.put("Person.addRelation", this::addRelation);
        r.put("Person.getActiveGuardians", c -> relatives(c, false, true));
        r.put("Person.getInActiveGuardians", c -> relatives(c, false, false));
        r.put("Person.getActiveStudents", c -> relatives(c, true, true));
        r.put("Person.getInActiveStudents", c -> relatives(c, true, false));
        r.put("Person.getAccountNumber", this::getAccountNumber);
        r.put("SiblingForm.jsonAddExistingStudent", this::jsonAddExistingStudent);
        r.put("SiblingForm.jsonAddNewStudent", this::jsonAddNewStudent);
        r.put("Subject.getLevels", this::getLevels);
        r.put("Subject.getRegisteredSubjectsByLevel", c -> subjectsByLevel(c, true));
        r.put("Subject.getUnRegisteredSubjectsByLevel", c -> subjectsByLevel(c, false));
        r.put("Subject.addPerson", this::addPersonToSubject);
        r.put("Subject.findAll", c -> Reply.ok(list(store.subjects)));
        r.put("Country.findAll", c -> Reply.ok(list(store.countries)));
        r.put("School.findAll", c -> Reply.ok(list(store.schools)));
        r.put("GradeLevel.findAll", c -> Reply.ok(list(store.gradeLevels)));
    }

    private static JsonArray list(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(o.deepCopy());
        return a;
    }

    // ---------------------------------------------------------------- sign-in and sessions

    /**
     * Opens a session and a refresh token for a person whose password (or identity provider)
     * has been checked. For an unfinished sign-up the session key also opens its registration
     * form, so the app can resume it with the key as registration_session_id.
     */
    JsonObject login(Person p) {
        Session s = store.openSession(p, null);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("session", s.key);
        o.addProperty("refresh_token", store.newRefreshToken(p));
        o.addProperty("registration_completed", p.registrationCompleted ? "1" : "0");
        o.addProperty("user_id", p.userId);
        o.addProperty("user_type", p.userType);
        if (!p.registrationCompleted) {
            if (p.form == null) {
                RegForm f = new RegForm();
                f.id = store.newToken();
                f.userType = p.userType;
                f.email = p.email;
                f.person = p;
                f.step = "PERSONAL";
                p.form = f;
                store.forms.put(f.id, f);
            }
            store.forms.put(s.key, p.form);
            o.addProperty("registration_session_id", s.key);
            o.addProperty("current_step", p.form.step);
        }
        return o;
    }

    /** The person whose e-mail and password match, or null. */
    Person checkPassword(String email, String password) {
        Person p = store.personByEmail(email);
        if (p == null || p.password == null || !p.password.equals(password)) return null;
        return p;
    }

    Reply jsonLogin(Call c) {
        Person p = checkPassword(c.paramStr(0), c.paramStr(1));
        if (p == null) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.addProperty("message", "Invalid e-mail address or password");
            return Reply.ok(o);
        }
        return Reply.ok(login(p));
    }

    Reply getLoggedInPerson(Call c) {
        Person p = store.sessionPerson(c.q("s"));
        if (p == null) return Reply.fail("Your session has expired, please sign in again");
        return Reply.ok(Reply.array(store.personJson(p)));
    }

    Reply isUserLoggedIn(Call c) {
        return Reply.ok(Reply.array(store.sessionPerson(c.q("s")) != null ? "true" : "false"));
    }

    /** A new session key for a known refresh token; older keys stay valid until they expire. */
    Reply loginByRefreshToken(Call c) {
        String token = c.paramStr(0);
        String personId = token == null ? null : store.refreshTokens.get(token);
        Person p = personId == null ? null : store.persons.get(personId);
        if (p == null) return Reply.ok(Reply.array(false));
        JsonObject o = new JsonObject();
        o.addProperty("session_id", store.openSession(p, null).key);
        return Reply.ok(o);
    }

    Reply generateRefreshToken(Call c) {
        Person p = store.person(c.q("id"));
        if (p == null) return Reply.fail("Unknown user");
        if (!p.registrationCompleted) return Reply.fail("The registration of this user is not complete");
        return Reply.ok(Reply.array(store.newRefreshToken(p)));
    }

    // ---------------------------------------------------------------- people and relations

    Reply getUser(Call c) {
        Person p = store.person(c.q("id"));
        if (p == null) return Reply.fail("Unknown person");
        return Reply.ok(Reply.array(store.userObject(p)));
    }

    Reply getStudentAccounts(Call c) {
        Person p = store.person(c.q("id"));
        if (p == null) return Reply.fail("Unknown user");
        return Reply.ok(accounts(store.students(p, true)));
    }

    Reply getParentAccounts(Call c) {
        Person p = store.person(c.q("id"));
        if (p == null) return Reply.fail("Unknown user");
        return Reply.ok(accounts(store.guardians(p, true)));
    }

    private JsonArray accounts(List<Person> people) {
        JsonArray a = new JsonArray();
        for (Person p : people) a.add(store.accountJson(p));
        return a;
    }

    Reply relatives(Call c, boolean students, boolean active) {
        Person p = store.person(c.q("id"));
        if (p == null) return Reply.fail("Unknown person");
        return Reply.ok(accounts(students ? store.students(p, active) : store.guardians(p, active)));
    }

    Reply acceptGuardianRequest(Call c) {
        Person actor = store.sessionPerson(c.q("s"));
        Person student = store.person(c.q("id"));
        if (actor == null) return Reply.fail("Your session has expired, please sign in again");
        if (student == null || !actor.id.equals(student.id)) return Reply.fail("You can only answer your own requests");
        Person guardian = store.person(c.paramStr(0));
        Relation r = guardian == null ? null : store.relation(guardian.id, student.id);
        if (r == null) return Reply.fail("There is no such request");
        r.active = true;
        return Reply.ok(Reply.array(true));
    }

    Reply removeChild(Call c) {
        Person actor = store.sessionPerson(c.q("s"));
        Person guardian = store.person(c.q("id"));
        if (actor == null) return Reply.fail("Your session has expired, please sign in again");
        if (guardian == null || !actor.id.equals(guardian.id)) return Reply.fail("You can only change your own children");
        Person student = store.person(c.paramStr(0));
        Relation r = student == null ? null : store.relation(guardian.id, student.id);
        if (r == null) return Reply.fail("This student is not linked to your account");
        store.relations.remove(r);
        return Reply.ok(Reply.array(true));
    }

    /** A parent adds a child by e-mail: an existing student is linked, an unknown e-mail gets a new student account. */
    Reply addRelation(Call c) {
        Person actor = store.sessionPerson(c.q("s"));
        Person guardian = store.person(c.q("id"));
        JsonArray none = Reply.array((Object) null);
        if (actor == null || guardian == null || !actor.id.equals(guardian.id)) return Reply.fail("Your session has expired, please sign in again", none);
        if (!guardian.isGuardian()) return Reply.fail("Only a parent account can add children", none);
        if (!Model.CHILD.equals(c.paramStr(1))) return Reply.fail("Only children can be added here", none);
        JsonObject child = c.paramObj(0);
        String email = Store.str(child, "email"), first = Store.str(child, "first_name"), last = Store.str(child, "last_name");
        String problem = linkRelative(guardian, email, first, last, Model.CHILD);
        if (problem != null) return Reply.fail(problem, none);
        return Reply.ok(Reply.array(store.accountJson(store.personByEmail(email))));
    }

    /**
     * Links the person with this e-mail to the given one as a relative of the wanted type, making
     * an invited account when nobody has the e-mail yet. Returns a reason when it can't.
     */
    String linkRelative(Person p, String email, String first, String last, String wantedType) {
        String kind = Model.CHILD.equals(wantedType) ? "student" : "parent";
        if (email == null || !EMAIL.matcher(email.trim()).matches()) return "Please enter the " + kind + "'s e-mail address";
        if (blank(first) || blank(last)) return "Please enter the " + kind + "'s first and last name";
        Person other = store.personByEmail(email);
        if (other != null && other.id.equals(p.id)) return "You can't link your own account";
        if (other != null && !other.userType.equals(wantedType)) return "This e-mail address belongs to a " + (Model.CHILD.equals(wantedType) ? "parent" : "student") + " account";
        if (other == null) {
            other = store.newPerson(wantedType, email.trim(), first.trim(), last.trim());
            store.mail(other.email, p.fullName() + " has added you on the learning platform. Sign up with this e-mail address to start.");
        }
        String guardianId = p.isGuardian() ? p.id : other.id;
        String studentId = p.isGuardian() ? other.id : p.id;
        Relation r = store.relation(guardianId, studentId);
        if (r != null && r.active) return "This " + kind + " is already linked to your account";
        if (r != null) r.active = true;
        else store.relations.add(new Relation(guardianId, studentId, true));
        return null;
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    Reply getAccountNumber(Call c) {
        Person actor = store.sessionPerson(c.q("s"));
        Person target = store.person(c.q("id"));
        if (actor == null) return Reply.fail("Your session has expired, please sign in again");
        if (!store.actsFor(actor, target)) return Reply.fail("Unknown person");
        return Reply.ok(Reply.array(String.format("OO-%08d", Integer.parseInt(target.id))));
    }

    // ---------------------------------------------------------------- sibling forms (onboarding, parent dashboard)

    /** The guardian the first param names, when the session belongs to that guardian. */
    private Person sessionGuardian(Call c) {
        Person actor = store.sessionPerson(c.q("s"));
        Person guardian = store.person(c.paramStr(0));
        if (actor == null || guardian == null || !actor.id.equals(guardian.id) || !guardian.isGuardian()) return null;
        return guardian;
    }

    private static Reply fieldErrors(JsonObject errors) {
        return Reply.ok(errors);
    }

    private static void error(JsonObject errors, String field, String message) {
        if (!errors.has(field)) errors.add(field, Reply.array(message));
    }

    /** Sends a link request to an existing student; it stays pending until the student accepts. */
    Reply jsonAddExistingStudent(Call c) {
        Person guardian = sessionGuardian(c);
        if (guardian == null) return Reply.fail("Your session has expired, please sign in again");
        String email = c.paramStr(1);
        JsonObject errors = new JsonObject();
        Person student = store.personByEmail(email);
        if (blank(email)) error(errors, "email", "Please enter the student's e-mail address.");
        else if (!EMAIL.matcher(email.trim()).matches()) error(errors, "email", "Please enter a valid e-mail address.");
        else if (student == null) error(errors, "email", "No student account uses this e-mail address.");
        else if (student.isGuardian()) error(errors, "email", "This e-mail address belongs to a parent account.");
        else {
            Relation r = store.relation(guardian.id, student.id);
            if (r != null && r.active) error(errors, "email", "This student is already linked to your account.");
            else if (r != null) error(errors, "email", "A link request to this student is already pending.");
        }
        if (errors.size() > 0) return fieldErrors(errors);
        store.relations.add(new Relation(guardian.id, student.id, false));
        store.mail(student.email, guardian.fullName() + " asked to be linked to your account as your parent.");
        return Reply.ok(Reply.array(store.accountJson(student)));
    }

    /** Makes a new student account for the guardian; date of birth as yyyy/M/d. */
    Reply jsonAddNewStudent(Call c) {
        Person guardian = sessionGuardian(c);
        if (guardian == null) return Reply.fail("Your session has expired, please sign in again");
        String email = c.paramStr(1), first = c.paramStr(2), last = c.paramStr(3), dob = c.paramStr(4);
        JsonObject errors = new JsonObject();
        if (blank(email)) error(errors, "email", "Please enter the student's e-mail address.");
        else if (!EMAIL.matcher(email.trim()).matches()) error(errors, "email", "Please enter a valid e-mail address.");
        else if (store.personByEmail(email) != null) error(errors, "email", "This e-mail address is already registered.");
        if (blank(first)) error(errors, "first_name", "Please enter the student's first name.");
        if (blank(last)) error(errors, "last_name", "Please enter the student's last name.");
        LocalDate birth = parseDate(dob, "/");
        if (birth == null || !birth.isBefore(LocalDate.now()) || birth.getYear() < 1900) error(errors, "dob", "Please enter a valid date of birth.");
        if (errors.size() > 0) return fieldErrors(errors);
        Person student = store.newPerson(Model.CHILD, email.trim(), first.trim(), last.trim());
        student.dateOfBirth = birth.toString();
        store.relations.add(new Relation(guardian.id, student.id, true));
        store.mail(student.email, guardian.fullName() + " made you a student account. Sign up with this e-mail address to start.");
        return Reply.ok(Reply.array(store.accountJson(student)));
    }

    /** "2010/4/7" or "2010-04-07" style dates; null when not a real date. */
    static LocalDate parseDate(String text, String sep) {
        if (text == null) return null;
        String[] parts = text.trim().split(Pattern.quote(sep));
        if (parts.length != 3) return null;
        try {
            return LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- subjects per person and level

    Reply getLevels(Call c) {
        JsonArray a = new JsonArray();
        for (JsonObject level : store.gradeLevels) a.add(Store.str(level, "name"));
        return Reply.ok(a);
    }

    /** The level's name, from its name or id. */
    String levelName(String level) {
        JsonObject o = level == null ? null : store.findByIdOrName(store.gradeLevels, level);
        return o == null ? null : Store.str(o, "name");
    }

    static boolean registered(Person p, String subjectId, String level) {
        for (String[] s : p.subjects) if (s[0].equals(subjectId) && s[1].equals(level)) return true;
        return false;
    }

    Reply subjectsByLevel(Call c, boolean wanted) {
        String level = levelName(c.paramStr(0));
        Person p = store.person(c.paramStr(1));
        if (level == null) return Reply.fail("Unknown level");
        if (p == null) return Reply.fail("Unknown person");
        JsonArray a = new JsonArray();
        for (JsonObject subject : store.subjects) {
            if (registered(p, Store.str(subject, "id"), level) == wanted) a.add(subject.deepCopy());
        }
        return Reply.ok(a);
    }

    Reply addPersonToSubject(Call c) {
        JsonObject subject = store.findById(store.subjects, c.q("id") == null ? "" : c.q("id"));
        Person p = store.person(c.paramStr(0));
        String level = levelName(c.paramStr(1));
        if (subject == null) return Reply.fail("Unknown subject");
        if (p == null) return Reply.fail("Unknown person");
        if (level == null) return Reply.fail("Unknown level");
        String subjectId = Store.str(subject, "id");
        if (registered(p, subjectId, level)) return Reply.fail("You are already registered for this subject");
        p.subjects.add(new String[]{subjectId, level});
        return Reply.ok(Reply.array(true));
    }
}
