/*
 * Drives a server-side subscription cart through a series of HTTP calls and holds the cart state
 * the replies fill in. Each request method builds a URL from a template, keys the request by that
 * template's hash and passes itself as the callback. onSuccess matches the key, parses the JSON
 * reply, updates fields, and then either sends a follow-up request or fires the CModel callback.
 * Some operations are chains: createNewCart runs deleteCart, setPackage and addPaymentInterval, a
 * valid promo code leads into setPaymentType, and loading product rules walks every rule before
 * reporting. Failures are reported through errors, which is cleared to null once a reply parses.
 */
package communication.models;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import communication.OkHttpCallUtil;
import communication.ResponseHandler;
import communication.descriptors.JSONDecoder;
import communication.descriptors.UserDescriptor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

public class CCart extends CModel implements OkHttpCallUtil.HttpCallback {


    /**
     * Set true when the server accepts a promo code, and reset to false by the next getDetails
     * reply.
     */
    public boolean apply_promo;
    /**
     * fetchSubscriptionTypeRules sends its id, so it must be set first; a getDetails reply
     * overwrites its cost with the cart total.
     */
    public Package selectedPackage;
    public CPlan selectedPlan;

    /**
     * Payment type values for setPaymentType; this class itself sends only BILLEXPRESS, after a
     * valid promo code.
     */
    public static String PAYMENT_TYPE_CREDIT_NCB = "CREDIT_CARD_NCB";
    public static String PAYMENT_TYPE_CREDIT = "CREDIT_CARD";
    public static String PAYMENT_TYPE_BILLEXPRESS = "BILLEXPRESS";
    public static String PAYMENT_TYPE_FLOW = "FLOW";
    /**
     * Last code passed to applyPromo, cleared to null when the server rejects it.
     */
    public String promoCode;

    /**
     * Student returned by the addStudent reply; generateJsonData adds its fields, and the
     * post-payment assignPremiumProducts request needs its id.
     */
    public User child;
    /**
     * step starts at SELECT_STUDENT, is sent by nextStep and is replaced by the server's nextStep
     * value; the names are filled from the setPackage and addPaymentInterval replies.
     */
    public String step = "SELECT_STUDENT", subscription_type_id, subscription_type_name, plan_id, plan_name;
    /**
     * Placeholders until a getDetails reply fills in the discount type and amount.
     */
    public String discount = "-";
    public float discount_amount = 0;
    /**
     * Each payment field is set before its request goes out and cleared again if the server's
     * data[0] comes back false.
     */
    public String payment_type = null;
    public String payment_account_id = null;
    public String payment_option = null;
    public ArrayList<String> products = new ArrayList<>();
    /**
     * Each fetch replaces these lists with empty ones, so a reply fills a fresh list rather than
     * adding to earlier results.
     */
    public ArrayList<JsonObject> linkedFlowAccounts = new ArrayList<>();
    public ArrayList<JsonObject> linkedCreditCards = new ArrayList<>();

    /**
     * Raw body of the latest reply, also written to the log when a step fails.
     */
    public String responseData;
    /**
     * Rules loaded by fetchSubscriptionTypeRules, each with a product type, a max count and its
     * own product list; selectedProducts are grouped by these rules when JSON is built.
     */
    public ArrayList<CProductRule> productRules = new ArrayList<>();
    public ArrayList<CProduct> selectedProducts = new ArrayList<>();

    /**
     * Position of the next rule to load in fetchProductsForEachRule; it goes back to 0 when the
     * walk ends.
     */
    public int ruleIndex = 0;
    /**
     * Both come from a creditCard/add reply, and card_form_data ends up as a data: URI.
     */
    public String fac_id;
    public String card_form_data;
    /**
     * Cart id from the getDetails reply; selectProducts sends it, so getDetails must have replied
     * first.
     */
    public String id;
    public String cart_total;
    /**
     * Copies of the last addCreditCardNCB input, resent unchanged by confirmNCB.
     */
    public String card_name;
    public String card_number;
    public String card_cvv;
    public String card_year;
    public String card_month;

    /**
     * Every request method reads session.sessionKey, so the session must carry a key before any
     * call.
     */
    public CCart(Session session) {
        this.setUserSession(session);
    }

