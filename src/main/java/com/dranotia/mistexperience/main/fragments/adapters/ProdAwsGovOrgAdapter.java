/*
 * Turns a list of organization name strings into RecyclerView rows built from org_list_item and
 * reports taps as positions to a listener. The adapter keeps the list and listener from its
 * constructor; each bind puts the string at the position into the holder's TextView and attaches a
 * handler for that position.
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

public class ProdAwsGovOrgAdapter extends RecyclerView.Adapter{

    private ArrayList<String> orgList;
    private OnAwsGovProdItemClickListener onAwsGovProdItemClickListener;

    public ProdAwsGovOrgAdapter(ArrayList<String> orgList, OnAwsGovProdItemClickListener onAwsGovProdItemClickListener) {
        this.orgList = orgList;
        this.onAwsGovProdItemClickListener = onAwsGovProdItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated without attaching it, since RecyclerView adds it to the parent
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.org_list_item, parent, false);
        return new ProdAwsGovViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ProdAwsGovViewHolder)holder).onBind(position, onAwsGovProdItemClickListener);
    }

    @Override
    public int getItemCount() {
        // With an empty list this returns 0, so no rows are bound.
        return orgList.size();
    }

    class ProdAwsGovViewHolder extends RecyclerView.ViewHolder{

        TextView txtOrgName;
        public ProdAwsGovViewHolder(@NonNull View itemView) {
            super(itemView);

            this.txtOrgName = itemView.findViewById(R.id.txt_org_name);
        }

        public void onBind(int position, OnAwsGovProdItemClickListener onAwsGovProdItemClickListener){
            txtOrgName.setText(orgList.get(position));
            // Setting the handler on each bind replaces the old one, so a reused row tapped after
            // moving from position 2 to 7 reports 7.
            txtOrgName.setOnClickListener(v -> onAwsGovProdItemClickListener.onItemClick(position));
        }
    }

    public interface OnAwsGovProdItemClickListener{
        void onItemClick(int position);
    }
}
