/*
 * Shows a header with the product's name and a back button, and hosts DetailsFragment in
 * R.id.course_frame with the product from the "product" extra.
 */
package activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import application.oneonone.R;

import communication.models.Product;

import fragments.DetailsFragment;

/**
 * Shows one shop product's details. The "product" extra is handed to DetailsFragment as its
 * "product" argument.
 */
public class ShopCourseActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_course);

        // Read on every creation, so the title is set again after recreation even though the
        // fragment is not added again.
        Product product = getIntent().getParcelableExtra("product");

        ((TextView) findViewById(R.id.header_title)).setText(product.name);
        findViewById(R.id.back).setOnClickListener(this);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            DetailsFragment detailsFragment = new DetailsFragment();
            Bundle arguments = new Bundle();
            // Passing the product as an argument lets the restored fragment get it back after
            // recreation, since arguments are saved with the fragment.
            arguments.putParcelable("product", product);
            detailsFragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.course_frame, detailsFragment)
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