    /**
     * URL-encodes the text of any value as UTF-8 form data: null becomes the text "null", and "a
     * b&c" becomes "a+b%26c". UTF-8 is always supported, so the checked exception is rethrown
     * unchecked rather than declared.
     */
    private static String formValue(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Wraps the values in a JSON string array and form-encodes it as the single params field. For
     * example, ("12") gives params=%5B%2212%22%5D, the encoded form of ["12"]; numbers are sent as
     * strings, and null as the string "null".
     */
    private static String jsonParams(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(new JsonPrimitive(String.valueOf(value)));
        }
        return "params=" + formValue(new Gson().toJson(array));
    }

    /**
     * Starts the chain deleteCart, then setPackage, then addPaymentInterval. The ids are stored
     * first because the later steps read them from these fields in onSuccess. The caller's
     * callback fires when the chain ends or a step fails.
     */
    public void createNewCart(final String subscription_type_id, final String plan_id) {
        this.subscription_type_id = subscription_type_id;
        this.plan_id = plan_id;
        String url = "json?m=Cart&f=deleteCart&s=:s";
        // The request code is the hash of the template taken before the session key is
        // substituted. It is therefore the same for every session, and onSuccess can match it
        // against the same literal.
        int requestCode = url.hashCode();
        url = url.replace(":s", session.sessionKey);
        OkHttpCallUtil.get(requestCode, url, this);
    }

    public void selectStudent(final String id) {
        String url = "json?m=Cart&f=addStudent&s=:s";
        int requestCode = url.hashCode();
        url = url.replace(":s", session.sessionKey);

        // The student id is the only param; data[0] of the reply becomes child.
        String params = jsonParams(id);

        OkHttpCallUtil.post(requestCode, url, params, this);

    }

    public void nextStep() {
        String url = "json?m=Cart&f=nextStep&s=:s";
        int requestCode = url.hashCode();
        url = url.replace(":s", session.sessionKey);

        // The params are a one-element JSON array holding the whole cart object from
        // generateJsonData.
        String params = "params=" + formValue("[" + generateJsonData() + "]");

        OkHttpCallUtil.post(requestCode, url, params, this);
    }

    public void selectProducts() {
        String url = "json?m=Cart&f=addProducts&s=:s";
        int requestCode = url.hashCode();
        url = url.replace(":s", session.sessionKey);

        // A two-element array: the cart id as a string, then the selected products grouped by
        // rule.
        String params = "params=" + formValue("[" + new Gson().toJson(new JsonPrimitive(String.valueOf(id))) + ", " + generateSelectedProductsJson() + "]");

        OkHttpCallUtil.post(requestCode, url, params, this);


    }

    public void setPaymentType(final String type) {
        // Set before the request so the reply can clear it if the server rejects the type.
        this.payment_type = type;
        String url = "json?m=Cart&f=setPaymentType&s=:s";
        int requestCode = url.hashCode();
        url = url.replace(":s", session.sessionKey);

        String params = jsonParams(type);

        OkHttpCallUtil.post(requestCode, url, params, this);
    }

    public void setPaymentAccountId(final String id) {
        this.payment_account_id = id;
        String url = "json?m=Cart&f=setPaymentAccountId&s=:s";
        int requestCode = url.hashCode();
        url = url.replace(":s", session.sessionKey);

        String params = jsonParams(id);

        OkHttpCallUtil.post(requestCode, url, params, this);
    }

    public void fetchFlowAccounts() {
        linkedFlowAccounts = new ArrayList<>();
        String url = "json?m=Utils&f=getUserFlowAccounts&s=:s";
        int requestCode = url.hashCode();
        url = url.replace(":s", session.sessionKey);

        OkHttpCallUtil.get(requestCode, url, this);

    }

    public void fetchCreditCards() {
        linkedCreditCards = new ArrayList<>();
        String url = "json?m=Utils&f=getUserCreditCards&s=:s";
        int requestCode = url.hashCode();
        url = url.replace(":s", session.sessionKey);

        OkHttpCallUtil.get(requestCode, url, this);
    }

