/*
 * Holds the caller's map by reference and rebuilds its sorted list in getItemCount, which
 * RecyclerView calls on each layout pass. A notifyDataSetChanged after the map changes is
 * therefore all a refresh needs. Each row shows the requester's name and first content line, and a
 * tap hands that RequestModel to the listener.
 */
package com.dranotia.mistexperience.uberHelp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.uberHelp.uhmodel.RequestModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the requests of the map it is given (the host's live map), newest first, and reports the
 * one tapped.
 */
public class UHRequestsAdapter extends RecyclerView.Adapter<UHRequestsAdapter.RequestViewHolder> {

    public interface OnRequestItemClickListener {
        void onRequestItemClicked(RequestModel requestModel);
    }

    private final HashMap<String, RequestModel> requestMap;
    private final OnRequestItemClickListener listener;
    /**
     * Snapshot of the map's values in display order, rebuilt by getItemCount. onBindViewHolder
     * indexes into it.
     */
    private final List<RequestModel> requests = new ArrayList<>();

    public UHRequestsAdapter(HashMap<String, RequestModel> requestMap, OnRequestItemClickListener listener) {
        this.requestMap = requestMap;
        this.listener = listener;
    }

    @Override
    public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RequestViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.uh_request_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RequestViewHolder holder, int position) {
        RequestModel requestModel = requests.get(position);
        holder.txtName.setText(requestModel.getValue().getName());
        // Content must hold at least one line; only the first line is shown.
        holder.txtDetail.setText(requestModel.getValue().getContent().get(0));
        // The click listener is set again on every bind, so a recycled row reports its current
        // request.
        holder.itemView.setOnClickListener(v -> listener.onRequestItemClicked(requestModel));
    }

    @Override
    public int getItemCount() {
        requests.clear();
        requests.addAll(requestMap.values());
        // Sorted by created, newest first: a request created at 2000 lists before one created at
        // 1000.
        requests.sort((a, b) -> Long.compare(b.getValue().getCreated(), a.getValue().getCreated()));
        return requests.size();
    }

    static class RequestViewHolder extends RecyclerView.ViewHolder {
        final TextView txtName;
        final TextView txtDetail;

        RequestViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_request_name);
            txtDetail = itemView.findViewById(R.id.txt_request_detail);
        }
    }
}
