/*
 * Renders the navigation rows: each item shows a label coloured from the scheme data and an icon
 * chosen from its URL or a local drawable, and a click reports the item's id to the listener. A
 * grey marker flags the focused row, which starts at the home entry's index in the content menu
 * and moves on clicks of home, associate inventory or wayfinding rows. The item list is owned by
 * the caller through setNavigationMenuItems, which does not notify the view itself.
 */
package com.dranotia.mistexperience.organisation.fragments.navigation.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.model.contentjson.ContentJson;
import com.dranotia.mistexperience.model.contentjson.Menu;
import com.dranotia.mistexperience.model.schemejson.SchemeJson;
import com.dranotia.mistexperience.organisation.fragments.navigation.model.NavigationMenuItem;
import com.dranotia.mistexperience.util.AppConstants;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NavigationMenuAdapter extends RecyclerView.Adapter {

    private static final String TAG = NavigationMenuAdapter.class.getSimpleName();
    private ArrayList<NavigationMenuItem> navigationMenuItems;
    private OnItemClickListener itemClickListener;
    private String itemId;
    private Context context;
    private SchemeJson schemeJson;
    private ContentJson contentJson;
    /**
     * Ids treated as wayfinding entries, used both for focus and for icon choice.
     */
    List<String> wayFidingKeys;
    // making initial focus on home
    private int focusedItem = 0;

    public NavigationMenuAdapter(Context mContext, ContentJson contentJson, SchemeJson schemeJson, ArrayList<NavigationMenuItem> navigationMenuItems, OnItemClickListener onItemClickListener) {
        this.navigationMenuItems = navigationMenuItems;
        itemClickListener = onItemClickListener;
        context = mContext;
        this.schemeJson = schemeJson;
        this.contentJson = contentJson;
        wayFidingKeys = Arrays.asList(AppConstants.WAY_FINDING_KEYS);
        getHomeItemPostion();
    }

    /**
     * Sets focusedItem to the first content menu index with id HomeViewController; for ids
     * [ProfileSelectionViewController, HomeViewController] that is 1. Without content or a match
     * it stays 0.
     */
    private void getHomeItemPostion() {
        if (contentJson != null) {
            final Menu[] menu = contentJson.getMenu();
            for (int i = 0; i < menu.length; i++) {
                if (menu[i].getId().equals("HomeViewController")) {
                    focusedItem = i;
                    break;
                }
            }
        }
    }

    /**
     * Callers must call notifyDataSetChanged afterwards, as NavigationFragment does.
     */
    public void setNavigationMenuItems(ArrayList<NavigationMenuItem> navigationMenuItems) {

        this.navigationMenuItems = navigationMenuItems;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_menu_item, parent, false);
        // Rows share the adapter's context for resource lookups in onBind.
        return new NavigationViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (contentJson != null) {
            // The id comes from the raw content menu at this position, not from the item list;
            // without content, itemId keeps whatever value it last held.
            itemId = contentJson.getMenu()[position].getId();
        }

        // Only home, associate inventory and wayfinding rows can show the marker, and only while
        // they are the focused row.
        if (itemId != null
                && (itemId.equals("HomeViewController") || itemId.equals("AssociateInventory") || wayFidingKeys.contains(itemId))) {
            ((NavigationViewHolder) holder).vwGrey.setVisibility(focusedItem == position ? View.VISIBLE : View.INVISIBLE);
        } else {
            ((NavigationViewHolder) holder).vwGrey.setVisibility(View.INVISIBLE);
        }
        ((NavigationViewHolder) holder).onBind(position, itemClickListener);
    }

    @Override
    public int getItemCount() {
        return navigationMenuItems.size();
    }

    /**
     * Receives the clicked item's menu id string.
     */
    public interface OnItemClickListener {
        void onItemClick(String position);
    }

    /**
     * Holds one row's views, bound by ButterKnife, and reads the adapter's item list and scheme
     * when binding.
     */
    class NavigationViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.img_nav_item)
        ImageView imgNavItem;
        @BindView(R.id.txt_nav_item)
        TextView txtNavItem;
        @BindView(R.id.vw_grey)
        View vwGrey;
        private Context context;

        public NavigationViewHolder(Context context, @NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            this.context = context;
        }

        public void onBind(int position, OnItemClickListener itemClickListener) {

            try {
                final NavigationMenuItem navigationMenuItem = navigationMenuItems.get(position);
                final String path = navigationMenuItem.getId();
                // The colour step below throws IllegalArgumentException on an unparseable colour
                // string; the catch at the end logs it, and this row's icon is then left unset.
                txtNavItem.setText(navigationMenuItem.getNavItemName());

                //enforcing the color based on scheme.json
                if (schemeJson != null) txtNavItem.setTextColor(Color.parseColor(schemeJson.getScheme().getFont_primary_color()));

                // A wayfinding row with no URL gets the fixed wayfinding drawable; every other row
                // goes through the URL or local drawable choice.
                if ((navigationMenuItem.getUrl() != null && !TextUtils.isEmpty(navigationMenuItem.getUrl())) ||
                        !wayFidingKeys.contains(path)) {

                    if (navigationMenuItem.getUrl() != null && !TextUtils.isEmpty(navigationMenuItem.getUrl())) {

                        // Each known id gets its own placeholder while the remote icon loads;
                        // other ids load without one.
                        if (wayFidingKeys.contains(path)) {
                            Picasso.get().load(navigationMenuItem.getUrl()).placeholder(R.drawable.wayfinding_placeholder)
                                    .into(imgNavItem);
                        } else if (path.equalsIgnoreCase("HomeViewController")) {
                            Picasso.get().load(navigationMenuItem.getUrl()).placeholder(R.drawable.home_placeholder)
                                    .into(imgNavItem);
                        }  else if (path.equalsIgnoreCase("AssociateInventory")) {
                            Picasso.get().load(navigationMenuItem.getUrl()).placeholder(R.drawable.associateinventory)
                                    .into(imgNavItem);
                        } else if (path.equalsIgnoreCase("SettingsViewController")) {
                            Picasso.get().load(navigationMenuItem.getUrl()).placeholder(R.drawable.settingsviewcontroller)
                                    .into(imgNavItem);
                        } else {
                            Picasso.get().load(navigationMenuItem.getUrl()).into(imgNavItem);
                        }

                    } else {
                        try {

                        if (path.equals("ProfileSelectionViewController")) {
                            imgNavItem.setImageResource(navigationMenuItem.getNavImage());
                        } else {
                            // Looks up a drawable named after the lowercased id, so
                            // SettingsViewController maps to settingsviewcontroller.
                            int resId = context.getResources().getIdentifier(path.toLowerCase(), "drawable", context.getPackageName());

                            imgNavItem.setImageResource(resId);
                        }
                        } catch (Exception e){
                            // Any failure while choosing a local icon falls back to the default
                            // profile drawable.
                            imgNavItem.setImageResource(R.drawable.profileselectionviewcontroller);
                        }
                    }

                } else {
                    imgNavItem.setImageResource(R.drawable.wayfinding);
                }
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, ex.toString());
            } catch (NullPointerException npe) {
                Log.e(TAG, npe.toString());
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }


            // The listener reads the id using the position captured at bind time.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemId = navigationMenuItems.get(position).getId();
                    itemClickListener.onItemClick(itemId);
                    final List<String> wayFidingKeys = Arrays.asList(AppConstants.WAY_FINDING_KEYS);

                    if (itemId.equals("HomeViewController") || itemId.equals("AssociateInventory") ||
                            wayFidingKeys.contains(itemId)) {
                        // Repaints the previously focused row, moves focus to this row's current
                        // adapter position and repaints it, so only one marker shows; clicks on
                        // other ids leave focus where it is.
                        notifyItemChanged(focusedItem);
                        focusedItem = getAdapterPosition();
                        notifyItemChanged(focusedItem);
                    }
                }
            });
        }
    }
}
