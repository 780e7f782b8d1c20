/*
 * Shows each RequestValue in the order of the given list, with the first content line as the title
 * and the status below it. It reuses UHRequestsAdapter's row layout and holder.
 * setRequestValueList swaps in a whole new list and redraws, and the list passed in is read
 * directly.
 */
package com.dranotia.mistexperience.uberHelp;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.uberHelp.uhmodel.RequestValue;

import java.util.List;

/**
 * Lists a customer's past requests in the order given: what was asked and its state.
 */
public class UHRequestsHistoryAdapter extends RecyclerView.Adapter<UHRequestsAdapter.RequestViewHolder> {

    private List<RequestValue> requestValueList;

    /**
     * The list must not be null, because getItemCount reads its size.
     */
    public UHRequestsHistoryAdapter(List<RequestValue> requestValueList) {
        this.requestValueList = requestValueList;
    }

    public void setRequestValueList(List<RequestValue> requestValueList) {
        this.requestValueList = requestValueList;
        notifyDataSetChanged();
    }

    @Override
    public UHRequestsAdapter.RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UHRequestsAdapter.RequestViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.uh_request_item, parent, false));
    }

    @Override
    public void onBindViewHolder(UHRequestsAdapter.RequestViewHolder holder, int position) {
        RequestValue requestValue = requestValueList.get(position);
        // Each request needs at least one content line.
        holder.txtName.setText(requestValue.getContent().get(0));
        holder.txtDetail.setText(requestValue.getStatus());
    }

    @Override
    public int getItemCount() {
        return requestValueList.size();
    }
}
