/*
 * A reports screen that first renews the session. When the view is created, it posts the refresh
 * token, with the current session key in the URL. On success it decodes a new session key from
 * "data", stores it in the SessionStore session and saves that session as JSON through
 * DatabaseHelper. Then, on the UI thread, it loads the report URL with the new key into a WebView,
 * with a progress dialog shown until a page finishes. Failures leave the page blank.
 */
package fragments;

import activities.MyApplication;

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

import utils.ProgressBarDialog;
import utils.db.DatabaseHelper;
import utils.session.SessionStore;

public class UPReportFragment extends Fragment implements OkHttpCallUtil.HttpCallback {

    private View mView;
    private int current;
    private DatabaseHelper databaseHelper;
    private ProgressBarDialog progressBarDialog;
    private TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_upreport, container, false);

        databaseHelper = new DatabaseHelper(getContext());

        // Only one request is sent, so onSuccess does not check its tag.
        OkHttpCallUtil.post("json?m=User&f=loginByRefreshToken&s=:sessionId".hashCode(), "json?m=User&f=loginByRefreshToken&s=:sessionId".replace(":sessionId", SessionStore.getInstance().getSession(getContext()).sessionKey), "params=[\"" + SessionStore.getInstance().getSession(getContext()).refreshToken + "\"]", this);

        return mView;
    }

    private void display() {

        // Created only here, after a successful refresh, so a failed refresh never shows the
        // dialog.
        progressBarDialog = new ProgressBarDialog(getActivity());

        WebView webView = (WebView)mView.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        // Handle page finished loading so we know when the spinner should dismiss
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // onPageFinished can fire for more than one page load, and each call dismisses the
                // same dialog again.
                progressBarDialog.dismiss();

            }
        });

        // The ":sessionId" placeholder takes the key just stored by onSuccess.
        webView.loadUrl(APIEndpoints.reportUrl.replace(":sessionId", SessionStore.getInstance().getSession(getContext()).sessionKey));

    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication application = ((MyApplication) getActivity().getApplication());
        // Logged as a screen view each time the fragment resumes.
        application.trackScreen("Reports Screen");
    }

    @Override
    public void onSuccess(int tag, Call call, Response response) {

        try {

            String json = new ResponseHandler().handle(response, call);

            JsonElement data = new JsonParser().parse(json).getAsJsonObject().get("data");

            // The cached session object is updated in place, so later reads from SessionStore see
            // the new key.
            SessionStore.getInstance().getSession(getContext()).sessionKey = JSONDecoder.getObject(new RefreshDescriptor(), data);

            // Saved before the attachment check, so the renewed session is kept even if the user
            // has already left.
            databaseHelper.updateSession(new Gson().toJson(SessionStore.getInstance().getSession(getContext())));

            if(getActivity() == null)

                return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // display touches views and creates a dialog, so it runs on the main thread.
                    display();
                }
            });


            }

        catch (InvalidArgumentException e) {

        }

    }

    /**
     * Both failure paths do nothing, and the WebView stays empty.
     */
    @Override
    public void onFailure(int tag, Response response, Throwable throwable) {

    }

    @Override
    public void onRequestFailure(int tag, Call call, Throwable throwable) {

    }
}
