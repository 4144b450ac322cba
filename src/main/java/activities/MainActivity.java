/*
 * Hosts the home sections as fragments in R.id.main_frame and switches them from the bar's
 * buttons; only settings opens a separate activity. Each switch first clears the fragment back
 * stack, so the new section starts on an empty stack. Back leaves the app instead of stepping back
 * through sections.
 */
package activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import application.oneonone.R;

import fragments.ActiveSubscriptionFragment;
import fragments.CalendarFragment;
import fragments.DiscussionFragment;
import fragments.LiveFragment;
import fragments.LockerFragment;
import fragments.ShopFragment;

/**
 * The home screen after sign-in: the locker first, and a bar to the shop, live classes, calendar,
 * discussion, the user's package and the settings.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        for (int id : new int[]{R.id.nav_locker, R.id.nav_shop, R.id.nav_live, R.id.nav_calendar,
                R.id.nav_discussion, R.id.nav_package, R.id.nav_settings})
            findViewById(id).setOnClickListener(this);
        // On recreation the fragment manager restores the section that was shown, so the locker is
        // added only on first creation.
        if (savedInstanceState == null)
            show(new LockerFragment());
    }

    public void toShop() {
        show(new ShopFragment());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nav_locker) {
            show(new LockerFragment());
        } else if (v.getId() == R.id.nav_shop) {
            toShop();
        } else if (v.getId() == R.id.nav_live) {
            show(new LiveFragment());
        } else if (v.getId() == R.id.nav_calendar) {
            show(new CalendarFragment());
        } else if (v.getId() == R.id.nav_discussion) {
            show(new DiscussionFragment());
        } else if (v.getId() == R.id.nav_package) {
            show(new ActiveSubscriptionFragment());
        } else if (v.getId() == R.id.nav_settings) {
            startActivity(new Intent(this, DashboardActivity.class));
        }
    }

    // The locker puts its tab fragments on the back stack; they go with it.
    private void show(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, synchronously, before the
        // new section replaces the frame. The replace itself is not put on the back stack.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        manager.beginTransaction().replace(R.id.main_frame, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // Finishes this activity and the ones below it in the task that share its affinity, so
        // Back exits rather than returning to an earlier screen.
        finishAffinity();
    }
}
