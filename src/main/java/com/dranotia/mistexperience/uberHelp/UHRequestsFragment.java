/*
 * Lists open requests and opens the accept page for a tapped one. On view creation it takes the
 * activity's request map, registers itself as the activity's uhRequestsFragment, and gives the map
 * to UHRequestsAdapter with a click listener that puts UHRequestAcceptedFragment in frame_main
 * unless one is already there. When its page becomes visible, it clears the home fragment's
 * notification lists if the notification count is zero. After an accept, UHRequestAcceptedFragment
 * calls moveToHomeFragment to switch to page 0 and pass the request on.
 */
package com.dranotia.mistexperience.uberHelp;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.uberHelp.uhmodel.RequestModel;

import java.util.HashMap;

public class UHRequestsFragment extends Fragment {

    public static final String TAG = UHRequestsFragment.class.getSimpleName();

    @BindView(R.id.recycler_requests)
    RecyclerView recyclerRequests;

    UHRequestsAdapter requestsAdapter;

    Fragment requestAcceptedFragment;

    /**
     * Refers to the activity's own map object, assigned by reference in onViewCreated, not a copy.
     */
    private HashMap<String, RequestModel> requestMap;

    public UHRequestsFragment() {
    }


    public static Fragment newInstance(HashMap<String, RequestModel> requestMap) {
        return new UHRequestsFragment();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.uh_requests_fragment, container, false);

        ButterKnife.bind(this, view);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        requestMap = ((UHHomeActivity) getActivity()).requestMap;
        // The activity tells this page of changes; after a recreation the pager shows this restored
        // page, not the one the activity made.
        ((UHHomeActivity) getActivity()).uhRequestsFragment = this;

        // Initialize adapter
        requestsAdapter = new UHRequestsAdapter(requestMap, new UHRequestsAdapter.OnRequestItemClickListener() {
            @Override
            public void onRequestItemClicked(RequestModel requestModel) {

                // Looking up by tag stops fast repeated taps from stacking a second accept page.
                requestAcceptedFragment = getActivity().getSupportFragmentManager().findFragmentByTag(UHRequestAcceptedFragment.TAG);

                if (requestAcceptedFragment == null) {
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // The back-stack entry is named with this TAG, so the accept page's
                    // popBackStack returns to this list.
                    fragmentTransaction.replace(R.id.frame_main, UHRequestAcceptedFragment.newInstance(requestModel), UHRequestAcceptedFragment.TAG).addToBackStack(UHRequestsFragment.TAG).commit();
                }
            }
        });

        recyclerRequests.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerRequests.setAdapter(requestsAdapter);

    }


    // Call when enter/exit from Fragment [request]
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Clear notification lists when there are no pending notifications
        if (isVisibleToUser) {
            UHHomeActivity uhHomeActivity = (UHHomeActivity) getActivity();
            if (uhHomeActivity != null && uhHomeActivity.uhHomeFragment != null) {

                if (isVisibleToUser
                        && uhHomeActivity.uhHomeFragment.notificationCount == 0) {

                    // Both lists must be non-null; if either is null, neither is cleared.
                    if (uhHomeActivity.uhHomeFragment.vBeaconNotificationList != null
                            && uhHomeActivity.uhHomeFragment.zoneNotificationList != null) {
                        uhHomeActivity.uhHomeFragment.vBeaconNotificationList.clear();
                        uhHomeActivity.uhHomeFragment.zoneNotificationList.clear();
                    }
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }



    // Make current request active in Home
    protected void moveToHomeFragment(RequestModel requestModel) {

        try {

            ((UHHomeActivity) getActivity()).viewPager.setCurrentItem(0);

            ((UHHomeActivity) getActivity()).uhHomeFragment.updateToNavigationUI(requestModel);
            ((UHHomeActivity) getActivity()).uhHomeFragment.removeAndStopAllAssetandSdk();

        } catch (NullPointerException e) {
            Log.e(TAG, "moveToHomeFragment() method " + e.getMessage());
        }

    }


}
