/*
 * Reads the session data from an incoming link and sends the user either to login or to signup.
 * Login receives the session and refresh tokens as extras, plus a login flag. Signup instead gets
 * a fresh registration form stored on the application object. The activity finishes after starting
 * the next screen, so it never stays on the back stack.
 */
package activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import application.oneonone.R;

import communication.models.CRegistrationForm;

public class DeepLinkHandler extends AppCompatActivity
{


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.h);
        String token = "", refreshToken = "";
        String user_id = "";
        boolean loginActions = true;

        Uri linkUri = getIntent().getData();
        try
        {
            token = linkUri.getQueryParameter("session");
            refreshToken = linkUri.getQueryParameter("refresh_token");
            // If registration_completed or the whole link data is absent, this call throws; the
            // catch logs it and loginActions stays true, so the link goes to login with whatever
            // tokens were read first. Example: registration_completed=0 with user_id=7 goes to
            // signup for user 7.
            if(linkUri.getQueryParameter("registration_completed").isEmpty())
            {
                loginActions = true;
            }else
            {
                loginActions = linkUri.getQueryParameter("registration_completed").equals("1");
                user_id = linkUri.getQueryParameter("user_id");
            }

        }catch (Exception e)
        {
            Log.e("deeplink","An error occurred");
        }

        if (loginActions)
        {
            Intent myIntent = new Intent(this,LoginActivity.class);
            myIntent.putExtra("session",token);
            myIntent.putExtra("refreshToken",refreshToken);
            myIntent.putExtra("login",true);
            startActivity(myIntent);
            finish();

        }
        else
        {
            //start signup activity
            MyApplication app = (MyApplication) getApplicationContext();
            // Reads the old form's user type before the form is replaced, and falls back to the
            // child type.
            String defaultUserType = CRegistrationForm.user_type_child;
            if(app.registrationForm != null)
                if(app.registrationForm.curren_user_type != null)
                    defaultUserType = app.registrationForm.curren_user_type;

            app.registrationForm = new CRegistrationForm();
            app.registrationForm.current_registration_type = "FLOWID";
            app.registrationForm.registration_session_id = token;

            app.registrationForm.current_user_id = user_id;
            app.registrationForm.curren_user_type = defaultUserType;


            Intent myIntent = new Intent(this,SignupActivity.class);
            startActivity(myIntent);
            finish();

        }
    }
}
