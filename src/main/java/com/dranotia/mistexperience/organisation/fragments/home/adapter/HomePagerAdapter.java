/*
 * Supplies a ViewPager with one page per image URL string: each page inflates the item layout,
 * Picasso loads the URL into its ImageView, and the inflated layout itself is returned as the page
 * key, so identity comparison matches views to keys and removal detaches that same object.
 */
package com.dranotia.mistexperience.organisation.fragments.home.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.dranotia.mistexperience.R;
import com.squareup.picasso.Picasso;

public class HomePagerAdapter extends PagerAdapter {

    private Context context;
    private String TAG = "HomePagerAdapter";
    private String[] imageList;

    public HomePagerAdapter(Context context, String[] imageList) {

        this.imageList = imageList;
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.home_viewpager_item, container, false);
        ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);

        try {
            // A failure raised here is only logged; the page is still added below, just without an
            // image.
            Picasso.get().load(imageList[position]).into(imageView);

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        container.addView(layout);

        return layout;
    }

    @Override
    public int getCount() {
        // A null array gives zero pages rather than failing.
        return imageList != null ? imageList.length : 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        return view == object;
    }
}
