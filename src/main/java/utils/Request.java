/*
 * Sends a request only after renewing the session: go() posts a refresh-token login and registers
 * this object as that call's callback. On success, onSuccess decodes the new session key from the
 * reply's "data" field, stores it on the SessionStore session and in the database, then sends the
 * original GET or POST with cb as its callback. The repeated request therefore reports straight to
 * the caller, while failures of the refresh call are forwarded to cb unchanged.
 */
package utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import communication.InvalidArgumentException;
import communication.OkHttpCallUtil;
import communication.ResponseHandler;
import communication.descriptors.JSONDecoder;
import communication.descriptors.RefreshDescriptor;

import okhttp3.Call;
import okhttp3.Response;

import utils.db.DatabaseHelper;
import utils.session.SessionStore;

public class Request implements OkHttpCallUtil.HttpCallback {
    private Context mContext;
    private OkHttpCallUtil.HttpCallback cb;
    /**
     * Either "POST" or "GET", set by whichever constructor ran; onSuccess reads it to choose how
     * to repeat the request.
     */
    private String method;
    private int requestId;
    /**
     * May contain the ":sessionId" placeholder, which post() and get() fill at send time, so the
     * repeated request carries the refreshed key.
     */
    private String url;
    /**
     * Left null by the GET constructor.
     */
    private String body;

    public Request(Context mContext, int requestId, String url, String body, OkHttpCallUtil.HttpCallback cb) {
        this.mContext = mContext;
        this.method = "POST";
        this.requestId = requestId;
        this.url = url;
        this.body = body;
        this.cb = cb;
    }

    public Request(Context mContext, int requestId, String url, OkHttpCallUtil.HttpCallback cb) {
        this.mContext = mContext;
        this.method = "GET";
        this.requestId = requestId;
        this.url = url;
        this.cb = cb;
    }

    /**
     * Refreshes the session, then repeats the original request on success.
     */
    public void go() {
        // The refresh call's ID is the String hash code of its URL template, the same value on
        // every call; its reply comes back to this object, not to cb.
        OkHttpCallUtil.post("json?m=User&f=loginByRefreshToken&s=:sessionId".hashCode(), "json?m=User&f=loginByRefreshToken&s=:sessionId"
                .replace(":sessionId", SessionStore.getInstance().getSession(mContext).sessionKey), "params=[\"" + SessionStore.getInstance().getSession(mContext).refreshToken + "\"]", this);
    }

    private void post() {
        OkHttpCallUtil.post(requestId, url
                .replace(":sessionId", SessionStore.getInstance().getSession(mContext).sessionKey), body, cb);
    }

    private void get() {
        OkHttpCallUtil.get(requestId, url
                .replace(":sessionId", SessionStore.getInstance().getSession(mContext).sessionKey), cb);
    }

    /**
     * Failures of the refresh call reach the caller's callback with the refresh call's ID, not
     * requestId. A refresh reply without a usable session key comes to onFailure as well, with
     * the decoding error.
     */
    @Override
    public void onFailure(int id, Response response, Throwable error) {
        cb.onFailure(id,response,error);
    }

    @Override
    public void onRequestFailure(int id, Call call, Throwable error) {
        cb.onRequestFailure(id,call,error);
    }

    @Override
    public void onSuccess(int id, Call call, Response response) {
        try {
            DatabaseHelper db = new DatabaseHelper(mContext);
            ResponseHandler handler = new ResponseHandler();
            String jsonString = handler.handle(response, call);
            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(jsonString).getAsJsonObject().get("data");
            RefreshDescriptor refreshDescriptor = new RefreshDescriptor();
            SessionStore.getInstance().getSession(mContext).sessionKey = JSONDecoder.getObject(refreshDescriptor, jsonElement);
            // Persists the whole session as JSON in database row 0, so the new key outlives the
            // process.
            db.updateSession(new Gson().toJson(SessionStore.getInstance().getSession(mContext)));
            if (method.equals("GET")) {
                get();
            } else if (method.equals("POST")) {
                post();
            }
        } catch (InvalidArgumentException e) {
            cb.onFailure(id, response, e);
        }
    }
}
