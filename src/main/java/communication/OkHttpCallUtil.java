package communication;

import activities.ConnectivityActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.Fragment;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import communication.models.CModel;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Every request is queued asynchronously through FirebasePerfOkHttpClient.enqueue. Callbacks run
 * on an OkHttp background thread, which is why UI work is posted with runOnUiThread.
 */
public class OkHttpCallUtil {
    private static OkHttpClient client;

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    public static final MediaType URLFORMENCODED
            = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    public static void get(final int requestId, String url, final HttpCallback callback) {
        call(requestId, "GET",
                url, null, false, callback);
    }

    public static void post(final int requestId, String url, String body, final HttpCallback callback) {
        call(requestId, "POST",
                url, body, false, callback);

    }

    public static void authenticatedGet(final int requestId, String url, final HttpCallback callback) {
        call(requestId, "GET",
                url, null, true, callback);
    }

    public static void authenticatedPost(final int requestId, String url, String body, final HttpCallback callback) {
        call(requestId, "POST",
                url, body, true, callback);

    }

    /**
     * Holds only the most recently created Call. cancelAllRequests therefore cancels just that
     * one.
     */
    private static Call call;

    private static void call(final int requestId, String type, String url, String body, boolean authenticated, final HttpCallback callback) {

        // A new client is built for every request, with a 5 s connect timeout and 60 s read and
        // write timeouts.
        client = new OkHttpClient().newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
        // The url must be relative: the platform host is always prepended.
        url = APIEndpoints.Shared.PLATFORM_API_HOST + url;

        // Non-GET bodies are sent form-encoded as UTF-8, not as JSON, and need a non-null body
        // string.
        Request request = new Request.Builder().url(url).method(type, type.equals("GET") ? null : RequestBody.create(URLFORMENCODED,body)).build();
        call = client.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply reaches callback.onFailure unless displayErrorDialog opened the
                // offline screen in place of the caller's.
                if (!response.isSuccessful()) {
                    if(displayErrorDialog())
                        return;
                    callback.onFailure(requestId, response, null);
                } else {
                    callback.onSuccess(requestId, call, response);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A transport error follows the same rule: onRequestFailure runs unless the offline
                // screen was opened. The call is cancelled either way.
                if (displayErrorDialog()) {
                    call.cancel();
                }else {
                    callback.onRequestFailure(requestId, call, e);
                    call.cancel();
                }
            }

            // Returns true when the offline screen was opened for an Activity or Fragment reached
            // directly or through CModel.callerObject. A CModel with another callerObject gets an
            // errors message and still receives the callback.
            public boolean displayErrorDialog(){
                if(callback instanceof Activity) {
                    return showDialog((Activity)callback);
                }
                else if(callback instanceof Fragment){
                    return showDialog(((Fragment) callback).getActivity());
                }
                else if(callback instanceof CModel) {
                    CModel model = (CModel) callback;
                    if(model.callerObject != null) {
                        if(model.callerObject instanceof Fragment){
                            return showDialog(((Fragment) model.callerObject).getActivity());
                        }else if(model.callerObject instanceof Activity){
                            return showDialog((Activity) model.callerObject);
                        }
                        model.errors = "Server Failed to respond, please check your connection";
                    }
                }
                return false;
            }

            // Navigation happens only when no network is active, and then true is returned.
            // Clearing the task leaves ConnectivityActivity as the only screen. When a network
            // exists, or the caller has already left its screen, nothing is shown and the
            // caller's callback reports the failure.
            public boolean showDialog(Activity activity){
                if (activity == null)
                    return false;
                ConnectivityManager cm =
                        (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnectedOrConnecting();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnected) {
                            Intent intent = new Intent(activity, ConnectivityActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent);
                        }
                    }
                });
                return !isConnected;
            }
        });
    }

    public static void cancelAllRequests(){
        if(call != null)
            call.cancel();
    }

    /**
     * onFailure gets HTTP error replies with a null throwable (utils.Request also passes on a
     * refresh reply it could not decode, with the decoding error). onRequestFailure gets I/O errors.
     * onSuccess gets responses with an unread body.
     */
    public interface HttpCallback {
        void onFailure(int requestId, Response response, Throwable throwable);
        void onRequestFailure(int requestId, Call call, Throwable throwable);
        void onSuccess(int requestId, Call call, Response response);
    }
}
