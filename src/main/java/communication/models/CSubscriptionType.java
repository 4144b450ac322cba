/*
 * Models a subscription package and fills it from the server through a chain of requests on one
 * instance. fetchAllPackageData looks up the package by the SKU in currentPackage. Because it sets
 * getAllData, each successful step starts the next one: price, then description, then user
 * currency, after which the callback runs. fetchEssential, fetchPlus and fetchMax each start such
 * a chain on a new child whose callback is this parent's fetchSubscriptionPackages, which in turn
 * loads the active packages and their plans into subscriptionPackages. Each request id is the hash
 * of its URL template before the session key is inserted, and onSuccess picks its branch by that
 * hash.
 */
package communication.models;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import communication.OkHttpCallUtil;
import communication.ResponseHandler;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

public class CSubscriptionType extends CModel implements OkHttpCallUtil.HttpCallback {

    public String id, name, description, price, currency, end_date;

    public JsonObject data;

    /**
     * Set only on entries built from the active package list reply; the SKU chain leaves it null.
     */
    public ArrayList<CPlan> plans;

    public static final String Type_Basic = "BASIC";
    public static final String Type_Premium = "PREMIUM";

    public String responseData;

    public String currentPackage;

    public static final String SkuCodeEssential = "FS1-ESSENTIAL";
    public static final String SkuCodePlus = "FS1-PLUS";
    public static final String SkuCodeMax = "FS1-MAX";

    /**
     * Becomes true on the first fetchSubscriptionPackages call and is never reset here, so later
     * calls on the same instance do nothing.
     */
    public boolean getAllPackages = false;
    /**
     * While false, the price, description and currency handlers start no follow-up request, so a
     * lone fetchSubscriptionPrice stops after storing price and runs no callback.
     */
    public boolean getAllData = false;
    public int fetchPackagesIndex = 0;

    /**
     * Holds the essential, plus and max children in the order their fetch methods ran, followed by
     * the packages appended from the active package list reply.
     */
    public ArrayList<CSubscriptionType> subscriptionPackages;

