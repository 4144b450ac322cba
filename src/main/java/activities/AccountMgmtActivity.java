/*
 * Shows an account-management screen. On creation it only calls the superclass and inflates its
 * layout. The class registers itself as both the OkHttp callback for HTTP results and the click
 * listener for its views. It keeps the current user, a database helper, the name and birth-date
 * inputs and the two gender radio buttons in public fields.
 */
package activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import application.oneonone.R;

import communication.OkHttpCallUtil;
import communication.models.User;

import okhttp3.Call;
import okhttp3.Response;

import utils.db.DatabaseHelper;

public class AccountMgmtActivity extends AppCompatActivity implements OkHttpCallUtil.HttpCallback, View.OnClickListener
{
    public User user;

    public DatabaseHelper databaseHelper;

    public EditText first_name, last_name, middle_name, dob;

    public RadioButton gender_male, gender_female;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
          super.onCreate(savedInstanceState);
        setContentView(R.layout.active_subscription_fragment);
    }


    @Override
    public void onSuccess(int statusCode, Call call, Response response)
    {
    }

    @Override
    public void onFailure(int statusCode, Response response, Throwable th)
    {
    }

    @Override
    public void onRequestFailure(int statusCode, Call call, Throwable error)
    {
    }

    @Override
    public void onClick(View v)
    {
    }
}
