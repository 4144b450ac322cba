/*
 * Runs a browser sign-in inside a web view and hands the result back to the app. All cookies are
 * removed before the first page loads, so no cookies from earlier sessions remain. The client
 * keeps every navigation in this web view, except a URL containing the app's package string, which
 * is sent out as a view intent while this activity closes. For one specific flow login URL, it
 * also rewrites the stored cookies before loading that URL.
 */
package activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import application.oneonone.R;

import communication.APIEndpoints;

import utils.ProgressBarDialog;

public class FlowLoginActivity extends AppCompatActivity
{
    private WebView myWebView;
    ProgressBarDialog progressBarDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        progressBarDialog = new ProgressBarDialog(this);
        setContentView(R.layout.activity_flow_login);
        myWebView = findViewById(R.id.webview);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        final Activity activity = this;
        WebSettings webSettings = myWebView.getSettings();
        // A pop-up the page opens loads in this web view, whose client below takes the app link
        // the sign-in ends on; onCreateWindow is not called then.
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setDomStorageEnabled(true);
        // If a pop-up is requested, a new unattached web view is handed back through the transport
        // message; sendToTarget must follow setWebView for the page to receive it.
        myWebView.setWebChromeClient(new WebChromeClient() {
            public boolean onCreateWindow(final WebView view,
                                          boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(FlowLoginActivity.this);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }
        });
        myWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {

                progressBarDialog.dismiss();
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!progressBarDialog.isShowing()) progressBarDialog.show();
                super.onPageStarted(view, url, favicon);
            }



            // Both branches return true, so the web view never loads a URL by itself; the else
            // branch loads it explicitly with view.loadUrl.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.contains("application.oneonone")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    // The view is destroyed before finish, so no further page loads run after the
                    // link has been handed off.
                    myWebView.destroy();
                    activity.finish();
                } else {
                    // Reads the cookies stored for this URL, clears every cookie, then stores the
                    // saved string under the site root so it applies to every path. From Lollipop
                    // on, removal uses the callback form, which only logs the result; older
                    // versions use the older call.
                    if (url.equals("http://learning.example/user/flowLogin")) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        String cookieString = cookieManager.getCookie(url);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                                @Override
                                public void onReceiveValue(Boolean value) {
                                    Log.d("REMOVED", "Cookie removed: " + value);

                                }
                            });
                        } else {
                            cookieManager.removeAllCookie();

                        }

                        CookieManager.getInstance().setCookie("http://learning.example/", cookieString);
                        // Syncing flushes the cookie store so the rewritten cookie is written out.
                        CookieSyncManager.getInstance().sync();

                    }

                    view.loadUrl(url);


                    return true;
                }
                return true;
            }
        });

        myWebView.loadUrl(APIEndpoints.flowLogin);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myWebView != null) {
            myWebView.destroy();
        }
    }


}
