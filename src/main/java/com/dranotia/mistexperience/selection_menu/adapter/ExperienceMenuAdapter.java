/*
 * ArrayAdapter that renders experience menu items as rows with title, subtitle and a
 * Picasso-loaded image. The image URL joins a content host chosen by the stored environment code,
 * the current org id and the item's image path; for example, host + orgId + "/" + "icon.png".
 */
package com.dranotia.mistexperience.selection_menu.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.model.contentjson.Item;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ExperienceMenuAdapter extends ArrayAdapter<Item> {

    private int layoutResource;
    /**
     * Rows are read from this list, which starts as the list given to the superclass.
     * setExperienceMenuList replaces only this reference.
     */
    private List<Item> experienceMenuList;
    private Context context;

    public ExperienceMenuAdapter(Context context, int layoutResource, List<Item> list) {
        super(context, layoutResource, list);
        this.layoutResource = layoutResource;
        this.experienceMenuList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Rows are inflated and bound only when no recycled view is supplied; a recycled view is
        // returned unchanged.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutResource, null);
            ImageView imgExperience = (ImageView) view.findViewById(R.id.exp_menu_item_img);
            TextView experienceTitle = (TextView) view.findViewById(R.id.exp_menu_item_title);
            TextView experienceSubTitle = (TextView) view.findViewById(R.id.exp_menu_item_subtitle);
            Item menuItem = getExperienceMenuList().get(position);
            experienceTitle.setText(menuItem.getTitle());
            experienceSubTitle.setText(menuItem.getSubtitle());
            String endPoint = "";
            String env = SharedPrefsUtils.getEnvironment(context);

            // Pick the content storage host for the current environment
            switch (env){
                case "S":
                case "P":
                case "E":
                case "M":
                case "F":
                    endPoint = "https://s3.amazonaws.com/app-platform-contents/orgs/";
                    break;

                case "G":
                case "g":
                case "C":
                    endPoint = "https://storage.googleapis.com/app-platform-contents/orgs/";
                    break;
            }

            // No image request is made when the item has no image path.
            if (!TextUtils.isEmpty(menuItem.getImage())) {
                String imgUrl = endPoint + SharedPrefsUtils.getCurrentOrgId(getContext()) + "/" + menuItem.getImage();
                // Dropping Picasso's cached copy first forces a fresh fetch, so new content at the
                // same path appears. The placeholder shows while the image loads.
                Picasso.get().invalidate(imgUrl);
                Picasso.get()
                        .load(imgUrl)
                        .placeholder(R.drawable.experience_item)
                        .into(imgExperience);
            }
        }
        return view;
    }

    public List<Item> getExperienceMenuList() {
        return experienceMenuList;
    }

    /**
     * notifyDataSetChanged makes the ListView ask for its rows again.
     */
    public void setExperienceMenuList(List<Item> experienceMenuList) {
        this.experienceMenuList = experienceMenuList;
        notifyDataSetChanged();
    }
}