    public void addCreditCard(String name, String card_number, String cvv, String year, String month) {

        String url = "creditCard/add?s=:s";
        int requestCode = url.hashCode();
        url = url.replace(":s", session.sessionKey);

        // Card fields go as plain form fields, not as a params array; a successful reply carries a
        // form and a fac_id.
        String params = "cardholder_name=" + formValue(name) + "&card_number=" + formValue(card_number) + "&expiry_month=" + formValue(month) + "&expiry_year=" + formValue(year) + "&cvv2_number=" + formValue(cvv);

        OkHttpCallUtil.post(requestCode, url, params, this);

    }

    public void addCreditCardNCB(String name, String card_number, String cvv, String year, String month) {

        // Stored so confirmNCB can resend the same card details after validation.
        this.card_name = name;
        this.card_number = card_number;
        this.card_cvv = cvv;
        this.card_year = year;
        this.card_month = month;

        String url = "creditCard/validate?s=:s";
        int requestCode = url.hashCode();
        url = url.replace(":s", session.sessionKey);

        String params = "cardholder_name=" + formValue(name) + "&card_number=" + formValue(card_number) + "&expiry_month=" + formValue(month) + "&expiry_year=" + formValue(year) + "&cvv2_number=" + formValue(cvv);

        OkHttpCallUtil.post(requestCode, url, params, this);

    }

    public void confirmOrder() {

        String url = "json?m=Cart&f=confirmOrder&s=:s";
        int requestCode = url.hashCode();
        url = url.replace(":s", session.sessionKey);

        // A successful reply triggers assignPremiumProducts for child, so selectStudent must have
        // set child beforehand.
        OkHttpCallUtil.get(requestCode, url, this);

    }

    public void confirmNCB() {

        String url = "creditCard/confirmNCB?s=:s";
        int requestCode = url.hashCode();
        url = url.replace(":s", session.sessionKey);

        // Uses the fields stored by addCreditCardNCB, which must run first.
        String params = "cardholder_name=" + formValue(card_name) + "&card_number=" + formValue(card_number) + "&expiry_month=" + formValue(card_month) + "&expiry_year=" + formValue(card_year) + "&cvv2_number=" + formValue(card_cvv);

        OkHttpCallUtil.post(requestCode, url, params, this);

    }

    public void getDetails() {

        String url = "json?m=Cart&f=getDetails&s=:s";
        int requestCode = url.hashCode();
        url = url.replace(":s", session.sessionKey);

        OkHttpCallUtil.get(requestCode, url, this);

    }

    public void applyPromo(String promoCode) {

        // Stored before the reply so it can be cleared if the code turns out invalid.
        this.promoCode = promoCode;
        String url = "json?m=Cart&f=applyPromoCode&s=:s";
        int requestCode = url.hashCode();
        url = url.replace(":s", session.sessionKey);

        String params = jsonParams(promoCode);

        OkHttpCallUtil.post(requestCode, url, params, this);

    }


//    Get subscription product rules

    public void fetchSubscriptionTypeRules() {
        // Both lists start empty, so rules and picks from an earlier package do not mix with the
        // new ones.
        productRules = new ArrayList<>();
        selectedProducts = new ArrayList<>();
        String url = "json?m=SubscriptionType&f=getProductTypes";
        int requestCode = url.hashCode();
        url = url.replace(":s", session.sessionKey);

        // selectedPackage must be non-null; its id is placed between the brackets as is, without
        // JSON quoting.
        String params = "params=" + formValue("[" + selectedPackage.id + "]");

        OkHttpCallUtil.post(requestCode, url, params, this);
    }


    // Each rule calls back here once its products are loaded, until all rules are done
    public void fetchProductsForEachRule() {

        // Handles one rule per call. The rule calls this method back by name once its products
        // load, which moves on to the next rule. Past the end, ruleIndex is reset to 0 so a later
        // run starts over, and then the cart's own callback fires. With no rules it fires at once.
        if (ruleIndex < productRules.size()) {

            CProductRule rule = productRules.get(ruleIndex);
            ruleIndex += 1;

            rule.setCallBackFunction(this, "fetchProductsForEachRule");
            rule.fetchProducts();
        } else {
            ruleIndex = 0;
            executeCallBackFunction();
        }

    }

