/*
 * Shows the organisation's side navigation menu in a RecyclerView. Once the view exists, it pulls
 * the content and scheme data from the hosting OrganisationActivity, turns the content menu into a
 * list of items filtered by stored preferences, and hands clicks back to the activity as menu id
 * strings. Without content data it falls back to a fixed set of home, wayfinding and settings
 * entries. Profile changes rebuild the list through onUpdatedProfile, which needs the adapter
 * created during view setup.
 */
package com.dranotia.mistexperience.organisation.fragments.navigation;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.model.contentjson.ContentJson;
import com.dranotia.mistexperience.model.contentjson.Menu;
import com.dranotia.mistexperience.model.schemejson.SchemeJson;
import com.dranotia.mistexperience.organisation.OrganisationActivity;
import com.dranotia.mistexperience.organisation.fragments.navigation.adapter.NavigationMenuAdapter;
import com.dranotia.mistexperience.organisation.fragments.navigation.model.NavigationMenuItem;
import com.dranotia.mistexperience.organisation.fragments.profile.model.Profile;
import com.dranotia.mistexperience.util.AppConstants;
import com.dranotia.mistexperience.util.SharedPrefsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NavigationFragment extends Fragment {

    public static final String TAG = NavigationFragment.class.getSimpleName();

    @BindView(R.id.recycler_notifications)
    RecyclerView recyclerNotification;
    private NavigationMenuAdapter menuAdapter;
    private Unbinder unbinder;
    private ContentJson contentJson;
    private SchemeJson schemeJson;

    /**
     * Holds the last profile JSON string read from shared preferences while building items.
     */
    private String profileObject;
    private Gson gson;
    private Profile profile;

    public static Fragment newInstance() {
        return new NavigationFragment();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_navigation, container, false);
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Gson must exist before the adapter is set up, because building the item list parses the
        // stored profile with it.
        gson = new Gson();
        setUpNavigationAdapter();

    }

    private void setUpNavigationAdapter() {

        // Only an OrganisationActivity host supplies the data; any other host leaves the adapter
        // null and the list empty.
        if (getActivity() != null && getActivity() instanceof OrganisationActivity) {
            final OrganisationActivity mContext = (OrganisationActivity) getActivity();
            contentJson = mContext.getContentJson();
            schemeJson = mContext.getSchemeJson();
            // Clicks arrive as menu id strings and are forwarded to the activity.
            menuAdapter = new NavigationMenuAdapter(getActivity(),
                    contentJson,
                    schemeJson,
                    getNavMenuItems(contentJson),
                    NavigationFragment.this::loadPositionFragment);
            recyclerNotification.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerNotification.setAdapter(menuAdapter);
        }

    }


    private void loadPositionFragment(String position) {

        // Assumes the host is an OrganisationActivity, which holds whenever the adapter, and so
        // any click, exists.
        OrganisationActivity organisationActivity = (OrganisationActivity) getActivity();
        organisationActivity.navItemClick(position);

    }

    /**
     * Must only be called after setUpNavigationAdapter built the adapter. The list is rebuilt from
     * stored preferences, so the profile icon comes from the saved profile JSON rather than from
     * the argument, which is only kept in a field.
     */
    public void onUpdatedProfile(Profile profile) {
        this.profile = profile;
        menuAdapter.setNavigationMenuItems(getNavMenuItems(contentJson));
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the visible menu. With content, each menu entry becomes an item in order, except that
     * the profile entry appears only when the help flag in preferences is set, and an
     * AssociateInventory entry only for associate users. For example, ids [HomeViewController,
     * ProfileSelectionViewController, AssociateInventory] with the flag unset and a non-associate
     * user yield just the home item.
     */
    private ArrayList<NavigationMenuItem> getNavMenuItems(ContentJson contentJson) {

        final ArrayList<NavigationMenuItem> menuItems = new ArrayList<>();

        if (contentJson != null) {
            // Records in preferences whether any menu id is a wayfinding help key; the fallback
            // branch below skips this step.
            checkId(contentJson);
        } else {
            menuItems.add(new NavigationMenuItem(R.drawable.homeviewcontroller, getString(R.string.Home), "HomeViewController"));
            menuItems.add(new NavigationMenuItem(R.drawable.wayfinding, getString(R.string.WayFinding), "WayfindingMist"));
            menuItems.add(new NavigationMenuItem(R.drawable.settingsviewcontroller, getString(R.string.Settings), "SettingsViewController"));
            // The profile entry uses the saved profile's image resource id when one parses, else
            // the default profile drawable.
            if (SharedPrefsUtils.getIsHelpIdAdded(getActivity())) {
                int imgId = R.drawable.profileselectionviewcontroller;
                profileObject = SharedPrefsUtils.getProfile(getActivity());
                Profile profile = gson.fromJson(profileObject, Profile.class);
                if (profile != null) {
                    imgId = profile.getImgId();
                }
                menuItems.add(new NavigationMenuItem(imgId, getString(R.string.select_profile), "ProfileSelectionViewController"));
            }
            return menuItems;
        }


        // This is -1 when the menu has no profile entry, in which case every entry takes the last
        // branch below.
        int profileIndex = getProfileId(contentJson);

        try {
            for (int i = 0; i < contentJson.getMenu().length; i++) {

                // With a saved profile string the entry shows a local drawable; without one it
                // uses the menu's name and icon URL, in both cases under the profile id.
                if (profileIndex == i && SharedPrefsUtils.getIsHelpIdAdded(getActivity())) {
                    profileObject = SharedPrefsUtils.getProfile(getActivity());
                    if (profileObject != null) {
                        Profile prof = gson.fromJson(profileObject, Profile.class);
                        int resourceId = R.drawable.profileselectionviewcontroller;
                        if (prof != null) {
                            resourceId = prof.getImgId();
                        }
                        menuItems.add(new NavigationMenuItem(resourceId,
                                getString(R.string.select_profile), "ProfileSelectionViewController"));
                    } else {
                        menuItems.add(new NavigationMenuItem(contentJson.getMenu()[profileIndex].getDisplay_name(),
                                contentJson.getMenu()[profileIndex].getIcon_url(),
                                "ProfileSelectionViewController"));
                    }
                } else if (profileIndex == i && SharedPrefsUtils.getIsHelpIdAdded(getActivity())) {
                    menuItems.add(new NavigationMenuItem(contentJson.getMenu()[i].getDisplay_name(),
                            contentJson.getMenu()[i].getIcon_url(),
                            contentJson.getMenu()[i].getId()));
                } else if(profileIndex != i) {
                    // Matched case-insensitively and kept only for associate users.
                    if(contentJson.getMenu()[i].getId().equalsIgnoreCase("AssociateInventory")){
                        if (SharedPrefsUtils.isAssociate(getContext())) {
                        menuItems.add(new NavigationMenuItem(contentJson.getMenu()[i].getDisplay_name(),
                                  contentJson.getMenu()[i].getIcon_url(),
                                  contentJson.getMenu()[i].getId()));
                        }
                    } else {
                        menuItems.add(new NavigationMenuItem(contentJson.getMenu()[i].getDisplay_name(),
                                contentJson.getMenu()[i].getIcon_url(),
                                contentJson.getMenu()[i].getId()));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as unparseable profile JSON, ends the loop early; the items
            // added so far are still returned.
            Log.e(TAG, "getNavMenuItems: ");
        }

        return menuItems;
    }

    /**
     * Returns the index of the first menu entry whose id is exactly
     * ProfileSelectionViewController, or -1; for ids [HomeViewController,
     * ProfileSelectionViewController, SettingsViewController] it returns 1.
     */
    private int getProfileId(@NonNull ContentJson contentJson) {

        int profileIndex = 0;
        final Menu[] mMenu = contentJson.getMenu();

        for (int i = 0; i < mMenu.length; i++) {

            if (mMenu[i].getId().equals("ProfileSelectionViewController")) {
                profileIndex = i;
                return profileIndex;
            }
        }

        return -1;
    }

    /**
     * @param contentJson stores whether any menu id is a wayfinding help key.
     */
    private void checkId(ContentJson contentJson) {

        final Menu[] menus = contentJson.getMenu();
        final List<String> wayfinding_helpkeys = Arrays.asList(AppConstants.WAY_FINDING_HELP_KEYS);

        // Stops at the first id found among the help keys and writes true; false is written only
        // when none match.
        for (int i = 0; i < menus.length; i++) {
            if (wayfinding_helpkeys.contains(menus[i].getId())) {
                SharedPrefsUtils.writeIfHelpNeeded(getActivity(), true);
                return;
            }

        }
        SharedPrefsUtils.writeIfHelpNeeded(getActivity(), false);
    }


    @Override
    public void onDestroy() {
        // Releases the view bindings made in onCreateView; the binding object rejects a second
        // unbind.
        unbinder.unbind();
        super.onDestroy();
    }
}
