/*
 * Builds one tappable row per subscription passed in the intent and, on a tap, stacks a detail
 * fragment over the list in R.id.subscription_frame. The category from the intent decides which
 * fragment every row on this screen opens. The fragment back stack decides whether the list shows:
 * any entry hides it, none shows it. The header's back button goes through onBackPressed, so it
 * pops an open subscription before it leaves the screen.
 */
package activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import application.oneonone.R;

import com.squareup.picasso.Picasso;

import communication.models.SubscriptionObject;

import fragments.PastPaperFragment;
import fragments.UCLectureFragment;

import java.util.ArrayList;

/**
 * Lists the subscriptions of one locker category. A tapped subscription opens over the list:
 * past papers in PastPaperFragment, everything else in UCLectureFragment.
 */
public class LockerSubscriptionActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The locker group label whose subscriptions are past papers, as UserCoursesFragment spells it.
     */
    private static final String PAST_PAPER_CATEGORY = "Past Paper Solutions";

    /**
     * Set once from the intent and compared with PAST_PAPER_CATEGORY on each tap, so every row of
     * one screen opens the same kind of fragment.
     */
    private String category;
    private View subscriptionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locker_subscription);

        category = getIntent().getStringExtra("category");
        ArrayList<SubscriptionObject> subscriptionObjects = getIntent().getParcelableArrayListExtra("subscriptionObjects");

        ((TextView) findViewById(R.id.header_title)).setText(category);
        findViewById(R.id.back).setOnClickListener(this);

        subscriptionList = findViewById(R.id.subscription_list);
        LinearLayout subscriptions = findViewById(R.id.subscriptions);

        LayoutInflater inflater = getLayoutInflater();
        // Rows are rebuilt from the intent extra on every creation, recreation included, so the
        // list does not depend on saved view state.
        for (final SubscriptionObject subscriptionObject : subscriptionObjects) {
            // Inflated against the container only for its layout params; the row is attached by
            // addView below.
            View row = inflater.inflate(R.layout.item_locker_subscription, subscriptions, false);
            ((TextView) row.findViewById(R.id.subscription_name)).setText(subscriptionObject.product.name);
            Picasso.with(this).load(subscriptionObject.product.icon_url).fit().centerCrop()
                    .into((ImageView) row.findViewById(R.id.subscription_icon));

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(subscriptionObject);
                }
            });

            subscriptions.addView(row);
        }

        // The list is hidden while a subscription is open and shown again when it is popped.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateListVisibility();
            }
        });
        // Called once by hand because the listener fires only on later changes. After recreation
        // the restored back stack may already hold an entry, and this call hides the list at once.
        updateListVisibility();
    }

    private void updateListVisibility() {
        // For example, one open subscription gives a count of 1 and GONE. Back pops it to 0, and
        // the listener makes the list VISIBLE again.
        subscriptionList.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void open(SubscriptionObject subscriptionObject) {
        Fragment fragment;
        if (PAST_PAPER_CATEGORY.equals(category)) {
            fragment = new PastPaperFragment();
        } else {
            fragment = new UCLectureFragment();
        }

        Bundle arguments = new Bundle();
        arguments.putParcelable("subscriptionObject", subscriptionObject);
        fragment.setArguments(arguments);

        // The back-stack entry is what hides the list through the listener and lets Back return to
        // it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.subscription_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onClick(View v) {
        // The header's back button behaves like the Back key: it closes an open subscription
        // first, then the screen.
        if (v.getId() == R.id.back) {
            onBackPressed();
        }
    }
}
