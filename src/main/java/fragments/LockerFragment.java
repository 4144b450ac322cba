/*
 * Hosts the locker screen, where the report and locker tabs swap the fragment in content_frame and
 * a menu button opens a popup of shop categories leading to the shop category screen. Creating the
 * view adds a UserCoursesFragment to content_frame on the back stack. Each resume records a screen
 * view and requests the category hierarchy; onSuccess replaces the category list, which the popup
 * reads each time it opens. Switching tabs pops the top back-stack entry before adding the chosen
 * fragment.
 */
package fragments;

import activities.MyApplication;
import activities.ShopCategoryActivity;

import adapters.MVPAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import application.oneonone.R;

import com.google.android.material.tabs.TabLayout;

import communication.InvalidArgumentException;
import communication.OkHttpCallUtil;
import communication.ResponseHandler;
import communication.descriptors.CategoryDescriptor;
import communication.descriptors.JSONDecoder;
import communication.models.Category;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class LockerFragment extends Fragment implements View.OnClickListener, OkHttpCallUtil.HttpCallback
{
    /**
     * Starts out as an empty list, so opening the menu before the response arrives shows only the
     * menu_shop items.
     */
    private List<Category> categories = new ArrayList<>();
    private TabLayout tabLayout;
    /**
     * Id of the selected tab. It starts at 0, which matches no resource id, so the first tap on
     * either tab is acted on.
     */
    private int current;
    /**
     * The tab views that updateSeleced restyles; every tap restyles both of them.
     */
    private int[] tabs = new int[] {
        R.id.report, R.id.locker
    };

    private View mView;

    @Override public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_locker, container, false);
        mView = view;

        UserCoursesFragment ucf = new UserCoursesFragment();
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, ucf).addToBackStack(null).commit();

        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                PopupMenu popup = new PopupMenu(getContext(), v);

                getActivity().getMenuInflater().inflate(R.menu.menu_shop, popup.getMenu());

                // categories stays empty until the category response in onSuccess sets it.
                for(Category c : categories) {
                    // Each category's id is parsed as an int and used as its menu item id, placed
                    // after the menu_shop items. A non-numeric id throws NumberFormatException
                    // when the menu opens.
                    popup.getMenu().add(0, Integer.parseInt(c.id), 0,c.label);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        for(Category c : categories) {
                            // A tapped item is matched back to its category by the same parsed id;
                            // items whose id matches no category start nothing.
                            if(item.getItemId() ==  Integer.parseInt(c.id)) {
                                Intent i = new Intent(getContext(), ShopCategoryActivity.class);
                                i.putExtra("category", c);
                                i.putExtra("categories", (ArrayList<Category>) categories);
                                startActivity(i);
                                break;
                            }
                        }
                        // Returns false for every item, whether a category was found or not.
                        return false;
                    }
                });
                popup.show();
            }
        });

        view.findViewById(R.id.locker).setOnClickListener(this);
        view.findViewById(R.id.report).setOnClickListener(this);

        return view;
    }

    private void setupTabIcons()
    {
        tabLayout.getTabAt(0).setIcon(R.drawable.fab_add);
    }

    private void setupViewPager(ViewPager viewPager) {
        MVPAdapter adapter = new MVPAdapter(getActivity().getSupportFragmentManager());

        adapter.addFrag(new UserCoursesFragment(), "ONE");
        viewPager.setAdapter(adapter);
    }

    private void updateSeleced (int view)
    {
        for(int v : tabs) {
            // The matching tab gets the selected bottom border and the other gets the unselected
            // one.
            if(v == view) mView.findViewById(v).setBackgroundResource(R.drawable.border_bottom_selected);
            else mView.findViewById(v).setBackgroundResource(R.drawable.border_bottom_unselected);
        }
    }

    @Override public void onResume ()
    {
        super.onResume();
        ((MyApplication)getActivity().getApplication()).trackScreen("Locker Screen");

        // The request is made again on every resume, so categories are refreshed after returning
        // to this screen.
        OkHttpCallUtil.get("json?m=Category&f=generateHierarchicalList".hashCode(),"json?m=Category&f=generateHierarchicalList", this);
    }

    @Override public void onClick (View v)
    {
        // Tapping the tab that is already selected does nothing.
        if(v.getId() != current) {
            updateSeleced(v.getId());
            if(v.getId() == R.id.report) {
                getActivity().getSupportFragmentManager().popBackStack();
                UPReportFragment rf = new UPReportFragment();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_frame, rf).addToBackStack(null).commit();
            } else if(v.getId() == R.id.locker) {
                getActivity().getSupportFragmentManager().popBackStack();
                UserCoursesFragment ucf = new UserCoursesFragment();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_frame, ucf).addToBackStack(null).commit();
            }
            current = v.getId();
        }
    }

    @Override public void onSuccess (int requestType, Call call, Response response)
    {
        if(requestType == "json?m=Category&f=generateHierarchicalList".hashCode()) {
            try {
                String result = new ResponseHandler().handle(response, call);
                // The list is replaced rather than changed in place; a decode failure keeps the
                // previous list.
                categories = JSONDecoder.getObjectList(new CategoryDescriptor(), new ResponseHandler().unwrapArray(result));
            } catch (InvalidArgumentException e) {}
        }
    }

    @Override public void onFailure (int requestType, Response response, Throwable error)
    {

    }

    @Override public void onRequestFailure (int requestType, Call call, Throwable error)
    {

    }
}