    /**
     * Builds the cart object that nextStep sends. It holds the step, the package, the optional
     * student and the payment fields, with product ids grouped by rule type under
     * selectedProducts. The JSON is also logged before it is returned.
     */
    public String generateJsonData() {
        JsonObject jobj = new JsonObject();
        jobj.addProperty("step", step);
        jobj.addProperty("packageId", subscription_type_id);
        jobj.addProperty("packageName", subscription_type_name);

        // Student fields appear only once an addStudent reply has set child.
        if (child != null) {
            jobj.addProperty("studentId", child.id);
            jobj.addProperty("studentName", child.getFullName());
        }
        jobj.addProperty("paymentType", payment_type);
        jobj.addProperty("paymentAccountId", payment_account_id);
        jobj.addProperty("paymentOption", payment_option);


        JsonObject allProducts = new JsonObject();

        if (selectedProducts != null) {


            // With two rules holding products {A,B} and {C} and picks A and C, the result is
            // {firstType:[A.id], secondType:[C.id]}. A rule with no picks gets an empty array, and
            // a pick that no rule lists is left out.
            for (CProductRule pr : productRules) {

                JsonArray productIds = new JsonArray();

                for (CProduct product : selectedProducts) {
                    // Membership uses the list's contains, so matching follows CProduct's equals.
                    if (pr.products.contains(product)) {

                        productIds.add(product.id);

                    }
                }
                // Rules that share a product_type reuse the same key, so the last one added
                // replaces the earlier arrays.
                allProducts.add(pr.product_type, productIds);
            }


        }


        jobj.add("selectedProducts", allProducts);
        Log.e("dd", new Gson().toJson(jobj));

        return new Gson().toJson(jobj);
    }

    /**
     * Same grouping as inside generateJsonData, returned on its own for selectProducts.
     */
    public String generateSelectedProductsJson() {


        JsonObject allProducts = new JsonObject();


        if (selectedProducts != null) {


            // Each rule yields one key, holding the ids of the picks found in that rule's
            // products.
            for (CProductRule pr : productRules) {

                JsonArray productIds = new JsonArray();

                for (CProduct product : selectedProducts) {
                    if (pr.products.contains(product)) {

                        productIds.add(product.id);

                    }
                }
                allProducts.add(pr.product_type, productIds);
            }


        }

        Log.e("dd", new Gson().toJson(allProducts));
        return new Gson().toJson(allProducts);

    }


    /**
     * Sets a generic message and fires the callback. Follow-up steps are sent only from onSuccess,
     * so any running chain stops here.
     */
    @Override
    public void onFailure(int requestCode, Response response, Throwable throwable) {
        Log.e("CCart Error", response.toString());
        errors = "Failed to process request, please try again";

        executeCallBackFunction();
    }

    /**
     * Same handling for a request that never got a response.
     */
    @Override
    public void onRequestFailure(int requestCode, Call call, Throwable error) {
        Log.e("CCart Error", "Request failure");
        errors = "Failed to process request, please try again";

        executeCallBackFunction();
    }

