/*
 * Opens a past-paper page in a WebView for the subscription passed under the "subscriptionObject"
 * argument. The URL is APIEndpoints.pptUrl with ":id" replaced by the subscription id and
 * ":sessionId" by the current session key. A progress dialog is dismissed when the page finishes
 * loading.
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

import communication.APIEndpoints;
import communication.models.SubscriptionObject;

import utils.ProgressBarDialog;
import utils.session.SessionStore;

public class PastPaperFragment extends Fragment {
    private SubscriptionObject subscriptionObject;
    private ProgressBarDialog progressBarDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, so the arguments must already hold "subscriptionObject" before the
        // view is built.
        subscriptionObject = getArguments().getParcelable("subscriptionObject");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_pp, container, false);

        progressBarDialog = new ProgressBarDialog(getActivity(), true);

        WebView wView = (WebView) rootView.findViewById(R.id.webview);

        // Clearing history and cache makes each open fetch the page again rather than reuse stored
        // content.
        wView.clearHistory();

        wView.clearCache(true);

        wView.getSettings().setJavaScriptEnabled(true);

        wView.setWebViewClient( new WebViewClient() {
            public void onPageFinished( WebView view, String url ) {
                // onPageFinished can fire more than once for one load, so dismiss may run more
                // than once.
                progressBarDialog.dismiss();
            }
        } );

        wView.loadUrl(APIEndpoints.pptUrl.replace(":id", this.subscriptionObject.subscription.id).replace(":sessionId", SessionStore.getInstance().getSession(getContext()).sessionKey));

        return rootView;
    }
}
