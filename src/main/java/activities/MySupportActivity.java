/*
 * Shows MySupportFragment in R.id.support_frame under a header whose back button finishes the
 * activity.
 */
package activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import application.oneonone.R;

import fragments.MySupportFragment;

/**
 * Hosts the support chat screen.
 */
public class MySupportActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_support);

        findViewById(R.id.back).setOnClickListener(this);

        // Adding only on first creation stops a recreated activity from stacking a second support
        // fragment over the one the fragment manager restores.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.support_frame, new MySupportFragment())
                    .commit();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }
}
