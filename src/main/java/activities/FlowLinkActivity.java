/*
 * Shows the flow page in a web view with JavaScript, DOM storage and pop-up windows enabled. A
 * progress dialog appears whenever a page starts loading and is dismissed when it finishes. The
 * back control closes the activity, and the web view is destroyed along with it.
 */
package activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import application.oneonone.R;

import communication.APIEndpoints;

import utils.ProgressBarDialog;

public class FlowLinkActivity extends AppCompatActivity {

    ProgressBarDialog progressBarDialog;
    private WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        progressBarDialog = new ProgressBarDialog(this);
        setContentView(R.layout.activity_flow_link);
        myWebView = findViewById(R.id.webview);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDomStorageEnabled(true);

        myWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {

                progressBarDialog.dismiss();
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The isShowing check stops repeated onPageStarted calls, for example during
                // redirects, from calling show on a dialog that is already visible.
                if (!progressBarDialog.isShowing()) progressBarDialog.show();
                super.onPageStarted(view, url, favicon);
            }

        });

        myWebView.loadUrl(APIEndpoints.flow);

        findViewById(R.id.back_to_course).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myWebView != null) {
            // Destroying the view frees its resources once the activity is gone; the view must not
            // be used after this.
            myWebView.destroy();
        }
    }
}
