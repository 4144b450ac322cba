/*
 * Hosts either the shop or the subscription list in the dashboard layout's container, chosen by
 * whether the launch intent has "show_shop".
 */
package activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import application.oneonone.R;

import fragments.ShopFragment;
import fragments.SubscriptionFragment;

import utils.ProgressBarDialog;
import utils.db.DatabaseHelper;

public class SubscriptionActivity extends AppCompatActivity implements View.OnClickListener{

	public DatabaseHelper databaseHelper;
	private ProgressBarDialog progressBarDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dashboard2);
		// Only the presence of "show_shop" is checked; its value is ignored. Without it, a
		// re-created activity keeps the subscription list the system restored.
		if (getIntent().hasExtra("show_shop")) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// replace, rather than add, puts a new shop in place of any fragment restored into the
			// container after re-creation.
			ft.replace(R.id.container, new ShopFragment());
			ft.commit();
		}else if (savedInstanceState == null){
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// add is enough here because on a fresh start the container is still empty.
			ft.add(R.id.container, new SubscriptionFragment());
			ft.commit();
		}
	}

	@Override
	public void onClick(View view) {

	}
}
