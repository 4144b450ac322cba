/*
 * Exercises the deep-link handler against the API host named by the oneonone.api.host system
 * property. One test signs in through the web page that FlowLoginActivity opens and hands the
 * resulting redirect to the WebView client. The other starts DeepLinkHandler directly with a link
 * for an unfinished signup. Both tests rely on signInOnFlowPage, which fetches the page over HTTP,
 * posts its form and returns the redirect Location, because Robolectric's WebView executes
 * nothing. The assertions compare the link's query parameters with what the app kept: the database
 * session, or the registration form and shared preferences.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import androidx.fragment.app.FragmentActivity;
import application.oneonone.AppDriver;
import application.oneonone.R;
import communication.APIEndpoints;
import communication.models.CRegistrationForm;
import communication.models.Session;
import fragments.signup.student_signup.PersonalInformationFragment;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import utils.db.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkHandlerTest {

    @Test
    public void flowIdSignInHandsTheAppLinkToTheDeepLinkHandlerWhichSignsIn() throws Exception {
        AppDriver app = new AppDriver().launch().click("login").click("flow_login_button");
        assertTrue(app.current instanceof FlowLoginActivity);
        WebView web = (WebView) app.view("webview");
        String page = shadowOf(web).getLastLoadedUrl();
        // The host property is concatenated with the path and no separator, so the URL matches
        // only when the property already ends in a slash.
        assertEquals(System.getProperty("oneonone.api.host") + "user/flowLogin?mobile=1", page);

        // Robolectric's WebView runs no pages: the page's form is sent here, and its redirect is
        // handed to the WebView's client as the WebView would.
        String link = signInOnFlowPage(page, "sam.student@example.com", "student123");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        // settle lets the activity the handler starts come up before app.current is checked.
        app.settle();

        assertTrue(app.current instanceof MainActivity);
        // The stored session must carry exactly the session and refresh_token values from the
        // link, plus the signed-in account's email.
        Session session = new DatabaseHelper(app.current).getSession();
        assertEquals(Uri.parse(link).getQueryParameter("session"), session.sessionKey);
        assertEquals(Uri.parse(link).getQueryParameter("refresh_token"), session.refreshToken);
        assertEquals("sam.student@example.com", session.user.email);
    }

    @Test
    public void deepLinkOfAnUnfinishedFlowSignupContinuesTheSignup() throws Exception {
        // Uses the endpoint constant rather than a page the app opened, so no activity runs during
        // sign-in; this account's link reports registration_completed=0.
        Uri link = Uri.parse(signInOnFlowPage(APIEndpoints.flowLogin, "tom.newman@example.com", "newstudent1"));
        assertEquals("0", link.getQueryParameter("registration_completed"));

        // Built with an ACTION_VIEW intent carrying the link, the handler must finish at once and
        // leave only the activity it started, which AppDriver then takes over.
        DeepLinkHandler handler = Robolectric.buildActivity(DeepLinkHandler.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        assertTrue(handler.isFinishing());
        AppDriver app = new AppDriver().start(shadowOf(handler).getNextStartedActivity()).click("student_account");

        // The signup state is read back from the application object: registration type FLOWID plus
        // the session and user_id taken from the link.
        CRegistrationForm form = ((MyApplication) AppDriver.app()).registrationForm;
        assertEquals("FLOWID", form.current_registration_type);
        assertEquals(link.getQueryParameter("session"), form.registration_session_id);
        assertEquals(link.getQueryParameter("user_id"), form.user_id);
        // Waits for the signup frame to reach the personal information step; the session id must
        // also be persisted under registration_session_id.
        app.until(() -> ((FragmentActivity) app.current).getSupportFragmentManager()
                .findFragmentById(R.id.signup_frame) instanceof PersonalInformationFragment);
        assertEquals(form.registration_session_id, PreferenceManager.getDefaultSharedPreferences(AppDriver.app())
                .getString("registration_session_id", null));
    }

    /** Sends the Flow ID page's sign-in form and returns where its answer redirects. */
    private static String signInOnFlowPage(String pageUrl, String email, String password) throws Exception {
        // Redirects are not followed, so the 3xx answer itself is returned and its Location header
        // can be read.
        OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
        HttpUrl page = HttpUrl.get(pageUrl);
        String html;
        try (Response r = http.newCall(new Request.Builder().url(page).build()).execute()) {
            html = r.body().string();
        }
        // Takes the action of the first form tag by regex; the page HTML is the failure message,
        // so a page with no form shows its contents.
        Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]+)\"").matcher(html);
        assertTrue(html, action.find());
        FormBody form = new FormBody.Builder().add("email", email).add("password", password).build();
        // The action is resolved against the page URL, so a relative action works; the answer must
        // be a redirect, and its status code is the failure message.
        try (Response r = http.newCall(new Request.Builder().url(page.resolve(action.group(1))).post(form).build()).execute()) {
            assertTrue(String.valueOf(r.code()), r.isRedirect());
            return r.header("Location");
        }
    }
}
