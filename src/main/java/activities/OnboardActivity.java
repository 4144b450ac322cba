package activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import application.oneonone.R;

import fragments.OnboardOverviewFragment;
import fragments.OnboardStageSelectPackageFragment;
import fragments.OnboardStageSelectParentFragment;
import fragments.OnboardStageSelectPaymentFragment;
import fragments.OnboardStageSelectStudentFragment;
import fragments.OnboardStageSelectSubjectFragment;

import utils.session.SessionStore;

/**
 * Hosts the onboarding stages. Each start method swaps its stage into R.id.onboard_frame.
 */
public class OnboardActivity extends AppCompatActivity {

    /**
     * True for a guardian. Stages read it to choose between the child and parent stages.
     */
    public boolean isParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard);

        // Onboarding runs only for a logged-in user, so a stored session exists.
        isParent = SessionStore.getInstance().getSession(this).user.isParent();

        // After recreation the fragment manager restores the current stage itself.
        if (savedInstanceState == null) {
            startStageOverview();
        }
    }

    public void startStageOverview() {
        showStage(new OnboardOverviewFragment());
    }

    public void startStageSelectParent() {
        showStage(new OnboardStageSelectParentFragment());
    }

    /**
     * viewPage is "listing", "add_existing" or "add_new".
     */
    public void startStageSelectChild(String viewPage) {
        OnboardStageSelectStudentFragment fragment = new OnboardStageSelectStudentFragment();
        fragment.view_page = viewPage;
        showStage(fragment);
    }

    /**
     * A null level lets the stage pick the first level.
     */
    public void startStageSelectSubject(String level) {
        OnboardStageSelectSubjectFragment fragment = new OnboardStageSelectSubjectFragment();
        fragment.selected_level = level;
        showStage(fragment);
    }

    public void startStageSelectPackage() {
        showStage(new OnboardStageSelectPackageFragment());
    }

    public void startStageSelectPayment() {
        showStage(new OnboardStageSelectPaymentFragment());
    }

    /**
     * The end of the wizard: opens the home screen.
     */
    public void finishOnboarding() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Stages are also started from network callbacks, so the swap is posted to the UI thread.
     * Stages replace each other without back-stack entries; the stages' own previous buttons go
     * back.
     */
    private void showStage(final Fragment fragment) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.onboard_frame, fragment)
                        .commit();
            }
        });
    }
}
