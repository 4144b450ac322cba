// Stand-in for the app's platform server: one incoming request, parsed.
package stubs.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query, form fields and the "params" JSON array of a request. The body is read the way the app
 * sends it: "params=%5B..." is URL-decoded, "params=[..." is taken literally (no "+" to space, no
 * split on "&"), anything else is an ordinary form.
 */
final class Call {

    final String method, path, body;
    final Map<String, String> query;
    final Map<String, String> form = new LinkedHashMap<>();
    /** The params array, or null when the body carried none or it was not valid JSON. */
    JsonArray params;

    Call(String method, String path, String rawQuery, String body) {
        this.method = method;
        this.path = path;
        this.body = body == null ? "" : body;
        this.query = parseForm(rawQuery);
        String text = null;
        if (this.body.startsWith("params=%5B")) {
            int end = this.body.indexOf('&');
            text = decode(this.body.substring("params=".length(), end < 0 ? this.body.length() : end));
        } else if (this.body.startsWith("params=[")) {
            text = this.body.substring("params=".length());
        } else {
            form.putAll(parseForm(this.body));
            text = form.get("params");
        }
        if (text != null) {
            try {
                JsonElement e = JsonParser.parseString(text);
                if (e.isJsonArray()) params = e.getAsJsonArray();
            } catch (RuntimeException e) {
                params = null;
            }
        }
    }

    String q(String name) {
        return query.get(name);
    }

    String f(String name) {
        String v = form.get(name);
        return v == null ? "" : v.trim();
    }

    JsonElement param(int i) {
        if (params == null || i >= params.size()) return null;
        return params.get(i);
    }

    /** A params element as text, or null when absent, JSON null or not a plain value. */
    String paramStr(int i) {
        JsonElement e = param(i);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    JsonObject paramObj(int i) {
        JsonElement e = param(i);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) map.put(decode(pair), "");
            else map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return map;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