    /**
     * The session must be set, because every endpoint here substitutes session.sessionKey.
     */
    public CSubscriptionType(Session session) {
        setUserSession(session);
        subscriptionPackages = new ArrayList<>();
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setData(JsonObject data) {
        this.data = data;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    //#region API Functions
    public synchronized void fetchSubscriptionPackages() {
        // The essential, plus and max children each call back here when their chain ends; only
        // the first asks for the package list, so it is appended once.
        if (getAllPackages) return;
        getAllPackages = true;
        String request = "json?m=SubscriptionType&f=getActiveSubscriptionPackages&s=:s";
        String endpoint = request.replace(":s", session.sessionKey);

        // The id hashes the template that still contains ":s", so the reply matches the literal in
        // onSuccess whatever the session key is.
        OkHttpCallUtil.get(request.hashCode(), endpoint, this);

    }

    public void setCurrentPackage(String packageName) {
        currentPackage = packageName;
    }

    public void fetchEssential() {

        CSubscriptionType essentialPackage = new CSubscriptionType(session);
        essentialPackage.setCurrentPackage(CSubscriptionType.SkuCodeEssential);
        // The child receives this parent and the method name, so the end of its chain reaches the
        // parent's fetchSubscriptionPackages.
        essentialPackage.setCallBackFunction(this, "fetchSubscriptionPackages");
        essentialPackage.fetchAllPackageData();

        // The child is added as soon as its request is sent; its id, name, price and other fields
        // appear only when its own onSuccess runs.
        subscriptionPackages.add(essentialPackage);

    }

    public void fetchPlus() {

        CSubscriptionType plusPackage = new CSubscriptionType(session);
        plusPackage.setCurrentPackage(CSubscriptionType.SkuCodePlus);
        plusPackage.setCallBackFunction(this, "fetchSubscriptionPackages");
        plusPackage.fetchAllPackageData();

        subscriptionPackages.add(plusPackage);

    }

    public void fetchMax() {

        CSubscriptionType maxPackage = new CSubscriptionType(session);
        maxPackage.setCurrentPackage(CSubscriptionType.SkuCodeMax);
        maxPackage.setCallBackFunction(this, "fetchSubscriptionPackages");
        maxPackage.fetchAllPackageData();

        subscriptionPackages.add(maxPackage);

    }

    public void fetchAllPackageData() {

        String request = "json?m=SubscriptionType&f=findBySkuCode&s=:s";
        String endpoint = request.replace(":s", session.sessionKey);
        // Sends the SKU as a one-element JSON array, for example params=["FS1-PLUS"] for the plus
        // package.
        String params = "params=[\"" + currentPackage + "\"]";

        // Set before the post so the reply handler sees it and moves on to the price step.
        getAllData = true;

        OkHttpCallUtil.post(request.hashCode(), endpoint, params, this);

    }

    public void fetchSubscriptionPrice() {
        String request = "json?m=Utils&f=getLocalPriceForSubscriptionType&s=:s";
        String endpoint = request.replace(":s", session.sessionKey);
        // Uses the id set by the SKU lookup; in the chain this runs only after that lookup has
        // succeeded.
        String params = "params=[\"" + id + "\"]";

        OkHttpCallUtil.post(request.hashCode(), endpoint, params, this);

    }

    public void fetchUserCurrency() {

        String request = "json?m=Utils&f=getUserCurrency&s=:s";
        String endpoint = request.replace(":s", session.sessionKey);
        OkHttpCallUtil.get(request.hashCode(), endpoint, this);

    }

    public void fetchPackageDescription() {

        String request = "json?m=SubscriptionType&f=getProductList&id=:id&s=:s";
        // id must be non-null here, because String.replace throws on a null replacement; the chain
        // guarantees this by setting id first.
        String endpoint = request.replace(":id", id).replace(":s", session.sessionKey);

        OkHttpCallUtil.get(request.hashCode(), endpoint, this);


    }

    //#endregion

    //#region Getters
    public ArrayList<CSubscriptionType> getSubscriptionPackages() {
        return subscriptionPackages;
    }
    //#endregion


    //#region Callbacks
    @Override
    public void onFailure(int requestId, Response response, Throwable throwable) {
        Log.e("CCart Error", response.toString());

        errors = "Request failure";

        executeCallBackFunction();
    }

    @Override
    public void onRequestFailure(int requestId, Call call, Throwable e) {
        Log.e("CCart Error", "Request failure");

        errors = "Request failure";

        executeCallBackFunction();
    }

    @Override
    public void onSuccess(int requestId, Call call, Response response) {
        try {
            ResponseHandler responseHandler = new ResponseHandler();

            String result = responseHandler.handle(response, call);
            responseData = result;
            JsonObject resultObject = new JsonParser().parse(result).getAsJsonObject();
            // Cleared up front; only a failing branch or the catch block sets it again.
            errors = null;

            //#region Fetch All the Packages
            if (requestId == ("json?m=SubscriptionType&f=getActiveSubscriptionPackages&s=:s").hashCode()) {

                if (resultObject.get("success").getAsString().equals("true")) {
                    JsonArray dataObject = resultObject.get("data").getAsJsonArray();

                    for (JsonElement element : dataObject) {

                        // Each active package becomes a new child that shares this session but is
                        // not itself fetched further.
                        JsonObject subscriptionObj = element.getAsJsonObject();
                        CSubscriptionType subscriptionType = new CSubscriptionType(session);
                        subscriptionType.setId(subscriptionObj.get("id").getAsString());
                        subscriptionType.setName(subscriptionObj.get("name").getAsString());
                        subscriptionType.setDescription(subscriptionObj.get("description").getAsString());
                        subscriptionType.setData(subscriptionObj);

                        JsonArray plansJsonArray = subscriptionObj.getAsJsonArray("plans");

                        // A fresh list for every package, so plans never mix between packages.
                        subscriptionType.plans = new ArrayList<>();

                        for (JsonElement planElement : plansJsonArray) {

                            JsonObject planElementObj = planElement.getAsJsonObject();
                            CPlan plan = new CPlan();
                            plan.id = planElementObj.get("id").getAsString();
                            plan.name = planElementObj.get("name").getAsString();

                            JsonObject priceObj = planElementObj.getAsJsonObject("price");

                            // Amount and currency come from the plan's nested price object and are
                            // kept as strings.
                            plan.price = priceObj.get("amount").getAsString();
                            plan.currency = priceObj.get("currency").getAsString();
                            plan.description = planElementObj.get("description").getAsString();

                            subscriptionType.plans.add(plan);

                        }

                        subscriptionPackages.add(subscriptionType);

                    }

                } else {

                    //todo use string resources
                    errors = "Unable to process request, please try again";
                    Log.e("Failed subscription", result);
                }

                // This block and the currency step are the only success paths that run the
                // callback; a failed step of the package data chain runs it too.
                executeCallBackFunction();

            }
            //#endregion

            //#region Fetch One Package Data
            if (requestId == ("json?m=SubscriptionType&f=findBySkuCode&s=:s").hashCode()) {

                if (resultObject.get("success").getAsString().equals("true")) {
                    // Only the first match for the SKU is used; an empty data array throws and
                    // lands in the catch block.
                    JsonObject subscriptionObject = resultObject.get("data").getAsJsonArray().get(0).getAsJsonObject();

                    setId(subscriptionObject.get("id").getAsString());
                    setName(subscriptionObject.get("name").getAsString());
                    setData(subscriptionObject);

                    if(getAllData) {
                        // Moves to the price step; no callback runs yet, because the chain is not
                        // finished.
                        fetchSubscriptionPrice();
                    }

                } else {

                    //todo use string resources
                    errors = "Unable to process request, please try again";
                    Log.e("Failed subscription", result);
                    // A failed step stops the chain here and reports errors through the callback.
                    executeCallBackFunction();
                }

            }
            // #endregion Fetch One Package Data

            //#region Package Price
            if (requestId == ("json?m=Utils&f=getLocalPriceForSubscriptionType&s=:s").hashCode()) {

                if (resultObject.get("success").getAsString().equals("true")) {
                    // The local price is the first element of data, stored as a string.
                    setPrice(resultObject.get("data").getAsJsonArray().get(0).getAsString());
                    if(getAllData) {
                        fetchPackageDescription();
                    }
                } else {

                    //todo use string resources
                    errors = "Unable to process request, please try again";
                    Log.e("Failed subscription", result);
                    executeCallBackFunction();
                }
            }
            //#endregion Package Price

            //#region Fetch Package Description
            if (requestId == ("json?m=SubscriptionType&f=getProductList&id=:id&s=:s").hashCode()) {

                if (resultObject.get("success").getAsString().equals("true")) {

                    JsonArray descriptionArray = resultObject.get("data").getAsJsonArray();

                    if (!descriptionArray.isJsonNull()) {
                        // Rebuilt from scratch each time, with one line per entry; for example,
                        // data ["A","B"] gives "A\nB\n".
                        description = "";
                        for (int i = 0; i < descriptionArray.size(); i++) {

                            description += descriptionArray.get(i).getAsString() + "\n";

                        }
                    }

                    if(getAllData) {
                        // Currency is the last step; its handler runs the callback that ends the
                        // chain.
                        fetchUserCurrency();
                    }

                } else {

                    //todo use string resources
                    errors = "Unable to process request, please try again";
                    Log.e("Failed subscription", result);
                    executeCallBackFunction();
                }
            }
            //#endregion Fetch Package Description

            //#region Get User Currency
            if (requestId == ("json?m=Utils&f=getUserCurrency&s=:s").hashCode()) {

                if (resultObject.get("success").getAsString().equals("true")) {
                    // The first element of data becomes this package's currency.
                    setCurrency(resultObject.get("data").getAsJsonArray().get(0).getAsString());
                } else {

                    //todo use string resources
                    errors = "Unable to process request, please try again";
                    Log.e("Failed subscription", result);
                }

                // Runs whether or not the currency lookup succeeded, so the chain always reports
                // completion.
                executeCallBackFunction();
            }
            // #endregion Get User Currency

        } catch (Throwable e) {
            // Any parse failure or missing field at any step ends the chain here, sets errors and
            // runs the callback.
            errors = "Unable to process request, please try again";
            Log.e("CSubscriptionType", e.getMessage());

            executeCallBackFunction();
        }
    }
    //#endregion Callbacks

}
