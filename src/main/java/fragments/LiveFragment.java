/*
 * Shows the live page in a WebView with JavaScript enabled, clearing history and cache first so
 * stored content is not reused. A progress dialog is shown whenever a page starts loading and
 * closed when it finishes, and any SSL certificate error cancels the load.
 */
package fragments;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import communication.APIEndpoints;

import utils.ProgressBarDialog;

public class LiveFragment extends Fragment {

    private ProgressBarDialog progressBarDialog;
    @Override public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_live, container, false);

        // One dialog is reused for every navigation inside the WebView.
        progressBarDialog = new ProgressBarDialog(getActivity(), true);

        WebView webView = view.findViewById(R.id.webview);
        webView.clearHistory();
        // Passing true also deletes the cached files on disk, not just the in-memory cache.
        webView.clearCache(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBarDialog.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // This runs for each navigation, including links followed inside the page, so the
                // dialog shows again each time.
                progressBarDialog.show();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Reject pages with invalid certificates
                handler.cancel();
            }
        });
        webView.loadUrl(APIEndpoints.liveUrl);

        return view;
    }
}
