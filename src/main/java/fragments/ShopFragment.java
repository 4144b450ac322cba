/*
 * Builds the shop page: a pager of two banners with dot indicators, a popup category menu, and one
 * strip of product tiles per category. onCreateView requests the category list. When that reply
 * arrives, onSuccess stores the categories and requests the products of the category at index
 * current. Each product reply goes through aggregateData, which attaches the products to that
 * category, queues its strip on the UI thread and requests the next category. Requests are chained
 * one at a time, so current and size are state that only this chain advances. Tapping a category
 * or its see-all link opens the category screen, and tapping a product tile opens the course
 * screen.
 */
package fragments;

import activities.MyApplication;
import activities.ShopCategoryActivity;
import activities.ShopCourseActivity;

import adapters.CustomPagerAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import application.oneonone.R;

import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;

import communication.InvalidArgumentException;
import communication.OkHttpCallUtil;
import communication.ResponseHandler;
import communication.descriptors.CategoryDescriptor;
import communication.descriptors.JSONDecoder;
import communication.descriptors.ProductDescriptor;
import communication.models.Category;
import communication.models.Product;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import utils.RoundedTransformation;
import utils.session.SessionStore;

/**
 * A simple {@link Fragment} subclass.
 */
public class ShopFragment extends Fragment implements OkHttpCallUtil.HttpCallback {

    private View view;

    /**
     * Receives one strip per category that has products, appended in the order the product replies
     * are handled.
     */
    private LinearLayout lockerCategories;
    private List<Category> categories = new ArrayList<>();
    /**
     * current indexes the category whose products are being fetched; size is the category count,
     * set once the list arrives.
     */
    private int current = 0, size = 0;

    // PAGER
    private CustomPagerAdapter mCustomPagerAdapter;
    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    /**
     * One bullet TextView per pager page, recoloured by the page listener.
     */
    private TextView[] dots;
    private int dotsCount;

    public ShopFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_shop, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        setupViewPager(viewPager);

        lockerCategories = view.findViewById(R.id.locker_categories);

        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                final PopupMenu menu = new PopupMenu(getContext(),v);
                getActivity().getMenuInflater().inflate(R.menu.menu_shop, menu.getMenu());

                // categories is assigned only in onSuccess, so until the category list has
                // arrived the menu lists none. Each category id must parse as an int, because it
                // becomes the menu item id matched in the click handler.
                for(Category category : categories){
                    menu.getMenu().add(0,Integer.parseInt(category.id),0,category.label);
                }

                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // The chosen item is matched back to its category by comparing ids, and
                        // the whole list is sent along so the category screen gets every category.
                        for(final Category category : categories){
                            if(item.getItemId() == Integer.parseInt(category.id)){

                                Intent intent = new Intent(getContext(), ShopCategoryActivity.class);
                                intent.putExtra("category",category);
                                intent.putExtra("categories",(ArrayList<Category>) categories);
                                startActivity(intent);

                                break;
                            }
                        }

