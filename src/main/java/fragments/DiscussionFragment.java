/*
 * Shows the discussion web page in a WebView after refreshing the session. Creating the view posts
 * a login-by-refresh-token request, with the current session key in the URL and the refresh token
 * in the params. On success the value decoded from the data field becomes the new session key in
 * the shared SessionStore session, and the session is written to the database as JSON. The page is
 * then loaded on the UI thread with that key placed into the discussion URL. Failed requests and
 * decode errors leave the page unloaded.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class DiscussionFragment extends Fragment implements OkHttpCallUtil.HttpCallback
{
    private TabLayout tabLayout;
    private int current;
    private View mView;
    /**
     * Created in onCreateView before the request is posted, so it exists by the time onSuccess
     * saves the session.
     */
    DatabaseHelper databaseHelper;


    @Override public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_upreport, container, false);
        mView = view;
        databaseHelper = new DatabaseHelper(getContext());

        // The request type is the hashCode of the template, and onSuccess handles every reply
        // without checking it.
        OkHttpCallUtil.post(
                "json?m=User&f=loginByRefreshToken&s=:sessionId".hashCode(),
                "json?m=User&f=loginByRefreshToken&s=:sessionId".replace(":sessionId", SessionStore.getInstance().getSession(getContext()).sessionKey),
                "params=[\"" + SessionStore.getInstance().getSession(getContext()).refreshToken + "\"]",
                this
        );

        return view;
    }

    @Override
    public void onFailure(int requestType, Response response, Throwable error) { }

    @Override
    public void onRequestFailure(int requestType, Call call, Throwable error) { }

    private void display()
    {
        // Relies on mView, which is set in onCreateView, and on the refreshed key already being in
        // the session.
        WebView webView = mView.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        webView.loadUrl(APIEndpoints.discussionUrl.replace(":sessionId", SessionStore.getInstance().getSession(getContext()).sessionKey));
    }

    @Override
    public void onSuccess (int requestType, Call call, Response response)
    {
        try {
            String result = new ResponseHandler().handle(response, call);
            JsonElement data = new JsonParser().parse(result).getAsJsonObject().get("data");

            // The in-memory session is updated before it is serialized, so the stored copy carries
            // the new key.
            SessionStore.getInstance().getSession(getContext()).sessionKey = JSONDecoder.getObject(new RefreshDescriptor(), data);
            databaseHelper.updateSession(new Gson().toJson(SessionStore.getInstance().getSession(getContext())));

            // This check comes after the save, so the refreshed key is kept even if the user has
            // left the screen.
            if(getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    display();
                }
            });
        } catch (InvalidArgumentException e) {}
    }
}
