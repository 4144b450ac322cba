/*
 * Adds the product named by the "productId" extra to an account, by a free route or a premium
 * route. A parent first sees a list of their children, fetched again on each resume, and tapping
 * one selects it and shows the two plan buttons. The free route checks eligibility, then posts the
 * subscription. Both HTTP replies arrive in onSuccess and are told apart by the endpoint string's
 * hashCode. The premium route calls addProduct on a CUser, which calls back by method name, as the
 * child fetch does. Every request creates a new ProgressBarDialog, which the matching callback
 * dismisses. Results are shown through runOnUiThread.
 */
package activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import application.oneonone.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import communication.APIEndpoints;
import communication.OkHttpCallUtil;
import communication.ResponseHandler;
import communication.models.CUser;
import communication.models.Session;

import okhttp3.Call;
import okhttp3.Response;

import utils.ProgressBarDialog;
import utils.Request;
import utils.db.DatabaseHelper;
import utils.session.SessionStore;

public class SubscribeActivity extends AppCompatActivity implements OkHttpCallUtil.HttpCallback,View.OnClickListener {
	/**
	 * Read from the launch extras, so the activity must be started with extras. It is sent
	 * unchanged to both the free and the premium route.
	 */
	private String productId;
	/**
	 * Overwritten in onCreate. getBoolean returns false when "hasPremium" is absent, so a missing
	 * extra means the premium button only shows the no-premium dialog.
	 */
	private boolean hasPremium = true;
	/**
	 * The account the product goes to. For a parent it is set by tapping a child row. For any
	 * other user the premium click replaces it with a CUser for the session user. The free route
	 * falls back to the session user while it is null.
	 */
	public CUser selectedUser = null;
	/**
	 * Holds the child-account fetch; loadAccounts and showData read its errors and childAccounts.
	 */
	public CUser parent = null;
	/**
	 * Replaced on each request, so each dismiss call applies to the spinner of the latest request.
	 */
	public ProgressBarDialog progressBarDialog;
	boolean dataFetched = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_subscribe_new);

		// getExtras() would be null without extras, so both reads depend on the launching intent
		// supplying them.
		productId = getIntent().getExtras().getString("productId");
		hasPremium = getIntent().getExtras().getBoolean("hasPremium");


		findViewById(R.id.free).setOnClickListener(this);
		findViewById(R.id.premium).setOnClickListener(this);
		findViewById(R.id.close_subscribe).setOnClickListener(this);

		DatabaseHelper db = new DatabaseHelper(this);
		// A parent must pick a child first: the plan buttons stay hidden until a row is tapped.
		if(db.getSession().user.isParent()){
		    displayChildListing(true);
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Children are fetched again on every resume; showData replaces the rows.
		DatabaseHelper db = new DatabaseHelper(this);
		// Because this repeats on every resume, returning to this screen reloads the list and
		// hides nothing that showData does not rebuild.
		if(db.getSession().user.isParent()){
		    fetchChildAccounts();
		}
	}

    /**
     * Takes the user id from the "id" member of the session's JSON user object. It names
     * "loadAccounts" as the method CUser calls when the fetch finishes.
     */
    public void fetchChildAccounts(){
        progressBarDialog = new ProgressBarDialog(this);
        DatabaseHelper dbh = new DatabaseHelper(this);
        String id = dbh.getSession().user.user_object.get("id").getAsString();
        CUser account = new CUser();
        account.setCallBackFunction(this, "loadAccounts");
        account.fetchChildAccounts(id);
        parent = account;
    }

    /**
     * On error the server message is shown as a toast and the current rows stay; otherwise the
     * rows are rebuilt.
     */
    public void loadAccounts(){
        progressBarDialog.dismiss();
        runOnUiThread(new Runnable() {
            public void run() {
                if(parent.errors != null){
                    Toast.makeText(getBaseContext(),parent.errors,Toast.LENGTH_LONG).show();
                }else{
                    showData();
                }
            }
        });
    }

    /**
     * Clearing the container first means a refetch on resume replaces the rows instead of adding a
     * second copy. Each child gets one row showing initials, full name and email. Tapping a row
     * selects that child and swaps the list for the plan buttons.
     */
    public void showData(){
        LinearLayout container = (LinearLayout) findViewById(R.id.child_container);
        container.removeAllViews();
        for(CUser child : parent.childAccounts){
            LinearLayout wrapper = (LinearLayout) View.inflate(this, R.layout.child_item_white, null);

            TextView initials = (TextView) wrapper.findViewById(R.id.user_initials);
            TextView user_name = (TextView) wrapper.findViewById(R.id.user_name);
            TextView email = (TextView) wrapper.findViewById(R.id.email);

            initials.setText(child.getInitials());
            user_name.setText(child.fullName);
            email.setText(child.email);

            wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View selectedView) {
                    selectedUser = child;
                    displayChildListing(false);
                }
            });
            container.addView(wrapper);
        }
    }

    /**
     * true shows the child list and hides both plan buttons; false does the opposite.
     */
    public void displayChildListing(boolean showList){
        if(showList){
            findViewById(R.id.free).setVisibility(View.GONE);
            findViewById(R.id.premium).setVisibility(View.GONE);
            findViewById(R.id.child_container).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.free).setVisibility(View.VISIBLE);
            findViewById(R.id.premium).setVisibility(View.VISIBLE);
            findViewById(R.id.child_container).setVisibility(View.GONE);
        }
    }

	/**
	 * Both failure callbacks only close the spinner, and the user gets no message.
	 */
	@Override
	public void onFailure(int requestId, Response response, Throwable throwable) {
		progressBarDialog.dismiss();
	}

	@Override
	public void onRequestFailure(int requestId, Call call, Throwable e) {
		progressBarDialog.dismiss();
	}

	@Override
	public void onSuccess(int requestId, Call call, Response response) {
		// The requestId is the hashCode of the endpoint string that the request was started with,
		// here and in onClick, so the same expression identifies the reply.
		if(requestId == APIEndpoints.FREE_SUBSCRIBE.hashCode()){
			ResponseHandler handler = new ResponseHandler();
			String responseString = handler.handle(response, call);

			JsonParser parser = new JsonParser();
			JsonObject rootObj = parser.parse(responseString).getAsJsonObject();
			// The flag is compared as text. Gson gives "true" for both the JSON boolean true and
			// the string "true".
			String success = rootObj.get("success").getAsString();
			if(success.equals("true")){
				runOnUiThread(new Runnable() {
					public void run() {
						displayContinue();
						progressBarDialog.dismiss();
					}
				});
			}else{
				displayRefusal(rootObj);
			}
		}else if(requestId == APIEndpoints.FREE_SUBSCRIBE_CHECK.hashCode()){
			ResponseHandler handler = new ResponseHandler();
			String responseString = handler.handle(response, call);

			JsonParser parser = new JsonParser();
			JsonObject rootObj = parser.parse(responseString).getAsJsonObject();
			// Gson returns null when "data" is absent, which is why the null check comes before
			// size.
			JsonArray dataArr = rootObj.getAsJsonArray("data");
			String success = rootObj.get("success").getAsString();
			if(success.equals("true")){
				if(dataArr != null){
					if(dataArr.size() > 0){
						String value = dataArr.get(0).getAsString();
						if(value.equals("true")){
							// Free access is confirmed only when data[0] is "true". The
							// subscription call then replaces ":id" with the chosen child's id (a
							// parent's pick) or else the session user's id, and sends the product
							// as a one-element JSON array, e.g. productId 42 gives params=["42"].
							String uid = selectedUser != null ? selectedUser.id : SessionStore.getInstance().getSession(this).user.id;
							OkHttpCallUtil.post(APIEndpoints.FREE_SUBSCRIBE.hashCode(),APIEndpoints.FREE_SUBSCRIBE.replace(":id", uid),"params=[\"" + productId + "\"]",this);
							return;
						}
					}
				}
			}
			// Every case other than a confirmed "true" ends here. For example,
			// {"success":"true","data":[]} or data ["false"] shows the server's message, or the
			// default refusal text.
			displayRefusal(rootObj);
		}
	}

	/**
	 * Closes the spinner and shows why no free course was added: the server's message, or that
	 * free access was refused.
	 */
	public void displayRefusal(final JsonObject rootObj){
		runOnUiThread(new Runnable() {
			public void run() {
				progressBarDialog.dismiss();
				String message = rootObj.has("message") ? rootObj.get("message").getAsString() : "No more free courses can be added";
				Toast.makeText(getBaseContext(),message,Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onClick(View view) {
		// The free route is two steps: this eligibility check, whose reply in onSuccess then
		// starts the actual subscription post.
		if(view.getId() == R.id.free){
			progressBarDialog = new ProgressBarDialog(this);
			Request request = new Request(this,APIEndpoints.FREE_SUBSCRIBE_CHECK.hashCode(),APIEndpoints.FREE_SUBSCRIBE_CHECK,this);
			request.go();
		}else if(view.getId() == R.id.premium){
			if(hasPremium){
				progressBarDialog = new ProgressBarDialog(this);
                DatabaseHelper db = new DatabaseHelper(this);
                Session session = db.getSession();
                // For a parent with no child selected, the spinner is created but no request is
                // sent.
                if(session.user.isParent()){
                    if(selectedUser != null){
                        selectedUser.session = session;
                        selectedUser.setCallBackFunction(this,"addProductResponse");
                        selectedUser.addProduct(productId);
                    }
                }else{
                    // A non-parent always buys for themselves: any earlier selectedUser is
                    // replaced by a CUser for the session user.
                    selectedUser = new CUser(session);
                    selectedUser.id = session.user.id;
                    selectedUser.setCallBackFunction(this, "addProductResponse");
                    selectedUser.addProduct(productId);
                }
			}else{
				displayNoPremium();
			}
		}
		else if(view.getId() == R.id.close_subscribe) {
		    finish();
        }
	}

    /**
     * CUser calls this by the name given to setCallBackFunction. It reads errors from
     * selectedUser, the same object that made the request.
     */
    public void addProductResponse(){
        progressBarDialog.dismiss();
        if(selectedUser.errors != null){
            displayErrors();
        }else{
            runOnUiThread(new Runnable() {
                public void run() {
                    displayContinue();
                }
            });
        }
    }

	public void displayNoPremium(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.create();
		alert.setTitle("No Premium Available");
		alert.setMessage("Unfortunately there is no premium version of this product available as yet");
		alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	/**
	 * The outer instance is kept in a local because, inside the listener, this would refer to the
	 * listener. CLEAR_TOP removes the activities above an existing MainActivity, this one
	 * included. Cancel only closes the dialog and stays here.
	 */
	public void displayContinue(){
        final SubscribeActivity subscribeActivity = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.create();
		alert.setTitle("Continue");
		alert.setMessage("You have successfully added this product you may now start learning");
		alert.setButton(AlertDialog.BUTTON_POSITIVE, "Go To MyLocker", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(subscribeActivity,MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
			}
		});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

    /**
     * Toasts must be shown on the UI thread, so the message is posted there, because this is
     * reached from a network callback.
     */
    public void displayErrors(){
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getBaseContext(),selectedUser.errors,Toast.LENGTH_LONG).show();
            }
        });
    }
}
