/*
 * Walks the premium purchase from SubscriptionActivity into PaymentActivity: choosing a child, a
 * package and a plan, picking products within the package's quota, and paying by new card with 3D
 * Secure or through the other billing options and promo codes. Tests shape the stub platform's
 * answers with refuse, billing().setPaid and expireSession, and the @After method resets paid and
 * refusal state so that no test's setup carries into the next one. The helpers build on each
 * other: management signs in and opens subscriptions, products taps a package and a plan, and
 * payment adds one product and presses Next. tap finds targets by shown text, and shown reports
 * the visible fragment.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import application.oneonone.AppDriver;
import application.oneonone.Servers;
import fragments.payment.CreditCardFragment;
import communication.models.CSubscriptionType;
import communication.models.Session;
import fragments.payment.PaymentConfirmFragment;
import fragments.payment.PaymentFragment;
import fragments.payment.ProductGroupFragment;
import fragments.payment.SelectProductsFragment;
import fragments.signup.SignupSuccessFragment;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import utils.session.SessionStore;

/** Buying a premium package from subscription management: package, plan, products and payment. */
@RunWith(RobolectricTestRunner.class)
public class PremiumPackageTest {

    @After
    public void unpaid() {
        // Clears the shared stub state; refuse(0) is also called inside tests wherever a step that
        // was refused must succeed again.
        Servers.platform().billing().setPaid(false);
        Servers.platform().refuse(0);
    }