    /**
     * Decodes the reply and dispatches on the request code. Each branch updates state and then
     * either sends the next request or fires the callback.
     */
    @Override
    public void onSuccess(int requestCode, final Call call, Response response) {
        try {

            responseData = new ResponseHandler().handle(response, call);

            // An empty body counts as an error of its own, checked before parsing.
            if (responseData.isEmpty()) {
                errors = "No Data Returned";
                Log.e("CCart Error", "No data returned");
                executeCallBackFunction();
                return;
            }

            JsonParser parser = new JsonParser();
            JsonObject obj;
            try {
                // A body that is not a JSON object reports the parser's message as the error.
                obj = parser.parse(responseData).getAsJsonObject();
            } catch (Exception e) {
                errors = e.getMessage();
                Log.e("CCart Error", e.getMessage());
                executeCallBackFunction();
                return;
            }

            // Cleared only once parsing succeeds; branches below set errors again on failure, so
            // the caller sees null after a clean step.
            errors = null;


            // On success the next step of the chain is sent instead of firing the callback. The
            // caller hears back at the end of the chain or from the step that failed.
            if (requestCode == "json?m=Cart&f=deleteCart&s=:s".hashCode()) {

                // getAsString gives "true" for both a JSON boolean true and the string "true", so
                // either form counts as success. Every branch uses the same test.
                boolean success = obj.get("success").getAsString().equals("true");

                if (success) {
                    String url = "json?m=Cart&f=setPackage&s=:s";
                    int nextRequestCode = url.hashCode();
                    url = url.replace(":s", session.sessionKey);

                    String params = jsonParams(this.subscription_type_id);

                    OkHttpCallUtil.post(nextRequestCode, url, params, this);
                } else {
                    errors = "Failed to process request, please try again";
                    Log.e("Failed To Delete CCart", responseData);
                    executeCallBackFunction();
                }

            }

            if (requestCode == "json?m=Cart&f=setPackage&s=:s".hashCode()) {

                // data[0] is read before success is checked; a reply without it throws, and the
                // outer catch reports the generic error.
                JsonObject data = obj.getAsJsonArray("data").get(0).getAsJsonObject();

                boolean success = obj.get("success").getAsString().equals("true");
                if (success) {

                    // The package name comes from the server reply, not from the caller.
                    this.subscription_type_name = data.get("name").getAsString();

                    String url = "json?m=Cart&f=addPaymentInterval&s=:s";
                    int nextRequestCode = url.hashCode();
                    url = url.replace(":s", session.sessionKey);

                    String params = jsonParams(this.plan_id);

                    OkHttpCallUtil.post(nextRequestCode, url, params, this);
                } else {
                    errors = "Failed to process request, please try again";
                    Log.e("Failed To Create CCart", responseData);
                    executeCallBackFunction();
                }
            }


            // Last link of the createNewCart chain, so it fires the callback whether or not the
            // step succeeded.
            if (requestCode == "json?m=Cart&f=addPaymentInterval&s=:s".hashCode()) {

                JsonObject data = obj.getAsJsonArray("data").get(0).getAsJsonObject();

                boolean success = obj.get("success").getAsString().equals("true");
                if (success) {

                    this.plan_name = data.get("name").getAsString();

                } else {
                    errors = "Failed to process request, please try again";
                    Log.e("Failed To Create CCart", responseData);
                }
                executeCallBackFunction();
            }

            if (requestCode == "json?m=Cart&f=addStudent&s=:s".hashCode()) {

                JsonObject data = obj.getAsJsonArray("data").get(0).getAsJsonObject();

                boolean success = obj.get("success").getAsString().equals("true");
                if (success) {

                    // The student is decoded from data[0] and replaces any earlier child.
                    this.child = JSONDecoder.getObject(new UserDescriptor(), data);

                } else {
                    errors = "Failed to process request, please try again";
                    Log.e("Failed To Child", responseData);
                }

                executeCallBackFunction();
            }

            if (requestCode == "json?m=Cart&f=nextStep&s=:s".hashCode()) {


                JsonObject data = obj.get("data").getAsJsonObject();
                boolean success = obj.get("success").getAsString().equals("true");
                if (success) {

                    // step changes only when nextStep is present and non-null; otherwise the
                    // previous step stays.
                    if (data.has("nextStep")) {
                        if (!data.get("nextStep").isJsonNull()) {
                            this.step = data.get("nextStep").getAsString();
                        }

                    } else {
                        Log.e("No Next Step Found", responseData);
                    }
                } else {
                    errors = "Failed to process request, please try again";
                    Log.e("Failed next step", responseData);
                }


                executeCallBackFunction();
            }


            if (requestCode == "json?m=Cart&f=setPaymentType&s=:s".hashCode()) {


                boolean success = obj.get("success").getAsString().equals("true");
                if (success) {

                    JsonArray data = obj.get("data").getAsJsonArray();
                    if (!data.isJsonNull()) {
                        // data[0] false means the server did not accept the type, so the value
                        // stored by setPaymentType is cleared.
                        boolean successState = data.get(0).getAsBoolean();

                        if (!successState) {

                            this.payment_type = null;
                        }
                    } else {
                        Log.e("No Payment type set", responseData);
                    }
                } else {
                    errors = "Failed to process request, please try again";

                    Log.e("Failed payment type", responseData);
                }

                executeCallBackFunction();
            }


            if (requestCode == "json?m=Cart&f=setPaymentAccountId&s=:s".hashCode()) {


                boolean success = obj.get("success").getAsString().equals("true");
                if (success) {

                    JsonArray data = obj.get("data").getAsJsonArray();
                    // Same rule for the account id: a false data[0] clears the value stored by
                    // setPaymentAccountId.
                    if (!data.get(0).getAsBoolean()) {
                        this.payment_account_id = null;
                        Log.e("No Payment account set", responseData);
                    }
                } else {
                    errors = "Failed to process request, please try again";

                    Log.e("Failed payment account", responseData);
                }
                executeCallBackFunction();
            }


            if (requestCode == "json?m=Utils&f=getUserFlowAccounts&s=:s".hashCode()) {

                JsonArray data = obj.get("data").getAsJsonArray();
                boolean success = obj.get("success").getAsString().equals("true");
                if (success) {


                    if (!data.isJsonNull()) {

                        // Each element is kept as raw JSON; a non-object element throws and ends
                        // in the outer catch.
                        for (JsonElement e : data) {
                            linkedFlowAccounts.add(e.getAsJsonObject());
                        }

                    } else {
                        Log.e("No flow accounts", responseData);
                    }

                } else {
                    errors = "Failed to process request, please try again";
                    Log.e("Failed flow accounts", responseData);
                }

                executeCallBackFunction();

            }


            if (requestCode == "json?m=Utils&f=getUserCreditCards&s=:s".hashCode()) {

                JsonArray data = obj.get("data").getAsJsonArray();
                boolean success = obj.get("success").getAsString().equals("true");
                if (success) {
                    if (!data.isJsonNull()) {

                        // Appends to the list that fetchCreditCards just emptied.
                        for (JsonElement e : data) {
                            linkedCreditCards.add(e.getAsJsonObject());
                        }

                    } else {
                        Log.e("No credit cards", responseData);
                    }

                } else {
                    errors = "Failed to process request, please try again";
                    Log.e("Failed credit cards", responseData);
                }

                executeCallBackFunction();

            }

//            addCreditCard


            if (requestCode == "creditCard/add?s=:s".hashCode()) {

                boolean success = obj.get("success").getAsString().equals("true");
                if (success) {

                    card_form_data = obj.get("form").getAsString();
                    fac_id = obj.get("fac_id").getAsString();
                    try {
                        // Turns the returned HTML form into a data: URI with a percent-encoded
                        // body; for example, "<form>" becomes
                        // "data:text/html;charset=utf-8,%3Cform%3E".
                        card_form_data = "data:text/html;charset=utf-8," + Uri.encode(card_form_data, "utf-8");

                    } catch (Exception e) {
                        errors = "Failed To add card, please ensure the information entered is correct";
                        e.printStackTrace();
                    }

                } else {
                    errors = "Failed To add card, please ensure the information entered is correct";
                    Log.e("Failed credit cards", responseData);
                }

                executeCallBackFunction();


            }


            if (requestCode == "creditCard/validate?s=:s".hashCode()) {

                boolean success = obj.get("success").getAsString().equals("true");
                // Only failure is recorded here; on success, confirmNCB later reuses the stored
                // card fields.
                if (!success) {
                    errors = "Failed To add card, please ensure the information entered is correct";

                    Log.e("Failed credit cards", responseData);
                }

                executeCallBackFunction();


            }

            if (requestCode == "creditCard/confirmNCB?s=:s".hashCode()) {

                boolean success = obj.get("success").getAsString().equals("true");
                if (success) {

                    // The follow-up carries the child's id and no session key. The callback below
                    // fires straight after sending it, without waiting for its reply; a null child
                    // throws into the outer catch.
                    String url = "json?m=Person&f=assignPremiumProducts&id=:id";
                    int nextRequestCode = url.hashCode();
                    url = url.replace(":id", child.id);

                    OkHttpCallUtil.get(nextRequestCode, url, this);


                } else {
                    errors = "Failed To add card, please ensure the information entered is correct";
                    Log.e("Failed credit cards", responseData);
                }

                executeCallBackFunction();


            }


//            confirm Order

            if (requestCode == "json?m=Cart&f=confirmOrder&s=:s".hashCode()) {

                boolean success = obj.get("success").getAsString().equals("true");
                if (success) {


                    // Same follow-up as the NCB branch; child must be set, or the outer catch
                    // reports the error.
                    String url = "json?m=Person&f=assignPremiumProducts&id=:id";
                    int nextRequestCode = url.hashCode();
                    url = url.replace(":id", child.id);

                    OkHttpCallUtil.get(nextRequestCode, url, this);


                } else {
                    errors = "Failed to process payment method, please try again";
                    Log.e("Failed credit cards", responseData);
                }

                executeCallBackFunction();


            }

            if (requestCode == "json?m=Cart&f=addProducts&s=:s".hashCode()) {
                // Only success is checked; the reply's data is not read.
                if (!obj.get("success").getAsString().equals("true")) {
                    errors = "Failed to process request, please try again";
                    Log.e("Failed add products", responseData);
                }
                executeCallBackFunction();
            }


            //            Apply Promo code

            if (requestCode == "json?m=Cart&f=applyPromoCode&s=:s".hashCode()) {

                boolean success = obj.get("success").getAsString().equals("true");
                if (success) {
                    JsonArray data = obj.get("data").getAsJsonArray();
                    if (!data.isJsonNull()) {

                        boolean validity = data.get(0).getAsBoolean();

                        if (validity) {
                            // A valid code switches the payment type to BILLEXPRESS and returns
                            // without the callback. The caller hears back when the setPaymentType
                            // reply is handled.
                            apply_promo = true;
                            setPaymentType(PAYMENT_TYPE_BILLEXPRESS);
                            return;

                        } else {
                            // An invalid code clears the stored promo code and reports its own
                            // message.
                            promoCode = null;
                            errors = "Invalid promo code";
                        }
                    } else {
                        Log.e("No Promocode set", responseData);
                    }
                } else {
                    errors = "Failed to process request, please try again";
                    Log.e("Failed promocode", responseData);
                }

                executeCallBackFunction();
            }

//            Get Details

            if (requestCode == "json?m=Cart&f=getDetails&s=:s".hashCode()) {

                JsonObject data = obj.get("data").getAsJsonObject();
                boolean success = obj.get("success").getAsString().equals("true");
                if (success) {

                    this.cart_total = data.get("total").getAsString();
                    this.id = data.get("id").getAsString();
                    // The chosen package, if there is one, takes the cart total as its cost.
                    if (this.selectedPackage != null) this.selectedPackage.cost = this.cart_total;
                    this.discount_amount = data.get("discount_amt").getAsFloat();
                    this.discount = data.get("discount_type").getAsString();
                    // Any successful getDetails reply resets apply_promo to false.
                    apply_promo = false;
                } else {
                    errors = "Failed to process request, please try again";
                    Log.e("Failed cart details", responseData);
                }

                executeCallBackFunction();
            }


//            get products rules by subscription type

            if (requestCode == "json?m=SubscriptionType&f=getProductTypes".hashCode()) {


                JsonArray data = obj.get("data").getAsJsonArray();
                boolean success = obj.get("success").getAsString().equals("true");
                if (success) {


                    if (!data.isJsonNull()) {

                        // Each entry needs id, product_type and max_num; a missing one throws, and
                        // the outer catch reports it.
                        for (int i = 0; i < data.size(); i++) {
                            CProductRule rule = new CProductRule();
                            rule.id = data.get(i).getAsJsonObject().get("id").getAsString();
                            rule.product_type = data.get(i).getAsJsonObject().get("product_type").getAsString();
                            rule.max_num = data.get(i).getAsJsonObject().get("max_num").getAsInt();
                            productRules.add(rule);
                        }

                        // No callback here: fetchProductsForEachRule fires it after the last
                        // rule's products have loaded.
                        fetchProductsForEachRule();

                    }
                } else {
                    errors = "Failed to process request, please try again";
                    Log.e("Failed products rules", responseData);
                    executeCallBackFunction();
                }
            }


        } catch (Throwable err) {
            errors = "Unable to process request, please try again";
            Log.e("CCart", err.getMessage());
            executeCallBackFunction();
        }
    }

    public void fetchCartDetails() {

    }
}
