// Stand-in for the app's platform server: the answers it sends.
package stubs.platform;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * One HTTP answer. API answers are always HTTP 200 with the envelope {"success":…,"data":…}; JSON
 * nulls are kept because the client needs some keys present even when empty.
 */
final class Reply {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final int status;
    final String type;
    final byte[] body;
    String location;

    Reply(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    static Reply json(JsonObject o) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static Reply ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("data", data);
        return json(o);
    }

    /** A refusal: success false, data of the type the client reads, and the reason. */
    static Reply fail(String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.add("data", data);
        o.addProperty("message", message);
        return json(o);
    }

    static Reply fail(String message) {
        return fail(message, new JsonArray());
    }

    static JsonArray array(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            if (v == null) a.add((String) null);
            else if (v instanceof JsonElement) a.add((JsonElement) v);
            else if (v instanceof Boolean) a.add((Boolean) v);
            else if (v instanceof Number) a.add((Number) v);
            else a.add(v.toString());
        }
        return a;
    }

    /** An empty HTTP 200 body: what the client takes as "no data, the session may have expired". */
    static Reply empty() {
        return new Reply(200, "application/json; charset=utf-8", new byte[0]);
    }

    static Reply html(int status, String html) {
        return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static Reply redirect(String location, String html) {
        Reply r = html(302, html);
        r.location = location;
        return r;
    }
}
