/*
 * Each page is built on demand as a new ImageView, shown centre-cropped with the drawable whose id
 * is parsed from the name at that position, and added to the pager's container. The pager keys
 * each page by that view and removes it again in destroyItem.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Banner pages. Each name is a drawable resource id written as a decimal string, and each page is
 * an ImageView showing that drawable.
 */
public class CustomPagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<String> names;

    public CustomPagerAdapter(Context context, ArrayList<String> names) {
        this.context = context;
        this.names = names;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A name that is not a decimal integer makes parseInt throw NumberFormatException.
        imageView.setImageResource(Integer.parseInt(names.get(position)));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
