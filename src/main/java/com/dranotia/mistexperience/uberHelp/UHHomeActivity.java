package com.dranotia.mistexperience.uberHelp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.uberHelp.UHFirebase.UHFirebaseManager;
import com.dranotia.mistexperience.uberHelp.uhmodel.RequestModel;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Host of the assistance experience. Its pager holds the home page (map and position), then the
 * open requests for an associate or the request history for a customer, then the settings. The
 * requests of the organisation arrive from UHFirebaseManager as RequestModel events and are kept in
 * requestMap, which the requests page lists.
 */
public class UHHomeActivity extends AppCompatActivity {

    public enum RequestState {OPEN, INPROGRESS, PAUSED, CANCELLED, DONE}

    final HashMap<String, RequestModel> requestMap = new HashMap<>();
    ViewPager viewPager;
    UHHomeFragment uhHomeFragment;
    UHRequestsFragment uhRequestsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uh_activity_home);

        boolean isAssociate = SharedPrefsUtils.isAssociate(this);
        List<Fragment> pages = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        uhHomeFragment = new UHHomeFragment();
        pages.add(uhHomeFragment);
        titles.add(getString(R.string.home));
        if (isAssociate) {
            uhRequestsFragment = (UHRequestsFragment) UHRequestsFragment.newInstance(requestMap);
            pages.add(uhRequestsFragment);
            titles.add(getString(R.string.requests));
        } else {
            pages.add(UHHistoryFragment.newInstance());
            titles.add(getString(R.string.history));
        }
        pages.add(new UHSettingsFragment());
        titles.add(getString(R.string.settings));

        viewPager = findViewById(R.id.uh_view_pager);
        viewPager.setOffscreenPageLimit(pages.size());
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        ((TabLayout) findViewById(R.id.uh_tabs)).setupWithViewPager(viewPager);
        EventBus.getDefault().register(this);
        UHFirebaseManager.getInstance(this);
    }

    /**
     * An open request is listed; one that is taken, paused or ended leaves the list.
     */
    @Subscribe
    public void onRequestUpdated(RequestModel requestModel) {
        if (String.valueOf(RequestState.OPEN).equals(requestModel.getValue().getStatus())) {
            requestMap.put(requestModel.getKey(), requestModel);
        } else {
            requestMap.remove(requestModel.getKey());
        }
        if (uhRequestsFragment != null && uhRequestsFragment.requestsAdapter != null) {
            uhRequestsFragment.requestsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // The manager goes with the screen: a recreated screen gets a new one, whose listener
        // hands it every stored request again.
        UHFirebaseManager.getInstance(this).destroyListeners();
        UHFirebaseManager.destroy();
        super.onDestroy();
    }
}