                        return false;
                    }
                });

                menu.show();

            }
        });

        // With no stored session a login prompt is shown, and tapping it pops this screen off the
        // back stack, returning to whatever lies below.
        if (SessionStore.getInstance().getSession(getContext()) == null){

            view.findViewById(R.id.login).setVisibility(View.VISIBLE);
            view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });

        }

        // The request code is the hash of the URL string itself; onSuccess compares against the
        // same hash to tell the category reply from a product reply.
        OkHttpCallUtil.get("json?m=Category&f=generateHierarchicalList".hashCode(),"json?m=Category&f=generateHierarchicalList",this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        MyApplication application = (MyApplication) getActivity().getApplication();
        application.trackScreen("Shop Screen");

    }

    private void setupViewPager(ViewPager viewPager) {

        ArrayList<String> bannerImageNames = new ArrayList<>();
        // The adapter receives drawable resource ids converted to strings.
        bannerImageNames.add(String.valueOf(R.drawable.banner_ad_02));
        bannerImageNames.add(String.valueOf(R.drawable.shop_banner1));


        mCustomPagerAdapter = new CustomPagerAdapter(getContext(), bannerImageNames);

        viewPager.setAdapter(mCustomPagerAdapter);
        // The listener field is already set here, because field initialisers run at construction,
        // before onCreateView.
        viewPager.setOnPageChangeListener(viewPagerPageChangeListener);

        setUiPageViewController();
    }

    private void setUiPageViewController() {

        dotsLayout = (LinearLayout) view.findViewById(R.id.viewPagerCountDots);

        // One dot is built per adapter page. The first dot is coloured white for the page shown at
        // start, which needs at least one page; the two banners added above supply that.
        dotsCount = mCustomPagerAdapter.getCount();
        dots = new TextView[dotsCount];

        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new TextView(getContext());
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(30);

            // all dots unselected color
            dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
            dotsLayout.addView(dots[i]);
        }

        // 1st dot selected
        dots[0].setTextColor(getResources().getColor(android.R.color.white));

    }

    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

            // Every dot is reset to grey, then only the dot at the selected position takes the
            // accent colour.
            for (int i = 0; i < dotsCount; i++) {
                dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
            }

            // selected current position dot then change color
            dots[position].setTextColor(getResources().getColor(R.color.colorAccent));
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Called from onSuccess with each product reply. It attaches the list to the category at index
     * current before doing any UI work.
     */
    public void aggregateData(ArrayList<Product> data){

        final Category category = categories.get(current);
        category.products = data;

        // If the fragment has lost its activity, the chain stops here. The products stay on the
        // category, but no strip is shown, current is not advanced and no further category is
        // requested.
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayData(category);
            }
        });

        // Load the products of the next category, one request at a time
        if (current < (size - 1)){
            // Example with three categories: the replies for indices 0 and 1 each advance current
            // and fetch the next; the reply for index 2 resets current to 0 and ends the chain.
            current++;
            OkHttpCallUtil.get("json?m=Category&f=jsonGetAllProducts&id=:id".hashCode(),"json?m=Category&f=jsonGetAllProducts&id=:id".replace(":id",categories.get(current).id),this);
        }else {
            current = 0;
        }


    }

    private void displayData(final Category category){

        // Categories with no products get no strip, so their header and see-all link are never
        // built.
        if (category.products.isEmpty()) return;

        final Activity activity = getActivity();
        if (activity == null) return;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);


        // Inflated with no parent, so layout parameters declared on the layout's root are dropped,
        // and addView later gives the strip default ones.
        View subview = inflater.inflate(R.layout.item_shop_categories_scroll, null);
        TextView header = (TextView) subview.findViewById(R.id.category_header);
        header.setText(category.label);
        final TextView seeAll = subview.findViewById(R.id.see_all);
        seeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getContext(), ShopCategoryActivity.class);
                intent.putExtra("category",category);
                intent.putExtra("categories",(ArrayList<Category>) categories);
                startActivity(intent);


            }
        });
        LinearLayout container = (LinearLayout) subview.findViewById(R.id.category_items);

        for(final Product product : category.products){
            View view = inflater.inflate(R.layout.item_product_widget, null);
            ImageView product_image = (ImageView) view.findViewById(R.id.product_image);
            // Each icon is resized to fill its view, centre-cropped, and rounded by the
            // transformation before it is shown.
            Picasso.with(getContext()).load(product.icon_url).fit().centerCrop().transform(new RoundedTransformation(15,0)).into(product_image);
            TextView product_description = (TextView) view.findViewById(R.id.product_description);
            product_description.setText(product.name);

            view.findViewById(R.id.product).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(),ShopCourseActivity.class);
                    intent.putExtra("product", product);
                    startActivity(intent);

                }
            });

            container.addView(view);
        }

        lockerCategories.addView(subview);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is cleared and rebuilt from the current categories each time it is created,
        // with every item in group 0 and with id 0.
        menu.clear();

        for(Category category : categories){
            menu.add(0,0,0,category.label);
        }

    }

    @Override
    public void onSuccess(int requestCode, Call call, Response response) {

        // A malformed reply ends up in the empty catch below, which also halts the product chain
        // because no next request is made.
        try{

            // The category reply replaces the list, sets size and starts the product chain at
            // current. current is 0 unless an earlier chain stopped partway.
            if (requestCode == "json?m=Category&f=generateHierarchicalList".hashCode()){

                String data = new ResponseHandler().handle(response, call);
                categories = JSONDecoder.getObjectList(new CategoryDescriptor(), new ResponseHandler().unwrapArray(data));

                // An empty list leaves size unchanged and requests no products.
                if (categories.isEmpty()) return;
                size = categories.size();

                OkHttpCallUtil.get("json?m=Category&f=jsonGetAllProducts&id=:id".hashCode(),"json?m=Category&f=jsonGetAllProducts&id=:id".replace(":id",categories.get(current).id),this);

            }else{

                // Any request code other than the category hash is treated as a product reply, and
                // the decoded list is cast to ArrayList for aggregateData.
                String data = new ResponseHandler().handle(response, call);
                aggregateData((ArrayList<Product>) JSONDecoder.getObjectList(new ProductDescriptor(), new ResponseHandler().unwrapArray(data)));

            }

        }catch (InvalidArgumentException | JsonSyntaxException ex){

        }

    }

    /**
     * A failed request ends the chain where it stood: no further categories are requested and no
     * strip appears for them.
     */
    @Override
    public void onFailure(int requestCode, Response response, Throwable e) {
    }

    @Override
    public void onRequestFailure(int requestCode, Call call, Throwable e) {
    }
}
