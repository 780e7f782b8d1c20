/*
 * Renders a list of organization name strings as RecyclerView rows from org_list_item and reports
 * a tapped name's position to the listener passed to the constructor. Binding goes from
 * onBindViewHolder to the holder's onBind, which reads orgList at the position and ties a click
 * handler to that same position.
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

public class StagAwsGovOrgAdapter extends RecyclerView.Adapter{

    private ArrayList<String> orgList;
    private OnAwsGovStagItemClickListener onAwsGovStagItemClickListener;

    public StagAwsGovOrgAdapter(ArrayList<String> orgList, OnAwsGovStagItemClickListener onAwsGovStagItemClickListener) {
        this.orgList = orgList;
        this.onAwsGovStagItemClickListener = onAwsGovStagItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.org_list_item, parent, false);
        // This holder type is the only one created, so the cast in onBindViewHolder cannot fail
        // for holders from this adapter.
        return new StagAwsGovViewHolder (view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((StagAwsGovViewHolder)holder).onBind(position, onAwsGovStagItemClickListener);
    }

    @Override
    public int getItemCount() {
        // An empty list yields zero rows.
        return orgList.size();
    }

    class StagAwsGovViewHolder extends RecyclerView.ViewHolder{

        TextView txtOrgName;

        public StagAwsGovViewHolder(@NonNull View itemView) {
            super(itemView);

            this.txtOrgName = itemView.findViewById(R.id.txt_org_name);
        }
        public void onBind(int position, OnAwsGovStagItemClickListener onAwsGovStagItemClickListener){
            txtOrgName.setText(orgList.get(position));
            // A recycled holder gets a new lambda on rebind; after moving from position 3 to 8 it
            // reports 8.
            txtOrgName.setOnClickListener(v -> onAwsGovStagItemClickListener.onItemClick(position));
        }
    }
    public interface OnAwsGovStagItemClickListener{
        void onItemClick(int position);
    }
}
