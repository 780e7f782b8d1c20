/*
 * Shows the signed-in customer's past requests as a list, newest first. onViewCreated builds the
 * list, its adapter and the RecyclerView, then asks UHFirebaseManager to read the request history.
 * Request maps arrive as EventBus HashMap events in updateRequestsHistory, but only between
 * onStart and onStop while the fragment is registered. Each event is filtered by the customer id,
 * sorted by created and handed to the adapter. Becoming visible can also clear the home fragment's
 * notification lists.
 */
package com.dranotia.mistexperience.uberHelp;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.uberHelp.UHFirebase.UHFirebaseManager;
import com.dranotia.mistexperience.uberHelp.uhmodel.RequestValue;
import com.dranotia.mistexperience.util.SharedPrefsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UHHistoryFragment extends Fragment {

    public static final String TAG = "UHHistoryFragment";
    @BindView(R.id.recycler_history)
    RecyclerView recyclerHistory;
    /**
     * The list the adapter is built with; the event handler refills this same object.
     */
    private List<RequestValue> requestValueList;
    private UHRequestsHistoryAdapter requestsHistoryAdapter;
    /**
     * Scratch buffer for one event's matching requests, emptied once they are copied into
     * requestValueList.
     */
    private List<RequestValue> updatedRequestsList;

    public static UHHistoryFragment newInstance() {
        return new UHHistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.uh_fragment_history, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requestValueList = new ArrayList<>();
        updatedRequestsList = new ArrayList<>();
        requestsHistoryAdapter = new UHRequestsHistoryAdapter(requestValueList);
        recyclerHistory.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerHistory.setAdapter(requestsHistoryAdapter);
        // Must come after the adapter is set, because results replace the contents of
        // requestValueList.
        UHFirebaseManager.getInstance(getActivity()).readHistoricalRequests();
    }

    @Subscribe
    public void updateRequestsHistory(HashMap<String, RequestValue> requestsMap) {

        try {
            // The customer id is read from shared prefs under the current org id plus "_Customer",
            // so org X uses the key X_Customer.
            String customerId = SharedPrefsUtils.readString(getActivity(), SharedPrefsUtils.getCurrentOrgId(getActivity()) + "_Customer");
            if (requestsMap != null) {
                Iterator entries = requestsMap.entrySet().iterator();
                ObjectMapper requestObjectMapper = new ObjectMapper();
                while (entries.hasNext()) {
                    Map.Entry thisEntry = (Map.Entry) entries.next();
                    Object value = thisEntry.getValue();
                    // Jackson converts each raw map value into a RequestValue, and the map keys
                    // are ignored.
                    RequestValue requestValue = requestObjectMapper.convertValue(value, RequestValue.class);
                    // Requests with an empty or null created_by are skipped. If customerId is
                    // null, equals returns false, so nothing is kept.
                    if (!TextUtils.isEmpty(requestValue.getCreated_by())&&requestValue.getCreated_by().equals(customerId)) {
                        updatedRequestsList.add(requestValue);
                    }
                }
            }

            // Clearing before addAll makes each event replace the previous history instead of
            // adding to it.
            requestValueList.clear();
            requestValueList.addAll(updatedRequestsList);
            // A request with created 200 sorts ahead of one with created 100.
            Collections.sort(requestValueList, new Comparator<RequestValue>() {
                @Override
                public int compare(RequestValue requestValue, RequestValue requestValue2) {
                    // Descending by created, compared as full long values.
                    return Long.compare(requestValue2.getCreated(), requestValue.getCreated());
                }
            });
            requestsHistoryAdapter.setRequestValueList(requestValueList);
            // Without this clear, the next event would show this event's requests again as
            // duplicates.
            updatedRequestsList.clear();
        } catch (Exception e) {
            // Any failure, such as a conversion error, is only logged; nothing is rethrown.
            Log.e(TAG, "updateRequestsHistory() Method " + e.getMessage());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Assumes the host activity is UHHomeActivity; another host fails the cast. This can
            // also run before the fragment is attached, when getActivity() is null.
            UHHomeActivity uhHomeActivity = (UHHomeActivity) getActivity();
            if (uhHomeActivity != null && uhHomeActivity.uhHomeFragment != null) {
                // The lists are cleared only when the home fragment's notificationCount is 0 and
                // both lists exist.
                if (isVisibleToUser && uhHomeActivity.uhHomeFragment.notificationCount == 0) {
                    if (uhHomeActivity.uhHomeFragment.vBeaconNotificationList != null && uhHomeActivity.uhHomeFragment.zoneNotificationList != null) {
                        uhHomeActivity.uhHomeFragment.vBeaconNotificationList.clear();
                        uhHomeActivity.uhHomeFragment.zoneNotificationList.clear();
                    }

                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means history events posted while the
        // fragment is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
