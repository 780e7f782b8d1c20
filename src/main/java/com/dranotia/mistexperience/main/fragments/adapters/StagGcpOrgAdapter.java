/*
 * Shows an organization name list in a RecyclerView, one org_list_item row per entry, and informs
 * a listener of the position whose name was tapped. onCreateViewHolder builds the rows,
 * onBindViewHolder delegates to the holder, and the holder's onBind sets the text from orgList and
 * a click handler bound to the same position.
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

public class StagGcpOrgAdapter extends RecyclerView.Adapter {

    private ArrayList<String> orgList;
    private OnGcpStagItemClickListener onGcpStagItemClickListener;

    /**
     * The list and listener are kept as given; the list must be non-null because getItemCount
     * calls size on it.
     */
    public StagGcpOrgAdapter(ArrayList<String> orgList, OnGcpStagItemClickListener onGcpStagItemClickListener) {
        this.orgList = orgList;
        this.onGcpStagItemClickListener = onGcpStagItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.org_list_item, parent, false);
        return new StagGcpViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((StagGcpViewHolder)holder).onBind(position, onGcpStagItemClickListener);
    }

    @Override
    public int getItemCount() {
        return orgList.size();
    }

    class StagGcpViewHolder extends RecyclerView.ViewHolder{

        TextView txtOrgName;

        public StagGcpViewHolder(@NonNull View itemView) {
            super(itemView);

            this.txtOrgName = itemView.findViewById(R.id.txt_org_name);
        }
        public void onBind(int position, OnGcpStagItemClickListener onGcpStagItemClickListener){
            txtOrgName.setText(orgList.get(position));
            // The anonymous handler holds this bind's position, so a holder reused from row 0 for
            // row 9 reports 9.
            txtOrgName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGcpStagItemClickListener.onItemClick(position);
                }
            });
        }
    }
    /**
     * Callers receive only the position and find the name in their list themselves.
     */
    public interface OnGcpStagItemClickListener{
        void onItemClick(int position);
    }
}
