/*
 * Shows the signed-in user's subscriptions as a two-column grid of categories, with a prompt
 * linking to the shop when there are none. Each resume posts a request for the session user's
 * grouped subscriptions. onSuccess decodes the reply into the shared subscriptions field, then on
 * the UI thread toggles the shop prompt and refreshes the adapter, which reads keys and grouped
 * lists straight from that field. Tapping a category opens LockerSubscriptionActivity with that
 * category's name and list. Replies are matched by the hash of the unfilled URL template, used
 * both when posting and when checking the reply.
 */
package fragments;

import activities.MainActivity;
import activities.LockerSubscriptionActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import application.oneonone.R;

import com.squareup.picasso.Picasso;

import communication.InvalidArgumentException;
import communication.OkHttpCallUtil;
import communication.ResponseHandler;
import communication.descriptors.JSONDecoder;
import communication.descriptors.SubscriptionsDescriptor;
import communication.models.SubscriptionObject;
import communication.models.Subscriptions;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import utils.ProgressBarDialog;
import utils.session.SessionStore;

public class UserCoursesFragment extends Fragment implements OkHttpCallUtil.HttpCallback {

    private CategoryGridAdapter categoryGridAdapter;
    /**
     * Shared by the network callback and the adapter; each decoded reply replaces the whole object
     * rather than merging into it.
     */
    private Subscriptions subscriptions;
    /**
     * Container of the shop prompt, shown only while the user has no subscription categories.
     */
    private View toShopHolder;
    private ProgressBarDialog progressBarDialog;

    public UserCoursesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the adapter an object to read until the first reply replaces it.
        subscriptions = new Subscriptions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_courses, container, false);

        // The host is cast to MainActivity, so any other host makes this click throw
        // ClassCastException.
        view.findViewById(R.id.to_shop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).toShop();
            }
        });

        toShopHolder = view.findViewById(R.id.to_shop_holder);

        RecyclerView categoriesRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_categories);

        categoriesRecyclerView.setHasFixedSize(true);
        // Two columns, one category per cell.
        categoriesRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        categoryGridAdapter = new CategoryGridAdapter();
        categoriesRecyclerView.setAdapter(categoryGridAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh dialog per resume; each of the three callbacks dismisses it whatever the
        // outcome.
        progressBarDialog = new ProgressBarDialog(getActivity());
        // The request code is the hash of the template before :id is filled in, so it is the same
        // for every user and matches the check in onSuccess. This runs on every resume, so
        // returning from a category screen fetches the list again.
        OkHttpCallUtil.post("json?m=Person&f=jsonGetGroupedSubscriptions&id=:id".hashCode(),
                "json?m=Person&f=jsonGetGroupedSubscriptions&id=:id".replace(":id", SessionStore.getInstance().getSession(getContext()).user.id), "params=[\"ALL\"]", this);
    }

    @Override
    public void onFailure(int requestCode, Response response, Throwable error) {
        // On failure only the dialog closes; the grid keeps whatever data it already had.
        progressBarDialog.dismiss();
    }

    @Override
    public void onRequestFailure(int requestCode, Call request, Throwable error) {
        progressBarDialog.dismiss();
    }

    @Override
    public void onSuccess(int requestCode, Call request, Response resp) {
        progressBarDialog.dismiss();
        // Replies carrying any other request code are ignored beyond closing the dialog.
        if (requestCode == "json?m=Person&f=jsonGetGroupedSubscriptions&id=:id".hashCode()) {
            try {

                String jsonString = new ResponseHandler().handle(resp, request);

                // The field is replaced before the UI is touched, so the notify below rebinds
                // against the new data.
                subscriptions = JSONDecoder.getObject(new SubscriptionsDescriptor(), jsonString);

                // The fragment may have been detached by the time the reply arrives; the decoded
                // data is kept but no view is updated.
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: three category keys hide the prompt; zero keys show it.
                        if (subscriptions.subscriptionKeys.length > 0) {
                            toShopHolder.setVisibility(View.GONE);
                        } else {
                            toShopHolder.setVisibility(View.VISIBLE);
                        }

                        // The whole grid is refreshed because the number of keys can change
                        // between replies.
                        categoryGridAdapter.notifyDataSetChanged();
                    }
                });
            } catch (InvalidArgumentException iae) {
            }
        }
    }

    /**
     * Each position maps to one entry of subscriptions.subscriptionKeys; the cell shows that key
     * and opens its grouped list.
     */
    class CategoryGridAdapter extends RecyclerView.Adapter<CategoryGridAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_shop_category, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // The key at this position indexes the grouped map; with keys [Video Courses, Question
            // Banks], position 1 binds Question Banks and its list.
            ArrayList<SubscriptionObject> subscriptionObjects = subscriptions.subscriptionObjects.get(subscriptions.subscriptionKeys[position]);
            holder.bind(subscriptions.subscriptionKeys[position], subscriptionObjects);
        }

        @Override
        public int getItemCount() {
            return subscriptions.subscriptionKeys.length;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            MyViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * The listener is set anew on every bind, so a recycled cell opens its current
             * category, not the one it showed before.
             */
            void bind(final String category, final ArrayList<SubscriptionObject> subscriptionObjects) {

                TextView categoryLabel = (TextView) itemView.findViewById(R.id.category_label);
                ImageView categoryImage = (ImageView) itemView.findViewById(R.id.category_image);

                categoryLabel.setText(category);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent toLockerSub = new Intent(getContext(), LockerSubscriptionActivity.class);
                        toLockerSub.putExtra("category", category);
                        // The list travels as a parcelable extra alongside the category name.
                        toLockerSub.putParcelableArrayListExtra("subscriptionObjects", subscriptionObjects);

                        getContext().startActivity(toLockerSub);
                    }
                });

                int categoryImageResorce;

                // Only these exact category names get a specific icon; any other name falls back
                // to the question drawable.
                switch (category) {
                    case "Video Courses":
                        categoryImageResorce = R.drawable.ic_course;
                        break;

                    case "Virtual Labs":
                        categoryImageResorce = R.drawable.virtuallab;
                        break;

                    case "Cyberpedia Courses":
                        categoryImageResorce = R.drawable.ic_cyberpedia_color;
                        break;

                    case "Past Paper Solutions":
                        categoryImageResorce = R.drawable.ic_pastpaper_color;
                        break;

                    case "Question Banks":
                        categoryImageResorce = R.drawable.ic_questionbank;
                        break;

                    default:
                        categoryImageResorce = R.drawable.question;
                        break;
                }

                // The drawable is scaled to fill the image view, cropping whatever overflows.
                Picasso.with(getContext())
                        .load(categoryImageResorce)
                        .fit()
                        .centerCrop()
                        .into(categoryImage);
            }
        }
    }
}
