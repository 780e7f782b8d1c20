/*
 * Shows storage bins in a list that uses an adapter handed in through setBinsAdapter, under a
 * header line with the bin count. When the adapter's filtered list is shorter than its full list,
 * the header uses a format that includes both counts. Each FilterDoneEvent from EventBus re-reads
 * the list and refreshes the header. setBinsAdapter must run before the view is created, because
 * setUpInventoryListView reads both binsAdapter and storageBins.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.model.StorageBinDetails;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class StorageBinsFragment extends Fragment {

    public static final String TAG = "StorageBinsFragment";

    @BindView(R.id.bins_recycler)
    RecyclerView binsRecycler;
    @BindView(R.id.storage_bin_count)
    TextView storageBinCount;
    private Unbinder unbinder;
    /**
     * Set only through setBinsAdapter. That call also takes storageBins from the adapter's full
     * list.
     */
    BinsAdapter binsAdapter;
    ArrayList<StorageBinDetails> storageBins;

    public static StorageBinsFragment newInstance() {
        Bundle args = new Bundle();
        StorageBinsFragment fragment = new StorageBinsFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_storagebins, container, false);
        unbinder = ButterKnife.bind(this, view);
        setUpInventoryListView();
        return view;
    }

    private void setUpInventoryListView() {
        binsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        binsRecycler.setAdapter(binsAdapter);
        updateStorageBinCount();
    }

    private void updateStorageBinCount() {
        // A shorter filtered list selects the filter format. For example, 10 bins with 3 shown
        // pass 10, 3 and 10 to it.
        if (storageBins.size() > binsAdapter.getFilteredInventoryList().size()) {
            storageBinCount.setText(String.format(getString(R.string.storage_bin_count_with_filter),
                    storageBins.size(), binsAdapter.getFilteredInventoryList().size(), storageBins.size()));
        } else {
            storageBinCount.setText(String.format(getString(R.string.storage_bin_count),
                    storageBins.size()));
        }
    }

    @Subscribe
    public void onFilterDoneEvent(BinsAdapter.FilterDoneEvent event) {
        // Posting to the main looper updates the TextView on the UI thread, whichever thread
        // posted the event. The null check skips the update once the views have been unbound.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (storageBinCount == null) return;
            storageBins = binsAdapter.getInventoryList();
            updateStorageBinCount();
        },100);
    }

    @Override
    public void onDestroy() {
        unbinder.unbind();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void setBinsAdapter(BinsAdapter adapter) {
        binsAdapter = adapter;
        storageBins = binsAdapter.getInventoryList();
    }
}
