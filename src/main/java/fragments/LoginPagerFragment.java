/*
 * Builds the welcome screen: a ViewPager of five PageFragment slides and a row of dot indicators
 * under it. Each slide gets its own Bundle holding a LoginPage parcelable under "page", with an
 * image, a title, a message and a color. setupViewPager fills the adapter and then calls
 * setUiPageViewController, which creates one dot per page. onPageSelected later uses those dots,
 * so the dots and dotsCount fields link the two. The browse and login buttons swap the hosting
 * LoginActivity's fragment to ShopFragment or LoginFragment, and the signup button starts
 * SignupActivity.
 */
package fragments;

import activities.LoginActivity;
import activities.SignupActivity;

import adapters.GenericVPA;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import application.oneonone.R;

public class LoginPagerFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * One dot per page; dots[i] stands for page i.
     */
    private TextView[] dots;
    /**
     * Equals the adapter's page count, which is five here.
     */
    private int dotsCount;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_login_pager, container, false);
        setupViewPager(view);

        view.findViewById(R.id.login).setOnClickListener(this);
        view.findViewById(R.id.browse).setOnClickListener(this);
        view.findViewById(R.id.signup).setOnClickListener(this);

        return view;
    }

    public void onClick(View v) {

        // The browse and login branches cast the host to LoginActivity, so this fragment must live
        // in that activity.
        if (v.getId() == R.id.browse) {

            ((LoginActivity)getActivity()).replaceFragment(new ShopFragment());

        } else if (v.getId() == R.id.signup){

            startActivity(new Intent(getContext(), SignupActivity.class));

        } else if (v.getId() == R.id.login){

            ((LoginActivity)getActivity()).replaceFragment(new LoginFragment());
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}

    /**
     * For example, selecting page 2 first sets all five dots to the transparent circle and then
     * gives dots[2] the filled one. position stays below dotsCount because both come from the same
     * adapter.
     */
    public void onPageSelected(int position) {

        Resources res = getResources();

        Drawable selected_drawable_resource = res.getDrawable(R.drawable.white_border_white_circle);
        Drawable transparent_drawable_resource = res.getDrawable(R.drawable.transparent_border_white_circle);

        for (int i = 0; i < dotsCount; i++) {
            dots[i].setBackground(transparent_drawable_resource);
        }
        dots[position].setBackground(selected_drawable_resource);
    }

    public void onPageScrollStateChanged(int state) {

    }

    private void setupViewPager(View view) {

        // The child fragment manager makes the slides belong to this fragment rather than to the
        // activity.
        GenericVPA adapter = new GenericVPA(getChildFragmentManager());

        //1st
        Fragment page_fragment = new PageFragment();
        // A new Bundle is made for each page so that no two slides share one arguments object.
        Bundle bundle = new Bundle();
        bundle.putParcelable("page", new PageFragment.LoginPage(R.drawable.prepare, getString(R.string.prepare_for_exams), getString(R.string.prepare_for_exams_message), R.color.videoCourse));
        page_fragment.setArguments(bundle);
        // Every page is added with an empty title.
        adapter.addFrag(page_fragment, "");

        //2nd
        page_fragment = new PageFragment();
        bundle = new Bundle();
        bundle.putParcelable("page", new PageFragment.LoginPage(R.drawable.pace, getString(R.string.your_pace), getString(R.string.your_pace_message), R.color.vlabCourse));
        page_fragment.setArguments(bundle);
        adapter.addFrag(page_fragment, "");

        //3rd
        page_fragment = new PageFragment();
        bundle = new Bundle();
        bundle.putParcelable("page", new PageFragment.LoginPage(R.drawable.content, getString(R.string.free_content), getString(R.string.free_content_message), R.color.colorAccent));
        page_fragment.setArguments(bundle);
        adapter.addFrag(page_fragment, "");

        //4th
        page_fragment = new PageFragment();
        bundle = new Bundle();
        bundle.putParcelable("page", new PageFragment.LoginPage(R.drawable.improve, getString(R.string.improve), getString(R.string.improve_message), R.color.diagnostic));
        page_fragment.setArguments(bundle);
        adapter.addFrag(page_fragment, "");

        //5th
        page_fragment = new PageFragment();
        bundle = new Bundle();
        // The fifth page reuses the fourth page's color.
        bundle.putParcelable("page", new PageFragment.LoginPage(R.drawable.login_bg, getString(R.string.prek_to_title), getString(R.string.prek_to), R.color.diagnostic));
        page_fragment.setArguments(bundle);
        adapter.addFrag(page_fragment, "");

        ViewPager viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        // The listener is attached after this call, so no onPageSelected fires for page 0.
        // setUiPageViewController highlights dot 0 directly instead.
        viewPager.setCurrentItem(0);

        viewPager.setOnPageChangeListener(this);

        setUiPageViewController(adapter, view);
    }

    private void setUiPageViewController(GenericVPA adapter, View view) {

        LinearLayout pager_indicator = view.findViewById(R.id.viewPagerCountDots);
        // The dot count is taken from the filled adapter, so the number of dots follows the number
        // of addFrag calls above.
        dotsCount = adapter.getCount();
        dots = new TextView[dotsCount];

        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < dotsCount; i++) {

            // Each dot is inflated from its own layout and appended in order, so the child order
            // matches the page positions.
            dots[i] = (TextView) inflater.inflate(R.layout.pager_indicator, null);

            pager_indicator.addView(dots[i]);
        }

        // Indexing dot 0 assumes at least one page was added; there are five here.
        dots[0].setBackground(getResources().getDrawable(R.drawable.white_border_white_circle));
    }
}
