package activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import application.oneonone.R;

import fragments.StudentListingFragment;

/**
 * Lets a parent manage the linked children outside onboarding. The child pages swap into
 * R.id.dashboard_frame.
 */
public class ParentDashboardActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_dashboard);

        findViewById(R.id.back).setOnClickListener(this);

        // After recreation the fragment manager restores the current page itself.
        if (savedInstanceState == null) {
            startStageSelectChild("listing");
        }
    }

    /**
     * viewPage is "listing", "add_existing" or "add_new". Also called from network callbacks, so
     * the swap is posted to the UI thread.
     */
    public void startStageSelectChild(final String viewPage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StudentListingFragment fragment = new StudentListingFragment();
                fragment.view_page = viewPage;
                // The child forms compare this with == against the literal, so it must stay a
                // literal.
                fragment.parent_activity_type = "dashboard";

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.dashboard_frame, fragment)
                        .commit();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }
}
