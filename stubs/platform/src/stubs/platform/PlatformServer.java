// Stand-in for the app's platform server: the HTTP server on 127.0.0.1 and the calls tests use.
package stubs.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.platform.Model.Person;
import stubs.platform.Model.Subscription;

/**
 * A small working replacement of the app's platform API server. API calls are
 * {@code /json?m=Module&f=function&...} and {@code /creditCard/op}; every API answer is HTTP 200
 * with the JSON envelope the app parses, unless a test refuses a function ({@link #refuse}). The web pages the app opens are served too (see
 * {@link Pages}). State lives in memory, seeded from {@code stubs/platform/data.json} in the
 * working directory (system property {@code stubs.platform.data} overrides the path). Session keys
 * expire after {@code stubs.platform.sessionTtlSeconds} (default 3600).
 */
public final class PlatformServer {

    interface Endpoint {
        Reply handle(Call call);
    }

    private final HttpServer http;
    private final Store store;
    private final Billing billing;
    private final Pages pages;
    private final Map<String, Endpoint> routes = new HashMap<>();

    private PlatformServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        Accounts accounts = new Accounts(store);
        billing = new Billing(store);
        Carts carts = new Carts(store, billing);
        billing.setCarts(carts);
        pages = new Pages(store, accounts);
        accounts.register(routes);
        new Registration(store, accounts).register(routes);
        new Catalogue(store).register(routes);
        carts.register(routes);
        billing.register(routes);
        http.createContext("/", this::exchange);
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public static PlatformServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        long ttl = Long.getLong("stubs.platform.sessionTtlSeconds", 3600L);
        Store store = new Store(base, ttl * 1000L);
        Path data = Paths.get(System.getProperty("stubs.platform.data", "stubs/platform/data.json"));
        store.load(data);
        PlatformServer server = new PlatformServer(http, store);
        http.start();
        return server;
    }

    /** "http://127.0.0.1:PORT/" */
    public String baseUrl() {
        return store.baseUrl;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        PlatformServer server = start(port);
        System.out.println(server.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String query = ex.getRequestURI().getRawQuery();
            String path = ex.getRequestURI().getPath();
            System.err.println("[platform] " + ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            Call call = new Call(ex.getRequestMethod(), path, query, body);
            Reply reply;
            synchronized (store) {
                reply = route(call);
            }
            if (reply.location != null) ex.getResponseHeaders().add("Location", reply.location);
            ex.getResponseHeaders().add("Content-Type", reply.type);
            ex.getResponseHeaders().add("Cache-Control", "no-store");
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(Call call) {
        boolean api = call.path.equals("/json") || call.path.startsWith("/creditCard/");
        try {
            if (call.path.equals("/json")) {
                if (refused.contains(call.q("m") + "." + call.q("f"))) return refusal();
                Endpoint e = routes.get(call.q("m") + "." + call.q("f"));
                if (e == null) return Reply.fail("Unknown function " + call.q("m") + "." + call.q("f"));
                return e.handle(call);
            }
            if (call.path.startsWith("/creditCard/")) return billing.creditCard(call, call.path.substring("/creditCard/".length()));
            Reply page = pages.handle(call);
            if (page != null) return page;
            return Reply.html(404, Pages.page("Not found", "<p>There is nothing at " + Pages.esc(call.path) + ".</p>"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (api) return Reply.fail("The server could not handle this request");
            return Reply.html(500, Pages.page("Error", "<p>The server could not show this page.</p>"));
        }
    }

    // ---------------------------------------------------------------- for tests

    /** The billing stand-in; it declines until a test calls {@code billing().setPaid(true)}. */
    public Billing billing() {
        return billing;
    }

    private volatile Set<String> refused = Set.of();
    private volatile int refusedStatus;

    /**
     * Tests only: calls to the API functions named ("Module.function") answer HTTP {@code status}
     * with {"success":false,"data":null} until this is called with none.
     */
    public void refuse(int status, String... functions) {
        refusedStatus = status;
        refused = Set.copyOf(Arrays.asList(functions));
    }

    private Reply refusal() {
        Reply r = Reply.fail("Refused for a test", com.google.gson.JsonNull.INSTANCE);
        return new Reply(refusedStatus, r.type, r.body);
    }

    /** Makes a session key expire now, as if its time had run out. */
    public void expireSession(String sessionKey) {
        synchronized (store) {
            Model.Session s = store.sessions.get(sessionKey);
            if (s != null) s.expiresAt = 0;
        }
    }

    /** Revokes a refresh token; loginByRefreshToken then answers {"success":true,"data":[false]}. */
    public void revokeRefreshToken(String refreshToken) {
        synchronized (store) {
            store.refreshTokens.remove(refreshToken);
        }
    }

    /** The messages "mailed" to an address, oldest first. */
    public List<String> mailTo(String email) {
        synchronized (store) {
            return new ArrayList<>(store.outbox.getOrDefault(email.toLowerCase(), new ArrayList<>()));
        }
    }

    /** The latest sign-up verification code mailed to an address, or null. */
    public String lastVerificationCode(String email) {
        List<String> mail = mailTo(email);
        for (int i = mail.size() - 1; i >= 0; i--) {
            Matcher m = Pattern.compile("verification code is (\\d{6})").matcher(mail.get(i));
            if (m.find()) return m.group(1);
        }
        return null;
    }

    /**
     * Makes a finished account that can sign in at once, with onboarding not completed. Returns
     * its person id.
     */
    public String createAccount(String userType, String email, String password, String firstName, String lastName) {
        synchronized (store) {
            if (store.personByEmail(email) != null) throw new IllegalArgumentException("e-mail already registered: " + email);
            Person p = store.newPerson(userType, email, firstName, lastName);
            p.password = password;
            p.registrationCompleted = true;
            p.onboardingCompleted = false;
            return p.id;
        }
    }

    /** Links a guardian and a student (both by e-mail), active or as a pending request. */
    public void link(String guardianEmail, String studentEmail, boolean active) {
        synchronized (store) {
            Person g = person(guardianEmail), s = person(studentEmail);
            Model.Relation r = store.relation(g.id, s.id);
            if (r == null) store.relations.add(new Model.Relation(g.id, s.id, active));
            else r.active = active;
        }
    }

    /** Sets the onboarding record kept in the user object's extra_params. */
    public void setOnboardingCompleted(String email, boolean completed) {
        synchronized (store) {
            person(email).onboardingCompleted = completed;
        }
    }

    public String personId(String email) {
        synchronized (store) {
            return person(email).id;
        }
    }

    public String userId(String email) {
        synchronized (store) {
            return person(email).userId;
        }
    }

    /** True once the account's sign-up has finished. */
    public boolean registrationCompleted(String email) {
        synchronized (store) {
            return person(email).registrationCompleted;
        }
    }

    /** Gives the person a course, FREE or PREMIUM, as the subscription calls do. */
    public void subscribe(String email, String productId, String type) {
        synchronized (store) {
            store.subscribe(person(email), store.products.get(productId), type);
        }
    }

    /** The person's courses as product id to FREE or PREMIUM. */
    public Map<String, String> subscriptions(String email) {
        synchronized (store) {
            Map<String, String> map = new LinkedHashMap<>();
            for (Subscription s : person(email).subscriptions) map.put(s.productId, s.type);
            return map;
        }
    }

    /** The name of the person's running package, or null. */
    public String mainSubscription(String email) {
        synchronized (store) {
            Model.Package p = store.activePackage(person(email));
            return p == null ? null : p.name;
        }
    }

    /** Linked Flow account numbers and saved card names of the person. */
    public List<String> paymentAccounts(String email) {
        synchronized (store) {
            List<String> list = new ArrayList<>();
            for (Map<String, String> a : person(email).flowAccounts) list.add("FLOW " + a.get("account_number"));
            for (Map<String, String> a : person(email).creditCards) list.add("CARD " + a.get("displayName"));
            return list;
        }
    }

    /** Messages sent through the contact page. */
    public List<Map<String, String>> contactMessages() {
        synchronized (store) {
            return new ArrayList<>(store.contactMessages);
        }
    }

    private Person person(String email) {
        Person p = store.personByEmail(email);
        if (p == null) throw new IllegalArgumentException("no account with e-mail " + email);
        return p;
    }
}
