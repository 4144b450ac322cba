/*
 * Refreshes the session with the stored refresh token, then loads the cart's card form URL into a
 * WebView with JavaScript turned on. When a page at the 3-D Secure callback URL finishes loading,
 * injected script passes its HTML to a JavaScript bridge. The bridge cuts out the authResponse
 * object and posts it with the cart's fac_id. Server replies come back through the HttpCallback
 * methods and are told apart by request id. Success and every error path end in a card refetch
 * that pops this fragment. loadedUrl and errors are shared between the WebView client, the bridge
 * thread and the HTTP callbacks.
 */
package fragments.payment;

import activities.MyApplication;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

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

public class CreditCardWebformFragment extends Fragment implements OkHttpCallUtil.HttpCallback {

    private ProgressBarDialog progressBarDialog;
    private DatabaseHelper databaseHelper;
    private int current;
    private TabLayout tabLayout;
    MyApplication myApplication;
    public String formData;
    private View mView;
    /**
     * Volatile because onPageStarted writes it on the UI thread while parseHTML, a
     * JavascriptInterface method, reads it on the bridge's own thread.
     */
    private volatile String loadedUrl;
    /**
     * Each failure path sets this before calling displayErrors(), which shows it.
     */
    String errors = null;

    public CreditCardWebformFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_upreport, container, false);
        mView = rootView;

        myApplication = (MyApplication) getActivity().getApplicationContext();

        databaseHelper = new DatabaseHelper(getContext());

        // Request id is derived from the route template, not the filled-in route
        String refreshRoute = "json?m=User&f=loginByRefreshToken&s=:sessionId".replace(":sessionId", SessionStore.getInstance().getSession(getContext()).sessionKey);
        // onSuccess checks only for the FAC request id; any other id is handled as this refresh
        // reply.
        int refreshRouteId = "json?m=User&f=loginByRefreshToken&s=:sessionId".hashCode();

        // The refresh token goes in as the only element of a JSON array string, wrapped in quotes.
        String param = "params=[\"" + SessionStore.getInstance().getSession(getContext()).refreshToken + "\"]";

        // The form is not shown yet; display runs only once this refresh succeeds.
        OkHttpCallUtil.post(refreshRouteId, refreshRoute, param, this);

        return rootView;

    }

    /**
     * Touches the WebView, so it must run on the UI thread; onSuccess posts it there.
     */
    private void display() {
        progressBarDialog = new ProgressBarDialog(getActivity());

        final WebView myWebView = (WebView) mView.findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        // Exposed to page scripts as window.HtmlViewer, the name the injected javascript: URL
        // calls.
        myWebView.addJavascriptInterface(new MyJavaScriptInterface(getContext()), "HtmlViewer");
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner would cover the bank's page, which the user has to answer.
                progressBarDialog.dismiss();
                // On the callback page, loads a script that sends the whole document's HTML to
                // parseHTML.
                if (url.contains("creditCard/callback3dSecure"))
                    myWebView.loadUrl("javascript:window.HtmlViewer.parseHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadedUrl = url;
                Log.e("hh", url);
            }
        });


        // The cart's card_form_data is loaded as a URL.
        myWebView.loadUrl(myApplication.cart.card_form_data);

    }

    class MyJavaScriptInterface {

        private Context ctx;

        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void parseHTML(String html) {
            String url = loadedUrl;
            // Checked again because another page may have started while the HTML was in transit.
            if (html == null || url == null || !url.contains("creditCard/callback3dSecure")) {
                return;
            }
            if (html.contains("authResponse")) {
                // Takes the first "{" after the key and the first "}" after that, so only a flat
                // object is captured. For example, authResponse =
                // {"ResponseCode":"1","ReasonCodeDesc":"ok"} yields exactly the braces and what
                // lies between them.
                int authResponseStartIndex = html.indexOf("{", html.indexOf("authResponse"));
                int authResponseEndIndex = html.indexOf("}", authResponseStartIndex) + 1;

                String authResponseString = html.substring(authResponseStartIndex, authResponseEndIndex);
                try {

                    JsonObject authResponse = new JsonParser().parse(authResponseString).getAsJsonObject();
                    // Only ResponseCode "1" goes on; any other code shows ReasonCodeDesc and
                    // leaves the screen.
                    if (!authResponse.get("ResponseCode").getAsString().equals("1")) {
                        errors = authResponse.get("ReasonCodeDesc").getAsString();
                        displayErrors();
                        return;
                    }

                    // Forwards the raw text; sendFACRequest parses it again into a JSON object.
                    sendFACRequest(myApplication.cart.fac_id, authResponseString);

                } catch (Exception e) {
                    errors = e.getMessage();
                    displayErrors();
                }
            }
        }
    }

    /**
     * Builds params as a two-element array, the fac_id as a JSON string and then the auth object,
     * for example ["id",{...}]. The id is the hash of the route template, as onSuccess expects.
     */
    public void sendFACRequest(String fac_id, String authResponse) {

        String handle3DSRequest = "json?m=FacRequest&f=handleTokenize3DSReponse&s=:s".replace(":s", SessionStore.getInstance().getSession(getContext()).sessionKey);
        int handle3DSRequestId = "json?m=FacRequest&f=handleTokenize3DSReponse&s=:s".hashCode();

        JsonArray params = new JsonArray();
        params.add(new Gson().toJsonTree(fac_id));
        params.add(new JsonParser().parse(authResponse).getAsJsonObject());
        String param = "params=" + params.toString();

        OkHttpCallUtil.post(handle3DSRequestId, handle3DSRequest, param, this);
    }


    /**
     * The reply goes to loadCreditCard, which pops this fragment whether or not cards changed.
     */
    public void fetchLinkedCreditCards() {

        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();

        myApplication.cart.setCallBackFunction(this, "loadCreditCard");
        myApplication.cart.fetchCreditCards();
    }

    public void loadCreditCard() {
        // The spinner exists only once display() ran; a failed session refresh comes here first.
        if (progressBarDialog != null)
            progressBarDialog.dismiss();

        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();

        // Leaves this screen and returns to whatever is below it on the back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Every error path ends in a card refetch, whose callback pops this fragment, so an error also
     * leaves the screen. A failure that arrives after the user left shows nothing.
     */
    public void displayErrors() {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(), errors, Toast.LENGTH_LONG).show();
            }
        });
        fetchLinkedCreditCards();
    }

    /**
     * Reached when the card refetch itself failed: the screen is left without fetching again.
     */
    public void displayErrors(final String errors) {
        try {
            progressBarDialog.dismiss();
        } catch (Throwable e) {
            Log.e("Fail Close Progress", e.getMessage());
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getBaseContext(), errors, Toast.LENGTH_LONG).show();
            }
        });
        loadCreditCard();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MyApplication) getActivity().getApplication()).trackScreen("Reports Screen");
    }

    @Override
    public void onFailure(int requestId, Response response, Throwable e) {
        errors = response.message();
        displayErrors();
    }

    @Override
    public void onRequestFailure(int requestId, Call call, Throwable e) {
        this.errors = "Request Failed";
        displayErrors();
    }

    @Override
    public void onSuccess(int requestId, Call call, Response response) {

        // The FAC reply is recognized by the hash of its route template, the same value
        // sendFACRequest used.
        if (requestId == "json?m=FacRequest&f=handleTokenize3DSReponse&s=:s".hashCode()) {
            try {
                String result = new ResponseHandler().handle(response, call);
                JsonObject resultData = new JsonParser().parse(result).getAsJsonObject();
                // A value other than "true" shows the server's reason and leaves the screen like
                // any other error.
                if (resultData.get("success").getAsString().equals("true")) {
                    // Success also leaves the screen, once the refetch completes.
                    fetchLinkedCreditCards();
                } else {
                    errors = resultData.has("message") ? resultData.get("message").getAsString() : "Failed To add card, please ensure the information entered is correct";
                    displayErrors();
                }
            } catch (Exception e) {
                errors = e.getMessage();
                Log.e("Error", e.getMessage());
                displayErrors();
            }
        } else {
            // The session refresh reply: the decoded data becomes the new sessionKey, and the
            // whole session is saved to the database so later requests use the new key.
            try {
                String result = new ResponseHandler().handle(response, call);
                JsonParser parser = new JsonParser();
                JsonElement data = parser.parse(result).getAsJsonObject().get("data");

                SessionStore.getInstance().getSession(getContext()).sessionKey = JSONDecoder.getObject(new RefreshDescriptor(), data);

                Gson gson = new Gson();
                String sessionString = gson.toJson(SessionStore.getInstance().getSession(getContext()));
                databaseHelper.updateSession(sessionString);
                // The reply can arrive after the fragment has left its activity; then the form is
                // not shown.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        display();
                    }
                });

            } catch (InvalidArgumentException | JsonSyntaxException e) {
                errors = e.getMessage();
                Log.e("Error", e.getMessage());
                displayErrors();
            }

        }

    }
}
