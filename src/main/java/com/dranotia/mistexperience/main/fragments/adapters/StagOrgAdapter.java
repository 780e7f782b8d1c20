/*
 * Shows a list of strings in a RecyclerView, one org_list_item row per entry, and reports taps
 * back to a listener by row position. The adapter holds the list and the listener; each view
 * holder reads its text from the adapter's list when bound and sets a click handler that passes
 * the bound position to the listener.
 */
package com.dranotia.mistexperience.main.fragments.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.mistexperience.R;

import java.util.ArrayList;

public class StagOrgAdapter extends RecyclerView.Adapter {

    private ArrayList<String> orgList;
    private OnStagItemClickListener onStagItemClickListener;

    public StagOrgAdapter(ArrayList<String> orgList, OnStagItemClickListener onStagItemClickListener) {
        this.orgList = orgList;
        this.onStagItemClickListener = onStagItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.org_list_item,parent,false);
        return new StagViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        StagViewHolder holder1 = (StagViewHolder) holder;
        // The cast holds because onCreateViewHolder builds only StagViewHolder instances.
        holder1.onBind(position, onStagItemClickListener);

    }

    @Override
    public int getItemCount() {
        return orgList.size();
    }

    class StagViewHolder extends RecyclerView.ViewHolder {

        TextView txtOrgName;

        public StagViewHolder(View itemView) {
            super(itemView);
            txtOrgName = itemView.findViewById(R.id.txt_org_name);
        }

        /**
         * The position is captured at bind time, so the listener receives the index the row had
         * when last bound; a new click handler is set on each bind and replaces the one left from
         * a recycled row.
         */
        public void onBind(final int position, final OnStagItemClickListener onStagItemClickListener) {
            txtOrgName.setText(orgList.get(position));
            txtOrgName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStagItemClickListener.onItemClick(position);
                }
            });
        }
    }


    public interface OnStagItemClickListener {
        void onItemClick(int position);
    }
}
