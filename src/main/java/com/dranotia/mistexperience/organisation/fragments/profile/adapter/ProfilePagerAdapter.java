/*
 * Builds each page on demand in instantiateItem and uses the page view itself as the page key,
 * which isViewFromObject and destroyItem rely on. The role buttons report through the listener
 * given at construction, so the adapter never stores the choice.
 */
package com.dranotia.mistexperience.organisation.fragments.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.organisation.fragments.profile.model.Profile;

import java.util.List;

/**
 * One page per selectable profile (picture and name) with a button per role; a tap reports the
 * profile with the chosen role.
 */
public class ProfilePagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<Profile> profiles;
    private final OnProfileUpdated onProfileUpdated;

    public ProfilePagerAdapter(Context context, List<Profile> profiles, OnProfileUpdated onProfileUpdated) {
        this.context = context;
        this.profiles = profiles;
        this.onProfileUpdated = onProfileUpdated;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching, so it gets the container's layout params, and then added by
        // hand below.
        View layout = LayoutInflater.from(context).inflate(R.layout.profile_item, container, false);
        Profile profile = profiles.get(position);
        ((ImageView) layout.findViewById(R.id.img_profile)).setImageResource(profile.getImgId());
        ((TextView) layout.findViewById(R.id.txt_profile_name)).setText(profile.getName());
        // Reports a new Profile with this page's name and picture and the role of the tapped
        // button, leaving the listed profile unchanged.
        layout.findViewById(R.id.btn_customer).setOnClickListener(v -> onProfileUpdated
                .onProfileUpdated(new Profile(profile.getName(), profile.getImgId(), false)));
        layout.findViewById(R.id.btn_associate).setOnClickListener(v -> onProfileUpdated
                .onProfileUpdated(new Profile(profile.getName(), profile.getImgId(), true)));
        container.addView(layout);
        return layout;
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so the cast holds.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * ProfileFragment also calls this interface on its host activity after saving the choice.
     */
    public interface OnProfileUpdated {
        void onProfileUpdated(Profile profile);
    }
}
