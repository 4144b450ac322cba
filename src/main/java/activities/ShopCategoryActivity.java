/*
 * Shows the products of a category as tappable cards, and the header menu switches among the
 * categories passed in the intent. showCategory is the single entry point: it clears the list and
 * then either draws the category's products or requests them. The reply comes back through the
 * HttpCallback methods, which dismiss the progress dialog and draw the products on the UI thread.
 * Fetched products are stored on the Category object, so returning to that category later shows
 * them without a new request. Tapping a card opens ShopCourseActivity with that product.
 */
package activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import application.oneonone.R;

import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;

import communication.APIEndpoints;
import communication.InvalidArgumentException;
import communication.OkHttpCallUtil;
import communication.ResponseHandler;
import communication.descriptors.JSONDecoder;
import communication.descriptors.ProductDescriptor;
import communication.models.Category;
import communication.models.Product;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import utils.ProgressBarDialog;
import utils.RoundedTransformation;

/**
 * Lists the products of one shop category. A category that arrives without products (as from the
 * locker menu) has them fetched here. The menu switches to another of the passed categories.
 */
public class ShopCategoryActivity extends AppCompatActivity implements View.OnClickListener, OkHttpCallUtil.HttpCallback {

    /**
     * The category currently shown. A reply for any other category is dropped by comparing against
     * this id.
     */
    private Category category;
    /**
     * The menu's choices, read from the intent once.
     */
    private ArrayList<Category> categories;
    private LinearLayout categoryProducts;
    private TextView headerTitle;
    /**
     * A new dialog is made for each request, and the callbacks dismiss the latest one.
     */
    private ProgressBarDialog progressBarDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_category);

        categories = getIntent().getParcelableArrayListExtra("categories");

        categoryProducts = findViewById(R.id.category_products);
        headerTitle = findViewById(R.id.header_title);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.menu).setOnClickListener(this);

        showCategory((Category) getIntent().getParcelableExtra("category"));
    }

    /**
     * Products already attached to the category are shown at once. Otherwise they are requested
     * and shown when the reply arrives.
     */
    private void showCategory(Category category) {
        this.category = category;
        headerTitle.setText(category.label);
        // Cleared first, so a switch never leaves the previous category's cards on screen while
        // the new ones load.
        categoryProducts.removeAllViews();

        // Null means the products were never fetched. A fetched empty list is not null, so it
        // shows no cards and triggers no second request.
        if (category.products == null) {
            progressBarDialog = new ProgressBarDialog(this);
            // The request code is the hash of the unfilled template, as in ShopFragment.
            OkHttpCallUtil.get(APIEndpoints.GET_CATEGORY_PRODUCTS.hashCode(), APIEndpoints.GET_CATEGORY_PRODUCTS.replace(":id", category.id), this);
        } else {
            displayProducts(category);
        }
    }

    private void displayProducts(Category category) {
        LayoutInflater inflater = getLayoutInflater();

        for (final Product product : category.products) {
            View view = inflater.inflate(R.layout.item_product_widget, categoryProducts, false);
            ImageView productImage = (ImageView) view.findViewById(R.id.product_image);
            Picasso.with(this).load(product.icon_url).fit().centerCrop().transform(new RoundedTransformation(15, 0)).into(productImage);
            TextView productDescription = (TextView) view.findViewById(R.id.product_description);
            productDescription.setText(product.name);

            // The listener goes on the inner R.id.product view, not on the inflated root.
            view.findViewById(R.id.product).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ShopCategoryActivity.this, ShopCourseActivity.class);
                    // ShopCourseActivity reads the product back under the same "product" key.
                    intent.putExtra("product", product);
                    startActivity(intent);
                }
            });

            categoryProducts.addView(view);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
        if (v.getId() == R.id.menu) {
            PopupMenu menu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_shop, menu.getMenu());

            // Category ids parse as ints and become the menu item ids, as in ShopFragment.
            for (Category c : categories) {
                // The item id is also the lookup key in the listener below. These items are added
                // after whatever menu_shop already holds.
                menu.getMenu().add(0, Integer.parseInt(c.id), 0, c.label);
            }

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Maps the clicked id back to its category. An item from menu_shop matches
                    // none, so the click is reported as unhandled.
                    for (Category c : categories) {
                        if (item.getItemId() == Integer.parseInt(c.id)) {
                            showCategory(c);
                            return true;
                        }
                    }
                    return false;
                }
            });

            menu.show();
        }
    }

    @Override
    public void onSuccess(int requestCode, Call call, Response response) {
        if (requestCode == APIEndpoints.GET_CATEGORY_PRODUCTS.hashCode()) {
            try {
                String data = new ResponseHandler().handle(response, call);
                // The body goes through ResponseHandler before JSONDecoder turns the array into
                // Product objects.
                final ArrayList<Product> products = (ArrayList<Product>) JSONDecoder.getObjectList(new ProductDescriptor(), new ResponseHandler().unwrapArray(data));
                final String id = call.request().url().queryParameter("id");

                // The dialog and the views may be touched only on the UI thread, so the result is
                // applied there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarDialog.dismiss();
                        // The reply is kept only while its category is still the one shown.
                        if (category.id.equals(id)) {
                            category.products = products;
                            displayProducts(category);
                        }
                    }
                });
            } catch (InvalidArgumentException | JsonSyntaxException ex) {
                progressBarDialog.dismiss();
            }
        }
    }

    @Override
    public void onFailure(int requestCode, Response response, Throwable e) {
        // Any failure only closes the dialog. The list stays empty and the category's products
        // stay null, so choosing it again sends a new request.
        progressBarDialog.dismiss();
    }

    @Override
    public void onRequestFailure(int requestCode, Call call, Throwable e) {
        progressBarDialog.dismiss();
    }
}
