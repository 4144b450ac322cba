/*
 * Shows a calendar web page for the stored session. onCreateView first posts the stored refresh
 * token to refresh the login. onSuccess decodes a new session key from the reply's data and saves
 * it in SessionStore and in the database. Then, on the UI thread, display loads
 * APIEndpoints.calendarUrl with that key into a JavaScript-enabled WebView. The page only loads
 * after a refresh reply decodes without error.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import communication.APIEndpoints;
import communication.InvalidArgumentException;
import communication.OkHttpCallUtil;
import communication.ResponseHandler;
import communication.descriptors.JSONDecoder;
import communication.descriptors.RefreshDescriptor;

import okhttp3.Call;
import okhttp3.Response;

import utils.db.DatabaseHelper;
import utils.session.SessionStore;

public class CalendarFragment extends Fragment implements OkHttpCallUtil.HttpCallback {

    private TabLayout tabLayout;
    private int current;
    private View mView;
    DatabaseHelper databaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_upreport, container, false);
        databaseHelper = new DatabaseHelper(getContext());
        String url_template = "json?m=User&f=loginByRefreshToken&s=:sessionId";


        final String Url = url_template.replace(":sessionId", SessionStore.getInstance().getSession(getContext()).sessionKey);
        final String params = "params=[\"" + SessionStore.getInstance().getSession(getContext()).refreshToken + "\"]";
        // The hash of the template is the request id, though onSuccess does not compare it.
        final int CallID = url_template.hashCode();

        // Refresh the session first; the calendar is shown once a new session key arrives
        OkHttpCallUtil.post(CallID, Url, params, this);

        return mView;
    }

    private void display() {
        WebView myWebView = (WebView) mView.findViewById(R.id.webview);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        myWebView.setWebViewClient(new WebViewClient());

        String calendar_url = APIEndpoints.calendarUrl;
        // The key is read at display time, so it is the one onSuccess has just stored.
        calendar_url = calendar_url.replace(":sessionId", SessionStore.getInstance().getSession(getContext()).sessionKey);

        myWebView.loadUrl(calendar_url);
    }

    @Override
    public void onSuccess(int requestId, Call call, Response response) {
        try {
            ResponseHandler handler = new ResponseHandler();
            String obj = handler.handle(response, call);
            JsonElement joLogin = new JsonParser().parse(obj).getAsJsonObject().get("data");

            // A decode failure jumps to the catch below, which leaves the session as it was and
            // shows nothing.
            String sessionKey = JSONDecoder.getObject(new RefreshDescriptor(), joLogin);

            // The key is set on the shared session object before that object is serialized, so the
            // database copy carries the new key.
            SessionStore.getInstance().getSession(getContext()).sessionKey = sessionKey;

            (databaseHelper).updateSession(new Gson().toJson(SessionStore.getInstance().getSession(getContext())));

            // This check comes after saving: the new key is stored even if the fragment has been
            // detached, and only the display step is skipped.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    display();
                }
            });

        } catch (InvalidArgumentException e) {
        }
    }

    /**
     * Neither failure handler does anything, so a failed refresh leaves the page blank.
     */
    @Override
    public void onFailure(int requestId, Response response, Throwable throwable) {

    }

    @Override
    public void onRequestFailure(int requestId, Call call, Throwable throwable) {

    }
}
