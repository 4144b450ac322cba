// Stand-in for the app's platform server: the small web pages the app opens in WebViews.
package stubs.platform;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import stubs.platform.Model.Package;
import stubs.platform.Model.Person;
import stubs.platform.Model.Product;
import stubs.platform.Model.Subscription;

/**
 * Plain HTML pages: the Flow ID sign-in (identity-provider stand-in), the Flow account link page,
 * contact, the locker pages that take the session key as s=, past papers, LMS content, live
 * classes, and the placeholder icons. A page that takes s= shows an error page when the key is
 * not a live session.
 */
final class Pages {

    private final Store store;
    private final Accounts accounts;

    Pages(Store store, Accounts accounts) {
        this.store = store;
        this.accounts = accounts;
    }

    /** Null when the path is not a page. */
    Reply handle(Call c) {
        String path = c.path;
        if (path.equals("/user/flowLogin")) return flowLogin(c);
        if (path.equals("/platform/oidc/login")) return flowLink(c);
        if (path.equals("/page/contact")) return contact(c);
        if (path.equals("/mylocker/calendar")) return calendar(c);
        if (path.equals("/mylocker/discussion")) return discussion(c);
        if (path.equals("/mylocker/report")) return report(c);
        if (path.equals("/mylocker/support")) return support(c);
        if (path.equals("/mylocker/subscription")) return subscription(c);
        if (path.startsWith("/mylocker/courseloadlocker/type/content/id/")) return pastPaper(c, path.substring(path.lastIndexOf('/') + 1));
        if (path.startsWith("/mylocker/courseloadlms/")) return lmsContent(c, path.substring("/mylocker/courseloadlms/".length()).split("/"));
        if (path.equals("/") || path.equals("/live")) return live(c);
        if (path.startsWith("/static/icons/") && path.endsWith(".png")) return icon(path.substring("/static/icons/".length()));
        return null;
    }