    @Test
    public void aFailedCartStepIsShownAndARefusedProductListStillClosesTheSpinner() {
        AppDriver app = management("sam.student@example.com", "student123");
        tap(app, "Essential");
        // From here on, the stub answers Cart.nextStep with status 500, so choosing the plan must
        // toast a failure and leave the screen where it is.
        Servers.platform().refuse(500, "Cart.nextStep");
        tap(app, "Monthly");
        assertEquals("Failed to process request, please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(app.current instanceof PaymentActivity);

        // the product list is refused: the product step still ends its spinner
        Servers.platform().refuse(200, "Product.getPremiumProducts");
        // Tapping the plan again now reaches the product step, so the earlier refusal no longer
        // applies; only the product list is refused this time.
        tap(app, "Monthly");
        assertTrue(shown(app) instanceof SelectProductsFragment);
        // The progress dialog must close even though the product list was refused, and only after
        // that is the toast checked.
        app.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unable to process request, please try again", ShadowToast.getTextOfLatestToast());
    }

    /** A caller called back by name, as the screens are. */
    public static class Calls {
        /**
         * Read by the app.until conditions, which poll until it reaches the expected number of
         * callbacks.
         */
        public final AtomicInteger count = new AtomicInteger();

        public void done() {
            count.incrementAndGet();
        }
    }

    @Test
    public void packageDataChainsCallBackWhenAStepIsRefusedAndTheListIsFetchedOnce() {
        AppDriver app = new AppDriver().signIn("sam.student@example.com", "student123");
        Session session = SessionStore.getInstance().getSession(app.current);
        // Refuses one named server call at a time; with any of them refused, fetchEssential must
        // still call back exactly once.
        for (String step : new String[]{"SubscriptionType.findBySkuCode", "Utils.getLocalPriceForSubscriptionType", "SubscriptionType.getProductList"}) {
            Servers.platform().refuse(200, step);
            Calls calls = new Calls();
            CSubscriptionType packages = new CSubscriptionType(session);
            packages.setCallBackFunction(calls, "done");
            packages.fetchEssential();
            app.until(() -> calls.count.get() == 1);
        }
        // Lifts the refusals before the run in which all three fetches succeed.
        Servers.platform().refuse(0);

        Calls calls = new Calls();
        CSubscriptionType packages = new CSubscriptionType(session);
        packages.setCallBackFunction(calls, "done");
        packages.fetchEssential();
        packages.fetchPlus();
        packages.fetchMax();
        // Waits until the callback has fired and each of the first three packages has a currency,
        // meaning all three fetches have returned.
        app.until(() -> calls.count.get() > 0 && packages.getSubscriptionPackages().get(0).currency != null
                && packages.getSubscriptionPackages().get(1).currency != null && packages.getSubscriptionPackages().get(2).currency != null);
        // settle gives any late second callback time to arrive, so the count check below would
        // catch it.
        app.settle();
        assertEquals(1, calls.count.get());
        // the three packages asked for, then the package list once
        assertEquals(6, packages.getSubscriptionPackages().size());
    }

    @Test
    public void parentChoosesPackageAndPlanForTheChildAndGetsTheProductStep() {
        // A parent account must first pick the child; the cart then records the child together
        // with the package and plan.
        AppDriver app = management("pat.parent@example.com", "parent123");
        tap(app, "Sam Student");
        tap(app, "Essential");
        tap(app, "Yearly");

        assertTrue(app.current instanceof PaymentActivity);
        assertTrue(shown(app) instanceof SelectProductsFragment);
        MyApplication my = (MyApplication) app.current.getApplication();
        assertEquals("Essential", my.cart.subscription_type_name);
        assertEquals("Yearly", my.cart.plan_name);
        assertEquals("Sam Student", my.cart.child.getFullName());
        // The label reads 0 of 1 for Essential, the quota that aProductBeyondTheQuotaIsRefused
        // enforces.
        assertEquals("0 of 1 products selected", app.text("product_count"));
    }

    @Test
    public void productsChosenWithinTheRulesLeadToThePaymentScreen() {
        // Plus with two products stays within its quota, so Next opens PaymentFragment, which
        // shows the cart's package, plan, cost and child.
        AppDriver app = products("sam.student@example.com", "student123", "Plus", "Monthly");
        tap(app, "CSEC Mathematics");
        tap(app, "Mathematics Past Papers");
        app.click("signup_next");

        assertTrue(shown(app) instanceof PaymentFragment);
        assertEquals("Plus", app.text("package_type"));
        assertEquals("Monthly", app.text("payment_plan"));
        assertEquals("JMD 2500.00", app.text("package_cost"));
        assertEquals("Sam Student", app.text("selected_user"));
    }

    @Test
    public void aProductBeyondTheQuotaIsRefused() {
        AppDriver app = products("sam.student@example.com", "student123", "Essential", "Monthly");
        tap(app, "CSEC Mathematics");
        // coming back to the app shows the same buttons, not a second set
        int buttons = count(app.current.getWindow().getDecorView(), "product_btn");
        app.leaveAndReturn();
        assertEquals(buttons, count(app.current.getWindow().getDecorView(), "product_btn"));
        // A second product while the quota is one: the tap is refused, and the cart keeps only the
        // first product.
        tap(app, "CSEC Biology");

        assertEquals("1 of 1 products selected", app.text("product_count"));
        MyApplication my = (MyApplication) app.current.getApplication();
        assertEquals(1, my.cart.selectedProducts.size());
        assertEquals("CSEC Mathematics", my.cart.selectedProducts.get(0).name);

        // products the server refuses to save are not taken for saved
        Servers.platform().refuse(200, "Cart.addProducts");
        // With Cart.addProducts refused, Next must toast a failure and stay on the product step.
        app.click("signup_next");
        assertEquals("Failed to process request, please try again", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(app) instanceof SelectProductsFragment);
    }

    @Test
    public void newCardThrough3DSecurePaysAndAssignsTheProducts() throws Exception {
        // A new account has no card yet, so the new-card form shows; setPaid(true) is what
        // separates this run from the declined one, which keeps billing unpaid.
        Servers.platform().createAccount("CHILD", "card.buyer@example.com", "buyer1234", "Casey", "Buyer");
        Servers.platform().billing().setPaid(true);
        AppDriver app = payment("card.buyer@example.com", "buyer1234", "Essential", "Monthly", "CSEC Chemistry");
        app.click("credit_card");
        saveCard(app, "Casey Buyer");

        answer3DSecure(app);
        // The stub must now hold the saved card under the buyer's account.
        assertTrue(Servers.platform().paymentAccounts("card.buyer@example.com").contains("CARD VISA ending 1111"));
        // coming back to the app lists the card once
        app.leaveAndReturn();
        assertEquals(1, ((RecyclerView) app.view("cards")).getAdapter().getItemCount());
        tap(app, "VISA ending 1111");
        assertTrue(shown(app) instanceof PaymentConfirmFragment);
        assertEquals("CREDIT_CARD", app.text("payment_Method"));
        // Confirming must land on SignupActivity's success step, set the main subscription to
        // Essential and record a PREMIUM entry among the subscriptions.
        app.click("confirm_payment");

        assertTrue(app.current instanceof SignupActivity);
        assertTrue(shown(app) instanceof SignupSuccessFragment);
        assertEquals("Essential", Servers.platform().mainSubscription("card.buyer@example.com"));
        assertEquals("PREMIUM", Servers.platform().subscriptions("card.buyer@example.com").get("8"));
    }

    @Test
    public void cardDeclinedBy3DSecureIsShown() throws Exception {
        // Billing stays unpaid after the @After reset, so the bank step declines, the card form
        // returns and no payment account is stored.
        AppDriver app = payment("lily.learner@example.com", "learner123", "Essential", "Monthly", "CSEC Biology");
        app.click("credit_card");
        saveCard(app, "Lily Learner");

        answer3DSecure(app);
        assertEquals("The card was declined by the bank", ShadowToast.getTextOfLatestToast());
        assertTrue(app.view("create_card").isShown());
        assertTrue(Servers.platform().paymentAccounts("lily.learner@example.com").isEmpty());
    }

    @Test
    public void aFailedStepOfTheCardWebFormReturnsToTheCardForm() throws Exception {
        AppDriver app = payment("lily.learner@example.com", "learner123", "Essential", "Monthly", "CSEC Biology");
        app.click("credit_card");

        // the session refresh that opens the web form fails
        Servers.platform().refuse(500, "User.loginByRefreshToken");
        saveCard(app, "Lily Learner");
        // With the refresh refused, the card fragment and its form stay on screen.
        assertTrue(shown(app) instanceof CreditCardFragment);
        assertTrue(app.view("create_card").isShown());

        // the bank approves the card, but the session has run out when it is to be stored: the
        // reason shows once and the form is back
        Servers.platform().refuse(0);
        Servers.platform().billing().setPaid(true);
        saveCard(app, "Lily Learner");
        // Expires both the session store's key and the cart's own session key, so neither one can
        // store the approved card.
        Servers.platform().expireSession(SessionStore.getInstance().getSession(app.current).sessionKey);
        Servers.platform().expireSession(((MyApplication) app.current.getApplication()).cart.session.sessionKey);
        answer3DSecure(app);
        // showedToast checks every toast shown during the test, not only the latest, and the test
        // then checks that the form is back.
        assertTrue(ShadowToast.showedToast("Your session has expired, please sign in again"));
        assertTrue(shown(app) instanceof CreditCardFragment);
        assertTrue(app.view("create_card").isShown());
        assertTrue(Servers.platform().paymentAccounts("lily.learner@example.com").isEmpty());
    }

    @Test
    public void ncbCardDeclinedIsShown() {
        AppDriver app = payment("lily.learner@example.com", "learner123", "Essential", "Monthly", "CSEC Biology");
        // This card option is never sent through 3D Secure here: saving fails at once with a
        // toast, and no subscription is set.
        app.click("credit_card_ncb");
        saveCard(app, "Lily Learner");

        assertEquals("Failed To add card, please ensure the information entered is correct", ShadowToast.getTextOfLatestToast());
        assertTrue(app.view("create_card").isShown());
        assertNull(Servers.platform().mainSubscription("lily.learner@example.com"));
    }

    @Test
    public void flowAccountLeadsToTheConfirmation() {
        AppDriver app = flowBilling();
        tap(app, "Flow mobile 876-555-0102");

        assertTrue(shown(app) instanceof PaymentConfirmFragment);
        assertEquals("FLOW", app.text("payment_Method"));
        assertEquals("Essential", app.text("package_type"));
    }

    @Test
    public void flowAccountsAreListedOnceAfterComingBackFromTheLinkPage() {
        AppDriver app = flowBilling();
        // Records how many accounts are listed before leaving for the link page, to compare after
        // coming back.
        int linked = ((RecyclerView) app.view("cards")).getAdapter().getItemCount();
        assertTrue(linked > 0);

        Activity billing = app.current;
        app.click("add_flowaccount");
        assertTrue(app.current instanceof FlowLinkActivity);
        app.click("back_to_course");
        app.back(billing);
        assertEquals(linked, ((RecyclerView) app.view("cards")).getAdapter().getItemCount());
    }

    @Test
    public void billExpressPaymentNotReceivedIsShownAsDeclined() {
        AppDriver app = payment("sam.student@example.com", "student123", "Essential", "Monthly", "CSEC Chemistry");
        app.click("bill_express");
        // The bill payment option first shows an account number to pay against, then continues to
        // confirmation.
        assertEquals("OO-00000101", app.text("account_num"));
        app.click("continue_btn");
        assertEquals("BILLEXPRESS", app.text("payment_Method"));
        app.click("confirm_payment");

        // No payment has been received by the stub, so confirming toasts a failure, stays on
        // confirmation and leaves the account's existing Plus subscription.
        assertEquals("Failed to process payment method, please try again", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(app) instanceof PaymentConfirmFragment);
        assertEquals("Plus", Servers.platform().mainSubscription("sam.student@example.com"));
    }

    @Test
    public void promoCodeInvalidIsRefusedAndValidGivesTheDiscount() {
        AppDriver app = payment("sam.student@example.com", "student123", "Essential", "Monthly", "CSEC Chemistry");
        // An unknown code is refused with a toast and stays on PaymentFragment; a valid one moves
        // to confirmation with a percentage discount.
        app.type("coupon_edittext", "SPRING2020").click("coupon_apply");
        assertEquals("Invalid promo code", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(app) instanceof PaymentFragment);

        app.type("coupon_edittext", "WELCOME10").click("coupon_apply");
        assertTrue(shown(app) instanceof PaymentConfirmFragment);
        assertEquals("PERCENT", app.text("discount_type"));
        assertEquals("150.0", app.text("discount_amount"));
        assertEquals("BILLEXPRESS", app.text("payment_Method"));
    }

    // ---------------------------------------------------------------- helpers

    /** Signs in and opens subscription management. */
    private static AppDriver management(String email, String password) {
        AppDriver app = new AppDriver().signIn(email, password);
        // SubscriptionActivity is started directly by intent after sign-in, and AppDriver takes it
        // over.
        return app.start(new Intent(AppDriver.app(), SubscriptionActivity.class));
    }

    /** Pat's Flow billing page for an Essential, Monthly package with CSEC Biology for Sam. */
    private static AppDriver flowBilling() {
        AppDriver app = management("pat.parent@example.com", "parent123");
        tap(app, "Sam Student");
        tap(app, "Essential");
        tap(app, "Monthly");
        tap(app, "CSEC Biology");
        // On the product step, Next and then the billing option button lead to the list of linked
        // accounts.
        return app.click("signup_next").click("flow_billing");
    }

    private static AppDriver products(String email, String password, String pack, String plan) {
        AppDriver app = management(email, password);
        tap(app, pack);
        tap(app, plan);
        return app;
    }

    private static AppDriver payment(String email, String password, String pack, String plan, String product) {
        AppDriver app = products(email, password, pack, plan);
        tap(app, product);
        return app.click("signup_next");
    }

    /** Fills in the new-card form (the form shows when the user has no card) and saves it. */
    private static void saveCard(AppDriver app, String holder) {
        // Uses a fixed card number and CVV; the spinner positions choose an expiry month and year
        // from the adapters' lists.
        app.type("add_card_name", holder).type("add_card_number", "4111111111111111").type("cvv", "123");
        ((Spinner) app.view("card_month")).setSelection(12);
        ((Spinner) app.view("card_year")).setSelection(3);
        app.click("create_creditcard");
    }

    /**
     * Checks the page the web form was given, then does what the bank's page does: posts the
     * form to the callback URL, and hands the answer page to the page's JavaScript bridge.
     */
    private static void answer3DSecure(AppDriver app) throws Exception {
        WebView web = (WebView) app.view("webview");
        ShadowWebView shadow = shadowOf(web);
        String page = shadow.getLastLoadedUrl();
        // The web form is loaded as a data URL whose payload after the first comma is URL-encoded
        // HTML.
        assertTrue(page.startsWith("data:text/html;charset=utf-8,"));
        // Plus signs are turned into %2B before decoding, so URLDecoder keeps them as plus signs
        // rather than reading them as spaces.
        String form = URLDecoder.decode(page.substring(page.indexOf(',') + 1).replace("+", "%2B"), "UTF-8");
        // Both regexes run with DOTALL over the whole page; replaceAll returns the input unchanged
        // when nothing matches, and the endsWith check then catches a missing action.
        String action = form.replaceAll("(?s).*action=\"([^\"]+)\".*", "$1");
        String facId = form.replaceAll("(?s).*name=\"fac_id\" value=\"([^\"]+)\".*", "$1");
        assertTrue(action.endsWith("creditCard/callback3dSecure"));
        // The form page finishing must close the progress dialog.
        shadow.getWebViewClient().onPageFinished(web, page);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Posts only fac_id to the callback URL, as the form would be submitted, and keeps the
        // answer HTML for the bridge.
        String answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(action))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString("fac_id=" + facId)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        // Started and finished events for the callback URL make the client load a javascript: URL
        // that calls HtmlViewer.parseHTML.
        shadow.getWebViewClient().onPageStarted(web, action, null);
        shadow.getWebViewClient().onPageFinished(web, action);
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:window.HtmlViewer.parseHTML("));
        // The bridge is looked up by its registered name and parseHTML is invoked by reflection
        // with the answer, because Robolectric runs no JavaScript; setAccessible allows the call
        // on a bridge class that is not public.
        Object bridge = shadow.getJavascriptInterface("HtmlViewer");
        Method parse = bridge.getClass().getMethod("parseHTML", String.class);
        parse.setAccessible(true);
        parse.invoke(bridge, answer);
        app.settle();
    }

    /** The fragment showing in the current screen's main frame. */
    private static Fragment shown(AppDriver app) {
        // Keeps the last visible fragment in manager order; ProductGroupFragment is excluded so
        // that the product step itself is reported.
        Fragment top = null;
        for (Fragment f : ((FragmentActivity) app.current).getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && !(f instanceof ProductGroupFragment)) top = f;
        }
        return top;
    }

    /** Taps the row or button showing this text, as a finger would. */
    private static void tap(AppDriver app, String text) {
        // find matches on a prefix of the shown text, and the first match in depth-first order
        // wins; the tree dump in the message shows what was on screen.
        View v = find(app.current.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on screen:\n" + app.tree(), v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        app.settle();
    }

    /** How many shown views carry this id. */
    private static int count(View v, String idName) {
        // A hidden view ends the walk for its whole subtree, so ids inside hidden containers are
        // not counted.
        if (!v.isShown()) return 0;
        int n = v.getId() == AppDriver.app().getResources().getIdentifier(idName, "id", AppDriver.app().getPackageName()) ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), idName);
        }
        return n;
    }

    private static View find(View v, String text) {
        if (!v.isShown()) return null;
        // Prefix match: tapping CSEC Biology also hits a longer label that starts with those
        // words.
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).startsWith(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
