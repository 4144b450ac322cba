/*
 * Shows a contact page inside a web view, loaded from the contact endpoint with JavaScript turned
 * on. The progress dialog created at start is dismissed once the page finishes loading. The back
 * control closes the activity, and the settings helper attaches its overflow menu to the root
 * content view.
 */
package activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import application.oneonone.R;

import communication.APIEndpoints;

import utils.ProgressBarDialog;
import utils.SettingsHelper;
import utils.db.DatabaseHelper;

public class ContactActivity extends AppCompatActivity implements View.OnClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ProgressBarDialog progressBarDialog = new ProgressBarDialog(this);
        setContentView(R.layout.activity_contactus);
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        findViewById(R.id.course_back).setOnClickListener(this);

        // The client is set before loadUrl so that the finish callback is already in place for the
        // first page load.
        WebView webview = findViewById(R.id.webview);
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBarDialog.dismiss();
            }});

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webview.loadUrl(APIEndpoints.contact);

        new SettingsHelper(this,databaseHelper).initOverflow(findViewById(android.R.id.content));
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.course_back:
                finish();
                break;
        }
    }
}