    // ---------------------------------------------------------------- helpers

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:16px;color:#222}"
                + "h1{color:#1A3C8C;font-size:22px}.error{color:#B00020}input,textarea{display:block;margin:6px 0 12px;padding:6px;width:90%}"
                + "button{background:#1A3C8C;color:#fff;border:0;padding:8px 16px}</style></head><body><h1>" + esc(title) + "</h1>"
                + body + "</body></html>";
    }

    private static Reply ok(String title, String body) {
        return Reply.html(200, page(title, body));
    }

    private static Reply sessionError() {
        return Reply.html(401, page("Session expired", "<p class=\"error\" id=\"error\">Your session has expired. Please go back and open this page again.</p>"));
    }

    private Person sessionPerson(Call c) {
        return store.sessionPerson(c.q("s"));
    }

    private static String who(Person p) {
        return "<p id=\"user\">Signed in as " + esc(p.fullName()) + "</p>";
    }

    private String value(Call c, String name) {
        String v = c.form.get(name);
        return v == null ? "" : v;
    }

    // ---------------------------------------------------------------- identity provider stand-in

    /**
     * Sign-in form. A correct e-mail and password answer with a redirect to the app's deep link
     * carrying a session issued by this server.
     */
    Reply flowLogin(Call c) {
        String error = "";
        if (c.method.equals("POST")) {
            Person p = accounts.checkPassword(c.f("email"), value(c, "password"));
            if (p != null) {
                JsonObject login = accounts.login(p);
                String link = "application.oneonone://login?session=" + enc(Store.str(login, "session"))
                        + "&refresh_token=" + enc(Store.str(login, "refresh_token"))
                        + "&registration_completed=" + Store.str(login, "registration_completed")
                        + "&user_id=" + enc(p.userId);
                return Reply.redirect(link, page("Signed in", "<p>Signed in. <a id=\"continue\" href=\"" + esc(link)
                        + "\">Continue to the app</a></p><script>window.location.href=" + Reply.GSON.toJson(link) + ";</script>"));
            }
            error = "<p class=\"error\" id=\"error\">Wrong e-mail address or password.</p>";
        }
        return ok("Flow ID sign in", error + "<form method=\"post\" action=\"/user/flowLogin\">"
                + "<label>E-mail<input id=\"email\" name=\"email\" type=\"email\" value=\"" + esc(c.f("email")) + "\"></label>"
                + "<label>Password<input id=\"password\" name=\"password\" type=\"password\"></label>"
                + "<button id=\"signin\" type=\"submit\">Sign in</button></form>");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Links a Flow account to a platform account: the signed-in user (s=) or the one whose
     * e-mail and password are given. Linked accounts are then listed by getUserFlowAccounts.
     */
    Reply flowLink(Call c) {
        Person p = sessionPerson(c);
        String error = "";
        if (c.method.equals("POST")) {
            if (p == null) p = accounts.checkPassword(c.f("email"), value(c, "password"));
            String number = c.f("account_number").replaceAll("[\\s-]", "");
            if (p == null) error = "<p class=\"error\" id=\"error\">Wrong e-mail address or password.</p>";
            else if (!number.matches("\\d{7,12}")) error = "<p class=\"error\" id=\"error\">Please enter your Flow account or phone number.</p>";
            else {
                for (Map<String, String> a : p.flowAccounts) {
                    if (a.get("account_number").equals(number)) return ok("Flow account linked", "<p id=\"linked\">This Flow account is already linked.</p>");
                }
                Map<String, String> account = new LinkedHashMap<>();
                account.put("id", store.newId());
                account.put("account_number", number);
                account.put("name", "Flow account " + number.substring(number.length() - 4));
                p.flowAccounts.add(account);
                return ok("Flow account linked", "<p id=\"linked\">Flow account " + esc(number) + " is now linked to " + esc(p.fullName())
                        + ". Go back to continue.</p>");
            }
        }
        String action = "/platform/oidc/login" + (c.q("s") != null ? "?s=" + enc(c.q("s")) : "");
        String credentials = p != null ? who(p) : "<label>E-mail<input id=\"email\" name=\"email\" type=\"email\"></label>"
                + "<label>Password<input id=\"password\" name=\"password\" type=\"password\"></label>";
        return ok("Link your Flow account", error + "<form method=\"post\" action=\"" + esc(action) + "\">" + credentials
                + "<label>Flow account or phone number<input id=\"account_number\" name=\"account_number\"></label>"
                + "<button id=\"link\" type=\"submit\">Link account</button></form>");
    }

    // ---------------------------------------------------------------- contact and support

    private String contactDetails() {
        return "<p>E-mail: " + esc(Store.str(store.contact, "email")) + "<br>Phone: " + esc(Store.str(store.contact, "phone"))
                + "<br>" + esc(Store.str(store.contact, "hours")) + "</p>";
    }

    Reply contact(Call c) {
        String error = "";
        if (c.method.equals("POST")) {
            String name = c.f("name"), email = c.f("email"), message = c.f("message");
            if (name.isEmpty() || !Accounts.EMAIL.matcher(email).matches() || message.isEmpty()) {
                error = "<p class=\"error\" id=\"error\">Please fill in your name, a valid e-mail address and your message.</p>";
            } else {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("name", name);
                m.put("email", email);
                m.put("message", message);
                store.contactMessages.add(m);
                return ok("Contact us", "<p id=\"sent\">Thank you, " + esc(name) + ". We will answer at " + esc(email) + ".</p>");
            }
        }
        return ok("Contact us", contactDetails() + error + "<form method=\"post\" action=\"/page/contact\">"
                + "<label>Name<input id=\"name\" name=\"name\" value=\"" + esc(c.f("name")) + "\"></label>"
                + "<label>E-mail<input id=\"email\" name=\"email\" type=\"email\" value=\"" + esc(c.f("email")) + "\"></label>"
                + "<label>Message<textarea id=\"message\" name=\"message\">" + esc(c.f("message")) + "</textarea></label>"
                + "<button id=\"send\" type=\"submit\">Send</button></form>");
    }

    Reply support(Call c) {
        Person p = sessionPerson(c);
        return ok("Support", (p != null ? who(p) : "") + "<p>Need help with a course or your account? Contact us:</p>" + contactDetails());
    }

    Reply subscription(Call c) {
        Person p = sessionPerson(c);
        StringBuilder sb = new StringBuilder();
        if (p != null) {
            sb.append(who(p));
            Package pkg = store.activePackage(p);
            sb.append(pkg == null ? "<p id=\"package\">You have no package.</p>"
                    : "<p id=\"package\">Your package: " + esc(pkg.name) + ", renews on " + p.mainSubscription.endDate + "</p>");
        }
        sb.append("<h2>Packages</h2><ul>");
        for (Package pkg : store.packages.values()) {
            sb.append("<li>").append(esc(pkg.name)).append(": ").append(esc(pkg.description)).append(" From ")
                    .append(esc(pkg.plans.get(0).currency)).append(' ').append(esc(pkg.plans.get(0).amount)).append(" a month</li>");
        }
        return ok("Subscription", sb.append("</ul>").toString());
    }

    // ---------------------------------------------------------------- locker pages (s= required)

    private String courseList(Person p) {
        StringBuilder sb = new StringBuilder("<ul id=\"courses\">");
        for (Subscription s : p.subscriptions) {
            sb.append("<li>").append(esc(store.products.get(s.productId).name)).append(" (").append(s.type.toLowerCase()).append(")</li>");
        }
        return sb.append("</ul>").toString();
    }

    Reply calendar(Call c) {
        Person p = sessionPerson(c);
        if (p == null) return sessionError();
        StringBuilder sb = new StringBuilder(who(p)).append("<h2>Live classes</h2><ul>");
        for (JsonObject o : store.liveClasses) {
            sb.append("<li>").append(esc(Store.str(o, "when"))).append(": ").append(esc(Store.str(o, "title"))).append("</li>");
        }
        sb.append("</ul>");
        Package pkg = store.activePackage(p);
        if (pkg != null) sb.append("<p>Your ").append(esc(pkg.name)).append(" package renews on ").append(p.mainSubscription.endDate).append(".</p>");
        return ok("Calendar", sb.toString());
    }

    Reply discussion(Call c) {
        Person p = sessionPerson(c);
        if (p == null) return sessionError();
        StringBuilder sb = new StringBuilder(who(p));
        int shown = 0;
        for (Subscription s : p.subscriptions) {
            for (JsonObject post : store.discussions) {
                if (!s.productId.equals(Store.str(post, "product_id"))) continue;
                sb.append("<div class=\"post\"><b>").append(esc(store.products.get(s.productId).name)).append("</b> - ")
                        .append(esc(Store.str(post, "author"))).append(": ").append(esc(Store.str(post, "text"))).append("</div>");
                shown++;
            }
        }
        if (shown == 0) sb.append("<p>No discussions for your courses yet.</p>");
        return ok("Discussion", sb.toString());
    }

    Reply report(Call c) {
        Person p = sessionPerson(c);
        if (p == null) return sessionError();
        StringBuilder sb = new StringBuilder(who(p)).append("<table id=\"report\"><tr><th>Course</th><th>Access</th><th>Lessons</th></tr>");
        for (Subscription s : p.subscriptions) {
            JsonObject sub = store.subscriptionJson(s);
            sb.append("<tr><td>").append(esc(store.products.get(s.productId).name)).append("</td><td>").append(esc(s.type))
                    .append("</td><td>").append(store.lessons(Store.str(sub, "name")).size()).append("</td></tr>");
        }
        return ok("Report", sb.append("</table>").toString());
    }

    /** A subscription the signed-in person may open: their own or their child's. */
    private Subscription ownSubscription(Person p, String id) {
        Subscription s = store.subscription(id);
        return s != null && store.actsFor(p, store.persons.get(s.personId)) ? s : null;
    }

    Reply pastPaper(Call c, String subscriptionId) {
        Person p = sessionPerson(c);
        if (p == null) return sessionError();
        Subscription s = ownSubscription(p, subscriptionId);
        if (s == null) return Reply.html(404, page("Not found", "<p class=\"error\" id=\"error\">This course is not in your locker.</p>"));
        Product product = store.products.get(s.productId);
        StringBuilder sb = new StringBuilder(who(p));
        for (JsonElement l : store.lessons(Store.str(store.subscriptionJson(s), "name"))) {
            JsonObject lesson = l.getAsJsonObject();
            sb.append("<h2>").append(esc(Store.str(lesson, "name"))).append("</h2>");
            for (JsonElement ce : lesson.getAsJsonArray("contents")) {
                String data = Store.str(ce.getAsJsonObject(), "data");
                sb.append("<h3>").append(esc(Store.str(ce.getAsJsonObject(), "name"))).append("</h3>").append(data == null ? "" : data);
            }
        }
        return ok(product.name, sb.toString());
    }

    /** subId/S/courseId/C/lessonId/L/contentId/X */
    Reply lmsContent(Call c, String[] parts) {
        Person p = sessionPerson(c);
        if (p == null) return sessionError();
        Map<String, String> ids = new LinkedHashMap<>();
        for (int i = 0; i + 1 < parts.length; i += 2) ids.put(parts[i], parts[i + 1]);
        Subscription s = ownSubscription(p, ids.get("subId"));
        // The course a subscription opens: the trial course for a free one.
        String course = s == null ? null : Store.str(store.subscriptionJson(s), "name");
        JsonObject content = null;
        if (course != null && course.equals(ids.get("courseId"))) {
            for (JsonElement l : store.lessons(course)) {
                if (!Store.str(l.getAsJsonObject(), "id").equals(ids.get("lessonId"))) continue;
                for (JsonElement ce : l.getAsJsonObject().getAsJsonArray("contents")) {
                    if (Store.str(ce.getAsJsonObject(), "id").equals(ids.get("contentId"))) content = ce.getAsJsonObject();
                }
            }
        }
        if (content == null) return Reply.html(404, page("Not found", "<p class=\"error\" id=\"error\">This lesson is not part of your course.</p>"));
        String type = Store.str(content, "type"), data = Store.str(content, "data");
        String body = who(p) + "<p id=\"type\">" + esc(type) + "</p>" + (data == null ? "" : data);
        if ("test".equals(type)) {
            body += "<form id=\"quiz\"><p>Question 1: how sure are you about this lesson?</p>"
                    + "<label><input type=\"radio\" name=\"q1\" value=\"a\"> Very sure</label>"
                    + "<label><input type=\"radio\" name=\"q1\" value=\"b\"> Not yet</label></form>";
        }
        return ok(Store.str(content, "name"), body);
    }

    Reply live(Call c) {
        StringBuilder sb = new StringBuilder("<ul id=\"live\">");
        for (JsonObject o : store.liveClasses) {
            sb.append("<li>").append(esc(Store.str(o, "title"))).append(", ").append(esc(Store.str(o, "when")))
                    .append(", with ").append(esc(Store.str(o, "teacher"))).append("</li>");
        }
        return ok("Live classes", sb.append("</ul>").toString());
    }

    // ---------------------------------------------------------------- placeholder icons

    /** A small solid PNG whose colour follows the name, so icons tell apart. */
    static Reply icon(String name) {
        int[] colours = {0x1A3C8C, 0xF2A51A, 0x2E7D32, 0xC62828, 0x6A1B9A, 0x00838F, 0x5D4037, 0x455A64};
        int rgb = colours[Math.floorMod(name.hashCode(), colours.length)];
        try {
            return new Reply(200, "image/png", png(64, 64, rgb));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < height; y++) {
                z.write(0);
                for (int x = 0; x < width; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
